/*
 * Shows a dialog that lists labels from a server in a three-column grid, with a query box to
 * filter them and a trailing "read more" cell for paging. LabelsDialog hosts a LabelsSearchLayout
 * and forwards that layout's two abstract hooks, open and getLoadUrl, to its own overridable
 * methods. Those methods do nothing and return null here, so no request is made unless a subclass
 * supplies a URL. loadMore builds the request from that URL, the user arguments, an optional
 * lastid cursor and the query, then replaces or appends items and notifies the adapter.
 */
package torsalor.up.doc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.InputerLayout;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ResourceButton;

public class LabelsDialog extends UpDialog {
	
	private final LabelsSearchLayout labels;
	
	public LabelsDialog(final UpLayout upLayout){
		super(upLayout, false);
		frame.title.setText(R.string.label);
		labels = new LabelsSearchLayout(upLayout, frame.titleLayout.progress) {
			@Override protected void open(String label) {
				LabelsDialog.this.open(label);
			}
			@Override protected String getLoadUrl() {
				return LabelsDialog.this.getLoadUrl();
			}
		};
		// Kept hidden until a load callback makes it visible, so an empty grid is not shown before
		// the first result or error.
		labels.setVisibility(View.INVISIBLE);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(labels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
			}
		});
		// Because the load is posted rather than run inline, getLoadUrl is called only after any
		// subclass constructor has finished.
		labels.refresh(150);
	}
		
	public void refresh(int delayMillis) {
		labels.refresh(delayMillis);
	}
	
	protected void open(String label){
	}
	
	/**
	 * Returning null makes loadMore skip the request entirely.
	 */
	protected String getLoadUrl(){
		return null;
	}
	
	public static abstract class LabelsSearchLayout extends LinearLayout {
			
		private final Context context;
		private final UpLayout upLayout;
		private final View progress;
		private final GridView grid;
		private final BaseAdapter adapter;
		/**
		 * Labels in display order; on an append, the last entry also serves as the paging cursor.
		 */
		private final ArrayList<String> items = new ArrayList<String>();
		/**
		 * Null means no filter, and only then does the grid show the extra read-more cell.
		 */
		private String query = null;
		
		private final Handler handler = new Handler();
		
		public LabelsSearchLayout(final UpLayout upLayout, View progress){
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.progress = progress;
			InputerLayout queryLine = new InputerLayout(upLayout.context, new Utils.StringRunnable(){
				@Override public void run(String input) {
					// Blank or whitespace-only input resets the filter to null. The list is
					// cleared at once so old results vanish before the first page of the new
					// search arrives.
					query = (input==null || input.trim().length()==0) ? null : input;
					items.clear();
					LabelsSearchLayout.this.adapter.notifyDataSetChanged();
					loadMore(true, true);
				}}, new ResourceButton.ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed)
			, upLayout.context.getString(R.string.hint_query_label), true);
			queryLine.setBackgroundColor(Color.WHITE);
			grid = new GridView(context);
			grid.setBackgroundColor(Skin.BG);
			grid.setCacheColorHint(Color.TRANSPARENT);
			grid.setFadingEdgeLength(0);
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			grid.setNumColumns(3);
			grid.setHorizontalSpacing(UpLayout.scale(5));
			grid.setVerticalSpacing(UpLayout.scale(5));
			adapter = new BaseAdapter() {
		    	@Override public int getCount() {
		    		// Example: with no query and 5 items there are 6 cells and position 5 is read
		    		// more; with a query there are exactly 5 cells and no paging cell.
		    		return (query == null) ? (items.size() + 1) : items.size();
		    	}
				@Override public Object getItem(int position) {
					return position;
				}
				@Override public long getItemId(int position) {
					return position;
				}
		    	@Override public View getView(final int position, View convertView, ViewGroup parent) {
		    		if (convertView == null) {
		    			convertView = new TextFrame(context);
		    		}
		    		try {
		    			// Position can equal items.size() only when query is null, because
		    			// getCount adds the extra cell only then.
		    			if (position == items.size()) {
		    				((TextFrame)convertView).setText(R.string.readmore);
		    				((TextFrame)convertView).setTextColor(Skin.COLOR_DARK);
		    				((TextFrame)convertView).setBackgroundColor(Color.WHITE);
							((TextFrame)convertView).setOnTouchListener(new TouchListener(convertView, new Runnable() {
								@Override public void run() {
									// Appends the next page, using the last loaded item as lastid.
									loadMore(false, true);
								}}, null).setBg(Color.WHITE, Color.LTGRAY));
		    			} else {
		    				final String item = items.get(position);
		    				((TextFrame)convertView).setText(item);
		    				((TextFrame)convertView).setTextColor(Skin.COLOR);
		    				((TextFrame)convertView).setBackgroundColor(Color.WHITE);
							((TextFrame)convertView).setOnTouchListener(new TouchListener(convertView, new Runnable() {
									@Override public void run() {
										open(item);
									}}, null).setBg(Color.WHITE, Color.LTGRAY));
		    			}
		    		} catch (Exception e) {
		    			// A failure while binding is shown as a toast, and the recycled view is
		    			// still returned.
		    			Alert.toast(upLayout.context, e.getLocalizedMessage());
		    		}
					return convertView;
		    	}
		    };
		    grid.setAdapter(adapter);
		    
		    this.setBackgroundColor(Skin.BG);
		    this.setOrientation(LinearLayout.VERTICAL);
		    this.addView(queryLine, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		    this.addView(new Line(context, Color.LTGRAY));
			this.addView(grid, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		
		public void refresh(int delayMillis){
			// Zero or less shows the layout and loads now. A positive delay posts the load and
			// leaves visibility to the callback.
			if (delayMillis <=0) {
				this.setVisibility(View.VISIBLE);
				loadMore(true, true);
			} else {
				handler.postDelayed(new Runnable() {
					@Override public void run() {
						loadMore(true, true);
					}}, delayMillis);
			}
		}
		
		/**
		 * getNewest true replaces the list and scrolls to the top; false appends to the end of it.
		 */
		final void loadMore(final boolean getNewest, boolean showLoadMoreProgress){
			String url = getLoadUrl();
			if (url !=null) {
				// User arguments join with "&" or "?" depending on whether the URL already has a
				// query string.
				if (url.contains("?")) url += "&" + upLayout.user.getUrlArgu();
				else url += "?" + upLayout.user.getUrlArgu();
				// Example: appending with items [a, b, c] adds "&lastid=c". Fresh loads and empty
				// lists send no cursor.
				if (!getNewest && items.size() > 0) {
					url += "&lastid=" + Uri.encode(items.get(items.size()-1));
				}
				if (query != null) {
					url += "&query=" + Uri.encode(query);
				}
				progress.setVisibility(View.VISIBLE);
				// The first callback handles errors: it hides the spinner, shows the message and
				// reveals the layout without touching items.
				Network.getLines(upLayout.user, url, new Utils.StringRunnable(){
					@Override public void run(String rtn) {
						progress.setVisibility(View.INVISIBLE);
						Alert.toast(context, rtn);
						setVisibility(View.VISIBLE);
					}}, new Utils.StringListRunnable() {
						@Override public void run(ArrayList<String> lines) {
							progress.setVisibility(View.INVISIBLE);
							// Clearing happens only when the response arrives, so a failed refresh
							// keeps the old list.
							if (getNewest) items.clear();
							for (int i=0; i<lines.size(); i++){
								items.add(lines.get(i));
							}
							adapter.notifyDataSetChanged();
							if (getNewest) grid.setSelection(0);
							setVisibility(View.VISIBLE);
						}});
			}
		}
		
		protected abstract void open(String label);
		
		protected abstract String getLoadUrl();
		
		public static class TextFrame extends CnTextView {
			public TextFrame(Context context) {
				super(context);
				setTextSize(14);
				setTextColor(Skin.COLOR);
				setBackgroundColor(Color.TRANSPARENT);
				setGravity(Gravity.CENTER);
				setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
				setBackgroundColor(Color.WHITE);
			}
		}
		
	}

}
