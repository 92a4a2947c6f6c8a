/*
 * Holds the signed-in account for the app: identity, server domains, labels, unread markers,
 * version numbers and a Profile, all kept in one private SharedPreferences store that reload()
 * reads and save() rewrites in full. Construction reads that store and then has the friend,
 * column, task, alarm and session caches load their own data. register() and sync() send a request
 * on a background thread, and mapping() turns the key=value reply into these fields, persists them
 * and may start an app upgrade download. Results go back to the caller on the Activity's UI
 * thread.
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.baidu.location.BDLocation;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.ColumnCache;
import torsalor.noza.column.content.TaskCache;
import torsalor.up.sns.FriendCache;
import torsalor.up.sns.chat.SessionCache;
import torsalor.up.util.Cacher;
import torsalor.up.util.DeviceInfo;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.AlarmCache;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.LogList;

public class User
{
	public String id = null;
	public String sim_id = null;
	public String domain = null;
	public String filedomain = null;
	public String videodomain = null;
	private String labels = null;

	public String baidu_channel_id = null;
	public String baidu_user_id = null;

	public int skin = 0;
	public int lastversion = -1;
	public int version = -1;
	public int newversion = -1;

	public boolean canManage = false;

	/**
	 * Concatenated "[id]" tokens. The brackets stop one id from matching inside another, e.g. "1"
	 * does not match "[12]".
	 */
	private String unReadIDs = "";

	public boolean signSystemNotice = false;
	public boolean signQuestionCoach = false;
	public boolean signQuestionMember = false;

	public final Context context;

	/**
	 * Field initializers run before the constructor body, so every cache exists before reload()
	 * asks it to read.
	 */
	public final FriendCache friendCache = new FriendCache(this);

	public final ColumnCache columnCache = new ColumnCache(this);
	public final TaskCache taskCache = new TaskCache(this);
	public final AlarmCache alarmCache = new AlarmCache(this);

	public final SessionCache sessionCache = new SessionCache(this);

	public DeviceInfo device;
	public Profile profile;

	public User(Context context)
	{
		this.context = context;
		// Loads the saved state, so a new instance starts from the last save().
		reload();
	}

	public void addUnRead(String id)
	{
		// Blank ids and ids already present are ignored, so each id is stored once. Example: ""
		// then "7" gives "[7]", then "12" gives "[7][12]".
		if ((id == null) || (id.trim().equals("")) || unReadIDs.contains("[" + id + "]")) return;
		unReadIDs += "[" + id + "]";
		save();
	}

	public boolean hasUnRead()
	{
		// True when any token is present. The store only ever holds bracketed tokens or nothing.
		return (unReadIDs.trim().length() > 0);
	}

	public boolean hasUnRead(String id)
	{
		if ((id == null) || (id.trim().equals(""))) return false;
		return unReadIDs.contains("[" + id + "]");
	}

	public void removeUnRead(String id)
	{
		if ((id == null) || (id.trim().equals(""))) return;
		if (!unReadIDs.contains("[" + id + "]")) return;
		// Example: "[7][12]" with id "7" becomes "[12]". save() runs only when something was
		// removed.
		unReadIDs = unReadIDs.replace("[" + id + "]", "");
		save();
	}

	public void removeUnRead()
	{
		unReadIDs = "";
		save();
	}

	public boolean containsLabel(String label)
	{
		// A null label means no label is required, so it counts as present.
		if (label == null) return true;
		if ((labels == null) || (labels.length() == 0)) return false;
		// Labels are comma separated and must match exactly. With "a,b", "b" matches but " b" and
		// "a,b" do not.
		String[] tmp = labels.split(",");
		for (int i = 0; i < tmp.length; i++)
		{
			if (label.equals(tmp[i])) return true;
		}
		return false;
	}

	public boolean isForbidden()
	{
		// Not forbidden if the date is empty, the all-zero date text, the text "null", or already
		// in the past.
		if ((profile.forbidden != null) && (profile.forbidden.trim().length() != 0)//
				&& (!profile.forbidden.trim().equals("0000-00-00 00:00:00"))//
				&& (!profile.forbidden.trim().equalsIgnoreCase("null")) //
				&& (Utils.string2Timestamp(profile.forbidden) >= System.currentTimeMillis()))
		{
			String after = Utils.string2After(context, profile.forbidden);
			String message = context.getString(R.string.forbidhelp);
			// Fills the {date}, {after} and {reason} placeholders of the help text. The alert is a
			// side effect of checking.
			message = message.replace("{date}", profile.forbidden).replace("{after}", after);
			message = message.replace("{reason}", profile.forbidden_reason);
			Alert.alert(context, message);
			return true;
		}
		return false;
	}

	public void reload()
	{
		// A fresh Profile replaces the old one before loading, so fields missing from the store
		// fall back to Profile's own defaults.
		profile = new Profile();
		try
		{
			SharedPreferences preference = context.getSharedPreferences(PREFREENCE_NAME, Context.MODE_PRIVATE);
			id = preference.getString("id", null);
			sim_id = preference.getString("sim_id", null);
			domain = preference.getString("domain", null);
			filedomain = preference.getString("filedomain", null);
			videodomain = preference.getString("videodomain", null);
			labels = preference.getString("labels", null);
			baidu_channel_id = preference.getString("baidu_channel_id", null);
			baidu_user_id = preference.getString("baidu_user_id", null);

			skin = preference.getInt("skin", 0);
			lastversion = preference.getInt("lastversion", -1);
			newversion = preference.getInt("newversion", -1);

			signSystemNotice = preference.getBoolean("signSystemNotice", false);
			signQuestionCoach = preference.getBoolean("signQuestionCoach", false);
			signQuestionMember = preference.getBoolean("signQuestionMember", false);

			unReadIDs = preference.getString("unReadIDs", "");

			profile.set(preference);
		}
		catch (Error e)
		{
			LogList.log("User.save", e);
		}
		catch (Exception e)
		{
			LogList.log("User.save", e);
		}
		// Kept in a separate try, so a failure reading preferences does not stop the caches from
		// loading, and the reverse.
		try
		{
			columnCache.read();
			taskCache.read();
			alarmCache.read();
			friendCache.read();
			sessionCache.read();
			device = new DeviceInfo(context);
		}
		catch (Error e)
		{
			LogList.log("User.save", e);
		}
		catch (Exception e)
		{
			LogList.log("User.save", e);
		}
		try
		{
			// The installed versionCode, compared with a server version in upgrade(). It is -1 if
			// the package lookup fails.
			version = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionCode;
		}
		catch (Exception e)
		{
			version = -1;
		}
	}

	public void clear()
	{
		try
		{
			// Only id and sim_id are reset in memory. The other fields keep their values until
			// reload() runs.
			id = null;
			sim_id = null;
			SharedPreferences preference = context.getSharedPreferences(PREFREENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.clear();
			editor.commit();
		}
		catch (Error e)
		{

		}
		catch (Exception e)
		{

		}
	}

	public void save()
	{
		try
		{
			SharedPreferences preference = context.getSharedPreferences(PREFREENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			// The editor is cleared first, so the store ends up holding exactly the keys written
			// below plus those the profile adds. Keys left out here are dropped.
			editor.clear();
			editor.putString("id", id);
			editor.putString("sim_id", sim_id);
			editor.putString("domain", domain);
			editor.putString("filedomain", filedomain);
			editor.putString("videodomain", videodomain);
			editor.putString("labels", labels);
			editor.putString("baidu_channel_id", baidu_channel_id);
			editor.putString("baidu_user_id", baidu_user_id);

			editor.putInt("skin", skin);
			editor.putInt("lastversion", lastversion);
			editor.putInt("newversion", newversion);

			editor.putBoolean("signSystemNotice", signSystemNotice);
			editor.putBoolean("signQuestionCoach", signQuestionCoach);
			editor.putBoolean("signQuestionMember", signQuestionMember);

			editor.putString("unReadIDs", unReadIDs);

			profile.preparePreference(editor);

			if (!editor.commit()) LogList.logError("User.save", "Commit failed!");
		}
		catch (Error e)
		{
			LogList.log("User.save", e);
		}
		catch (Exception e)
		{
			LogList.log("User.save", e);
		}
	}

	/**
	 * Returns "" on success, or otherwise a non-empty message. On success the reply's fields are
	 * copied into this user and saved.
	 */
	private String mapping(String url)
	{
		String rtn = Network.getContent(context, url);
		// No response at all becomes the localized refresh-error text.
		if (rtn == null) rtn = context.getString(R.string.error_refresh);
		else
		{
			HashMap<String, String> map = Utils.string2map(rtn, ";", "=", false);
			if ((map == null) || (!map.containsKey("id")))
			{
				// A reply with no id key is a failure. The added space keeps it non-empty even
				// when the server returned "", so callers never read it as success.
				rtn += " ";
			}
			else
			{
				String id = map.get("id");
				if ((id != null) && (!id.trim().equals("")))
				{
					this.id = id;
					this.sim_id = map.get("sim_id");
					this.domain = map.get("domain");
					this.filedomain = map.get("filedomain");
					this.videodomain = map.get("videodomain");
					this.labels = Encode.decode(map.get("labels"));
					this.baidu_channel_id = map.get("baidu_channel_id");
					this.baidu_user_id = map.get("baidu_user_id");
					this.profile.set(map);
					// Only the exact text "true" grants manage rights. canManage is not written by
					// save(), so it comes only from the latest reply.
					if (map.containsKey("manage") && "true".equals(map.get("manage")))
					{
						this.canManage = true;
					}
					else
					{
						this.canManage = false;
					}
					// Saved before the upgrade check, so the new identity is stored even if the
					// download never finishes.
					save();
					if (map.containsKey("version"))
					{
						final int targetVersion = Utils.getInt(map.get("version"), -1);
						upgrade(targetVersion);
					}
					rtn = "";
				}
			}
		}
		return rtn;
	}

	private void upgrade(final int targetVersion)
	{
		// Upgrades only when the target is positive and newer than the installed versionCode.
		if (targetVersion <= 0) return;
		if (targetVersion <= version) return;
		final String cache = getVersionCache(targetVersion);
		// A download recorded as finished for this same version, whose file still checks out, is
		// offered again without downloading.
		if ((newversion == targetVersion) && (FileInfo.isFileOk(cache)))
		{
			installNewVersion(cache);
			return;
		}
		Utils.removeFiles(cache);
		// Cleared before the download starts. If the download is cut off, the check above will not
		// trust the partial file later.
		newversion = -1;
		save();
		Cacher cacher = new Cacher(context);
		String url = "http://app.example/download";
		cacher.run(url, cache, new Runnable()
		{
			public void run()
			{
				// Set only once the download completes, then saved and offered for install.
				newversion = targetVersion;
				save();
				installNewVersion(cache);
			}
		});
	}

	private void installNewVersion(final String cache)
	{
		try
		{
			Alert.alert(context, R.string.hint_newversion, new Runnable()
			{
				public void run()
				{
					// The user's confirmation opens the downloaded package file.
					Url.open(context, cache);
				}
			});
		}
		catch (Exception e)
		{
			Alert.toast(context, ("Eexception:" + e.getLocalizedMessage()));
		}
	}

	private String getVersionCache(int v)
	{
		// The file lives under the cache directory for the current id and is named by version,
		// e.g. version 5 gives ".../noza.5.apk".
		return Utils.getCacheDir(id) + "/noza." + v + ".apk";
	}

	public String getUrlArgu()
	{
		// Values are joined without escaping. A null field appears as the text "null".
		return "id=" + this.id + "&sim_id=" + this.sim_id + "&domain=" + this.domain + "&sex=" + this.profile.sex + "&version=" + this.version;
	}

	public void register(final Runnable success, final Utils.StringRunnable fail)
	{
		// The no-argument Handler posts to the calling thread's Looper, so this must be called
		// from a thread that has one, normally the UI thread. The request starts after 100 ms.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				new Thread()
				{
					public void run()
					{
						String url = "http://user.app.example/register.php?sim_id=" + sim_id + "&source=" + Uri.encode(context.getString(R.string.download_source));
						final String rtn = mapping(url);
						if ((rtn != null) && (rtn.equals("")))
						{
							// context is cast to Activity to reach the UI thread, so register()
							// needs an Activity context.
							if (success != null) ((Activity) context).runOnUiThread(success);
						}
						else
						{
							LogList.logError("User.register", "Error: " + rtn);
							if (fail != null) ((Activity) context).runOnUiThread(new Runnable()
							{
								public void run()
								{
									fail.run(rtn);
								}
							});
						}
					}
				}.start();
			}
		}, 100);
	}

	public void sync(final Runnable success, final Utils.StringRunnable fail)
	{
		// Sync location first
		try
		{
			// The request is built only when a location answer arrives. When loc is null, the
			// profile keeps its previous location fields.
			BaiduLocation.getLocation(context, new BaiduLocation.OnReceiveLocation()
			{
				public void run(BDLocation loc)
				{
					try
					{
						if (loc != null)
						{
							profile.province = loc.getProvince();
							profile.city = loc.getCity();
							profile.district = loc.getDistrict();
							profile.address = loc.getAddrStr();
							profile.loc_time = loc.getTime();
							profile.loc_error_code = loc.getLocType();
							profile.loc_latitude = loc.getLatitude();
							profile.loc_lontitude = loc.getLongitude();
							profile.loc_radius = loc.getRadius();
						}

						// A missing IMEI is sent as an empty string rather than "null".
						profile.device_id = (device.imei == null) ? "" : device.imei;
						profile.device_brand = Build.BRAND;
						profile.device_model = Build.MODEL;

						String argu = getUrlArgu();

						argu += "&notice_alert=" + profile.notice_alert;
						argu += "&accept_time=" + profile.accept_time;
						argu += "&accept=" + Uri.encode(profile.accept);
						// Slogan and username go through Encode.encode. The other text fields use
						// Uri.encode, and the numbers are appended as they are.
						argu += "&slogan=" + Encode.encode(profile.slogan);
						argu += "&username=" + Encode.encode(profile.username);
						argu += "&userpassword=" + Uri.encode(profile.userpassword);
						argu += "&usercode=" + profile.usercode;

						argu += "&device_id=" + Uri.encode(profile.device_id);
						argu += "&device_brand=" + Uri.encode(profile.device_brand);
						argu += "&device_model=" + Uri.encode(profile.device_model);

						argu += "&province=" + Uri.encode(profile.province);
						argu += "&city=" + Uri.encode(profile.city);
						argu += "&district=" + Uri.encode(profile.district);
						argu += "&address=" + Uri.encode(profile.address);
						argu += "&loc_time=" + Uri.encode(profile.loc_time);
						argu += "&loc_error_code=" + profile.loc_error_code;
						argu += "&loc_latitude=" + profile.loc_latitude;
						argu += "&loc_lontitude=" + profile.loc_lontitude;
						argu += "&loc_radius=" + profile.loc_radius;

						final String url = "http://user.app.example/sync.php?" + argu;

						// mapping() does network I/O, so it runs off the callback thread. As in
						// register(), the outcome goes back through the Activity's UI thread.
						Thread thread = new Thread()
						{
							public void run()
							{
								try
								{
									final String rtn = mapping(url);
									if ((rtn != null) && (rtn.equals("")))
									{
										if (success != null) ((Activity) context).runOnUiThread(success);
									}
									else
									{
										if (fail != null) ((Activity) context).runOnUiThread(new Runnable()
										{
											public void run()
											{
												fail.run(rtn);
											}
										});
									}
								}
								catch (Error e)
								{
									LogList.log("User.sync.thread", e);
								}
								catch (Exception e)
								{
									LogList.log("User.sync.thread", e);
								}
							}
						};
						thread.start();
					}
					catch (Error e)
					{
						LogList.log("User.sync", e);
					}
					catch (Exception e)
					{
						LogList.log("User.sync", e);
					}
				}
			});
		}
		catch (Error e)
		{

		}
		catch (Exception e1)
		{

		}
	}

	public String getShownName()
	{
		return this.profile.getUserName(context);
	}

	/**
	 * Copies the scores, grade and account fields from a server-side item, then persists them.
	 */
	public void syncWithUserItem(UserItem item)
	{
		this.profile.score_access = item.profile.score_access;
		this.profile.score_attractive = item.profile.score_attractive;
		this.profile.grade = item.profile.grade;
		this.profile.username = item.profile.username;
		this.profile.userpassword = item.profile.userpassword;
		this.profile.usercode = item.profile.usercode;
		save();
	}

	public byte[] decode(byte[] source)
	{
		// With no id the bytes come back unchanged. Otherwise the key is the text from Encode.md5
		// of the id.
		if (id != null)
		{
			String key = Encode.md5(id, true);
			source = decode(source, key);
		}
		return source;
	}

	public byte[] encode(byte[] source)
	{
		// Mirrors decode(byte[]): the same id-derived key, and no change when id is null.
		if (id != null)
		{
			String key = Encode.md5(id, true);
			source = encode(source, key);
		}
		return source;
	}

	private static byte[] decode(byte[] source, String key)
	{
		// The whole array is processed, since the length passed is source.length.
		return decode(source, key.getBytes(), source.length);
	}

	private static byte[] encode(byte[] source, String key)
	{
		return encode(source, key.getBytes(), source.length);
	}

	/**
	 * Compresses the bitmap at quality 90 and transforms the first ensize bytes with the key. It
	 * returns null if compression fails, produces no bytes, or throws.
	 */
	private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format, String key, int ensize)
	{
		byte[] bs = null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			boolean rtn = bitmap.compress(format, 90, out);
			if (rtn)
			{
				out.flush();
				byte[] bytes = out.toByteArray();
				if ((bytes != null) && (bytes.length != 0))
				{
					out.close();
					bs = encode(bytes, key.getBytes(), ensize);
				}
			}
		}
		catch (Exception e)
		{

		}
		return bs;
	}

	/**
	 * Name of the private SharedPreferences file shared by reload(), save() and clear().
	 */
	private static final String PREFREENCE_NAME = "nozauser";

	private static native byte[] decode(byte[] source, byte[] key, int length);

	private static native byte[] encode(byte[] source, byte[] key, int length);

	private static native byte[] sdecode(byte[] source, long seed, int pos, int length, byte[] key);

	private static native byte[] sencode(byte[] source, long seed, int pos, int length, byte[] key);
}
