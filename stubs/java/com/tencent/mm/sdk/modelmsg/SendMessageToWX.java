/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, libammsdk), which no Maven registry
 * serves (Maven Central only has the later com.tencent.mm.opensdk, a different package); only
 * the members the app calls. The app asks WeChat to send a message to a chat (session) or to the
 * moments (timeline); WeChat answers with a Resp.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}
	}

	public static class Resp extends BaseResp {

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}
	}
}
