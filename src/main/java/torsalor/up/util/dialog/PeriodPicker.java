/*
 * Builds a dialog with two date selectors, one for the start and one for the end of a period. Both
 * dates go to a callback only after they pass checks. The constructor seeds each selector from the
 * given date strings and stacks the labelled selectors in the content area. It then registers an
 * OK action that checks the order of the dates and that the start is not before today, and only
 * then dismisses.
 */
package torsalor.up.util.dialog;

import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.text.Collator;
import java.util.Calendar;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DateSelector;
import torsalor.up.util.layout.Splitter;

public class PeriodPicker extends UpDialog {

	/**
	 * Callback that receives the chosen start and end strings exactly as the selectors' getString
	 * returns them.
	 */
	public static abstract class OnPeriodReady {
		public abstract void run(String start, String end);
	}

	public PeriodPicker(final UpLayout upLayout,
			final String startDate,
			final String endDate, final OnPeriodReady onReady) {
		super(upLayout, false);

		frame.title.setText(R.string.choosedate);

		final int padding = UpLayout.scale(40);

		// With a null date the selector opens at the current time. Otherwise the start date is
		// read as the first second of its day, while the end date below uses the last second of
		// its day.
		Calendar startCalender = Calendar.getInstance();
		if (startDate != null)
			startCalender.setTimeInMillis(Utils.string2Timestamp(startDate
					+ " 00:00:00"));
		final DateSelector startSelector = new DateSelector(context,
				startCalender);
		startSelector.setPadding(padding, padding, padding, padding);

		Calendar endCalender = Calendar.getInstance();
		if (endDate != null)
			endCalender.setTimeInMillis(Utils.string2Timestamp(endDate
					+ " 23:59:59"));
		final DateSelector endSelector = new DateSelector(context, endCalender);
		endSelector.setPadding(padding, padding, padding, padding);

		// Show
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(
				new Splitter(context, context.getString(R.string.datestart),
						Skin.COLOR_DARK), new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.content.addView(startSelector, new LinearLayout.LayoutParams(
				UpLayout.scale(320), LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, UpLayout.scale(15)));
		frame.content.addView(new Splitter(context, context.getString(R.string.dateend), 
				Skin.COLOR_DARK), new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.content.addView(endSelector, new LinearLayout.LayoutParams(
				UpLayout.scale(320), LayoutParams.WRAP_CONTENT));

		setOk(new Runnable() {
			public void run() {
				final String start = startSelector.getString();
				final String end = endSelector.getString();

				// Dates are compared as text, so both checks rely on the two selectors and the
				// date part of getStandardTime sharing one format. A failed check shows an alert
				// and leaves the dialog open.
				if (Collator.getInstance().compare(start, end) > 0) {
					Alert.alert(context, R.string.choosedate_error1);
					return;
				}
				if (Collator.getInstance().compare(start,
						Utils.getStandardTime().split(" ")[0]) < 0) {
					Alert.alert(context, R.string.choosedate_error2);
					return;
				}

				dismiss();
				if (onReady != null) onReady.run(start, end);
			}
		});

	}

}
