/*
 * A bridge object whose @JavascriptInterface methods can be called from page script in a WebView;
 * INTERFACE_NAME holds "noza". runCallback and open move their work onto the UI thread, and both
 * clear the one-shot callback field, so a callback set from Java runs at most once. The share
 * methods send a page to WeChat with the app icon as thumbnail.
 */
package torsalor.up.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.JavascriptInterface;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.wxapi.WeChat;
import torsalor.up.file.FileListeners;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Log;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Storage;

public class NozaInterface {
	
	public static final String INTERFACE_NAME = "noza";
	
	private final Context mContext;
	private final NozaLayout mLayout;
	
	/**
	 * Set from outside and cleared after runCallback or open, so each assignment serves a single
	 * reply from the page.
	 */
	public Storage.StringRunnable callback = null;
	
	public NozaInterface(NozaLayout upLayout) {
		mContext = upLayout.getContext();
		mLayout = upLayout;
	}
	
	@JavascriptInterface
	public void runCallback(final String string) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Progress.hide(mContext);
				// A missing callback gives an alert. An exception thrown by the callback is shown
				// as a toast, and the field is cleared in both the success and the failure case.
				if (callback == null) {
					Alert.alert(mContext, "Null callback.");
				} else {
					try {
						callback.run(string);
					} catch (Exception e) {
						Alert.toast(mContext, "Exception:" + e.getLocalizedMessage());
					}
					callback = null;
				}
			}
		});
	}
	
	@JavascriptInterface
	public void log(String url, String message) {
		// Logged with level 2 under the current user's id.
		Log.log(url, 2, message, mLayout.user.id);
	}
	
	@JavascriptInterface
	public void open(final String url) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					FileListeners.popup(mLayout, url);
				} catch (Exception e) {
					Alert.toast(mContext, "Exception:" + e.getLocalizedMessage());
				}
				// Opening a url also drops any pending callback.
				callback = null;
			}
		});
	}
	
	@JavascriptInterface
	public void shareToFriend(final String url, final String title, final String text) {
		// The thumbnail is decoded from the app icon for this one share and recycled right after
		// the send. The false flag is the only difference from shareToTimeLine.
		Bitmap thumb = BitmapFactory.decodeResource(mLayout.context.getResources(), R.drawable.icon);
		WeChat.sendWebpage(mLayout.wxApi, false, url, thumb, title, text);
		if (thumb != null && !thumb.isRecycled()) {
			thumb.recycle();
		}
	}
	@JavascriptInterface
	public void shareToTimeLine(final String url, final String title, final String text) {
		// A timeline share stops with a toast when the layout reports no timeline support; nothing
		// is decoded or sent.
		if (!mLayout.isWeChatSupportTimeline) {
			Alert.toast(mContext, R.string.share_wechat_timeline_notsupport);
			return;
		}
		Bitmap thumb = BitmapFactory.decodeResource(mLayout.context.getResources(), R.drawable.icon);
		WeChat.sendWebpage(mLayout.wxApi, true, url, thumb, title, text);
		if (thumb != null && !thumb.isRecycled()) {
			thumb.recycle();
		}
	}
	
}
