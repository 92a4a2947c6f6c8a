/*
 * Keeps one user's pending tasks as Content items, each tagged with a column id, mirrors them to a
 * text file and keeps the user's alarm cache in step. _sync asks each followed column's server for
 * its pending tasks, drops cached items the server no longer lists, adds new ones with their
 * alarms, then saves both caches. read and save load and write one Content string per line, sorted
 * by Content.CompratorForTask, and a save that writes the file also reposts the ongoing status
 * notification. Most methods swallow any Error or Exception, so a failure leaves the list as far
 * as the loop got.
 */
package torsalor.noza.column.content;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Alarm;
import torsalor.up.util.dialog.Progress;

public class TaskCache {

	/**
	 * Not final because read swaps in a freshly parsed list.
	 */
	private ArrayList<Content> items = new ArrayList<Content>();
	
	private final User user;
	public TaskCache(User user) {
		this.user = user;
	}
	
	public int size() {
		return items.size();
	}
	
	public Content get(int index) {
		return items.get(index);
	}
	
	public void remove(Content task) {
		// A task without an id can match nothing.
		if (task==null||task.getId()==null) return;
		remove(task.columnId, task.getId());
	}
	
	public void remove(String columnId, String contentId) {
		if (columnId==null || contentId==null) return;
		try {
			// Walks backwards so removing index i never shifts an unvisited item; every
			// case-insensitive match goes, duplicates included.
			for (int i=items.size()-1; i>=0; i--) {
				final Content item = items.get(i);
				if (columnId.equalsIgnoreCase(item.columnId) && contentId.equalsIgnoreCase(item.getId())) {
					user.alarmCache.removeContent(item);
					items.remove(i);
				}
			}
			// Both caches are written even when nothing matched.
			user.alarmCache.save();
			save();
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Walking backwards keeps the last copy of each column/id tag: for [A, B, A2] with A and A2
	 * sharing a tag, A2 and B are kept and A is removed. Tasks whose column is unknown,
	 * blacklisted or pending are dropped too.
	 */
	public void clearInvalideTasks() {
		try {
			ArrayList<String> ids = new ArrayList<String>();
			for (int i=items.size()-1; i>=0; i--) {
				final Content task = items.get(i);
				final String tag = task.columnId+"/"+task.getId();
				final Column c = user.columnCache.findById(task.columnId);
				if (ids.contains(tag)||c==null||c.isFollowBlack()||c.isFollowPending()) {
					items.remove(i);
				} else {
					ids.add(tag);
				}
			}
			save();
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	//**********
	//Sync.
	//*********
	public void _sync() {
		try {
			// The alarm cache is read first so the adds and removes below apply to its stored
			// state.
			user.alarmCache.read();
			for (int i=0; i<user.columnCache.size(); i++) {
				Column column = user.columnCache.get(i);
				if (column.id!=null && column.domain!=null && column.isFollowOk()) {
					_sync(column);
				}
			}
			save();
			user.alarmCache.save();
			if (needNotice) notice();
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	private void _sync(Column column) {
		try {
			// The word "domain" in the template is replaced by the column's domain, so domain
			// "x.y" yields a host of x.y.tasks.example.
			String url = "http://domain.tasks.example/content/task_pendings.php".replace("domain", column.domain);
			url = url + "?" + user.getUrlArgu();
			url = url + "&column_id=" + column.id;
			String info = Network.getContent(user.context, url);
			// A null, blank, "Error:" or "Alert:" reply leaves this column's cached tasks alone; a
			// reply of "none" in any case clears them without saving, since the caller saves after
			// all columns.
			if (info!=null && info.trim().length()!=0 && !info.startsWith("Error:") && !info.startsWith("Alert:")) {
				if (info.trim().equalsIgnoreCase("none")) {
					removeColumn(column, false);
					return;
				}
			} else {
				return;
			}
			ArrayList<Content> contents = new ArrayList<Content>();
			// One task per CRLF line; lines whose Content has no id or is out of the user's scope
			// are skipped.
			String[] lines = info.split("\r\n");
			for (int i=0; i<lines.length; i++) {
				if (lines[i]!=null && lines[i].trim().length()!=0) {
					final Content content = new Content(user, lines[i]);
					if (content.getId()!=null && content.isInScope(user)) contents.add(content);
				}
			}
			//Removing closed tasks from cache.
			for (int i=items.size()-1; i>=0; i--) {
				Content content = items.get(i);
				// A cached task of this column missing from the reply counts as closed.
				boolean inOut = (content.columnId!=null && content.columnId.equals(column.id) && !inList(contents, content));
				if (inOut) {
					items.remove(i);
					user.alarmCache.removeContent(content);
				}
			}
			//Add new comers to cache.
			for (int i=0; i<contents.size(); i++) {
				Content content = contents.get(i);
				// Tasks already cached keep their existing object, so only new ones get an alarm
				// and set the notice flag.
				if (!inList(items, content)) {
					items.add(content);
					user.alarmCache.addContent(column, content);
					notice(column, content);
				}
			}
			for (int i=0; i<contents.size(); i++) {
				// Runs on every parsed Content, including copies of tasks that were already cached
				// and were not added.
				contents.get(i).loadMix(null);
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Match needs equal id and equal column id, compared case-sensitively, unlike remove.
	 */
	private static boolean inList(ArrayList<Content> list, Content item) {
		boolean result = false;
		for (int i=0; i<list.size(); i++) {
			Content temp = list.get(i);
			if (temp.getId()!=null && temp.getId().equals(item.getId()) && temp.columnId!=null && temp.columnId.equals(item.columnId)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * total always equals items.size(); with 3 items of which 1 is unread the title is the waiting
	 * text with {n}=3, a comma, then the unread text with {n}=1.
	 */
	public String getNoticeTitle() {
		int unread = 0;
		int total = 0;
		for (int i=0; i<items.size(); i++) {
			final Content task = items.get(i);
			if (task.unread) unread++;
			total++;
		}
		final Context context = user.context;
		if (unread>0&&total>0) {
			return context.getString(R.string.notice_tasks_waiting).replace("{n}", total+"")
					+ ", " + context.getString(R.string.notice_tasks_unread).replace("{n}", unread+"");
		} else if (unread>0) {
			return context.getString(R.string.notice_tasks_unread).replace("{n}", unread+"");
		} else if (total>0) {
			return context.getString(R.string.notice_tasks_waiting).replace("{n}", total+"");
		} else {
			return context.getString(R.string.notice_tasks_nothing);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Notification getNotification() {
		// The text line shows the first alarm's summary, or a hint when there is none.
		Alarm alarm = user.alarmCache.getFirstAlarm();
		String message;
		if (alarm==null) {
			message = user.context.getString(R.string.notice_tasks_nothing_hint);
		} else {
			message = alarm.getSummary(user);
		}
		final RemoteViews view = new RemoteViews(user.context.getPackageName(), R.layout.service_notification);
		view.setTextViewText(R.id.service_notification_title, getNoticeTitle());
		view.setTextViewText(R.id.service_notification_message, message);
		Intent intent = new Intent(user.context, Noza.class);
	    PendingIntent pendingIntent = PendingIntent.getActivity(user.context, 0, intent, 0);
	    Notification.Builder mBuilder = new Notification.Builder(user.context);
	    mBuilder.setSmallIcon(R.drawable.sign_blank);
	    mBuilder.setContent(view);
	    mBuilder.setTicker("");
	    mBuilder.setContentInfo(user.context.getString(R.string.app_name));
	    mBuilder.setWhen(Long.MAX_VALUE);
	    mBuilder.setContentIntent(pendingIntent);
	    final Notification notification = mBuilder.build();
	    // Assigning flags replaces whatever the builder set, making the notice ongoing and not
	    // clearable by the user.
	    notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // The priority field is only set from KitKat on.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            notification.priority=Notification.PRIORITY_MIN;
        }
	    return notification;
	}
	
	/**
	 * Set when _sync adds a task and cleared each time the notification is posted.
	 */
	private boolean needNotice = false;
	public void notice() {
		NotificationManager notificationManager = (NotificationManager)user.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each post replace the same notification.
		notificationManager.notify(123456, getNotification());
		needNotice = false;
	}
	private void notice(Column column, Content content) {
		needNotice = true;
	}
	
	public void removeColumn(Column column) {
		removeColumn(column, true);
	}
	/**
	 * reset false skips both saves, letting _sync save once after all columns.
	 */
	public void removeColumn(Column column, boolean reset) {
		try {
			for (int i=items.size()-1; i>=0; i--) {
				Content content = items.get(i);
				if (content.columnId!=null && content.columnId.equals(column.id)) {
					try {
						items.remove(i);
						user.alarmCache.removeContent(content);
					} catch (Error e) {
					} catch (Exception e) {
					}
				}
			}
			if (reset) {
				user.alarmCache.save();
				save();
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns a new list in the cache's order; on failure it holds what was collected so far.
	 */
	public ArrayList<Content> getTasks(Column column) {
		ArrayList<Content> rtn = new ArrayList<Content>();
		try {
			for (int i=0; i<items.size(); i++) {
				Content content = items.get(i);
				if (content.columnId!=null && content.columnId.equals(column.id)) rtn.add(content);
			}
			return rtn;
		} catch (Error e) {
			return rtn;
		} catch (Exception e) {
			return rtn;
		}
	}
	
	public TaskCache read() {
		// Lines are parsed into a separate list that replaces the field only after all of them
		// parse, so an exception mid-way keeps the old items.
		final ArrayList<Content> items = new ArrayList<Content>();
		items.clear();
		try {
			String path = getTaskCachePath(user.id);
			// No path, no file or blank content each leave the cache empty.
			if (path==null) {
				this.items.clear();
				return this;
			}
			byte[] bytes = Utils.getFileContent(path);
			if (bytes==null) {
				this.items.clear();
				return this;
			}
			String content = new String(bytes);
			if (content.trim().length()==0) {
				this.items.clear();
				return this;
			}
			String[] info = content.split("\n");
			if (info.length==0) {
				this.items.clear();
				return this;
			}
			// Unlike _sync, every line becomes a Content without an id or scope check.
			for (int i=0; i<info.length; i++) {
				Content item = new Content(user, info[i]);
				items.add(item);
			}
			this.items = items;
			Collections.sort(this.items, new Content.CompratorForTask(user));
		} catch (Error e) {
		} catch (Exception e) {
		}
		return this;
	}
	
	/**
	 * Sorts the list in place, then joins each non-null toString with "\n", the format read splits
	 * on; no items writes an empty file.
	 */
	public void save() {
		try {
			String path = getTaskCachePath(user.id);
			// Without a user root nothing is written and no notification is posted.
			if (path==null) return;
			Collections.sort(items, new Content.CompratorForTask(user));
			String rtn = "";
			for (int i=0; i<items.size(); i++) {
				String str = items.get(i).toString();
				if (str!=null) {
					if (!rtn.equals("")) rtn += "\n";
					rtn += str;
				}
			}
			byte[] bytes = rtn.getBytes();
			Utils.putFileContent(path, bytes);
			notice();
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends the cancel request to the task's own column domain with the user's location, the
	 * column icon (empty when the column is unknown) and the task's report items; the reply is
	 * ignored and the local list is not changed.
	 */
	public void updateCancel(Content content) {
		Column column = user.columnCache.findById(content.columnId);
		Progress.show(user.context, user.context.getString(R.string.waiting));
		String url = "http://domain.tasks.example/content/task_cancel.php".replace("domain", content.columnDomain);
		url = url + "?" + user.getUrlArgu();
		url = url + "&user_country=" + Encode.encode(user.profile.country);
		url = url + "&user_province=" + Encode.encode(user.profile.province);
		url = url + "&user_city=" + Encode.encode(user.profile.city);
		url = url + "&user_district=" + Encode.encode(user.profile.district);
		url = url + "&column_id=" + content.columnId;
		url = url + "&column_icon=" + Encode.encode(column==null?"":column.icon);
		url = url + "&alarms=" + Encode.encode(content.getReportItems());
		Network.getContent(content.user.context, url);
	}
	
	public int getUnreadNumber() {
		int n = 0;
		for (int i=0; i<items.size(); i++) {
			if (items.get(i).unread) n++;
		}
		return n;
	}
	
	public Content findById(String columnId, String contentId) {
		for (int i=0; i<items.size(); i++) {
			final Content item = items.get(i);
			if (item.getId()!=null && item.getId().equals(contentId) && item.columnId!=null && item.columnId.equals(columnId)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * For a user whose root is R the file is R/task.cfg; null when the user id or root is null.
	 */
	public static String getTaskCachePath(String userid) {
		if (userid==null) return null;
		String root = Utils.getUserRoot(userid);
		if (root==null) return null;
		return root + "/task.cfg";
	}
	
}
