/*
 * Shows one user's medals of a single type in a three-column grid dialog and fetches them from the
 * server one page at a time. The constructor builds the grid and its adapter, then calls
 * loadItems(true) for the first page. loadItems raises isLoading, sends the request and, when the
 * lines arrive, parses them into items and refreshes the adapter. The adapter reads items and
 * isLoading on each redraw and adds one extra trailing cell that shows a spinner or a "read more"
 * button. Tapping a medal opens MedalDialog; tapping "read more" asks for the next page.
 */
package torsalor.noza.column.medal;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ResourceButton;

public class MedalList extends UpDialog {
	private final GridView grid;
	private final BaseAdapter adapter;
	private final ArrayList<Medal> items = new ArrayList<Medal>();
	/**
	 * True from the start of a request until either callback runs; the adapter checks it to show
	 * the spinner instead of the "read more" button.
	 */
	private boolean isLoading = false;
	
	private final String userid;
	private final String type;

	public static void open(UpLayout upLayout, String userid, String type) {
		new MedalList(upLayout, userid, type);
	}

	private MedalList(final UpLayout upLayout, final String userid, final String type) {
		super(upLayout, false);
		// A null userid falls back to the signed-in user, so open(upLayout, null, type) lists the
		// viewer's own medals.
		this.userid = userid == null ? upLayout.user.id : userid;
		this.type = type;
		
		frame.title.setText(Medal.getName(type));
		frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_help);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				Alert.alert(context, R.string.medal_help);
			}
		});

		grid = new GridView(context);
		grid.setBackgroundColor(Color.BLACK);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A grid reports firstVisibleItem as the first position of the top visible row, so
				// with three columns it moves 0, 3, 6 and the go-top button appears once the third
				// row or a later one is at the top.
				if (firstVisibleItem > 3) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(
							R.drawable.button_top,
							R.drawable.button_top_pressed), new Runnable() {
						@Override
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
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Cells are recycled between positions, so each branch below sets visibility and
				// the touch listener for both states instead of relying on a fresh view's
				// defaults.
				if (convertView == null)
					convertView = new MedalItemView();
				try {
					final MedalItemView body = (MedalItemView) convertView;
					// The extra last cell shows either the loading spinner or the "read more" button
					if (position == items.size()) {
						body.status.setVisibility(View.INVISIBLE);
						if (isLoading) {
							body.icon.setVisibility(View.GONE);
							body.progress.setVisibility(View.VISIBLE);
							// Removing the listener keeps the spinner cell from being tapped,
							// which would start another load while one is running.
							body.setOnTouchListener(null);
						} else {
							body.progress.setVisibility(View.GONE);
							body.icon.setVisibility(View.VISIBLE);
							body.icon.setImageResource(R.drawable.readmore);
							body.setOnTouchListener(new TouchListener(body,
									new Runnable() {
										@Override
										public void run() {
											// Passing false appends the next page after the last
											// loaded id instead of replacing the list.
											loadItems(false);
										}
									}, null).setBg(Color.TRANSPARENT, Skin.TITLE_BG));
						}
					} else {
						body.progress.setVisibility(View.GONE);
						body.icon.setVisibility(View.VISIBLE);
						final Medal item = items.get(position);
						body.status.setText(Utils.string2Before(context, item.add_date));
						body.status.setVisibility(View.VISIBLE);
						body.icon.setImageResource(Medal.getIcon(item.type));
						body.setOnTouchListener(new TouchListener(body, new Runnable() {
							@Override
							public void run() {
								MedalDialog.open(upLayout, item, null);
							}
						}, null).setBg(Color.TRANSPARENT, Skin.TITLE_BG));
					}
				} catch (Exception e) {
					// A binding failure is shown as a toast, and the cell is still returned so the
					// grid keeps drawing.
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}

			@Override
			public int getCount() {
				// One more than the medal count for the trailing cell; for example, 5 medals give
				// 6 cells and position 5 is the trailing one, so even an empty list shows one
				// cell.
				return items.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself rather than the Medal; nothing in this class reads
				// it.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		grid.setAdapter(adapter);

		frame.content.setBackgroundColor(Color.BLACK);
		frame.content.setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
		frame.content.addView(grid);

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				System.gc();
			}
		});
		
		// Runs after setAdapter because loadItems calls adapter.notifyDataSetChanged right away.
		loadItems(true);
		MobclickAgent.onEvent(getContext(), "dialog_medal_list");
	}

	/**
	 * getNewest true reloads from the start and replaces items; false requests the page after the
	 * last loaded medal and appends it.
	 */
	protected void loadItems(final boolean getNewest) {
		String url = "https://medal.service.example/list.php?"
				+ upLayout.user.getUrlArgu()
				+ "&user_id=" + userid
				+ "&type=" + type;
		// With an empty list no lastid is sent, so even a paging request fetches the first page.
		if ((!getNewest) && items.size() > 0)
			url += "&lastid=" + items.get(items.size() - 1).id;

		isLoading = true;
		// Redrawing now turns the trailing cell into a spinner before the response arrives.
		adapter.notifyDataSetChanged();
		
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				// On failure the flag is cleared so the trailing cell goes back to "read more",
				// and the server's message is shown as a toast.
				frame.titleLayout.progress.setVisibility(View.GONE);
				isLoading = false;
				adapter.notifyDataSetChanged();
				Alert.toast(context, rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				// Clearing only for a fresh load keeps earlier pages when paging.
				if (getNewest) items.clear();
				for (int i = 0; i < lines.size(); i++) {
					Medal medal = new Medal(lines.get(i));
					// Lines that yield no id are skipped, so the grid never holds a medal without
					// one.
					if (medal.id != null) items.add(medal);
				}
				
				isLoading = false;
				adapter.notifyDataSetChanged();
				// After a fresh load the grid jumps back to its first cell.
				if (getNewest) grid.setSelection(0);
			}
		});
	}
	
	/**
	 * The icon and the spinner share the same scaled 128 by 128 slot, and the adapter makes
	 * exactly one of them visible; the status text sits below and takes the remaining width.
	 */
	private class MedalItemView extends LinearLayout {
		public final CnTextView status;
		public final ImageView icon;
		public final Progress.MyProgress progress;
		public MedalItemView() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER_HORIZONTAL);
			this.setPadding(UpLayout.scale(10), UpLayout.scale(20), UpLayout.scale(10), UpLayout.scale(10));
			
			status = new CnTextView(context);
			status.setTextColor(Skin.COLOR_DARK);
			status.setBackgroundColor(Color.TRANSPARENT);
			status.setTextSize(10);
			status.setSingleLine();
			status.setGravity(Gravity.CENTER);
			
			icon = new ImageView(context);
			progress = new Progress.MyProgress(context);
			progress.setPadding(UpLayout.scale(36),
					UpLayout.scale(36), UpLayout.scale(36),
					UpLayout.scale(36));
			progress.setVisibility(View.GONE);
			
			this.addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(128), UpLayout.scale(128)));
			this.addView(progress, new LinearLayout.LayoutParams(UpLayout.scale(128), UpLayout.scale(128)));
			this.addView(status, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
