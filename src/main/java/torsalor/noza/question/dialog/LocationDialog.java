/*
 * Lets the user pick a province or city from a three-column grid. A single list request, started
 * 150 ms after construction, fills items. The items are sorted with a Chinese collator before the
 * adapter is notified. Tapping a cell dismisses the dialog and passes the cell's text to the
 * caller's callback, if one was given.
 */
package torsalor.noza.question.dialog;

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

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ResourceButton;

public class LocationDialog extends UpDialog {

	private final GridView grid;
	private final BaseAdapter adapter;
	private final ArrayList<String> items = new ArrayList<String>();
	/**
	 * Chooses both the title and the request type; see refresh for how values other than 5 and 6
	 * are sent.
	 */
	private final int mode;

	public LocationDialog(NozaLayout upLayout, int mode, final Storage.StringRunnable onLocationClick) {
		super(upLayout, false);
		this.mode = mode;
		// 5 lists provinces, 6 lists cities
		if (mode == 5) {
			this.frame.title.setText(R.string.province);
		} else if (mode == 6) {
			this.frame.title.setText(R.string.city);
		}
		
		grid = new GridView(this.context);
		grid.setBackgroundColor(Skin.BG);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);
		grid.setHorizontalSpacing(Noza.scale(5));
		grid.setVerticalSpacing(Noza.scale(5));
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Shows the go-top button once the first visible cell index exceeds 3; tapping it
				// returns to cell 0.
				if (firstVisibleItem > 3) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {grid.setSelection(0);}
					});
				} else {frame.surprise.hideGoTop();}
			}
		});
		// One cell per location, with no extra cells, so an empty result shows an empty grid.
		this.adapter = new BaseAdapter() {@Override public int getCount() {return items.size();}
			@Override public Object getItem(int position) {return position;}
			@Override public long getItemId(int position) {return position;}
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				// Styling is applied only when a view is created. Reused views keep it and only
				// get new text and a new touch handler.
				if (convertView == null) {
					convertView = new CnTextView(context);
					((CnTextView) convertView).setTextSize(14);
					((CnTextView) convertView).setTextColor(Skin.COLOR);
					((CnTextView) convertView).setBackgroundColor(Color.WHITE);
					((CnTextView) convertView).setGravity(Gravity.CENTER);
					((CnTextView) convertView).setSingleLine();
					((CnTextView) convertView).setEllipsize(TextUtils.TruncateAt.END);
					((CnTextView) convertView).setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
					((CnTextView) convertView).setTextColor(Skin.COLOR);
					((CnTextView) convertView).setBackgroundColor(Color.WHITE);
				}
				// An index or binding error is reported as a toast, and the view is returned as it
				// was.
				try {
					final String item = items.get(position);
					((CnTextView) convertView).setText(item);
					((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView,
						new Runnable() {
							@Override
							public void run() {
								// The dialog closes before the callback runs, and it closes even
								// when no callback was given.
								dismiss();
								if (onLocationClick != null) onLocationClick.run(item);
							}
						}, null).setBg(Color.WHITE, Color.LTGRAY));
				} catch (Exception e) {Alert.toast(upLayout.context, e.getLocalizedMessage());}
				return convertView;
			}};
		grid.setAdapter(adapter);
		this.frame.content.setBackgroundColor(Skin.BG);
		this.frame.content.addView(grid);
		MobclickAgent.onEvent(getContext(), "dialog_question_location");
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {@Override public void onDismiss(DialogInterface dialog) {}});
		// Defers the first request 150 ms on the constructing thread's looper, so it starts after
		// the constructor returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {refresh();}
		}, 150);
	}

	/**
	 * Fetches the whole list each time with no paging, so a successful response replaces items
	 * entirely.
	 */
	private void refresh() {
		this.frame.titleLayout.progress.setVisibility(View.VISIBLE);
		String url = "http://user.qa-host.example/locations.php";
		url += "?" + this.upLayout.user.getUrlArgu();
		// Only mode 6 asks for cities. Mode 5 and any other value ask for provinces, though the
		// title is set only for 5 and 6.
		url += "&mode=" + (mode == 6 ? "city" : "province");
		this.upLayout.getLines(url,
			new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					frame.titleLayout.progress.setVisibility(View.GONE);
					// On failure the returned message is toasted and the grid keeps its previous
					// items.
					Alert.toast(context, rtn);
				}
			}, 
			new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					frame.titleLayout.progress.setVisibility(View.GONE);
					items.clear();
					for (int i = 0; i < lines.size(); i++) {
						items.add(lines.get(i));
					}
					// Orders names by the collation rules for the Chinese locale instead of by raw
					// char codes.
					Collections.sort(items, Collator.getInstance(Locale.CHINESE));
					adapter.notifyDataSetChanged();
					grid.setSelection(0);
				}
			});
	}
}
