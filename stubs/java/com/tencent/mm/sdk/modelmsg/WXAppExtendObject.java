/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, libammsdk), which no Maven registry
 * serves (Maven Central only has the later com.tencent.mm.opensdk, a different package); only
 * the members the app calls. App-defined content (extra info and a file) that WeChat shows back to
 * the app.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;
	public String filePath;
}
