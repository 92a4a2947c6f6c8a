/*
 * Holds an alarm tied to one content entry of a column, keeping both the column's and the
 * content's details, and reports the user's response to a server on the column's domain. Data
 * comes in either from a stored key map, through the constructor, or from live Column and Content
 * objects, through setContent. toString writes the same keys back out, so its key names and
 * encoded fields must stay in step with the constructor. Option clicks and delays both go through
 * submitAction, which sends a GET request and may turn an "_OK_" reply into a Medal. The user's
 * alarmCache is shared state: a delay replaces this item there, and a successful option click
 * removes it, each followed by a save.
 */
package torsalor.up.mix.buttons;

import android.content.Context;

import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.content.Content;
import torsalor.noza.column.medal.Medal;
import torsalor.noza.column.medal.Medal.OnMedalReady;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.sns.user.User;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.alarm.Alarm;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.ImageButton;

public class ItemAlarm extends Alarm implements Item {
	/**
	 * Defaults are empty strings and 0, so an item built from a null or partial map still yields a
	 * complete key list in toString.
	 */
	public String columnId = ""; 
	public String columnDomain = "";
	public String columnIcon = "";
	public String columnName = "";
	public String columnType = "";
	public int columnActionToChat = 0;
	public int columnRecordSecret = 0;
	
	public String contentId = "";
	public String contentTitle = "";
	public String contentStart = "";
	public String contentExpire = "";
	public String contentIcon = "";
	public String contentType = "";
	private String contentUserId = "";
	private String contentUserDomain = "";
		
	public static final String TYPE = "alarm";
	public String getType() { return TYPE; }
	
	/**
	 * A missing key keeps its default, and a null map leaves every field at its default. Icons,
	 * names, titles and start/expire go through Encode.decode, mirroring the Encode.encode calls
	 * in toString. Ids, domain, types and user fields are taken raw, and the two flags fall back
	 * to 0 through Utils.getInt.
	 */
	public ItemAlarm(Context context, HashMap<String, String> hashMap) {
		super(context, hashMap);
		if (hashMap != null) {
			if (hashMap.containsKey("columnId")) columnId = hashMap.get("columnId");
			if (hashMap.containsKey("columnDomain")) columnDomain = hashMap.get("columnDomain");
			if (hashMap.containsKey("columnIcon")) columnIcon = Encode.decode(hashMap.get("columnIcon"));
			if (hashMap.containsKey("columnName")) columnName = Encode.decode(hashMap.get("columnName"));
			if (hashMap.containsKey("columnType")) columnType = hashMap.get("columnType");
			if (hashMap.containsKey("columnRecordSecret")) columnRecordSecret = Utils.getInt(hashMap.get("columnRecordSecret"), 0);
			if (hashMap.containsKey("columnActionToChat")) columnActionToChat = Utils.getInt(hashMap.get("columnActionToChat"), 0);
			
			if (hashMap.containsKey("contentId")) contentId = hashMap.get("contentId");
			if (hashMap.containsKey("contentTitle")) contentTitle = Encode.decode(hashMap.get("contentTitle"));
			if (hashMap.containsKey("contentStart")) contentStart = Encode.decode(hashMap.get("contentStart"));
			if (hashMap.containsKey("contentExpire")) contentExpire = Encode.decode(hashMap.get("contentExpire"));
			if (hashMap.containsKey("contentIcon")) contentIcon = Encode.decode(hashMap.get("contentIcon"));
			if (hashMap.containsKey("contentType")) contentType = hashMap.get("contentType");
			if (hashMap.containsKey("contentUserId")) contentUserId = hashMap.get("contentUserId");
			if (hashMap.containsKey("contentUserDomain")) contentUserDomain = hashMap.get("contentUserDomain");
		}
	}
	
	/**
	 * The id comes from Mix.getUniqueId with a time difference of 0. The two default options sit
	 * at list indexes 0 and 1, which onOptionClick sends to the server as the choice number.
	 */
	public ItemAlarm(User user) {
		super();
		if (user != null) {
			resetId(user, 0);
		}
		options.add(new Option(user.context, user.context.getString(R.string.hint_alarm_option_1)));
		options.add(new Option(user.context, user.context.getString(R.string.hint_alarm_option_2)));
	}
	
	/**
	 * A null argument leaves that group of fields unchanged, so the column and the content can be
	 * updated separately. Values are stored as given, without decoding.
	 */
	public void setContent(Column column, Content content) {
		if (column != null) {
			columnId = column.id;
			columnDomain = column.domain;
			columnIcon = column.icon;
			columnName = column.name;
			columnType = column.type;
			columnRecordSecret = column.record_secret;
			columnActionToChat = column.action_to_chat;
		}
		if (content != null) {
			contentId = content.getId();
		    contentTitle = content.getTitleOrSummary();
		    contentStart = content.start;
			contentExpire = content.expire;
			contentIcon = content.getFavoriteIcon();
			contentType = content.getType();
			contentUserId = content.getUserId();
			contentUserDomain = content.getUserDomain();
		}
	}
	
	/**
	 * With a null user the current id is kept.
	 */
	public void resetId(User user, int timeDiff) {
		if (user != null) id = Mix.getUniqueId(user, TYPE, timeDiff);
	}

	@Override
	public String toString() {
		// Pairs are appended after the superclass text, each as key=value followed by ';'. For
		// example, columnActionToChat 1 adds "columnActionToChat=1;".
		String rtn = super.toString();
		rtn += "type=" + getType() + ";";
		rtn += "columnId=" + columnId + ";";
		rtn += "columnDomain=" + columnDomain + ";";
		rtn += "columnIcon=" + Encode.encode(columnIcon) + ";";
		rtn += "columnName=" + Encode.encode(columnName) + ";";
		rtn += "columnType=" + columnType + ";";
		rtn += "columnActionToChat=" + columnActionToChat + ";";
		rtn += "columnRecordSecret=" + columnRecordSecret + ";";
		
		rtn += "contentId=" + contentId + ";";
		rtn += "contentTitle=" + Encode.encode(contentTitle) + ";";
		rtn += "contentStart=" + Encode.encode(contentStart) + ";";
		rtn += "contentExpire=" + Encode.encode(contentExpire) + ";";
		rtn += "contentIcon=" + Encode.encode(contentIcon) + ";";
		rtn += "contentType=" + contentType + ";";
		rtn += "contentUserId=" + contentUserId + ";";
		rtn += "contentUserDomain=" + contentUserDomain + ";";
		return rtn;
	}
	
	@Override
	public String toXML() {
		// Returns the same key=value text as toString.
		return this.toString();
	}
	
	@Override
	public String toText() {
		return "";
	}
	
	@Override
	public boolean upload(User user, StringRunnable onProgress) {
		return uploadTone(user, onProgress);
	}
	
	@Override
	public void destroy() {}
	
	@Override
	public String getNoticeUrl(User user) {
		// With domain d1, column 12 and content 34, this gives "task:d1/12/34".
		return "task:" + columnDomain + "/" + columnId + "/" + contentId;
	}
	
	@Override
	public String getSummary(User user) {
		return Utils.string2After2(user.context, getTime()) + ", " + contentTitle;
	}
	
	@Override
	public boolean isMe(User user) {
		// Stays false until contentUserId is filled from the map or from setContent, because the
		// default is an empty string.
		return user.id.equals(contentUserId);
	}
	
	@Override
	public boolean canPreview(User user) {
		return isPreview();
	}
	
	@Override
	public String getShownSource(User user) {
		// A blank or all-space column name falls back to the string resource hint_unsubmit instead
		// of "name>>>title".
		if (columnName != null && columnName.trim().length() != 0) {
			return columnName + ">>>" + contentTitle;
		} else {
			return user.context.getString(R.string.hint_unsubmit);
		}
	}
	
	@Override
	public void setIcon(ImageButton icon, User user) {
		icon.setImageResource(R.drawable.sign_blank);
		if (columnIcon == null || !columnIcon.trim().toLowerCase().startsWith("http://")) {
			icon.setImageResource(R.drawable.favicon);
		} else {
			Cacher.setRectIcon(user, icon, columnIcon);
		}
	}
	
	@Override
	public void delay(User user, final int delay, Runnable onSuccess) { //Minute
		try {
			delayTime(delay);
			user.alarmCache.replace(this);
			user.alarmCache.save();
			onSuccess.run();
			submitAction(user, Alarm.ACTION_DELAY, "", delay + user.context.getString(R.string.minute), null, null, false);
		} catch (Error e) {
		} catch (Exception e) {}
	}

	@Override
	public void onOptionClick(final UpLayout upLayout, final int number, final OnMedalReady onSuccess, final StringRunnable onFail, final Runnable onCancel) {
		// number serves both as the list index and as the choice value sent to the server. A null
		// option only shows a toast, and no callback runs.
		final Option option = options.get(number);
		if (option == null) {
			Alert.toast(upLayout.context, "Option is null.");
		} else {
			// Shows progress, and on success removes this alarm from the cache and saves before
			// handing the medal, or null, to the caller.
			submitAction(upLayout.user, number, option.text, "", new OnMedalReady() {
					@Override
					public void run(Medal medal) {
						try {
							upLayout.user.alarmCache.remove(ItemAlarm.this);
							upLayout.user.alarmCache.save();
							if (onSuccess != null) onSuccess.run(medal);
						} catch (Error e) {
						} catch (Exception e) {}
					}
				}, onFail, true);
		}
	}
	
	private static boolean isHostLabel(String domain) {
		// Accepts dot-separated labels of letters, digits and hyphens: "a.b-c" passes, while
		// "a..b", "a/b" and null fail.
		return domain != null && domain.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*");
	}
	
	private void submitAction(final User user, int action, final String actionText, String data, final OnMedalReady onSuccess, final StringRunnable onFail, boolean showProgress) {
		try {
			String url;
			// The domain is checked before progress is shown, so a rejected domain calls onFail
			// with null and leaves no dialog open.
			if (!isHostLabel(columnDomain)) {
				if (onFail != null) onFail.run(null);
				return;
			}
			if (showProgress) Progress.show(user.context, user.context.getString(R.string.uploading));
			// "domain" in the host is replaced by the column's domain
			url = "http://domain.appserver.example/content/alarmaction_add.php".replace("domain", columnDomain);
			url += "?" + user.getUrlArgu();
			url += "&user_country=" + Encode.encode(user.profile.country);
			url += "&user_province=" + Encode.encode(user.profile.province);
			url += "&user_city=" + Encode.encode(user.profile.city);
			url += "&user_district=" + Encode.encode(user.profile.district);
			// Ids, types and numbers are appended raw, while free text goes through Encode.encode.
			url += "&column_id=" + columnId;
			url += "&column_icon=" + Encode.encode(columnIcon);
			url += "&column_name=" + Encode.encode(columnName);
			url += "&column_type=" + columnType;
			url += "&column_action_to_chat=" + columnActionToChat;
			url += "&column_record_secret=" + columnRecordSecret;
			url += "&content_id=" + contentId;
			url += "&content_title=" + Encode.encode(contentTitle);
			url += "&content_start=" + Encode.encode(contentStart);
			url += "&content_expire=" + Encode.encode(contentExpire);
			// The choice is either an option index or Alarm.ACTION_DELAY, and choice_limit is
			// always sent as 0.
			url += "&choice_limit=" + 0;
			url += "&choice=" + action;
			url += "&choice_text=" + Encode.encode(actionText);
			url += "&data=" + Encode.encode(data);
			url += "&mix_item=" + getId();
			url += "&mix_item_type=" + getType();
			// Progress.hide is called on both paths even when showProgress was false. The first
			// callback passes the failure input straight to onFail.
			Network.getResult(user, url, new StringRunnable() { //onFatal
						@Override
						public void run(String input) {
							Progress.hide(user.context);
							if (onFail != null) onFail.run(input);
						}	
					}, new StringRunnable() { //onSuccess
						@Override
						public void run(String rtn) {
							try {
								Progress.hide(user.context);
								// A null reply, or one not starting with "_OK_", goes to onFail
								// unchanged. After "_OK_", the rest is decoded, and a Medal whose
								// id is not null is passed to onSuccess. A bare "_OK_", a
								// non-medal body or a null id all give onSuccess(null), and with
								// no onSuccess, as in delay, nothing runs.
								if (rtn == null || !rtn.startsWith("_OK_")) {
									if (onFail != null) onFail.run(rtn);
									return;
								} else {
									if (onSuccess != null) {
										if (rtn.length() > "_OK_".length()) {
											String rtnXML = Encode.decode(rtn.substring("_OK_".length()));
											if (Medal.isMedal(rtnXML)) {
												Medal medal = new Medal(rtnXML);
												if (medal.id != null) {
													onSuccess.run(medal);
													return;
												}
											}
										}
										onSuccess.run(null);
									}
								}
							} catch (Error e) {
							} catch (Exception e) {}
						}
					}
			);
		} catch (Error e) {
		} catch (Exception e) {}
	}
	
}
