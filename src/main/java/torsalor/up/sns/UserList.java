/*
 * Shows a dialog listing users from the server's user search, either as a plain search or in one
 * of the coach or company modes, and can optionally act as a multi-select picker. openUrl turns a
 * "userlist:" link into a mode and opens the dialog. The constructor sets the title for the mode
 * and, when a callback is given, adds a select-all toggle and an OK action that hand back the
 * selection. loadItems builds the request from query, mode, label and paging position, then fills
 * items. getItemView draws each entry from items and selection, and its touch handlers change
 * selection or reload the list.
 */
package torsalor.up.sns;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;
import torsalor.up.util.layout.TextButton;

public class UserList extends UpListDialog {

	public static final String SHORTCUT = "userlist:";
	
	public static final int MODE_NORMAL = 0;
	public static final int MODE_COMPANY = 99;
	
	public static final int MODE_COACH = 2;
	public static final int MODE_COACH_PENDING = 1;
	public static final int MODE_COACH_DENY = -1;
	
	public static void openUrl(final UpLayout upLayout, final String url) {
		// Links without the prefix are ignored. A "mode" argument is parsed with a fallback to
		// MODE_NORMAL, so a link with no mode or a non-numeric one opens the plain search.
		if (url == null || !url.startsWith(SHORTCUT)) { return; }
		final HashMap<String, String> map = Network.getUrlArguments(url);
		int mode = MODE_NORMAL;
		if (map.containsKey("mode")) {
			mode = Utils.getInt(map.get("mode"), MODE_NORMAL);
		}
		new UserList(upLayout, mode, true);
	}
	
	public UserList(final UpLayout upLayout, final int mode, final boolean loadOnStart) {
		this(upLayout, mode, null, loadOnStart, null);
	}
	
	private final int mode;
	private final String label;
	private final UserItem.OnUserItemsReady onUserItemsReady;
	private final TextButton selectAll;
	/**
	 * Holds the same UserItem objects as items, so contains and remove match on those objects.
	 */
	private final ArrayList<UserItem> selection = new ArrayList<UserItem>();
	
	public UserList(final UpLayout upLayout, final int mode, final String label, final boolean loadOnStart, final UserItem.OnUserItemsReady onUserItemsReady) {
		// For company mode, false is passed as the last flag even when loadOnStart is set. Loading
		// then happens through the refreshData call at the end of this constructor.
		super(upLayout, R.string.nouser, mode == MODE_NORMAL, false, loadOnStart && mode != MODE_COMPANY);
		this.mode = mode;
		this.label = label;
		this.onUserItemsReady = onUserItemsReady;
		if (mode == MODE_NORMAL) {
			frame.title.setText(context.getString(R.string.search) + context.getString(R.string.user));
		} else if (mode == MODE_COMPANY) {
			frame.title.setText(label);
		} else if (mode == MODE_COACH) {
			frame.title.setText(R.string.coach);
		} else if (mode == MODE_COACH_PENDING) {
			frame.title.setText(R.string.pending);
		} else if (mode == MODE_COACH_DENY) {
			frame.title.setText(R.string.denyed);
		}
		if (onUserItemsReady != null) {
			// Toggles all or nothing. For example, with 3 items and 1 selected, the selection is
			// refilled with all 3 and the label switches to deselect.
			selectAll = setTextButton(R.string.selectall, new Runnable() { public void run() {
				if (selection.size() == items.size()) {
					selection.clear();
				} else {
					selection.clear();
					for (int i = 0; i < items.size(); i++) { selection.add(items.get(i)); }
				}
				selectAll.setText(selection.size() == items.size() ? R.string.deselectall : R.string.selectall);
				list.refreshList();
			}});
			// The dialog is dismissed before the callback, and the callback receives the live
			// selection list.
			setOk(new Runnable() { public void run() {
				dismiss();
				onUserItemsReady.run(selection);
			}});
		} else {
			selectAll = null;
		}
		// A requested start load is delayed by 150; otherwise the empty list is simply drawn.
		if (loadOnStart) { list.refreshData(150); } else { list.refreshList(); }
		MobclickAgent.onEvent(getContext(), "feature_user");
	}
	
	/**
	 * Server results in received order, grown page by page while scrolling.
	 */
	private final ArrayList<UserItem> items = new ArrayList<UserItem>();
	
	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) { convertView = new ListItemView(upLayout); }
		final ListItemView itemView = (ListItemView) convertView;
		final UserItem item = items.get(position);
		itemView.setUserItem(item);
		itemView.status.setSingleLine(false);
		// Coach modes (2, 1 and -1) show the request date. Tapping opens the profile, and the list
		// reloads when the profile closes.
		if (mode != MODE_NORMAL && mode != MODE_COMPANY) {
			itemView.status.setText(context.getString(R.string.requestdate) + item.profile.coach_requestdate);
			itemView.status.setVisibility(View.VISIBLE);
			itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() { public void run() {
				UserProfile.open(upLayout, item, true, false, new Runnable() {
					public void run() {
						list.refreshData(-1);
					}
				});
			}}, null));
		}
		if (onUserItemsReady != null) {
			itemView.selector.setImageResource(selection.contains(item) ? R.drawable.sign_ok : R.drawable.sign_blank);
			itemView.selector.setVisibility(View.VISIBLE);
			// A view keeps only one touch listener, so in picker mode this replaces the profile
			// handler set above. Tapping then toggles selection instead.
			itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() { public void run() {
				if (selection.contains(item)) {
					selection.remove(item);
				} else {
					selection.add(item);
				}
				selectAll.setText(selection.size() == items.size() ? R.string.deselectall : R.string.selectall);
				list.refreshList();
			}}, null));
		} else {
			itemView.selector.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	protected final void loadItems(final int loadMode) {
		// Decides between a fresh load, which replaces items, and a next-page load, which appends.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://user.app.example/search.php?" + upLayout.user.getUrlArgu();
		url += "&query=" + Encode.encode(list.getQuery());
		url += "&mode=" + mode;
		if (label != null) { url += "&label=" + Encode.encode(label); }
		// Paging sends the id of the last item held, so the server can continue after it; a fresh
		// load omits it.
		if (!getNewest && items.size() > 0) { url += "&lastid=" + items.get(items.size() - 1).id; }
		Network.getLines(upLayout.user, url,
		new Utils.StringRunnable() { public void run(final String rtn) {
			list.showError(rtn);
		}},
		new Utils.StringListRunnable() { public void run(final ArrayList<String> lines) {
			try {
				// Items are cleared only inside the success callback, so the old list stays
				// visible if the request fails.
				if (getNewest) { items.clear(); }
				for (int i = 0; i < lines.size(); i++) {
					final UserItem item = new UserItem(lines.get(i));
					// Lines whose parsed UserItem has no id are dropped.
					if (item.id != null) items.add(item);
				}
				if (mode == MODE_COMPANY) {
					// The sort runs over the whole list after each page, so appended pages are
					// merged into order.
					Collections.sort(items, new CompratorForUserItem());
				}
				list.refreshList();
				if (getNewest) {
					list.setHeaderLastUpdate();
					list.setSelection(0);
				}
			} catch (Error e) { list.showError(e.toString()); } catch (Exception e) { list.showError(e.toString()); }
		}});
	}
	
	/**
	 * Orders users by coach_name using Chinese collation and breaks ties by username.
	 */
	public static class CompratorForUserItem implements Comparator<UserItem> {
		
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);

		public int compare(final UserItem f1, final UserItem f2) {
			long diff = mCollator.compare(f1.profile.coach_name, f2.profile.coach_name);
			if (diff == 0) { diff = mCollator.compare(f1.profile.username, f2.profile.username); }
			// Maps the collator result to -1, 0 or 1.
			return (diff > 0) ? 1 : ((diff == 0) ? 0 : -1); 
		}

		public boolean equals(final Object obj) {
			return true;
		}
	}
}
