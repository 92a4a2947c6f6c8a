/*
 * Base for stored alarms that hold an id, a time string, a tone, a message, a preview flag and
 * options. toString writes these as "key=value;" pairs that the map constructor reads back, and
 * parseAlarm picks ItemAlarm or ItemButtons from a type key. set first resolves the tone to a
 * local file through downloadTone, which may use a background thread. Only then does setExact
 * register a PendingIntent keyed by the id with AlarmManager, cancelling any earlier one first.
 * Subclasses supply the summary, option handling, delay and icon.
 */
package torsalor.up.util.alarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.content.Content;
import torsalor.noza.column.medal.Medal;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.service.UpReceiver;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Html;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.file.AudioPlayerDialog;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.ImageButton;

public abstract class Alarm {
	
	/**
	 * Used when the tone is "default": downloadTone copies this asset into the user's cache once
	 * and reuses the copy.
	 */
	public static final String DEFAULT_TONE = "file:///android_asset/Passing_Through.mp3";
	
	protected String id = null;
	public final String getId() {
		return id;
	}
	
	/**
	 * A blank time gives timestamp 0, so such an alarm is never shown.
	 */
	public final boolean shouldShow() {
		return getTimeStamp() > System.currentTimeMillis();
	}
	
	/**
	 * True only for ItemAlarm or ItemButtons whose content is found in the user's task cache and
	 * has not expired. An exception thrown before valid is reassigned, such as from the lookup,
	 * leaves it true.
	 */
	public final boolean isTaskValid(User user) {
		boolean valid = true;
		try {
			if(this instanceof ItemAlarm) {
				String columnId = ((ItemAlarm)this).columnId;
				String contentId = ((ItemAlarm)this).contentId;
				Content content = user.taskCache.findById(columnId, contentId);
				valid = (content != null && !content.hasExpired());
			} else if(this instanceof ItemButtons) {
				String columnId = ((ItemButtons)this).columnId;
				String contentId = ((ItemButtons)this).contentId;
				Content content = user.taskCache.findById(columnId, contentId);
				valid = (content != null && !content.hasExpired());
			} else {
				valid = false;
			}
		} catch(Error e) {
		} catch(Exception e) {}
		return valid;
	}
	
	private String time = "";
	public final String getTime() {
		return time;
	}
	public final long getTimeStamp() {
		// 0 stands for "no time" here, and delayTime and shouldShow rely on it.
		return (time.trim().length() == 0) ? 0 : Utils.string2Timestamp(time);
	}
	public final void setTime(String time) {
		this.time = time;
	}
	/**
	 * For example, minutes = 10 adds 600000 ms; an alarm with no time stays unchanged.
	 */
	public final void delayTime(long minutes) {
		long tmp = getTimeStamp();
		if(tmp != 0) {
			setTime(Utils.getStandardTime(tmp + 1000 * 60 * minutes));
		}
	}
	/**
	 * Keeps the time-of-day part after the first space and replaces the date part with c's date; a
	 * time with no space is left alone.
	 */
	public final void changeTimeDate(Calendar c) {
		if(time != "" && time.contains(" ")) {
			time = Utils.getStandardDate(c.getTimeInMillis()) + " " + time.split(" ")[1];
		}
	}
	
	private String tone = "";
	private String tonename = "";
	private long tonelength = 0;
	
	public final String getTonePath() {
		return tone;
	}
	public final String getToneName() {
		return tonename;
	}
	public final long getToneLength() {
		return tonelength;
	}
	public final void setTonePath(String path) {
		tone = path;
		// The name is the last path segment, for example "a/b/ring.mp3" gives "ring.mp3"; a path
		// without "/" is used whole, because lastIndexOf returns -1.
		tonename = tone.substring(tone.lastIndexOf("/") + 1).trim();
	}
	public final void setToneName(String name) {
		tonename = name;
	}
	public final void setToneLength(long length) {
		tonelength = length;
	}
	
	private boolean preview = true;
	public final boolean isPreview() {
		return preview;
	}
	public final void setPreview(boolean preview) {
		this.preview = preview;
	}
	
	private String message = "";
	public final String getMessage() {
		// The map constructor stores the decoded message without trimming, so the getter trims
		// again.
		return message.trim();
	}
	public final void setMessage(String input) {
		message = input.trim();
	}
	
	public final String getTimeStr(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getTimeStamp());
		// Calendar.MONTH counts from 0, hence the +1; hour and minute are zero-padded below, so
		// 7:05 prints as "07:05".
		String text = (calendar.get(Calendar.MONTH) + 1) + context.getString(R.string.month);
		text += calendar.get(Calendar.DATE) + context.getString(R.string.date);
		text += "  ";
		String hour = calendar.get(Calendar.HOUR_OF_DAY) + "";
		if(hour.length() == 1) {
			hour = "0" + hour;
		}
		String minute = calendar.get(Calendar.MINUTE) + "";
		if(minute.length() == 1) {
			minute = "0" + minute;
		}
		text += hour + ":" + minute;
		return text;
	}
	
	public final void downloadTone(final User user, final Runnable onError, final Runnable runnable) {
		try {
			if(tone == null || tone.trim().length() == 0 || tone.trim().equalsIgnoreCase("http://")) {
				if(onError != null) {onError.run();}
				Alert.toast(user.context, "Null tone path: " + tone);
			} else if(tone.toLowerCase().trim().equals("default")) {
				new Thread() {
					@Override
					public void run() {
						final String cache = Utils.getCacheDir(user.id) + "/defaultTone.mp3";
						if(!FileInfo.isFileOk(cache)) {
							Utils.copyAssetToExternalStorage(user.context, DEFAULT_TONE, cache);
						}
						// tone is replaced by the local path, so later toString and uploadTone see
						// the cache file instead of "default".
						tone = cache;
						if(runnable != null) {runnable.run();}
					}
				}.start();
			} else if(tone.toLowerCase().trim().startsWith("file://")) {
				// Local file URIs are used as they are, and the callback runs on the calling
				// thread.
				if(runnable != null) {runnable.run();}
			} else {
				final String cache = Utils.getCachePath(tone, user.id);
				// A tone already cached for this user is reused without downloading it again.
				if(FileInfo.isFileOk(cache)) {
					tone = cache;
					if(runnable != null) {runnable.run();}
				} else {
					new Thread() {
						@Override
						public void run() {
							try {
								Html pageSaver = Html.getHtmlDownloader(user.context);
								pageSaver.downloadDownloadable(tone, cache);
								tone = cache;
								// If the download throws, the error is logged and the callback is
								// not run.
								if(runnable != null) {runnable.run();}
							} catch(Error e) {LogList.logError("alarm.downloadTone inside", "Error:" + e.getLocalizedMessage());} catch(Exception e) {LogList.logError("alarm.downloadTone inside", "Exception:" + e.getLocalizedMessage());}
						}
					}.start();
				}
			}
		} catch(Error e) {LogList.logError("alarm.downloadTone", "Error:" + e.getLocalizedMessage());} catch(Exception e) {LogList.logError("alarm.downloadTone", "Exception:" + e.getLocalizedMessage());}
	}
	
	public final boolean uploadTone(User user, Utils.StringRunnable onProgress) {
		boolean valid = true;
		// "default" is kept as it is; any other tone is replaced by the value Url.uploadFile
		// returns, and a null result reports failure and leaves tone null.
		if(!tone.toLowerCase().trim().equals("default")) {
			tone = Url.uploadFile(user, tone, "alarm", onProgress);
			if(tone == null) {valid = false;}
		}
		return valid;
	}
	
	public final void playTone(final User user) {
		downloadTone(user, null, new Runnable() {
			@Override
			public void run() {
				((Activity)user.context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(tone != null) {
							new AudioPlayerDialog(user.context, false, tonelength, tone);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Filled from the "options" key by the map constructor and written back by toString as
	 * bracketed encoded entries.
	 */
	public final ArrayList<Option> options = new ArrayList<Option>();
	
	public abstract String getSummary(User user);
	public abstract boolean isMe(User user);
	public abstract boolean canPreview(User user);
	public abstract String getShownSource(User user);
	public abstract String getNoticeUrl(User user);
	
	/**
	 * These codes are negative, so they cannot equal a position in options.
	 */
	public static final int ACTION_ACCEPT = -99;
	public static final int ACTION_REFUSE = -98;
	public static final int ACTION_DELAY = -97;
	public abstract void onOptionClick(UpLayout upLayout, int index, Medal.OnMedalReady onReady, Utils.StringRunnable onError, Runnable onFailure);
	
	/**
	 * Moves the alarm later by the given minutes, saves it and reports the snooze. onSuccess runs
	 * once it is saved.
	 */
	public abstract void delay(User user, int minutes, Runnable onSuccess);
	
	/**
	 * As delay(user, minutes, onSuccess), with onError given the message of anything it throws.
	 */
	public final void delay(User user, int minutes, Runnable onSuccess, Utils.StringRunnable onError) {
		// Only Exception is caught; an Error from delay still propagates, and a null onError
		// silently drops the message.
		try {
			delay(user, minutes, onSuccess);
		} catch (Exception e) {
			if (onError != null) onError.run(e.getLocalizedMessage());
		}
	}
	
	protected Alarm() {
		// Every alarm made here has id "", and equals treats two such alarms as equal.
		id = "";
	}
	
	/**
	 * Missing keys keep the field defaults; a null map returns before id is set, leaving it null.
	 */
	protected Alarm(Context context, HashMap<String, String> content) {
		if(content == null) {return;}
		if(content.containsKey("id")) {
			id = content.get("id");
		}
		// A blank id becomes null, and equals never matches a null id, not even against the same
		// object.
		if(id != null && id.trim().length() == 0) {
			id = null;
		}
		
		if(content.containsKey("time")) {
			// Text fields are decoded here because toString encodes them.
			time = Encode.decode(content.get("time"));
		}
		if(content.containsKey("tone")) {
			tone = Encode.decode(content.get("tone"));
		}
		if(content.containsKey("tonename")) {
			tonename = Encode.decode(content.get("tonename"));
		}
		if(content.containsKey("tonelength")) {
			tonelength = Utils.getLong(content.get("tonelength"), 0);
		}
		if(content.containsKey("message")) {
			message = Encode.decode(content.get("message"));
		}
		if(content.containsKey("preview")) {
			// Any value other than "false" in any case, including an empty one, turns preview on.
			preview = !"false".equalsIgnoreCase(content.get("preview"));
		}
		if(content.containsKey("options")) {
			String optionsText = content.get("options");
			if(optionsText != null && optionsText.contains("[") && optionsText.contains("]")) {
				// "[a][b]" loses its first and last characters and splits on "][", giving "a" and
				// "b"; each is decoded and parsed, and options with blank text are dropped.
				String[] optionsArray = optionsText.substring(1, optionsText.length() - 1).split("\\]\\[");
				for(int i = 0; i < optionsArray.length; i ++) {
					Option option = new Option(context, Encode.decode(optionsArray[i]));
					if(option.text.trim().length() > 0) {
						options.add(option);
					}
				}
			}
		}
	}
	
	@Override
	public String toString() {
		String rtn = "";
		rtn += "id=" + ((id == null) ? "" : id) + ";";
		rtn += "time=" + Encode.encode(time) + ";";
		rtn += "tone=" + Encode.encode(tone) + ";";
		rtn += "tonename=" + Encode.encode(tonename) + ";";
		rtn += "tonelength=" + tonelength + ";";
		rtn += "message=" + Encode.encode(message) + ";";
		rtn += "preview=" + (preview ? "true" : "false") + ";";
		String optionsText = "";
		for(int i = 0; i < options.size(); i ++) {
			optionsText += "[" + Encode.encode(options.get(i).toString()) + "]";
		}
		rtn += "options=" + optionsText + ";";
		return rtn;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof Alarm) {
			Alarm a = (Alarm)obj;
			if (a.getId() != null && this.getId() != null) {
				result = this.getId().equalsIgnoreCase(a.getId());
			}
		}
		return result;
	}
	
	public static class CompratorForAlarm implements Comparator<Alarm> {
		@Override
		public int compare(Alarm f1, Alarm f2) {
			int result = 0;
			try {
				long r = f2.getTimeStamp() - f1.getTimeStamp();
				if (r > 0) {
					result = -1;
				} else if (r != 0){
					result = 1;
				}
			} catch(Error e){} catch(Exception e) {}
			return result;
		}
		@Override
		public boolean equals(Object object){
			return true;
		}
	};
	
	public final void set(final User user, final AlarmManager mgr) {
		// setExact runs only from downloadTone's callback, so scheduling waits for the tone to be
		// local and may happen on a background thread.
		downloadTone(user, null, new Runnable() { @Override public void run() {setExact(user, mgr);}});
	}
	
	@TargetApi(23)
	private final void setExact(final User user, AlarmManager mgr) {
		try {
			PendingIntent pi = getPendingIntent(user.context);
			if(mgr != null) {
				mgr.cancel(pi);
			}
			if(isTaskValid(user) && mgr != null) {
				long time = getTimeStamp();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
				} else {
					mgr.set(AlarmManager.RTC_WAKEUP, time, pi);
				}
			}
		} catch(Error e) {
			LogList.logError("alarm.set", "Error:" + e.getLocalizedMessage());
		} catch(Exception e) {
			LogList.logError("alarm.set", "Exception:" + e.getLocalizedMessage());
		}
	}
	
	public final void cancel(Context context, AlarmManager mgr) {
		try {
			if(mgr != null) {mgr.cancel(getPendingIntent(context));}
		} catch(Error e) {
			LogList.logError("alarm.cancel", "Error:" + e.getLocalizedMessage());
		} catch(Exception e) {
			LogList.logError("alarm.cancel", "Exception:" + e.getLocalizedMessage());
		}
	}
	
	private final PendingIntent getPendingIntent(Context context) {
		// PendingIntents are matched by the intent's data, so the id in the URI gives each alarm
		// its own PendingIntent, and cancel finds the one that set registered.
		Intent intent = new Intent(context, UpReceiver.class);
		intent.setData(Uri.parse("torsalor:alarmrunner?id=" + getId()));
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public abstract void setIcon(ImageButton icon, User user);
	
	/**
	 * Returns null for blank text, a missing or unknown type, or anything thrown while parsing;
	 * the type name is matched ignoring case.
	 */
	public static Alarm parseAlarm(Context context, String text) {
		if(text == null || text.trim().length() == 0) {
			return null;
		}
		try {
			HashMap<String, String> attributes = Utils.string2map(text, ";", "=", false);
			if(!attributes.containsKey("type")) {
				return null;
			} else {
				String type = attributes.get("type").trim();
				if(type.equalsIgnoreCase("alarm")) {
					return new ItemAlarm(context, attributes);
				} else if(type.equalsIgnoreCase("buttons")) {
					return new ItemButtons(context, attributes);
				} else {
					return null;
				}
			}
		} catch(Error e) {
			return null;
		} catch(Exception e) {
			return null;
		}
	}
	
	public static abstract class OnAlarmReady {
		public abstract void run(Alarm alarm);
	}

}
