/*
 * Lists, in a dialog titled with the user's name, the answers one user gave to the single-choice
 * items of a content. loadItems fetches the answers as text lines filtered by content id and user
 * id, parses each into a ContentComment and keeps only those with an id. getItemView then shows
 * each answer's date, comment text and chosen option.
 */
package torsalor.noza.column.content;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.mix.Item;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.mix.choice.ReportItemBody;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpListDialog;

public class SingleChoiceByUser extends UpListDialog {

	private final Content doc;
	private final UserItem userItem;

	public SingleChoiceByUser(UpLayout upLayout, Content theDoc, UserItem theUserItem) {
		super(upLayout, R.string.novote, false, false, false);

		doc = theDoc;
		userItem = theUserItem;

		frame.title.setText(userItem.getShownName(upLayout.user));

		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_singlechoice_by_user");
	}

	@Override
	protected int getItemCount() {
		return comments.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ReportItemBody(upLayout);
			int padding = UpLayout.scale(15);
			convertView.setBackgroundColor(Skin.BG);
			convertView.setPadding(padding, padding, padding, padding);
		}

		try {
			final ContentComment comment = comments.get(position);
			final ReportItemBody body = (ReportItemBody) convertView;
			body.setTitle(-1, null, null);
			body.setDate(comment.getDate());
			body.setData(comment.getComment());
			// The option text is looked up in the content's mix item that this answer belongs to,
			// by the answer's choice index; when that item is not found, only the index is shown
			// with empty text.
			Item item = doc.getMix().getItem(comment.mixItem);
			if (item != null) {
				// If the item is not a single-choice item or the index is out of range, the
				// exception is caught below and the row keeps what was set before it.
				ItemSingleChoice s = (ItemSingleChoice) item;
				body.setChoice(comment.getTypeOrChoice(), s.options.get(comment.getTypeOrChoice()).text);
			} else {
				body.setChoice(comment.getTypeOrChoice(), "");
			}
		} catch (Exception e) {

		}
		return convertView;
	}

	private final ArrayList<ContentComment> comments = new ArrayList<ContentComment>();

	@Override
	protected void loadItems(int loadMode) {
		String url = "http://domain.app.example/content/singlechoice_users.php".replace("domain", doc.columnDomain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&content_id=" + doc.getId();
		url += "&userid=" + userItem.id;
		torsalor.up.util.Network.getLines(upLayout.user, url, new torsalor.up.util.Utils.StringRunnable() {
			public void run(String input) {
				list.showError(input);
			}
		}, new torsalor.up.util.Utils.StringListRunnable() {
			public void run(ArrayList<String> lines) {
				// Each successful load rebuilds the list from scratch and scrolls back to the top.
				comments.clear();
				for (int i = 0; i < lines.size(); i++) {
					ContentComment comment = new ContentComment();
					comment.parse(lines.get(i));
					if (comment.getId() != null) {
						comments.add(comment);
					}
				}
				list.refreshList();
				list.setHeaderLastUpdate();
				list.setSelection(0);
			}
		});
	}

}
