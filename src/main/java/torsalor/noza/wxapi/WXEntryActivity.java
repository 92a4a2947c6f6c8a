/*
 * Receives WeChat SDK callbacks and sends share requests to WeChat. onCreate and onNewIntent pass
 * the launching intent to IWXAPI.handleIntent, which calls onReq for requests coming from WeChat
 * and onResp for results of earlier requests. onReq either answers a message request with a
 * webpage card and finishes, or shows the received app message in a menu. onResp turns the result
 * code into a broadcast and finishes. The static send methods build image or webpage shares, each
 * with a THUMB_SIZE thumbnail and a timestamped transaction from buildTransaction.
 */
package torsalor.noza.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.layout.CnTextView;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	/**
	 * Extras of the latest intent, kept so getTransaction can rebuild the incoming request and
	 * read its transaction.
	 */
	private Bundle bundle;
	
	/**
	 * Receivers listening for this action read one of the SHORTCUT_RESP_* strings under the "url"
	 * extra to learn how a share ended.
	 */
	public static final String WX_BROADCAST_ACTION = "torsalor.up.noza.WXRECEIVED";
	public static final String WX_BROADCAST_EXTRA_URL = "url";
	public static String SHORTCUT_RESP_SUCCEED = "share_wx_succeed";
	public static String SHORTCUT_RESP_CANCEL = "share_wx_cancel";
	public static String SHORTCUT_RESP_AUTHDENY = "share_wx_authdeny";
	public static String SHORTCUT_RESP_UNKNOWN = "share_wx_unknownerror";
	
	private IWXAPI api;
	
	/**
	 * Edge length in pixels passed to Drawables.getThumbBitmap for share thumbnails.
	 */
	public static final int THUMB_SIZE = 90;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras(); 
		final FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		setContentView(layout);
		// handleIntent must come after the api is created and registered; it calls onReq or onResp
		// on this activity.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}
	
	/**
	 * Analytics session tracking: onPause and onResume are paired so the session time is measured.
	 */
	@Override
	protected final void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		System.gc();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		bundle = intent.getExtras();
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
			// Replies to WeChat's request for content with a webpage card carrying the app name
			// and slogan.
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX: {
				final WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = "http://app.example";
				final WXMediaMessage respMsg = new WXMediaMessage(webpage);
				respMsg.title = this.getString(R.string.app_name);
				respMsg.description = this.getString(R.string.app_slogan);
				GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
				// The reply reuses the transaction of the incoming request so it answers that
				// request.
				resp.transaction = getTransaction();
				resp.message =respMsg;
				api.sendResp(resp);
				// The activity has nothing left to show once the reply is sent.
				finish();
				break;
			}
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX: {
				// Expects a WXAppExtendObject payload; any other payload throws here. Without
				// thumbData the image stays empty.
				final ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
				final WXMediaMessage wxMsg = showReq.message;		
				final WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;		
				StringBuffer msg = new StringBuffer();
				msg.append("description: ");
				msg.append(wxMsg.description);
				msg.append("\n");
				msg.append("extInfo: ");
				msg.append(obj.extInfo);
				msg.append("\n");
				msg.append("filePath: ");
				msg.append(obj.filePath);
				
				final CnTextView title = new CnTextView(this);
				title.setText(wxMsg.title);
				final CnTextView message = new CnTextView(this);
				message.setText(msg.toString());
				final ImageView thumbIv = new ImageView(this);
				if (wxMsg.thumbData != null) thumbIv.setImageBitmap(BitmapFactory.decodeByteArray(wxMsg.thumbData, 0, wxMsg.thumbData.length));

				final LinearLayout show = new LinearLayout(this);
				show.setOrientation(LinearLayout.VERTICAL);
				show.setPadding(UpLayout.scale(30), UpLayout.scale(30), UpLayout.scale(30), UpLayout.scale(30));
				show.addView(title);
				show.addView(message);
				show.addView(thumbIv);
				
				// Unlike the other handled case, the activity is not finished here.
				Menu.show(show);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every result ends in exactly one broadcast followed by finish, so a listener always gets
		// one outcome per response.
		final Intent intent = new Intent(WX_BROADCAST_ACTION);
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				intent.putExtra(WX_BROADCAST_EXTRA_URL, SHORTCUT_RESP_AUTHDENY);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				intent.putExtra(WX_BROADCAST_EXTRA_URL, SHORTCUT_RESP_CANCEL);
				break;
			case BaseResp.ErrCode.ERR_OK:
				intent.putExtra(WX_BROADCAST_EXTRA_URL, SHORTCUT_RESP_SUCCEED);
				break;
			// All other codes are reported as unknown.
			default:
				intent.putExtra(WX_BROADCAST_EXTRA_URL, SHORTCUT_RESP_UNKNOWN);
				break;
		}
		sendBroadcast(intent);
		finish();
	}
	
	/**
	 * Rebuilds the request from the saved extras; the bundle must come from the intent being
	 * handled.
	 */
	private String getTransaction() {
		final GetMessageFromWX.Req getMessage = new GetMessageFromWX.Req(bundle);
		return getMessage.transaction;
	}
	
	/**
	 * Prefixes the current time with the type, e.g. "img" at 1234 ms gives "img1234"; a null type
	 * gives just "1234".
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * Shares an image file to the timeline or to a chat. Failures are shown as alerts, not thrown.
	 */
	public static void sendImgFile(Context context, boolean isTimeLine, File file) {
		try {
			final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
			api.registerApp("YOUR_WX_APP_ID");
			final WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(file.getAbsolutePath());
			final WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			// The thumbnail is decoded from the full file and then scaled down to THUMB_SIZE
			// before being turned into bytes.
			Bitmap thumbBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			thumbBitmap = Drawables.getThumbBitmap(thumbBitmap, WXEntryActivity.THUMB_SIZE, true);
			msg.thumbData = WxUtils.bmpToByteArray(thumbBitmap, true);
			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = WXEntryActivity.buildTransaction("img");
			req.message = msg;
			// isTimeLine picks the timeline scene; otherwise the share goes to a chat session, and
			// the analytics event name follows the same choice.
			req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			MobclickAgent.onEvent(context, (isTimeLine ? "share_image_wxtimeline" : "share_image_wxsession"));
		} catch (Error e) {
			Alert.alert(context, "Error:" + e.getLocalizedMessage());
		} catch (Exception e) {
			Alert.alert(context, "Exception:" + e.getLocalizedMessage());
		}
	}

	/**
	 * Uses the app icon as the thumbnail; that bitmap is recycled by the overload after sending.
	 */
	public static void sendWebpage(Context context, boolean isTimeLine, String url, String title, String description) {
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_256);
		sendWebpage(context, isTimeLine, url, thumb, title, description);
	}
	
	/**
	 * Shares a link card with a title, description and scaled thumbnail.
	 */
	public static void sendWebpage(Context context, boolean isTimeLine, String url, Bitmap thumb, String title, String description) {
		try {
			final WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			
			final WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			msg.thumbData = WxUtils.bmpToByteArray(Drawables.getThumbBitmap(thumb, WXEntryActivity.THUMB_SIZE, true), true);
			
			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = WXEntryActivity.buildTransaction("webpage");
			req.message = msg;
			req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			
			final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
			api.registerApp("YOUR_WX_APP_ID");
			api.sendReq(req);
			
			// The thumb passed in is recycled once the request is sent, so callers must not use it
			// afterwards. This step is skipped if anything earlier throws.
			if (thumb != null && !thumb.isRecycled()) thumb.recycle();
			
			MobclickAgent.onEvent(context, (isTimeLine ? "share_wxtimeline" : "share_wxsession"));
		} catch (Error e) {
			Alert.alert(context, "Error:" + e.getLocalizedMessage());
		} catch (Exception e) {
			Alert.alert(context, "Exception:" + e.getLocalizedMessage());
		}
	}
	
}
