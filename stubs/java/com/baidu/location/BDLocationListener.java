/*
 * Stand-in for the Baidu location SDK 3.x (com.baidu.location), which no Maven registry serves;
 * only the members the app calls. Listener for LocationClient's answers.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
