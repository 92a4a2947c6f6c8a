/*
 * Stores one user's alarms as lines in a per-user text file and keeps AlarmManager in step with
 * it. Each public static method builds a fresh instance, reads the file, changes the list, then
 * saves and re-arms every remaining alarm, so nothing is held between calls. Alarms are matched by
 * tone, either raw or in cache-path form.
 */
package torsalor.up.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.up.service.UpReceiver;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Utilities;

public class AlarmDB {
	
	/**
	 * Filled by read in the order set by Alarm.CompratorForAlarm; alarms appended later stay at
	 * the end until the next read.
	 */
	private final ArrayList<Alarm> items = new ArrayList<Alarm>();
	private final User user;
	
	private AlarmDB(final User user) {
		this.user = user;
	}
	
	/**
	 * Returns this so callers can chain it onto the constructor. A missing path, unreadable file
	 * or blank content leaves items empty; otherwise each line becomes one Alarm, and then the
	 * list is sorted.
	 */
	private AlarmDB read() {
		final String path = Storage.getAlarmCachePath(user.id);
		if (path == null) return this;
		final byte[] bytes = Storage.getFileContent(path);
		if (bytes == null) return this;
		final String content = new String(bytes);
		if (content.trim().length() == 0) return this;
		final String[] lines = content.split("\n");
		if (lines.length == 0) return this;
		for (int i = 0; i < lines.length; i ++) {
			final Alarm item = new Alarm().parse(lines[i]);
			items.add(item);
		}
		Collections.sort(items, new Alarm.CompratorForAlarm());
		return this;
	}
	
	/**
	 * Joins each alarm's non-null toString with newlines. An empty list writes an empty file, so
	 * removing the last alarm clears storage.
	 */
	private void save() {
		final String path = Storage.getAlarmCachePath(user.id);
		if (path != null) {
			String rtn = "";
			for (int i = 0; i < items.size(); i += 1) {
				final String str = items.get(i).toString();
				if (str != null) {
					if (!rtn.equals("")) rtn += "\n";
					rtn += str;
				}
			}						
			final byte[] bytes = rtn.getBytes();
			Utilities.putContent(path, bytes);
		}
	}

	/**
	 * Cancels and then sets each alarm as RTC_WAKEUP at the wall-clock time parsed from its time
	 * string.
	 */
	private void setupAll() {
		if (items.size() == 0) return;
		final AlarmManager mgr = (AlarmManager)user.context.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < items.size(); i += 1) {
			final Alarm alarm = items.get(i);
			final PendingIntent pi = getPendingIntent(alarm);
			mgr.cancel(pi);
			mgr.set(
				AlarmManager.RTC_WAKEUP,
				Storage.string2Timestamp(alarm.time),
				pi
			);
		}
	}
		
	/**
	 * All alarms share request code 0 and one receiver, so only the data URI (SHORTCUT plus tone)
	 * tells their PendingIntents apart. Two alarms with the same tone share a PendingIntent, and
	 * the one set last wins.
	 */
	public PendingIntent getPendingIntent(final Alarm alarm) {
		final Intent intent = new Intent(user.context, UpReceiver.class);
		intent.setData(Uri.parse(AlarmRunner.SHORTCUT + alarm.tone));
		return PendingIntent.getBroadcast(
			user.context,
			0,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT
		);
	}
	
	public static ArrayList<Alarm> getAll(final User user) {
		final AlarmDB db = new AlarmDB(user).read();
		return db.items;
	}
	
	public static Alarm findAlarmByTone(final User user, final String tone) {
		if (tone == null) return null;
		  
		final AlarmDB db = new AlarmDB(user).read();
		for (int i = 0; i < db.items.size(); i += 1) {
			final Alarm a = db.items.get(i);
			if (a.tone == null) continue;
			// Matches whether the caller holds the raw tone or its cache path, in either
			// direction.
			if (a.tone.equals(tone) 
				|| Storage.getCachePath(a.tone, user.id).equals(tone)
				|| Storage.getCachePath(tone, user.id).equals(a.tone)) {
				return a;
			}
		}
		return null;
	}
	
	public static void refresh(final User user) {
		final AlarmDB db = new AlarmDB(user).read();
		db.setupAll();
	}
	
	public static void add(final User user, final Alarm alarm) {
		final AlarmDB db = new AlarmDB(user).read();
		db.items.add(alarm);
		db.save();
		db.setupAll();
	}
	
	public static void remove(final User user, final Alarm alarm) {
		final AlarmManager mgr = (AlarmManager)user.context.getSystemService(Context.ALARM_SERVICE);
		final AlarmDB db = new AlarmDB(user).read();
		// Walks backwards so removing an entry cannot shift entries not yet visited; every match
		// is removed and its trigger cancelled.
		for (int i = db.items.size() - 1; i >= 0; i --) {
			final Alarm a = db.items.get(i);
			if (a.tone == null) continue;
			if (a.tone.equals(alarm.tone) || Storage.getCachePath(a.tone, user.id).equals(alarm.tone)) {
				db.items.remove(a);
				mgr.cancel(db.getPendingIntent(a));
			}			
		}
		db.save();
		db.setupAll();
	}
	
	public static void replace(final User user, final Alarm alarm) {
		final AlarmDB db = new AlarmDB(user).read();
		final AlarmManager mgr = (AlarmManager)user.context.getSystemService(Context.ALARM_SERVICE);
		for (int i = db.items.size() - 1; i >= 0; i --) {
			final Alarm a = db.items.get(i);
			if (a.tone == null) continue;
			if (a.tone.equals(alarm.tone) || Storage.getCachePath(a.tone, user.id).equals(alarm.tone)) {
				db.items.remove(a);		
				mgr.cancel(db.getPendingIntent(a));
			}
		}
		// Appended after the old matches are dropped and cancelled, so setupAll arms only the new
		// time.
		db.items.add(alarm);
		db.save();
		db.setupAll();
	}
	
}
