/*
 * Asks in a dialog for two whole numbers, a count of dates and a minimum action count, and hands
 * both to an OnTwoIntReady callback. The constructor stacks, for each value, a help text, a spacer
 * and a numeric single-line input pre-filled with its default. The OK action reads both inputs,
 * hides the keyboard, then dismisses and calls back after a short delay.
 */
package torsalor.noza.column;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Inputer;
import torsalor.up.util.layout.TextViewBorderLeft;

public class DeadPrompt extends UpDialog {
	
	/**
	 * Callback receiving the dates value as i1 and the minimum action count as i2, in that order.
	 */
	public abstract static class OnTwoIntReady {
		public abstract void run(int i1, int i2);
	}

	final Inputer dates;
	final Inputer minAction;

	
	public DeadPrompt(final Context context, final int defaultDates, final int defaultMinActions, final OnTwoIntReady onPromptReturn) {
		super(context, null, false, false, false);
		frame.title.setText(R.string.members_dead_choose);
		// One scaled padding value serves both as the content insets and as the size of each Blank
		// spacer.
		final int padding = UpLayout.scale(30);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		TextViewBorderLeft datesHelp = new TextViewBorderLeft(context);
		datesHelp.setText(R.string.members_dead_dates);
		frame.content.addView(datesHelp, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, padding));
		dates = new Inputer(context);
		dates.paint.setColor(Skin.COLORFUL);
		dates.setInputType(InputType.TYPE_CLASS_NUMBER);
		dates.setSingleLine(true);
		dates.setText("" + defaultDates);
		frame.content.addView(dates, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, padding));
		TextViewBorderLeft actionHelp = new TextViewBorderLeft(context);
		actionHelp.setText(R.string.members_dead_minaction);
		frame.content.addView(actionHelp, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, padding));
		minAction = new Inputer(context);
		minAction.paint.setColor(Skin.COLORFUL);
		minAction.setInputType(InputType.TYPE_CLASS_NUMBER);
		minAction.setSingleLine(true);
		minAction.setText("" + defaultMinActions);
		frame.content.addView(minAction, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setOk(new Runnable() {
			@Override
			public void run() {
				// Without a callback, OK returns before reading or parsing anything.
				if (onPromptReturn == null) return;
				try {
					// A missing field or missing text gives the default; otherwise Utils.getInt
					// parses the text with the default passed as its fallback, e.g. a typed 7 with
					// default 30 gives n1 = 7.
					final int n1 = (DeadPrompt.this.dates == null || DeadPrompt.this.dates.getText() == null)? defaultDates : Utils.getInt(DeadPrompt.this.dates.getText().toString(), defaultDates);
					final int n2 = (DeadPrompt.this.minAction == null || DeadPrompt.this.minAction.getText() == null)? defaultMinActions : Utils.getInt(DeadPrompt.this.minAction.getText().toString(), defaultMinActions);
					Utils.hideSoftInput(DeadPrompt.this.dates);
					// Dismiss and callback run 100 ms after the keyboard is asked to hide; any
					// exception while reading the fields is shown as a toast.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() { 
							dismiss();
							onPromptReturn.run(n1, n2);
						}
					}, 100);
				} catch (Exception e) { Alert.toast(context, e.getLocalizedMessage()); }
			}
		});
	}
	
}
