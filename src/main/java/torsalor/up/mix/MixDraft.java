/*
 * Keeps each user's saved mix drafts on disk. Each draft body is written as XML to its own file,
 * named from the md5 of its title. A text index file holds one escaped line per draft with its
 * title, tag and save time. read() loads the index into all, newest first, and builds items, the
 * entries matching the current filter tag; size() and get(int) index into items, so read() must
 * run first. Each change to an entry rewrites the whole index and then refilters, and the static
 * save entry point reads the existing index before adding, so earlier drafts are kept.
 */
package torsalor.up.mix;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;

public class MixDraft {

	public MixDraft(User user) {
		this.user = user;
	}
	
	public static class MixDraftItem {
		String title = null;
		String tag = null;
		long timestamp = 0;
		
		public MixDraftItem() { }
		/**
		 * Parses one index line of the form title=...&tag=...&timestamp=...; a missing or bad
		 * timestamp becomes 0.
		 */
		public MixDraftItem(String text) {
			final HashMap<String, String> map = Utils.string2map(text, "&", "=", true);
			this.title = Encode.unescape(map.get("title"));
			this.tag = Encode.unescape(map.get("tag"));
			this.timestamp = Utils.getLong(map.get("timestamp"), 0);
		}
		public String toString() {
			String result = "";
			result += "title=" + Encode.escape(title);
			result += "&tag=" + Encode.escape(tag);
			result += "&timestamp=" + timestamp;
			return result;
		}
		/**
		 * Loads the draft body from the file derived from the title; returns null when that file
		 * cannot be read, otherwise the result of parsing its text for the given user.
		 */
		public Mix getMix(User user) {
			final String path = MixDraft.getDraftPath(user.id, title);
			final byte[] bytes = Utils.getFileContent(path);
			return (bytes == null) ? null : new Mix().parse(user, new String(bytes));
		}
	}
	
	/**
	 * Orders entries by descending timestamp: for f1 at 100 and f2 at 200 the difference is 100,
	 * so compare returns 1 and f1 sorts after the newer f2.
	 */
	private static class CompratorForMixDraftItem implements Comparator<MixDraftItem> {
		public CompratorForMixDraftItem() { }
		@Override
		public boolean equals(Object object){
			return true;
		}
		@Override
		public int compare(MixDraftItem f1, MixDraftItem f2) {
			final long timeDiff = f2.timestamp - f1.timestamp;
			if (timeDiff > 0) return 1;
			else if (timeDiff == 0) return 0;
			else return -1;
		}
	}

	/**
	 * Every index entry, sorted newest first by read(); entries added later by add() are appended
	 * at the end without resorting.
	 */
	private final ArrayList<MixDraftItem> all = new ArrayList<MixDraftItem>();
	/**
	 * The entries of all that pass the filter tag, kept in the same order; size() and get(int)
	 * read from this list.
	 */
	private final ArrayList<MixDraftItem> items = new ArrayList<MixDraftItem>();
	private String filterTag = null;
	
	private final User user;
	/**
	 * Any Error or Exception is swallowed; a missing user root, an unreadable file or a blank
	 * index returns with all left empty.
	 */
	public void read() {
		try {
			all.clear();
			final String path = getDraftConfig(user.id);
			if (path == null) return;
			final byte[] texts = Utils.getFileContent(path);
			if (texts == null) return;
			final String string = new String(texts);
			if (string.trim().length() == 0) return;
			final String[] strings = string.split("\n");
			if (strings.length == 0) return;
			for (int i = 0; i < strings.length; i++) {
				final MixDraftItem item = new MixDraftItem(strings[i]);
				all.add(item);
			}
			Collections.sort(all, new CompratorForMixDraftItem());
			refreshByTag();
		} catch (Error e) {
		} catch (Exception e) { }
	}
	
	public int size() {
		return items.size();
	}
	
	public MixDraftItem get(int position) {
		return items.get(position);
	}
	
	/**
	 * Deletes the body file before dropping the entry and rewriting the index; for an unknown
	 * title remove is null, the dereference throws, and the exception is swallowed with nothing
	 * changed.
	 */
	public void remove(String title) {
		try {
			final MixDraftItem remove = get(title);
			final String path = getDraftPath(user.id, remove.title);
			final File file = new File(Uri.parse(path).getPath());
			if (file.exists()) file.delete();
			all.remove(remove);
			save();
			refreshByTag();
		} catch (Error e) {
		} catch (Exception e) { }
	}
	
	/**
	 * A null tag clears the entry's tag; errors, including a failed index write, are swallowed.
	 */
	public void setTag(String title, String tag) {
		try {
			final MixDraftItem item = get(title);
			if (item == null) return;
			item.tag = tag;
			save();
			refreshByTag();
		} catch (Error e) {
		} catch (Exception e) { }
	}
	
	public void setFilterTag(String tag) {
		this.filterTag = tag;
		refreshByTag();
	}
	
	public boolean hasFilter() {
		return filterTag != null && filterTag.trim().length() > 0;
	}
	
	public String getFilterTag() {
		return this.filterTag;
	}
	
	/**
	 * Collects the distinct non-blank tags from all entries, not only the filtered ones, sorted
	 * with a Chinese-locale collator.
	 */
	public ArrayList<String> getTags() {
		final ArrayList<String> tags = new ArrayList<String>();
		for (int i = 0; i < all.size(); i++) {
			final String tag = all.get(i).tag;
			if (tag != null && tag.trim().length() > 0 && !tags.contains(tag)) {
				tags.add(tag);
			}
		}
		Collections.sort(tags, Collator.getInstance(Locale.CHINA));
		return tags;
	}
	
	/**
	 * Joins each entry's line with newlines and overwrites the index; a failed write raises
	 * IllegalStateException with the localized save error, which remove and setTag swallow and the
	 * static save shows.
	 */
	private void save() {
		try {
			final String path = getDraftConfig(user.id);
			if (path == null) return;
			String result = "";
			for (int i = 0; i < all.size(); i++) {
				final String string = all.get(i).toString();
				if (string == null) continue;
				if (!result.equals("")) result += "\n";
				result += string;
			}
			final byte[] texts = result.getBytes();
			if (!Utils.putFileContent(path, texts)) throw new IllegalStateException(user.context.getString(R.string.save_draft_error));
		} catch (Error e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void refreshByTag() {
		items.clear();
		for (int i = 0; i < all.size(); i++) {
			final MixDraftItem item = all.get(i);
			// A null filter keeps every entry; otherwise the tag must match exactly.
			if (filterTag == null || filterTag.equals(item.tag)) {
				items.add(item);
			}
		}
	}
	
	/**
	 * Returns the first entry with this title, or null for a null or unknown title.
	 */
	private MixDraftItem get(String title) {
		if (title == null) return null;
		for (int i = 0; i < all.size(); i++) {
			final MixDraftItem item = all.get(i);
			if (title.equals(item.title)) return item;
		}
		return null;
	}

	/**
	 * The body is written before the index, so a failed body write leaves the index untouched;
	 * saving under an existing title overwrites the same file and only refreshes its timestamp.
	 */
	private void add(Mix mix, String title) {
		try {
			final String path = getDraftPath(user.id, title);
			final byte[] texts = mix.toXML().getBytes();
			if (!Utils.putFileContent(path, texts)) throw new IllegalStateException(user.context.getString(R.string.save_draft_error));
			final MixDraftItem exist = get(title);
			if (exist == null) {
				final MixDraftItem item = new MixDraftItem();
				item.title = title;
				item.timestamp = System.currentTimeMillis();
				all.add(item);
			} else {
				exist.timestamp = System.currentTimeMillis();
			}
			save();
			refreshByTag();
		} catch (Error e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void save(User user, Mix mix) {
		save(user, mix, false);
	}
	/**
	 * Errors while getting the title or saving are shown as toasts with the exception's message; a
	 * blank title shows an alert and saves nothing.
	 */
	public static void save(User user, Mix mix, boolean autoGenerateTitleOrSummary) {
		final Context context = user.context;
		String title;
		try {
			title = autoGenerateTitleOrSummary ? mix.getTitleOrSummary() : mix.getTitle();
		} catch (Error e) {
			Alert.toast(context, e.getLocalizedMessage());
			return;
		} catch (Exception e) {
			Alert.toast(context, e.getLocalizedMessage());
			return;
		}
		try {
			if (title== null || title.trim().length() == 0) {
				Alert.alert(context, R.string.save_draft_error);
				return;
			}
			// Only generated titles are shortened: a 150-character summary keeps its first 120
			// characters plus "...", 123 in all.
			if (autoGenerateTitleOrSummary && title.length() > 120) {
				title = title.substring(0, 120) + "...";
			}
			final MixDraft mixDraft = new MixDraft(user);
			mixDraft.read();
			mixDraft.add(mix, title);
			Alert.toast(context, R.string.file_save_succeed);
		} catch (Error e) {
			Alert.toast(context, e.getLocalizedMessage());
		} catch (Exception e) {
			Alert.toast(context, e.getLocalizedMessage());
		}
	}
	
	/**
	 * A null user root yields null, which makes read() and save() return without touching disk.
	 */
	private static String getDraftConfig(String userid) {
		final String root = Utils.getUserRoot(userid);
		return (root == null) ? null : root + "/mixdraft.cfg";
	}
	/**
	 * Titles map to files by their md5, so equal titles share one body file.
	 */
	private static String getDraftPath(String userid, String title) {
		final String dir = Utils.createUserDir(userid, "/mixdraft");
		return dir + "/" + Encode.md5(title, true) + ".mixdraft";
	}
}
