/*
 * Wraps LocationClient in two one-shot requests that deliver results to OnReceiveLocation
 * callbacks. Each call makes a new client, registers a listener, starts it, applies options and
 * sends the request. The listener stops the client once the last expected result arrives, so
 * callers keep no reference to it.
 */
package torsalor.up.sns.user;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLocation {
	
	/**
	 * The first location result is passed on and then the client is stopped. A null callback is
	 * allowed and still stops it.
	 */
	public static void getLocation(Context context,final OnReceiveLocation onReceiveLocation){
		final LocationClient mLocationClient = new LocationClient(context);
		mLocationClient.registerLocationListener(new BDLocationListener(){
			@Override
			public void onReceiveLocation(BDLocation location) {
				if(onReceiveLocation!=null) onReceiveLocation.run(location);
				mLocationClient.stop();
			}
			@Override
			public void onReceivePoi(BDLocation poiLocation) {}
		});
		mLocationClient.start();
		LocationClientOption option = new LocationClientOption();
		option.setProdName(context.getPackageName());
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setPriority(2);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
		mLocationClient.requestLocation();
	}
	
	/**
	 * Uses the same options as getLocation plus POI settings, and asks for both a location and
	 * nearby POIs.
	 */
	public static void getLocationAndPoi(Context context,final OnReceiveLocation onReceiveLocation,final OnReceiveLocation onReceivePoi){
		final LocationClient mLocationClient = new LocationClient(context); 
		mLocationClient.registerLocationListener(new BDLocationListener(){
			@Override
			public void onReceiveLocation(BDLocation location) {
				if(onReceiveLocation!=null) onReceiveLocation.run(location);
				// Keep the client running while a POI result is still expected
				if(onReceivePoi==null&&mLocationClient.isStarted()) mLocationClient.stop();
			}
			@Override
			public void onReceivePoi(BDLocation poiLocation) {
				if(onReceivePoi!=null) onReceivePoi.run(poiLocation);
				// When onReceivePoi is null, the location callback may already have stopped the
				// client, so isStarted guards against a second stop.
				if(mLocationClient.isStarted()) mLocationClient.stop();
			}
		});
		mLocationClient.start();
		LocationClientOption option = new LocationClientOption();
		option.setProdName(context.getPackageName());
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setPriority(2);
		option.disableCache(true);
		option.setPoiNumber(5);
		option.setPoiDistance(1000);
		option.setPoiExtraInfo(true);
		mLocationClient.setLocOption(option);
		mLocationClient.requestLocation();
		mLocationClient.requestPoi();
	}
	
	/**
	 * Location and POI results both arrive as a BDLocation through this single abstract method.
	 */
	public static abstract class OnReceiveLocation{
		public abstract void run(BDLocation location);
	}

}
