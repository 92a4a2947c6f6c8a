/*
 * Shows a dialog listing columns fetched from the server in one of five modes (owned, followed,
 * all, by label, disabled), with pull-to-refresh, a load-more footer and, for the all and disabled
 * modes, a query line as list header. The constructor builds the list, footer and adapter, then
 * 150 ms later calls loadMore(true, true) for the first page; the query, refresh, editor and
 * rating callbacks call loadMore again. loadMore rebuilds the URL from mode, userid, label and
 * query, then replaces or extends the shared items list that the adapter reads. Each row is a
 * ColumnItemView. Tapping a row either hands the column to a caller's callback or opens a viewer,
 * and with canManage set a long-press offers disable(), which removes the row once the server call
 * succeeds.
 */
package torsalor.noza.question.column;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.column.Column.OnColumnReady;
import torsalor.up.file.FileListeners;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.RatingDialog;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.Storage.BitmapRunnable;
import torsalor.up.standard.Storage.IntRunnable;
import torsalor.up.standard.Storage.OnMotionEvent;
import torsalor.up.standard.Storage.StringListRunnable;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.InputerLayout;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.PulldownRefreshListView.OnRefreshListener;
import torsalor.up.standard.layout.RatingView;
import torsalor.up.standard.layout.ResourceButton.ButtonResource;
import torsalor.up.standard.layout.SignTextView;

public class ColumnsDialog extends UpDialog {
	
	public static final int MODE_OWNED	= 0;
	public static final int MODE_FOLLOW	= 1;
	public static final int MODE_ALL	= 2;
	public static final int MODE_LABEL	= 3;
	public static final int MODE_DISABLED	= 4;
	
	/**
	 * Passes no click callback, so tapping a row opens the column viewer; the created instance is
	 * not kept.
	 */
	public static void open(NozaLayout upLayout, int mode, String userid, String label) {
		new ColumnsDialog(upLayout, mode, userid, label, null, false);
	}
	
	/**
	 * mode, userid and label stay fixed for the dialog's life and go into every list URL built by
	 * loadMore.
	 */
	private final int mode;
	private final String userid;
	private final String label;
	/**
	 * Backing list shared by the adapter, loadMore, disable() and the viewer callbacks; every
	 * change is followed by notifyDataSetChanged.
	 */
	private final ArrayList<Column> items;
	
	private final PulldownRefreshListView listView;
	private NothingHint noHistory;
	private final BaseAdapter adapter;
	private final ListLoadMore loadMore;
	
	/**
	 * A non-null onColumnClick makes taps hand the column to it instead of opening the viewer, and
	 * also suppresses the manage long-press; dismissWhenClicked then closes the dialog after the
	 * callback.
	 */
	public ColumnsDialog(final NozaLayout upLayout, int mode, final String userid, final String label, final OnColumnReady onColumnClick, final boolean dismissWhenClicked) {
		super(upLayout, false);
		this.mode = mode;
		this.userid = userid;
		this.label = label;
		items = new ArrayList<Column>();
		
		if (mode == MODE_OWNED) {
			// A null userid or one equal, ignoring case, to the current user's id gets the "my"
			// title; only this branch adds the menu that opens ColumnEditor, whose callback
			// reloads the first page.
			if (userid == null || userid.equalsIgnoreCase(upLayout.user.id)) {
				frame.title.setText(R.string.myownedcolumn);
				frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
				frame.titleLayout.setMenu(new Runnable() {
					@Override public void run() {
						new ColumnEditor(upLayout, null, new Runnable() {
							@Override public void run() {
								loadMore(true, true);
							}
						});
					}
				});
			} else {
				frame.title.setText(R.string.taownedcolumn);
			}
		} else if (mode == MODE_FOLLOW) {
			if (userid == null || userid.equalsIgnoreCase(upLayout.user.id)) {
				frame.title.setText(R.string.myorderedcolumn);
			} else {
				frame.title.setText(R.string.taorderedcolumn);
			}
		} else if (mode == MODE_ALL) {
			frame.title.setText(R.string.allcolumn);
		} else if (mode == MODE_LABEL) {
			frame.title.setText(label);
		} else if (mode == MODE_DISABLED) {
			frame.title.setText(R.string.disabledcolumn);
		}
		
		final InputerLayout queryLine = new InputerLayout(upLayout.context, new StringRunnable() {
			@Override
			public void run(String input) {
				// Blank or all-space input becomes null so loadMore leaves out the query argument;
				// items are cleared first so old results vanish before the new page arrives.
				query = ((input == null || input.trim().length() == 0) ? null : input);
				items.clear();
				loadMore(true, true);
			}
		}, new ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed), upLayout.context.getString(R.string.hint_query), true);
		queryLine.setPadding(Noza.scale(60), Noza.scale(15), Noza.scale(60), Noza.scale(15));
		queryLine.setBackgroundColor(Skin.BG);
		queryLine.setVisibility(View.GONE);
		
		listView = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Beyond position 1 a go-to-top button is shown that jumps back to position 0; at
				// positions 0 and 1 it is hidden again.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override public void run() {
							listView.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}
		};
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
		listView.setDividerHeight(1);
		listView.setFadingEdgeLength(0);
		// Only the all and disabled modes get the search header.
		if (mode == MODE_ALL || mode == MODE_DISABLED) listView.addHeaderView(queryLine);
		
		noHistory = new NothingHint(context, R.string.nocolumn);
		noHistory.setVisibility(View.GONE);
		loadMore = new ListLoadMore(context, new Runnable() {
			@Override public void run() {
				loadMore(false, true);
			}
		});
		
		// The footer stacks the load-more control above the empty-list hint; loadMore sets which
		// of them is visible after each successful load.
		final LinearLayout footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setBackgroundColor(Skin.BG);
		footer.addView(loadMore, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footer.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listView.addFooterView(footer);
			
		adapter = new BaseAdapter() {
			@Override public int getCount() { return items.size(); }
			// Returns the position, not the Column; row code reads items directly.
			@Override public Object getItem(int position) { return position; }
			@Override public long getItemId(int position) { return position; }
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row keeps the footer setting it was built with, which is safe because
				// mode never changes for this dialog.
				if (convertView == null) {
					convertView = new ColumnItemView(upLayout, mode == MODE_FOLLOW);
				}
				final Column item = items.get(position);
				
				OnMotionEvent longpress = null;
				// The menu offers enabling when disabled is 1 and disabling otherwise; both paths
				// go through disable(), which confirms first.
				if (upLayout.user.canManage && onColumnClick == null) longpress = new OnMotionEvent() {
					@Override public void run(MotionEvent event) {
						final MenuList menu = new MenuList(context);
						if (item.disabled == 1) {
							menu.addLine(R.string.enablecolumn, new Runnable() {
								@Override public void run() {
									Menu.hide(context);
									disable(item, false);
								}
							});
						} else {
							menu.addLine(R.string.disablecolumn, new Runnable() {
								@Override public void run() {
									Menu.hide(context);
									disable(item, true);
								}
							});
						}
						Menu.show(menu);
					}
				};
				
				((ColumnItemView) convertView).setColumn(item, new Runnable() {
					@Override public void run() {
						if (onColumnClick != null) {
							onColumnClick.run(item);
							if (dismissWhenClicked) dismiss();
						} else {
							// Of the viewer's three callbacks, the first redraws the rows, the
							// second drops this column from the list only in follow mode, and the
							// third starts disable(item, true).
							new ColumnViewer(upLayout, item, new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							}, new Runnable() {
								@Override public void run() {
									if (mode == MODE_FOLLOW) {
										items.remove(item);
										adapter.notifyDataSetChanged();
									}
								}
							}, new Runnable() {
								@Override public void run() {
									disable(item, true);
								}
							});
						}
					}
				}, longpress, new IntRunnable() {
					@Override public void run(int value) {
						// After the priority is stored, the title progress is shown and the newest
						// page is reloaded silently, so a failure ends in a toast rather than in
						// the footer.
						upLayout.exec("http://column.example/follow/rating.php?column_id=" + item.id + "&priority=" + value + "&" + upLayout.user.getUrlArgu(), new Runnable() {
							@Override public void run() {
								frame.titleLayout.progress.setVisibility(View.VISIBLE);
								loadMore(true, false);
							}
						});
					}
				});
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(listView);
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// showLoadMoreProgress is false here, so the result or error closes the
				// pull-refresh indicator and the footer progress stays hidden.
				loadMore(true, false);
				queryLine.setVisibility(View.VISIBLE);
			}
		});
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {}
		});
		
		// First load is posted 150 ms after construction rather than run inline.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				loadMore(true, true);
				queryLine.setVisibility(View.VISIBLE);
			}
		}, 150);
	}
	
	/**
	 * disable true adds the disable flag to the URL, false sends the request without it; in both
	 * cases a success removes the item from this list. Cancelling the confirm does nothing.
	 */
	private void disable(final Column item, final boolean disable) {
		Confirm.confirm(context, context.getString(disable ? R.string.cfm_delete : R.string.cfm_enable), new Runnable() {
			@Override public void run() {
				String url = "http://column.example/disable.php?" + upLayout.user.getUrlArgu() + "&column_id=" + item.id;
				if (disable) url += "&disable=true";
				Progress.show(context, context.getString(R.string.waiting));
				upLayout.exec(url, new Runnable() {
					@Override public void run() {
						items.remove(item);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}, new Runnable() {
			@Override public void run() {}
		});
	}
	
	/**
	 * Current search text, null when there is none; set only by the query line.
	 */
	private String query = null;
	
	/**
	 * getNewest true replaces the list from the first page, false appends the next page.
	 * showLoadMoreProgress picks the indicator: (true, true) for the first load, a query or the
	 * editor; (true, false) for pull-refresh and rating; (false, true) for the load-more control.
	 */
	private void loadMore(final boolean getNewest, final boolean showLoadMoreProgress) {
		// Footer progress is shown for every call except the silent newest reload (true, false).
		if (!getNewest || showLoadMoreProgress) loadMore.showProgress();
		String url = "http://column.example/list.php?" + upLayout.user.getUrlArgu();
		url += "&mode=" + mode;
		if (userid != null) url += "&userid=" + userid;
		if (label != null) url += "&label=" + Storage.encode(label);
		if (query != null && query.trim().length() > 0) url += "&query=" + Uri.encode(query);
		// Paging by last id only happens in the all, label and disabled modes when appending to a
		// non-empty list; with items ending in id c, a load-more sends lastid=c. Owned and follow
		// modes always fetch the whole list.
		if (mode != MODE_OWNED && mode != MODE_FOLLOW && !getNewest && items.size() > 0) url += "&lastid=" + items.get(items.size() - 1).id;
		upLayout.getLines(url, new StringRunnable() {
			@Override public void run(String rtn) {
				frame.titleLayout.progress.setVisibility(View.GONE);
				// Errors from a silent newest reload become a toast and close pull-refresh; all
				// other errors are shown in the load-more footer, which is made visible so it can
				// be retried.
				if (getNewest && !showLoadMoreProgress) {
					listView.hideRefresh();
					Alert.toast(context, rtn);
				} else {
					loadMore.showError(rtn);
					loadMore.setVisibility(View.VISIBLE);
				}
			}
		}, new StringListRunnable() {
			@Override public void run(ArrayList<String> lines) {
				try {
					// Clearing only on success keeps the old rows when a refresh fails.
					if (getNewest) items.clear();
					for (int i = 0; i < lines.size(); i ++) {
						final Column item = new Column(lines.get(i));
						// Lines that do not parse into a Column with an id are skipped.
						if (item.id != null) items.add(item);
					}
					frame.titleLayout.progress.setVisibility(View.GONE);
					if (getNewest && !showLoadMoreProgress) {
						listView.hideRefresh();
					} else {
						loadMore.hideProgress();
					}
					noHistory.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
					// Load-more is hidden in owned and follow modes, which have no paging, and
					// when the list is empty, where the empty hint shows instead.
					loadMore.setVisibility(mode == MODE_OWNED || mode == MODE_FOLLOW || items.size() == 0 ? View.GONE : View.VISIBLE);
					adapter.notifyDataSetChanged();
					// After a replace the list scrolls back to the top.
					if (getNewest) listView.setSelection(0);
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * One list row: a square icon on the left, with name, intro and an optional footer of follow
	 * date and priority stars on the right; showFooter is fixed at construction.
	 */
	public static class ColumnItemView extends LinearLayout {
		
		public final ImageButton icon;
		public final SignTextView name;
		public final TextView status;
		public final TextView date;
		public final RatingView star;
		
		final NozaLayout upLayout;
		private final Context context;
		public final LinearLayout footer;
		
		public ColumnItemView(final NozaLayout upLayout, boolean showFooter) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			
			final int padding = Noza.scale(10);
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(padding, padding, Noza.scale(32), padding);
			
			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(padding, 0, 0, 0);
			
			name = new SignTextView(context);
			name.setTextColor(Skin.COLOR);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(16);
			name.setSingleLine();
			
			// Ellipsizing is applied only above API level 10.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) name.setEllipsize(TruncateAt.END);
			
			status = new TextView(context);
			status.setTextColor(Skin.COLOR);
			status.setBackgroundColor(Color.TRANSPARENT);
			status.setTextSize(12);
			// With the footer the intro gets one line, without it up to two, keeping row heights
			// similar.
			if (showFooter) {
				status.setSingleLine();
			} else {
				status.setMaxLines(2);
			}
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) status.setEllipsize(TruncateAt.END);
			
			date = new TextView(context);
			date.setTextColor(Skin.COLOR_DARK);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(10);
			date.setSingleLine(true);
			
			star = new RatingView(context, 0, 20, false, null);
			
			footer = new LinearLayout(context);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setGravity(Gravity.CENTER_VERTICAL);
			footer.setPadding(0, Noza.scale(5), 0, 0);
			footer.addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			footer.addView(star, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			footer.setVisibility(showFooter ? View.VISIBLE : View.GONE);
			
			layout.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
			icon.setBackgroundColor(Skin.BG);
			// The icon is a fixed square of 96 scaled pixels.
			this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(96), Noza.scale(96)));
			this.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		
		/**
		 * The row's tag is set to the column id so the icon callback, which may arrive after this
		 * view was recycled for another column, only sets the bitmap when the tag still matches.
		 */
		public void setColumn(final Column column, final Runnable onClick, final OnMotionEvent onLongPress, final IntRunnable onRating) {
			this.setTag(column.id);
			
			column.retrieveIcon(upLayout.user, 128, new BitmapRunnable() {
				@Override public void run(Bitmap bitmap) {
					if (column.id.equals(ColumnItemView.this.getTag())) icon.setImageBitmap(bitmap);
				}
			});
			
			name.setText(column.name);
			status.setText(column.intro);
			
			// A disabled value other than 0 adds the attention sign to the name.
			if (column.disabled == 0) {
				name.clearSign();
			} else {
				name.setSign(R.drawable.sign_attention);
			}
			
			icon.setClickRunnable(new Runnable() {
				@Override public void run() {
					FileListeners.popup(upLayout, column.icon);
				}
			});
			
			this.setOnTouchListener(new TouchListener(this, onClick, onLongPress));
			
			// The footer fields are filled only for rows built with the footer; other rows leave
			// date and stars untouched.
			if (footer.getVisibility() == View.VISIBLE) {
				date.setText(Storage.string2Before(context, column.followDate) + context.getString(R.string.order));
				star.setRating(column.followPriority);
				star.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						// The rating dialog starts at the star's current rating and reports the
						// new value to onRating, which saves it and reloads the list.
						new RatingDialog(upLayout, star.getRating(), onRating);
					}
				});
			}
		}
		
	}

}
