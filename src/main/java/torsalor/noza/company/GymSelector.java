/*
 * Lets the user pick a gym from a server list filtered by a mode and a label, then hands the pick
 * to a callback. loadItems requests the whole list, replaces gyms with the parsed lines that have
 * a name, and shows the optional help header only when a parsed gym has a price of zero.
 * getItemView fills recycled GymItemView rows and wires two touch targets: the phone line dials
 * the number, and the row itself dismisses the dialog when asked to and then runs the callback.
 */
package torsalor.noza.company;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.SignTextView;

public class GymSelector extends UpListDialog {
	
	/**
	 * The mode is sent as this integer in the query; MODE_ALL also switches the title to the plain
	 * gym string instead of the label.
	 */
	public static int MODE_ALL = 0;
	public static int MODE_COMPANY = 1;
	public static int MODE_HQ = 2;
	public static int MODE_PROVINCE = 3;
	public static int MODE_CITY = 4;
	
	public abstract static class OnGymSelected {
		public abstract void run(Gym gym);
	}
	
	private final int mode;
	private final String label;
	private final OnGymSelected onSelected;
	private final ArrayList<Gym> gyms = new ArrayList<Gym>();
	
	/**
	 * When true, the dialog closes before onSelected runs.
	 */
	private boolean dismissOnSelected;
	
	public GymSelector(UpLayout upLayout, int mode, String label,
			String helpText, OnGymSelected onSelected, boolean dismissOnSelected) {
		super(upLayout, R.string.nogym, false, false, false);
		this.mode = mode;
		this.label = label;
		this.onSelected = onSelected;
		this.dismissOnSelected = dismissOnSelected;
		
		if (mode==MODE_ALL) {
			frame.title.setText(R.string.gym);
		} else {
			frame.title.setText(label);
		}
		
		// The help header is built hidden; loadItems shows it once the loaded data contain a free
		// gym.
		if (helpText != null) {
			final CnTextView help = new CnTextView(context);
			help.setTextColor(Skin.COLOR);
			help.setTextSize(13);
			help.setBold(true);
			help.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			help.setBackgroundColor(Color.WHITE);
			help.setHtml(helpText);
			
			frame.header.setOrientation(LinearLayout.VERTICAL);
			frame.header.addView(help, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			frame.header.addView(new Line(context, Skin.LINE));
			frame.header.setVisibility(View.GONE);
		}
		
		list.refreshData(150);
	}
	
	@Override
	protected int getItemCount() {
		return gyms.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = new GymItemView(context);
		final Gym gym = gyms.get(position);
		final GymItemView itemView = (GymItemView)convertView;
		itemView.name.setText(gym.name);
		// A price of zero or less shows the free text instead of a formatted price.
		if (gym.price > 0) {
			itemView.price.setText(Utils.getPrice(context, gym.price));
		} else {
			itemView.price.setText(R.string.free);
		}
		itemView.address.setText(gym.city + gym.address);
		itemView.phone.setText("Tel:" + gym.phone);
		// Listeners are set again on each bind because a recycled row would otherwise dial or
		// select the gym it showed before.
		itemView.phone.setOnTouchListener(new TouchListener(itemView.phone,
				new Runnable() {@Override public void run() {
					Url.open(context, "tel:" + gym.phone);
				}}, null));
		Cacher.setRectIcon(upLayout.user, itemView.icon, gym.icon);
		itemView.setOnTouchListener(new TouchListener(itemView,
				new Runnable() {@Override public void run() {
					// Dismissal comes first, then the callback; with a null callback a tap only
					// closes the dialog, and only if dismissOnSelected is true.
					if (dismissOnSelected) dismiss();
					if (onSelected != null) onSelected.run(gym);
				}}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		return convertView;
	}

	@Override
	protected void loadItems(int loadMode) {
		frame.titleLayout.progress.setVisibility(View.VISIBLE);
		// The label is encoded for the query while the mode goes in as a plain integer.
		Network.getLines(upLayout.user, "http://user.gymapp.example/gyms.php?mode=" + this.mode + "&label=" + Encode.encode(label),
				new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						frame.titleLayout.progress.setVisibility(View.GONE);
						list.showError(rtn);
					}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				frame.titleLayout.progress.setVisibility(View.GONE);
				// Each successful load replaces the whole list, so unlike GymAccess there is no
				// paging cursor.
				gyms.clear();
				boolean hasFree = false;
				for (int i = 0; i < lines.size(); i++) {
					final Gym gym = new Gym(lines.get(i));
					// Lines without a name are not listed.
					if (gym.name != null) gyms.add(gym);
					if (gym.price==0) hasFree = true;
				}
				// E.g. gyms priced 30 and 0 turn the header on, and a later load where every gym
				// has a non-zero price hides it again.
				frame.header.setVisibility(hasFree?View.VISIBLE:View.GONE);
				list.refreshList();
				list.setHeaderLastUpdate();
				list.setSelection(0);
			}
		});
	}
	
	/**
	 * Row layout: a 72 by 72 scaled icon on the left, then a weighted column with the name and
	 * price on its first line and the address and phone number below.
	 */
	public static class GymItemView extends LinearLayout {
		
		public final CnTextView name;
		public final CnTextView price;
		public final CnTextView address;
		public final CnTextView phone;
		public final ImageButton icon;
		
		public GymItemView(Context context) {
			super(context);
			final int padding = UpLayout.scale(10);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, padding, padding);
			
			final LinearLayout column = new LinearLayout(context);
			column.setBackgroundColor(Color.TRANSPARENT);
			column.setOrientation(LinearLayout.VERTICAL);
			column.setGravity(Gravity.CENTER_VERTICAL);
			column.setPadding(padding,0,0,0);
			
			final LinearLayout line1 = new LinearLayout(context);
			line1.setBackgroundColor(Color.TRANSPARENT);
			line1.setOrientation(LinearLayout.HORIZONTAL);
			line1.setGravity(Gravity.CENTER_VERTICAL);
			
			name = new SignTextView(context);
			name.setTextColor(Skin.COLOR);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(16);
			
			price = new SignTextView(context);
			price.setTextColor(Color.RED);
			price.setBackgroundColor(Color.TRANSPARENT);
			price.setTextSize(13);
			price.setBold(true);
			price.setSingleLine();
			
			// The name takes the remaining width, so the single-line price keeps its full width at
			// the right end.
			line1.addView(name, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			line1.addView(price, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			address = new CnTextView(context);
			address.setTextColor(Skin.COLOR);
			address.setBackgroundColor(Color.TRANSPARENT);
			address.setTextSize(12);
			
			phone = new CnTextView(context);
			phone.setTextColor(Skin.COLORFUL_TEXT);
			phone.setBackgroundColor(Color.TRANSPARENT);
			phone.setTextSize(12);
			
			column.addView(line1, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			column.addView(address, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			column.addView(phone, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			// The icon starts with a light grey drawable; getItemView passes it to
			// Cacher.setRectIcon with each gym's icon.
			icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
			icon.setBackgroundColor(Skin.BG);
			addView(icon, new LayoutParams(UpLayout.scale(72), UpLayout.scale(72)));
			addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
		
	}
	
}
