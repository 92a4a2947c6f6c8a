/*
 * Connects page JavaScript to the app through the annotated methods: a script reports a string
 * result via runCallback, which hands it to the one pending callback held in the public field.
 * runCallback and open move their work to the UI thread, because bridge calls arrive on a WebView
 * background thread and the dialogs and navigation they trigger need the UI thread. The remaining
 * methods pass their arguments straight to logging and sharing.
 */
package torsalor.up.util.browser;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import torsalor.noza.Url;
import torsalor.noza.wxapi.WXEntryActivity;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.LogList;

public class NozaInterface {
	public static final String INTERFACE_NAME = "noza";
	private final Context mContext;
	private final UpLayout mLayout;
	/**
	 * Other code sets this before expecting a reply; it is cleared after each delivery, so one
	 * assignment serves at most one runCallback.
	 */
	public Utils.StringRunnable callback = null;
	
	public NozaInterface(UpLayout layout) {
		mContext = layout.getContext();
		mLayout = layout;
	}
	
	@JavascriptInterface
	public void runCallback(final String result) {
		((Activity) mContext).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Progress.hide(mContext);
				if (callback == null){
					Alert.alert(mContext, "Null callback.");
				} else {
					try {
						callback.run(result);
					} catch (Exception e) {
						Alert.toast(mContext, "Exception:" + e.getLocalizedMessage());
					}
					// Cleared even when the callback threw, so a later stray reply shows "Null
					// callback." instead of running it twice.
					callback = null;
				}
			}
		});
	}
	
	@JavascriptInterface
	public void log(final String url, final String message){
		LogList.logMessage(url, message);
	}
	
	@JavascriptInterface
	public void open(final String url){
		((Activity) mContext).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					Url.open(mLayout, url);
				} catch (Exception e) {
					Alert.toast(mContext, "Exception:" + e.getLocalizedMessage());
				}
				// Navigating away discards any pending callback, so a result from the new page is
				// never delivered to it.
				callback = null;
			}
		});
	}
	
	@JavascriptInterface
	public void shareToFriend(final String url, final String title, final String description){
		WXEntryActivity.sendWebpage(mContext, false, url, title, description);
	}
	
	@JavascriptInterface
	public void shareToTimeLine(final String url, final String title, final String description){
		WXEntryActivity.sendWebpage(mContext, true, url, title, description);
	}
}
