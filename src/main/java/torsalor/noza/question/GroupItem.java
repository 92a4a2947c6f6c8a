/*
 * Represents one entry of a question group: a bracketed "[key=value;...]" record that names a
 * question by uid, cdomain and cid, with a chosen option and per-option scores o_0 to o_8. parse
 * splits a body's groupItems string into such entries. toString writes the same bracketed form
 * back, and load fetches the entry's QuestionBody and caches it.
 */
package torsalor.noza.question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import torsalor.noza.NozaLayout;
import torsalor.up.standard.clazz.Utilities;

public class GroupItem {
	
	public String domain = null;
	public String contentId = null;
	public String userId = null;
	public int option = -1;
	public final HashMap<Integer, Integer> scores = new HashMap<Integer, Integer>();
	public QuestionBody body = null;
	
	public GroupItem() {}
	
	/**
	 * Outer brackets are optional. A score is stored only for the o_ keys that are present, so
	 * scores may have gaps.
	 */
	public GroupItem(String item) {
		item = item.trim();
		if (item.startsWith("[")) {
			item = item.substring(1);
		}
		if (item.endsWith("]")) {
			item = item.substring(0, item.length() -1);
		}
		final HashMap<String, String> map = Utilities.string2map(item, ";", "=", false);
		if (map.containsKey("uid")) userId = map.get("uid");
		if (map.containsKey("cdomain")) domain = map.get("cdomain");
		if (map.containsKey("cid")) contentId = map.get("cid");
		if (map.containsKey("option")) option = Utilities.getInt(map.get("option"), option);
		for (int i=0; i<9; i++) {
			String key = "o_" + i;
			if (map.containsKey(key)) {
				scores.put(i, Utilities.getInt(map.get(key), 0));
			}
		}
	}
	
	/**
	 * min starts at 0, so all-positive scores such as {3, 5} give 0, and an empty map also gives
	 * 0.
	 */
	public int getMinScore() {
		if (scores == null || scores.size() == 0) return 0;
		int min = 0;
		Iterator<Integer> iterator = scores.keySet().iterator();
		while (iterator.hasNext()) {
			int value = scores.get(iterator.next());
			if (value < min) min = value;
		}
		return min;
	}
	
	/**
	 * max starts at 0, so all-negative scores such as {-4, -1} give 0.
	 */
	public int getMaxScore() {
		if (scores == null || scores.size() == 0) return 0;
		int max = 0;
		Iterator<Integer> iterator = scores.keySet().iterator();
		while (iterator.hasNext()) {
			int value = scores.get(iterator.next());
			if (value > max) max = value;
		}
		return max;
	}
	
	public String getUniqueId() {
		return domain + ":" + contentId;
	}
	
	/**
	 * The first call loads the body and caches it on this item; later calls return the cached body
	 * at once. Nothing happens without a callback.
	 */
	public void load(final NozaLayout upLayout, final QuestionBody.BodyRunnable onReady) {
		if (onReady == null) return;
		if (body != null) {
			onReady.run(body);
		} else {
			QuestionBody.load(upLayout, domain, contentId, new QuestionBody.BodyRunnable() {
				@Override
				public void run(QuestionBody body) {
					GroupItem.this.body = body;
					onReady.run(GroupItem.this.body);
				}
			});
		}
	}
	
	@Override
	public String toString() {
		String rtn = "[";
		rtn += "uid=" + userId + ";";
		rtn += "cdomain=" + domain + ";";
		rtn += "cid=" + contentId + ";";
		rtn += "option=" + option + ";";
		if (scores.size() > 0) {
			Iterator<Integer> iterator = scores.keySet().iterator();
			while (iterator.hasNext()) {
				int key = iterator.next();
				int value = scores.get(key);
				rtn += "o_" + key + "=" + value + ";";
			}
		}
		rtn += "]";
		return rtn;
	}
	
	/**
	 * Example: "[cid=1;cdomain=a][cid=2;cdomain=b]" loses its outer brackets and splits on "]["
	 * into two items. Entries lacking cdomain or cid are dropped, and a string not wrapped in
	 * brackets yields an empty list.
	 */
	public static ArrayList<GroupItem> parse(QuestionBody body) {
		final ArrayList<GroupItem> group = new ArrayList<GroupItem>();
		if (body.groupItems == null) return group;
		if (!body.groupItems.startsWith("[")) return group;
		if (!body.groupItems.endsWith("]")) return group;
		String input = body.groupItems.substring(1);
		input = input.substring(0, input.length() - 1);
		String[] rawItems = input.split("\\]\\[");
		for (int i=0; i<rawItems.length; i++) {
			final GroupItem item = new GroupItem(rawItems[i]);
			if (item.domain != null && item.contentId != null) group.add(item);
		}
		return group;
	}

}
