/*
 * Shows a web page inside a dialog with no title bar, owning one WebView that is built,
 * configured, given its teardown listener and only then loaded. BrowserChromeClient turns
 * JavaScript alert, confirm, prompt and location requests into the app's own dialogs and drives
 * the progress indicator. BrowserClient decides where each link goes: the closing URL dismisses,
 * http(s) links open in a new WebLink unless marked target=_self, and every other scheme is
 * dropped. Downloads go to DownloadService, and the dialog closes itself when the download was its
 * only page.
 */
package torsalor.up.util.browser;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.service.DownloadService;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.LogList;

public class WebLink extends UpDialog {
	/**
	 * Set to null on dismiss, so calls made afterwards hit a null browser; getSnapshot's catch
	 * then returns the favicon.
	 */
	private WebView browser = null;
	
	public WebLink(final UpLayout upLayout, String url){
		super(upLayout, false);
		frame.titleLayout.setVisibility(View.GONE);
		
		browser = new WebView(context);
		initBrowser();
		frame.content.addView(browser, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		// The view is removed from its parent before destroy() and every step runs inside a try,
		// so a failure part-way still leaves the dialog dismissed.
		setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					frame.content.removeAllViews();
					browser.stopLoading();
					browser.setFocusable(false);
					browser.setFocusableInTouchMode(false);
					browser.removeAllViews();
					browser.destroyDrawingCache();
					browser.clearCache(false);
					browser.destroy();
					browser = null;
				} catch (Exception e) {
				}
				System.gc();
			}
        });
		
		browser.loadUrl(url);
    }
	
	private void initBrowser(){
		WebSettings websettings = browser.getSettings();
		
		websettings.setJavaScriptEnabled(true);
		websettings.setGeolocationEnabled(true);
		
		websettings.setBuiltInZoomControls(false);
		websettings.setBlockNetworkLoads(false);
		
		websettings.setBlockNetworkImage(false);
		websettings.setLoadsImagesAutomatically(true);
		
		// With window opening disabled, a target=_blank link arrives in shouldOverrideUrlLoading
		// and gets its own WebLink instead of a WebView window.
		websettings.setJavaScriptCanOpenWindowsAutomatically(false);
		websettings.setSupportMultipleWindows(false);
		
		websettings.setAllowFileAccess(false);
		websettings.setDomStorageEnabled(true);
		// A per-user cache directory; getPath keeps only the path part of the returned string, so
		// any scheme prefix is dropped.
		final String dir = Uri.parse(Utils.getCacheDir(upLayout.user.id)).getPath();
		websettings.setDatabaseEnabled(true);
		websettings.setGeolocationDatabasePath(dir);
		websettings.setAppCachePath(dir);
		websettings.setAppCacheEnabled(true);
		
		websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		websettings.setLoadWithOverviewMode(true);
		
		browser.setDrawingCacheEnabled(false);
		browser.setFocusable(true);
		browser.setFocusableInTouchMode(true);
		browser.setLongClickable(true);
		
		browser.setWebViewClient(new BrowserClient());
		browser.setWebChromeClient(new BrowserChromeClient());
		browser.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url,
					String userAgent,
					String contentDisposition,
					String mimetype,
					long contentLength) {
				try {
					DownloadService.downloadFile(context, url, userAgent, contentDisposition, mimetype, contentLength);
					// If the download was the first page, no history remains to show, so the blank
					// dialog closes half a second later.
					if (browser.canGoBack() == false){
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
		    					dismiss();
		    				}
						}, 500);
					}
				} catch (Error e) {
					downloadFailed();
				} catch (Exception e) {
					downloadFailed();
				} 
			}
		});
		
		browser.setBackgroundColor(Color.WHITE);
		
		browser.requestFocus();
		browser.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// Consuming every long click stops the WebView's own long-press handling.
				return true;
			}
		});
	}
	
	private void downloadFailed(){
		Alert.alert(context, "Download failed.");
		if (browser != null && browser.canGoBack() == false){
			dismiss();
		}
	}
	
	/**
	 * Copies the drawing cache into a new ARGB_8888 bitmap and strokes a white frame of scaled
	 * width 15 around it; the stroke is centred on the edges, so about half of it is visible. Any
	 * exception or OutOfMemoryError returns the favicon resource instead.
	 */
	public Bitmap getSnapshot(){
		Bitmap bitmap = null;
		try {
			browser.destroyDrawingCache();
			browser.buildDrawingCache();
			Bitmap tmp = browser.getDrawingCache();
			bitmap = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(tmp, 0f, 0f, null);
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(UpLayout.scale(15f));
			canvas.drawRect(new Rect(0, 0, tmp.getWidth(), tmp.getHeight()), p);
			tmp.recycle();
			browser.destroyDrawingCache();
		} catch (OutOfMemoryError e) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.favicon);
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.favicon);
		} 
		return bitmap;
	}
    
    private class BrowserChromeClient extends WebChromeClient {
	    @Override
	    public void onReceivedTitle(WebView view, String title) {
	    	frame.title.setEmojiText(title);
	    }
	    
	    @Override
	    public void onProgressChanged(WebView view, int progress) {
	    	// At 100 the indicator hides; below that the menu is hidden and the indicator shown.
	    	if (progress == 100){
	    		frame.titleLayout.progress.setVisibility(View.GONE);
	    		System.gc();
	    	} else {
	    		frame.titleLayout.menu.setVisibility(View.GONE);
	    		frame.titleLayout.progress.setVisibility(View.VISIBLE);
	    	}
	    }
	    
	    @Override
	    public boolean onJsTimeout() {
	    	Alert.alert(context, "Javascript timeout.");
	    	return true;
	    }
	    
	    @Override
	    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	    	// Lines are joined with <br>, so the log entry is HTML.
	    	LogList.logError(browser.getUrl(), message + "<br>"
	    			+ "Line: " + lineNumber + "<br>"
	    			+ "URL: " + sourceID);
	    }
	    
	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
	    	Alert.alert(context, message, new Runnable(){
				@Override
				public void run() {
					result.confirm();
				}
			});
	    	// Returning true tells WebView the app shows the dialog; the page stays blocked until
	    	// result is confirmed or cancelled.
	    	return true;
	    }
	    
	    @Override
	    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
	    	Confirm.confirm(context, message, 
	    			new Runnable(){
						@Override
						public void run() {
							result.confirm();
						}
					}, 
					new Runnable(){
						@Override
						public void run() {
							result.cancel();
						}
					});
	    	return true;
	    }
		
	    @Override
	    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result){
	    	Prompt prompt = new Prompt(context, null, message, defaultValue, 
	    			new Utils.StringRunnable(){
						@Override
						public void run(String input) {
							result.confirm(input);
						}
	    	});
	    	// Cancelling resolves the JS prompt to null, so the script never waits forever.
	    	prompt.onCancel = new Runnable(){
				@Override
				public void run() {
					result.cancel();
				}
	    	};
	    	// Not cancellable, so the back key cannot close the prompt without settling result.
	    	prompt.setCancelable(false);
	    	return true;
	    }
		
		@Override
	    public void onCloseWindow(WebView window) {
	    }
	    
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg){
	    	// Refuses every new window; links are routed by shouldOverrideUrlLoading instead.
	    	return false;
	    }
	    
	    @Override
	    public void onGeolocationPermissionsHidePrompt(){
	    	super.onGeolocationPermissionsHidePrompt();
	    }
	    
	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	    	Confirm.confirm(context, origin + " wants to use your location. Allow?", 
	    			new Runnable(){
						@Override
						public void run() {
							// The third argument false means the choice is not retained, so the
							// origin is asked again next time.
							callback.invoke(origin, true, false);
						}
					}, 
					new Runnable(){
						@Override
						public void run() {
							callback.invoke(origin, false, false);
						}
					});
	    }
	}
	
	private class BrowserClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			if(url != null){
				final String check = url.trim().toLowerCase();
				if (check.equals("noza:closewindow")){
					dismiss();
				} else if(check.startsWith("http://") || check.startsWith("https://")){
					if (check.contains("target=_self")){
						browser.loadUrl(url);
					} else {
						new WebLink(upLayout, url);
					}
				}
			}
			// Always true, so WebView never loads a URL by itself; every navigation goes through
			// the branches above.
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url){
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			// Also hides the indicator when a page finishes without reporting progress 100.
			frame.titleLayout.progress.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Refuse pages whose certificate does not validate
			handler.cancel();
		}
		
		@Override
		 public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}
		
		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, final Message continueMsg){
			// Follows the redirects instead of stopping.
			continueMsg.sendToTarget();
		}
		
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend){
			// Reposts form data without asking the user.
			resend.sendToTarget();
		}
	}
}
