/*
 * Stand-in for the Baidu location SDK 3.x (com.baidu.location), which no Maven registry serves;
 * only the members the app calls. Instead of Baidu's location service it hands out the
 * device's last known fix from Android's LocationManager (GPS first when the option asks for
 * it, then network, then passive), with the address from Android's Geocoder when one is
 * present. Coordinates stay as Android gives them (WGS84). With no fix (none known, or no
 * location permission) the listener still gets a BDLocation, of loc type 62 with no position.
 * Answers come on the main thread, and only while the client is started.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started = false;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		request(false);
	}

	public void requestPoi() {
		request(true);
	}

	private void request(final boolean poi) {
		if (!started) return;
		new Thread() {
			@Override
			public void run() {
				final BDLocation location = locate();
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
							if (!started) return;
							if (poi) listener.onReceivePoi(location);
							else listener.onReceiveLocation(location);
						}
					}
				});
			}
		}.start();
	}

	private BDLocation locate() {
		final BDLocation result = new BDLocation();
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		result.time = format.format(new Date());
		final Location fix = lastKnown();
		if (fix == null) return result;
		result.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? 61 : 161;
		result.latitude = fix.getLatitude();
		result.longitude = fix.getLongitude();
		result.radius = fix.getAccuracy();
		if (fix.getTime() > 0) result.time = format.format(new Date(fix.getTime()));
		if ("all".equals(option.addrType) && Geocoder.isPresent()) {
			try {
				final List<Address> addresses = new Geocoder(context).getFromLocation(result.latitude, result.longitude, 1);
				if (addresses != null && !addresses.isEmpty()) {
					final Address address = addresses.get(0);
					if (address.getAdminArea() != null) result.province = address.getAdminArea();
					if (address.getLocality() != null) result.city = address.getLocality();
					if (address.getSubLocality() != null) result.district = address.getSubLocality();
					if (address.getMaxAddressLineIndex() >= 0) result.addrStr = address.getAddressLine(0);
				}
			} catch (Exception e) {
				// No address service: the fix goes out without an address.
			}
		}
		return result;
	}

	private Location lastKnown() {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return null;
		final List<String> providers = new ArrayList<String>();
		if (option.openGps) providers.add(LocationManager.GPS_PROVIDER);
		providers.add(LocationManager.NETWORK_PROVIDER);
		providers.add(LocationManager.PASSIVE_PROVIDER);
		for (String provider : providers) {
			try {
				final Location location = manager.getLastKnownLocation(provider);
				if (location != null) return location;
			} catch (Exception e) {
				// No permission for this provider, or no such provider.
			}
		}
		return null;
	}
}
