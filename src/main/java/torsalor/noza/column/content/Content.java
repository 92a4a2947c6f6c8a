/*
 * Models one piece of content posted to a column, parsed from a server line of semicolon-separated
 * key=value pairs and written back in the same form by toString. Each instance action builds a
 * request URL by putting columnDomain into an endpoint template and adding the user's URL
 * arguments plus the column and content ids, then passes it to Network or Uploader. Their
 * callbacks hide the progress dialog, show alerts, and update local state or run the caller's
 * Runnable. The attached mix is loaded lazily by loadMix, and hasChoices, isChoicesClearable and
 * getReportItems give false or empty results until it is set. Static helpers parse content lists
 * and fetch a single content, and a comparator orders tasks by expiry.
 */
package torsalor.noza.column.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.Column;
import torsalor.noza.column.medal.Medal;
import torsalor.up.doc.Comment;
import torsalor.up.doc.Doc;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.file.LogList;

public class Content extends Doc {

	public static final int MODE_NEW = 0;
	public static final int MODE_MY = 2;
	public static final int MODE_PENDING = 3;
	public static final int MODE_DENYED = 4;
	public static final int MODE_PRIVATE = 5;
	public static final int MODE_SCOPE = 6;

	/**
	 * Endpoint templates. Every use replaces the word "domain" with columnDomain first, so each
	 * request goes to the host that serves this content's column.
	 */
	public final static String URL_LIST = "http://domain.columns.example/content/content_list.php";
	public final static String URL_SCOPES = "http://domain.columns.example/content/content_scopes.php";
	public final static String URL_ADD = "http://domain.columns.example/content/content_add.php";
	private final static String URL_REMOVE = "http://domain.columns.example/content/content_remove.php";
	public final static String URL_REMOVE_ALL = "http://domain.columns.example/content/content_remove_all.php";
	public final static String URL_PENDINGTASKS = "http://domain.columns.example/content/task_pendings.php";
	public static final String URL_PENDINGNUMBER = "http://domain.columns.example/number.php";
	private final static String URL_GET = "http://domain.columns.example/content/content_get.php";
	private final static String URL_SETUP = "http://domain.columns.example/content/content_setup.php";

	private final static String URL_COMMENT_ADD = "http://domain.columns.example/content/comment_add.php";
	private final static String URL_COMMENT_REMOVE = "http://domain.columns.example/content/comment_remove.php";
	private final static String URL_COMMENTS_LIST = "http://domain.columns.example/content/comment_list.php";

	public final static String URL_SINGLECHOICES = "http://domain.columns.example/content/singlechoices.php";
	private final static String URL_SINGLECHOICE_ADD = "http://domain.columns.example/content/singlechoice_add.php";
	public final static String URL_SINGLECHOICE_USERS = "http://domain.columns.example/content/singlechoice_users.php";
	private final static String URL_SINGLECHOICE_CLEAR = "http://domain.columns.example/content/singlechoice_clear.php";
	private final static String URL_SINGLECHOICE_MY = "http://domain.columns.example/content/singlechoice_my.php";

	private final static String URL_ALARMACTIONS = "http://domain.columns.example/content/alarmactions.php";
	public final static String URL_ALARMACTION_ADD = "http://domain.columns.example/content/alarmaction_add.php";
	public final static String URL_ALARMACTION_USERS = "http://domain.columns.example/content/alarmaction_users.php";
	public final static String URL_ALARMACTION_REPORT = "http://domain.columns.example/content/alarmaction_report.php";
	public final static String URL_ALARMACTION_REPORT_POLYLINE = "http://domain.columns.example/content/alarmaction_report_polyline.php";
	public final static String URL_ALARMACTION_REPORT_POLYLINE_SIMPLE = "http://domain.columns.example/content/alarmaction_report_polyline_simple.php";
	public final static String URL_ALARMACTION_USERS_MEMORY = "http://domain.columns.example/content/alarmaction_users_memory.php";
	private final static String URL_ALARMACTION_MY = "http://domain.columns.example/content/alarmaction_my.php";
	public final static String URL_ALARMACTION_BYITEM = "http://domain.columns.example/content/alarmaction_by_item.php";
	public final static String URL_ALARMACTION_EXPORT = "http://domain.columns.example/content/alarmaction_export.php";
	public final static String URL_ALARMACTION_COMMENT_ADD = "http://domain.columns.example/content/alarmaction_comment_add.php";
	public final static String URL_ALARMACTION_COMMENT_REMOVE = "http://domain.columns.example/content/alarmaction_comment_remove.php";
	public final static String URL_ALARMACTION_COMMENT_LIST = "http://domain.columns.example/content/alarmaction_comment_list.php";

	/**
	 * getWebUrl appends the column id, the content id and the viewing user's id to this base, each
	 * separated by a slash.
	 */
	private final static String URL_WEB = "http://domain.columns.example/c/";

	/**
	 * Values of the type field. Most checks compare them case-insensitively, but getAppUrl uses
	 * exact equals.
	 */
	public final static String TYPE_DOCUMENT = "document";
	public final static String TYPE_ACTIVITY = "activity";
	public final static String TYPE_TASK = "task";

	/**
	 * Prefixes for in-app links; getAppUrl builds prefix + columnDomain/columnId/contentId.
	 */
	public final static String SHORTCUT_DOCUMENT = "document:";
	public final static String SHORTCUT_ACTIVITY = "activity:";
	public final static String SHORTCUT_TASK = "task:";
	public final static String SHORTCUT_TASK_WITHDRAW = "taskwithdraw:";

	public final static String URL_TASK_CANCEL = "http://domain.columns.example/content/task_cancel.php";

	/**
	 * Filled by the constructor from the parsed line. start and expire hold date text that gets a
	 * time of day appended before Utils.string2Timestamp parses it, and a null or blank value
	 * counts as no bound in hasStarted and hasExpired.
	 */
	public String columnId = null;
	private String columnUserId = null;
	public String columnDomain = null;
	private String type = null;
	public String mixUrl = null;
	private String mixTitle = null;
	private String mixSummary = null;
	private String mixIcon = null;
	public String scope = "";
	public String start = "";
	public String expire = "";
	/**
	 * Stays true unless the line carries unread=false in any letter case, so a missing key reads
	 * as unread.
	 */
	public boolean unread = true;

	/**
	 * Splits input on ";" into pairs and on "=" into key and value. For example
	 * "id=7;column_id=3;unread=false;" sets id "7", columnId "3" and unread false, and absent keys
	 * fall back to the getInt defaults or to whatever a null lookup yields. A null input or a null
	 * map leaves every field at its default. An exception partway through keeps the fields
	 * assigned so far, so callers detect a bad line by getId() being null.
	 */
	public Content(User user, String input) {
		super(user);
		if (input == null) return;
		final HashMap<String, String> map = Utils.string2map(input, ";", "=", false);
		if (map == null) return;
		try {
			id = map.get("id");
			userId = map.get("user_id");
			userDomain = map.get("user_domain");
			// A missing user_sex becomes 2 and a missing disabled becomes DISABLE_APPROVED. Any
			// nonzero is_private means private.
			userSex = Utils.getInt(map.get("user_sex"), 2);
			createDate = map.get("create_date");
			isPrivate = (Utils.getInt(map.get("is_private"), 0) == 0) ? false : true;
			priority = Utils.getInt(map.get("priority"), 0);
			disabled = Utils.getInt(map.get("disabled"), DISABLE_APPROVED);
			// Free-text fields are decoded here because toString encodes them. Ids, domains and
			// type are stored as sent.
			denyReason = Encode.decode(map.get("deny_reason"));
			columnId = map.get("column_id");
			columnDomain = map.get("column_domain");
			columnUserId = map.get("column_user_id");
			type = map.get("type");
			mixUrl = Encode.decode(map.get("mix_url"));
			mixTitle = Encode.decode(map.get("mix_title"));
			mixSummary = Encode.decode(map.get("mix_summary"));
			mixIcon = Encode.decode(map.get("mix_icon"));
			scope = Encode.decode(map.get("scope"));
			start = Encode.decode(map.get("start"));
			expire = Encode.decode(map.get("expire"));
			unread = (!"false".equalsIgnoreCase(map.get("unread")));
		} catch (Exception e) {}
	}

	/**
	 * Writes the same keys the constructor reads and encodes the same fields it decodes, so the
	 * output can be fed back into new Content(user, text).
	 */
	@Override
	public String toString() {
		String rtn = "";
		rtn += "id=" + id + ";";
		rtn += "user_id=" + userId + ";";
		rtn += "user_domain=" + userDomain + ";";
		rtn += "user_sex=" + userSex + ";";
		rtn += "create_date=" + createDate + ";";
		rtn += "is_private=" + (isPrivate ? 1 : 0) + ";";
		rtn += "priority=" + priority + ";";
		rtn += "disabled=" + disabled + ";";
		rtn += "deny_reason=" + Encode.encode(denyReason) + ";";
		rtn += "column_id=" + columnId + ";";
		rtn += "column_domain=" + columnDomain + ";";
		rtn += "column_user_id=" + columnUserId + ";";
		rtn += "type=" + type + ";";
		rtn += "mix_url=" + Encode.encode(mixUrl) + ";";
		rtn += "mix_title=" + Encode.encode(mixTitle) + ";";
		rtn += "mix_summary=" + Encode.encode(mixSummary) + ";";
		rtn += "mix_icon=" + Encode.encode(mixIcon) + ";";
		rtn += "scope=" + Encode.encode(scope) + ";";
		rtn += "start=" + Encode.encode(start) + ";";
		rtn += "expire=" + Encode.encode(expire) + ";";
		rtn += "unread=" + (unread ? "true" : "false") + ";";
		return rtn;
	}

	/**
	 * A start date counts from 00:00:00 of that day and an expire date runs through 23:59:59 of
	 * its day, so content stays live for the whole expire date.
	 */
	public long getStart() {
		return Utils.string2Timestamp(start + " 00:00:00");
	}

	public long getExpire() {
		return Utils.string2Timestamp(expire + " 23:59:59");
	}

	/**
	 * A null or blank start returns false, so getHint marks such a task as early.
	 */
	public boolean hasStarted() {
		if (start == null) return false;
		if (start.trim().length() == 0) return false;
		return (Utils.string2Timestamp(start + " 00:00:00") < System.currentTimeMillis());
	}

	/**
	 * A null or blank expire never expires, so such content always sorts with the unexpired ones
	 * in CompratorForTask.
	 */
	public boolean hasExpired() {
		if (expire == null) return false;
		if (expire.trim().length() == 0) return false;
		return (Utils.string2Timestamp(expire + " 23:59:59") < System.currentTimeMillis());
	}

	/**
	 * True only for single-day content whose date text equals today's Utils.getStandardDate text.
	 * The comparison is textual, so start and expire must use that same format to ever match.
	 */
	public boolean isToday() {
		boolean result = false;
		if (expire != null && start != null && expire.equalsIgnoreCase(start)) {
			long curr = System.currentTimeMillis();
			String today = Utils.getStandardDate(curr);
			result = today.equalsIgnoreCase(expire);
		}
		return result;
	}

	/**
	 * Two contents are equal only when both id and columnId match and are non-null in the
	 * argument. remove and taskCache.remove rely on this to find the instance.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof Content) {
			Content c = (Content)obj;
			if (c.id != null && c.id.equals(id) && c.columnId != null && c.columnId.equals(columnId)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Managing is allowed for users with the global canManage flag or for the owner of the column
	 * that holds this content.
	 */
	@Override
	public boolean canManage() {
		return (user.canManage || user.id.equalsIgnoreCase(columnUserId));
	}

	/**
	 * When mix is already set, onReady runs at once on the caller's thread. Otherwise a background
	 * thread loads it, and a web-logon page returned as the error opens the logon window. onReady
	 * is then posted to the UI thread even if loading failed, so mix may still be null there.
	 * user.context must be an Activity for the cast.
	 */
	@Override
	public void loadMix(final Runnable onReady) {
		if (mix != null) {
			if (onReady != null) onReady.run();
		} else {
			new Thread() {
				@Override
				public void run() {
					silentLoadMix(new Utils.StringRunnable() {
						@Override
						public void run(String error) {
							if (error != null && Network.isWebLogonPage(error)) {
								Network.popupWebLogonWindow(user.context);
							}
						}
					});
					if (onReady != null) ((Activity)user.context).runOnUiThread(onReady);
				}
			}.start();
		}
	}

	/**
	 * Blocks the calling thread while Mix loads, and overwrites mix with whatever it returns.
	 */
	public void silentLoadMix(final Utils.StringRunnable onError) {
		mix = Mix.silentLoadMix(user, mixUrl, onError);
	}

	@Override
	public boolean isCached() {
		return Mix.isCached(user, mixUrl);
	}

	@Override
	public void approve(Runnable onRefresh) {
	}

	@Override
	public void deny(Runnable onRefresh) {
	}

	/**
	 * Prompts with the current priority as the default. Non-numeric input becomes -1, and any
	 * value that differs from the current one is clamped to 0..100 before sending. For example
	 * "250" becomes 100 and "abc" becomes 0. The local priority changes only after the server call
	 * succeeds.
	 */
	@Override
	public void setPriority(final Runnable onRefresh) {
		new Prompt(user.context, user.context.getString(R.string.hint_priority), null, String.valueOf(priority), InputType.TYPE_CLASS_NUMBER, true, false, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				int newPriority = Utils.getInt(input, -1);
				if (newPriority != priority) {
					if (newPriority < 0) newPriority = 0;
					if (newPriority > 100) newPriority = 100;
					final int thePriority = newPriority;
					String url = URL_SETUP.replace("domain", columnDomain);
					url += "?" + user.getUrlArgu();
					url += "&column_id=" + columnId;
					url += "&content_id=" + id;
					url += "&mode=setpriority";
					url += "&priority=" + thePriority;
					Network.exec(user, url, new Runnable() {
						@Override
						public void run() {
							priority = thePriority;
							if (onRefresh != null) onRefresh.run();
						}
					});
				}
			}
		});
	}

	/**
	 * Removes this content on the server and, on success, drops it from docs through equals, which
	 * matches on id and columnId.
	 */
	@Override
	public void remove(final ArrayList<Doc> docs, final Runnable onRefresh) {
		String url = URL_REMOVE.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				if (docs != null) docs.remove(Content.this);
				if (onRefresh != null) onRefresh.run();
			}
		});
	}

	@Override
	public void addLabel(String label, Utils.StringListRunnable onReady) {
	}

	@Override
	public void removeLabel(String label, Utils.StringListRunnable onReady) {
	}

	@Override
	public void retrieveLabels(Utils.StringListRunnable onReady) {
	}

	@Override
	public void retrieveRecommends(Doc.OnDocsReady onReady) {
	}

	/**
	 * commentType stays -1 when the viewer owns the content. Otherwise it is -2 for a new comment
	 * and -3 for a reply, and a reply's text is built by replyComment.getReplyStr. The comment
	 * goes in the POST body while the location and ids travel in the query string.
	 */
	@Override
	public void submitComment(final Comment replyComment, final String newInput, final Runnable onSubmit) {
		int commentType = -1;
		String comment = "";
		if (replyComment == null) {
			if (!user.id.equalsIgnoreCase(userId)) commentType = -2;
			comment = newInput;
		} else {
			if (!user.id.equalsIgnoreCase(userId)) commentType = -3;
			comment = replyComment.getReplyStr(newInput);
		}

		String url = URL_COMMENT_ADD.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&user_country=" + Encode.encode(user.profile.country);
		url += "&user_province=" + Encode.encode(user.profile.province);
		url += "&user_city=" + Encode.encode(user.profile.city);
		url += "&user_district=" + Encode.encode(user.profile.district);
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		url += "&comment_type=" + commentType;
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("comment", Encode.encode(comment));

		// The log callback and the progress listener hide the dialog and toast. The listener acts
		// only when it reports an error.
		Uploader uploader = new Uploader(user.context, new LogList.OnLog() {
			@Override
			public void run(Context context, int mode, String info) {
				Progress.hide(user.context);
				Alert.toast(user.context, info);
			}
		}, new Uploader.UploaderProgressListener() {
			@Override
			public void run(Context context, final long filesSize, final long totalSize, final int filesLength, final int fileIndex, final String fileName, final long fileSize, final long fileLoadedSize, final String error) {
				if (error != null) {
					Progress.hide(user.context);
					Alert.toast(user.context, error);
				}
			}
		}, new Utils.StringRunnable() {
			// The server answer is classified by prefix: "Error:" toasts the rest, "Alert:" shows
			// it as a dialog, "_OK_" runs onSubmit on the UI thread, and anything else, including
			// null, is toasted.
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				if (rtn == null) {
					Alert.toast(user.context, "Return null.");
				} else if (rtn.startsWith("Error:")) {
					Alert.toast(user.context, rtn.substring("Error:".length()));
				} else if (rtn.startsWith("Alert:")) {
					Alert.alert(user.context, rtn.substring("Alert:".length()));
				} else if (rtn.startsWith("_OK_")) {
					if (onSubmit != null) ((Activity)user.context).runOnUiThread(onSubmit);
				} else {
					Alert.toast(user.context, rtn);
				}
			}
		});
		// The dialog is shown before the upload starts so that each callback path can hide it.
		Progress.show(user.context, user.context.getString(R.string.waiting));
		uploader.start(post, null, url, null, true);
	}

	/**
	 * Deletes by comment id. onRemove runs only on success, and the caller has to drop the comment
	 * from any displayed list.
	 */
	@Override
	public void removeComment(final Comment comment, final Runnable onRemove) {
		String url = URL_COMMENT_REMOVE.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		url += "&comment_id=" + comment.getId();

		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				if (onRemove != null) onRemove.run();
			}
		});
	}

	/**
	 * Unlike the other requests this URL carries no user arguments, only the column and content
	 * ids.
	 */
	@Override
	public String getCommentsLoadUrl() {
		String url = URL_COMMENTS_LIST.replace("domain", columnDomain);
		url += "?column_id=" + columnId;
		url += "&content_id=" + id;
		return url;
	}

	/**
	 * Each line is parsed as a ContentComment, and lines that yield no id are skipped. An empty
	 * list returns an empty result.
	 */
	@Override
	public ArrayList<Comment> parseCommentLines(ArrayList<String> lines) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		if (lines.size() > 0) {
			for (int i = 0; i < lines.size(); i++) {
				Comment comment = new ContentComment().parse(lines.get(i));
				if (comment.getId() != null) comments.add(comment);
			}
		} else {
			return comments;
		}
		return comments;
	}

	/**
	 * Looks only in the local cache: first the cached thumbnail of mixIcon, then the cached full
	 * image, and otherwise the app's favicon resource. Errors such as OutOfMemoryError from
	 * decoding are caught along with exceptions, logged, and fall through to the favicon.
	 */
	@Override
	public Bitmap getShareIcon() {
		if (mixIcon != null && mixIcon.trim().length() > 0) {
			try {
				final String thumbnail = Url.getThumbnailPath(user, mixIcon);
				final String thumbnailCache = Utils.getCachePath(thumbnail, user.id);
				final File thumbnailFile = new File(Uri.parse(thumbnailCache).getPath());
				if (thumbnailFile.exists() && thumbnailFile.isFile()) {
					return BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
				} else {
					final String picCache = Utils.getCachePath(mixIcon, user.id);
					final File picFile = new File(Uri.parse(picCache).getPath());
					if (picFile.exists() && picFile.isFile()) {
						return BitmapFactory.decodeFile(picFile.getAbsolutePath());
					}
				}
			} catch (Error e) {
				LogList.log("getShareIcon", e);
			} catch (Exception e) {
				LogList.log("getShareIcon", e);
			}
		}
		return BitmapFactory.decodeResource(user.context.getResources(), R.drawable.favicon);
	}

	/**
	 * A mix thumbnail wins when the mix is loaded and has one. Next comes mixIcon, then a built-in
	 * resource chosen by type, with the favicon for unknown or null types.
	 */
	@Override
	public String getFavoriteIcon() {
		String icon = null;
		if (mix != null) {
			icon = mix.getIconThumbnail(user);
			if (icon != null) return icon;
		}
		if (mixIcon != null && mixIcon.trim().length() > 0) {
			icon = mixIcon;
		} else if (TYPE_DOCUMENT.equalsIgnoreCase(type)) {
			icon = "resource://file_document";
		} else if (TYPE_ACTIVITY.equalsIgnoreCase(type)) {
			icon = "resource://file_activity";
		} else if (TYPE_TASK.equalsIgnoreCase(type)) {
			icon = "resource://file_task";
		} else {
			icon = "resource://file_favicon";
		}
		return icon;
	}

	/**
	 * Falls back to the summary when the title is null or blank. The summary itself may be null.
	 */
	@Override
	public String getTitleOrSummary() {
		return ((mixTitle != null && mixTitle.trim().length() != 0) ? mixTitle : mixSummary);
	}

	@Override
	public String getSummary() {
		return mixSummary;
	}

	/**
	 * For example type "activity", domain d, column 3 and id 7 give "activity:d/3/7". Any type
	 * other than exact "activity" or "task", including null, gets the document prefix.
	 */
	@Override
	public String getAppUrl() {
		return TYPE_ACTIVITY.equals(type) ? (SHORTCUT_ACTIVITY + columnDomain + "/" + columnId + "/" + id) : (TYPE_TASK.equals(type) ? (SHORTCUT_TASK + columnDomain + "/" + columnId + "/" + id) : (SHORTCUT_DOCUMENT + columnDomain + "/" + columnId + "/" + id));
	}

	@Override
	public String getWebUrl() {
		String url = URL_WEB.replace("domain", columnDomain);
		url += columnId + "/";
		url += id + "/";
		url += user.id;
		return url;
	}

	/**
	 * Returns null for anything but tasks. A task gets a bracketed label, then its single date or
	 * its start ~ expire range, then a bold status. "Early" is checked first, so the late marker
	 * appears only for tasks that have started.
	 */
	@Override
	public String getHint() {
		String hint = null;
		if (TYPE_TASK.equalsIgnoreCase(type)) {
			String pre = user.context.getString(R.string.app_name) + user.context.getString(R.string.dates);
			hint = user.context.getString(R.string.left_) + pre + user.context.getString(R.string.right_);
			if (start != null && expire != null) {
				if (start.trim().equals(expire.trim())) {
					hint += Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(start + " 00:00:00"));
				} else {
					hint += Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(start + " 00:00:00"));
					hint += " ~ " + Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(expire + " 23:59:59"));
				}
				if (!this.hasStarted()) hint += " <B>" + user.context.getString(R.string.task_status_early) + "</B>";
				else if (this.hasExpired())	hint += " <B>" + user.context.getString(R.string.task_status_late) + "</B>";
			}
		}
		return hint;
	}

	/**
	 * choice must be a valid index into item.options, since that option's score is sent as
	 * choice_limit. A failed request toasts the message or shows error_send. A result starting
	 * with "_OK_" runs onSubmit on the UI thread, and any other result is toasted.
	 */
	@Override
	public void submitChoice(ItemSingleChoice item, int choice, String data, boolean showProgress, final Runnable onSubmit) {
		final Option option = item.options.get(choice);
		String url = URL_SINGLECHOICE_ADD.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&user_country=" + Encode.encode(user.profile.country);
		url += "&user_province=" + Encode.encode(user.profile.province);
		url += "&user_city=" + Encode.encode(user.profile.city);
		url += "&user_district=" + Encode.encode(user.profile.district);
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		url += "&choice_limit=" + option.score;
		url += "&choice=" + choice;
		url += "&data=" + Encode.encode(data);
		url += "&mix_item=" + (item == null ? "" : (item.getId() == null ? "" : item.getId()));

		if (showProgress) Progress.show(user.context, user.context.getString(R.string.waiting));
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				Progress.hide(user.context);
				if (input != null) {
					Alert.toast(user.context, input);
				} else {
					Alert.alert(user.context, R.string.error_send);
				}
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				if (rtn != null && rtn.startsWith("_OK_")) {
					if (onSubmit != null) ((Activity)user.context).runOnUiThread(onSubmit);
				} else {
					Alert.toast(user.context, rtn);
				}
			}
		});
	}

	/**
	 * Adds mode=sync and hands off to the Doc overload that performs the request and stores the
	 * choices.
	 */
	@Override
	public void retrieveChoices(Runnable onReady) {
		String url = URL_SINGLECHOICES.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		url += "&mode=sync";
		retrieveChoices(url, onReady);
	}

	@Override
	public void retrieveMyChoices(Runnable onReady) {
		String url = URL_SINGLECHOICE_MY.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		retrieveMyChoices(url, onReady);
	}

	/**
	 * False until the mix is loaded and declares at least one single-choice item.
	 */
	@Override
	public boolean hasChoices() {
		return (mix != null && mix.getNumber("singlechoice") > 0);
	}

	/**
	 * Clearing needs a document-type content, a loaded mix with single-choice items that allows
	 * clearing, and at least one of the user's own choices, which retrieveMyChoices fills.
	 */
	@Override
	public boolean isChoicesClearable() {
		return (TYPE_DOCUMENT.equalsIgnoreCase(type) && mix != null && mix.getNumber("singlechoice") != 0 && mix.allowClearChoices && myChoices.size() > 0);
	}

	@Override
	public void clearChoices(final Runnable onReady) {
		String url = URL_SINGLECHOICE_CLEAR.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				if (onReady != null) onReady.run();
			}
		});
	}

	/**
	 * A blank scope admits everyone. A scope containing "[label:" has that prefix and its last
	 * character removed, so "[label:team]" checks the label "team". Any other scope is a list of
	 * bracketed user ids, so "[12][34]" admits user 34. The parameter shadows the user field.
	 */
	public boolean isInScope(User user) {
		boolean inScope = true;
		if (scope == null || scope.trim().length() == 0) {
			inScope = true;
		} else if (scope.contains("[label:")) {
			String label = scope.substring("[label:".length());
			label = label.substring(0, label.length() - 1);
			inScope = user.containsLabel(label);
		} else {
			inScope = (scope.contains("[" + user.id + "]"));
		}
		return inScope;
	}

	/**
	 * choiceText and choiceLimit come from the chosen option only for ItemButtons with a
	 * non-negative choice, and stay empty and 0 otherwise. Column metadata, the content title and
	 * the dates travel with the action so the server can record them.
	 */
	public void submitAction(Item item, int choice, String data, Column column, final boolean showProgress, final Runnable onSubmit, final Comment.OnCommentReady onLastChoiceReady, final Medal.OnMedalReady onMedalReady) {
		String choiceText = "";
		int choiceLimit = 0;
		if (item instanceof ItemButtons && choice >= 0) {
			ItemButtons button = (ItemButtons)item;
			Option option = button.options.get(choice);
			if (option != null) {
				choiceText = option.text;
				choiceLimit = option.score;
			}
		}
		String url = URL_ALARMACTION_ADD.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&user_country=" + Encode.encode(user.profile.country);
		url += "&user_province=" + Encode.encode(user.profile.province);
		url += "&user_city=" + Encode.encode(user.profile.city);
		url += "&user_district=" + Encode.encode(user.profile.district);
		url += "&column_id=" + columnId;
		url += "&column_name=" + Encode.encode(column.name);
		url += "&column_icon=" + Encode.encode(column.icon);
		url += "&column_type=" + Encode.encode(column.type);
		url += "&column_action_to_chat=" + column.action_to_chat;
		url += "&column_record_secret=" + column.record_secret;
		url += "&content_id=" + id;
		url += "&content_title=" + Encode.encode(getTitleOrSummary());
		url += "&content_start=" + Encode.encode(start);
		url += "&content_expire=" + Encode.encode(expire);
		url += "&choice_limit=" + choiceLimit;
		url += "&choice=" + choice;
		url += "&choice_text=" + Encode.encode(choiceText);
		url += "&data=" + Encode.encode(data);
		url += "&mix_item=" + (item == null ? "" : (item.getId() == null ? "" : item.getId()));
		url += "&mix_item_type=" + (item == null ? "" : item.getType());

		if (showProgress) Progress.show(user.context, user.context.getString(R.string.waiting));
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				Progress.hide(user.context);
				if (input == null) {
					Alert.alert(user.context, R.string.error_send);
				} else {
					Alert.alert(user.context, input);
				}
			}
		}, new Utils.StringRunnable() {
			// On "_OK_", onSubmit is posted to the UI thread first. Any text after the prefix is
			// decoded: a medal goes to onMedalReady only when showProgress is true, and otherwise
			// the text is parsed as a comment for onLastChoiceReady. These two callbacks are
			// called directly, not through runOnUiThread.
			@Override
			public void run(final String rtn) {
				Progress.hide(user.context);
				if (rtn != null && rtn.startsWith("_OK_")) {
					if (onSubmit != null) ((Activity)user.context).runOnUiThread(onSubmit);
					if (rtn.length() > "_OK_".length()) {
						final String decoded = Encode.decode(rtn.substring("_OK_".length()));
						if (Medal.isMedal(decoded) && onMedalReady != null && showProgress) {
							final Medal medal = new Medal(decoded);
							if (medal.id != null) onMedalReady.run(medal);
						} else if (onLastChoiceReady != null) {
							final Comment comment = new ContentComment().parse(decoded);
							if (comment.getId() != null) onLastChoiceReady.run(comment);
						}
					}
				} else {
					Alert.toast(user.context, rtn);
				}
			}
		});
	}

	/**
	 * Adds mode=sync and hands off to the Doc overload that fetches and stores the actions.
	 */
	public void retrieveActions(Runnable onReady) {
		String url = URL_ALARMACTIONS.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		url += "&mode=sync";
		retrieveActions(url, onReady);
	}

	public void retrieveMyActions(Runnable onReady) {
		String url = URL_ALARMACTION_MY.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		retrieveMyActions(url, onReady);
	}

	/**
	 * Expects a comma-separated list of user ids, trimmed into a list, and a null or blank answer
	 * gives an empty list. On a network error only a toast appears and onReady is never called.
	 */
	@Override
	public void retrieveVoteUserIds(final Utils.StringListRunnable onReady) {
		String url = URL_SINGLECHOICE_USERS.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				Progress.hide(user.context);
				Alert.toast(user.context, input);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				Progress.hide(user.context);
				ArrayList<String> rtn = new ArrayList<String>();
				if (input == null || input.trim().length() == 0) {
					onReady.run(rtn);
					return;
				}
				final String[] arr = input.split(",");
				for (int i = 0; i < arr.length; i++) {
					final String tmp = arr[i];
					if (tmp != null) rtn.add(tmp.trim());
				}
				onReady.run(rtn);
			}
		});
	}

	/**
	 * Same parsing as retrieveVoteUserIds, but limited to one mix item, and onlyid=true asks for
	 * ids only. Errors likewise skip onReady.
	 */
	public void retrieveActionUserIds(String itemId, final Utils.StringListRunnable onReady) {
		String url = URL_ALARMACTION_USERS.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + id;
		url += "&mixitem=" + itemId;
		url += "&onlyid=true";
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				Progress.hide(user.context);
				Alert.toast(user.context, input);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				Progress.hide(user.context);
				ArrayList<String> rtn = new ArrayList<String>();
				if (input == null || input.trim().length() == 0) {
					onReady.run(rtn);
					return;
				}
				final String[] arr = input.split(",");
				for (int i = 0; i < arr.length; i++) {
					final String tmp = arr[i];
					if (tmp != null) rtn.add(tmp.trim());
				}
				onReady.run(rtn);
			}
		});
	}

	/**
	 * Builds one line per alarm item, then per buttons item, that has an id. Each line is "\r\n" +
	 * contentId/itemId/itemType/title/start/expire with the text fields encoded, so a non-empty
	 * result starts with a line break. It returns "" when the mix is not loaded. The casts assume
	 * getItems returns those item classes.
	 */
	public String getReportItems() {
		if (mix == null) return "";
		String rtn = "";
		ArrayList<Item> alarms = mix.getItems("alarm");
		for (int i = 0; i < alarms.size(); i++) {
			ItemAlarm alarm = (ItemAlarm)alarms.get(i);
			if (alarm.getId() != null) rtn += "\r\n" + getId() + "/" + alarm.getId() + "/" + alarm.getType() + "/" + Encode.encode(getTitleOrSummary()) + "/" + Encode.encode(start) + "/" + Encode.encode(expire);
		}
		ArrayList<Item> buttons = mix.getItems("buttons");
		for (int i = 0; i < buttons.size(); i++) {
			ItemButtons button = (ItemButtons)buttons.get(i);
			if (button.getId() != null) rtn += "\r\n" + getId() + "/" + button.getId() + "/" + button.getType() + "/" + Encode.encode(getTitleOrSummary()) + "/" + Encode.encode(start) + "/" + Encode.encode(expire);
		}
		return rtn;
	}

	/**
	 * Needs the column in user.columnCache for its icon, and stops with a toast if it is missing.
	 * The report items list every alarm and button item of this task for the server.
	 */
	public void cancel(final Runnable onCancel) {
		Column column = user.columnCache.findById(columnId);
		if (column == null) {
			Alert.toast(user.context, "The column is not found.");
			return;
		}

		Progress.show(user.context, user.context.getString(R.string.waiting));
		String url = URL_TASK_CANCEL.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&user_country=" + Encode.encode(user.profile.country);
		url += "&user_province=" + Encode.encode(user.profile.province);
		url += "&user_city=" + Encode.encode(user.profile.city);
		url += "&user_district=" + Encode.encode(user.profile.district);
		url += "&column_id=" + columnId;
		url += "&column_icon=" + Encode.encode(column == null ? "" : column.icon);
		url += "&alarms=" + Encode.encode(getReportItems());
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				if (rtn == null) {
					Alert.alert(user.context, R.string.error_send);
				} else {
					Alert.alert(user.context, rtn);
				}
			}
		}, new Utils.StringRunnable() {
			// Only an exact "_OK_" counts as success. Then this content leaves user.taskCache and
			// onCancel runs, while any other text is shown as an alert.
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				if (rtn == null) {
					Alert.alert(user.context, R.string.error_send);
				} else if (!rtn.equals("_OK_")) {
					Alert.alert(user.context, rtn);
				} else {
					user.taskCache.remove(Content.this);
					if (onCancel != null) onCancel.run();
				}
			}
		});
	}

	/**
	 * Uses the same date formatting as getHint but without the label or status. It returns "" for
	 * non-tasks or when a date is null.
	 */
	public String getTaskPeriod() {
		String hint = "";
		if (TYPE_TASK.equalsIgnoreCase(type)) {
			if (start != null && expire != null) {
				if (start.trim().equals(expire.trim())) {
					hint = Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(start + " 00:00:00"));
				} else {
					hint = Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(start + " 00:00:00"));
					hint += " ~ " + Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(expire + " 23:59:59"));
				}
			}
		}
		return hint;
	}

	public String getType() {
		return type;
	}

	/**
	 * Lines that produce no id are skipped. An exception toasts its message and parsing goes on
	 * with the next line.
	 */
	public static ArrayList<Doc> parseContentLines(User user, ArrayList<String> lines) {
		ArrayList<Doc> docs = new ArrayList<Doc>();
		for (int i = 0; i < lines.size(); i++) {
			try {
				final Content content = new Content(user, lines.get(i));
				if (content.getId() != null) {
					docs.add(content);
				}
			} catch (Exception e) {
				Alert.toast(user.context, "Exception:" + e.getLocalizedMessage());
			}
		}
		return docs;
	}

	/**
	 * Only the first returned line is used. An empty answer throws on get(0) and is caught and
	 * toasted, and a line without an id is toasted raw. onReady gets the content only after
	 * loadMix finishes, so its mix is already loaded unless loading failed.
	 */
	public static void retrieve(final User user, String columnId, String columnDomain, String contentId, final Doc.OnDocReady onReady) {
		String url = URL_GET.replace("domain", columnDomain);
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		url += "&content_id=" + contentId;
		Network.getLines(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String error) {
				Progress.hide(user.context);
				Alert.toast(user.context, error);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				try {
					final Content content = new Content(user, lines.get(0));
					Progress.hide(user.context);
					if (content.getId() == null || content.getId().trim().equals("")) {
						Alert.toast(user.context, "Rtn:" + lines.get(0));
						return;
					}
					content.loadMix(new Runnable() {
						@Override
						public void run() {
							if (onReady != null) onReady.run(content);
						}
					});
				} catch (Exception e) {
					Alert.toast(user.context, "Exception:" + e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * Sorts tasks using Collator, so dates are compared as text and order chronologically only
	 * when all use one fixed-width format.
	 */
	public static class CompratorForTask implements Comparator<Content> {
		private final Collator mCollator = Collator.getInstance();
		public CompratorForTask(final User user) {
		}
		@Override
		public boolean equals(Object obj) {
			return true;
		}
		// Expired tasks go last; otherwise by expire, then start, then newest creation first.
		@Override
		public int compare(Content i0, Content i1) {
			// Unexpired tasks come before expired ones. Within each group, expire is compared,
			// then start, then creation date with the operands swapped so newer comes first. Any
			// Error or Exception, such as a null date reaching Collator.compare, makes the pair
			// compare equal.
			int result = 1;
			try {
				if (i0.hasExpired() && !i1.hasExpired()) {
					result = 1;
				} else if (i1.hasExpired() && !i0.hasExpired()) {
					result = -1;
				} else {
					long diff = mCollator.compare(i0.expire, i1.expire);
					if (diff == 0) diff = mCollator.compare(i0.start, i1.start);
					if (diff == 0) diff = mCollator.compare(i1.getCreateDate(), i0.getCreateDate());
					if (diff > 0) {
						result = 1;
					} else if (diff == 0) {
						result = 0;
					} else {
						result = -1;
					}
				}
			} catch (Error e) {
				result = 0;
			} catch (Exception e) {
				result = 0;
			}
			return result;
		}
	}

}
