/*
 * Shows one friend-answer card: a summary of the question body on top and, under it, one row per
 * answer option with vote counts, percentages and optional scores. set loads the body
 * asynchronously through QuestionBody.load, and only in that callback are the tap handler, the
 * summary and the option rows filled; until then both texts show the waiting string. MAX_OPTIONS
 * option rows are created hidden up front, and each call to set reuses them by position, showing
 * only as many as the body has options.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.FriendAnswer;
import torsalor.noza.question.GroupItem;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.dialog.BodyDialog;
import torsalor.noza.question.dialog.QuestionDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.TextViewBorderLeft;

public class QAnswer extends FrameLayout {

	private final NozaLayout upLayout;
	private final Context context;
	/**
	 * White clickable card; its tap handler is attached only once the body has loaded.
	 */
	private final Border border;
	private final SimpleBodyView bodyView;
	private final ItemOptions options;

	public QAnswer(NozaLayout layout) {
		super(layout.context);
		this.upLayout = layout;
		this.context = layout.context;

		setPadding(TextViewBorderLeft.itemPadding, TextViewBorderLeft.itemPadding, TextViewBorderLeft.itemPadding, 0);
		setBackgroundColor(Skin.BG);

		border = new Border(context, Skin.LINE);
		border.setPadding(TextViewBorderLeft.itemPadding, TextViewBorderLeft.itemPadding,
				TextViewBorderLeft.itemPadding, TextViewBorderLeft.itemPadding);
		border.setOrientation(LinearLayout.VERTICAL);
		border.setBackgroundColor(Color.WHITE);
		border.setGravity(Gravity.CENTER_HORIZONTAL);

		bodyView = new SimpleBodyView();

		options = new ItemOptions();

		border.addView(bodyView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		border.addView(new Blank(context, TextViewBorderLeft.itemPadding));
		border.addView(options, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		border.setClickable(true);

		addView(border, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A null answer leaves the card untouched. A tap opens the question dialog keyed "question:"
	 * plus qid when the answer has a qid, otherwise a body dialog built from the loaded body and
	 * group item.
	 */
	public void set(final FriendAnswer answer, final GroupItem groupItem, final boolean isMe) {
		if (answer == null) return;
		QuestionBody.load(upLayout, answer.cdomain, answer.cid, new QuestionBody.BodyRunnable() {
			@Override
			public void run(final QuestionBody body) {
				border.setOnTouchListener(new TouchListener(border, new Runnable() {
					@Override
					public void run() {
						if (answer.qid != null) {
							QuestionDialog.open(upLayout, "question:" + answer.qid);
						} else {
							new BodyDialog(upLayout, body, groupItem);
						}
					}
				}, null).setBg(Color.WHITE, Color.LTGRAY));
				bodyView.set(body);
				options.set(body, groupItem, answer, isMe);
			}
		});
	}

	private class SimpleBodyView extends LinearLayout {
		private final ImageView icon;
		private final CnTextView title;
		private final CnTextView content;

		public SimpleBodyView() {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(Color.TRANSPARENT);
			// This later call replaces CENTER_VERTICAL, so children align to the top.
			setGravity(Gravity.TOP);

			icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			final LinearLayout contentLine = new LinearLayout(context);
			contentLine.setOrientation(LinearLayout.VERTICAL);
			contentLine.setBackgroundColor(Color.TRANSPARENT);
			contentLine.setPadding(TextViewBorderLeft.itemPadding, 0, 0, 0);

			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(16);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine();
			// Ellipsizing is set only on platform levels above GINGERBREAD_MR1.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				title.setEllipsize(TextUtils.TruncateAt.END);
			}
			title.setBold(true);
			title.setText(R.string.waiting);

			content = new CnTextView(context);
			content.setPadding(0, TextViewBorderLeft.itemPadding / 2, 0, 0);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(14);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				content.setEllipsize(TextUtils.TruncateAt.END);
			}
			content.setText(R.string.waiting);

			contentLine.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			contentLine.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			addView(icon, new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
			addView(contentLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}

		public void set(QuestionBody body) {
			try {
				// A null or blank title falls back to the content summary, so both lines then show
				// the same text.
				if (body.title != null && body.title.trim().length() > 0) {
					title.setText(body.title.trim());
				} else {
					title.setText(body.contentSummary.trim());
				}
				content.setText(body.contentSummary.trim());
				body.setIcon(upLayout.user, icon);
			} catch (Exception e) {
				Alert.toast(upLayout.context, e.getLocalizedMessage());
			}
		}
	}

	private class ItemOptions extends LinearLayout {
		public ItemOptions() {
			super(context);
			setBackgroundColor(Skin.BG_LIGHT);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			final int padding = Noza.scale(10);
			setPadding(padding, padding, padding, padding);
			// The children are exactly these rows in this order, which ItemOptions.set relies on
			// when casting getChildAt(i).
			for (int i = 0; i < Question.MAX_OPTIONS; i++) {
				final QOption option = new QOption(context, i);
				option.setVisibility(View.GONE);
				addView(option, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}

		public void set(final QuestionBody body, final GroupItem groupItem, final FriendAnswer friendAnswer, final boolean isMe) {
			// A body with no options returns early, leaving every row as it was.
			if (body == null || body.options == null || body.options.size() == 0) return;
			for (int i = 0; i < Question.MAX_OPTIONS; i++) {
				final QOption line = (QOption)getChildAt(i);
				if (body.options == null || i >= body.options.size()) {
					line.setVisibility(View.GONE);
				} else {
					String optionText = body.options.get(i);
					// Scores are keyed by option position; a score of 5 for option 0 appends "(5"
					// plus the minute_short text and ")".
					if (groupItem!=null && groupItem.scores!=null && groupItem.scores.containsKey(i)) {
						optionText += "("+groupItem.scores.get(i)+context.getString(R.string.minute_short)+")";
					}
					optionText += "(";
					optionText += friendAnswer.answers.get(i)+context.getString(R.string.ticket);
					// Skipped when answerTotal is 0, which avoids dividing by zero. Example: 3 of
					// 7 votes gives 3*10000/7 = 4285.71, rounded to 4286, then divided by 100 to
					// print 42.86%.
					if (friendAnswer.answerTotal > 0) {
						optionText += ", ";
						// Percentage rounded to two decimals
						optionText += (float) Math.round(friendAnswer.answers.get(i) * 10000 / (float)friendAnswer.answerTotal) / 100 + "%";
					}
					optionText += ")";
					line.set(optionText, null, false);
					// The viewer's own answer is bold, in the colorful text color when isMe or the
					// friend has answered (friendAnswer >= 0), else red; this branch wins when
					// both answers match.
					if (friendAnswer.myAnswer == i) {
						line.setTextColor((isMe || friendAnswer.friendAnswer >= 0) ? Skin.COLORFUL_TEXT : Color.RED);
						line.setBold(true);
					} else if (friendAnswer.friendAnswer == i) {
						line.setTextColor(Color.RED);
						line.setBold(true);
					} else {
						line.setTextColor(Skin.COLOR_DARK);
						line.setBold(false);
					}
					line.removeLine();
					line.setSingleLine(false);
					line.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
