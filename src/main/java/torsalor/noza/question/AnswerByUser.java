/*
 * Shows, in a list dialog titled with a user's shown name, every answer that user gave to one
 * question. The constructor starts a list refresh, and loadItems requests the answer lines for
 * this question and user id. It parses each line into a QuestionAnswer and replaces the whole list
 * with the parsed answers. getItemView then draws each answer as a ReportItemBody, whose choice
 * label comes from a single-choice item in the question's mix.
 */
package torsalor.noza.question;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.mix.Item;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.mix.choice.ReportItemBody;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;

public class AnswerByUser extends UpListDialog {
	
	private final Question doc;
	private final UserItem userItem;
	
	private final ArrayList<QuestionAnswer> comments = new ArrayList<QuestionAnswer>();
	
	public AnswerByUser(UpLayout upLayout, Question doc, UserItem userItem) {
		super(upLayout, R.string.novote, false, false, false);
		this.doc = doc;
		this.userItem = userItem;
		this.frame.title.setText(userItem.getShownName(upLayout.user));
		list.refreshData(150);
		MobclickAgent.onEvent(this.getContext(), "dialog_question_answer_by_user");
	}
	
	@Override
	protected int getItemCount() {
		return comments.size();
	}
	
	@Override
	protected View getItemView(final int position, View view, final ViewGroup parent) {
		// Styling happens only when a new row view is created, so a recycled view keeps its
		// background and padding.
		if (view == null) {
			view = new ReportItemBody(upLayout);
			final int padding = UpLayout.scale(15);
			view.setBackgroundColor(Skin.BG);
			view.setPadding(padding, padding, padding, padding);
		}
		// Any exception while filling the row ends the filling, and the view is still returned.
		// Examples are a mix item that is not an ItemSingleChoice or a choice index beyond the
		// options.
		try {
			final QuestionAnswer comment = comments.get(position);
			final ReportItemBody body = (ReportItemBody)view;
			body.setTitle(-1, null, null);
			body.setDate(comment.getDate());
			body.setData(comment.getComment());
			Item item = null;
			// The answer's own mix item id is used when it is not blank. Otherwise the question's
			// first "singlechoice" item is used, so an id of "  " trims to empty and falls back.
			if (comment.mixItem != null && comment.mixItem.trim().length() > 0) item = doc.getMix().getItem(comment.mixItem);
			else {
				final ArrayList<Item> choices = doc.getMix().getItems("singlechoice");
				if (choices.size() > 0) item = choices.get(0);
			}
			if (item != null) {
				final ItemSingleChoice singleChoice = (ItemSingleChoice)item;
				// The answer's type-or-choice value is used both as the shown choice and as the
				// index into the options. For example, choice 2 shows options.get(2).text.
				body.setChoice(comment.getTypeOrChoice(), singleChoice.options.get(comment.getTypeOrChoice()).text);
			} else body.setChoice(comment.getTypeOrChoice(), "");
		} catch (Exception e) {}
		return view;
	}
	
	@Override
	protected void loadItems(int loadMode) {
		String url = "https://api.qa-service.example/answers.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&qid=" + doc.getId();
		url += "&userid=" + userItem.id;
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				// The list is cleared first, so every load replaces the rows rather than
				// appending, whatever loadMode is.
				comments.clear();
				for (int i = 0; i < lines.size(); i++) {
					final QuestionAnswer comment = new QuestionAnswer();
					comment.parse(lines.get(i));
					// Lines that parse without an id are dropped.
					if (comment.getId() != null) comments.add(comment);
				}
				list.refreshList();
				list.setHeaderLastUpdate();
				list.setSelection(0);
			}
		});
	}
	
}
