/*
 * Collects telephony and Wi-Fi identifiers from Android system services. The constructor fills the
 * public fields and reads the SIM-based ones only when the SIM state is ready. If a call throws,
 * that field and every field after it stay null. getUniqueId returns the first available of device
 * ID, Wi-Fi MAC address and SIM serial, and falls back to the literal "deviceId".
 */
package torsalor.up.standard.clazz;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo
{
	public String imsi = null;
	public String iccid = null;
	public String imei = null;
	public String operator = null;
	public String wlan = null;
	
	public DeviceInfo(final Context context)
	{
		try
		{
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm.getSimState()== TelephonyManager.SIM_STATE_READY)
			{
				imsi = tm.getSubscriberId();
				iccid = tm.getSimSerialNumber();
				operator = tm.getSimOperator();
			}
			imei = tm.getDeviceId();
			final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = wifi.getConnectionInfo();
			wlan = (wifiInfo == null) ? null : wifiInfo.getMacAddress();
		}
		catch(Exception e){}
	}
	
	public static String getUniqueId(final Context context){
		try
		{
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getDeviceId() != null) {
				return tm.getDeviceId();	
			} else {
				final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				final WifiInfo wifiInfo = wifi.getConnectionInfo();
				return (wifiInfo != null && wifiInfo.getMacAddress() != null) ? wifiInfo.getMacAddress() 
						:(tm.getSimState() == TelephonyManager.SIM_STATE_READY && tm.getSimSerialNumber() != null) ? tm.getSimSerialNumber() : "deviceId";
			}
		}
		catch(Exception e){	}
		// Reached only when a service call throws, so failures give the same fallback string as a
		// device with no identifiers.
		return "deviceId";
	}
}
