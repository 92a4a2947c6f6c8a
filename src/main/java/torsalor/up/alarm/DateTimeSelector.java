package torsalor.up.alarm;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.WheelView;

/**
 * Five wheels for year, month, day, hour and minute, with a label row above them. Wheel indices
 * are offsets: year = index + 1900, month = index + 1, day = index + 1, and hour and minute =
 * index.
 */
public class DateTimeSelector extends LinearLayout {
	
	private final int startYear = 1900;
	private final int endYear = 2100;
	
	public final WheelView year;
	public final WheelView month;
	public final WheelView date;
	public WheelView hour = null;
	public WheelView minute = null;
	
	public DateTimeSelector(final Context context) {
		super(context);
		final int textSize = 18;
		final Calendar calendar = Calendar.getInstance();
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		final int defaultMonth = calendar.get(Calendar.MONTH);
		
		year = new WheelView(context, textSize);
		year.setAdapter(new WheelView.NumericWheelAdapter(startYear, endYear));
		year.setCyclic(true);
		year.setCurrentItem(calendar.get(Calendar.YEAR) - startYear);
		// Changing the year rebuilds the day range, because February depends on it. month and date
		// are assigned further down and are read only when this wheel changes.
		year.addChangingListener(new WheelView.OnWheelChangedListener(){
			@Override
			public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
				final int year_num = newValue + startYear;
				if (list_big.contains(String.valueOf(month.getCurrentItem() + 1))) date.setAdapter(new WheelView.NumericWheelAdapter(1, 31));
				else if (list_little.contains(String.valueOf(month.getCurrentItem() + 1))) date.setAdapter(new WheelView.NumericWheelAdapter(1, 30));
				else {
					// Gregorian leap rule: 2024 and 2000 give 29 days, while 1900 and 2100 give
					// 28.
					if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0) date.setAdapter(new WheelView.NumericWheelAdapter(1, 29));
					else date.setAdapter(new WheelView.NumericWheelAdapter(1, 28));
				}
			}
		});
		
		month = new WheelView(context, textSize);
		month.setAdapter(new WheelView.NumericWheelAdapter(1, 12));
		month.setCyclic(true);
		month.setCurrentItem(defaultMonth);
		// Changing the month picks the day range: 31 for months_big, 30 for months_little,
		// otherwise February, sized by the selected year.
		month.addChangingListener(new WheelView.OnWheelChangedListener(){
			@Override
			public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
				final int month_num = newValue + 1;
				if (list_big.contains(String.valueOf(month_num))) date.setAdapter(new WheelView.NumericWheelAdapter(1, 31));
				else if (list_little.contains(String.valueOf(month_num)))  date.setAdapter(new WheelView.NumericWheelAdapter(1, 30));
				else {
					if (((year.getCurrentItem() + startYear) % 4 == 0 && (year.getCurrentItem() + startYear) % 100 != 0) || (year.getCurrentItem() + startYear) % 400 == 0) date.setAdapter(new WheelView.NumericWheelAdapter(1, 29));
					else date.setAdapter(new WheelView.NumericWheelAdapter(1, 28));
				}
			}
		});
		
		// The initial day range follows the current month and year the same way the listeners do.
		// Calendar.MONTH is zero-based, hence the +1.
		date = new WheelView(context, textSize);
		date.setCyclic(true);
		final int defaultYear = calendar.get(Calendar.YEAR);
		if (list_big.contains(String.valueOf(defaultMonth + 1))) date.setAdapter(new WheelView.NumericWheelAdapter(1, 31));
		else if (list_little.contains(String.valueOf(defaultMonth + 1))) date.setAdapter(new WheelView.NumericWheelAdapter(1, 30));
		else {
			if ((defaultYear % 4 == 0 && defaultYear % 100 != 0) || defaultYear % 400 == 0) date.setAdapter(new WheelView.NumericWheelAdapter(1, 29));
			else date.setAdapter(new WheelView.NumericWheelAdapter(1, 28));
		}
		date.setCurrentItem(calendar.get(Calendar.DATE) - 1);
		
		hour = new WheelView(context, textSize);
		hour.setAdapter(new WheelView.NumericWheelAdapter(0, 23));
		hour.setCyclic(true);
		hour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		
		minute = new WheelView(context, textSize);
		minute.setAdapter(new WheelView.NumericWheelAdapter(0, 59));
		minute.setCyclic(true);
		minute.setCurrentItem(calendar.get(Calendar.MINUTE));

		// Weight 1 on every column splits the width equally, so each label sits over its wheel.
		// Both rows must keep the same order.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		final LinearLayout line = new LinearLayout(context);
		line.setBackgroundColor(Color.TRANSPARENT);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);
		line.addView(year, params);
		line.addView(month, params);
		line.addView(date, params);
		line.addView(hour, params);
		line.addView(minute, params);
		
		final LinearLayout sign = new LinearLayout(context);
		sign.setBackgroundColor(Color.TRANSPARENT);
		sign.setOrientation(LinearLayout.HORIZONTAL);
		sign.setGravity(Gravity.CENTER_VERTICAL);
		sign.addView(getSign(R.string.year), params);
		sign.addView(getSign(R.string.month), params);
		sign.addView(getSign(R.string.date), params);
		sign.addView(getSign(R.string.hour), params);
		sign.addView(getSign(R.string.minute), params);
		
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(LinearLayout.VERTICAL);
		addView(sign, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	private TextView getSign(final int res) {
		final CnTextView rtn = new CnTextView(getContext());
		rtn.setTextSize(12);
		rtn.setTextColor(Skin.COLOR);
		rtn.setGravity(Gravity.CENTER_HORIZONTAL);
		rtn.setPadding(0, 0, 0, Noza.scale(40));
		rtn.setText(res);
		return rtn;
	}
	
	/**
	 * Formats as yyyy-MM-dd, plus " HH:mm:00" when the hour wheel exists. Month, day, hour and
	 * minute are zero-padded to two digits. For example, year index 124, month 2, day 4, hour 9
	 * and minute 7 give "2024-03-05 09:07:00". Seconds are always 00.
	 */
	public String getString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(year.getCurrentItem() + startYear);
		sb.append("-");
		String m = "" + (month.getCurrentItem() + 1);
		if (m.length() == 1) m = "0" + m;
		sb.append(m);
		sb.append("-");
		String d = "" + (date.getCurrentItem() + 1);
		if (d.length() == 1) d = "0" + d;
		sb.append(d);
		if (hour != null) {
			sb.append(" ");
			String h = "" + hour.getCurrentItem();
			if (h.length() == 1) h = "0" + h;
			sb.append(h);
			sb.append(":");
			String mi = "" + minute.getCurrentItem();
			if (mi.length() == 1) mi = "0" + mi;
			sb.append(mi);
			sb.append(":");
			sb.append("00");
		}
		return sb.toString();
	}
	
	/**
	 * Month numbers are kept as strings and matched through String.valueOf. February is in neither
	 * list.
	 */
	public static final String[] months_big = new String[] { "1", "3", "5", "7", "8", "10", "12" };
	public static final String[] months_little = new String[] { "4", "6", "9", "11" };

}
