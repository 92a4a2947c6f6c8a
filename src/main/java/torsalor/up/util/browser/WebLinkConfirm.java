/*
 * A dialog that shows a page in a WebView and lets the user turn it into an image item for the
 * caller's OnItemReady, either as a snapshot of the page or as a map image of the profile's stored
 * location. The constructor wires everything in order: the text button, the WebView subclass with
 * its go-to-top button, initBrowser's settings and clients, the OK action built on getSnapshot,
 * and a dismiss listener that tears the WebView down. It loads the URL last. The two inner clients
 * send page dialogs, geolocation requests, title and progress to the dialog frame and keep link
 * navigation inside this one view.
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

import java.io.File;

import torsalor.noza.R;
import torsalor.up.mix.Item;
import torsalor.up.mix.ItemImage;
import torsalor.up.service.DownloadService;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageConfirm;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.ResourceButton;

public class WebLinkConfirm extends UpDialog {
	
	/**
	 * Assigned in the constructor and set to null by the dismiss listener, so code that can run
	 * after dismissal has to check it, as downloadFailed does.
	 */
	private WebView browser = null;
	
	/**
	 * Same as the four-argument form with needTitle false, so the OK item carries no page title.
	 */
	public WebLinkConfirm(final UpLayout upLayout, String url, final Item.OnItemReady onItemReady) {
		this(upLayout, url, onItemReady, false);
	}
	
	/**
	 * needTitle decides whether the OK action copies the page title into item.text.
	 */
	public WebLinkConfirm(final UpLayout upLayout, String url, final Item.OnItemReady onItemReady, final boolean needTitle) {
		super(upLayout, false);
		this.frame.title.setText(R.string.waiting);
		
		// Builds a static map image request that is centred on, marked and labelled at the
		// profile's stored position, with longitude first in each pair. The label is the user name
		// plus the current time, passed through Encode.encode.
		this.setTextButton(R.string.current_position, new Runnable() {
			@Override public void run() {
				String url = "http://api.map.baidu.com/staticimage";
				url += "?copyright=1&width=640&height=480";
				url += "&center=" + upLayout.user.profile.loc_lontitude + "," + upLayout.user.profile.loc_latitude;
				url += "&markers=" + upLayout.user.profile.loc_lontitude + "," + upLayout.user.profile.loc_latitude;
				url += "&labels=" + upLayout.user.profile.loc_lontitude + "," + upLayout.user.profile.loc_latitude;
				String labelContent = Encode.encode(upLayout.user.profile.getUserName(context) + "<" + Utils.getStandardTime() + ">");
				url += "&labelStyles=" + labelContent + ",1,14,0xffffff,0xEE0000,1";
				
				// The image is cached under the user's id and the callback receives its location
				// as a string; ImageConfirm shows it and runs the inner block on acceptance.
				Network.saveCacheAndRun(context, url, new Utils.StringRunnable() {
					@Override public void run(final String cache) {
						new ImageConfirm(upLayout, cache, new Runnable() {
							@Override public void run() {
								// Renames the cached file to the same path plus ".jpg" after
								// deleting any file already there, so the item icon ends in .jpg;
								// e.g. ".../abc" becomes ".../abc.jpg".
								File file = new File(Uri.parse(cache).getPath());
								String newPath = cache + ".jpg";
								File newFile = new File(Uri.parse(newPath).getPath());
								if (newFile.exists()) newFile.delete();
								file.renameTo(newFile);
								
								// Text and link are empty because a map image has no page behind
								// it; dismissing after onItemReady also closes the browser.
								ItemImage item = new ItemImage(upLayout.user);
								item.text = "";
								item.link = "";
								item.icon = "file://" + newFile.getAbsolutePath();
								if (onItemReady != null) onItemReady.run(item);
								WebLinkConfirm.this.dismiss();
							}
						});
					}
				}, upLayout.user.id);
			}
		});
		
		// Once the vertical scroll offset passes UpLayout.GOTOP_THRESHOLD, a go-to-top button
		// appears that scrolls back to 0,0; scrolling back below the threshold hides it.
		this.browser = new WebView(this.context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				if (t > UpLayout.GOTOP_THRESHOLD) {
					frame.surprise.showGoTop(
						new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override public void run() {
							browser.scrollTo(0, 0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}
        };
        // Must follow the assignment above, since initBrowser reads this.browser, and must precede
        // loadUrl so its clients handle the first page.
        this.initBrowser();
        this.frame.content.addView(this.browser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Saves the snapshot as a jpg named by the current time in the user's cache directory and
		// links the item to the current URL. A null bitmap shows an alert and leaves the dialog
		// open.
		this.setOk(new Runnable() {
			@Override public void run() {
				Bitmap bitmap = getSnapshot();
				if (bitmap == null) {
					Alert.alert(context, R.string.hint_address_error_snapshot);
				} else {
					String cache = Utils.getCacheDir(upLayout.user.id) + "/" + System.currentTimeMillis() + ".jpg"; 
					ImageViewer.saveBitmap(bitmap, cache);
					ItemImage item = new ItemImage(upLayout.user);
					if (needTitle) item.text = browser.getTitle();
					item.link = browser.getUrl();
					item.icon = cache;
					if (onItemReady != null) onItemReady.run(item);
					dismiss();
				}
			}
		});
		// Detaches the WebView from the content before stopping and destroying it, then drops the
		// reference. Any exception in this teardown is swallowed so the gc request still runs.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				try {
					WebLinkConfirm.this.frame.content.removeAllViews();
					WebLinkConfirm.this.browser.stopLoading();
					WebLinkConfirm.this.browser.setFocusable(false);
					WebLinkConfirm.this.browser.setFocusableInTouchMode(false);
					WebLinkConfirm.this.browser.removeAllViews();
					WebLinkConfirm.this.browser.destroyDrawingCache();
					WebLinkConfirm.this.browser.clearCache(false);
					WebLinkConfirm.this.browser.destroy();
					WebLinkConfirm.this.browser = null;
				}catch (Exception e) {}
				System.gc();
			}
		});
        // Loading starts last, so every client and listener set above already sees the first page.
        this.browser.loadUrl(url);
	}
	
	/**
	 * Enables JavaScript, DOM storage, databases and geolocation. Popups and multiple windows are
	 * off, so links stay in this view, and file access is off. The geolocation database and the
	 * app cache share the user's cache directory path.
	 */
	private void initBrowser() {
        WebSettings websettings = this.browser.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setGeolocationEnabled(true);
        websettings.setBuiltInZoomControls(false);
		websettings.setBlockNetworkLoads(false);
		websettings.setBlockNetworkImage(false);
		websettings.setLoadsImagesAutomatically(true);
		websettings.setJavaScriptCanOpenWindowsAutomatically(false);
		websettings.setSupportMultipleWindows(false);
		websettings.setAllowFileAccess(false);
		websettings.setDomStorageEnabled(true);
		String geoDir = Uri.parse(Utils.getCacheDir(this.upLayout.user.id)).getPath();
		websettings.setDatabaseEnabled(true);
		websettings.setGeolocationDatabasePath(geoDir);
		websettings.setAppCachePath(geoDir);
		websettings.setAppCacheEnabled(true);
		websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		websettings.setLoadWithOverviewMode(true);
		this.browser.setDrawingCacheEnabled(false);
		this.browser.setFocusable(true);
		this.browser.setFocusableInTouchMode(true);
		this.browser.setLongClickable(true);
		this.browser.setWebViewClient(new BrowserClient());
		this.browser.setWebChromeClient(new BrowserChromeClient());
		// Downloads go to DownloadService. If the page has no back history the dialog has nothing
		// left to show and closes after 500 ms. A failure is told, and closes the dialog likewise.
		this.browser.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				try {
					DownloadService.downloadFile(
						context, url, userAgent, contentDisposition, mimetype, contentLength);
					if (!browser.canGoBack()) {
						new Handler().postDelayed(new Runnable(){@Override public void run() {dismiss();}}, 500);
					}
				}catch (Error e) {
					downloadFailed();
				}catch (Exception e) {
					downloadFailed();
				}
			}
        });
		this.browser.setBackgroundColor(Color.WHITE);
		this.browser.requestFocus();
    }
	
	/**
	 * Closes only when there is no back history, matching the listener's rule; the null check
	 * covers a call after the dismiss listener has cleared browser.
	 */
	private void downloadFailed() {
		Alert.alert(context, "Download failed.");
		if (browser != null && !browser.canGoBack()) {
			dismiss();
		}
	}
	
	/**
	 * Copies the WebView's drawing cache into a new ARGB_8888 bitmap of the same size and strokes
	 * a white frame of scaled width 15 along its edge. Because the stroke is centred on the
	 * bounds, about half of it falls inside the image. If any exception or out-of-memory error
	 * occurs, the favicon resource is returned instead.
	 */
	public Bitmap getSnapshot() {
		Bitmap bitmap = null;
		try {
			// Dropping the old cache first makes buildDrawingCache capture the page as it is now.
			this.browser.destroyDrawingCache();
			this.browser.buildDrawingCache();
			Bitmap tmp = this.browser.getDrawingCache();
			bitmap = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(tmp, 0, 0, null);
			
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(UpLayout.scale(15));
			canvas.drawRect(new Rect(0, 0, tmp.getWidth(), tmp.getHeight()), p);
			
			// The copy no longer depends on tmp, so the cache bitmap can be recycled and released
			// after drawing.
			tmp.recycle();
			this.browser.destroyDrawingCache();
		} catch (OutOfMemoryError e) {
			bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.favicon);
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.favicon);
		}
		return bitmap;
	}
	
	/**
	 * Routes page dialogs to the app's own dialogs. Each JS handler returns true and completes its
	 * JsResult later from the dialog's buttons, so the page waits for the user's answer.
	 */
	private class BrowserChromeClient extends WebChromeClient{
		public BrowserChromeClient(){}

		@Override
		public void onCloseWindow(WebView window) {}

		/**
		 * Returning false refuses every request to open a new window.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			return false;
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		/**
		 * Passes the user's answer with retain false, so the choice is not stored and the page
		 * asks again next time.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			Confirm.confirm(context, origin + " wants to use your location.",
				new Runnable() {@Override public void run() {callback.invoke(origin, true, false);}},
				new Runnable() {@Override public void run() {callback.invoke(origin, false, false);}}
			);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			frame.title.setEmojiText(title);
		}

		/**
		 * While loading, the progress bar is shown and the title menu hidden; at 100 the bar is
		 * hidden, but the menu is not restored here.
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (progress == 100) {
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

		/**
		 * Logs console messages as errors under the current page URL, with line and source joined
		 * by <br>.
		 */
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			LogList.logError(browser.getUrl(), message + "<br>Line: " + lineNumber + "<br>URL: " + sourceID);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Alert.alert(context, message, new Runnable() {@Override public void run() {result.confirm();}});
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			Confirm.confirm(context, message,
				new Runnable() {@Override public void run() {result.confirm();}},
				new Runnable() {@Override public void run() {result.cancel();}}
			);
			return true;
		}

		/**
		 * Typed text goes to result.confirm and cancelling calls result.cancel;
		 * setCancelable(false) keeps a back press from closing the prompt without either call.
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, final JsPromptResult result) {
			Prompt prompt = new Prompt(context, null, message, defaultValue, new Utils.StringRunnable() {
				@Override public void run(String input) {
					result.confirm(input);
				}
			});
			prompt.onCancel = new Runnable() {@Override public void run() {result.cancel();}};
			prompt.setCancelable(false);
			return true;
		}
	}
	
	private class BrowserClient extends WebViewClient{
		public BrowserClient(){}
	    
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String urlString){
	    	if (urlString != null) {
	    		String url = urlString.trim().toLowerCase();
				if (url.startsWith("http://") || url.startsWith("https://")) {
					browser.loadUrl(urlString);
				}
			}
            return true;
	    }
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			frame.titleLayout.progress.setVisibility(View.GONE);
		}

		/**
		 * Any certificate error cancels the load rather than proceeding.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}
		/**
		 * Too many redirects and form resubmissions both continue without asking the user.
		 */
		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
			continueMsg.sendToTarget();
		}
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			resend.sendToTarget();
		}
	}
}
