/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, libammsdk), which no Maven registry
 * serves (Maven Central only has the later com.tencent.mm.opensdk, a different package); only
 * the members the app calls. WeChat asks the app for a message; the app answers with a Resp that
 * carries the request's transaction.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class GetMessageFromWX {

	public static class Req extends BaseReq {

		public Req(Bundle bundle) {
			if (bundle != null) transaction = bundle.getString(WXAPIFactory.EXTRA_TRANSACTION);
		}

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX;
		}
	}

	public static class Resp extends BaseResp {

		public WXMediaMessage message;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX;
		}
	}
}
