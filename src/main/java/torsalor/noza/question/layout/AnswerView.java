/*
 * Shows one friend's answer to a multiple-choice question as a tappable white card: a summary row
 * with icon, title and text sits above a grey block listing each option with its vote count and
 * share. The constructor builds the views once, with placeholder text and every option line
 * hidden. set then makes the card open the question's detail dialog. It also asks the answer to
 * load its question content, and the callback fills the summary and option lines. Calling set
 * again on the same view replaces the touch handler and the summary, and replaces the option lines
 * only when the new content has options.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.question.FriendAnswer;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionContent;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.dialog.QuestionDetailDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.BorderText;

public class AnswerView extends FrameLayout {
	
	private final NozaLayout nozaLayout;
	private final Context context;
	private final Border border;
	private final ItemOptions options;
	private final SimpleBodyView bodyView;

	public AnswerView(NozaLayout nozaLayout) {
		super(nozaLayout.context);
		this.nozaLayout = nozaLayout;
		this.context = nozaLayout.context;
		
		// Padding is on the top and sides only, so the card's bottom edge meets the frame's bottom
		// edge.
		setPadding(BorderText.itemPadding, BorderText.itemPadding, BorderText.itemPadding, 0);
    	setBackgroundColor(Skin.BG);
    	
		border = new Border(context, Skin.BLOCK_LINE);
		border.setPadding(BorderText.itemPadding, BorderText.itemPadding, BorderText.itemPadding, BorderText.itemPadding);
		border.setOrientation(LinearLayout.VERTICAL);
		border.setBackgroundColor(Color.WHITE);
		border.setGravity(Gravity.CENTER_HORIZONTAL);
		
		bodyView = new SimpleBodyView();
		options = new ItemOptions();
		
		border.addView(bodyView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		border.addView(new Blank(context, BorderText.itemPadding));
		border.addView(options, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Clickable so the border consumes touches and the listener attached in set receives the
		// whole gesture.
		border.setClickable(true);
		this.addView(border, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Nothing from answer is shown until load calls back. A tap opens the detail dialog keyed as
	 * "question:" plus the question id, and setBg is given white and light grey. answer.myAnswer
	 * and answer.friendAnswer become the two selected indexes, so a negative or out-of-range value
	 * highlights no option.
	 */
	public void set(final FriendAnswer answer, final boolean isMe) {
		border.setOnTouchListener(new TouchListener(border, new Runnable() {
			@Override
			public void run() {
				QuestionDetailDialog.open(nozaLayout, "question:" + answer.qid);
			}
		}, null).setBg(Color.WHITE, Color.LTGRAY));
		answer.load(nozaLayout, new QuestionUtil.BodyRunnable() {
			@Override
			public void run(QuestionContent body) {
				bodyView.set(body);
				options.set(answer, body, answer.myAnswer, answer.friendAnswer, isMe);
			}
		});
	}
	
	/**
	 * Holds exactly Question.MAX_OPTIONS OptionView children in index order, which lets set cast
	 * getChildAt(i) directly; lines past the content's option count stay hidden.
	 */
	private class ItemOptions extends LinearLayout {
		public ItemOptions() {
			super(context);
			this.setBackgroundColor(Color.parseColor("#F7F7F7"));
    		this.setOrientation(VERTICAL);
    		this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    		int padding = Noza.scale(10);
    		this.setPadding(padding, padding, padding, padding);
    		for (int i = 0; i < Question.MAX_OPTIONS; i++) {
    			OptionView line = new OptionView(context, i);
    			line.setVisibility(View.GONE);
    			this.addView(line, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    		}
		}
		/**
		 * Returns early when the content has no options, leaving the lines as they were. Each
		 * shown line reads the option, its vote count and, if anyone voted, a percentage with two
		 * decimals. With 1 vote of 3, 1*10000/3 = 3333.33, which rounds to 3333 and divides to
		 * 33.33%. A zero answerTotal skips the percentage and so the division.
		 */
		public void set(FriendAnswer friendAnswer, QuestionContent body, int mySelection, int taSelection, boolean isMe) {
			if (body == null || body.options == null || body.options.size() == 0) return;
			for (int i = 0; i < Question.MAX_OPTIONS; i++) {
				OptionView line = (OptionView) this.getChildAt(i);
				if (body.options == null || i >= body.options.size()) {
					line.setVisibility(View.GONE); continue;
				}
				String optionText = body.options.get(i);
				optionText += "(";
				optionText += friendAnswer.answers.get(i) + context.getString(R.string.ticket);
				if (friendAnswer.answerTotal > 0) {
					optionText += ", ";
					optionText += Math.round((float) (friendAnswer.answers.get(i) * 10000) / friendAnswer.answerTotal) / 100.0f + "%";
				}
				optionText += ")";
				line.set(optionText, null, false);
				// mySelection wins when both indexes hit the same option. It uses the highlight
				// colour if isMe is set or the other selection exists, otherwise red. For example,
				// mySelection 2, taSelection -1 and isMe false make option 2 red and bold. Every
				// branch sets both colour and typeface, so a reused line keeps no earlier styling.
				if (mySelection == i) {
					line.text.setTextColor(isMe || taSelection >= 0 ? Skin.COLORFUL_TEXT : Color.RED);
					line.text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
				} else if (taSelection == i) {
					line.text.setTextColor(Color.RED);
					line.text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
				} else {
					line.text.setTextColor(Skin.COLOR_DARK);
					line.text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				}
				line.text.removeLine();
				line.text.setSingleLine(false);
				line.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * A row made of a square icon and a weighted text column; the title is bold. Both lines are
	 * single-line and show the waiting text until set is called.
	 */
	private class SimpleBodyView extends LinearLayout {
		private final ImageView icon;
		private final TextView title;
		private final TextView content;
		public SimpleBodyView() {
			super(context);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			// This later call replaces the CENTER_VERTICAL gravity set above, so the icon and text
			// column align to the top.
			this.setGravity(Gravity.TOP);
			
			icon =  new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			LinearLayout contentLine = new LinearLayout(context);
			contentLine.setOrientation(LinearLayout.VERTICAL);
			contentLine.setBackgroundColor(Color.TRANSPARENT);
			contentLine.setPadding(BorderText.itemPadding, 0, 0, 0);
			
			title = new TextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(16);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine();
			// Ellipsizing is enabled only above API level GINGERBREAD_MR1; on older levels the
			// single line is not ellipsized.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) title.setEllipsize(TextUtils.TruncateAt.END);
			title.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
			title.setText(R.string.waiting);
			
			content = new TextView(context);
	        content.setPadding(0, BorderText.itemPadding / 2, 0, 0);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(14);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) content.setEllipsize(TextUtils.TruncateAt.END);
			content.setText(R.string.waiting);
			
			contentLine.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			contentLine.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
			this.addView(contentLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		}
		/**
		 * When the title is null or blank, it falls back to the trimmed summary, so both lines
		 * show the same text. Any exception, such as a null contentSummary reaching trim, becomes
		 * a toast instead of propagating, and the steps already done stay applied.
		 */
		public void set(QuestionContent body) {
			try {
				if (body.title != null && body.title.trim().length() > 0) title.setText(body.title.trim());
				else title.setText(body.contentSummary.trim());
				content.setText(body.contentSummary.trim());
				body.setIcon(nozaLayout.user, icon);
			} catch (Exception e) {
				Alert.toast(nozaLayout.context, e.getLocalizedMessage());
			}
		}
	}
	
}
