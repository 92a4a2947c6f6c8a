/*
 * Reads SIM, device and Wi-Fi identifiers through TelephonyManager and WifiManager. The
 * constructor fills the public fields once. getUniqueId picks a single identifier, falling back
 * from device ID to Wi-Fi MAC to SIM serial and finally to the literal "deviceId".
 */
package torsalor.up.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	
	public String iccid = null;
	public String imsi = null;
	public String imei = null;
	public String wlan = null;
	public String operator = null;
	
	public DeviceInfo(Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// SIM fields are read only when the SIM is ready and otherwise stay null. Any
			// exception stops the filling and leaves the remaining fields null.
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {			
				imsi = tm.getSubscriberId();
				iccid = tm.getSimSerialNumber();
				operator = tm.getSimOperator();
			}
			imei = tm.getDeviceId();
			final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			wlan = wifiInfo != null ? wifiInfo.getMacAddress() : null;
		} catch (Exception e) {}
	}
	
	public static String getUniqueId(Context context) {
		String result = "deviceId";
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getDeviceId() != null) {
				result = tm.getDeviceId();
			} else {
				final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getMacAddress() != null
						&& !"02:00:00:00:00:00".equals(wifiInfo.getMacAddress())) {
					result = wifiInfo.getMacAddress();
				} else if (tm.getSimState() == TelephonyManager.SIM_STATE_READY &&
						tm.getSimSerialNumber() != null) {
					result = tm.getSimSerialNumber();
				} else {
					result = "deviceId";
				}
			}
		} catch (Exception e) {}
		return result;
	}
}
