/*
 * Runs one WeChat Pay payment across two entries into the same activity. start stores the PayItem
 * and its callback in static fields and starts the item's intent, which carries the PayItem
 * extras; that instance shows WXPayLayout. Its pay step either settles the payment entirely by
 * coupon, or fetches a prepay id on a background thread and sends a signed PayReq to WeChat.
 * WeChat's reply arrives as an intent without those extras; it is passed to the SDK and reaches
 * onResp, which has WXCheck confirm a successful payment before done. done clears the static state
 * before finishing and calling the stored callback.
 */
package torsalor.noza.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.LogList;

/**
 * Pays a PayItem: shows it (WXPayLayout), takes coupons, orders the rest at WeChat Pay (unified
 * order, then the WeChat app), and WeChat answers here. Only a payment WXCheck confirms reaches
 * the caller's OnPayItemReady, with the transaction and coupon fields set.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	/**
	 * Endpoint that getPrepayId posts the unified order XML to.
	 */
	private static final String URL_ORDER = "https://api.mch.weixin.qq.com/pay/unifiedorder";
	
	// The callback of the payment in progress; one payment at a time.
	private static PayItem.OnPayItemReady onPayItemReady = null;
	private static PayItem current = null;
	
	/**
	 * Calling this again before done replaces both statics, so only the latest callback can fire.
	 */
	public static void start(Context context, PayItem payItem, PayItem.OnPayItemReady onReady) {
		onPayItemReady = onReady;
		current = payItem;
		context.startActivity(payItem.getIntent(context));
	}
	
	private IWXAPI api;
	private PayItem payItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WxUtils.APP_ID, false);
		api.registerApp(WxUtils.APP_ID);
		// WeChat answers with an intent to this activity; the order started it with the PayItem
		// extras.
		if (getIntent().hasExtra(PayItem.EXTRA_TRADE_NUMBER)) {
			// When the trade numbers match, the static item is reused; otherwise, e.g. when
			// current is null, the item is rebuilt from the intent extras.
			payItem = (current != null && current.out_trade_no != null && current.out_trade_no.equals(getIntent().getStringExtra(PayItem.EXTRA_TRADE_NUMBER))) ? current : new PayItem(getIntent());
			setContentView(new WXPayLayout(new User(this), payItem, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, new Runnable() {
				@Override
				public void run() {
					pay();
				}
			}));
		} else {
			// A reply from WeChat: the item comes from the static field, which is null if no
			// payment was started in this process.
			payItem = current;
			api.handleIntent(getIntent(), this);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Replies that reach an already running instance arrive here.
		api.handleIntent(intent, this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void pay() {
		// Rounded to cents: e.g. price 30 with a 12.5 coupon discount gives round(1750) / 100 =
		// 17.5, while a discount of 30 or more gives 0 or less and takes the coupon path.
		payItem.transactionValue = Math.round((payItem.price - payItem.couponDiscount) * 100) / 100f;
		if (payItem.transactionValue <= 0) {
			// Coupons cover the whole price.
			payItem.transactionValue = 0;
			payItem.transactionSrc = "coupon";
			// With no WeChat transaction, the trade number serves as the transaction id.
			payItem.transactionId = payItem.out_trade_no;
			done(payItem);
		} else if (!api.registerApp(WxUtils.APP_ID)) {
			// Registering fails when WeChat is not installed.
			Alert.alert(this, R.string.wx_not_installed);
		} else {
			Progress.show(this, getString(R.string.waiting));
			// The order request blocks, so it runs on its own thread.
			new Thread() {
				@Override
				public void run() {
					final String prepayId = getPrepayId();
					Progress.hide(WXPayEntryActivity.this);
					if (prepayId == null) {
						Alert.alert(WXPayEntryActivity.this, getString(R.string.error_send));
						return;
					}
					final PayReq req = new PayReq();
					req.appId = WxUtils.APP_ID;
					req.partnerId = WxUtils.MCH_ID;
					req.prepayId = prepayId;
					req.packageValue = "Sign=WXPay";
					req.nonceStr = getNonce();
					req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
					// The sign fields are added in ascending key order, which is the order
					// genPackageSign receives them in.
					final List<NameValuePair> signParams = new LinkedList<NameValuePair>();
					signParams.add(new BasicNameValuePair("appid", req.appId));
					signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
					signParams.add(new BasicNameValuePair("package", req.packageValue));
					signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
					signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
					signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
					req.sign = WxUtils.genPackageSign(signParams);
					api.sendReq(req);
				}
			}.start();
		}
	}
	
	private static String getNonce() {
		// A random number below 10000, hashed with WxUtils.MD5_getMessageDigest, serves as the
		// nonce.
		return WxUtils.MD5_getMessageDigest(String.valueOf(new Random().nextInt(10000)).getBytes());
	}
	
	// The unified order of the rest to pay; null on failure.
	private String getPrepayId() {
		try {
			final List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", WxUtils.APP_ID));
			params.add(new BasicNameValuePair("attach", payItem.attach));
			params.add(new BasicNameValuePair("body", getString(R.string.payment_attach)));
			params.add(new BasicNameValuePair("mch_id", WxUtils.MCH_ID));
			params.add(new BasicNameValuePair("nonce_str", getNonce()));
			params.add(new BasicNameValuePair("notify_url", "http://app-server.example/pay/wx_notify.php"));
			params.add(new BasicNameValuePair("out_trade_no", payItem.out_trade_no));
			params.add(new BasicNameValuePair("spbill_create_ip", "127.0.0.1"));
			// The amount sent is whatever payItem.getTransactionValue returns, based on the
			// rounded value set in pay.
			params.add(new BasicNameValuePair("total_fee", String.valueOf(payItem.getTransactionValue())));
			params.add(new BasicNameValuePair("trade_type", "APP"));
			// The sign is computed over the params added so far and appended last, so it never
			// covers itself.
			params.add(new BasicNameValuePair("sign", WxUtils.genPackageSign(params)));
			final Map<String, String> xml = WxUtils.decodeXml(new String(WxUtils.httpPost(URL_ORDER, WxUtils.toXml(params)), "UTF-8"));
			// A null map or a missing prepay_id gives null, and pay then shows the send error.
			return (xml == null) ? null : xml.get("prepay_id");
		} catch (Exception e) {
			LogList.log("WXPayEntryActivity.getPrepayId", e);
			return null;
		}
	}
	
	@Override
	public void onReq(BaseReq req) {
	}
	
	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are handled; other response types are ignored.
		if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) return;
		// A success with a known item is confirmed by WXCheck before done; a cancel, an error code
		// or a null item shows the cancel alert and then finishes.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && payItem != null) {
			new WXCheck(this, payItem, new PayItem.OnPayItemReady() {
				@Override
				public void run(PayItem item) {
					done(item);
				}
			}).check();
		} else {
			Alert.alert(this, getString(R.string.putmoney_wx_cancel), new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}
	
	private void done(PayItem item) {
		// The callback is taken and the statics cleared before finish and the call, so the
		// callback can start a new payment without its state being wiped.
		final PayItem.OnPayItemReady onReady = onPayItemReady;
		onPayItemReady = null;
		current = null;
		finish();
		if (onReady != null) onReady.run(item);
	}
	
}
