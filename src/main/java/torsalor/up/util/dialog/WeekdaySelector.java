/*
 * Shows a dialog of seven tappable weekday rows and hands back the localized names the user has
 * ticked. Each row toggles its name in a shared selection list, and refresh() then redraws every
 * row's check mark from that list, so the list is the only state. OK passes the list, or null when
 * it is empty, to the callback and closes the dialog.
 */
package torsalor.up.util.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.Line;

public class WeekdaySelector extends UpDialog {

	private final ArrayList<String> selections;
	private final ArrayList<DropDownSelector.DropDownOptionLine> views = new ArrayList<DropDownSelector.DropDownOptionLine>();

	public WeekdaySelector(UpLayout upLayout, String title, ArrayList<String> list, Utils.StringListRunnable onReady) {
		super(upLayout,false);
		// A non-null list is used as is, not copied, so the caller's list is edited in place and
		// its entries preset the ticks. Entries match rows only by equal display text.
		this.selections = list == null ? new ArrayList<String> () : list;
		frame.title.setText(title);
		
		LinearLayout weekdays = new LinearLayout(context);
		weekdays.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = 1; i <= 7; i++) {
			final String t = getWeekday(context, i);
			DropDownSelector.DropDownOptionLine line = new DropDownSelector.DropDownOptionLine(context, t, new Runnable() { @Override public void run() {
				if (selections.contains(t)) { selections.remove(t); }
				else { selections.add(t); }
				refresh();
			}}, 14);
			views.add(line);
			weekdays.addView(line, lp);
			weekdays.addView(new Line(context));
		}
		
		frame.content.setGravity(Gravity.CENTER);
		frame.content.addView(weekdays, lp);
		refresh();
		
		super.setOk(new Runnable() { @Override public void run() {
			if (onReady != null) { onReady.run(selections.size() == 0 ? null : selections); }
			dismiss();
		}});
	}
	
	private void refresh() {
		for (int i = 0; i < views.size(); i++) {
			views.get(i).setCheck(selections.contains(getWeekday(context, i + 1)));
		}
	}
	
	/**
	 * Days 1 to 6 map to weekday_1 to weekday_6 and day 7 maps to weekday_0, so the seventh row
	 * shows the weekday_0 string. Any value outside 1 to 7 gives "--".
	 */
	public static String getWeekday(Context context, int day) {
		switch(day)
		{
		case 1:return context.getString(R.string.weekday_1);
		case 2:return context.getString(R.string.weekday_2);
		case 3:return context.getString(R.string.weekday_3);
		case 4:return context.getString(R.string.weekday_4);
		case 5:return context.getString(R.string.weekday_5);
		case 6:return context.getString(R.string.weekday_6);
		case 7:return context.getString(R.string.weekday_0);
		default:return "--";
		}
	}
}
