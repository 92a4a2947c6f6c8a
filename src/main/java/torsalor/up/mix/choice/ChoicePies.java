/*
 * Loads poll statistics from the server and turns them into pie charts. getChoiceList() runs the
 * network fetch on a background thread and hands the parsed lists back on the UI thread. Each
 * response line is parsed by ChoiceLine into a title, a hint and pie slices; lines are grouped
 * into one ChoiceList per request mode, and addPies() lays out one PieLayout per non-empty line.
 */
package torsalor.up.mix.choice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.file.PieChart;
import torsalor.up.util.layout.CartoonView;

public class ChoicePies {
	
	public static abstract class OnChoiceListsReady {public abstract void run(ArrayList<ChoiceList> choiceLists);}	
	/**
	 * upLayout.context must be an Activity, since the result is posted with runOnUiThread. onReady
	 * may be null, in which case the result is dropped.
	 */
	public static final void getChoiceList(final UpLayout upLayout, final String pieUrl, final OnChoiceListsReady onReady) {
		new Thread() {
			public void run() {
				final ArrayList<ChoiceList> lists = getChoiceList(upLayout, pieUrl);
				((Activity) upLayout.context).runOnUiThread(new Runnable() {
					public void run() {
						if (onReady != null) {onReady.run(lists);}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Blocking; makes two requests. Mode 0 is labelled as the sex breakdown and mode 1 as the
	 * option breakdown. A null response, or one starting with "Error:" or "Alert:", is skipped, so
	 * the result holds 0 to 2 lists. Any Error or Exception ends the loop and returns whatever was
	 * already collected.
	 */
	static final ArrayList<ChoiceList> getChoiceList(UpLayout upLayout, String pieUrl) {
		Context context = upLayout.context;
		ArrayList<ChoiceList> lists = new ArrayList<ChoiceList>();
		try {
			for (int i = 0; i < 2; i++) {
				String url = pieUrl + "&mode=" + i;
				String options = Network.getContent(context, url);
				if ((options != null) && (!options.startsWith("Error:")) && (!options.startsWith("Alert:"))) {
					String[] optionLines = options.replace("\r", "").split("\n");
					ArrayList<ChoiceLine> rateList = new ArrayList<ChoiceLine>();
					for (int j = 0; j < optionLines.length; j++) {
						ChoiceLine rateLine = new ChoiceLine(context, optionLines[j]);
						// Lines without a title or without a rate field, including blank lines,
						// are dropped.
						if ((rateLine.title != null) && (rateLine.items != null)) {rateList.add(rateLine);}
					}
					lists.add(new ChoiceList(context.getString(i == 1 ? R.string.option : R.string.sex), rateList));
				}
			}
		} catch (Error e) {
		
		} catch (Exception e) {

		}
		return lists;
	}
	
	public static void addPies(UpLayout upLayout, LinearLayout container, ChoiceList rateList) {
		Context context = upLayout.context;
		// Each pie is the layout width minus 120 scaled units across.
		final int pieSize = upLayout.getWidth() - UpLayout.scale(120);
		final int padding = UpLayout.scale(15);
		container.setBackgroundColor(Skin.BG);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		container.setPadding(padding, padding, padding, padding);
		for (int i = 0; i < rateList.items.size(); i++) {
			ChoiceLine rateLine = rateList.items.get(i);
			// Lines with no slices get no chart at all, rather than an empty pie.
			if ((rateLine.items == null) || (rateLine.items.size() == 0)) {continue;}
			PieChart.PieLayout pieLayout = new PieChart.PieLayout(context, pieSize);
			if (rateLine.title != null) {
				pieLayout.title.setText(rateLine.title);
				pieLayout.title.setVisibility(View.VISIBLE);
			} else {
				pieLayout.title.setVisibility(View.GONE);
			}
			if (rateLine.hint != null) {
				pieLayout.hint.setText(rateLine.hint);
				pieLayout.hint.setVisibility(View.VISIBLE);
			} else {
				pieLayout.hint.setVisibility(View.GONE);
			}
			pieLayout.pieView.set(rateLine.items);
			container.addView(pieLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}
	
	public static class ChoiceList {
		public String title = null;
		public ArrayList<ChoiceLine> items = null;
		public ChoiceList(String title, ArrayList<ChoiceLine> rateLine) {
			this.title = title;
			this.items = rateLine;
		}
	}
	
	/**
	 * Parses one "key=value;" line. title, hint and rate are decoded with Encode.decode, and rate
	 * is a comma-separated list of fractions, where unparsable entries become 0. A line-level mode
	 * of 0 colours slices as options; any other value colours them as sexes, with the slice
	 * position as the index.
	 */
	public static class ChoiceLine {
		
		public String title = null;
		public String hint = null;
		public ArrayList<PieChart.PieItem> items = null;
		public ChoiceLine(final Context context, String line) {
			HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (map.containsKey("title")) {title = Encode.decode(map.get("title"));}
			if (map.containsKey("hint")) {hint = Encode.decode(map.get("hint"));}
			int mode = 0;
			if (map.containsKey("mode")) {mode = Utils.getInt(map.get("mode"), 0);}
			if (map.containsKey("rate")) {
				items = new ArrayList<PieChart.PieItem>();
				String[] rate = Encode.decode(map.get("rate")).split(",");
				for (int i = 0; i < rate.length; i++) {
					float number = Utils.getFloat(rate[i], 0);
					PieChart.PieItem item = new PieChart.PieItem();
					item.rate = number;
					final int index = i;
					if (mode == 0) {
						item.color = Skin.OPTION_COLORS[i];
						item.bitmapGetter = new CartoonView.BitmapGetter() {
							public Bitmap get() {
								int resource = Option.getIndexDrawable(index);
								return BitmapFactory.decodeResource(context.getResources(), resource);
							}
						};
					} else {
						item.color = Skin.SEX_COLORS[i];
						item.bitmapGetter = new CartoonView.BitmapGetter() {
							public Bitmap get() {
								return Drawables.getSexRoundBitmap(context, index);
							}
						};
					}
					items.add(item);
				}
			}
			// Sex lines are reordered to even positions first, then odd ones. For example, 5
			// slices become 0, 2, 4, 1, 3. Slices after the eighth are not carried over.
			if (mode == 1 && items != null) {
				ArrayList<PieChart.PieItem> reOrder = new ArrayList<PieChart.PieItem>();
				if (items.size() > 0) {reOrder.add(items.get(0));}
				if (items.size() > 2) {reOrder.add(items.get(2));}
				if (items.size() > 4) {reOrder.add(items.get(4));}
				if (items.size() > 6) {reOrder.add(items.get(6));}
				if (items.size() > 1) {reOrder.add(items.get(1));}
				if (items.size() > 3) {reOrder.add(items.get(3));}
				if (items.size() > 5) {reOrder.add(items.get(5));}
				if (items.size() > 7) {reOrder.add(items.get(7));}
				items = reOrder;
			}
		}
	}
	
}
