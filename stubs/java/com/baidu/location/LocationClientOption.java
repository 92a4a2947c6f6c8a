/*
 * Stand-in for the Baidu location SDK 3.x (com.baidu.location), which no Maven registry serves;
 * only the members the app calls. LocationClient reads openGps (use the GPS provider) and
 * addrType "all" (look up the address); the other settings are kept but change nothing here.
 */
package com.baidu.location;

public class LocationClientOption {

	String prodName, addrType, coorType;
	boolean openGps, disableCache, poiExtraInfo;
	int priority, poiNumber, poiDistance;

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	public void setPoiNumber(int poiNumber) {
		this.poiNumber = poiNumber;
	}

	public void setPoiDistance(int poiDistance) {
		this.poiDistance = poiDistance;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}
}
