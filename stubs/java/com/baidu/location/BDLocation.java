/*
 * Stand-in for the Baidu location SDK 3.x (com.baidu.location), which no Maven registry serves;
 * only the members the app calls. One location fix, as LocationClient hands it to the listener.
 * Loc types follow the SDK: 61 GPS fix, 161 network fix, 62 no fix.
 */
package com.baidu.location;

public class BDLocation {

	String province = "", city = "", district = "", addrStr = "", time;
	int locType = 62;
	double latitude, longitude;
	float radius;

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}
}
