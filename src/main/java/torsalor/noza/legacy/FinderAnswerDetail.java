/*
 * Fetches one friend's answers for a group of questions and shows them in a dialog, with a button
 * row to open that friend's profile or close. open joins the group's item ids into the request,
 * shows a progress indicator, and on success parses each returned line into a FriendAnswer before
 * building the dialog; on failure it only hides progress and toasts the message. The constructor
 * wraps the parsed list in an adapter that renders each entry with an AnswerView, adds a hint
 * header and a padding footer, and attaches a yes/no prompt.
 */
package torsalor.noza.legacy;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.FriendAnswer;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.AnswerView;
import torsalor.up.sns.Friend;
import torsalor.up.sns.UserInfoDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.BorderText;

public class FinderAnswerDetail extends UpDialog {

	private final BaseAdapter adapter;
	private final ListView answerList;
	private final Prompt.YesNo yesno;

	public static void open(final NozaLayout upLayout, final Question question, final ArrayList<Question> groupItems, final Friend friend) {
		// Without a friend id there is nothing to request, so no progress indicator is shown and
		// no dialog appears.
		if (friend == null || friend.id == null) return;
		// Ids are comma-joined in list order, e.g. items 3, 7, 9 give "3,7,9"; an empty group
		// sends an empty items value.
		String itemIds = "";
		for (int i = 0; i < groupItems.size(); i++) {
			if (itemIds.length() > 0) itemIds += ",";
			itemIds += groupItems.get(i).id;
		}
		final String url = "http://a.server.example/finder_answer_detail.php?" + upLayout.user.getUrlArgu() + "&qid=" + question.id + "&items=" + itemIds + "&userid=" + friend.id;
		Progress.show(upLayout.context, upLayout.context.getString(R.string.downloading));
		// The first callback receives an error message, the second the response split into lines.
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(upLayout.context);
				Alert.toast(upLayout.context, rtn);
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				final ArrayList<FriendAnswer> answers = new ArrayList<FriendAnswer>();
				for (int i = 0; i < lines.size(); i++) {
					FriendAnswer friendAnswer = new FriendAnswer(lines.get(i));
					// Lines that do not yield a qid are skipped, so the list may be shorter than
					// the response.
					if (friendAnswer.qid != null) answers.add(friendAnswer);
				}
				Progress.hide(upLayout.context);
				new FinderAnswerDetail(upLayout, friend, answers);
			}
		});
	}

	private FinderAnswerDetail(final NozaLayout upLayout, final Friend friend, final ArrayList<FriendAnswer> answers) {
		super(upLayout, false);

		frame.title.setText(friend.nickname);

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return answers.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position rather than the answer; rows read from the answers list
				// directly.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) convertView = new AnswerView(upLayout);
				((AnswerView) convertView).set(answers.get(position), upLayout.user.id.equalsIgnoreCase(friend.id));
				return convertView;
			}
		};

		answerList = new ListView(context);
		answerList.setBackgroundColor(Skin.BG);
		answerList.setCacheColorHint(Color.TRANSPARENT);
		answerList.setDividerHeight(0);
		answerList.setFadingEdgeLength(0);

		final BorderText descView = new BorderText(context);
		descView.setText(R.string.chemical_detail_hint);
		final FrameLayout blank = new FrameLayout(context);
		blank.setPadding(BorderText.itemPadding, BorderText.itemPadding, BorderText.itemPadding, 0);
		blank.addView(descView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Header and footer are added before setAdapter, as older ListView versions require.
		answerList.addHeaderView(blank);

		final FrameLayout paddingBottom = new FrameLayout(context);
		paddingBottom.setPadding(0, BorderText.itemPadding, 0, 0);
		paddingBottom.setBackgroundColor(Color.TRANSPARENT);
		answerList.addFooterView(paddingBottom);
		answerList.setAdapter(adapter);

		frame.content.addView(answerList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Confirm opens the friend's profile by id without closing this dialog; cancel dismisses
		// it.
		this.yesno = new Prompt.YesNo(context, context.getString(R.string.friend_view_details), new Runnable() {
			@Override
			public void run() {
				UserInfoDialog.open(upLayout, friend.id);
			}
		}, context.getString(android.R.string.cancel), new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, true);
		yesno.paint.setStrokeWidth(0);
		// Fake or not-yet-accepted friends get TITLE_COLOR on the confirm label, all others
		// TITLE_COLOR_DARK.
		yesno.confirm.setTextColor(friend.isFake() || friend.isUnAccept() ? Skin.TITLE_COLOR : Skin.TITLE_COLOR_DARK);
		frame.buttons.addView(yesno, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		MobclickAgent.onEvent(getContext(), "dialog_finder_answer");
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

	}
}
