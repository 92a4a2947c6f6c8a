/*
 * Hosts a web browser inside a dialog: the static open method checks a URL, builds a WebWindow and
 * loads the URL into its WebView. The constructor wires the title bar (back, add-as-question,
 * dropdown of page commands), a hidden address bar and a dismiss handler that steps back one state
 * per press. BrowserClient and BrowserChromeClient feed page events into shared state: isLoading
 * gates the add-as-question flow, and quitOnReady makes the next finished load close the dialog.
 * Closing therefore loads a blank page first and dismisses from onPageFinished. Add-as-question
 * fetches a script once, runs it in the page and receives page content through
 * jsInterface.callback, then opens a question dialog.
 */
package torsalor.up.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.dialog.AddDialog;
import torsalor.noza.question.dialog.AddMixDialog;
import torsalor.noza.wxapi.WeChat;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageViewer;
import torsalor.up.service.DownloadService;
import torsalor.up.sns.user.MyDownload;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.HelpDialog;
import torsalor.up.standard.Log;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.ImageFrameButton;
import torsalor.up.standard.layout.InputerLayout;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;

public class WebWindow extends UpDialog {
	/**
	 * Returns true as soon as one character in the U+4E00..U+9FA5 range appears anywhere in str,
	 * and false for an empty string. The pattern is compiled again on each call.
	 */
	public static boolean isContainChinese(String str) {
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str);
		return m.find();
	}

	/**
	 * Only http and https URLs (scheme compared case-insensitively) get host checks: the host must
	 * be non-null and free of characters matched by isContainChinese. Any other non-null scheme,
	 * for example "about", goes straight to loadUrl unchecked. A URL with no scheme, such as
	 * "example.com", is refused with a toast.
	 */
	public static void open(final NozaLayout upLayout, String url) {

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null) {
			Alert.toast(upLayout.context, "Can't open due to null scheme.");
		} else {
			if (scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https")) {
				String host = uri.getHost();
				if (host == null) {
					Alert.toast(upLayout.context, "Can't open due to null host.");
					return;
				}
				if (WebWindow.isContainChinese(host)) {
					Alert.toast(upLayout.context, R.string.error_illegal_host);
					return;
				}
			}
			// Each successful call creates a separate window, so a link opened by long press
			// stacks a new dialog over the current one. If loadUrl throws, the window is kept and
			// only a toast is shown.
			WebWindow window = new WebWindow(upLayout);
			try {
				window.browser.loadUrl(url);
			} catch (Exception e) {
				Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
			}
		}
	}

	private InputerLayout address;

	/**
	 * Private, so windows are only created through open, which always loads a URL right after
	 * construction.
	 */
	private WebWindow(final NozaLayout upLayout) {
		super(upLayout, false);

		frame.title.setText(R.string.waiting);
		frame.title.setClickable(true);
		// The back button does not dismiss directly. It sets quitOnReady and loads a one-space
		// page, so the current page is replaced first and onPageFinished then calls dismiss.
		frame.titleLayout.setBack(new Runnable() {
			@Override
			public void run() {
				quitOnReady = true;
				browser.loadData("&nbsp;", "text/html", "UTF-8");
			}
		});

		// The add button is hidden while a page loads and shown again when progress reaches 100
		// (see onProgressChanged).
		frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				addAsQuestion();
			}
		});

		//=============== DROPDOWN MENU ===============//

		ImageFrameButton dropdown = new ImageFrameButton(context, R.drawable.menu_dropdown, new Runnable() {
			@Override
			public void run() {
				// The command list is rebuilt on every dropdown tap. Each Runnable reads the
				// browser's URL and title when it runs, so it acts on the page shown at that
				// moment.
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				//================reload====================
				commands.add(new Dropdown.Command(R.drawable.web_reload, context.getString(R.string.web_reload), new Runnable() {
					@Override
					public void run() {
						browser.reload();
					}
				}));

				//================share====================
				commands.add(new Dropdown.Command(R.drawable.web_share, context.getString(R.string.share), new Runnable() {
					@Override
					public void run() {
						shareWebpage(upLayout, browser.getTitle(), browser.getUrl());
					}
				}));

				//================favorite====================
				commands.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.favorite), new Runnable() {
					@Override
					public void run() {
						String url = browser.getUrl();
						MyFavorite.addFavorite(upLayout, url, browser.getTitle(), url, "resource://favicon");
					}
				}));

				//================screenshot===================
				commands.add(new Dropdown.Command(R.drawable.web_screenshot, context.getString(R.string.screenshot), new Runnable() {
					@Override
					public void run() {
						// The file is named with the current millisecond time inside the user's
						// cache directory. The bitmap is recycled once saved, because the viewer
						// opens the JPEG by path and not the bitmap.
						Bitmap page = getPage();
						String imgPath = Storage.getCacheDir(upLayout.user.id) + "/" + System.currentTimeMillis() + ".jpg";
						ImageViewer.saveBitmap(page, imgPath);
						page.recycle();
						ImageViewer.view(upLayout, imgPath);
					}
				}));

				//================copy address===================
				commands.add(new Dropdown.Command(R.drawable.web_copyaddress, context.getString(R.string.web_copyaddress), new Runnable() {
					@Override
					public void run() {
						Storage.copyText(context, browser.getUrl());
					}
				}));

				//================open address in clipboard===================
				commands.add(new Dropdown.Command(R.drawable.web_open, context.getString(R.string.open_address_in_clipboard), new Runnable() {
					@Override
					public void run() {
						// When the clipboard has no text, an alert is shown. Otherwise the text,
						// URL or not, is handed to FileListeners.popup.
						String text = Storage.getCopyText(context);
						if (text == null) {
							Alert.alert(context, R.string.open_address_in_clipboard_noaddress);
						} else {
							FileListeners.popup(upLayout, text);
						}
					}
				}));

				//================edit address===================
				commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.addressbar), new Runnable() {
					@Override
					public void run() {
						// Reveals the address bar, which is hidden at construction. The dismiss
						// handler hides it again on the next back press.
						frame.header.setVisibility(View.VISIBLE);
					}
				}));
				//================download===================
				commands.add(new Dropdown.Command(R.drawable.web_download, context.getString(R.string.mydownload), new Runnable() {
					@Override
					public void run() {
						new MyDownload(upLayout);
					}
				}));

				// The dropdown receives the title bar's current height, so it must be built after
				// layout, which a tap guarantees.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		dropdown.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		dropdown.pressedColor = Skin.TITLE_BG_PRESSED;
		dropdown.setPadding(TitleLayout.padding, TitleLayout.padding, TitleLayout.padding, TitleLayout.padding);
		frame.titleLayout.addView(dropdown, new LinearLayout.LayoutParams(TitleLayout.size, TitleLayout.size));

		//=============== CONTENT ===============//

		browser = new WebView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				if (t > UpDialogLayout.GOTOP_THRESHOLD) {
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
		// Must run after browser is assigned, because initBrowser dereferences it and also creates
		// jsInterface, which execAddAsQuestion later relies on.
		initBrowser();

		// Intercepts nothing: events whose getAction() equals a pointer down/up code return false
		// so pinch gestures reach the WebView. Other events only feed gestureDetector, whose
		// value-returning callbacks all return false, so the detector just watches in order to
		// fire onLongPress.
		webFrame = new FrameLayout(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {//Multi-press
					return false;
				} else {
					return gestureDetector.onTouchEvent(event);
				}
			};
		};
		webFrame.addView(browser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		frame.content.addView(webFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		//=============== HEADER ===============//

		address = setQuery(new Storage.StringRunnable() {
			@Override
			public void run(String input) {
				InputMethodManager imm = (InputMethodManager) upLayout.context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
				if (input.equals("") || input.equalsIgnoreCase("http://") || input.equalsIgnoreCase("https://")) {
					input = "http://portal.example/search.php";
				} else {
					if (!input.contains(":")) {
						if (input.contains(".")) {
							input = "http://" + input;
						} else {
							input = "http://portal.example/search.php?q=" + Uri.encode(input);
						}
					}
				}
				browser.loadUrl(input);
			}
		}, R.string.hint_query_url, true);
		// URI input type gives a keyboard suited to typing addresses.
		address.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

		frame.header.setVisibility(View.GONE);

		//=============== FOOTER ===============//

		this.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (!removeVideoCover()) {
					if (frame.titleLayout.progress.getVisibility() == View.VISIBLE) {
						browser.stopLoading();
						Alert.toast(context, R.string.stoping);
					} else if (frame.header.getVisibility() == View.VISIBLE) {
						frame.header.setVisibility(View.GONE);
					} else {
						if (browser.canGoBack()) {
							browser.goBack();
						} else {
							quitOnReady = true;
							browser.loadData("&nbsp;", "text/html", "UTF-8");
						}
					}
				}
			}
		});

		// Records an analytics event every time a browser window is constructed.
		MobclickAgent.onEvent(context, "feature_browser");

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {}
		});

		// The help is shown on each window until the user checks the hide option. That clears
		// hintWebWindow and saves the user, so later windows skip it.
		if (upLayout.user.hintWebWindow) {
			HelpDialog.Help help = new HelpDialog.Help();
			help.title = context.getString(R.string.alert);
			help.content = context.getString(R.string.help_add_as_question);
			help.hint = context.getString(R.string.hint_web_longpress);
			help.isHiddenChecked = false;
			new HelpDialog(upLayout, help, new Storage.BooleanRunnable() {
				@Override
				public void run(boolean isHiddenChecked) {
					if (isHiddenChecked) {
						upLayout.user.hintWebWindow = false;
						upLayout.user.save();
					}
				}
			});
		}
	}

	/**
	 * Removes the WebView from its frame before tearing it down, and swallows any exception during
	 * teardown. browser is set to null, so this must be the last call on the window: any later
	 * callback that touches browser throws NullPointerException.
	 */
	public void destroy() {
		webFrame.removeAllViews();
		try {
			browser.stopLoading();
			browser.setFocusable(false);
			browser.setFocusableInTouchMode(false);
			browser.removeAllViews();
			browser.destroyDrawingCache();
			browser.freeMemory();
			browser.clearCache(false);//保留缓存
			browser.destroy();
			browser = null;
		} catch (Exception e) {}
		System.gc();
	}

	private final FrameLayout webFrame;
	private WebView browser;
	/**
	 * Starts true, so add-as-question is refused until the first page reports progress 100 or
	 * finishes loading.
	 */
	private boolean isLoading = true;
	/**
	 * Once set, the next onPageFinished dismisses the window instead of tidying memory.
	 */
	private boolean quitOnReady = false;

	/**
	 * Configures the WebView once per window. It enables JavaScript and DOM storage, blocks file
	 * access and new windows, and points the database, icon database and app cache at the current
	 * user's cache directory.
	 */
	private void initBrowser() {
		WebSettings websettings = browser.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setBuiltInZoomControls(false);

		websettings.setBlockNetworkLoads(false);
		websettings.setBlockNetworkImage(false);
		websettings.setLoadsImagesAutomatically(true);
		websettings.setJavaScriptCanOpenWindowsAutomatically(false);
		websettings.setSupportMultipleWindows(false);
		// Build.VERSION.SDK is the API level as a string, so it is parsed before comparing with
		// 14.
		if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
			websettings.setLightTouchEnabled(true);
		}
		websettings.setAllowFileAccess(false);
		websettings.setDomStorageEnabled(true);
		String cachePath = Uri.parse(Storage.getCacheDir(upLayout.user.id)).getPath();
		websettings.setDatabaseEnabled(true);
		websettings.setDatabasePath(cachePath);
		WebIconDatabase.getInstance().open(cachePath);
		websettings.setAppCachePath(cachePath);
		websettings.setAppCacheEnabled(true);
		websettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		websettings.setLoadWithOverviewMode(true);

		// The user agent is first cut at " torsalor:" and only the part before it is kept, so the
		// app marker is never appended twice. The marker adds the platform tag and the screen
		// width, height and density joined by "x".
		String userAgent = websettings.getUserAgentString().split(" torsalor:")[0] + " torsalor:UpBrowser/" + "noza.android" + "/" + Noza.screenWidth + "x" + Noza.screenHeight + "x" + Noza.screenDensity;
		websettings.setUserAgentString(userAgent);

		//--------------

		browser.setDrawingCacheEnabled(false);
		browser.setFocusable(true);
		browser.setFocusableInTouchMode(true);
		browser.setLongClickable(true);
		browser.setWebViewClient(new BrowserClient());
		browser.setWebChromeClient(new BrowserChromeClient());
		// Downloads are handed to DownloadService. When the window has no history, meaning the
		// download was the URL the window opened with, the dialog is dismissed since it would stay
		// blank.
		browser.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				DownloadService.downloadFile(context, url, userAgent, contentDisposition, mimetype, contentLength);
				if (!browser.canGoBack()) {
					dismiss();
				}
			}
		});
		// Created on every API level, so execAddAsQuestion can always set its callback even when
		// the bridge is not registered.
		jsInterface = new NozaInterface(upLayout);
		// Below API 17 a page could reach every public method of the bridge (getClass() too), so it is added from 17 on only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) browser.addJavascriptInterface(jsInterface, "noza");
		browser.setBackgroundColor(Color.WHITE);
		browser.requestFocus();
	}

	private NozaInterface jsInterface = null;

	/**
	 * Built in a field initialiser, so it exists before the constructor body creates webFrame,
	 * which uses it. Only onLongPress acts; every other callback declines the event.
	 */
	final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			popupPressedLink();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	});

	/**
	 * Holds the add-as-question script as a single-line javascript: URL. It stays null until the
	 * first successful fetch, then is reused for every later add in this window.
	 */
	private String addJsString = null;

	/**
	 * Three cases: while a page loads, an alert asks the user to wait; with the script cached, it
	 * runs at once; otherwise the script is fetched for the current page URL (encoded into the
	 * query), cached, and then run.
	 */
	private void addAsQuestion() {
		if (isLoading) {
			Alert.alert(context, R.string.hint_add_as_question_loading);
		} else if (addJsString != null) {
			execAddAsQuestion();
		} else {
			String url = "http://user.portal.example/resources.js.php?cache=false&url=" + Uri.encode(browser.getUrl());
			Storage.saveCacheAndRun(context, url, new Storage.StringRunnable() {
				@Override
				public void run(String path) {
					byte[] jsBytes = Utilities.getContent(path);
					if (jsBytes == null) {
						Alert.toast(upLayout.context, "Null js.");
					} else {
						// Decodes the fetched bytes with the platform default charset.
						addJsString = new String(jsBytes);
						// Carriage returns are removed and newlines and tabs become spaces, so the
						// whole script fits on one line after the "javascript:" prefix and loadUrl
						// runs it in the current page.
						addJsString = "javascript:" + addJsString.replace("\r", "").replace("\n", " ").replace("\t", " ");
						execAddAsQuestion();
					}
				}
			}, upLayout.user.id);
		}
	}

	/**
	 * The callback is installed before the script is loaded, so it is already in place when the
	 * page's content comes back through the bridge as a string. From that string WebResources
	 * parses text and image lists.
	 */
	private void execAddAsQuestion() {
		if (addJsString == null) {
			Alert.toast(upLayout.context, "Null js.");
		} else {
			jsInterface.callback = new Storage.StringRunnable() {
				@Override
				public void run(String source) {
					final WebResources webResources = new WebResources(upLayout, source);
					// The images are loaded with the browser's own user agent string. The choice
					// between a standard and a mixed question is offered only after they finish.
					webResources.loadPics(new Runnable() {
						@Override
						public void run() {
							// With neither text nor images found, only an alert is shown and no
							// question dialog opens.
							if ((webResources.strings.size() == 0) && (webResources.pics.size() == 0)) {
								Alert.alert(context, context.getString(R.string.hint_add_as_question_nocontent));
							} else {
								MenuList menu = new MenuList(context);
								menu.addLine(R.string.standard, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										addStandardQuestion(webResources);
									}
								});
								menu.addLine(R.string.mixcontent, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										addMixQuestion(webResources);
									}
								});
								Menu.show(menu);
							}
						}
					}, browser.getSettings().getUserAgentString());
				}
			};
			Progress.show(context, context.getString(R.string.waiting));
			browser.loadUrl(addJsString);
		}
	}

	/**
	 * Converts all collected text and images, plus the page title and URL, into mixed question
	 * content. A one-time help is then shown over the dialog until the user hides it.
	 */
	private void addMixQuestion(WebResources webResources) {
		new AddMixDialog(upLayout, webResources.toQuestionContent(browser.getTitle(), browser.getUrl()));
		if (upLayout.user.hintWebAddAsMixQuestion) {
			HelpDialog.Help help = new HelpDialog.Help();
			help.title = context.getString(R.string.hint_add_as_question_title);
			help.content = context.getString(R.string.hint_add_as_question_mixcontent);
			help.hint = "";
			help.isHiddenChecked = false;
			new HelpDialog(upLayout, help, new Storage.BooleanRunnable() {
				@Override
				public void run(boolean isHiddenChecked) {
					if (isHiddenChecked) {
						upLayout.user.hintWebAddAsMixQuestion = false;
						upLayout.user.save();
					}
				}
			});
		}
	}

	/**
	 * The question always gets the page title and exactly one link, the page URL. Only images
	 * leads to the image selector. Only text leads to the text selector. Both leads to text
	 * selection first, then image selection. Every path appends the click-for-source line before
	 * opening AddDialog.
	 */
	private void addStandardQuestion(final WebResources webResources) {
		final QuestionBody body = new QuestionBody();
		body.title = browser.getTitle();
		body.links = new String[1];
		body.links[0] = browser.getUrl();
		if (webResources.strings.size() == 0) {
			new WebImageSelector(upLayout, webResources.pics, new FileManager.OnFilesSelected() {
				@Override
				public void run(ArrayList<String> files) {
					// An empty selection leaves body.pictures unset, so the question is added
					// without pictures.
					if (files.size() > 0) {
						body.pictures = new String[files.size()];
						for (int i = 0; i < files.size(); i++) {
							body.pictures[i] = files.get(i);
						}
					}
					body.content += "\n\n" + context.getString(R.string.click_for_source);
					new AddDialog(upLayout, body);
				}
			});
		} else if (webResources.pics.size() == 0) {
			new WebTextSelector(upLayout, webResources.strings, new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					body.content = rtn;
					body.content += "\n\n" + context.getString(R.string.click_for_source);
					new AddDialog(upLayout, body);
				}
			});
		} else {
			new WebTextSelector(upLayout, webResources.strings, new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					body.content = rtn;
					new WebImageSelector(upLayout, webResources.pics, new FileManager.OnFilesSelected() {
						@Override
						public void run(ArrayList<String> files) {
							if (files.size() > 0) {
								body.pictures = new String[files.size()];
								for (int i = 0; i < files.size(); i++) {
									body.pictures[i] = files.get(i);
								}
							}
							body.content += "\n\n" + context.getString(R.string.click_for_source);
							new AddDialog(upLayout, body);
						}
					});
				}
			});
		}
		// The help dialog opens right after the selector is created, before the user has chosen
		// anything.
		if (upLayout.user.hintWebAddAsQuestion) {
			HelpDialog.Help help = new HelpDialog.Help();
			help.title = context.getString(R.string.hint_add_as_question_title);
			help.content = context.getString(R.string.hint_add_as_question_content);
			help.hint = "";
			help.isHiddenChecked = false;
			new HelpDialog(upLayout, help, new Storage.BooleanRunnable() {
				@Override
				public void run(boolean isHiddenChecked) {
					if (isHiddenChecked) {
						upLayout.user.hintWebAddAsQuestion = false;
						upLayout.user.save();
					}
				}
			});
		}
	}

	/**
	 * Uses the WebView's hit test at the long-pressed point. An image with an http or https URL
	 * vibrates for 50 ms and opens the file popup for the image URL. Other image URLs are ignored
	 * but still count as handled. Link hit types resolve the link URL asynchronously. Any other
	 * type, or an exception before a case is reached, returns false. The gesture listener ignores
	 * the returned value.
	 */
	private boolean popupPressedLink() {
		boolean handled = false;
		try {
			WebView.HitTestResult hit = browser.getHitTestResult();
			switch (hit.getType()) {
				case WebView.HitTestResult.IMAGE_TYPE:
					String extra = hit.getExtra();
					if (extra != null) {
						if (extra.trim().toLowerCase().startsWith("http:") || extra.trim().toLowerCase().startsWith("https:")) {
							((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
							FileListeners.popup(upLayout, extra);
						}
					}
					handled = true;
					break;
				case WebView.HitTestResult.SRC_ANCHOR_TYPE:
				case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
					// Created on the thread running onLongPress, so replies are handled on that
					// thread's looper. requestFocusNodeHref fills the message data with the link
					// under the key "url". Only http or https links open, in a new WebWindow.
					Handler hander = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								Bundle bundle = msg.getData();
								if (bundle != null) {
									String url = bundle.getString("url");
									if (url != null) {
										if (url.trim().toLowerCase().startsWith("http:") || url.trim().toLowerCase().startsWith("https:")) {
											((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
											WebWindow.open(upLayout, url);
										}
									}
								}
							} catch (Exception e) {
								Log.log("HitHandler.handleMessage", 1, e.getLocalizedMessage(), upLayout.user.id);
							}
						}
					};
					browser.requestFocusNodeHref(hander.obtainMessage());
					handled = true;
					break;
				default:
					handled = false;
					break;
			}
		} catch (Exception e) {}
		return handled;
	}

	//================GET SCREENSHOT / SCREENSNAP====================
	public Bitmap getPage() {
		// Draws the whole page content, not just the visible part, into an ARGB_8888 bitmap at 4
		// bytes per pixel. A 720 by 5000 page needs 720*5000*4 = 14,400,000 bytes. Any Error
		// (including OutOfMemoryError) or exception falls back to getSnapshot. A null picture
		// returns null without trying the fallback.
		Bitmap bitmap;
		try {
			Picture picture = browser.capturePicture();
			if (picture == null) {
				bitmap = null;
			} else {
				bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				picture.draw(canvas);
			}
		} catch (Error e) {
			bitmap = getSnapshot();
		} catch (Exception e) {
			bitmap = getSnapshot();
		}
		return bitmap;
	}

	public Bitmap getSnapshot() {
		// Copies the drawing cache so the cache itself can be recycled and destroyed, which
		// releases it right away. If that fails, a blank bitmap the size of the view is returned
		// instead.
		Bitmap bitmap;
		//采用另一种方式截图
		try {
			browser.destroyDrawingCache();
			browser.buildDrawingCache();
			Bitmap tmp = browser.getDrawingCache();
			bitmap = Bitmap.createBitmap(tmp);
			tmp.recycle();
			browser.destroyDrawingCache();
		} catch (OutOfMemoryError e) {
			bitmap = Bitmap.createBitmap(browser.getWidth(), browser.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			bitmap = Bitmap.createBitmap(browser.getWidth(), browser.getHeight(), Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}

	//================video fullscreen cover==============
	public boolean removeVideoCover() {
		// A fullscreen video cover is recognised as a FrameLayout child of frame whose tag is a
		// Runnable, the marker set in onShowCustomView. Only the first such child is handled. Its
		// Runnable notifies the video callback, the cover is removed and the page reloads.
		// Returning true tells the dismiss handler that this back press is used up.
		try {
			for (int i = 0; i < frame.getChildCount(); i++) {
				View view = frame.getChildAt(i);
				if (view instanceof FrameLayout) {
					FrameLayout child = (FrameLayout) view;
					Object tag = child.getTag();
					if ((tag != null) && (tag instanceof Runnable)) {
						((Runnable) tag).run();
						child.removeAllViews();
						frame.removeView(view);
						browser.reload();
						return true;
					}
				}
			}
		} catch (Exception e) {
			Alert.toast(context, "Exception:" + e.getLocalizedMessage());
		}
		return false;
	}

	private class BrowserChromeClient extends WebChromeClient {
		public BrowserChromeClient() {}

		//TITLE=========================
		@Override
		public void onReceivedTitle(WebView view, String title) {
			frame.title.setText(title);
		}

		//PROGRESS=========================
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// At 100 the address bar is set to the URL actually reached, after any redirects. The
			// progress bar is swapped back for the add button and isLoading is cleared. Any other
			// value shows the progress bar, which the dismiss handler checks to decide whether
			// back should stop loading.
			if (progress == 100) {
				address.set(browser.getUrl());
				frame.titleLayout.progress.setVisibility(View.GONE);
				frame.titleLayout.menu.setVisibility(View.VISIBLE);
				isLoading = false;
				System.gc();
			} else {
				frame.titleLayout.menu.setVisibility(View.GONE);
				frame.titleLayout.progress.setVisibility(View.VISIBLE);
			}
		}

		//JavaScript===========================
		@Override
		public boolean onJsTimeout() {
			Alert.alert(context, "Javascript timeout.");
			return true;
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			// Console output is logged at level 0 with the line number and source joined by HTML
			// line breaks.
			Log.log(browser.getUrl(), 0, message + "<br>Line: " + lineNumber + "<br>URL: " + sourceID, upLayout.user.id);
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
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			Prompt prompt = new Prompt(context, null, message, defaultValue, new Storage.StringRunnable() {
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
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Every request gets the same fixed quota, whatever size it asks for: 10 * 1048576 =
			// 10,485,760 bytes.
			final long MB = 1048576;
			quotaUpdater.updateQuota(10 * MB);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The granted quota is twice the space needed. A request for 3,000,000 bytes gets
			// 6,000,000.
			quotaUpdater.updateQuota(spaceNeeded * 2);//Double
		}

		@Override
		public void onCloseWindow(WebView window) {}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			return false;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			removeVideoCover();
		}

		@Override
		public void onShowCustomView(View view, final CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			// Calls onHideCustomView first, so an existing cover is removed (which also reloads
			// the page) before the new one is added. The video view is wrapped in a full-size
			// frame whose tag holds the Runnable that removeVideoCover later runs.
			if (view != null) {
				onHideCustomView();
				try {
					FrameLayout child = new FrameLayout(context);
					// "#EE000000" is black with alpha 0xEE = 238 of 255, so the page behind is
					// dimmed to about 7 percent visibility.
					child.setBackgroundColor(Color.parseColor("#EE000000"));
					child.addView(view);
					child.setVisibility(View.VISIBLE);
					child.setTag(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onCustomViewHidden();
							}
						}
					});
					frame.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				} catch (Exception e) {
					Alert.toast(context, "Exception:" + e.getLocalizedMessage());
				}
			}
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// Supplies a built-in camera icon as the poster for videos that have none.
			return BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_camera);
		}

		@Override
		public View getVideoLoadingProgressView() {
			return new ProgressBar(context);
		}
	}

	private class BrowserClient extends WebViewClient {
		public BrowserClient() {}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// http and https links are reloaded into this same WebView. Other schemes, such as
			// mailto or tel, are dropped, because the method always returns true and no other
			// handler is called.
			if (url != null) {
				String check = url.trim().toLowerCase();
				if (check.startsWith("http://") || check.startsWith("https://")) {//Process all http requests in current window.
					browser.loadUrl(url);//在当前窗口处理所有Http请求
				}
			}
			return true;//所有从WebView发出的加载URL消息都将经过这里（但JS Window.open及Target等新开窗口将不从这里返回）
		}

		@Override
		public void onLoadResource(WebView view, String url) {}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks a load in progress so addAsQuestion refuses until onPageFinished or progress
			// 100 clears it.
			isLoading = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// When quitOnReady is set, the blank page loaded by the back button or the dismiss
			// handler has finished, so the dialog closes here.
			isLoading = false;
			if (quitOnReady) {
				dismiss();
			} else {
				browser.destroyDrawingCache();
				browser.freeMemory();
				System.gc();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load, so the page is not shown.
			handler.cancel();
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
			// Redirect chains always continue, with no limit applied here.
			continueMsg.sendToTarget();
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Form data is resent without asking the user.
			resend.sendToTarget();
		}
	}

	//========== Share =======

	public static void shareWebpage(final NozaLayout upLayout, final String title, final String url) {
		// Offers three share targets. WeChat timeline (only when supported) and WeChat session
		// send the page with the app icon as thumbnail. SMS opens a composer. In both WeChat
		// options the thumbnail is recycled right after sendWebpage returns, so that call must be
		// done with the bitmap by then.
		final String appName = upLayout.getContext().getString(R.string.app_name);
		MenuList menu = new MenuList(upLayout.context);
		menu.addLine(R.drawable.share_wx_timeline, R.string.share_wechat_timeline, new Runnable() {
			@Override
			public void run() {
				Menu.hide(upLayout.context);
				if (!upLayout.isWeChatSupportTimeline) {
					Alert.alert(upLayout.context, upLayout.context.getString(R.string.share_wechat_timeline_notsupport));
				} else {
					Bitmap thumb = BitmapFactory.decodeResource(upLayout.context.getResources(), R.drawable.favicon);
					// The timeline title puts the app name in angle brackets before the page
					// title. The session share instead passes the app name and the title
					// separately.
					String timelineTitle = "<" + appName + "> " + title;
					WeChat.sendWebpage(upLayout.wxApi, true, url, thumb, timelineTitle, title);
					if (thumb != null) {
						if (!thumb.isRecycled()) {
							thumb.recycle();
						}
					}
				}
			}
		});
		menu.addLine(R.drawable.share_wx_session, R.string.share_wechat_session, new Runnable() {
			@Override
			public void run() {
				Menu.hide(upLayout.context);
				Bitmap thumb = BitmapFactory.decodeResource(upLayout.context.getResources(), R.drawable.favicon);
				WeChat.sendWebpage(upLayout.wxApi, false, url, thumb, appName, title);
				if (thumb != null) {
					if (!thumb.isRecycled()) {
						thumb.recycle();
					}
				}
			}
		});
		menu.addLine(R.drawable.share_sms, R.string.share_sms, new Runnable() {
			@Override
			public void run() {
				Menu.hide(upLayout.context);
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(android.net.Uri.parse("smsto:"));
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work when upLayout.context is not
					// an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The SMS text is the bracketed app name, a space, the page title, a newline
					// and then the URL. A missing SMS app surfaces as a toast from the catch
					// block.
					String smsBody = "<" + appName + "> " + title + "\n" + url;
					intent.putExtra("sms_body", smsBody);
					upLayout.context.startActivity(intent);
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
			}
		});
		Menu.show(menu);
	}
}
