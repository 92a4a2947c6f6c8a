/*
 * Shows one section's items as a ListView that treats the first item apart from the rest. If the
 * first item has an icon it becomes a wide banner header; with or without the banner, the grid
 * below starts at the second item. The grid places four items per row: the adapter reports ceil((n
 * - 1) / 4) rows and hands each recycled DiscoverItemLine the row's base index. The line fills its
 * four DiscoverItemView cells, and each cell loads its icon asynchronously. The list must not be
 * empty, because the constructor reads element 0.
 */
package torsalor.up.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileListeners;
import torsalor.up.media.Drawables;
import torsalor.up.media.toc.Toc;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ImageTitle;

public class NavigationList extends ListView {
	
	final BaseAdapter adapter;
	
	public NavigationList(final NozaLayout upLayout, final ArrayList<Toc.ToiItem> toiList) {
		super(upLayout.context);
		
		final int paddingS = Noza.scale(5);
		final int paddingM = Noza.scale(10);
		
		this.setBackgroundColor(Color.BLACK);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setFadingEdgeLength(0);
		this.setDividerHeight(0);
		this.setPadding(paddingS, 0, paddingS, 0);
		
		// Throws on an empty list. This item never appears in the grid, even when it has no icon
		// and no banner is added.
		final Toc.ToiItem first = toiList.get(0);
		if (first.icon != null && first.icon.length() > 0) {
			final Border headerLayout = new Border(upLayout.context, Skin.TITLE_BG_PRESSED);
			headerLayout.setBackgroundColor(Skin.TITLE_BG);
			headerLayout.setPadding(paddingM, paddingM, paddingM, paddingM);
			final ImageTitle header = new ImageTitle(upLayout);
			header.set(first.title, first.icon);
			// The banner fills the list width minus the list's side padding and its own on both
			// sides, with a height of 0.382 of that width. For example, with a 1080 pixel layout
			// and paddings scaling to 5 and 10, the banner is 1050 by 401.
			headerLayout.addView(header, upLayout.getWidth() - (paddingS + paddingM) * 2, (int) ((upLayout.getWidth() - (paddingS + paddingM) * 2) * 0.382));
			headerLayout.setOnTouchListener(new TouchListener(headerLayout, new Runnable() {
				@Override
				public void run() {
					// Tapping the banner opens the first item's url through FileListeners.popup.
					FileListeners.popup(upLayout, first.url);
				}
			}, null).setBg(Skin.TITLE_BG, Color.DKGRAY));
			this.addHeaderView(headerLayout);
		}
		
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Row count for the items after the first. With 10 items, 9 remain and ceil(9 /
				// 4F) gives 3 rows; with a single item, 0 rows.
				return (int) Math.ceil((toiList.size() - 1) / 4F);
			}
			
			@Override
			public Object getItem(int position) {
				return position;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled; set refills or hides all four cells, so no content is left
				// over from an earlier row.
				if (convertView == null) {
					convertView = new DiscoverItemLine(upLayout);
				}
				((DiscoverItemLine) convertView).set(toiList, position * 4);
				return convertView;
			}
		};
		this.setAdapter(adapter);
	}
	
	
	public static class DiscoverItemLine extends LinearLayout {
		
		DiscoverItemView item1, item2, item3, item4;
		
		public DiscoverItemLine(NozaLayout upLayout) {
			super(upLayout.context);
			this.setBackgroundColor(Color.BLACK);
			this.setOrientation(LinearLayout.HORIZONTAL);
			item1 = new DiscoverItemView(upLayout);
			item2 = new DiscoverItemView(upLayout);
			item3 = new DiscoverItemView(upLayout);
			item4 = new DiscoverItemView(upLayout);
			// Equal weights of 1 split the row width into four equal cells.
			this.addView(item1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			this.addView(item2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			this.addView(item3, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			this.addView(item4, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
		
		public void set(ArrayList<Toc.ToiItem> toiList, int index) {
			int count = toiList.size();
			// A cell past the end of the list is made INVISIBLE rather than GONE, so the cells
			// before it keep a quarter of the width. With 10 items and base 8, only the first cell
			// shows item 9 and the other three are hidden.
			if (count > index + 1) {
				item1.set(toiList.get(index + 1));
				item1.setVisibility(View.VISIBLE);
			} else {
				item1.setVisibility(View.INVISIBLE);
			}
			if (count > index + 2) {
				item2.set(toiList.get(index + 2));
				item2.setVisibility(View.VISIBLE);
			} else {
				item2.setVisibility(View.INVISIBLE);
			}
			if (count > index + 3) {
				item3.set(toiList.get(index + 3));
				item3.setVisibility(View.VISIBLE);
			} else {
				item3.setVisibility(View.INVISIBLE);
			}
			if (count > index + 4) {
				item4.set(toiList.get(index + 4));
				item4.setVisibility(View.VISIBLE);
			} else {
				item4.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	public static class DiscoverItemView extends Border {
		
		final NozaLayout upLayout;
		final Context context;
		public final ImageView icon;
		public final CnTextView titleView;
		
		public DiscoverItemView(NozaLayout upLayout) {
			// Shows one item as a tappable tile: an icon above a title on a single line.
			super(upLayout.context, Skin.TITLE_BG_PRESSED);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			final int paddingS = Noza.scale(10);
			final int paddingM = Noza.scale(25);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			this.setPadding(paddingS, paddingM, paddingS, paddingM);
			
			icon = new ImageView(context);
			// A placeholder stays in place until the real icon has loaded.
			icon.setImageResource(R.drawable.file_broken);
			this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
			
			titleView = new CnTextView(context);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setGravity(Gravity.CENTER);
			titleView.setTextSize(14);
			titleView.setTextColor(Skin.TITLE_COLOR);
			titleView.setPadding(0, paddingS, 0, 0);
			titleView.setSingleLine();
			// Ellipsizing is only set above API level GINGERBREAD_MR1.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) titleView.setEllipsize(TextUtils.TruncateAt.END);
			this.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		public void set(final Toc.ToiItem toi) {
			try {
				// Before loading, the cell is reset to the placeholder and tagged with the new
				// item. Because cells are recycled, the load callback sets its bitmap only if the
				// tag is still that same item, so a late load for an earlier item cannot overwrite
				// the current one.
				icon.setImageResource(R.drawable.file_broken);
				icon.setTag(toi);
				final String cache = Storage.getCachePath(toi.icon, upLayout.user.id);
				// The icon url is fetched into the cache path, and then the runnable decodes it
				// with a bound of 128 before posting the bitmap to the UI thread. A null bitmap or
				// an exception leaves the placeholder in place.
				new CachableImage(context, upLayout.user.id).run(toi.icon, cache, new Runnable() {
					@Override
					public void run() {
						try {
							final Bitmap b = Drawables.getBoundedBitmap(cache, 128);
							if (b != null) ((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (icon.getTag() == toi) icon.setImageBitmap(b);
								}
							});
						} catch (Exception e) {}
					}
				});
				
				// The title is parsed as HTML, so markup in it is rendered, not shown as text.
				titleView.setText(Html.fromHtml(toi.title));
				
				Runnable onClick = new Runnable() {
					@Override
					public void run() {
						FileListeners.popup(upLayout, toi.url);
					}		
				};
				
				this.setClickable(true);
				// A new touch listener is set on each set call, so a tap opens the url of the item
				// the cell shows now.
				this.setOnTouchListener(new TouchListener(this, onClick, null).setBg(Skin.TITLE_BG, Color.DKGRAY));
			} catch (Exception e) { }
		}
	}
	
}
