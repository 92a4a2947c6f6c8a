/*
 * Keeps one user's alarms in memory and stores them as one text line per alarm in "alarms.cfg"
 * under that user's root folder. read() rebuilds the list from that file, and save() registers the
 * alarms that are kept with the system AlarmManager and writes them back. startAlarm is the static
 * path taken when an alarm fires: it holds a partial wake lock, loads a fresh User's cache, shows
 * a notification for each due alarm, removes it and saves. add, remove, replace, addContent and
 * removeContent change only the in-memory list, and none of it reaches disk or the AlarmManager
 * until the next save().
 */
package torsalor.up.util.alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.content.Content;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.sns.user.User;
import torsalor.up.util.Utils;
import torsalor.up.util.file.LogList;

public class AlarmCache {
	
	public static final String SHORTCUT = "torsalor:alarmrunner";
	
	/**
	 * read() swaps in a whole new list, sorted by Alarm.CompratorForAlarm, while add() appends at
	 * the end without sorting again.
	 */
	private ArrayList<Alarm> items = new ArrayList<Alarm>();
	
	private final User user;
	
	public AlarmCache(User user) {
		this.user = user;
	}
	
	/**
	 * Clears the list when there is no path, no file or only blank content; lines that parse to
	 * null or to an alarm without an id are skipped; a thrown failure is logged and leaves the
	 * list as it was.
	 */
	public AlarmCache read() {
		final ArrayList<Alarm> newItems = new ArrayList<Alarm>();
		try {
			final String cachePath = getCachePath(user.id);
			if(cachePath == null){items.clear();}
			else {
				final byte[] bytes = Utils.getFileContent(cachePath);
				if(bytes == null){items.clear();}
				else {
					final String rtn = new String(bytes);
					if(rtn.trim().length() == 0){items.clear();}
					else {
						final String[] split = rtn.split("\n");
						if(split.length == 0){items.clear();}
						else {
							for(int i = 0; i < split.length; i++){
								final Alarm item = Alarm.parseAlarm(user.context, split[i]);
								if(item != null && item.getId() != null){
									newItems.add(item);
								}
							}
							// Sorting comes before the assignment, so the field never holds a
							// partly built list.
							Collections.sort(newItems, new Alarm.CompratorForAlarm());
							items = newItems;
						}
					}
				}
			}
		} catch(Error e){
			LogList.logError("alarmcache.read", "Error:" + e.getLocalizedMessage());
		} catch(Exception e){
			LogList.logError("alarmcache.read", "Exception:" + e.getLocalizedMessage());
		}
		return this;
	}
	
	public void save(){
		try {
			final AlarmManager am = (AlarmManager)user.context.getSystemService(Context.ALARM_SERVICE);
			final long current = System.currentTimeMillis();
			final String cachePath = getCachePath(user.id);
			if(cachePath != null){
				String rtn = "";
				// The file is written from the end of the list back to the start; read() sorts
				// again, so the order on disk does not matter.
				for(int i = items.size() - 1; i >= 0; i--){
					final Alarm alarm = items.get(i);
					if(alarm != null){
						// Example: an alarm for 10:00 saved at 10:59 is set again and written, but
						// at 11:01 the gap is over 3,600,000 ms, so it is cancelled and left out
						// of the file while staying in memory until the next read().
						if(current - alarm.getTimeStamp() > 1000 * 60 * 60){//Drop alarms that passed more than an hour ago.
							alarm.cancel(user.context, am);
						} else {
							alarm.set(user, am);
							if(!rtn.equals("")){rtn += "\n";}
							rtn += alarm.toString();
						}
					}
				}
				final byte[] bytes = rtn.getBytes();
				Utils.putFileContent(cachePath, bytes);
			}
		} catch(Error e){
			LogList.logError("alarmcache.save", "Error:" + e.getLocalizedMessage());
		} catch(Exception e){
			LogList.logError("alarmcache.save", "Exception:" + e.getLocalizedMessage());
		}
	}
	
	public static final void startAlarm(final Context context){
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmRunner");
        wakelock.setReferenceCounted(false);
        // The timeout caps the lock at 10 seconds apart from the delayed release below.
        wakelock.acquire(10 * 1000);//10 seconds
		LogList.logMessage("AlarmRunner.start", "WakeLock Acquired.");
		// A new User is built here so the alarm list is read fresh from disk.
		final User user = new User(context);
		user.alarmCache.read();
		final ArrayList<Alarm> ready = user.alarmCache.getExpiredAlarms();
		// When nothing is due the method returns without saving.
		if(ready.size() == 0){return;}
		for(int i = 0; i < ready.size(); i++){
			final Alarm alarm = ready.get(i);
			if(alarm != null){
				try {
					// The notification id is the current time cut to an int plus the loop index, so
					// each notification gets its own slot even within the same millisecond.
					Utils.showNotification(user.context, (int)System.currentTimeMillis() + i, 
							R.drawable.icon, alarm.getMessage(), alarm.getShownSource(user),
								alarm.getMessage(), alarm.getNoticeUrl(user), true, true, true);
					// Only an alarm whose notification did not throw is removed; one that failed
					// stays, and save() sets it again if it is under an hour late.
					user.alarmCache.remove(alarm);
				} catch(Error e){
					LogList.log("Alarm.showNotification:" + alarm.getId(), e);
				} catch(Exception e){
					LogList.log("Alarm.showNotification:" + alarm.getId(), e);
				}
			}
		}
		// Writes the file without the shown alarms and sets the remaining ones again.
		user.alarmCache.save();
	    // The release is posted to the calling thread's Looper after the same 10 seconds as the
	    // timeout.
	    new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
			    wakelock.release();
				LogList.logMessage("AlarmRunner.start", "WakeLock Released.");
			}
	    }, 10 * 1000);
	}
	
	/**
	 * Due means the time stamp is at or before now, with no lower bound, so an alarm that is days
	 * late is still returned.
	 */
	private ArrayList<Alarm> getExpiredAlarms() {
		final ArrayList<Alarm> rtn = new ArrayList<Alarm>();
		final long current = System.currentTimeMillis();
		for(int i = 0; i < items.size(); i++){
			final Alarm alarm = items.get(i);
			if(alarm != null && current >= alarm.getTimeStamp()){
				rtn.add(alarm);
			}
		}
		return rtn;
	}
	
	/**
	 * Picks the earliest alarm whose shouldShow() is true; the strict comparison keeps the earlier
	 * list entry on a tie, and it returns null when no entry qualifies.
	 */
	public Alarm getFirstAlarm() {
		if(items.size() == 0){return null;}
		long memory = Long.MAX_VALUE;
		Alarm rtn = null;
		for(int i = 0; i < items.size(); i++){
			final Alarm alarm = items.get(i);
			if(alarm != null && alarm.shouldShow() && memory > alarm.getTimeStamp()){
				memory = alarm.getTimeStamp();
				rtn = alarm;
			}
		}
		return rtn;
	}

	//Add & Remove & Replace //////////////////////////////////////////////////////////////////////
	public String add(final Alarm alarm){
		if(alarm == null || alarm.getId() == null || alarm.getTime().trim().length() == 0){return null;}
		if(!alarm.isTaskValid(user)){return null;}
		if(!exist(alarm)){
			items.add(alarm);
			return alarm.getId();
		} else {return null;}
	}
	
	/**
	 * Uses the same input check as add(), matches by Alarm.equals, and cancels the matched alarm
	 * with the AlarmManager at once.
	 */
	public String remove(final Alarm alarm){
		if(alarm == null || alarm.getId() == null || alarm.getTime().trim().length() == 0){return null;}
		final AlarmManager am = (AlarmManager)user.context.getSystemService(Context.ALARM_SERVICE);
		for(int i = 0; i < items.size(); i++){
			final Alarm item = items.get(i);
			if(alarm.equals(item)){
				// Returning straight after the removal keeps the index loop from running on the
				// shortened list.
				items.remove(item);
				item.cancel(user.context, am);//Cancel alarm that is sets before.
				return alarm.getId();
			}
		}
		return null;
	}
	
	/**
	 * Removing first cancels the old alarm and lets add() pass its duplicate check; the new alarm
	 * is only set at the next save().
	 */
	public void replace(final Alarm alarm){
		remove(alarm);
		add(alarm);
	}
	
	public int size(){
		return items.size();
	}
	
	public boolean exist(final Alarm alarm){
		// A null alarm counts as already present.
		if(alarm == null){return true;}
		for(int i = 0; i < items.size(); i++){
			final Alarm item = items.get(i);
			if(alarm.equals(item)){
				return true;
			}
		}
		return false;
	}
	
	public Alarm get(final int index){
		return items.get(index);
	}
	
	public Alarm getById(final String id){
		if(id == null){return null;}
		for(int i = 0; i < items.size(); i++){
			final Alarm item = items.get(i);
			if(id.equals(item.getId())){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Alarm parts of the content's mix are cast to ItemAlarm and button parts to ItemButtons, and
	 * each is removed; any failure ends the work without a log entry.
	 */
	public void removeContent(final Content content){
		if(content == null){return;}
		try {
			content.silentLoadMix(null);
			final Mix mix = content.getMix();
			if(mix == null){return;}
			final ArrayList<Item> alarmItems = mix.getItems("alarm");
			for(int i = 0; i < alarmItems.size(); i++){
				remove((ItemAlarm)alarmItems.get(i));
			}
			final ArrayList<Item> buttonsItems = mix.getItems("buttons");
			for(int i = 0; i < buttonsItems.size(); i++){
				remove((ItemButtons)buttonsItems.get(i));
			}
		} catch(Error e){
		} catch(Exception e){
		}
	}
	
	public void addContent(final Column column, final Content content){
		if(content == null){return;}
		try {
			content.silentLoadMix(null);
			final Mix mix = content.getMix();
			if(mix == null){return;}
			final ArrayList<Item> alarmItems = mix.getItems("alarm");
			for(int i = 0; i < alarmItems.size(); i++){
				final ItemAlarm item = (ItemAlarm)alarmItems.get(i);
				// Each item gets its column and content before add(), so it already carries them
				// when add() checks it and when save() writes it.
				item.setContent(column, content);
				add(item);
			}
			final ArrayList<Item> buttonsItems = mix.getItems("buttons");
			for(int i = 0; i < buttonsItems.size(); i++){
				final ItemButtons item = (ItemButtons)buttonsItems.get(i);
				item.setContent(column, content);
				add(item);
			}
		} catch(Error e){
			LogList.logError("alarmcache.addContent", "Error:" + e.getLocalizedMessage());
		} catch(Exception e){
			LogList.logError("alarmcache.addContent", "Exception:" + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns null when the user root is unknown, and read() and save() then do nothing with the
	 * file.
	 */
	private static String getCachePath(final String userid){
		final String root = Utils.getUserRoot(userid);
		return root == null ? null : root + "/alarms.cfg";
	}
}
