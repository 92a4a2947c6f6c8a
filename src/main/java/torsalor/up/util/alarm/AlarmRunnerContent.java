/*
 * Builds the middle area of the alarm screen, which shows the alarm's message as bold white text
 * with a black shadow. The text sits inside a transparent scroll view, so a long message scrolls
 * within the padded bounds instead of stretching the view.
 */
package torsalor.up.util.alarm;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CnTextView;

public class AlarmRunnerContent extends LinearLayout {

	public AlarmRunnerContent(UpLayout upLayout, Alarm alarm) {
		super(upLayout.context);
		
		final CnTextView message = new CnTextView(upLayout.context);
		message.setTextColor(Color.WHITE);
		message.setTextSize(18);
		message.setBold(true);
		message.setLineSpacing(UpLayout.scale(8), 1);
		message.setEmojiText(alarm.getMessage());
		message.setPadding(UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5));
		message.setShadowLayer(UpLayout.scale(5), UpLayout.scale(3), UpLayout.scale(3), Color.BLACK);
		message.setGravity(Gravity.CENTER_VERTICAL);
		
		final ScrollView scroller = new ScrollView(upLayout.context);
		scroller.setBackgroundColor(Color.TRANSPARENT);
		// The message fills the scroller, and the text view's own vertical centering places short
		// text in the middle.
		scroller.addView(message, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setBackgroundColor(Color.TRANSPARENT);
		setPadding(UpLayout.scale(60), UpLayout.scale(20), UpLayout.scale(60), UpLayout.scale(20));
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);	
		// With WRAP_CONTENT height and CENTER gravity, a short message stays centered, while one
		// taller than the space scrolls.
		addView(scroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

}
