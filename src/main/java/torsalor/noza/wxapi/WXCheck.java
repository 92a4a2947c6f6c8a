/*
 * Asks the WeChat payment order-query endpoint whether an order was paid, then hands the confirmed
 * item to a callback. check() starts a CheckTask: onPreExecute shows a progress dialog,
 * doInBackground posts a signed query for the item's out_trade_no and decodes the XML reply into a
 * map, and onPostExecute hides the dialog and validates the map. The PayItem passed in is shared
 * and is changed in place on success before the callback runs.
 */
package torsalor.noza.wxapi;

import android.content.Context;
import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import torsalor.noza.R;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.LogList;

public class WXCheck {
	
	private static final String URL_CHECK = "https://api.mch.weixin.qq.com/pay/orderquery";
	
	private final Context context;
	private final PayItem payItem;
	private final PayItem.OnPayItemReady onSuccess;
	
	public WXCheck(Context context, PayItem product, PayItem.OnPayItemReady onSuccess) {
		this.context = context;
		this.payItem = product;
		this.onSuccess = onSuccess;
	}
	
	/**
	 * Each call builds a new task. A failure to start it is logged rather than thrown, and no
	 * callback follows.
	 */
	public void check() {
		try {
			CheckTask check = new CheckTask();
			check.execute();
		} catch (Error e) {
			LogList.log("XWPay.genPrepayId", e);
		} catch (Exception e) {
			LogList.log("XWPay.genPrepayId", e);
		}
	}
	
	private class CheckTask extends AsyncTask<Void, Void, Map<String, String>> {
		
		@Override
		protected void onPreExecute() {
			Progress.show(context, context.getString(R.string.waiting));
		}

		@Override
		protected void onPostExecute(Map<String, String> xml) {
			Progress.hide(context);
			try {
				final String return_code = xml.get("return_code");
				if (return_code == null || !return_code.equalsIgnoreCase("SUCCESS")) {
					Alert.alert(context, "Return Code is error: " + xml.get("return_msg"));
				} else {
					final String result_code = xml.get("result_code");
					if (result_code == null || !result_code.equalsIgnoreCase("SUCCESS")) {
						Alert.alert(context, "Result Code is error: " + xml.get("err_code") + "/" + xml.get("err_code_des"));
					} else {
						final String trade_state = xml.get("trade_state");
						if (trade_state == null || !trade_state.equalsIgnoreCase("SUCCESS")) {
							Alert.alert(context, "Trade State is error: " + WxUtils.getErrMsg(context, trade_state) + "/" + xml.get("trade_state_desc"));
						} else {
							final String attach = xml.get("attach");
							// attach must match, ignoring case, the value PayItem built, which
							// ties the reply to this user, column, phase and device.
							if (attach == null || !attach.equalsIgnoreCase(payItem.attach)) {
								Alert.alert(context, "Attachment is error: " + attach);
							} else {
								final int total_fee = Utils.getInt(xml.get("total_fee"), -1);
								// The server reports the fee in hundredths, so it is compared with
								// getTransactionValue, e.g. 1250 against a transactionValue of
								// 12.5.
								if (total_fee != payItem.getTransactionValue()) {
									Alert.alert(context, "Pay Value is error: " + total_fee);
								} else {
									final String transaction_id = xml.get("transaction_id");
									if (transaction_id == null) {
										Alert.alert(context, "Transaction Id  is null.");
									} else {
										// The item is stamped before the callback so the callback
										// receives the transaction source and id.
										payItem.transactionSrc = "wx";
										payItem.transactionId = transaction_id;
										if (onSuccess != null) onSuccess.run(payItem);
									}
								}
							}
						}
					}
				}
			} catch (final Error e) {
				// Any Error or Exception while reading the reply ends in an alert instead of
				// leaving the task.
				Alert.alert(context, "Error: " + e.getLocalizedMessage());
			} catch (final Exception e) {
				Alert.alert(context, "Exception: " + e.getLocalizedMessage());
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected Map<String, String> doInBackground(Void... params) {
			StringBuffer xml = new StringBuffer();
			// The nonce is the MD5 digest of a random integer from 0 to 9999 written as text.
			final String nonceStr = WxUtils.MD5_getMessageDigest(String.valueOf(new Random().nextInt(10000)).getBytes());
			xml.append("</xml>");
			
			List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
			packageParams.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
			packageParams.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));
			packageParams.add(new BasicNameValuePair("nonce_str", nonceStr));
			packageParams.add(new BasicNameValuePair("out_trade_no", payItem.out_trade_no));
			// The signature is computed over the four fields before "sign" is added, so the
			// signature does not cover itself.
			String packageSign = WxUtils.genPackageSign(packageParams);
			packageParams.add(new BasicNameValuePair("sign", packageSign));
			// Runs on the worker thread; the response bytes become a String and then a map of XML
			// tag names to values for onPostExecute.
			String content = new String(WxUtils.httpPost(URL_CHECK, WxUtils.toXml(packageParams)));
			return WxUtils.decodeXml(content);
		}
		
	}
	
}
