/*
 * Shows a three-column grid of label strings fetched from a label-list URL, where tapping a label
 * opens a column list filtered by that label. A trailing "read more" cell fetches the next page.
 * The label list is shared by the adapter and loadMore: loadMore fills it, and the adapter reads
 * it. The query input and the first load both call loadMore with getNewest set, which replaces the
 * list. The first load waits 150 ms and may be pre-filled with a label query from the caller.
 */
package torsalor.noza.question.column;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.InputerLayout;
import torsalor.up.standard.layout.ResourceButton;

public class ColumnLabelsDialog extends UpDialog {

	/**
	 * Backing list for the adapter, in server order; only loadMore's success callback adds to it,
	 * and a new query clears it.
	 */
	private final ArrayList<String> items = new ArrayList<String>();
		
	/**
	 * Current search text, or null for no filter; a non-null query that returns no labels drops
	 * the trailing cell.
	 */
	private String query = null;
	private final GridView grid;
	private final BaseAdapter adapter;
	
	public ColumnLabelsDialog(final NozaLayout upLayout, final String labelQuery) {
		super(upLayout, false);
		frame.title.setText(R.string.columnlabels);
		
		grid = new GridView(context);
		grid.setBackgroundColor(Skin.BG);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);
		grid.setHorizontalSpacing(Noza.scale(5));
		grid.setVerticalSpacing(Noza.scale(5));
		grid.setOnScrollListener(new AbsListView.OnScrollListener() { public void onScrollStateChanged(AbsListView view, final int scrollState) { }
			@Override public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// Once the first visible position is beyond 3, a go-top button is offered that
				// jumps back to position 0; scrolling back up hides it.
				if (firstVisibleItem > 3) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() { public void run() { grid.setSelection(0); } });	
				} else {
					frame.surprise.hideGoTop();
				}
			}
		});
		
		adapter = new BaseAdapter() {
			@Override public View getView(final int position, final View convertView, final ViewGroup parent) {
				View view = convertView;
				// The cast is safe for reused views because this adapter only ever creates
				// TextViews, so convertView is either null or one of them.
				TextView itemView = (TextView)view;
				if(view == null) {
					itemView = new TextView(context);
					itemView.setTextSize(14);
					itemView.setTextColor(Skin.COLOR);
					itemView.setBackgroundColor(Color.WHITE);
					itemView.setGravity(Gravity.CENTER);
					itemView.setSingleLine();
					itemView.setEllipsize(TextUtils.TruncateAt.END);
					itemView.setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
					view = itemView;
				}
				try {
					// The position just past the last label is the extra cell counted by getCount;
					// for example, with 9 labels, position 9 shows "read more".
					if (position == items.size()) {
						itemView.setText(R.string.readmore);
						itemView.setTextColor(Skin.COLOR_DARK);
						itemView.setBackgroundColor(Color.WHITE);
						itemView.setOnTouchListener(new TouchListener(view,
								new Runnable() {
									public void run() {
										// Pages forward: the fetch keeps the current labels and
										// appends the next batch after the last one.
										loadMore(false, true);
									}
								}, null)
								.setBg(Color.WHITE, Color.LTGRAY));
					} else {
						final String item = items.get(position);
						itemView.setText(item);
						// Text colour and touch listener are set again on every bind because a
						// recycled view may last have shown the read-more cell.
						itemView.setTextColor(Skin.COLOR);
						itemView.setBackgroundColor(Color.WHITE);
						itemView.setOnTouchListener(new TouchListener(view,
								new Runnable() {
									public void run() {
										ColumnsDialog.open(upLayout, ColumnsDialog.MODE_LABEL, null, item);
									}
								}, null)
								.setBg(Color.WHITE, Color.LTGRAY));
					}
				} catch(final Exception e) { Alert.toast(upLayout.context, e.getLocalizedMessage()); }
				return view;
			}
			// One extra cell for "read more", except when a query returned nothing
			@Override public int getCount() {
				// For example, with no query and no labels yet the grid has 1 cell (read more),
				// but an empty query result gives 0.
				if (query == null || items.size() > 0) {
					return items.size() + 1;
				} else {
					return items.size();
				}
			}
			@Override public Object getItem(final int position) { return position; }
			@Override public long getItemId(final int position) { return position; }
		};
		
		grid.setAdapter(adapter);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(grid);
		// A blank or whitespace-only input clears the filter; the list is emptied so the reload
		// starts from the first page.
		final InputerLayout queryLayout = setQuery(new Storage.StringRunnable() { public void run(final String input) {
			query = (input == null || input.trim().length() == 0) ? null : input;
			items.clear();
			loadMore(true, true);
		}}, R.string.hint_query_label, true);
		
		MobclickAgent.onEvent(getContext(), "dialog_labels");
		setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(final DialogInterface dialog) { }});
		
		// The first load is deferred by 150 ms; a non-blank labelQuery is copied into both the
		// query and the input field before fetching.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (labelQuery != null && labelQuery.trim().length() > 0) {
					query = labelQuery;
					queryLayout.edit.setText(query);
				}
				loadMore(true, true);
			}
		}, 150);
	}
	
	/**
	 * When getNewest is true, the fetch replaces the labels and scrolls to the top; when false, it
	 * appends the page after the last label.
	 */
	private void loadMore(final boolean getNewest, final boolean showLoadMoreProgress) {
		if (getNewest && !showLoadMoreProgress) {
			frame.titleLayout.progress.setVisibility(View.VISIBLE);
		} else {
			frame.titleLayout.progress.setVisibility(View.VISIBLE);
		}
		String url = "http://column.qa-app.example/label/list.php";
		url += "?" + upLayout.user.getUrlArgu();
		// The paging key is the last label string itself, URL-encoded; the first page and
		// refreshes send none.
		if (!getNewest && items.size() > 0) {
			url += "&lastid=" + Uri.encode(items.get(items.size() - 1));
		}
		if (query != null) {
			url += "&query=" + Uri.encode(query);
		}
		// On failure, the progress indicator is hidden and the returned text is shown as a toast;
		// on success, each returned line becomes one label.
		upLayout.getLines(url, new Storage.StringRunnable() { public void run(final String rtn) {
			frame.titleLayout.progress.setVisibility(View.GONE);
			Alert.toast(context, rtn);
		}}, new Storage.StringListRunnable() { @Override public void run(final ArrayList<String> lines) {
			frame.titleLayout.progress.setVisibility(View.GONE);
			// Clearing happens here, not before the request, so the old labels stay visible until
			// their replacement arrives.
			if (getNewest) items.clear();
			for(int i = 0; i < lines.size(); i++) items.add(lines.get(i));
			adapter.notifyDataSetChanged();
			if (getNewest) grid.setSelection(0);
		}});
	}
}
