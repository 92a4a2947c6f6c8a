package torsalor.up.media.ebook;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputType;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.media.DynamicPasswordPrompt;
import torsalor.up.media.ZipParser;
import torsalor.up.standard.Alert;
import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.DeviceInfo;
import torsalor.up.standard.clazz.Utilities;

public class EboViewer extends UpDialog {
	//----------------------------------TOP	
	public static void view(final NozaLayout upLayout, String url) {
		view(upLayout, url, null);
	}
	
	public static void view(final NozaLayout upLayout, String url, final String password) {
		if (url == null) return;
		if (url.toLowerCase().startsWith("file://")) {
			start(upLayout, url, password);
		} else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
			Storage.saveCacheAndRun(upLayout.getContext(), url, new Storage.StringRunnable() {
				@Override
				public void run(final String path) {
					((Activity) upLayout.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							start(upLayout, path, password);
						}
					});
				}
			}, upLayout.user.id);
		} else {
			Alert.toast(upLayout.getContext(), "Invalid scheme!");
		}
	}
	
	/**
	 * The progress dialog opens on the caller's thread and parsing runs on a new thread. A null
	 * ZipParser hides the progress, shows a toast and stops.
	 */
	private static void start(final NozaLayout upLayout, final String eboPath, final String password) {
		Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
		new Thread() {
			@Override
			public void run() {
				//Setup parser//
				final ZipParser zipParser = ZipParser.parse(upLayout.getContext(), null, eboPath);
				if (zipParser == null) {
					Progress.hide(upLayout.getContext());
					Alert.toast(upLayout.getContext(), "Null ZipParser.");
					return;
				}
				EboParser eboParser = new EboParser(upLayout.user, zipParser);
				// Progress is hidden here because the next start() either reopens it or hands over
				// to a password prompt.
				Progress.hide(upLayout.getContext());
				start(upLayout, eboParser, null, password);
			}
		}.start();
	}
	
	public static void start(final NozaLayout upLayout, final EboParser parser, ZipParser.FilterDesc filterDesc) {
		start(upLayout, parser, filterDesc, null);
	}
	
	/**
	 * The filterDesc is applied only in the direct-load branch, and the password argument is used
	 * only by the type 1 route.
	 */
	public static void start(final NozaLayout upLayout, final EboParser parser, ZipParser.FilterDesc filterDesc, final String password) {
		//Setup password//
		if (parser.argu.passwordType == 1 && parser.argu.password != null && parser.argu.password.length() == 32) {
			Progress.hide(upLayout.getContext());
			((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startWithStaticPassword(upLayout, upLayout.getContext().getString(R.string.media_password), parser, password);
				}
			});
		} else if (parser.argu.passwordType == 2) {
			Progress.hide(upLayout.getContext());
			((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startWithDynamicPassword(upLayout, parser);
				}
			});
		} else {
			if (filterDesc != null) parser.applyFilterDesc(filterDesc);
			Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
			// getData() runs on the calling thread; when called from the private start() above,
			// that is the worker thread.
			parser.getData();
			((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Progress.hide(upLayout.getContext());
					new EboViewer(upLayout, parser);
				}
			});
		}
	}
	
	/**
	 * The expected password is derived and stored in parser.argu.password before the prompt opens.
	 * The prompt receives that value together with a query URL built from the device, ebook and
	 * user ids. The Runnable handed to the prompt loads the data on a new thread and then opens
	 * the viewer on the UI thread.
	 */
	private static void startWithDynamicPassword(final NozaLayout upLayout, final EboParser parser) {
		//Setup deviceId//
		final String deviceId = DeviceInfo.getUniqueId(upLayout.getContext());
		
		//Derive the password from device, user and ebo ids//
		String pwd = Utilities.md5(deviceId + parser.user.id + parser.argu.eboId, true);
		// The first three and last three characters of the digest are kept. For a 32-character
		// digest, these are characters 0 to 2 and 29 to 31, giving a six-character string that is
		// hashed again.
		pwd = pwd.substring(0,3) + pwd.substring(pwd.length() - 3);
		pwd = Utilities.md5(pwd, true);
		parser.argu.password = pwd;
		
		String url = "http://user.ebookhost.example/SecureMedia/ebo/dynamicPassword.php?" + 
			parser.user.getUrlArgu() + "&device=" + deviceId + "&ebo=" + parser.argu.eboId +
			"&userid=" + parser.argu.userId + "&username=" + parser.argu.userName;
		
		final DynamicPasswordPrompt prompt = new DynamicPasswordPrompt(upLayout, pwd, url, new Runnable() {
			@Override
			public void run() {
				Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
				new Thread() {
					@Override
					public void run() {
						parser.getData();
						((Activity)parser.user.context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Progress.hide(upLayout.getContext());
								new EboViewer(upLayout, parser);
							}
						});
					}
				}.start();
			}
		});
		prompt.show();
	}
	
	/**
	 * A password supplied by the caller is checked first, and a match skips the prompt entirely.
	 * The check compares the hash of the plain text with the stored digest, while setPassword()
	 * receives the plain text.
	 */
	static void startWithStaticPassword(final NozaLayout upLayout, String title, final EboParser parser, String password) {
		if (password != null) {
			String pre = Utilities.md5(password, true);
			if (pre.equals(parser.argu.password)) {
				parser.setPassword(password);
				Progress.show(parser.context, upLayout.getContext().getString(R.string.waiting));
				new Thread() {
					@Override
					public void run() {
						parser.getData();
						((Activity)parser.user.context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Progress.hide(parser.context);
								new EboViewer(upLayout, parser);
							}
						});
					}
				}.start();
				return;
			}
		}
		// Every wrong entry calls this method again with an error title and a null password, so
		// the prompt keeps reappearing until an entry matches.
		new Prompt(parser.context, title, "", new Storage.StringRunnable() {
			@Override
			public void run(String input) {
				final String password = Utilities.md5(input, true);
				if (password.equals(parser.argu.password)) {
					parser.setPassword(input);
					Progress.show(parser.context, upLayout.getContext().getString(R.string.waiting));
					new Thread() {
						@Override
						public void run() {
							parser.getData();
							((Activity)parser.user.context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Progress.hide(parser.context);
									new EboViewer(upLayout, parser);
								}
							});
						}
					}.start();
				} else {
					startWithStaticPassword(upLayout, parser.context.getString(R.string.media_password_error), parser, null);
				}
			}
		});
	}
	
	//----------------------------------BOTTOM	
	public final EBoView pageView;
	/**
	 * Holds the previous query so the search prompt opens prefilled with it.
	 */
	String lastSearch = "";
	
	/**
	 * The title comes from headertext. The menu Runnable rebuilds its list of five commands each
	 * time the menu is opened.
	 */
	EboViewer(final NozaLayout upLayout, final EboParser eboParser) {
		super(upLayout.context, upLayout, false, false, false);
		frame.title.setText(eboParser.argu.headertext);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
				
				commands.add(new MenuDialog.Command(R.drawable.web_firstpage, context.getString(R.string.firstpage), new Runnable() {
					@Override
					public void run() {
						pageView.setPageIndex(0);
					}
				}));
				
				commands.add(new MenuDialog.Command(R.drawable.web_lastpage, context.getString(R.string.lastpage), new Runnable() {
					@Override
					public void run() {
						// Page indexes are zero-based, so the last page is the total minus one.
						pageView.setPageIndex(pageView.getPageTotal() - 1);
					}
				}));
			
				commands.add(new MenuDialog.Command(R.drawable.web_pagenumber, context.getString(R.string.pagenumber), new Runnable() {
					@Override
					public void run() {
						new Prompt(pageView.getContext(), pageView.getContext().getString(R.string.hint_pagenumber), String.valueOf(pageView.getPageIndex() + 1),
						InputType.TYPE_CLASS_NUMBER, true, false, new Storage.StringRunnable() {
							@Override
							public void run(String input) {
								// Non-numeric input falls back to 0 and becomes -1, which is
								// clamped to page 0. With 120 pages, an input of 999 is clamped to
								// index 119. An input equal to the current page number returns
								// before any clamping.
								int pagenumber = Utilities.getInt(input, 0);
								pagenumber = pagenumber - 1;
								if (pagenumber == pageView.getPageIndex()) return;
								if (pagenumber < 0) pagenumber = 0;
								if (pagenumber > pageView.getPageTotal() - 1) pagenumber = pageView.getPageTotal() - 1;
								pageView.setPageIndex(pagenumber);
							}
						});
					}
				}));
				
				commands.add(new MenuDialog.Command(R.drawable.web_search, context.getString(R.string.search), new Runnable() {
					@Override
					public void run() {
						new Prompt(pageView.getContext(), R.string.hint_query, lastSearch, new Storage.StringRunnable() {
							@Override
							public void run(String input) {
								// The query is stored before searching, so the next prompt is
								// prefilled even when nothing matches.
								lastSearch = input;
								ArrayList<Page> result = pageView.search(input);
								new EboSearchResultDialog(pageView, result, context.getString(R.string.error_search));
							}
						});
					}
				}));
				
				commands.add(new MenuDialog.Command(R.drawable.web_order, context.getString(R.string.tableofcontents), new Runnable() {
					@Override
					public void run() {
						ArrayList<Page> result = pageView.getIndexes();
						ArrayList<Page> newList = new ArrayList<Page>();
						// Only pages carrying at least one index title go into the table of
						// contents.
						for (int i=0; i<result.size(); i++) {
							Page page = result.get(i);
							if (page.indexTitles.size() > 0) newList.add(page);
						}
						new EboSearchResultDialog(pageView, newList, context.getString(R.string.error_tableofcontent));
					}
				}));
				
				// The title bar height is passed on to place the menu.
				new MenuDialog(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		int width = upLayout.getWidth();
		int height = upLayout.getHeight();
		// Sizes are converted to density units and always laid out as portrait, with the short
		// side as width. For example, 1920x1080 at density 3.0 with a TitleLayout.size of 144
		// gives w = 360 and h = 592.
		int w = (int) (Math.min(width, height) / Noza.screenDensity);
		int h = (int) ((Math.max(width, height) - TitleLayout.size) / Noza.screenDensity);
		// With a pagemargin of 10, the margin string is "30 10 15 10": the first value adds 20 and
		// the third adds 5.
		String margin = (eboParser.argu.pagemargin + 20) + " " + eboParser.argu.pagemargin + " " + (eboParser.argu.pagemargin + 5) + " " + eboParser.argu.pagemargin;
		// All style values are joined into one semicolon-separated string, and headertext also
		// serves as the page label.
		pageView = new EBoView(eboParser.user, getClass().getName(), 
			"width:"+ w +";height:"+ h +";color:" + eboParser.argu.fontcolor + ";font-size:" + eboParser.argu.fontsize + ";label-padding:" + margin
			+ ";label:" + eboParser.argu.headertext + ";", 
			eboParser.argu.tryFlip, new DrawableLine.DrawableGetter() {
				@Override
				public Drawable run(String url) {
					return eboParser.getDrawable(url);
				}
			}, eboParser.pageBack, eboParser.background);
		frame.content.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		// Dismissing the dialog destroys the page view.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				pageView.destroy();
			}
		});
		// Records the "feature_ebook" analytics event.
		MobclickAgent.onEvent(upLayout.context, "feature_ebook");
		Handler handler = new Handler();
		// The load is posted through a Handler and runs 100 ms later. It is skipped when eboData
		// is null, and any exception is shown as a toast with its message.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (eboParser.argu.eboData != null) pageView.load(eboParser.argu.eboData, eboParser.argu.startIndex);
				} catch (Exception e) {
					Alert.toast(eboParser.context, e.getLocalizedMessage());
				}
			}
		}, 100);
	}
	
}
