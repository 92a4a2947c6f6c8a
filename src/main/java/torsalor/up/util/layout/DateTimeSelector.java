/*
 * Builds a date-and-time picker from cyclic wheels for year (1900 to 2100), month, day, hour and
 * minute, each set from the given Calendar. Listeners on the year and month wheels rebuild the day
 * wheel's adapter with the month length, using the two month-number arrays below and the leap-year
 * rule for February. A row of text labels sits above a row of wheels, both using the same weighted
 * layout so that labels line up over their wheels; when showDay is false only hour and minute
 * appear in either row. getString formats the positions as year-month-day, followed by hour,
 * minute and zero seconds.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.WheelVertical.NumericWheelAdapter;
import torsalor.up.util.layout.WheelVertical.OnWheelChangedListener;

public class DateTimeSelector extends LinearLayout {
	
	/**
	 * Month numbers as strings, with 1 for January, for months of 31 days; months_little holds the
	 * 30-day months, and February is in neither, which sends it to the leap-year branch.
	 * DateSelector reads these arrays too.
	 */
	public static final String[] months_big = {"1", "3", "5", "7", "8", "10", "12"};
	public static final String[] months_little = {"4", "6","9", "11"};
	
	private final int startYear = 1900;
	private final int endYear = 2100;
	public final WheelVertical year;
	public final WheelVertical month;
	public final WheelVertical date;
	public WheelVertical hour = null;
	public WheelVertical minute = null;

	public DateTimeSelector(Context context, Calendar calendar, boolean showDay) {
		super(context);

		final int textSize = 18;
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		final int defaultMonth = calendar.get(Calendar.MONTH);

		year = new WheelVertical(context, textSize);
		NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(startYear, endYear);
		year.setAdapter(numericWheelAdapter1);
		year.setCyclic(true);
		year.setCurrentItem(calendar.get(Calendar.YEAR) - startYear);
		// Added after setCurrentItem, so it is absent during the initial positioning; it reads
		// month and date, which are assigned later in this constructor.
		year.addChangingListener(new OnWheelChangedListener() { @Override public void onChanged(WheelVertical wheel, int oldValue, int newValue) {
			int year_num = newValue + startYear;
			if (list_big.contains(String.valueOf(month.getCurrentItem() + 1))) {
				date.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(month.getCurrentItem() + 1))) {
				date.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				// Example: 2024 is divisible by 4 and not by 100, so February gets 29 days; 2100
				// is divisible by 100 but not by 400 and gets 28.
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
		// The initial day count is taken straight from the Calendar's month and year.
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
		date.setCurrentItem(calendar.get(Calendar.DATE) - 1);
		
		hour = new WheelVertical(context, textSize);
		// Hour and minute adapters start at 0, so the Calendar value is the index, and getString
		// prints the index itself without adding one.
		hour.setAdapter(new NumericWheelAdapter(0, 23));
		hour.setCyclic(true);
		hour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		
		minute = new WheelVertical(context, textSize);
		minute.setAdapter(new NumericWheelAdapter(0, 59));
		minute.setCyclic(true);
		minute.setCurrentItem(calendar.get(Calendar.MINUTE));
		
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
		LinearLayout line = new LinearLayout(context);
		line.setBackgroundColor(Color.TRANSPARENT);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);	
		// With showDay false the year, month and day wheels are still built and positioned but not
		// added, and getString still prints their date.
		if(showDay) {
			line.addView(year, layout);
			line.addView(month, layout);
			line.addView(date, layout);
		}
		line.addView(hour, layout);
		line.addView(minute, layout);
		
		LinearLayout sign = new LinearLayout(context);
		sign.setBackgroundColor(Color.TRANSPARENT);
		sign.setOrientation(LinearLayout.HORIZONTAL);
		sign.setGravity(Gravity.CENTER_VERTICAL);
		if(showDay) {
			// The label order matches the wheel order in line, so each label sits above its wheel.
			sign.addView(getSign(R.string.year), layout);
			sign.addView(getSign(R.string.month), layout);
			sign.addView(getSign(R.string.date), layout);
		}
		sign.addView(getSign(R.string.hour), layout);
		sign.addView(getSign(R.string.minute), layout);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(sign, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Builds one small centred label in the skin colour from a string resource; the bottom padding
	 * separates the label row from the wheels.
	 */
	private TextView getSign(int res) {
		CnTextView rtn = new CnTextView(getContext());
		rtn.setTextSize(12);
		rtn.setTextColor(Skin.COLOR);
		rtn.setGravity(Gravity.CENTER_HORIZONTAL);
		rtn.setPadding(0, 0, 0, UpLayout.scale(40));
		rtn.setText(res);
		return rtn;
	}
	
	public String getString() {
		StringBuffer sb = new StringBuffer();
		sb.append(year.getCurrentItem() + startYear);
		sb.append("-");
		String m = "" + (month.getCurrentItem() + 1);
		if(m.length()==1) m = "0" + m;
		sb.append(m);
		sb.append("-");
		String d = "" + (date.getCurrentItem() + 1);
		if(d.length()==1) d = "0" + d;
		sb.append(d);
		// Example: date 2024-03-05 with hour index 9 and minute index 7 ends as "2024-03-05
		// 09:07:00"; seconds are always written as 00.
		if(hour!=null) {
			sb.append(" ");
			String h = "" + hour.getCurrentItem();
			if(h.length()==1) h = "0" + h;
			sb.append(h);
			sb.append(":");
			String mi = "" + minute.getCurrentItem();
			if(mi.length()==1) mi = "0" + mi;
			sb.append(mi);
			sb.append(":");
			sb.append("00");
		}
		return sb.toString();
	}
}
