/*
 * Keeps a per-user in-memory list of Column entries mirrored to a newline-separated text file,
 * column.cfg, under the user's root directory. read() replaces the list from that file. _sync()
 * replaces it from a server listing after sorting with CompratorForColumn and dropping entries
 * whose isFollowBlack() is true. remove, clear, refreshPending and _sync rewrite the whole file
 * through save(). The remaining methods look up, sum or join values over the current list, and
 * read, save and sync catch their own failures so the previous list stays in place.
 */
package torsalor.noza.column;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import torsalor.up.sns.user.User;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.file.LogList;

public class ColumnCache {
	
	/**
	 * Order is either the file order from read() or the sorted order from _sync(); get(index) and
	 * remove(index) index straight into it.
	 */
	private ArrayList<Column> items = new ArrayList<Column>();
	private final User user;
	public ColumnCache(User user) {
		this.user = user;
	}
	
	public int size() {
		return items.size();
	}
	
	public Column get(int index) {
		return items.get(index);
	}
	
	/**
	 * Matches by id value, not by reference, and removes every entry with that id; the i-- keeps
	 * the index on the element that slid into the freed slot. save() runs once per removed entry.
	 */
	public void remove(Column column) {
		if (column != null) {
			for (int i = 0; i < items.size(); i++) {
				Column item = items.get(i);
				if (item.id != null && item.id.equals(column.id)) {
					items.remove(i--);
					save();
				}
			}
		}
	}
	
	public void remove(int index) {
		items.remove(index);
		save();
	}
	
	/**
	 * Walks backwards so removals never shift unvisited indices, keeping the last occurrence of
	 * each id; e.g. ids [a, b, a] scan index 2 a kept, 1 b kept, 0 a removed, giving [b, a]. The
	 * file is not rewritten here, so callers need save() to persist the result.
	 */
	public void clearInvalideColumns() {
		try {
			ArrayList<String> ids = new ArrayList<String>();
			for(int i=(items.size()-1); i>=0; i--) {
				Column column = items.get(i);
				String tag = column.id;
				if (ids.contains(tag)) {
					items.remove(i);
				} else {
					ids.add(tag);
				}
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	public void clear() {
		items.clear();
		save();
	}
	
	/**
	 * Builds one Column per CRLF-separated line of the reply, skips lines that yield no id, and
	 * stores each kept column individually via Column.save before sorting.
	 */
	public void _sync() {
		try {
			String url = "http://column.host.example/list.php?" + user.getUrlArgu();
			url += "&mode=1";
			url += "&userid=" + user.id;
			final String info = Network.getContent(user.context, url);
			if (info == null) return;
			// An error or alert reply returns early, leaving both the list and the file untouched.
			if (info.startsWith("Error:") || info.startsWith("Alert:")) return;
			final String[] lines = info.split("\r\n");
			final ArrayList<Column> newItems = new ArrayList<Column>();
			for (int i=0; i<lines.length; i++) {
				final Column item = new Column(user, lines[i]);
				if (item.id != null) {
					Column.save(user, item);
					newItems.add(item);
				}
			}
			// The filter runs after sorting and walks backwards, so removing entries keeps the
			// comparator's order intact.
			Collections.sort(newItems, new CompratorForColumn(user));
			for(int i=newItems.size()-1; i >= 0; i--) {
				if (newItems.get(i).isFollowBlack()) {
					newItems.remove(i);
				}
			}
			// The list is swapped only after parsing finishes, so an exception mid-parse keeps the
			// old list.
			items = newItems;
			save();
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Each column recomputes its pending state and is stored individually, then the list file is
	 * rewritten.
	 */
	public void refreshPending() {
		if (items == null) return;
		for (int i = 0; i < items.size(); i++) {
			final Column column = items.get(i);
			if (column != null) {
				column.refreshPending();
				Column.save(user, column);
			}
		}
		save();
	}
	
	/**
	 * Non-fans columns only; getTotalPendingFans sums the complementary set, so the two totals add
	 * up to the sum over all items.
	 */
	public int getTotalPendingNormal() {
		int rtn = 0;
		for (int i = 0; i < items.size(); i++) {
			final Column column = items.get(i);
			if (!column.isTypeFans()) {
				rtn += column.current_notice_number;
			}
		}
		return rtn;
	}
	
	public int getTotalPendingFans() {
		int rtn = 0;
		for (int i = 0; i < items.size(); i++) {
			final Column column = items.get(i);
			if (column.isTypeFans()) {
				rtn += column.current_notice_number;
			}
		}
		return rtn;
	}
	
	/**
	 * Ids match case-insensitively here, unlike findById and remove. Follow state is copied from
	 * each cached match onto the given column, and the cache itself is not changed.
	 */
	public void updateColumnByCache(Column column) {
		if (column == null || column.id == null) return;
		for (int i = 0; i < items.size(); i++) {
			final Column exist = items.get(i);
			if (exist != null && column.id.equalsIgnoreCase(exist.id)) {
				column.setFollow(exist);
			}
		}
	}
	
	/**
	 * Returns this so construction can chain, e.g. new ColumnCache(user).read(). A missing path,
	 * file or blank content leaves the list as it was, and every line becomes a Column without the
	 * id check _sync() applies.
	 */
	public ColumnCache read() {
		final ArrayList<Column> newItems = new ArrayList<Column>();
		try {
			final String path = getColumnCachePath(user.id);
			if (path == null) return this;
			final byte[] bytes = Utils.getFileContent(path);
			if (bytes == null) return this;
			final String content = new String(bytes);
			if (content.trim().length() == 0) return this;
			final String[] lines = content.split("\n");
			if (lines.length == 0) return this;
			for (int i = 0; i < lines.length; i++) {
				final Column item = new Column(user, lines[i]);
				newItems.add(item);
			}
			items = newItems;
		} catch (Error e) {
			LogList.logError("columncache.read", "Error:" + e.getLocalizedMessage());
		} catch (Exception e) {
			LogList.logError("columncache.read", "Exception:" + e.getLocalizedMessage());
		}
		return this;
	}

	/**
	 * Joins the toString() of each item with \n so read() can split them back, skipping items
	 * whose string is null; the file is overwritten on every call.
	 */
	public void save() {
		try {
			final String path = getColumnCachePath(user.id);
			if (path == null) return;
			String rtn = "";
			for (int i = 0; i < items.size(); i++) {
				final String itemStr = items.get(i).toString();
				if (itemStr != null) {
					if (!rtn.equals("")) rtn += "\n";
					rtn += itemStr;
				}
			}
			final byte[] bytes = rtn.getBytes();
			Utils.putFileContent(path, bytes);
		} catch (Error e) {
			LogList.logError("columncache.save", "Error:" + e.getLocalizedMessage());
		} catch (Exception e) {
			LogList.logError("columncache.save", "Exception:" + e.getLocalizedMessage());
		}
	}
	
	public Column findById(String id) {
		if (id == null) return null;
		for (int i = 0; i < items.size(); i++) {
			final Column item = items.get(i);
			if (item.id != null && item.id.equals(id)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Only enabled columns (disabled == 0) with isFollowOk() count, e.g. qualifying ids 5 and 9
	 * give "5,9"; none gives "".
	 */
	public String getIds() {
		String columnStr = "";
		if (items != null && items.size() > 0)
		for (int i = 0; i < items.size(); i++) {
			final Column column = items.get(i);
			if (column != null && column.id != null && column.disabled == 0 && column.isFollowOk()) {
				if (columnStr.length() > 0) columnStr += ",";
				columnStr += column.id;
			}
		}
		return columnStr;
	}
	
	public boolean hasJoinedCoachColumn() {
		for(int i=0; i<items.size(); i++) {
			if ("coach".equalsIgnoreCase(items.get(i).type)) return true;
		}
		return false;
	}
	
	/**
	 * Orders columns for _sync(), holding a default-locale Collator to compare follow dates as
	 * text.
	 */
	public static class CompratorForColumn implements Comparator<Column> {
		private final User user;
		private final Collator  mCollator;
		public CompratorForColumn(User user) {
			this.user = user;
			this.mCollator = Collator.getInstance();
		}
		// Followed columns first, then by pending tasks and notices, own columns, follow state and follow date.
		@Override
		public int compare(Column c1, Column c2) {
			try {
				final Follow f1 = c1.myFollow;
				final Follow f2 = c2.myFollow;
				if (f1 == null && f2 == null) return 0;
				if (f1 != null && f2 == null) return -1;
				if (f2 != null && f1 == null) return 1;
				// A zero current_task_first on either side skips this rule; otherwise the smaller
				// positive value sorts first, e.g. 3 vs 7 puts c1 first, while 3 vs 0 falls
				// through to task counts.
				if (c1.current_task_first > c2.current_task_first && c2.current_task_first > 0) return 1;
				if (c2.current_task_first > c1.current_task_first && c1.current_task_first > 0) return -1;
				if (c1.current_task_number > c2.current_task_number) return -1;
				if (c2.current_task_number > c1.current_task_number) return 1;
				if (c1.current_notice_number > c2.current_notice_number) return -1;
				if (c2.current_notice_number > c1.current_notice_number) return 1;
				// Columns whose getUserId() equals the current user's id sort before the others.
				if (user.id.equals(c1.getUserId()) && !user.id.equals(c2.getUserId())) return -1;
				if (user.id.equals(c2.getUserId()) && !user.id.equals(c1.getUserId())) return 1;
				if (f1.isOk() && !f2.isOk()) return -1;
				if (f2.isOk() && !f1.isOk()) return 1;
				if (!f1.isBlack() && f2.isBlack()) return -1;
				if (!f2.isBlack() && f1.isBlack()) return 1;
				// Collator result is narrowed to -1, 0 or 1.
				final long diff = mCollator.compare(f1.create_date, f2.create_date);
				return diff > 0 ? 1 : diff == 0 ? 0 : -1;
			} catch (Error e) {
				return 0;
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public boolean equals(Object object) {
			return true;
		}
	}
	
	/**
	 * Returns null when the user root is unavailable, which makes read() and save() do nothing.
	 */
	public static String getColumnCachePath(String userid) {
		final String root = Utils.getUserRoot(userid);
		return root == null ? null : root + "/column.cfg";
	}
}
