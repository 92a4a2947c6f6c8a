/*
 * Holds vote counts for one choice poll, parsed from a "key=value;" string: the total, counts for
 * up to nine options (a_0 to a_8) and counts for eight sex categories (s_0 to s_7). addChoice()
 * updates the counts in place as a new vote arrives. The other methods turn the counts into
 * display text and pie-chart slices. Those methods read the lists directly, so they assume parsing
 * succeeded.
 */
package torsalor.up.mix.choice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.file.PieChart;
import torsalor.up.util.layout.CartoonView;

public class ChoiceData {

	public int total = 0;
	public ArrayList<Integer> choices = null;
	public ArrayList<Integer> sexes = null;
	
	/**
	 * A missing key counts as 0, so both lists always have full length (9 and 8) once parsing
	 * starts. If the map is null or an exception is thrown, the lists stay null or partly filled.
	 */
	public ChoiceData(String data) {
		HashMap<String, String> map = Utils.string2map(data, ";", "=", true);
		if (map != null) {
			try {
				total = Utils.getInt(map.get("a_total"), 0);
				choices = new ArrayList<Integer>();
				for (int i = 0; i < 9; i++) {
					if (map.containsKey("a_" + i)) {
						choices.add(Utils.getInt(map.get("a_" + i), 0));
					} else {
						choices.add(new Integer(0));
					}
				}
				sexes = new ArrayList<Integer>();
				for (int i = 0; i < 8; i++) {
					if (map.containsKey("s_" + i)) {
						sexes.add(Utils.getInt(map.get("s_" + i), 0));
					} else {
						sexes.add(new Integer(0));
					}
				}
			} catch (Exception e) {
			
			}
		}
	}
	
	/**
	 * Always increments the total. It increments an option count only when that index exists,
	 * while the sex index is used without a range check.
	 */
	public void addChoice(int sex, int optionIndex) {
		total = total + 1;
		if ((choices != null) && (choices.size() > optionIndex)) {
			int c = choices.get(optionIndex) + 1;
			// Removes and re-inserts at the same index to replace the boxed count while keeping
			// the list order.
			choices.remove(optionIndex);
			choices.add(optionIndex, c);
		}
		if (sexes != null) {
			int c = sexes.get(sex) + 1;
			sexes.remove(sex);
			sexes.add(sex, c);
		}
	}
	
	/**
	 * Builds a count plus percentage with two decimals. For example, 1 of 3 votes gives 1×10000/3
	 * = 3333.33, which rounds to 3333 and divides by 100 to 33.33, giving "1" + ticket text + ",
	 * 33.33%". A zero total omits the percentage.
	 */
	public String getAppendString(Context context, int index) {
		String append = "";
		append += choices.get(index) + context.getString(R.string.ticket);
		if (total > 0) {
			append += ", ";
			append += (float)(Math.round((float)(choices.get(index) * 10000) / total)) / 100 + "%";
		}
		return append;
	}
	
	/**
	 * Options with zero votes are skipped. Colour and icon are picked by the option's original
	 * index, so a slice keeps its colour even when earlier options are missing.
	 */
	public ArrayList<PieChart.PieItem> getOptionPieItems(final Context context) {
		ArrayList<PieChart.PieItem> items = new ArrayList<PieChart.PieItem>();
		for (int i = 0; i < choices.size(); i++) {
			if (choices.get(i) != 0) {
				PieChart.PieItem item = new PieChart.PieItem();
				item.rate = (float)choices.get(i) / (float)total;
				item.color = Skin.OPTION_COLORS[i];
				final int index = i;
				item.bitmapGetter = new CartoonView.BitmapGetter() {
					public Bitmap get() {
						int resource = Option.getIndexDrawable(index);
						return BitmapFactory.decodeResource(context.getResources(), resource);
					}
				};
				items.add(item);
			}
		}
		return items;
	}
	
	public ArrayList<PieChart.PieItem> getSexPieItems(final Context context) {
		ArrayList<PieChart.PieItem> items = new ArrayList<PieChart.PieItem>();
		// Walks the sex categories in the order given by Skin.SEX_ORDER, so the slice order comes
		// from that table, while colour and icon still use the category index.
		for (int order = 0; order < Skin.SEX_ORDER.length; order++) {
			int i = Skin.SEX_ORDER[order];
			if (sexes.get(i) != 0) {
				PieChart.PieItem item = new PieChart.PieItem();
				item.rate = (float)sexes.get(i) / (float)total;
				item.color = Skin.SEX_COLORS[i];
				final int index = i;
				item.bitmapGetter = new CartoonView.BitmapGetter() {
					public Bitmap get() {
						return Drawables.getSexRoundBitmap(context, index);
					}
				};
				items.add(item);
			}
		}
		return items;
	}

}
