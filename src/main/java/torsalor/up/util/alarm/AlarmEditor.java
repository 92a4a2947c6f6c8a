/*
 * Dialog that edits an Alarm's time and message in place. The header holds a date-time selector
 * that starts at the alarm's time stamp, or at now. The content holds a clearable message field
 * whose edit action opens an emoji prompt. OK writes fixed tone settings and the chosen time into
 * the alarm, checks them, then dismisses and passes that same alarm to onAlarmReady.
 */
package torsalor.up.util.alarm;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.PromptEmoji;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DateTimeSelector;
import torsalor.up.util.layout.InputerCleanable;
import torsalor.up.util.layout.Line;

public class AlarmEditor extends UpDialog {

	/**
	 * The caller's preload object itself; message edits change it at once, even if the dialog is
	 * later left without OK.
	 */
	private final Alarm alarm;

	final InputerCleanable messageInputer;

	public AlarmEditor(final UpLayout upLayout, final Alarm preload, 
			final boolean showPreview, final boolean showDay, final Alarm.OnAlarmReady onAlarmReady) {
		super(upLayout, true);
		alarm = preload;

		frame.title.setText(R.string.alarm);

		final int blank = UpLayout.scale(40);
		final LinearLayout.LayoutParams FP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		final Calendar calendar = Calendar.getInstance();
		// A time stamp of 0 or less is treated as unset, and the calendar keeps the current time.
		if(alarm != null && alarm.getTimeStamp() > 0){
			calendar.setTimeInMillis(alarm.getTimeStamp());
		}
		final DateTimeSelector datetime = new DateTimeSelector(context, calendar, showDay);
		datetime.setPadding(blank, blank, blank, blank);
		frame.header.setBackgroundColor(Skin.BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.header.addView(datetime, FP);
		frame.header.addView(new Line(context));

		// The first action opens the emoji prompt on the current message, stores the input in the
		// alarm and refills the field from it; the second clears the message.
		messageInputer = new InputerCleanable(context, R.string.hint_alarm_message, new Runnable() {
			@Override
			public void run() {
				new PromptEmoji(upLayout, context.getString(R.string.hint_alarm_message),
						alarm.getMessage(), new Utils.StringRunnable() {
					@Override
					public void run(final String input) {
						alarm.setMessage(input);
						messageInputer.edit.setEmojiText(alarm.getMessage());
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				alarm.setMessage("");
			}
		});

		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.content.setPadding(blank, blank, blank, blank);
		frame.content.addView(messageInputer, FP);
		frame.content.addView(new Blank(context, blank));

		// preload must not be null, because the field is filled from it here.
		messageInputer.edit.setEmojiText(alarm.getMessage());

		setOk(new Runnable() {
			@Override
			public void run() {
				// Tone and preview are overwritten on every OK, whatever the preload held.
				alarm.setTonePath("default");
				alarm.setToneName(context.getString(R.string.defaulttone));
				alarm.setToneLength(0);
				alarm.setPreview(true);
				alarm.setTime(datetime.getString());

				// The past-time check runs only when a day can be chosen; for example, a chosen
				// time one minute ago shows an alert and the dialog stays open.
				if(showDay){
					final long time = alarm.getTimeStamp();
					if(time < System.currentTimeMillis()){
						Alert.alert(context, R.string.hint_alarm_time);
						return;
					}
				}

				final String name = alarm.getToneName();
				if(name == null || name.length() == 0){
					Alert.alert(context, R.string.hint_alarm_tone);
				} else if(alarm.getMessage().trim().length() == 0){
					Alert.alert(context, R.string.hint_alarm_message);
				} else {
					dismiss();
					if(onAlarmReady != null){
						// The callback receives the edited alarm only after the dialog has been
						// dismissed.
						onAlarmReady.run(alarm);
					}
				}
			}
		});
		
		// Sends an analytics event each time an editor is built.
		MobclickAgent.onEvent(getContext(), "feature_alarm_editor");
	}
}
