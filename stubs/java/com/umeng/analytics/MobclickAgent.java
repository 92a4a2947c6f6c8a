/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics, umeng-analytics 5.x), which no
 * Maven registry serves. Only the members the app calls are here. Event and session reports
 * went to Umeng's servers only and change nothing the app shows, so these calls do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}
}
