/*
 * Shows web pages in a full-screen dialog built on a WebView, and lets the user share a page or
 * export its extracted content as a task, document or question. open() checks the address, builds
 * the window and loads the page; the constructor wires the title menu, address bar, back handling
 * and teardown, and initBrowser() sets up the WebView with its two client classes. Closing loads a
 * blank page with quitOnReady set, and onPageFinished dismisses the dialog when that load ends.
 * Export runs startRetrieveResource(), retrieveResource() and parseResourceAndRun() in that order:
 * a script is downloaded once, cached in jsRetrieveResource and injected into the page. The
 * callback set on jsInterface then turns the returned string into a Mix.
 */
package torsalor.up.util.browser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnChat;
import torsalor.noza.column.ColumnSelectorFollowed;
import torsalor.noza.column.ColumnSelectorOwned;
import torsalor.noza.column.content.DocumentAdd;
import torsalor.noza.column.content.DocumentList;
import torsalor.noza.column.content.TaskAdd;
import torsalor.noza.column.content.TaskList;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionAdd;
import torsalor.noza.question.QuestionList;
import torsalor.noza.wxapi.WXEntryActivity;
import torsalor.up.mix.ItemLink;
import torsalor.up.mix.Mix;
import torsalor.up.service.DownloadService;
import torsalor.up.sns.Friend;
import torsalor.up.sns.FriendList;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.chat.ChatContent;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.InputerLayout;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.ResourceButton;

/**
 * Dialog that owns one WebView. The constructor is private, so every instance comes from open() or
 * from a long-pressed link, which calls open() again.
 */
public class WebWindow extends UpDialog {
    
    //Components
    private WebView browser = null;
    /**
     * Wraps the WebView so touch events pass through gestureDetector first, which is how long
     * presses on links and images are noticed.
     */
    private final FrameLayout webFrame;
    /**
     * Address input in the header. It stays hidden until the menu's address-bar command shows it,
     * and it is reset to the current URL whenever progress reaches 100.
     */
    private InputerLayout address;
    
    //Data
    private NozaInterface jsInterface = null;
    /**
     * When non-null, the window runs in picking mode: an export button is shown, the menu's export
     * entry is hidden, and extracted resources go here after dismissal instead of to the export
     * menu. It is also passed on to windows opened from long-pressed links.
     */
    private final Mix.OnMixReady onWebMixReady;
    /**
     * Set just before a blank page is loaded to close the window, so that the next onPageFinished
     * dismisses the dialog instead of keeping the page.
     */
    private boolean quitOnReady = false;
    /**
     * Extraction script prefixed with "javascript:" and flattened to one line. It is null until
     * the first successful download and is reused for later exports from the same window.
     */
    private String jsRetrieveResource = null;
    /**
     * True from page start until the page finishes or progress reaches 100. Export is refused
     * while it is set, and it starts true, so nothing can be exported before the first page
     * finishes.
     */
    private boolean isLoading = true;
    
    public static void open(final UpLayout upLayout, final String path, final Mix.OnMixReady onWebResourcesReady) {
		final Uri uri = Uri.parse(path);
    	final String scheme = uri.getScheme();
    	if (scheme == null) {
    		Alert.toast(upLayout.context, "Can't open due to null scheme.");
    	} else {
	    	// The scheme is compared in lower case, so "HTTPS" gets the same host checks.
	    	if (scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https")) {
	    		final String host = uri.getHost();
	    		if (host == null) {
	    			Alert.toast(upLayout.context, "Can't open due to null host.");
	    			return;
	    		}
	    		if (Utils.containsChinese(host)) {
	    			Alert.toast(upLayout.context, R.string.error_illegal_host);
					return;
	    		}
	    	}
	    	// The window exists before the load is tried, so a loadUrl exception only adds a toast
	    	// and the dialog stays open.
	    	final WebWindow window = new WebWindow(upLayout, onWebResourcesReady);
	    	try {
	    		window.browser.loadUrl(path);
	    	} catch (Exception e) {
	    		Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
	    	}
    	}
    }
    
    private WebWindow(final UpLayout upLayout, final Mix.OnMixReady onWebResourcesReady) {
    	super(upLayout, false);
    	this.onWebMixReady = onWebResourcesReady;
        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		frame.title.setText(R.string.waiting);
		frame.title.setClickable(true);
		frame.titleLayout.setBack(new Runnable() {
			@Override
			public void run() {
				quitOnReady = true;
				// The dialog is not dismissed here. onPageFinished does it after this blank page
				// finishes, because quitOnReady is now set.
				browser.loadData("&nbsp;", "text/html", "UTF-8");
			}
		});
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
		        // The list is built anew each time the menu opens, so the export condition below
		        // is checked on every open.
		        final ArrayList<Dropdown.Command> list = new ArrayList<Dropdown.Command> ();
		        list.add(new Dropdown.Command(R.drawable.web_reload, context.getString(R.string.web_reload), new Runnable() {
					@Override
					public void run() {
						browser.reload();
					}
		        }));
		        list.add(new Dropdown.Command(R.drawable.web_share, context.getString(R.string.share), new Runnable() {
					@Override
					public void run() {
						WebWindow.shareWebpage(upLayout, browser.getTitle(), browser.getUrl());
					}
		        }));
		        // Export is listed only when no onWebResourcesReady callback was given (that mode
		        // has its own button) and the profile's is_coach equals 2.
		        if (onWebResourcesReady == null && upLayout.user.profile.is_coach == 2) {
			        list.add(new Dropdown.Command(R.drawable.web_export, context.getString(R.string.export), new Runnable() {
						@Override
						public void run() {
							startRetrieveResource();
						}
			        }));
		        }
		        list.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.favorite), new Runnable() {
					@Override
					public void run() {
						final String url = browser.getUrl();
						MyFavorite.addFavorite(upLayout, url, browser.getTitle(), url, "resource://favicon");
					}
		        }));
		        list.add(new Dropdown.Command(R.drawable.web_screenshot, context.getString(R.string.screenshot), new Runnable() {
					@Override
					public void run() {
						// getPage() renders the captured page. The bitmap is saved as a JPEG in
						// the user's cache directory, named by the current millisecond time, and
						// recycled before the viewer opens the saved file.
						final Bitmap bmp = getPage();
						final String path = Utils.getCacheDir(upLayout.user.id) + "/" + System.currentTimeMillis() + ".jpg";
						ImageViewer.saveBitmap(bmp, path);
						bmp.recycle();
						ImageViewer.view(upLayout, path);
					}
		        }));
		        list.add(new Dropdown.Command(R.drawable.web_copyaddress, context.getString(R.string.web_copyaddress), new Runnable() {
					@Override
					public void run() {
						Utils.copyText(context, browser.getUrl());
					}
		        }));
		        list.add(new Dropdown.Command(R.drawable.web_open, context.getString(R.string.discover_openclipboard), new Runnable() {
					@Override
					public void run() {
						// A null clipboard text shows an alert; anything else is handed to
						// Url.open unchanged.
						final String url = Utils.getCopyText(context);
						if (url == null) Alert.alert(context, R.string.open_address_in_clipboard_noaddress);
						else Url.open(upLayout, url);
					}
		        }));
		        list.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.addressbar), new Runnable() {
					@Override
					public void run() {
						// Only shows the header. The address input's own runnable does the loading
						// when text is submitted.
						frame.header.setVisibility(View.VISIBLE);
					}
		        }));
				// The dropdown is positioned using the title bar's current height.
				new Dropdown(upLayout, list, frame.titleLayout.getHeight());
			}
		});
        // Scrolling below UpLayout.GOTOP_THRESHOLD shows a go-to-top button, which scrolls back to
        // 0,0. Scrolling back within the threshold hides the button, and each scroll event
        // re-evaluates this.
        browser = new WebView(context) {
            @Override
            protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
                super.onScrollChanged(newX, newY, oldX, oldY);
                if (newY > UpLayout.GOTOP_THRESHOLD) {
                    frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
                        @Override
                        public void run() {
                            browser.scrollTo(0, 0);
                        }
                    });
                } else {
                    frame.surprise.hideGoTop();
                }
            }
        };
        // Runs after browser is assigned and before it is added to webFrame, so clients, settings
        // and the bridge are in place before any page is loaded.
        initBrowser();
        
        // Pointer down and up events are never intercepted. Other events are fed to
        // gestureDetector, whose listener methods return false, so they normally still reach the
        // WebView while a long press is detected alongside.
        webFrame = new FrameLayout(context) {
			@Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_POINTER_DOWN || action ==  MotionEvent.ACTION_POINTER_UP) {
					return false;
				} else {
					return gestureDetector.onTouchEvent(event);
				}
        	}
        };
        webFrame.addView(browser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        frame.content.addView(webFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        //Header
        address = this.setQuery(new Utils.StringRunnable() {
			@Override
			public void run(String arg) {
				// The soft keyboard is hidden before loading, so the page is not covered by it.
				Utils.hideSoftInput(address);
				if (arg.equals("") || arg.equalsIgnoreCase("http://") || arg.equalsIgnoreCase("https://")) {
					arg = "http://portal.example/search.php";
				} else if (!arg.contains(":")) {
					if (arg.contains(".")) {
						arg = "http://" + arg;
					} else {
						arg = "http://portal.example/search.php?q=" + Uri.encode(arg);
					}
				}
				browser.loadUrl(arg);
			}
		}, R.string.hint_query_url, true);
        address.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        frame.header.setVisibility(View.GONE);
        
        // In picking mode a dedicated export button replaces the menu entry that the check on
        // is_coach would otherwise offer.
        if (onWebResourcesReady != null) {
        	this.setRectButton(new ResourceButton.ButtonResource(R.drawable.button_export, R.drawable.button_export_pressed), new Runnable() {
					@Override
					public void run() {
						startRetrieveResource();
					}
	        });
        }
        
        // Each run undoes only the first layer that applies, in this order: a fullscreen video
        // cover, a load in progress, the visible address bar, the WebView history, and finally the
        // window itself through close().
        this.setDismissRunnable(new Runnable() {
            @Override
            public void run() {
            	if (WebWindow.this.removeVideoCover()) return;
                // The title bar's progress indicator serves as the loading signal here, so the
                // first run during a load only stops it and leaves the window open.
                if (frame.titleLayout.progress.getVisibility() == View.VISIBLE) {
                    browser.stopLoading();
                    Alert.toast(WebWindow.this.context, R.string.stoping);
                } else if (frame.header.getVisibility() == View.VISIBLE) {
                	frame.header.setVisibility(View.GONE);
                } else if (browser.canGoBack()) {
                    browser.goBack();
                } else {
                    WebWindow.this.close();
                }
            }
        });
        // Records one analytics event for each window built.
        MobclickAgent.onEvent(context, "feature_browser");
        // Teardown after dismissal. The WebView is detached from webFrame before it is stopped and
        // destroyed, and browser becomes null, so any later callback must check browser for null.
        // Exceptions are swallowed so that the orientation reset and the gc call still happen.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	@Override
        	public void onDismiss(DialogInterface arg0) {
        		try {
        			webFrame.removeAllViews();
        			browser.stopLoading();
        			browser.setFocusable(false);
        			browser.setFocusableInTouchMode(false);
        			browser.removeAllViews();
        			browser.destroyDrawingCache();
        			browser.clearCache(false);
        			browser.destroy();
        			browser = null;
        		} catch (Exception e) {}
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				System.gc();
        	}
        });
    }
    
    /**
     * Hides the title bar in landscape and shows it otherwise, giving the page or a fullscreen
     * video the full height when the device is turned.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) frame.titleLayout.setVisibility(View.GONE);
		else frame.titleLayout.setVisibility(View.VISIBLE);
	}
	
    /**
     * Same deferred close as the back arrow: the dialog is dismissed in onPageFinished when the
     * blank page ends.
     */
    private void close() {
		quitOnReady = true;
		browser.loadData("&nbsp;", "text/html", "UTF-8");
    }
    
    /**
     * Turns on JavaScript, DOM storage, database, app cache and geolocation, and turns off file
     * access and windows opened by scripts. Geolocation data and the app cache share the user's
     * cache directory.
     */
    private void initBrowser() {
        final WebSettings websettings = browser.getSettings();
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
        
        // Uri.parse(...).getPath() keeps only the path part of the cache directory string, which
        // these setters take as a filesystem path.
        final String cachePath = Uri.parse(Utils.getCacheDir(upLayout.user.id)).getPath();
        websettings.setDatabaseEnabled(true);
        websettings.setGeolocationDatabasePath(cachePath);
        websettings.setAppCachePath(cachePath);
        websettings.setAppCacheEnabled(true);
        websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        websettings.setLoadWithOverviewMode(true);
		// Anything from " torsalor:" onward is cut off before a fresh tag is appended, so the tag
		// appears once. The tag holds the screen width x height x density, then the user id, sex
		// and URI-encoded domain. For example, a 1080 by 1920 screen gives "/1080x1920x" followed
		// by the density.
		final String userAgent = websettings.getUserAgentString().split(" torsalor:")[0];
		String info = " torsalor:UpBrowser/" + "noza.android" + "/" + UpLayout.SCREEN_WIDTH + "x" + UpLayout.SCREEN_HEIGHT + "x" + UpLayout.SCREEN_DENSITY;
		info += "/" + upLayout.user.id + "/" + upLayout.user.profile.sex + "/" + Uri.encode(upLayout.user.domain);
		websettings.setUserAgentString(userAgent + info);
        
		browser.setDrawingCacheEnabled(false);
		browser.setFocusable(true);
        browser.setFocusableInTouchMode(true);
        browser.setLongClickable(true);
        
        browser.setWebViewClient(new BrowserClient());
        browser.setWebChromeClient(new BrowserChromeClient());
        
        // Every download is handed to DownloadService. If the WebView has no history to go back
        // to, the window is dismissed after 500 ms. Errors and exceptions are both caught, so a
        // failed start ends in downloadFailed() instead of a crash.
        browser.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                try {
                	DownloadService.downloadFile(context, url, userAgent, contentDisposition, mimetype, contentLength);
                    // canGoBack() is checked when the download starts; the delayed dismissal does
                    // not check again.
                    if (!browser.canGoBack()) {
                        new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								WebWindow.this.dismiss();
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
        
        // The bridge object is created on every API level, so parseResourceAndRun() can always set
        // its callback. Only the registration below depends on the version.
        jsInterface = new NozaInterface(upLayout);
        // Below API 17 a page could reach every public method of the bridge (getClass() too), so it is added from 17 on only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) browser.addJavascriptInterface(jsInterface, "noza");
        
        browser.setBackgroundColor(Color.WHITE);
        browser.requestFocus();
    }
    
    //Browser Client
    
    private class BrowserClient extends WebViewClient {
		/**
		 * Page-level handler: it resubmits forms and follows redirects without asking, cancels
		 * loads that hit SSL errors, and keeps isLoading and the progress bar in step with page
		 * loads.
		 */
		public BrowserClient() {
			super();
		}
		
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Form resubmission is always confirmed, without a prompt to the user.
			resend.sendToTarget();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state. If quitOnReady is set, this finish normally belongs to the
			// blank page loaded to close the window, so the dialog is dismissed.
			isLoading = false;
			frame.titleLayout.progress.setVisibility(View.GONE);
			if (quitOnReady) WebWindow.this.dismiss();
			else {
				browser.destroyDrawingCache();
				System.gc();
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if (url != null) {
        		final String check = url.trim().toLowerCase();
        		if (check.startsWith("http://") || check.startsWith("https://")) browser.loadUrl(url);
    		}
            return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set again on every page start, so an export started mid-navigation is refused.
			isLoading = true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, with no option to proceed.
			handler.cancel();
		}
		
	    @Override
	    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
       	 	// Excess redirects are always continued.
       	 	continueMsg.sendToTarget();
		}
	    
	    @Override
	    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
	        super.doUpdateVisitedHistory(view, url, isReload);
	    }
	}
	
    //Chrome client
    
    private class BrowserChromeClient extends WebChromeClient {
        /**
         * Sends page dialogs, progress, the title, console output, geolocation prompts and HTML5
         * fullscreen video to the app's own UI.
         */
        public BrowserChromeClient(){
            super();
        }
        
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        	Alert.alert(context, message, new Runnable() {
				@Override
				public void run() {
					result.confirm();
				}
			});
        	return true;
        }
        
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        	Confirm.confirm(context, message, new Runnable() {
        		@Override
        		public void run() {
        			result.confirm();
        		}
        	}, new Runnable() {
        		@Override
        		public void run() {
        			result.cancel();
        		}
        	});
        	return true;
        }
        
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, final String defaultValue, final JsPromptResult result) {
        	final Prompt prompt = new Prompt(context, null, message, defaultValue, new Utils.StringRunnable() {
				@Override
				public void run(String input) {
					result.confirm(input);
				}
        	});
        	prompt.onCancel = new Runnable() {
				@Override
				public void run() {
					result.cancel();
				}
        	};
        	prompt.setCancelable(false);
        	return true;
        }
        
        @Override
        public boolean onJsTimeout() {
        	Alert.alert(context, "Javascript timeout.");
        	return true;
        }
        
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // At 100 the address bar is updated to the final URL and isLoading is cleared, as
            // onPageFinished also does, so whichever comes first unlocks export. Any lower value
            // shows the progress bar.
            if (progress == 100) {
            	address.set(browser.getUrl());
                frame.titleLayout.progress.setVisibility(View.GONE);
                isLoading = false;
                System.gc();
            } else {
                frame.titleLayout.progress.setVisibility(View.VISIBLE);
            }
        }
        
        @Override
        public void onReceivedTitle(WebView view, String title) {
        	frame.title.setEmojiText(title);
        }
        
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        	// Logs an error under the current page URL, with the script line and source URL
        	// appended and separated by <br>.
        	LogList.logError(browser.getUrl(), message + "<br>Line: " + lineNumber + "<br>URL: " + sourceID);
		}
        
        @Override
        public void onCloseWindow(WebView window) {
        }
        
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        	return false;
        }
        
        @Override
        public void onGeolocationPermissionsHidePrompt() {
        	super.onGeolocationPermissionsHidePrompt();
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            Confirm.confirm(context, origin + " wants to use your location.", new Runnable() {
                @Override
                public void run() {
                    callback.invoke(origin, true, false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    callback.invoke(origin, false, false);
                }
            });
        }
        
        //Enable playing HTML5 video
        
        @Override
        public void onHideCustomView() {
        	// Removing the cover also fires the stored CustomViewCallback and reloads the page;
        	// see removeVideoCover().
        	super.onHideCustomView();
        	removeVideoCover();
        }
        
        @Override
        public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
        	super.onShowCustomView(view, callback);
        	
        	if (view == null) return;
        	
        	// Clears any existing cover first, so at most one video cover is in the frame.
        	onHideCustomView();
			try {
				final FrameLayout videoFrame = new FrameLayout(context);
				videoFrame.setBackgroundColor(Color.parseColor("#EE000000"));
				videoFrame.addView(view);
				videoFrame.setVisibility(View.VISIBLE);
				// The Runnable tag is the marker removeVideoCover() searches for, and it carries
				// the callback that tells the WebView the custom view has gone.
				videoFrame.setTag(new Runnable() {
					@Override
					public void run() {
						if (callback != null) callback.onCustomViewHidden();
					}
				});
				frame.addView(videoFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        	} catch (Exception e) {
        		Alert.toast(context, "Exception:" + e.getLocalizedMessage());
        	}
        }
        
        @Override
        public Bitmap getDefaultVideoPoster() { 
            return BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_camera); 
        }
      
        @Override 
        public View getVideoLoadingProgressView() { 
            // Loading indicator shown while a video buffers.
            return new Progress.MyProgress(context);
        }
	}
    
    /**
     * Refuses while isLoading is set, because the script reads the current page. Otherwise it asks
     * for confirmation, and the negative button does nothing.
     */
    private void startRetrieveResource() {
		if (isLoading) {
			Alert.alert(context, R.string.web_getsource_wait);
			return;
		}
    	Confirm.confirm(context, context.getString(R.string.web_getsource_hint), new Runnable() {
			@Override
			public void run() {
				retrieveResource();
            }
        }, new Runnable() {
        	@Override
        	public void run() {}
        });
    }
    
    /**
     * Downloads the extraction script at most once per window, passing the current page URL as an
     * encoded query parameter. Later calls skip the network and go straight to
     * parseResourceAndRun().
     */
    private void retrieveResource() {
		if (jsRetrieveResource != null) {
			parseResourceAndRun();
			return;
		}
		final String JSURL = "http://user.portal.example/resources.js.php?cache=false&url=";
		final String url = JSURL + Uri.encode(browser.getUrl());
		Network.saveCacheAndRun(context, url, new Utils.StringRunnable() {
			@Override
            public void run(final String path) {
				// A null result from reading the saved file stops the export with a toast and
				// leaves jsRetrieveResource null, so the next attempt downloads again.
				final byte[] jsBytes = Utils.getFileContent(path);
				if (jsBytes == null) Alert.toast(upLayout.context, "Null js.");
				else {
					jsRetrieveResource = new String(jsBytes);
					// loadUrl runs a javascript: URL as one line: carriage returns are removed and
					// newlines and tabs become spaces. The served script must therefore avoid //
					// line comments, which would swallow everything after them on the joined line.
					jsRetrieveResource = "javascript:" + jsRetrieveResource.replace("\r", "").replace("\n", " ").replace("\t", " ");
					parseResourceAndRun();
				}
            }
        }, upLayout.user.id);
    }
    
    private void parseResourceAndRun() {
		if (jsRetrieveResource == null) {
			Alert.toast(upLayout.context, "Null js.");
			return;
		}
    	// The handler is installed before the script is injected, so the page's reply finds it.
    	// Each export replaces the previous handler.
    	jsInterface.callback = new Utils.StringRunnable() {
    		@Override
            public void run(String s) {
    			// The reply string is parsed into text strings and pictures. loadPics fetches the
    			// pictures with the browser's user agent and then runs the block below.
    			final WebResources webResources = new WebResources(upLayout, s);
    			webResources.loadPics(new Runnable() {
    			    @Override
    			    public void run() {
    			    	// A result with no strings and no pictures only shows an alert; nothing is
    			    	// exported.
    			    	if (webResources.strings.size() == 0 && webResources.pics.size() == 0) Alert.alert(context, context.getString(R.string.web_getsource_null));
    			    	else {
			                // The Mix takes the current page's title and URL as it stands when the
			                // pictures have loaded.
			                final Mix rtnMix = webResources.toMix(browser.getTitle(), browser.getUrl());
			                // In picking mode the dialog is dismissed before the Mix is handed
			                // over. Otherwise the export menu opens and the window stays.
			                if (onWebMixReady != null) {
			                	WebWindow.this.dismiss();
			                	onWebMixReady.run(rtnMix);
			                } else {
			                	WebWindow.exportMixAs(upLayout, rtnMix);
			                }
    			    	}
    			    }
    			}, browser.getSettings().getUserAgentString());
            }
        };
		// Shown before the script starts, because extraction and the picture downloads finish
		// asynchronously.
		Progress.show(context, context.getString(R.string.waiting));
		browser.loadUrl(jsRetrieveResource);
    }
    
    /**
     * Field initialiser that runs after the super constructor and before the constructor body, so
     * it uses the inherited context. Only long press has an action; the other callbacks report the
     * event as not consumed.
     */
    private final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
        public boolean onDown(MotionEvent e) {return false;}
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
        public void onLongPress(MotionEvent event) {popupPressedLink();}
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
        public void onShowPress(MotionEvent e) {}
        public boolean onSingleTapUp(MotionEvent e) {return false;}
    });
    
    /**
     * Acts on the element under the last touch. A plain image with an http or https source gives a
     * 50 ms vibration and goes to Url.open. A link or linked image fetches its href asynchronously
     * and, if it is http or https, opens it in a new WebWindow that keeps onWebMixReady. Returns
     * true whenever an image or link was hit, even if its URL was rejected, and false otherwise or
     * on an exception.
     */
    private boolean popupPressedLink(){
    	try {
	        // The hit test describes the element under the most recent touch, which is why it is
	        // read inside the long-press callback.
	        final WebView.HitTestResult hr = browser.getHitTestResult();
	        switch (hr.getType()) {
	            case WebView.HitTestResult.IMAGE_TYPE: {
	                final String url = hr.getExtra();
	                if (url != null && ((url.trim().toLowerCase().startsWith("http:")) || url.trim().toLowerCase().startsWith("https:"))) {
	                	((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
	                	Url.open(upLayout, url);
	                }
	                return true;
	            }
	            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
	            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
	            	// requestFocusNodeHref puts the link under "url" in the message's data bundle
	            	// and sends it to this handler, on the looper of the thread that created it.
	            	final android.os.Handler hander = new android.os.Handler() {
	            		@Override
	            		public void handleMessage(android.os.Message msg) {
	            			try {
		            			final Bundle bundle = msg.getData();
		            			if (bundle != null) {
		            				final String url = bundle.getString("url");
		            				if (url != null && ((url.trim().toLowerCase().startsWith("http:")) || url.trim().toLowerCase().startsWith("https:"))) {
		            					((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
		            					WebWindow.open(upLayout, url, onWebMixReady);
		            				}
		            			}
	            			} catch (Error e) {LogList.log("HitHandler.handleMessage", e);
				            } catch (Exception e) {LogList.log("HitHandler.handleMessage", e);}
	            		}
	            	};
	            	final android.os.Message message = hander.obtainMessage();
	            	browser.requestFocusNodeHref(message);
	            	return true;
	            }
	            default:
	                break;
	        }
	        return false;
        } catch (Exception e) {
        	return false;
        }
    }
    
    /**
     * Alerts the user, then closes the window only if it has no history to go back to. The null
     * check covers a failure reported after teardown has set browser to null.
     */
    private void downloadFailed() {
    	Alert.alert(context, "Download failed.");
    	if (browser != null && !browser.canGoBack()) {
    		dismiss();
    	}
    }
    
    /**
     * Draws the whole page from capturePicture() into an ARGB_8888 bitmap of the picture's size.
     * For example, a 1080 by 8000 page needs 34,560,000 bytes at 4 bytes per pixel. If that
     * throws, including an OutOfMemoryError, it falls back to getSnapshot(), which covers only the
     * view's area. Returns null when no picture is available.
     */
    public Bitmap getPage() {
    	Bitmap bitmap;
    	try {
			final Picture picture = browser.capturePicture();
			if (picture == null) return null;
			bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			picture.draw(canvas);
    	} catch (Error e) {
    		bitmap = getSnapshot();
    	} catch (Exception e) {
    		bitmap = getSnapshot();
    	}
    	return bitmap;
    }
    
    public Bitmap getSnapshot() {
    	Bitmap bitmap;
    	try {
    		// Any stale cache is destroyed before rebuilding, so the copy reflects the current
    		// screen. The cache is destroyed again afterwards because drawing cache is otherwise
    		// off for this view.
    		browser.destroyDrawingCache();
        	browser.buildDrawingCache();
        	final Bitmap tmp = browser.getDrawingCache();
        	// The cache bitmap is copied before it is recycled, so the returned bitmap does not
        	// depend on it.
        	bitmap = Bitmap.createBitmap(tmp);
        	tmp.recycle();
        	browser.destroyDrawingCache();
    	} catch (OutOfMemoryError e) {
			// On failure, returns a blank bitmap the size of the view, so callers get a bitmap
			// unless this allocation fails too.
			bitmap = Bitmap.createBitmap(browser.getWidth(), browser.getHeight(), Bitmap.Config.ARGB_8888);
    	} catch (Exception e) {
			bitmap = Bitmap.createBitmap(browser.getWidth(), browser.getHeight(), Bitmap.Config.ARGB_8888);
		}
    	return bitmap;
    }
    
	/**
	 * Scans the dialog frame's direct children for a FrameLayout whose tag is a Runnable; in this
	 * class only onShowCustomView sets such a tag. It runs the Runnable to notify the WebView,
	 * removes the cover and reloads the page. Returns true after removing the first cover found,
	 * and false if there is none or an exception was toasted.
	 */
	public boolean removeVideoCover() {
		try {
			for (int i = 0; i < frame.getChildCount(); i++) {
				final View item = frame.getChildAt(i);
				if (item instanceof FrameLayout) {
					final FrameLayout view = (FrameLayout) item;
					final Object tag = view.getTag();
					if (tag == null) continue;
					if (tag instanceof Runnable) {
						((Runnable) tag).run();
						view.removeAllViews();
						frame.removeView(item);
						browser.reload();
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			Alert.toast(context, "Exception:" + e.getLocalizedMessage());
			return false;
		}
	}
	
    /**
     * Share menu for a page that has its own thumbnail and description. When shareNoza is true,
     * the in-app targets (a friend's chat or a followed column's chat) come first. The WX
     * timeline, WX session and SMS entries are added in every case.
     */
    public static void shareWebpage(final UpLayout upLayout, final Bitmap thumb, final String title, final String desc, final String url, boolean shareNoza) {
    	final Context context = upLayout.context;
    	final MenuList menu = new MenuList(context);
    	if (shareNoza) {
	    	menu.addLine(R.drawable.icon_user, R.string.friend, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					FriendList.open(upLayout, new Friend.OnFriendsSelected() {
						@Override
						public void run(ArrayList<Friend> list) {
		                	// Only the first selected friend receives the link; a null or empty
		                	// selection, or a null first entry, sends nothing.
		                	if (list == null || list.size() == 0) return;
		                	final Friend f = list.get(0);
		                	if (f == null) return;
		        			// The thumbnail is saved as a PNG with the current millisecond time in
		        			// its name, and the link item refers to that local file as its icon.
		        			final String imagePath = Utils.getCacheDir(upLayout.user.id) + "/share_" + System.currentTimeMillis() + ".png";
		                   	ImageViewer.saveBitmap(thumb, imagePath);
		                	Chat.chat(upLayout, f.id, new Runnable() {
								@Override
								public void run() {
				    				final ItemLink link = new ItemLink(upLayout.user);
				    				link.icon = imagePath;
				    				link.link = url;
				    				// Title and description are joined as title<desc>; for
				    				// example, "News" and "Today" give "News<Today>".
				    				link.text = title + "<" + desc + ">";
		            				// The chat's content getter supplies the message envelope. If
		            				// it returns null, only a toast appears and nothing is sent.
		            				final ChatContent chatContent = Chat.dialog.chatContentGetter.get();
			                    	if (chatContent == null) {
										Alert.toast(upLayout.context, "Null content.");
									} else {
										// The link is serialised to XML, prefixed with "link:" and
										// encoded before being sent as a one-item list.
										chatContent.message = Encode.encode("link:" + link.toXML());
				                    	final ArrayList<ChatContent> chatContents = new ArrayList<ChatContent>();
										chatContents.add(chatContent);
										Chat.dialog.onSend.run(chatContents);
									}
								}
		                	});
						}
					});
				}
	    	});
	    	menu.addLine(R.drawable.icon_column, R.string.column, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					new ColumnSelectorFollowed(upLayout, context.getString(R.string.choosecolumn), new Column.OnColumnReady() {
						@Override
						public void run(final Column column) {
		        			// Same steps as the friend entry, but the chat is the selected
		        			// column's chat and the link goes through its send hook.
		        			final String imagePath = Utils.getCacheDir(upLayout.user.id) + "/share_" + System.currentTimeMillis() + ".png";
		                   	ImageViewer.saveBitmap(thumb, imagePath);
		                	new ColumnChat(upLayout, column, new Runnable() {
								@Override
								public void run() {
				    				final ItemLink link = new ItemLink(upLayout.user);
				    				link.icon = imagePath;
				    				link.link = url;
				    				link.text = title + "<" + desc + ">";
		            				final ChatContent chatContent = ColumnChat.dialog.chatContentGetter.get();
			                    	if (chatContent == null) {
										Alert.toast(upLayout.context, "Null content.");
									} else {
										chatContent.message = Encode.encode("link:" + link.toXML());
				                    	final ArrayList<ChatContent> chatContents = new ArrayList<ChatContent>();
										chatContents.add(chatContent);
										ColumnChat.dialog.onSend.run(chatContents);
									}
								}
							}, null);
						}
					});
				}
	    	});
    	}
    	menu.addLine(R.drawable.share_wx_timeline, R.string.share_wechat_timeline, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				// The timeline entry uses title<desc> as its title, while the session entry below
				// uses the plain title.
				WXEntryActivity.sendWebpage(context, true, url, thumb, title + "<" + desc + ">", desc);
			}
    	});
    	menu.addLine(R.drawable.share_wx_session, R.string.share_wechat_session, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				WXEntryActivity.sendWebpage(context, false, url, thumb, title, desc);
			}
    	});
    	menu.addLine(R.drawable.share_sms, R.string.share_sms, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				try {
			        final Intent intent = new Intent("android.intent.action.SENDTO");
			        intent.setData(Uri.parse("smsto:"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        // The SMS body is "<title> desc" followed by the URL on its own line, and the
			        // system SMS app opens with it prefilled.
			        final String smsBody = "<" + title + "> " + desc + "\n" + url;
			        intent.putExtra("sms_body", smsBody);
			        context.startActivity(intent);
				} catch (Exception e) {
					Alert.toast(context, e.getLocalizedMessage());
				}
		        // Within this menu only the SMS entry records an analytics event, and it does so
		        // even if starting the SMS app failed.
		        MobclickAgent.onEvent(context, "share_sms");
			}
    	});
    	Menu.show(menu);
    }
	
    /**
     * Share menu used by the browser's own menu. The in-app targets are always offered, the app
     * icon serves as the thumbnail, and the app name takes the place of the other overload's
     * description.
     */
    public static void shareWebpage(final UpLayout upLayout, final String title, final String url) {
    	final Context context = upLayout.context;
    	final String appName = context.getString(R.string.app_name);
    	final MenuList menu = new MenuList(context);
    	menu.addLine(R.drawable.icon_user, R.string.friend, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				FriendList.open(upLayout, new Friend.OnFriendsSelected() {
					@Override
					public void run(ArrayList<Friend> list) {
	                	if (list == null || list.size() == 0) return;
	                	final Friend f = list.get(0);
	                	if (f == null) return;
	        			final String imagePath = Utils.getCacheDir(upLayout.user.id) + "/share_" + System.currentTimeMillis() + ".png";
	                   	// The app icon is decoded from resources and saved as a new timestamped
	                   	// PNG each time a friend is picked.
	                   	ImageViewer.saveBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon), imagePath);
	                	Chat.chat(upLayout, f.id, new Runnable() {
							@Override
							public void run() {
			    				final ItemLink link = new ItemLink(upLayout.user);
			    				link.icon = imagePath;
			    				link.link = url;
			    				link.text = title;
	            				final ChatContent chatContent = Chat.dialog.chatContentGetter.get();
		                    	if (chatContent == null) {
									Alert.toast(upLayout.context, "Null content.");
								} else {
			                    	chatContent.message = Encode.encode("link:" + link.toXML());
			                    	final ArrayList<ChatContent> chatContents = new ArrayList<ChatContent>();
									chatContents.add(chatContent);
									Chat.dialog.onSend.run(chatContents);
								}
							}
	                	});
					}
				});
			}
    	});
    	menu.addLine(R.drawable.icon_column, R.string.column, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new ColumnSelectorFollowed(upLayout, context.getString(R.string.choosecolumn), new Column.OnColumnReady() {
					@Override
					public void run(final Column column) {
	        			final String imagePath = Utils.getCacheDir(upLayout.user.id) + "/share_" + System.currentTimeMillis() + ".png";
	                   	ImageViewer.saveBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon), imagePath);
	                	new ColumnChat(upLayout, column, new Runnable() {
							@Override
							public void run() {
			    				final ItemLink link = new ItemLink(upLayout.user);
			    				link.icon = imagePath;
			    				link.link = url;
			    				link.text = title;
	            				final ChatContent chatContent = ColumnChat.dialog.chatContentGetter.get();
		                    	if (chatContent == null) {
									Alert.toast(upLayout.context, "Null content.");
								} else {
			                    	chatContent.message = Encode.encode("link:" + link.toXML());
			                    	final ArrayList<ChatContent> chatContents = new ArrayList<ChatContent>();
									chatContents.add(chatContent);
									ColumnChat.dialog.onSend.run(chatContents);
								}
							}
						}, null);
					}
				});
			}
    	});
    	menu.addLine(R.drawable.share_wx_timeline, R.string.share_wechat_timeline, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				// The timeline title is "<appName> title" with the title as description. The
				// session entry below uses the app name as its title instead.
				WXEntryActivity.sendWebpage(context, true, url, "<" + appName + "> " + title, title);
			}
    	});
    	menu.addLine(R.drawable.share_wx_session, R.string.share_wechat_session, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				WXEntryActivity.sendWebpage(context, false, url, appName, title);
			}
    	});
    	menu.addLine(R.drawable.share_sms, R.string.share_sms, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				try {
			        final Intent intent = new Intent("android.intent.action.SENDTO");
			        intent.setData(Uri.parse("smsto:"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        // The SMS body is "<appName> title" followed by the URL on its own line.
			        final String smsBody = "<" + appName + "> " + title + "\n" + url;
			        intent.putExtra("sms_body", smsBody);
			        context.startActivity(intent);
				} catch (Exception e) {
					Alert.toast(context, e.getLocalizedMessage());
				}
			}
    	});
    	Menu.show(menu);
    }
    
    /**
     * Offers three targets for an extracted Mix: a task or a document in a column chosen through
     * ColumnSelectorOwned, or a question. Once the add screen completes, the matching list opens.
     */
    public static final void exportMixAs(final UpLayout upLayout, final Mix rtnMix) {
        final MenuList menuList = new MenuList(upLayout.context);
        menuList.addLine(R.string.web_getsource_task, new Runnable() {
			@Override
			public void run() {
				Menu.hide(upLayout.context);
				new ColumnSelectorOwned(upLayout, upLayout.context.getString(R.string.choosecolumn), null, new Column.OnColumnReady() {
					@Override
					public void run(final Column col) {
						// The column is picked first; TaskAdd then receives that column together
						// with the Mix, and its completion runnable opens the column's task list.
						new TaskAdd(upLayout, col, rtnMix, new Runnable() {
							@Override
							public void run() {
								new TaskList(upLayout, col, 0);
							}
						});
			        }
				});
			}
        });
        menuList.addLine(R.string.web_getsource_document, new Runnable() {
			@Override
			public void run() {
				Menu.hide(upLayout.context);
				new ColumnSelectorOwned(upLayout, upLayout.context.getString(R.string.choosecolumn), null, new Column.OnColumnReady() {
					@Override
					public void run(final Column col) {
						new DocumentAdd(upLayout, col, rtnMix, new Runnable() {
							@Override
							public void run() {
								new DocumentList(upLayout, col, 0, null);
							}
						});
			        }
				});
			}
        });
        menuList.addLine(R.string.web_getsource_articals, new Runnable() {
			@Override
			public void run() {
				Menu.hide(upLayout.context);
				// Questions need no column, so QuestionAdd opens straight away and its completion
				// runnable opens the user's own question list.
				new QuestionAdd(upLayout, rtnMix, new Runnable() {
					@Override
					public void run() {
						new QuestionList(upLayout, Question.MODE_MY, null, null);
					}
				});
			}
        });
        Menu.show(menuList);
    }
}
