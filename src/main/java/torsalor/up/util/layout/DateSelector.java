/*
 * Builds three cyclic wheels for year (1900 to 2100), month and day, placed side by side with
 * equal weight and set from the given Calendar. Changing the year or month wheel rebuilds the day
 * wheel's adapter with 31, 30, 29 or 28 days, using the month-number arrays of DateTimeSelector
 * and the Gregorian leap-year rule for February. getString reads the three wheel positions back as
 * a zero-padded date.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import torsalor.up.util.layout.WheelVertical.NumericWheelAdapter;
import torsalor.up.util.layout.WheelVertical.OnWheelChangedListener;

public class DateSelector extends LinearLayout {
	
	private final int startYear = 1900;
	private final int endYear = 2100;
	public final WheelVertical year;
	public final WheelVertical month;
	public final WheelVertical date;

	public DateSelector(Context context, Calendar calendar) {
		super(context);

		final int textSize = 18;
		final List<String> list_big = Arrays.asList(DateTimeSelector.months_big);
		final List<String> list_little = Arrays.asList(DateTimeSelector.months_little);
		// Calendar.MONTH is zero-based, so it serves directly as the month wheel index and is
		// raised by one before it is looked up in the month-number lists.
		final int defaultMonth = calendar.get(Calendar.MONTH);

		year = new WheelVertical(context, textSize);
		NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(startYear, endYear);
		year.setAdapter(numericWheelAdapter1);
		year.setCyclic(true);
		// The wheel index is the offset from startYear, e.g. 2024 gives index 124.
		year.setCurrentItem(calendar.get(Calendar.YEAR) - startYear);
		// Attached after setCurrentItem, so it is not in place during the initial positioning; its
		// body reads month and date, which are only assigned further down the constructor.
		year.addChangingListener(new OnWheelChangedListener() { @Override public void onChanged(WheelVertical wheel, int oldValue, int newValue) {
			int year_num = newValue + startYear;
			if (list_big.contains(String.valueOf(month.getCurrentItem() + 1))) {
				date.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(month.getCurrentItem() + 1))) {
				date.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				// Example: 2000 is divisible by 400 and gets 29 days, while 1900 is divisible by
				// 100 but not by 400 and gets 28.
				if ((year_num % 4 == 0 && year_num % 100 != 0)|| year_num % 400 == 0) {
					date.setAdapter(new NumericWheelAdapter(1, 29));
				} else {
					date.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		}});

		month = new WheelVertical(context, textSize);
		NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12);
		month.setAdapter(numericWheelAdapter2);
		month.setCyclic(true);
		month.setCurrentItem(defaultMonth);
		// Takes the year from the year wheel's current position, so February follows whatever year
		// the wheel shows now.
		month.addChangingListener(new OnWheelChangedListener() { @Override public void onChanged(WheelVertical wheel, int oldValue, int newValue) {
			int month_num = newValue + 1;
			if (list_big.contains(String.valueOf(month_num))) {
				date.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(month_num))) {
				date.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				if (((year.getCurrentItem() + startYear) % 4 == 0
						&& (year.getCurrentItem() + startYear) % 100 != 0)
						|| (year.getCurrentItem() + startYear) % 400 == 0) {
					date.setAdapter(new NumericWheelAdapter(1, 29));
				} else {
					date.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		}});

		date = new WheelVertical(context, textSize);
		date.setCyclic(true);
		if (list_big.contains(String.valueOf(defaultMonth + 1))) {
			date.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(defaultMonth + 1))) {
			date.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			if ((calendar.get(Calendar.YEAR) % 4 == 0
					&& calendar.get(Calendar.YEAR) % 100 != 0)
					|| calendar.get(Calendar.YEAR) % 400 == 0) {
				date.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				date.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		// The day adapter starts at 1, so day N is index N - 1.
		date.setCurrentItem(calendar.get(Calendar.DATE) - 1);

		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);	
		this.addView(year, layout);
		this.addView(month, layout);
		this.addView(date, layout);
	}
	
	public String getString() {
		StringBuffer sb = new StringBuffer();
		sb.append(year.getCurrentItem() + startYear);
		sb.append("-");
		// Example: year index 124, month index 2 and day index 4 give "2024-03-05".
		String m = "" + (month.getCurrentItem() + 1);
		if(m.length()==1) m = "0" + m;
		sb.append(m);
		sb.append("-");
		String d = "" + (date.getCurrentItem() + 1);
		if(d.length()==1) d = "0" + d;
		sb.append(d);
		return sb.toString();
	}
}
