/*
 * Shows an alarm or item card: an optional summary row with the alarm's date, time and message, a
 * vertical list of option buttons, and an optional hint line. The setters only store state;
 * nothing changes on screen until refresh() rebuilds the summary and the buttons from that state.
 * Buttons go into the inherited container `inner`, which is hidden when there is nothing to list.
 * Callers therefore call set(), and optionally setChoice/setResults/setOnSelect, before each
 * refresh(). showHint() acts at once and does not depend on refresh().
 */
package torsalor.up.mix.buttons;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Alarm;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.SignTextView;
import torsalor.up.util.layout.TextButton;

public class ItemButtonsView extends Block {

	private final Context context;
	private final AlarmLayout alarmLayout;
	private final Blank alarmBlank;
	private final CnTextView secretHint;
	private final Blank secretBlank;

	/**
	 * Children are added at fixed indices 0 to 3, so the summary sits above its spacer, then the
	 * hint, then the hint's spacer. The hint and its spacer start hidden and only showHint()
	 * reveals them.
	 */
	public ItemButtonsView(UpLayout upLayout) {
		super(upLayout.context);
		this.context = upLayout.context;
		this.secretHint = new CnTextView(context);
		this.secretHint.setBackgroundColor(Skin.BG_LIGHT);
		this.secretHint.setPadding(UpLayout.scale(15), UpLayout.scale(10), UpLayout.scale(15), UpLayout.scale(10));
		this.secretHint.setTextColor(Skin.COLOR);
		this.secretHint.setTextSize(13);
		this.secretHint.setText(R.string.singlechoice_secret_hint);
		this.secretBlank = new Blank(context, UpLayout.scale(10));
		this.secretHint.setVisibility(View.GONE);
		this.secretBlank.setVisibility(View.GONE);
		
		this.alarmLayout = new AlarmLayout(context);
		this.alarmBlank = new Blank(context, UpLayout.scale(10));
		
		addView(alarmLayout, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(alarmBlank, 1);
		addView(secretHint, 2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(secretBlank, 3);
	}
	
	/**
	 * Stays null until set() is called; refresh() does nothing while it is null.
	 */
	private Alarm alarm = null;
	private boolean showDate = true;
	
	/**
	 * When non-null, the buttons are live and report clicks; when null, they are drawn as a grey,
	 * read-only record of a past choice.
	 */
	private Option.OnOptionSelected onSelect = null;
	/**
	 * Per-option result labels, read by position, so a non-null list must have at least as many
	 * entries as the alarm has options.
	 */
	private ArrayList<String> results = null;
	/**
	 * Index of the highlighted option; -1 matches no button, so none is bold or white.
	 */
	private int choice = -1;
	
	/**
	 * Rebuilds the whole view from the stored state, so it can be called repeatedly without
	 * stacking duplicate buttons.
	 */
	public void refresh() {
		if (alarm != null) {
			//Alarm
			if (alarm.getTime().trim().length() > 0) {
				alarmLayout.set(alarm, showDate);
				alarmLayout.setVisibility(View.VISIBLE);
			} else {
				alarmLayout.setVisibility(View.GONE);
			}
			//Buttons
			if (alarm instanceof ItemButtons && alarm.options.size() > 0) {
				// Clears the previous buttons first, because each refresh re-adds every option.
				inner.removeAllViews();
				for (int i = 0; i < alarm.options.size(); i++) {
					final Option option = alarm.options.get(i);
					final int index = i;
					String buttonText = option.getShownText(context);
					// Appends the result in parentheses; for example, option "Yes" with result
					// "12" reads "Yes(12)".
					if (results != null) {buttonText += "(" + results.get(i) + ")";}
					TextButton button;
					if (onSelect != null) {
						// The callback receives both the Option and its position, captured per
						// iteration through the final locals above.
						button = new TextButton(context, buttonText, 15, Color.WHITE, Skin.COLORFUL, Skin.COLORFUL_DARK, new Runnable() {
							public void run() {
								onSelect.run(option, index);
							}
						});	
						button.setClickable(true);
					} else {
						// In read-only mode the chosen option gets white text and the others light
						// grey, all on grey, with no click action.
						button = new TextButton(context, buttonText, 15, choice == i ? Color.WHITE : Color.LTGRAY, Color.GRAY, Color.GRAY, null);
						button.setClickable(false);
					}
					button.setBold(choice == i);
					button.setPadding(UpLayout.scale(20), UpLayout.scale(15), UpLayout.scale(20), UpLayout.scale(15));
					// Spacers go only between buttons, never before the first one.
					if (i > 0) {inner.addView(new Blank(context, UpLayout.scale(10)));}
					inner.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				inner.setVisibility(View.VISIBLE);
			} else {
				inner.setVisibility(View.GONE);
			}
			//Blank
			alarmBlank.setVisibility((alarmLayout.getVisibility() == View.VISIBLE) && (inner.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * A null hint hides the hint and its spacer. With a non-null action, the hint gets link
	 * colouring and a pressed-background touch handler; without one, the listener is removed and
	 * the hint is made non-clickable, so an earlier action cannot stay attached.
	 */
	public void showHint(String hint, final Runnable secretPressed) {
		if (hint != null) {
			secretHint.setText(hint);
			secretHint.setVisibility(View.VISIBLE);
			secretBlank.setVisibility(View.VISIBLE);
			if (secretPressed != null) {
				secretHint.setTextColor(Skin.COLORFUL_TEXT);
				secretHint.setOnTouchListener(new TouchListener(secretHint, secretPressed, null).setBg(Skin.BG_LIGHT, Skin.BG));
			} else {
				secretHint.setTextColor(Skin.COLOR);
				secretHint.setOnTouchListener(null);
				secretHint.setClickable(false);
			}
		} else {
			secretHint.setVisibility(View.GONE);
			secretBlank.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only stores the values; refresh() must be called for them to take effect.
	 */
	public void set(Alarm alarm, boolean showDate) {
		this.alarm = alarm;
		this.showDate = showDate;
	}
	
	public void clearChoice() {
		this.choice = -1;
	}
	public void setChoice(int choice) {
		this.choice = choice;
	}
	public void setResults(ArrayList<String> results) {
		this.results = results;
	}
	public void setOnSelect(Option.OnOptionSelected onSelect) {
		this.onSelect = onSelect;
	}

	/**
	 * Two-row summary: a bold "time" label followed by the date and time, then a bold "message"
	 * label followed by a single-line message cut off with an ellipsis.
	 */
	private class AlarmLayout extends LinearLayout {

		public final SignTextView hintTitle;
		public final SignTextView date;
		public final SignTextView time;
		public final SignTextView hintMessage;
		private final CnTextView message;
		
		public AlarmLayout(Context context) {
			super(context);
			setBackgroundColor(Skin.BG_LIGHT);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			//Title
			this.hintTitle = new SignTextView(context);
			hintTitle.setTextColor(Skin.COLOR);
			hintTitle.setBackgroundColor(Color.TRANSPARENT);
			hintTitle.setTextSize(12);
			hintTitle.setBold(true);
			hintTitle.setSingleLine();
			hintTitle.setText(R.string.alarm_time);
			this.date = new SignTextView(context);
			date.setTextColor(Skin.COLOR);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(12);
			date.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
			date.setSingleLine();
			this.time = new SignTextView(context);
			time.setTextColor(Skin.COLOR);
			time.setBackgroundColor(Color.TRANSPARENT);
			time.setTextSize(12);
			time.setSingleLine();
			LinearLayout title = new LinearLayout(context);
			title.setBackgroundColor(Skin.BG_LIGHT);
			title.setOrientation(LinearLayout.HORIZONTAL);
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.addView(hintTitle, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			title.addView(date, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			title.addView(time, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			//Content
			this.hintMessage = new SignTextView(context);
			hintMessage.setTextColor(Skin.COLOR);
			hintMessage.setBackgroundColor(Color.TRANSPARENT);
			hintMessage.setTextSize(12);
			hintMessage.setBold(true);
			hintMessage.setSingleLine();
			hintMessage.setText(R.string.alarm_message);
			this.message = new CnTextView(context);
			message.setBackgroundColor(Skin.BG_LIGHT);
			message.setGravity(Gravity.LEFT | Gravity.TOP);
			message.setTextColor(Skin.COLOR);
			message.setTextSize(12);
			message.setPadding(UpLayout.scale(5), 0, 0, 0);
			message.setSingleLine();
			message.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout content = new LinearLayout(context);
			content.setBackgroundColor(Skin.BG_LIGHT);
			content.setOrientation(LinearLayout.HORIZONTAL);
			content.setGravity(Gravity.TOP);
			content.addView(hintMessage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			content.addView(message, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			//Layout
			addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * Converts the alarm's time string to a timestamp once and formats both the date and the
		 * time from it. showDate only hides the date, never the time. Tapping the row toasts the
		 * full message, which the single-line message view may have cut short.
		 */
		public void set(final Alarm alarm, boolean showDate) {
			long alarmTime = Utils.string2Timestamp(alarm.getTime());
			date.setText(Utils.getChineseMonthAndDay(context, alarmTime));
			date.setVisibility(showDate ? View.VISIBLE : View.GONE);
			time.setText(Utils.getChineseTime(context, alarmTime));
			time.setVisibility(View.VISIBLE);
			message.setEmojiText(alarm.getMessage());
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Alert.toast(context, alarm.getMessage());
				}
			});
		}
		
	}
	
}
