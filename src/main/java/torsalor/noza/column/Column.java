/*
 * Holds one column, parsed from and saved back to a semicolon-separated key=value string, and
 * wraps the network actions that change it. The constructor decodes that string with
 * Utils.string2map and Encode.decode, and toString writes the same keys back. save and retrieve
 * keep the string in a per-user cache file, so retrieve can answer without a request. The current
 * user's follow record lives in myFollow; a record that belongs to someone else goes to taFollow.
 * The follow, phase, notice and manage actions send requests through Network and, in their success
 * callbacks, update these fields, the user's columnCache and taskCache, and refresh the main
 * layout.
 */
package torsalor.noza.column;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.content.Content;
import torsalor.noza.column.content.DocumentList;
import torsalor.noza.column.content.RecordPagerByColumn;
import torsalor.noza.column.content.RecordPagerByUserAndColumn;
import torsalor.noza.column.content.TaskList;
import torsalor.noza.wxapi.PayItem;
import torsalor.noza.wxapi.WXEntryActivity;
import torsalor.up.doc.Comment;
import torsalor.up.mix.Item;
import torsalor.up.mix.ItemLink;
import torsalor.up.mix.ItemLinkEditor;
import torsalor.up.sns.Friend;
import torsalor.up.sns.FriendList;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.chat.ChatContent;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.MenuList;

/**
 * Nearly every field is public and changed directly, both by callers and by the success callbacks
 * below. The final user supplies the context, user id and URL arguments that every request and
 * cache path in this class needs.
 */
public class Column {

	/**
	 * TYPE_NORMAL is the empty string, so isTypeNormal and the manage menu match a column whose
	 * type is "" but not one whose type is null, because equalsIgnoreCase(null) returns false.
	 */
	public static final String TYPE_NORMAL = "";
	public static final String TYPE_WORK = "work";
	public static final String TYPE_SELF = "self";
	public static final String TYPE_COACH = "coach";
	public static final String TYPE_FANS = "fans";
	public static final String TYPE_ORG = "org";

	public final User user;

	/**
	 * Java runs the field initializers declared below before this body, so any key missing from
	 * info leaves that field at its declared default. Free-text values pass through Encode.decode,
	 * while id, type, user_id and create_date are taken as they stand. Encoding text is what keeps
	 * a stray ";" or "=" inside a name from splitting the record in toString's output.
	 */
	public Column(User user, String info) {
		this.user = user;
		// If string2map gives null, the whole body is skipped and every field keeps its default,
		// including id == null. retrieveColumn and retrieve use that null id to reject an
		// unparsable reply.
		HashMap<String, String> map = Utils.string2map(info, ";", "=", false);
		if (map != null) {
			if (map.containsKey("id")) {
				id = map.get("id");
			}
			if (map.containsKey("domain")) {
				domain = Encode.decode(map.get("domain"));
			}
			if (map.containsKey("name")) {
				name = Encode.decode(map.get("name"));
			}
			if (map.containsKey("intro")) {
				intro = Encode.decode(map.get("intro"));
			}
			if (map.containsKey("mix")) {
				mix = Encode.decode(map.get("mix"));
			}
			if (map.containsKey("icon")) {
				icon = Encode.decode(map.get("icon"));
			}
			if (map.containsKey("type")) {
				type = map.get("type");
			}
			// Integers go through Utils.getInt with a fallback. action_to_chat falls back to 1,
			// the same as its field default, while the other counters and flags fall back to 0.
			if (map.containsKey("stop_join")) {
				stop_join = Utils.getInt(map.get("stop_join"), 0);
			}
			if (map.containsKey("need_approval")) {
				need_approval = Utils.getInt(map.get("need_approval"), 0);
			}
			if (map.containsKey("action_to_chat")) {
				action_to_chat = Utils.getInt(map.get("action_to_chat"), 1);
			}
			if (map.containsKey("record_secret")) {
				record_secret = Utils.getInt(map.get("record_secret"), 0);
			}
			if (map.containsKey("limit_sex")) {
				limit_sex = Encode.decode(map.get("limit_sex"));
			}
			if (map.containsKey("limit_province")) {
				limit_province = Encode.decode(map.get("limit_province"));
			}
			if (map.containsKey("limit_city")) {
				limit_city = Encode.decode(map.get("limit_city"));
			}
			if (map.containsKey("company")) {
				company = Encode.decode(map.get("company"));
			}
			if (map.containsKey("user_id")) {
				user_id = map.get("user_id");
			}
			if (map.containsKey("assistants")) {
				assistants = Encode.decode(map.get("assistants"));
			}
			if (map.containsKey("create_date")) {
				create_date = map.get("create_date");
			}
			if (map.containsKey("disabled")) {
				disabled = Utils.getInt(map.get("disabled"), 0);
			}
			if (map.containsKey("deny_reason")) {
				deny_reason = Encode.decode(map.get("deny_reason"));
			}
			if (map.containsKey("priority")) {
				priority = Utils.getInt(map.get("priority"), 0);
			}
			if (map.containsKey("notice_icon")) {
				notice_icon = Encode.decode(map.get("notice_icon"));
			}
			if (map.containsKey("notice_text")) {
				notice_text = Encode.decode(map.get("notice_text"));
			}
			if (map.containsKey("notice_url")) {
				notice_url = Encode.decode(map.get("notice_url"));
			}
			if (map.containsKey("phase_total")) {
				phase_total = Utils.getInt(map.get("phase_total"), 0);
			}
			if (map.containsKey("phase_price_total")) {
				// Prices and the discount limit are parsed as floats with fallback 0, and toString
				// writes them back with Java's float formatting.
				phase_price_total = Utils.getFloat(map.get("phase_price_total"), 0);
			}
			if (map.containsKey("current_phase_id")) {
				current_phase_id = Encode.decode(map.get("current_phase_id"));
			}
			if (map.containsKey("current_phase_price")) {
				current_phase_price = Utils.getFloat(map.get("current_phase_price"), 0);
			}
			if (map.containsKey("current_phase_discount_limit")) {
				current_phase_discount_limit = Utils.getFloat(map.get("current_phase_discount_limit"), 0);
			}
			if (map.containsKey("current_phase_start")) {
				current_phase_start = Encode.decode(map.get("current_phase_start"));
			}
			if (map.containsKey("current_phase_end")) {
				current_phase_end = Encode.decode(map.get("current_phase_end"));
			}
			if (map.containsKey("current_phase_intro")) {
				current_phase_intro = Encode.decode(map.get("current_phase_intro"));
			}
			if (map.containsKey("current_phase_mix")) {
				current_phase_mix = Encode.decode(map.get("current_phase_mix"));
			}
			// This must run after every current_phase_* key has been read, because
			// shouldResetPhase inspects those fields. When a priced phase has bad or out-of-range
			// dates, all current-phase fields are cleared and the discount limit returns to -1.
			// isPhaseReady then sees current_phase_id == null and treats the column as having no
			// phase to pay for.
			if (shouldResetPhase()) {
				current_phase_id = null;
				current_phase_price = 0;
				current_phase_discount_limit = -1;
				current_phase_start = null;
				current_phase_end = null;
				current_phase_intro = null;
				current_phase_mix = null;
			}
			if (map.containsKey("follow_number")) {
				follow_number = Utils.getInt(map.get("follow_number"), 0);
			}
			if (map.containsKey("follow_last")) {
				follow_last = Encode.decode(map.get("follow_last"));
			}
			if (map.containsKey("task_number")) {
				task_number = Utils.getInt(map.get("task_number"), 0);
			}
			if (map.containsKey("task_last")) {
				task_last = Encode.decode(map.get("task_last"));
			}
			if (map.containsKey("document_number")) {
				document_number = Utils.getInt(map.get("document_number"), 0);
			}
			if (map.containsKey("document_last")) {
				document_last = Encode.decode(map.get("document_last"));
			}
			if (map.containsKey("action_number")) {
				action_number = Utils.getInt(map.get("action_number"), 0);
			}
			if (map.containsKey("action_last")) {
				action_last = Encode.decode(map.get("action_last"));
			}
			if (map.containsKey("current_task_number")) {
				current_task_number = Utils.getInt(map.get("current_task_number"), 0);
			}
			if (map.containsKey("current_task_first")) {
				current_task_first = Utils.getInt(map.get("current_task_first"), 0);
			}
			if (map.containsKey("current_notice_number")) {
				current_notice_number = Utils.getInt(map.get("current_notice_number"), 0);
			}
			if (map.containsKey("current_message_unread")) {
				current_message_unread = Utils.getInt(map.get("current_message_unread"), 0);
			}
			if (map.containsKey("current_document_unread")) {
				current_document_unread = Utils.getInt(map.get("current_document_unread"), 0);
			}
			if (map.containsKey("current_follow_pending")) {
				current_follow_pending = Utils.getInt(map.get("current_follow_pending"), 0);
			}
			// Only the text "true", in any case, marks the column as followed. A follow_user_id
			// that differs from user.id means the record describes another user, so it goes to
			// taFollow. Otherwise, including when follow_user_id is absent, it becomes myFollow.
			// At most one of the two is set, and both are null when not followed. This comparison
			// needs user.id to be non-null.
			if (map.containsKey("is_followed") && "true".equalsIgnoreCase(map.get("is_followed"))) {
				// Example: user.id "42" and follow_user_id "17" puts the record in taFollow, so
				// isFollowed() stays false for the current user.
				if (map.containsKey("follow_user_id") && !user.id.equalsIgnoreCase(map.get("follow_user_id"))) {
					taFollow = new Follow();
					taFollow.parseStringFromColumnMap(map);
					myFollow = null;
				} else {
					myFollow = new Follow();
					myFollow.parseStringFromColumnMap(map);
					taFollow = null;
				}
			} else {
				myFollow = null;
				taFollow = null;
			}
		}
	}

	public String id = null;
	public String domain = null;
	public String name = null;
	public String intro = null;
	public String icon = null;
	public String mix = null;
	/**
	 * Display modes accepted by getStatus. It reads INFO_ALL, INFO_CREATE_MEMBER,
	 * INFO_CREATE_MEMBER_CARDLAST and INFO_CREATE_MEMBER_ACTIONNUMBER, and any other value,
	 * INFO_NONE included, yields an empty status.
	 */
	public static final int INFO_NONE = 0;
	public static final int INFO_ALL = 1;
	public static final int INFO_CREATE_MEMBER = 2;
	public static final int INFO_CREATE_MEMBER_CARDLAST = 3;
	public static final int INFO_CREATE_MEMBER_ACTIONNUMBER = 4;
	/**
	 * Any nonzero value stops joining (isStopJoin, getLimitation). toggleStopJoin flips it between
	 * 0 and 1.
	 */
	public int stop_join = 0;
	/**
	 * getLimitation shows the approval-required text only for exactly 1. Every other value shows
	 * the other approval text.
	 */
	public int need_approval = 0;
	public int action_to_chat = 1;
	/**
	 * Only the value 1 hides records, and isRecordSecret still lets the coach and assistants see
	 * them.
	 */
	public int record_secret = 0;
	/**
	 * Only the exact strings "[0][2][4][6]" and "[1][3][5][7]" are recognised by allowSex and
	 * getLimitation. Null or any other value imposes no limit.
	 */
	public String limit_sex = null;
	/**
	 * allowLocation and getLimitation check the province first; a blank province falls through to
	 * the city.
	 */
	public String limit_province = null;
	public String limit_city = null;
	public String company = null;// 所属企业
	public String type = null;
	/**
	 * The coach's user id. It is private, but getUserId exposes it, isCoach compares it
	 * case-insensitively, and purchasePhase and the follow requests send it as column_user.
	 */
	private String user_id = null;
	/**
	 * A string of bracketed ids, for example "[7][15]". isCoachOrAssistant searches it for "[" +
	 * userid + "]".
	 */
	public String assistants = null;
	public String create_date = null;
	/**
	 * The manage menu branches on 1, 0 and -1. disable and dismiss set -1, and dismiss then sets
	 * -2 on this object. share refuses any nonzero value, with a pending message for positive
	 * values and a denied one for negative values.
	 */
	public int disabled = 0;
	public String deny_reason = null;
	/**
	 * setPriority clamps this to 0..100 before sending it.
	 */
	public int priority = 0;
	public String notice_icon = null;
	public String notice_text = null;
	public String notice_url = null;
	public int phase_total = 0;
	public float phase_price_total = 0;
	public String current_phase_id = null;
	public float current_phase_price = 0;
	/**
	 * -1 is both the default and the value restored when shouldResetPhase clears the phase.
	 * purchasePhase sends it unchanged.
	 */
	public float current_phase_discount_limit = -1;
	public String current_phase_intro = null;
	public String current_phase_mix = null;
	public String current_phase_start = null;
	public String current_phase_end = null;
	public int follow_number = 0;
	public String follow_last = null;
	public int task_number = 0;
	public String task_last = null;
	public int document_number = 0;
	public String document_last = null;
	public int action_number = 0;
	public String action_last = null;
	/**
	 * myFollow is the signed-in user's follow record, and the isFollow* helpers, isPhaseReady and
	 * the phase purchase read it. taFollow holds a record parsed for another user.
	 */
	public Follow myFollow = null;
	public Follow taFollow = null;

	public String getUserId() {
		return user_id;
	}

	public boolean isCoach() {
		return isCoach(user.id);
	}

	public boolean isCoachOrAssistant() {
		return isCoachOrAssistant(user.id);
	}

	public boolean isCoach(String userid) {
		// Safe with a null userid. A null user_id also yields false, because
		// equalsIgnoreCase(null) is false.
		return userid != null && userid.equalsIgnoreCase(user_id);
	}

	public boolean isCoachOrAssistant(String userid) {
		// The brackets keep ids from matching inside longer ids. With assistants "[7][15]", userid
		// "15" finds "[15]" and returns true, while userid "5" looks for "[5]" and returns false.
		return (userid != null && userid.equalsIgnoreCase(user_id)) || (assistants != null && assistants.contains("[" + userid + "]"));
	}

	public int current_task_number = 0;
	/**
	 * Set by refreshTaskNumber to the first cached task's expire value, or 0 when there are none.
	 * The constructor reads it through Utils.getInt and widens the result to long.
	 */
	public long current_task_first = 0;
	public static final int MODE_OWNED = 0;
	public static final int MODE_FOLLOW = 1;
	public static final int MODE_NEW = 2;
	public static final int MODE_LABEL = 3;
	public static final int MODE_PENDING = 4;
	public static final int MODE_DENYED = 5;
	public static final int MODE_RECOMMEND = 6;
	public static final int MODE_HOT = 7;
	public static final int MODE_ORG = 8;
	public static final int MODE_COACH = 9;
	public static final int MODE_SELF = 10;
	public static final int MODE_WORK = 11;
	public static final int MODE_FANS = 12;
	public static final int MODE_ACTIVE = 13;
	public static final int MODE_COMPANY = 98;
	public static final int MODE_MANAGER = 99;
	/**
	 * refreshPending sets this to the sum of the three counters that follow.
	 */
	public int current_notice_number = 0;
	public int current_message_unread = 0;
	public int current_document_unread = 0;
	public int current_follow_pending = 0;

	/**
	 * Because the comparison runs constant-first, a null type returns false from each of these
	 * checks rather than throwing.
	 */
	public boolean isTypeNormal() {
		return TYPE_NORMAL.equalsIgnoreCase(type);
	}

	public boolean isTypeWork() {
		return TYPE_WORK.equalsIgnoreCase(type);
	}

	public boolean isTypeFans() {
		return TYPE_FANS.equalsIgnoreCase(type);
	}

	public boolean isTypeSelf() {
		return TYPE_SELF.equalsIgnoreCase(type);
	}

	/**
	 * Any follow record counts here, whatever its status. isFollowOk, isFollowBlack and
	 * isFollowPending narrow it by status.
	 */
	public boolean isFollowed() {
		return myFollow != null;
	}

	public boolean isFollowOk() {
		return myFollow != null && myFollow.isOk();
	}

	public boolean isFollowBlack() {
		return myFollow != null && myFollow.isBlack();
	}

	public boolean isFollowPending() {
		return myFollow != null && myFollow.isPending();
	}

	/**
	 * Without a follow record these return "" and 0 rather than null.
	 */
	public String getFollowDate() {
		return myFollow == null ? "" : myFollow.create_date;
	}

	public int getFollowPriority() {
		return myFollow == null ? 0 : myFollow.priority;
	}

	/**
	 * Silently ignored when there is no follow record, so this never creates one.
	 */
	public void setFollowPriority(int rating) {
		if (myFollow != null) {
			myFollow.priority = rating;
		}
	}

	/**
	 * A soft reference lets the runtime clear the cached bitmap under memory pressure, so a holder
	 * must expect get() to return null.
	 */
	public SoftReference<Bitmap> bitmap = null;

	/**
	 * Formats the current phase price through Utils.getPrice with the user's context.
	 */
	public String getCurrentPhasePriceStr() {
		return Utils.getPrice(user.context, current_phase_price);
	}

	public boolean isStopJoin() {
		return stop_join != 0;
	}

	/**
	 * Example: record_secret 1 returns false for the coach or an assistant and true for anyone
	 * else. Any other record_secret value returns false.
	 */
	public boolean isRecordSecret() {
		return (record_secret == 1 && !isCoachOrAssistant());
	}

	/**
	 * The phase counts as ready for the coach or an assistant, when no phase is set, or when the
	 * phase is free (price <= 0). Otherwise the user needs a follow record whose trimmed
	 * current_phase_id equals this column's. Example: column phase "p3" at price 9.9 and a follow
	 * with " p3 " returns true. A follow with a null phase, or no follow at all, returns false.
	 */
	public boolean isPhaseReady() {
		if (isCoachOrAssistant() || current_phase_id == null || current_phase_price <= 0) {
			return true;
		} else if (myFollow == null) {
			return false;
		} else if (myFollow.current_phase_id == null) {
			return false;
		} else {
			return myFollow.current_phase_id.trim().equals(current_phase_id);
		}
	}

	/**
	 * An alarm of a column whose current phase is not paid does not run; it is only noticed, and
	 * opening the task asks for the payment (TaskDialog.open).
	 */
	public boolean shouldIgnor() {
		return !isPhaseReady();
	}

	/**
	 * The waiting dialog opens before the request and closes in the success callback. The phase is
	 * copied onto myFollow, saved, and reported through onSubmit only when myFollow exists. With
	 * no follow record, nothing is saved and onSubmit never runs. The payment fields come from
	 * payItem and are appended without encoding.
	 */
	public void purchasePhase(final PayItem payItem, final Runnable onSubmit) {
		Progress.show(user.context, user.context.getString(R.string.waiting));
		String url = "http://follow.service.example/purchase.php?" + user.getUrlArgu();
		url += "&user_name=" + Encode.encode(user.profile.username);
		url += "&column_id=" + id;
		url += "&column_user=" + user_id;
		url += "&column_name=" + Encode.encode(name);
		url += "&column_icon=" + Encode.encode(icon);
		url += "&phase_id=" + current_phase_id;
		url += "&phase_price=" + current_phase_price;
		url += "&phase_discount_limit=" + current_phase_discount_limit;
		url += "&phase_start=" + Encode.encode(current_phase_start);
		url += "&phase_end=" + Encode.encode(current_phase_end);
		url += "&out_trade_no=" + payItem.out_trade_no;
		url += "&transaction_src=" + payItem.transactionSrc;
		url += "&transaction_value=" + payItem.transactionValue;
		url += "&transaction_id=" + payItem.transactionId;
		url += "&coupon_ids=" + payItem.couponIds;
		url += "&coupon_number=" + payItem.couponNumber;
		url += "&coupon_value=" + payItem.couponValue;
		url += "&coupon_discount=" + payItem.couponDiscount;
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				Progress.hide(user.context);
				if (myFollow != null) {
					myFollow.current_phase_id = current_phase_id;
					myFollow.current_phase_start = current_phase_start;
					myFollow.current_phase_end = current_phase_end;
					// Writing the updated column to the cache lets retrieve() return the paid
					// phase later without another request.
					save(user, Column.this);
					if (onSubmit != null) {
						onSubmit.run();
					}
				}
			}
		});
	}

	/**
	 * A phase whose start and end are equal after trimming yields a single month-and-day.
	 * Otherwise both dates are formatted and joined by "~", or by " ~ " when blank is true. Each
	 * date gets " 00:00:00" appended before Utils.string2Timestamp converts it.
	 */
	public String getPhasePeriodStr(boolean blank) {
		if (current_phase_start != null && current_phase_end != null && current_phase_start.trim().equals(current_phase_end.trim())) {
			return Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(current_phase_start + " 00:00:00"));
		} else {
			String rtn = Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(current_phase_start + " 00:00:00"));
			rtn += (blank ? " ~ " : "~");
			rtn += Utils.getChineseMonthAndDay(user.context, Utils.string2Timestamp(current_phase_end + " 00:00:00"));
			return rtn;
		}
	}

	/**
	 * A free phase (price <= 0) is never reset, even with no dates. A priced phase is reset when
	 * either date is null, blank or the literal "0000-00-00". It is also reset when the current
	 * time falls outside the span from start 00:00:00 to end 23:59:59. Both whole days are
	 * inclusive, so a one-day phase stays valid all that day.
	 */
	private final boolean shouldResetPhase() {
		if (current_phase_price <= 0) {
			return false;
		} else if (current_phase_start == null || current_phase_end == null) {
			return true;
		} else if (current_phase_start.trim().length() == 0 || current_phase_start.trim().equals("0000-00-00")) {
			return true;
		} else if (current_phase_end.trim().length() == 0 || current_phase_end.trim().equals("0000-00-00")) {
			return true;
		} else {
			long startTime = Utils.string2Timestamp(current_phase_start + " 00:00:00");
			long endTime = Utils.string2Timestamp(current_phase_end + " 23:59:59");
			long now = System.currentTimeMillis();
			return (now < startTime || now > endTime);
		}
	}

	/**
	 * Example: intro "Run daily\nDetails" gives "Run daily". A null or blank intro falls back to
	 * name. An intro that begins with "\n" gives an empty first line, and that empty line is what
	 * is returned.
	 */
	public String getSlogan() {
		if (intro == null || intro.trim().length() == 0) {
			return name;
		}
		if (intro.contains("\n")) {
			return intro.split("\n")[0];
		} else {
			return intro;
		}
	}

	/**
	 * A follow record without an id counts as no follow, so the column reads as not followed.
	 */
	public void setFollow(Follow theFollow) {
		myFollow = (theFollow == null || theFollow.id == null) ? null : theFollow;
	}

	/**
	 * Shares the other column's follow object by reference, so later status changes through either
	 * column show in both.
	 */
	public void setFollow(Column column) {
		myFollow = (column == null || column.myFollow == null || column.myFollow.id == null) ? null : column.myFollow;
	}

	/**
	 * This is the persistence format read back by the constructor and by retrieve, not just a
	 * debug string. It writes every key the constructor reads, so new Column(user, c.toString())
	 * restores the same values. With no follow it writes placeholder follow keys and
	 * is_followed=false, which the constructor turns back into null follow records. taFollow is
	 * not written.
	 */
	@Override
	public String toString() {
		String rtn = "";
		rtn += "id=" + id + ";";
		rtn += "domain=" + Encode.encode(domain) + ";";
		rtn += "name=" + Encode.encode(name) + ";";
		rtn += "intro=" + Encode.encode(intro) + ";";
		rtn += "mix=" + Encode.encode(mix) + ";";
		rtn += "icon=" + Encode.encode(icon) + ";";
		rtn += "type=" + type + ";";
		rtn += "stop_join=" + stop_join + ";";
		rtn += "need_approval=" + need_approval + ";";
		rtn += "action_to_chat=" + action_to_chat + ";";
		rtn += "record_secret=" + record_secret + ";";
		rtn += "limit_sex=" + Encode.encode(limit_sex) + ";";
		rtn += "limit_province=" + Encode.encode(limit_province) + ";";
		rtn += "limit_city=" + Encode.encode(limit_city) + ";";
		rtn += "company=" + Encode.encode(company) + ";";
		rtn += "user_id=" + user_id + ";";
		rtn += "assistants=" + Encode.encode(assistants) + ";";
		rtn += "create_date=" + create_date + ";";
		rtn += "disabled=" + disabled + ";";
		rtn += "deny_reason=" + Encode.encode(deny_reason) + ";";
		rtn += "priority=" + priority + ";";
		rtn += "notice_icon=" + Encode.encode(notice_icon) + ";";
		rtn += "notice_text=" + Encode.encode(notice_text) + ";";
		rtn += "notice_url=" + Encode.encode(notice_url) + ";";
		rtn += "phase_total=" + phase_total + ";";
		rtn += "phase_price_total=" + phase_price_total + ";";
		rtn += "current_phase_id=" + current_phase_id + ";";
		rtn += "current_phase_price=" + current_phase_price + ";";
		rtn += "current_phase_discount_limit=" + current_phase_discount_limit + ";";
		rtn += "current_phase_start=" + Encode.encode(current_phase_start) + ";";
		rtn += "current_phase_end=" + Encode.encode(current_phase_end) + ";";
		rtn += "current_phase_intro=" + Encode.encode(current_phase_intro) + ";";
		rtn += "current_phase_mix=" + Encode.encode(current_phase_mix) + ";";
		rtn += "follow_number=" + follow_number + ";";
		rtn += "follow_last=" + Encode.encode(follow_last) + ";";
		rtn += "document_number=" + document_number + ";";
		rtn += "document_last=" + Encode.encode(document_last) + ";";
		rtn += "task_number=" + task_number + ";";
		rtn += "task_last=" + Encode.encode(task_last) + ";";
		rtn += "action_number=" + action_number + ";";
		rtn += "action_last=" + Encode.encode(action_last) + ";";
		rtn += "current_task_number=" + current_task_number + ";";
		rtn += "current_task_first=" + current_task_first + ";";
		rtn += "current_notice_number=" + current_notice_number + ";";
		rtn += "current_message_unread=" + current_message_unread + ";";
		rtn += "current_document_unread=" + current_document_unread + ";";
		rtn += "current_follow_pending=" + current_follow_pending + ";";
		if (myFollow != null) {
			// The follow keys come from Follow.getStringForColumnSave. is_followed=true is
			// appended after them so the constructor parses them through parseStringFromColumnMap.
			rtn += myFollow.getStringForColumnSave();
			rtn += "is_followed=true;";
		} else {
			rtn += "follow_user_id=0;";
			rtn += "follow_disabled=0;";
			rtn += "follow_joinchat=;";
			rtn += "follow_priority=0;";
			rtn += "follow_date=;";
			rtn += "is_followed=false;";
		}
		return rtn;
	}

	/**
	 * Enforced only when the column has a non-blank company. The user's company must then match it
	 * ignoring case, and a null user company fails. On failure the alert shows the column's
	 * company in place of {company} and the method returns false, so callers just stop.
	 */
	public boolean allowCompany(Context context, String usercompany) {
		if (company != null && company.trim().length() != 0) {
			if (usercompany == null || !company.equalsIgnoreCase(usercompany)) {
				Alert.alert(context, context.getString(R.string.column_limitcompany).replace("{company}", company));
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: limit "[0][2][4][6]" with sex 3 fails the check, shows the male-only alert and
	 * returns false, while sex 2 passes. The other pattern admits only 1, 3, 5 and 7.
	 */
	public boolean allowSex(Context context, int sex) {
		if (limit_sex != null) {
			if (limit_sex.equals("[0][2][4][6]")) {
				if (sex != 0 && sex != 2 && sex != 4 && sex != 6) {
					Alert.alert(context, R.string.column_limitsex_male_dialog);
					return false;
				}
			} else if (limit_sex.equals("[1][3][5][7]")) {
				if (sex != 1 && sex != 3 && sex != 5 && sex != 7) {
					Alert.alert(context, R.string.column_limitsex_female_dialog);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A non-blank province takes precedence and the city limit is then ignored. Both checks are
	 * exact, case-sensitive matches against the profile.
	 */
	public boolean allowLocation(Context context, Profile profile) {
		if (limit_province != null && limit_province.trim().length() > 0) {
			if (!limit_province.equals(profile.province)) {
				Alert.alert(context, context.getString(R.string.limit_location_dialog).replace("{location}", limit_province));
				return false;
			}
		} else if (limit_city != null && limit_city.trim().length() > 0) {
			if (!limit_city.equals(profile.city)) {
				Alert.alert(context, context.getString(R.string.limit_location_dialog).replace("{location}", limit_city));
				return false;
			}
		}
		return true;
	}

	/**
	 * A stopped column returns only the stop-join text. Otherwise the parts are concatenated in
	 * order: approval text, company between the left_ and right_ strings, sex limit, then province
	 * or city. Example: need_approval 1, company "X" and limit "[1][3][5][7]" give needapproval +
	 * left_ + "X" + right_ + " " + the female-limit text.
	 */
	public String getLimitation(Context context) {
		String rtn = "";
		if (stop_join != 0) {
			rtn = context.getString(R.string.column_stop_join);
		} else {
			if (need_approval == 1) {
				rtn += context.getString(R.string.column_needapproval);
			} else {
				rtn += context.getString(R.string.column_needentapproval);
			}
			if (company != null && company.trim().length() > 0) {
				rtn += context.getString(R.string.left_) + company + context.getString(R.string.right_);
			}
			if (limit_sex != null && limit_sex.equals("[0][2][4][6]")) {
				rtn += " " + context.getString(R.string.column_limitsex_male);
			} else if (limit_sex != null && limit_sex.equals("[1][3][5][7]")) {
				rtn += " " + context.getString(R.string.column_limitsex_female);
			}
			if (limit_province != null && limit_province.trim().length() > 0) {
				rtn += " " + context.getString(R.string.limit) + limit_province;
			} else if (limit_city != null && limit_city.trim().length() > 0) {
				rtn += " " + context.getString(R.string.limit) + limit_city;
			}
		}
		return rtn;
	}

	/**
	 * A reply that starts with "_OK_" is parsed, after that prefix, into a new myFollow, which is
	 * also passed to runnable. Any other reply clears myFollow and passes null. The first handler
	 * given to getResult is empty, so when that path runs neither myFollow nor runnable is
	 * touched.
	 */
	public void retrieveFollowStatus(final UpLayout upLayout, final Follow.OnFollowReady runnable) {
		String url = "http://follow.service.example/is_follow.php?" + upLayout.user.getUrlArgu() + "&column_id=" + id;
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				if (rtn.startsWith("_OK_")) {
					String followInfo = rtn.substring("_OK_".length());
					myFollow = new Follow(followInfo);
					if (runnable != null) {
						runnable.run(myFollow);
					}
				} else {
					myFollow = null;
					if (runnable != null) {
						runnable.run(null);
					}
				}
			}
		});
	}

	/**
	 * The flow is confirm, then a free-text prompt, then a mode=deny request that carries the
	 * message as the reason. Local state changes only when the denied userid is the signed-in
	 * user. That user's follow is marked black, and the column leaves both caches before the main
	 * layout refreshes. onRefresh runs for any userid.
	 */
	public void denyFollow(final UpLayout upLayout, final String userid, final Runnable onRefresh) {
		final Context context = upLayout.context;
		Confirm.confirm(context, context.getString(R.string.hint_column_blacked), new Runnable() {
			@Override
			public void run() {
				new Prompt(context, context.getString(R.string.hint_leavemessage), null, "", InputType.TYPE_CLASS_TEXT, true, false, new Utils.StringRunnable() {
					@Override
					public void run(String input) {
						String url = "http://follow.service.example/remove.php?" + upLayout.user.getUrlArgu();
						url += "&mode=deny";
						url += "&reason=" + Encode.encode(input);
						url += "&userid=" + userid;
						url += "&column_id=" + id;
						url += "&column_user=" + user_id;
						url += "&column_name=" + Encode.encode(name);
						Network.exec(upLayout.user, url, new Runnable() {
							@Override
							public void run() {
								if (upLayout.user.id.equals(userid)) {
									myFollow.setBlack();
									upLayout.user.taskCache.removeColumn(Column.this);
									upLayout.user.columnCache.remove(Column.this);
									upLayout.refreshMain();
								}
								if (onRefresh != null) {
									onRefresh.run();
								}
							}
						});
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * The same remove request without a mode. When userid is the signed-in user, the follow and
	 * both cache entries are dropped. For another member only onRefresh runs.
	 */
	public void removeFollow(final UpLayout upLayout, final String userid, final Runnable onRefresh) {
		final Context context = upLayout.context;
		Confirm.confirm(context, context.getString(R.string.hint_column_delete), new Runnable() {
			@Override
			public void run() {
				String url = "http://follow.service.example/remove.php?" + upLayout.user.getUrlArgu();
				url += "&userid=" + userid;
				url += "&column_id=" + id;
				url += "&column_user=" + user_id;
				url += "&column_name=" + Encode.encode(name);
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						if (upLayout.user.id.equals(userid)) {
							myFollow = null;
							upLayout.user.taskCache.removeColumn(Column.this);
							upLayout.user.columnCache.remove(Column.this);
							upLayout.refreshMain();
						}
						if (onRefresh != null) {
							onRefresh.run();
						}
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Leaving a column tied to the user's company is blocked when it is the last such column. The
	 * count covers cached columns that are enabled, followed with OK status, and whose trimmed
	 * company matches the user's company ignoring case. Example: two matching columns give 2 and
	 * quitting proceeds, while one gives 1 and shows the minimum alert instead.
	 */
	public void quitFollow(final UpLayout upLayout) {

		// 用户所在企业的版块只剩一个时，不能退出
		if (user.profile.company != null && user.profile.company.trim().length() > 0 &&
				company != null && company.trim().length() > 0 &&
				company.equalsIgnoreCase(user.profile.company)) {
			int rtn = 0;
			for (int i = 0; i < upLayout.user.columnCache.size(); i++) {
				Column c = upLayout.user.columnCache.get(i);
				if (c.disabled == 0 && c.myFollow != null && c.myFollow.isOk()) {
					if (c.company != null && c.company.trim().equalsIgnoreCase(user.profile.company)) {
						rtn++;
					}
				}
			}
			if (rtn <= 1) {
				Alert.alert(upLayout.context, R.string.company_column_minimum_alert);
				return;
			}
		}

		final Context context = upLayout.context;
		Confirm.confirm(context, context.getString(R.string.hint_column_quit), new Runnable() {
			@Override
			public void run() {
				// Unlike removeFollow, the request always names the signed-in user, and the local
				// cleanup runs unconditionally on success.
				String url = "http://follow.service.example/remove.php?" + upLayout.user.getUrlArgu();
				url += "&userid=" + upLayout.user.id;
				url += "&column_id=" + id;
				url += "&column_user=" + user_id;
				url += "&column_name=" + Encode.encode(name);
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						myFollow = null;
						upLayout.user.taskCache.removeColumn(Column.this);
						upLayout.user.columnCache.remove(Column.this);
						upLayout.refreshMain();
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Sends the same request as quitFollow but skips the company minimum check, and also runs
	 * onRefresh afterwards.
	 */
	public void withdrawRequest(final UpLayout upLayout, final Runnable onRefresh) {
		final Context context = upLayout.context;
		Confirm.confirm(context, context.getString(R.string.hint_column_withdraw), new Runnable() {
			@Override
			public void run() {
				String url = "http://follow.service.example/remove.php?" + upLayout.user.getUrlArgu();
				url += "&userid=" + upLayout.user.id;
				url += "&column_id=" + id;
				url += "&column_user=" + user_id;
				url += "&column_name=" + Encode.encode(name);
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						myFollow = null;
						upLayout.user.taskCache.removeColumn(Column.this);
						upLayout.user.columnCache.remove(Column.this);
						upLayout.refreshMain();
						if (onRefresh != null) {
							onRefresh.run();
						}
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Runs without a confirmation dialog. After success the given follow is marked OK, and it
	 * becomes myFollow only when it belongs to the signed-in user.
	 */
	public void approveFollow(final UpLayout upLayout, final Follow theFollow, final Runnable onRefresh) {
		String url = "http://follow.service.example/remove.php?" + upLayout.user.getUrlArgu();
		url += "&mode=approve";
		url += "&userid=" + theFollow.user_id;
		url += "&column_id=" + id;
		url += "&column_user=" + user_id;
		url += "&column_name=" + Encode.encode(name);
		Network.exec(upLayout.user, url, new Runnable() {
			@Override
			public void run() {
				theFollow.setOk();
				if (upLayout.user.id.equals(theFollow.user_id)) {
					myFollow = theFollow;
				}
				upLayout.refreshMain();
				if (onRefresh != null) {
					onRefresh.run();
				}
			}
		});
	}

	/**
	 * The prompt starts at the current priority, and input that does not parse becomes -1. An
	 * unchanged value returns without a request; anything else is clamped to 0..100. Example:
	 * "150" is sent as 100, and "abc" becomes -1, differs from a priority of 0, and is sent as 0.
	 * priority is updated only after the server call succeeds.
	 */
	public void setPriority(final Runnable onRefresh) {
		new Prompt(user.context, user.context.getString(R.string.hint_priority), null, String.valueOf(priority), InputType.TYPE_CLASS_NUMBER, true, false, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				int newPriority = Utils.getInt(input, -1);
				if (newPriority == priority) {
					return;
				}
				if (newPriority < 0) {
					newPriority = 0;
				}
				if (newPriority > 100) {
					newPriority = 100;
				}
				final int thePriority = newPriority;
				String url = "http://column.service.example/priority.php?" + user.getUrlArgu() + "&column_id=" + id + "&priority=" + thePriority;
				Network.exec(user, url, new Runnable() {
					@Override
					public void run() {
						priority = thePriority;
						if (onRefresh != null) {
							onRefresh.run();
						}
					}
				});
			}
		});
	}

	/**
	 * The request sends the flipped value computed at confirm time, and the success callback flips
	 * stop_join again from the same starting state. columnCache.findById may return a different
	 * object from this one, so the new value is copied onto that entry and saved. The main layout
	 * is refreshed only when the column is cached.
	 */
	public void toggleStopJoin(final UpLayout upLayout, final Runnable onRefresh) {
		int titleId = (stop_join == 0) ? R.string.column_stop_join_cfm : R.string.column_start_join_cfm;
		Confirm.confirm(upLayout.context, titleId, new Runnable() {
			@Override
			public void run() {
				String url = "http://column.service.example/stop_join.php?" + upLayout.user.getUrlArgu();
				url += "&column_id=" + id;
				url += "&stop_join=" + (stop_join == 0 ? 1 : 0);
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						stop_join = (stop_join == 0 ? 1 : 0);
						Column c = upLayout.user.columnCache.findById(id);
						if (c != null) {
							c.stop_join = stop_join;
							upLayout.user.columnCache.save();
							upLayout.refreshMain();
						}
						if (onRefresh != null) {
							onRefresh.run();
						}
					}
				});
			}
		}, null);
	}

	/**
	 * The editor starts from the current notice and hands back the edited link. link.upload runs
	 * on a separate thread, and the result returns to the UI thread through runOnUiThread before
	 * Network.exec. That requires upLayout.context to be an Activity. The new values are stored
	 * both here and on the cached copy, which may be a different object.
	 */
	public void setNotice(final UpLayout upLayout, final Runnable onSubmit) {
		final ItemLink link = new ItemLink(upLayout.user);
		link.icon = notice_icon;
		link.text = notice_text;
		link.link = notice_url;
		final Context context = upLayout.context;
		new ItemLinkEditor(upLayout, link, new Item.OnItemReady() {
			@Override
			public void run(Item item) {
				final ItemLink link = (ItemLink) item;
				Progress.show(context, context.getString(R.string.waiting));
				new Thread() {
					@Override
					public void run() {
						link.upload(upLayout.user, new Utils.StringRunnable() {
							@Override
							public void run(String progress) {
								Progress.show(user.context, progress);
							}
						});
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String url = "http://column.service.example/set_notice.php?" + upLayout.user.getUrlArgu();
								url += "&columnid=" + id;
								url += "&notice_icon=" + Encode.encode(link.icon);
								url += "&notice_text=" + Encode.encode(link.text);
								url += "&notice_url=" + Encode.encode(link.link);
								Network.exec(upLayout.user, url, new Runnable() {
									@Override
									public void run() {
										notice_icon = link.icon;
										notice_text = link.text;
										notice_url = link.link;
										Column c = upLayout.user.columnCache.findById(id);
										if (c != null) {
											c.notice_icon = link.icon;
											c.notice_text = link.text;
											c.notice_url = link.link;
											upLayout.user.columnCache.save();
											upLayout.refreshMain();
										}
										if (onSubmit != null) {
											onSubmit.run();
										}
									}
								});
							}
						});
					}
				}.start();
			}
		});
	}

	/**
	 * Sends empty notice values and stores "" rather than null locally and in the cache.
	 */
	public void clearNotice(final UpLayout upLayout, final Runnable onSubmit) {
		final Context context = upLayout.context;
		Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
			@Override
			public void run() {
				String url = "http://column.service.example/set_notice.php?" + upLayout.user.getUrlArgu();
				url += "&columnid=" + id;
				url += "&notice_icon=";
				url += "&notice_text=";
				url += "&notice_url=";
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						notice_icon = "";
						notice_text = "";
						notice_url = "";
						Column c = upLayout.user.columnCache.findById(id);
						if (c != null) {
							c.notice_icon = "";
							c.notice_text = "";
							c.notice_url = "";
							upLayout.user.columnCache.save();
							upLayout.refreshMain();
						}
						if (onSubmit != null) {
							onSubmit.run();
						}
					}
				});
			}
		}, null);
	}

	/**
	 * Which entries appear depends on disabled. 1 offers approve and disable, 0 offers disable and
	 * set priority, and -1 offers approve and dismiss. Any other value, such as -2, offers none of
	 * these. A normal or self type adds the matching type switch, and the coach, company, chat,
	 * task, record, document and author entries are always added.
	 */
	public void manage(final UpLayout upLayout, final Runnable onRefresh) {
		final Context context = upLayout.context;
		final MenuList menu = new MenuList(context);
		if (disabled == 1 || disabled == -1) {
			menu.addLine(R.string.approve, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					// disable.php without disable=true reverses a disable; success sets disabled
					// to 0 on this object only, not on the cached copy.
					String url = "http://column.service.example/disable.php?" + upLayout.user.getUrlArgu() + "&column_id=" + id;
					Progress.show(context, context.getString(R.string.waiting));
					Network.exec(upLayout.user, url, new Runnable() {
						@Override
						public void run() {
							disabled = 0;
							if (onRefresh != null) {
								onRefresh.run();
							}
						}
					});
				}
			});
		}
		if (disabled == 1 || disabled == 0) {
			menu.addLine(R.string.disable, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					new Prompt(context, context.getString(R.string.hint_inputdisablereason), null, "", InputType.TYPE_CLASS_TEXT, true, true, new Utils.StringRunnable() {
						@Override
						public void run(String input) {
							disable(upLayout, input, onRefresh);
						}
					});
				}
			});
		}
		if (disabled == 0) {
			menu.addLine(R.string.setpriority, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					setPriority(new Runnable() {
						@Override
						public void run() {
							if (onRefresh != null) {
								onRefresh.run();
							}
						}
					});
				}
			});
		}
		if (disabled == -1) {
			menu.addLine(R.string.dismisscolumn, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					Confirm.confirm(context, context.getString(R.string.dismisscolumn_hint), new Runnable() {
						@Override
						public void run() {
							String url = "http://column.service.example/dismiss.php?" + upLayout.user.getUrlArgu() + "&column_id=" + id;
							Progress.show(context, context.getString(R.string.waiting));
							Network.exec(upLayout.user, url, new Runnable() {
								@Override
								public void run() {
									// disabled is set to -1 first so the cached copy records it
									// before it is removed and the cache saved. This object then
									// ends at -2.
									disabled = -1;
									Column c = upLayout.user.columnCache.findById(id);
									if (c != null) {
										c.disabled = disabled;
										upLayout.user.columnCache.remove(c);
										upLayout.user.columnCache.save();
										upLayout.refreshMain();
									}
									disabled = -2;
									if (onRefresh != null) {
										onRefresh.run();
									}
								}
							});
						}
					}, null);
				}
			});
		}

		if (Column.TYPE_NORMAL.equalsIgnoreCase(type)) {
			menu.addLine(R.string.normal_to_self, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					Confirm.confirm(context, context.getString(R.string.cfm_normal_to_self), new Runnable() {
						@Override
						public void run() {
							String url = "http://column.service.example/change_type.php?" + upLayout.user.getUrlArgu();
							url += "&column_id=" + id;
							url += "&type=" + Column.TYPE_SELF;
							Progress.show(context, context.getString(R.string.waiting));
							Network.exec(upLayout.user, url, new Runnable() {
								@Override
								public void run() {
									type = Column.TYPE_SELF;
									if (onRefresh != null) {
										onRefresh.run();
									}
								}
							});
						}
					}, null);
				}
			});
		} else if (Column.TYPE_SELF.equalsIgnoreCase(type)) {
			menu.addLine(R.string.self_to_normal, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					Confirm.confirm(context, context.getString(R.string.cfm_self_to_normal), new Runnable() {
						@Override
						public void run() {
							String url = "http://column.service.example/change_type.php?" + upLayout.user.getUrlArgu();
							url += "&column_id=" + id;
							url += "&type=" + TYPE_NORMAL;
							Progress.show(context, context.getString(R.string.waiting));
							Network.exec(upLayout.user, url, new Runnable() {
								@Override
								public void run() {
									type = TYPE_NORMAL;
									if (onRefresh != null) {
										onRefresh.run();
									}
								}
							});
						}
					}, null);
				}
			});
		}

		menu.addLine(R.string.changecoach, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				// Single selection, and only the first friend is used. onRefresh is passed
				// straight to Network.exec as the success callback, and user_id on this object is
				// not changed here.
				FriendList.open(upLayout, new Friend.OnFriendsSelected() {
					@Override
					public void run(ArrayList<Friend> friends) {
						if (friends.size() == 0) {
							return;
						}
						Friend f = friends.get(0);
						if (f != null) {
							String url = "http://column.service.example/change_coach.php?" + upLayout.user.getUrlArgu();
							url += "&column_id=" + id;
							url += "&user_id=" + f.id;
							Progress.show(context, context.getString(R.string.waiting));
							Network.exec(upLayout.user, url, onRefresh);
						}
					}

					@Override
					public boolean isMultipleSelection() {
						return false;
					}
				});
			}
		});
		menu.addLine(R.string.add_column_company, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new ColumnCompany(upLayout, Column.this, onRefresh);
			}
		});
		menu.addLine(R.string.managerview_chat, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new ColumnChat(upLayout, Column.this, new Runnable() {
					@Override
					public void run() {
						// This callback hides the chat footer through the static
						// ColumnChat.dialog, leaving the manager view without the footer.
						ColumnChat.dialog.frame.footer.setVisibility(View.GONE);
					}
				}, null);
			}
		});
		menu.addLine(R.string.managerview_task, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new TaskList(upLayout, Column.this, 0);
			}
		});
		menu.addLine(R.string.managerview_record_all, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new RecordPagerByColumn(upLayout, Column.this);
			}
		});
		menu.addLine(R.string.managerview_record_byuser, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				ColumnMembers.select(upLayout, Column.this, null, new UserItem.OnUserItemReady() {
					@Override
					public void run(UserItem userItem) {
						new RecordPagerByUserAndColumn(upLayout, Column.this, userItem, 0);
					}
				}, false);
			}
		});
		menu.addLine(R.string.managerview_document, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new DocumentList(upLayout, Column.this, 0, null);
			}
		});
		menu.addLine(R.string.managerview_author, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				UserProfile.open(upLayout, user_id);
			}
		});
		Menu.show(menu);
	}

	/**
	 * Takes the count and the first task's expire value from the user's task cache, and uses 0 and
	 * 0 when there are none. Any Error or Exception is swallowed, leaving whatever values were
	 * already set.
	 */
	public void refreshTaskNumber() {
		try {
			ArrayList<Content> tasks = user.taskCache.getTasks(this);
			if (tasks != null && tasks.size() > 0) {
				current_task_number = tasks.size();
				current_task_first = tasks.get(0).getExpire();
			} else {
				current_task_number = 0;
				current_task_first = 0;
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing without an id, a domain and an OK follow. Network.getContent returns the reply
	 * directly, so this call waits for it. Any throwable is swallowed and the counters keep their
	 * previous values.
	 */
	public void refreshPending() {
		try {
			if (id == null || domain == null) {
				return;
			} else if (!isFollowOk()) {
				return;
			} else {
				// the "domain" part of the host is replaced by this column's domain
				String url = "http://domain.service.example/number.php";
				url = url.replace("domain", domain);
				url += "?" + user.getUrlArgu();
				url += "&column_id=" + id;
				// Only the coach or an assistant adds checkfollow=true to the query.
				if (isCoachOrAssistant()) {
					url += "&checkfollow=true";
				}
				String info = Network.getContent(user.context, url);
				if (info != null && info.trim().length() != 0) {
					HashMap<String, String> map = Utils.string2map(info, ";", "=", false);
					if (map != null) {
						if (map.containsKey("message_unread")) {
							current_message_unread = Utils.getInt(map.get("message_unread"), 0);
						}
						if (map.containsKey("document_unread")) {
							current_document_unread = Utils.getInt(map.get("document_unread"), 0);
						}
						if (map.containsKey("follow_pending")) {
							current_follow_pending = Utils.getInt(map.get("follow_pending"), 0);
						}
						// Keys missing from the reply keep their previous counts and still enter
						// the sum. Example: 2 unread messages, 1 unread document and 3 pending
						// follows give 6.
						current_notice_number = current_message_unread + current_document_unread + current_follow_pending;
					}
				}
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on a worker thread. Every image is uploaded first, and one failed upload ends the whole
	 * send before any message goes out. Each follow then receives the uploaded URLs and text,
	 * except the sender's own follow and any follow without a userItem, which get a toast instead.
	 * The progress text names each recipient as it is sent to.
	 */
	public void sendToGroup(final UpLayout upLayout, final ArrayList<Follow> follows, final ArrayList<String> images, final String text) {
		final Context context = upLayout.context;
		Progress.show(context, context.getString(R.string.waiting));
		new Thread() {
			@Override
			public void run() {
				final ArrayList<String> imageUrls = new ArrayList<String>();
				for (int i = 0; i < images.size(); i++) {
					String imageUrl = Url.uploadFile(upLayout.user, images.get(i), "chat", new Utils.StringRunnable() {
						@Override
						public void run(String progress) {
							Progress.show(upLayout.context, progress);
						}
					});
					if (imageUrl == null) {
						Progress.hide(context);
						Alert.toast(upLayout.user.context, R.string.error_send);
						return;
					}
					imageUrls.add(imageUrl);
				}

				for (int i = 0; i < follows.size(); i++) {
					Follow follow = follows.get(i);
					if (upLayout.user.id.equals(follow.user_id)) {
						continue;
					}
					if (follow.userItem == null) {
						Alert.toast(upLayout.context, "Can't send to " + id + " due to null userItem.");
						continue;
					}
					Progress.show(context, context.getString(R.string.send_to) + follow.userItem.getShownName(upLayout.user));
					follow.sendMulitpleMessage(upLayout, imageUrls, text);
				}
				Progress.hide(context);
				Alert.toast(context, R.string.send_ok);
			};
		}.start();
	}

	/**
	 * A menu of 7, 30 and 90 days that forwards the choice as dates to the overload below.
	 */
	public void exportRecords(final UpLayout upLayout, final String userid) {
		final Context context = upLayout.context;
		final MenuList menu = new MenuList(context);
		menu.addLine(R.string.exporerecords_7, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				exportRecords(upLayout, userid, 7);
			}
		});
		menu.addLine(R.string.exporerecords_30, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				exportRecords(upLayout, userid, 30);
			}
		});
		menu.addLine(R.string.exporerecords_90, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				exportRecords(upLayout, userid, 90);
			}
		});
		Menu.show(menu);
	}

	/**
	 * The host comes from this column's domain, as in refreshPending. A null userid leaves out
	 * user_id from the query. The export opens in a WebWindow rather than being fetched here.
	 */
	public void exportRecords(final UpLayout upLayout, final String userid, final int dates) {
		String url = "http://domain.service.example/content/alarmaction_export.php";
		url = url.replace("domain", domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + id;
		if (userid != null) {
			url += "&user_id=" + userid;
		}
		url += "&dates=" + dates;
		WebWindow.open(upLayout, url, null);
	}

	/**
	 * The reason is encoded into the URL. On success disabled becomes -1, and the cached copy gets
	 * the same value and is removed from the cache, which is then saved.
	 */
	public void disable(final UpLayout upLayout, String reason, final Runnable onRefresh) {
		final Context context = upLayout.context;
		String url = "http://column.service.example/disable.php?" + upLayout.user.getUrlArgu() + "&column_id=" + id;
		url += "&disable=true";
		url += "&reason=" + Encode.encode(reason);
		Progress.show(context, context.getString(R.string.waiting));
		Network.exec(upLayout.user, url, new Runnable() {
			@Override
			public void run() {
				disabled = -1;
				Column c = upLayout.user.columnCache.findById(id);
				if (c != null) {
					c.disabled = disabled;
					upLayout.user.columnCache.remove(c);
					upLayout.user.columnCache.save();
					upLayout.refreshMain();
				}
				if (onRefresh != null) {
					onRefresh.run();
				}
			}
		});
	}

	public static final int SEX = -9;

	public String getWebUrl() {
		return "http://column.service.example/c/" + id;
	}

	/**
	 * This in-app link is what share() places in chat messages. getWebUrl is used for the external
	 * shares.
	 */
	public String getAppUrl() {
		return "torsalor:column?id=" + id;
	}

	/**
	 * Looks only at local files, never downloading: first the cached thumbnail of the icon, then
	 * the cached full icon, then the app icon resource. Errors are logged and fall through to the
	 * app icon. BitmapFactory.decodeFile returns null for a file it cannot decode, so the result
	 * can be null.
	 */
	public Bitmap getShareIcon() {
		if (icon != null && icon.trim().length() > 0) {
			try {
				String thumbnail = Url.getThumbnailPath(user, icon);
				String thumbnailCache = Utils.getCachePath(thumbnail, user.id);
				File thumbnailFile = new File(Uri.parse(thumbnailCache).getPath());
				if (thumbnailFile.exists() && thumbnailFile.isFile()) {
					return BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
				}
				String picCache = Utils.getCachePath(icon, user.id);
				File picFile = new File(Uri.parse(picCache).getPath());
				if (picFile.exists() && picFile.isFile()) {
					return BitmapFactory.decodeFile(picFile.getAbsolutePath());
				}
			} catch (Error e) {
				LogList.log("getShareIcon", e);
			} catch (Exception e) {
				LogList.log("getShareIcon", e);
			}
		}

		return BitmapFactory.decodeResource(user.context.getResources(), R.drawable.icon);
	}

	public final void share(final UpLayout upLayout) {
		// Any nonzero disabled value blocks sharing.
		if (disabled > 0) {
			Alert.alert(upLayout.context, upLayout.context.getString(R.string.share_pending));
			return;
		} else if (disabled < 0) {
			Alert.alert(upLayout.context, upLayout.context.getString(R.string.share_denyed));
			return;
		}

		// Decoded once and reused by every menu entry.
		final Bitmap thumb = getShareIcon();
		final MenuList menu = new MenuList(user.context);
		menu.addLine(R.drawable.icon_user, R.string.friend, new Runnable() {
			@Override
			public void run() {
				Menu.hide(user.context);
				FriendList.open(upLayout, new Friend.OnFriendsSelected() {
					@Override
					public void run(ArrayList<Friend> friends) {
						if (friends == null || friends.size() == 0) {
							return;
						}
						final Friend friend = friends.get(0);
						if (friend != null) {
							// The chat paths need a local image path for the link's icon, so the
							// thumbnail is written to a cache file named with the current time.
							final String imagePath = Utils.getCacheDir(upLayout.user.id) + "/share_" + System.currentTimeMillis() + ".png";
							ImageViewer.saveBitmap(thumb, imagePath);
							Chat.chat(upLayout, friend.id, new Runnable() {
								@Override
								public void run() {
									ItemLink link = new ItemLink(upLayout.user);
									link.icon = imagePath;
									link.link = getAppUrl();
									link.text = name;
									// The message object comes from the open chat dialog's
									// chatContentGetter. The link is encoded as "link:" plus its
									// XML and sent through the dialog's onSend, with a toast when
									// no content object is available.
									ChatContent chatContent = Chat.dialog.chatContentGetter.get();
									if (chatContent == null) {
										Alert.toast(upLayout.context, "Null content.");
									} else {
										chatContent.message = Encode.encode("link:" + link.toXML());
										ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
										contents.add(chatContent);
										Chat.dialog.onSend.run(contents);
									}
								}
							});
						}
					}
				});
			}
		});

		menu.addLine(R.drawable.icon_column, R.string.column, new Runnable() {
			@Override
			public void run() {
				Menu.hide(user.context);
				new ColumnSelectorFollowed(upLayout, user.context.getString(R.string.choosecolumn), new OnColumnReady() {
					@Override
					public void run(Column column) {
						final String imagePath = Utils.getCacheDir(upLayout.user.id) + "/share_" + System.currentTimeMillis() + ".png";
						ImageViewer.saveBitmap(thumb, imagePath);
						new ColumnChat(upLayout, column, new Runnable() {
							@Override
							public void run() {
								ItemLink link = new ItemLink(upLayout.user);
								link.icon = imagePath;
								link.link = getAppUrl();
								link.text = name;
								ChatContent chatContent = ColumnChat.dialog.chatContentGetter.get();
								if (chatContent == null) {
									Alert.toast(upLayout.context, "Null content.");
								} else {
									chatContent.message = Encode.encode("link:" + link.toXML());
									ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
									contents.add(chatContent);
									ColumnChat.dialog.onSend.run(contents);
								}
							}
						}, null);
					}
				});
			}
		});

		// Both web-page entries send the same URL, thumbnail, name and slogan; the boolean is true
		// for the timeline entry and false for the session entry.
		menu.addLine(R.drawable.share_wx_timeline, R.string.share_wechat_timeline, new Runnable() {
			@Override
			public void run() {
				Menu.hide(user.context);
				WXEntryActivity.sendWebpage(user.context, true, getWebUrl(), thumb, name, getSlogan());
			}
		});
		menu.addLine(R.drawable.share_wx_session, R.string.share_wechat_session, new Runnable() {
			@Override
			public void run() {
				Menu.hide(user.context);
				WXEntryActivity.sendWebpage(user.context, false, getWebUrl(), thumb, name, getSlogan());
			}
		});
		menu.addLine(R.drawable.share_sms, R.string.share_sms, new Runnable() {
			@Override
			public void run() {
				Menu.hide(user.context);
				String title = name;
				String description = getSlogan();
				String url = getWebUrl();
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("smsto:"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Example body: name "Run", slogan "Daily" gives "<Run> Daily" followed by a
					// newline and the web URL.
					String smsBody = "<" + title + "> " + description + "\n" + url;
					intent.putExtra("sms_body", smsBody);
					user.context.startActivity(intent);
				} catch (Exception e) {
					Alert.toast(user.context, e.getLocalizedMessage());
				}
				// The share_sms event is logged after the try block, so it is recorded even when
				// starting the SMS activity fails.
				MobclickAgent.onEvent(user.context, "share_sms");
			}
		});
		Menu.show(menu);
	}

	/**
	 * star encodes who is writing: -1 for the coach or an assistant, -2 for a new comment from
	 * anyone else, and -3 for anyone else's reply. A reply's text comes from
	 * replyComment.getReplyStr. The comment goes in the POST body, encoded, rather than in the
	 * URL.
	 */
	public void submitComment(final Comment replyComment, String newInput, final Runnable onSubmit) {
		final String comment;
		int star = -1;
		if (replyComment == null) {
			if (!isCoachOrAssistant()) {
				star = -2;
			}
			comment = newInput;
		} else {
			if (!isCoachOrAssistant()) {
				star = -3;
			}
			comment = replyComment.getReplyStr(newInput);
		}
		String url = "http://column.service.example/comment/add.php";
		url += "?" + user.getUrlArgu();
		url += "&user_city=" + Encode.encode(user.profile.city);
		url += "&column_id=" + id;
		url += "&star=" + star;
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("comment", Encode.encode(comment));
		Uploader uploader = new Uploader(user.context, new LogList.OnLog() {
			@Override
			public void run(Context context, int type, String message) {
				Progress.hide(user.context);
				Alert.toast(user.context, message);
			}
		}, new Uploader.UploaderProgressListener() {
			@Override
			public void run(Context context, long totalSize, long uploadedTotalSize, int totalFiles, int fileIndex, String filePath, long fileSize, long uploadedFileSize, String error) {
				if (error != null) {
					Progress.hide(user.context);
					Alert.toast(user.context, error);
				}
			}
		}, new Utils.StringRunnable() {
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
					if (onSubmit != null) {
						((Activity) user.context).runOnUiThread(onSubmit);
					}
				} else {
					Alert.toast(user.context, rtn);
				}
			}
		});
		// The waiting dialog is shown before the upload starts. The log, progress-error and result
		// handlers above each close it.
		Progress.show(user.context, user.context.getString(R.string.waiting));
		uploader.start(post, null, url, null, true);
	}

	public void removeComment(final Comment comment, final Runnable onRemove) {
		String url = "http://column.service.example/comment/remove.php";
		url += "?" + user.getUrlArgu();
		url += "&column_id=" + id;
		// Only the comment id and column id identify the comment. onRemove runs after the request
		// succeeds.
		url += "&comment_id=" + comment.getId();
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				if (onRemove != null) {
					onRemove.run();
				}
			}
		});
	}

	public String getCommentsLoadUrl() {
		return "http://column.service.example/comment/list.php?" + user.getUrlArgu() + "&column_id=" + id;
	}

	/**
	 * Each line is parsed as a ColumnComment, and lines that yield no id are dropped. lines must
	 * be non-null.
	 */
	public ArrayList<Comment> parseCommentLines(ArrayList<String> lines) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		if (lines.size() > 0) {
			for (int i = 0; i < lines.size(); i++) {
				Comment comment = new ColumnComment().parse(lines.get(i));
				if (comment.getId() != null) {
					comments.add(comment);
				}
			}
		}
		return comments;
	}

	/**
	 * Every mode starts with the creation time and member count. INFO_ALL adds the last-member
	 * date plus task, document and action lines separated by "\r\n". The two member-card modes add
	 * only the action count or the last task date. Fans columns skip task and action parts in all
	 * modes, and any mode not listed returns "".
	 */
	public String getStatus(Context context, int mode) {
		String status = context.getString(R.string.column_status);
		status = status.replace("{create}", Utils.string2Before(context, create_date));
		status += ", " + context.getString(R.string.column_status_member).replace("{n}", "" + follow_number);
		if (mode == INFO_ALL) {
			String date = Utils.string2Before(context, follow_last);
			if (date != null && date.length() > 0) {
				status += ", " + context.getString(R.string.column_status_member_last).replace("{date}", date);
			}
			if (!Column.TYPE_FANS.equalsIgnoreCase(type)) {
				status += "\r\n";
				status += context.getString(R.string.column_status_task).replace("{n}", "" + task_number);
				// A task_last later than now is shown with string2After, an earlier one with
				// string2Before.
				if (Utils.string2Timestamp(task_last) > System.currentTimeMillis()) {
					date = Utils.string2After(context, task_last);
				} else {
					date = Utils.string2Before(context, task_last);
				}
				if (date != null && date.length() > 0) {
					status += ", " + context.getString(R.string.column_status_task_last).replace("{date}", date);
				}
			}

			status += "\r\n";
			status += context.getString(R.string.column_status_document).replace("{n}", "" + document_number);
			date = Utils.string2Before(context, document_last);
			if (date != null && date.length() > 0) {
				status += ", " + context.getString(R.string.column_status_document_last).replace("{date}", date);
			}

			if (!Column.TYPE_FANS.equalsIgnoreCase(type)) {
				status += "\r\n";
				status += context.getString(R.string.column_status_action).replace("{n}", "" + action_number);
				date = Utils.string2Before(context, action_last);
				if (date != null && date.length() > 0) {
					status += ", " + context.getString(R.string.column_status_action_last).replace("{date}", date);
				}
			}
		} else if (mode == INFO_CREATE_MEMBER_ACTIONNUMBER) {// 显示打卡次数即可
			if (!Column.TYPE_FANS.equalsIgnoreCase(type)) {
				status += ", " + context.getString(R.string.column_status_action).replace("{n}", "" + action_number);
			}
		} else if (mode == INFO_CREATE_MEMBER_CARDLAST) {
			if (!Column.TYPE_FANS.equalsIgnoreCase(type)) {
				String date;
				if (Utils.string2Timestamp(task_last) > System.currentTimeMillis()) {
					date = Utils.string2After(context, task_last);
				} else {
					date = Utils.string2Before(context, task_last);
				}
				if (date != null && date.length() > 0) {
					status += ", " + context.getString(R.string.column_status_task_last).replace("{date}", date);
				}
			}
		} else if (mode != INFO_CREATE_MEMBER) {
			status = "";
		}
		return status;
	}

	/**
	 * 根据column id从网络获取该版块的相关信息。
	 */
	public static void retrieveColumn(final User user, final String columnId, final OnColumnReady onReady) {
		String url = "http://column.service.example/get.php?" + user.getUrlArgu();
		url += "&column_id=" + columnId;
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				// A reply that does not parse to an id is shown as a toast. A good reply is cached
				// with save before onReady receives it.
				Column column = new Column(user, rtn);
				if (column.id == null) {
					Alert.toast(user.context, rtn);
				} else {
					save(user, column);
					if (onReady != null) {
						onReady.run(column);
					}
				}
			}
		});
	}

	/**
	 * 从本地缓存优先查找指定的Column.
	 */
	public static void retrieve(final User user, final String columnId, final OnColumnReady onReady) {
		String cache = getColumnCachePath(user, columnId);
		// The cache is used only when the file passes FileInfo.isFileOk, can be read, and parses
		// to a column with an id. Any other case falls through to the server request.
		if (FileInfo.isFileOk(cache)) {
			byte[] bytes = Utils.getFileContent(cache);
			if (bytes != null) {
				String content = new String(bytes);
				Column column = new Column(user, content);
				if (column.id != null) {
					if (onReady != null) {
						onReady.run(column);
					}
					return; // 如果cache不可用，从网络获取
				}
			}
		}
		retrieveColumn(user, columnId, new OnColumnReady() {
			@Override
			public void run(Column column) {
				// retrieveColumn has already saved the column, so this writes the same content
				// again before handing it on.
				save(user, column);
				if (onReady != null) {
					onReady.run(column);
				}
			}
		});
	}

	/** 保存指定的column至cache */
	public static void save(User user, Column column) {
		// Stores exactly toString's output, which is why retrieve can rebuild the column with the
		// constructor.
		String content = column.toString();
		String cache = getColumnCachePath(user, column.id);
		Utils.putFileContent(cache, content.getBytes());
	}

	/**
	 * Cache files live at <user dir>/column/<id>.column. The result is null when
	 * Utils.createUserDir fails.
	 */
	private static String getColumnCachePath(User user, String columnId) {
		String dir = Utils.createUserDir(user.id, "/column");
		return (dir == null) ? null : dir + "/" + columnId + ".column";
	}

	/**
	 * Callback for handing over a list of columns.
	 */
	public static abstract class OnColumnsReady {
		public abstract void run(ArrayList<Column> columns);
	}

	/**
	 * Callback used by retrieve, retrieveColumn and the column selector in share.
	 */
	public static abstract class OnColumnReady {
		public abstract void run(Column column);
	}

	/**
	 * Prefixes the type name with the "create" string.
	 */
	public static String getColumnTypeCreatorName(Context context, String columnType) {
		return context.getString(R.string.create) + getColumnTypeName(context, columnType);
	}

	/**
	 * Unknown types, including TYPE_NORMAL and null, fall back to the generic column name.
	 * getColumnTypeHint and getColumnTypeIcon below use the same fallback.
	 */
	public static String getColumnTypeName(Context context, String columnType) {
		if (TYPE_SELF.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_self);
		} else if (TYPE_WORK.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_work);
		} else if (TYPE_COACH.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_coach);
		} else if (TYPE_FANS.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_fans);
		} else if (TYPE_ORG.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_org);
		} else {
			return context.getString(R.string.column);
		}
	}

	public static String getColumnTypeHint(Context context, String columnType) {
		if (TYPE_SELF.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_self_hint);
		} else if (TYPE_WORK.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_work_hint);
		} else if (TYPE_COACH.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_coach_hint);
		} else if (TYPE_FANS.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_fans_hint);
		} else if (TYPE_ORG.equalsIgnoreCase(columnType)) {
			return context.getString(R.string.column_org_hint);
		} else {
			return context.getString(R.string.columncreate_hint);
		}
	}

	/**
	 * Each known type maps to one drawable, and any other value gets sign_ok.
	 */
	public static int getColumnTypeIcon(String columnType) {
		if (TYPE_SELF.equalsIgnoreCase(columnType)) {
			return R.drawable.emoji_165;
		} else if (TYPE_WORK.equalsIgnoreCase(columnType)) {
			return R.drawable.emoji_119;
		} else if (TYPE_COACH.equalsIgnoreCase(columnType)) {
			return R.drawable.emoji_285;
		} else if (TYPE_FANS.equalsIgnoreCase(columnType)) {
			return R.drawable.emoji_378;
		} else if (TYPE_ORG.equalsIgnoreCase(columnType)) {
			return R.drawable.emoji_55;
		} else {
			return R.drawable.sign_ok;
		}
	}

}
