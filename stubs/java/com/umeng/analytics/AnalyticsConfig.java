/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics, umeng-analytics 5.x), which no
 * Maven registry serves. Only the members the app calls are here. The app reports usage to
 * Umeng only; nothing it shows depends on it, so the stand-in keeps the settings and sends nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	private static String appkey;
	private static String channel;

	public static void setAppkey(String key) {
		appkey = key;
	}

	public static void setChannel(String name) {
		channel = name;
	}
}
