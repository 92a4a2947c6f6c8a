/*
 * Shows the user's alarms in a list dialog, one AlarmItemViewWithAction per alarm. loadItems
 * re-reads the user's alarmCache, keeps alarms whose shouldShow is true and redraws the list.
 * getItemView binds each row with two callbacks: one redraws with hideMenu set, the other reloads
 * data. The hideMenu and forceHideMenu flags are read by every row bind to decide whether its
 * action menu slides closed. The static delay offers fixed postpone times to rows.
 */
package torsalor.up.util.alarm;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.MenuList;

public class AlarmList extends UpListDialog {
	
	public boolean hideMenu = false;
	public boolean forceHideMenu = false;
	
	private final ArrayList<Alarm> items = new ArrayList<Alarm>();

	public AlarmList(UpLayout upLayout) {
		super(upLayout, R.string.noalarm, false, false, false);
		frame.title.setText(R.string.alarm);
		list.refreshData(150);
		MobclickAgent.onEvent(this.getContext(), "feature_alarm_list");
	}
	
	/**
	 * forceHideMenu stays set during the redraw so every bound row closes its menu, then clears
	 * after 300 ms, just past the 250 ms slide, before running the optional runnable. new
	 * Handler() uses the calling thread's looper, so this runs from a thread that has one.
	 */
	public void hideAllMenu(final Runnable runnable) {
		try {
			forceHideMenu = true;
			list.refreshList();
			new Handler().postDelayed(new Runnable() { public void run() {
				forceHideMenu = false;
				if (runnable != null) runnable.run();
			}}, 300);
		} catch (final Error e) {
		} catch (final Exception e) {}
	}

	@Override
	protected int getItemCount() {
		return items.size();
	}
	
	@Override
	protected View getItemView(int index, View convertView, ViewGroup parent) {
		// Recycled views are reused; any non-null convertView is treated as an
		// AlarmItemViewWithAction.
		if (convertView == null) {
			convertView = new AlarmItemViewWithAction(upLayout);
		}
		try {
			final Alarm alarm = items.get(index);
			if (alarm != null) {
				final AlarmItemViewWithAction item = (AlarmItemViewWithAction) convertView;
				// Run when a row opens its menu: hideMenu stays true until the next loadItems, so
				// every redraw closes menus on rows other than the one just opened.
				item.setAlarm(alarm, hideMenu, forceHideMenu, new Runnable() { public void run() {
					hideMenu = true;
					list.refreshList();
				}}, new Runnable() { public void run() {
					list.refreshData(-1);
				}});
			}
		} catch (final Error e) {
		} catch (final Exception e) {}
		return convertView;
	}
	
	@Override
	protected final void loadItems(int loadMode) {
		try {
			// Menus are closed first, then the cache is re-read from storage before filtering.
			hideAllMenu(null);
			upLayout.user.alarmCache.read();
			items.clear();
			for (int i = 0; i < upLayout.user.alarmCache.size(); i++) {
				final Alarm alarm = upLayout.user.alarmCache.get(i);
				if (alarm.shouldShow()) items.add(alarm);
			}
			list.setHeaderLastUpdate();
			list.refreshList();
			hideMenu = false;
		} catch (final Error e) {
		} catch (final Exception e) {}
		return;
	}
	
	/**
	 * Offers six postpone choices of 5, 15, 30, 60, 120 or 240 minutes; each choice hides the menu
	 * before delaying.
	 */
	public static void delay(final User user, final Alarm alarm, final Runnable onRefresh) {
		final MenuList menu = new MenuList(user.context);
		menu.addLine(R.string.hint_alarm_delay_5, new Runnable() { public void run() {
			Menu.hide(user.context);
			AlarmList.delay(user, alarm, 5, onRefresh);
		}});
		menu.addLine(R.string.hint_alarm_delay_15, new Runnable() { public void run() {
			Menu.hide(user.context);
			AlarmList.delay(user, alarm, 15, onRefresh);
		}});
		menu.addLine(R.string.hint_alarm_delay_30, new Runnable() { public void run() {
			Menu.hide(user.context);
			AlarmList.delay(user, alarm, 30, onRefresh);
		}});
		menu.addLine(R.string.hint_alarm_delay_60, new Runnable() { public void run() {
			Menu.hide(user.context);
			AlarmList.delay(user, alarm, 60, onRefresh);
		}});
		menu.addLine(R.string.hint_alarm_delay_120, new Runnable() { public void run() {
			Menu.hide(user.context);
			AlarmList.delay(user, alarm, 120, onRefresh);
		}});
		menu.addLine(R.string.hint_alarm_delay_240, new Runnable() { public void run() {
			Menu.hide(user.context);
			AlarmList.delay(user, alarm, 240, onRefresh);
		}});
		Menu.show(menu);
	}
	
	private static void delay(final User user, final Alarm alarm, final int minute, final Runnable onRefresh) {
		try {
			// onRefresh may be null, so it is wrapped in a null-checking runnable; failures from
			// alarm.delay are swallowed.
			alarm.delay(user, minute, new Runnable() { public void run() {if (onRefresh != null) onRefresh.run();}});
		} catch (final Error e) {
		} catch (final Exception e) {}
	}
	
}
