/*
 * An alarm item that ties a set of choice options to one column and one piece of content, and
 * reports the user's choice to the column's server. It is filled either from a key-value map in
 * the constructor or from a Column and Content through setContent. toString writes the same keys
 * back, encoding the same text fields the map constructor decodes. onOptionClick gathers input for
 * the picked option and passes it to submitAction, and delay does the same for a postponement. A
 * reply starting with "_OK_" counts as success and may carry a medal.
 */
package torsalor.up.mix.buttons;

import android.content.Context;

import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.content.Content;
import torsalor.noza.column.medal.Medal;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.sns.user.User;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Alarm;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.ImageButton;

public class ItemButtons extends Alarm implements Item {

	/**
	 * Upper bound on the option count; the editor refuses to add an option once the list holds
	 * this many.
	 */
	public final static int MAX_OPTIONS = 9;
	/**
	 * Type tag used in the unique id, in the toString output and as the mix_item_type query value.
	 */
	public final static String TYPE = "buttons";
	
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
	/**
	 * Author of the content, set only from the map or setContent; isMe compares the user's id with
	 * it.
	 */
	private String contentUserId = "";
	private String contentUserDomain = "";
	
	/**
	 * Every key is optional, and a missing key keeps the empty-string or zero default. Icon, name,
	 * title, start, expire and content icon go through Encode.decode to match the Encode.encode
	 * calls in toString. Ids, types and domains are stored as given, and the two flags fall back
	 * to 0 through Utils.getInt. A null map leaves every default.
	 */
	public ItemButtons(Context context, HashMap<String, String> data) {
		super(context, data);
		if (data != null) {
			if (data.containsKey("columnId")) columnId = data.get("columnId");
			if (data.containsKey("columnDomain")) columnDomain = data.get("columnDomain");
			if (data.containsKey("columnIcon")) columnIcon = Encode.decode(data.get("columnIcon"));
			if (data.containsKey("columnName")) columnName = Encode.decode(data.get("columnName"));
			if (data.containsKey("columnType")) columnType = data.get("columnType");			
			if (data.containsKey("columnRecordSecret")) columnRecordSecret = Utils.getInt(data.get("columnRecordSecret"), 0);
			if (data.containsKey("columnActionToChat")) columnActionToChat = Utils.getInt(data.get("columnActionToChat"), 0);
			if (data.containsKey("contentId")) contentId = data.get("contentId");
			if (data.containsKey("contentTitle")) contentTitle = Encode.decode(data.get("contentTitle"));
			if (data.containsKey("contentStart")) contentStart = Encode.decode(data.get("contentStart"));
			if (data.containsKey("contentExpire")) contentExpire = Encode.decode(data.get("contentExpire"));
			if (data.containsKey("contentIcon")) contentIcon = Encode.decode(data.get("contentIcon"));
			if (data.containsKey("contentType")) contentType = data.get("contentType");
			if (data.containsKey("contentUserId")) contentUserId = data.get("contentUserId");
			if (data.containsKey("contentUserDomain")) contentUserDomain = data.get("contentUserDomain");		
		}
	}
	
	/**
	 * Builds an empty item; an id is assigned with order 0 only when a user is given.
	 */
	public ItemButtons(final User user) {
		super();
		if (user != null) resetId(user, 0);
	}
	
	/**
	 * Either argument may be null; the matching group of fields then keeps its current values.
	 */
	public void setContent(Column thisColumn, Content thisContent) {
		if (thisColumn != null) {
			columnId = thisColumn.id;
			columnDomain = thisColumn.domain;
			columnIcon = thisColumn.icon;
			columnName = thisColumn.name;
			columnType = thisColumn.type;
			columnRecordSecret = thisColumn.record_secret;
			columnActionToChat = thisColumn.action_to_chat;
		}
		if (thisContent != null) {
			contentId = thisContent.getId();
			contentTitle = thisContent.getTitleOrSummary();
			contentStart = thisContent.start;
			contentExpire = thisContent.expire;
			contentIcon = thisContent.getFavoriteIcon();
			contentType = thisContent.getType();
			contentUserId = thisContent.getUserId();
			contentUserDomain = thisContent.getUserDomain();
		}
	}
	
	/////////////////////////////////////Override/////////////////////////////////////
	
	@Override
	public void resetId(User user, int order) {
		// A null user leaves the current id unchanged.
		if (user != null) id = Mix.getUniqueId(user, TYPE, order);
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public String toString() {
		// Starts from the inherited alarm fields and appends one "key=value;" pair per field.
		String rtn = super.toString();
		rtn += "type=" + TYPE + ";";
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
		return toString();
	}
	
	@Override
	public String toText() {
		return "";
	}
	
	@Override
	public boolean upload(User user, final Utils.StringRunnable onFinish) {
		return uploadTone(user, onFinish);
	}
		
	@Override
	public void destroy() {
		//Do nothing here.
	}
	
	@Override
	public String getNoticeUrl(User user) {
		// For example, domain "a", column "7" and content "9" give "task:a/7/9".
		return "task:" + columnDomain + "/" + columnId + "/" + contentId;
	}
	
	@Override
	public String getSummary(User user) {
		// Relative text for the alarm time from Utils.string2After2, followed by the content
		// title; user must be non-null.
		return Utils.string2After2(user.context, getTime()) + ", " + contentTitle;
	}
	
	@Override
	public boolean isMe(User user) {
		return user.id.equals(contentUserId);
	}
	
	@Override
	public boolean canPreview(User user) {
		return isPreview();
	}
	
	@Override
	public String getShownSource(User user) {
		// A null or whitespace-only column name, such as "  ", shows the unsubmitted hint instead
		// of "name>>>title".
		return ((columnName != null) && (columnName.trim().length() != 0)) ? 
				(columnName + ">>>" + contentTitle) : user.context.getString(R.string.hint_unsubmit); 
	}
	
	@Override
	public void setIcon(ImageButton iconButtonView, User user) {
		iconButtonView.setImageResource(R.drawable.sign_blank);
		if ((columnIcon != null) && columnIcon.trim().toLowerCase().startsWith("http://")) {
			Cacher.setRectIcon(user, iconButtonView, columnIcon);
		} else {
			iconButtonView.setImageResource(R.drawable.favicon);
		}
	}
	
	/////////////////////////////////////Public/////////////////////////////////////
	
	@Override
	public void delay(User user, int minutes, Runnable onSuccess) {
		try {
			// Order matters here: shift the time, replace and save the cached alarm, run the
			// caller's callback, then report ACTION_DELAY with no progress dialog and no
			// callbacks. Any failure is swallowed, so an error while saving skips both the
			// callback and the report.
			delayTime(minutes);
			user.alarmCache.replace(this);
			user.alarmCache.save();
			onSuccess.run();
			submitAction(user, Alarm.ACTION_DELAY, "", 0, 
					minutes + user.context.getString(R.string.minute), 
					null, null, false);
		} catch (Error e) {
		} catch (Exception e) { }
	}
	
	@Override
	public void onOptionClick(final UpLayout upLayout, final int index, final Medal.OnMedalReady onSuccess, final Utils.StringRunnable onFail, Runnable onCancel) {
		// index must be within the options list, because an out-of-range get is not caught; the
		// check only covers a null entry.
		final Option option = options.get(index);
		if (option == null) { Alert.toast(upLayout.context, "Option is null.");  return; }
		option.getData(upLayout, onCancel, new Utils.StringRunnable() {
			public void run(String dataInputed) {				
				// The option index is sent as the choice, its text as the choice text and its
				// score as the limit. On success the task is removed from the user's task cache
				// before the caller sees the medal.
				submitAction(upLayout.user, index, option.text, option.score, dataInputed, new Medal.OnMedalReady() {
					public void run(Medal thisMedal) {
						try {
							upLayout.user.taskCache.remove(columnId, contentId);
							if (onSuccess != null) onSuccess.run(thisMedal);
						} catch (Error e) {
						} catch (Exception e) { }
					}
				}, onFail, true);
			}
		});		
	}
	
	/////////////////////////////////////Private/////////////////////////////////////

	private boolean isColumnHost(String url) {
		// True only when the address parses and its host equals the column domain plus
		// ".service.example", ignoring case; a malformed address gives false.
		try {
			String host = new java.net.URL(url).getHost();
			return host != null && host.equalsIgnoreCase(columnDomain + ".service.example");
		} catch (java.net.MalformedURLException e) {
			return false;
		}
	}

	private void submitAction(final User user, final int action, final String actionText, final int actionLimit, 
			final String data, final Medal.OnMedalReady onSuccess, final Utils.StringRunnable onFail, 
			boolean showProgress) {
		try {
			// "domain" in the address is replaced by the column's domain
			String url = "http://domain.service.example/content/alarmaction_add.php".replace("domain", columnDomain);
			if (!isColumnHost(url)) {
				// The caller is told of the failure with a null message, and no progress dialog
				// has been shown.
				if (onFail != null) onFail.run(null);
				return;
			}
			// The dialog is shown only after the host check passes, and both network callbacks
			// hide it.
			if (showProgress) Progress.show(user.context, user.context.getString(R.string.uploading));
			url += "?" + user.getUrlArgu();
			url += "&user_country=" + Encode.encode(user.profile.country);
			url += "&user_province=" + Encode.encode(user.profile.province);
			url += "&user_city=" + Encode.encode(user.profile.city);
			url += "&user_district=" + Encode.encode(user.profile.district);
			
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
			
			// The limit is the option score, or 0 for a delay. The choice is the option index or
			// ACTION_DELAY.
			url += "&choice_limit=" + actionLimit;
			url += "&choice=" + action;
			url += "&choice_text=" + Encode.encode(actionText);
			url += "&data=" + Encode.encode(data);
			
			url += "&mix_item=" + getId();
			url += "&mix_item_type=" + getType();
			
			// The first callback handles a network error and the second handles the server reply.
			Network.getResult(user, url, new Utils.StringRunnable() {
				public void run(final String networkError) {
					Progress.hide(user.context);
					if (onFail != null) onFail.run(networkError);
				}
			}, new Utils.StringRunnable() {
				public void run(String result) {
					try {
						Progress.hide(user.context);
						// A null reply, or one without the "_OK_" prefix, goes to onFail.
						// Otherwise, text after the prefix is decoded and passed on as a Medal
						// only if Medal.isMedal accepts it and the built medal has an id. Every
						// other success passes null, so a bare "_OK_" gives onSuccess(null).
						if ((result == null) || !result.startsWith("_OK_")) {
							if (onFail != null) onFail.run(result);
						} else if (onSuccess != null) {
							if (result.length() > "_OK_".length()) {
								String medalCode = Encode.decode(result.substring("_OK_".length()));
								if (Medal.isMedal(medalCode)) {
									Medal thisMedal = new Medal(medalCode);
									if (thisMedal.id != null) onSuccess.run(thisMedal);
									else onSuccess.run(null);
								} else { 
									onSuccess.run(null);
								}
							} else {
								onSuccess.run(null);
							}
						}
					} catch (Error e) {
					} catch (Exception e) { }
				}
			});
		} catch (Error e) {
	    } catch (Exception e) { }
	}
}
