/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, libammsdk), which no Maven registry
 * serves (Maven Central only has the later com.tencent.mm.opensdk, a different package); only
 * the members the app calls. There is no WeChat app behind this stand-in: registering and
 * sending answer false (as the SDK does when WeChat is not installed), so nothing is shared,
 * no one signs in and nothing is paid. handleIntent hands what an intent from WeChat carries
 * (extras EXTRA_COMMAND_TYPE, EXTRA_TRANSACTION, EXTRA_ERR_CODE) to the event handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
	public static final String EXTRA_TRANSACTION = "_wxapi_basereq_transaction";
	public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, final String appId, final boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				final Bundle extras = (intent == null) ? null : intent.getExtras();
				if (extras == null || !extras.containsKey(EXTRA_COMMAND_TYPE)) return false;
				switch (extras.getInt(EXTRA_COMMAND_TYPE)) {
				case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
					handler.onReq(new GetMessageFromWX.Req(extras));
					return true;
				case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
					final SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
					resp.transaction = extras.getString(EXTRA_TRANSACTION);
					resp.errCode = extras.getInt(EXTRA_ERR_CODE);
					handler.onResp(resp);
					return true;
				default:
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean sendResp(BaseResp resp) {
				return false;
			}
		};
	}
}
