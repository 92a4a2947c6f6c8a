/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, libammsdk), which no Maven registry
 * serves (Maven Central only has the later com.tencent.mm.opensdk, a different package); only
 * the members the app calls. WeChat asks the app to show a message.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

public class ShowMessageFromWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX;
		}
	}
}
