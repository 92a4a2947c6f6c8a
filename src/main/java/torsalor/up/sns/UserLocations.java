/*
 * Shows a three-column grid of province or city names loaded from the server; tapping a name
 * passes it to the callback and closes the dialog. The constructor builds the grid, its adapter
 * and a scroll listener, then schedules refresh 150 ms later. refresh fetches the names, replaces
 * items, sorts them with Chinese collation and notifies the adapter, which reads items by
 * position.
 */
package torsalor.up.sns;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ResourceButton;

public class UserLocations extends UpDialog {

	/**
	 * The mode picks the title and the "mode" value sent to the server.
	 */
	public static final int MODE_PROVINCE = 0;
	public static final int MODE_CITY = 1;

	/**
	 * Written only by refresh and read by the adapter.
	 */
	private final ArrayList<String> items = new ArrayList<String>();
	private final int mode;
	private final GridView grid;
	private final BaseAdapter adapter;

	public UserLocations(final UpLayout upLayout, final int mode, final Utils.StringRunnable onLocationClick) {
		super(upLayout, false);
		this.mode = mode;
		if (mode == MODE_PROVINCE) {
			frame.title.setText(R.string.province);
		} else if (mode == MODE_CITY) {
			frame.title.setText(R.string.city);
		}
		
		grid = new GridView(context);
		grid.setBackgroundColor(Skin.BG);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);
		grid.setHorizontalSpacing(UpLayout.scale(5));
		grid.setVerticalSpacing(UpLayout.scale(5));
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(final AbsListView view, final int scrollState) { }
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// With 3 columns, the first visible position is a row start such as 0, 3 or 6. The
				// go-top button therefore stays hidden with the second row at the top and appears
				// from position 6 onward.
				if (firstVisibleItem > 3) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						public void run() {
							grid.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}
		});
		adapter = new BaseAdapter() {
			public View getView(final int position, View convertView, final ViewGroup parent) {
				// Styling is applied only when a new view is created; recycled views keep it and
				// only get new text and a new listener.
				if (convertView == null) {
					convertView = new CnTextView(context);
					((CnTextView) convertView).setTextSize(14);
					((CnTextView) convertView).setTextColor(Skin.COLOR);
					((CnTextView) convertView).setBackgroundColor(Color.WHITE);
					((CnTextView) convertView).setGravity(Gravity.CENTER);
					((CnTextView) convertView).setSingleLine();
					((CnTextView) convertView).setEllipsize(TextUtils.TruncateAt.END);
					((CnTextView) convertView).setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
					((CnTextView) convertView).setTextColor(Skin.COLOR);
					((CnTextView) convertView).setBackgroundColor(Color.WHITE);
				}
				try {
					// The listener is rebuilt on every bind so that it captures the name now at
					// this position.
					final String item = items.get(position);
					((CnTextView) convertView).setText(item);
					((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView, new Runnable() {
						public void run() {
							if (onLocationClick != null) onLocationClick.run(item);
							dismiss();
						}
					}, null).setBg(Color.WHITE, Color.LTGRAY));
				} catch (final Exception e) {
					// A failure while binding shows a toast instead of ending the grid's drawing.
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}
			public int getCount() {
				return items.size();
			}
			public Object getItem(final int position) {
				// Returns the position itself, not the name.
				return position;
			}
			public long getItemId(final int position) {
				return position;
			}
		};
		grid.setAdapter(adapter);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(grid);
		
		setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(final DialogInterface dialog) { } });
		// The first load runs 150 ms after construction through a Handler on the constructing
		// thread.
		new Handler().postDelayed(new Runnable() { public void run() { refresh(); } }, 150);
		MobclickAgent.onEvent(getContext(), "feature_locations");
	}

	private void refresh() {
		frame.titleLayout.progress.setVisibility(View.VISIBLE);
		final String url = "http://user.app.example/locations.php?" + upLayout.user.getUrlArgu()
		+ "&mode=" + (mode == MODE_CITY ? "city" : "province");
		Network.getLines(upLayout.user,
		url,
		new Utils.StringRunnable() { public void run(final String rtn) {
			// On failure the progress indicator is hidden and the message is shown as a toast; the
			// current items are left unchanged.
			frame.titleLayout.progress.setVisibility(View.GONE);
			Alert.toast(context, rtn);
		}},
		new Utils.StringListRunnable() { public void run(final ArrayList<String> lines) {
			frame.titleLayout.progress.setVisibility(View.GONE);
			// Each refresh replaces the names, so repeated calls never duplicate entries.
			items.clear();
			for (int i = 0; i < lines.size(); i++) {
				items.add(lines.get(i));
			}
			// Names are put in Chinese-locale collation order, and the grid is scrolled back to
			// the first one.
			Collections.sort(items, Collator.getInstance(Locale.CHINESE));
			adapter.notifyDataSetChanged();
			grid.setSelection(0);
		}});
	}
}
