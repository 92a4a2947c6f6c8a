/*
 * Shows question labels in a three-column grid, led by three shortcut cells for fixed question
 * modes and, when no search text is set, followed by a cell that fetches the next page. Labels
 * come from a server list request in loadMore. That request either replaces the list with the
 * newest page or appends the page after the last loaded label. The search line, the delete action
 * and the delayed first load all go through it. The shared items list and query field drive both
 * the request and the adapter's cell count.
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.layout.QList;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.InputerLayout;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;

/**
 * Tapping a shortcut or label cell either hands its text to the caller's callback or opens a
 * ModeDialog for it, and dismisses this dialog when dismissWhenClicked is set.
 */
public class LabelsDialog extends UpDialog {

	private final GridView grid;
	private final BaseAdapter adapter;
	private final ArrayList<String> items = new ArrayList<String>();
	/**
	 * Current search text; null means unfiltered, which adds the read-more cell and sends no query
	 * parameter.
	 */
	private String query = null;

	public LabelsDialog(NozaLayout upLayout, String labelQuery, final Storage.StringRunnable onLabelClick, final boolean dismissWhenClicked) {
		super(upLayout, false);
		this.query = labelQuery;
		this.frame.title.setText(R.string.label_question);
		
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
				// The go-top button appears once the first visible cell index passes 3, and
				// tapping it jumps back to cell 0.
				if (firstVisibleItem > 3) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {grid.setSelection(0);}
					});
				} else {frame.surprise.hideGoTop();}
			}
		});
		// Cells 0-2 are fixed mode shortcuts, then the labels, then an optional "read more" cell
		this.adapter = new BaseAdapter() {@Override public int getCount() {return query == null ? items.size() + 4 : items.size() + 3;}
			@Override public Object getItem(int position) {return position;}
			@Override public long getItemId(int position) {return position;}
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled views keep their old colours and listeners, so every branch below
				// resets text, colour, background and touch handler for its position.
				if (convertView == null) {
					convertView = new CnTextView(context);
					((CnTextView) convertView).setTextSize(14);
					((CnTextView) convertView).setTextColor(Skin.COLOR);
					((CnTextView) convertView).setBackgroundColor(Color.WHITE);
					((CnTextView) convertView).setGravity(Gravity.CENTER);
					((CnTextView) convertView).setSingleLine();
					((CnTextView) convertView).setEllipsize(TextUtils.TruncateAt.END);
					((CnTextView) convertView).setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
				}
				// Any exception while binding a cell is shown as a toast and the view is still
				// returned.
				try {
					if (position == 0) {
						((CnTextView) convertView).setText(QList.getModeTitle(context, QList.MODE_NEW, null));
						((CnTextView) convertView).setTextColor(Color.WHITE);
						((CnTextView) convertView).setBackgroundColor(Skin.COLORFUL);
						((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView,
							new Runnable() {
								@Override
								public void run() {
									// A caller callback receives the mode title as a plain string
									// instead of a mode list being opened.
									if (onLabelClick != null) {
										onLabelClick.run(QList.getModeTitle(context, QList.MODE_NEW, null));
									} else {
										ModeDialog.open(upLayout, QList.MODE_NEW);
									}
									if (dismissWhenClicked) dismiss();
									if (dismissWhenClicked) dismiss();
								}
							}, null).setBg(Skin.COLORFUL, Skin.COLORFUL_DARK));
					} else if (position == 1) {
						((CnTextView) convertView).setText(QList.getModeTitle(context, QList.MODE_FINISHED, null));
						((CnTextView) convertView).setTextColor(Color.WHITE);
						((CnTextView) convertView).setBackgroundColor(Skin.COLORFUL);
						((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView,
							new Runnable() {
								@Override
								public void run() {
									if (onLabelClick != null) {
										onLabelClick.run(QList.getModeTitle(context, QList.MODE_FINISHED, null));
									} else {
										ModeDialog.open(upLayout, QList.MODE_FINISHED);
									}
									if (dismissWhenClicked) dismiss();
									if (dismissWhenClicked) dismiss();
								}
							}, null).setBg(Skin.COLORFUL, Skin.COLORFUL_DARK));
					} else if (position == 2) {
						((CnTextView) convertView).setText(QList.getModeTitle(context, QList.MODE_MY, null));
						((CnTextView) convertView).setTextColor(Color.WHITE);
						((CnTextView) convertView).setBackgroundColor(Skin.COLORFUL);
						((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView,
							new Runnable() {
								@Override
								public void run() {
									if (onLabelClick != null) {
										onLabelClick.run(QList.getModeTitle(context, QList.MODE_MY, null));
									} else {
										ModeDialog.open(upLayout, QList.MODE_MY);
									}
									if (dismissWhenClicked) dismiss();
									if (dismissWhenClicked) dismiss();
								}
							}, null).setBg(Skin.COLORFUL, Skin.COLORFUL_DARK));
					} else if (position == items.size() + 3) {
						((CnTextView) convertView).setText(R.string.readmore);
						((CnTextView) convertView).setTextColor(Skin.COLOR_DARK);
						((CnTextView) convertView).setBackgroundColor(Color.WHITE);
						((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView,
							new Runnable() {
								// Appends the page after the last loaded label instead of
								// reloading from the top.
								@Override
								public void run() {loadMore(false, true);}
							}, null).setBg(Color.WHITE, Color.LTGRAY));
					} else {
						// Label cells are offset by the three shortcuts, so position 5 shows
						// items.get(2).
						final String item = items.get(position - 3);
						((CnTextView) convertView).setText(item);
						((CnTextView) convertView).setTextColor(Skin.COLOR);
						((CnTextView) convertView).setBackgroundColor(Color.WHITE);
						((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView,
							new Runnable() {
								@Override
								public void run() {
									if (onLabelClick != null) {
										onLabelClick.run(item);
									} else {
										// Opens the label mode list filtered by this label, with
										// no column.
										ModeDialog.open(upLayout, QList.MODE_LABEL, null, item);
									}
									if (dismissWhenClicked) dismiss();
								}
							}, new Storage.OnMotionEvent() {
							@Override
							public void run(MotionEvent event) {
								// Only users with canManage get a menu from the second
								// TouchListener handler; for others it does nothing.
								if (upLayout.user.canManage) {
									MenuList menu = new MenuList(context);
									menu.addLine(R.string.label_delete_all, new Runnable() {
										@Override
										public void run() {
											Menu.hide(context);
											deleteFromAll(item);
										}});
									Menu.show(menu);
								}
							}}).setBg(Color.WHITE, Color.LTGRAY));
					}
				} catch (Exception e) {Alert.toast(upLayout.context, e.getLocalizedMessage());}
				return convertView;
			}};
		grid.setAdapter(adapter);

		this.frame.content.setBackgroundColor(Skin.BG);
		this.frame.content.addView(grid);
		InputerLayout queryLine = setQuery(new Storage.StringRunnable() {
			@Override
			public void run(String input) {
				// Blank or whitespace-only input clears the filter; any other input is kept
				// untrimmed. Either way the list is emptied and reloaded from the newest page.
				query = (input == null || input.trim().length() == 0) ? null : input ;
				items.clear();
				loadMore(true, true);
			}
		}, R.string.hint_query_label, true);
		// Prefills the search line when the dialog was opened with an initial query.
		if (query != null) queryLine.edit.setText(query);
		MobclickAgent.onEvent(getContext(), "dialog_labels");
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {}
		});
		// The first load runs 150 ms later through a Handler on the constructing thread's looper,
		// so it starts after the constructor has returned.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {loadMore(true, true);}
		}, 150);
	}

	/**
	 * Asks for confirmation first, and cancelling does nothing. On confirmation the label is
	 * removed for all questions using the current user's URL arguments, then the grid reloads from
	 * the newest page.
	 */
	private void deleteFromAll(final String item) {
		Confirm.confirm(this.context, R.string.label_delete_all_cfm,
			new Runnable() {
				@Override
				public void run() {
					String url = "http://q.qa-host.example/label/remove.php?" + upLayout.user.getUrlArgu() + "&label=" + Storage.encode(item);
					upLayout.exec(url, new Runnable() {
						@Override
						public void run() {
							// Empties the list so the reload starts from the newest page with no
							// old entries kept.
							items.clear();
							loadMore(true, true);
						}
					});
				}
			}, null);
	}

	/**
	 * When getNewest is true, loads the first page, replaces items and scrolls to the top.
	 * Otherwise it sends the last loaded label as lastid and appends the results. The title-bar
	 * progress indicator is shown for every request and hidden in both callbacks.
	 */
	private void loadMore(final boolean getNewest, boolean canCancel) {
		if (getNewest && !canCancel) {
			this.frame.titleLayout.progress.setVisibility(View.VISIBLE);
		} else {
			this.frame.titleLayout.progress.setVisibility(View.VISIBLE);
		}
		String url = "http://q.qa-host.example/label/list.php";
		url += "?" + this.upLayout.user.getUrlArgu();
		// Paging is keyed by label text: with items [a, b, c] the request adds lastid=c,
		// URL-encoded. An empty list sends no lastid.
		if (!getNewest && items.size() > 0) {
			url += "&lastid=" + Uri.encode(items.get(items.size() - 1));
		}
		if (query != null) url += "&query=" + Uri.encode(query);
		this.upLayout.getLines(url,
			new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					// On failure the returned message is toasted and the current items stay as
					// they were.
					frame.titleLayout.progress.setVisibility(View.GONE);
					Alert.toast(context, rtn);
				}
			}, 
			new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					frame.titleLayout.progress.setVisibility(View.GONE);
					// Newest-page results replace the list, while paged results are appended as
					// received with no duplicate check.
					if (getNewest) items.clear();
					for (int i = 0; i < lines.size(); i++) {
						items.add(lines.get(i));
					}
					adapter.notifyDataSetChanged();
					if (getNewest) grid.setSelection(0);
				}
			});
	}
}
