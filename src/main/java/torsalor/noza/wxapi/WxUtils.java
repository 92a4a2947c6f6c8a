package torsalor.noza.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;

import torsalor.up.util.file.LogList;

/**
 * Helpers for the WeChat Pay merchant API (signed XML over HTTPS) and WeChat sharing.
 */
public class WxUtils {
	
	static final String APP_ID = "YOUR_WX_APP_ID";
	static final String MCH_ID = "YOUR_WX_MCH_ID";
	private static final String API_KEY = "YOUR_WX_API_KEY";
	
	/**
	 * The text of a trade_state (NOTPAY, CLOSED, REVOKED, USERPAYING, PAYERROR, REFUND), or the state
	 * itself when there is none.
	 */
	public static String getErrMsg(Context context, String tradeState) {
		if (tradeState == null) return null;
		final int res = context.getResources().getIdentifier("pay_error_" + tradeState.trim().toUpperCase(), "string", context.getPackageName());
		return (res == 0) ? tradeState : context.getString(res);
	}
	
	/**
	 * Lower-case hex MD5, or null on failure.
	 */
	public static String MD5_getMessageDigest(byte[] buffer) {
		try {
			final byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			final StringBuilder sb = new StringBuilder();
			for (byte b : md) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The merchant signature: "k1=v1&k2=v2&...&key=API_KEY", MD5, upper case. The parameters must
	 * come sorted by name.
	 */
	public static String genPackageSign(List<NameValuePair> params) {
		final StringBuilder sb = new StringBuilder();
		for (NameValuePair param : params) {
			sb.append(param.getName()).append('=').append(param.getValue()).append('&');
		}
		sb.append("key=").append(API_KEY);
		return MD5_getMessageDigest(sb.toString().getBytes()).toUpperCase();
	}
	
	/**
	 * POSTs the text as UTF-8 and returns the reply body; an empty array on failure.
	 */
	public static byte[] httpPost(String url, String entity) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			final OutputStream out = conn.getOutputStream();
			out.write(entity.getBytes("UTF-8"));
			out.close();
			final InputStream in = conn.getInputStream();
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) bytes.write(buffer, 0, length);
			in.close();
			conn.disconnect();
			return bytes.toByteArray();
		} catch (Exception e) {
			LogList.log("WxUtils.httpPost", e);
			return new byte[0];
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
	
	public static String toXml(List<NameValuePair> params) {
		final StringBuilder sb = new StringBuilder("<xml>");
		for (NameValuePair param : params) {
			sb.append('<').append(param.getName()).append('>').append(param.getValue()).append("</").append(param.getName()).append('>');
		}
		return sb.append("</xml>").toString();
	}
	
	/**
	 * The child elements of the &lt;xml&gt; root as name/text pairs; null when the text is no such
	 * XML.
	 */
	public static Map<String, String> decodeXml(String content) {
		try {
			final Map<String, String> xml = new HashMap<String, String>();
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && !"xml".equals(parser.getName())) {
					xml.put(parser.getName(), parser.nextText());
				}
				event = parser.next();
			}
			return xml;
		} catch (Exception e) {
			LogList.log("WxUtils.decodeXml", e);
			return null;
		}
	}
	
	/**
	 * PNG bytes of the bitmap, recycled afterwards when needRecycle; null for a null bitmap.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		if (bmp == null) return null;
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) bmp.recycle();
		return output.toByteArray();
	}
	
}
