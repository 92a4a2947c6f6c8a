package torsalor.up.file;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils.TruncateAt;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.MenuList;

public class TextViewer extends UpDialog {
	
	public static final String EXTENSIONS = "html,htm,xml,txt,cfg,log,php,jsp,asp,js,css,java,gallery,ebook,gam,mdm,rc,dat";
	
	/**
	 * The match is exact string equality against the comma-separated list, so an extension is
	 * accepted only in the same casing as the list entries, which are all lower case.
	 */
	public static boolean isViewable(final String path) {
		final String ext = Utilities.getExtension(path);
		final String[] exts = EXTENSIONS.split("\\,");
		for (int i = 0; i < exts.length; i++) {
			if (exts[i].equals(ext)) return true;
		}
		return false;
	}
	
	public static final String SHORTCUT = "torsalor:textviewer";
	
	public static void view(final NozaLayout upLayout, final String textOrPath) { view(upLayout, textOrPath, false); }
	public static void view(final NozaLayout upLayout, final String textOrPath, final boolean isText) {
		try {
			if (isText) {
				new TextViewer(upLayout, textOrPath == null ? "" : textOrPath, true);
			} else if (textOrPath == null) {
				new TextViewer(upLayout, "", true);
			} else if (textOrPath.toLowerCase().startsWith("file://")) {
				new TextViewer(upLayout, textOrPath, false);
			} else if (textOrPath.toLowerCase().startsWith("http://") || textOrPath.toLowerCase().startsWith("https://")) {
				// The cached path is handed to the constructor through runOnUiThread, because the
				// dialog's views must be built on the UI thread. The layout's context has to be an
				// Activity or the cast throws.
				Storage.saveCacheAndRun(upLayout.getContext(), textOrPath, new StringRunnable() {
					@Override
					public void run(final String path) {
						((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() { new TextViewer(upLayout, path, false); }
						});
					}
				}, upLayout.user.id);
			} else {
				new TextViewer(upLayout, textOrPath, true);
			}
		} catch (Exception e) { Alert.toast(upLayout.context, "CnTextViewer.view:" + e.getLocalizedMessage()); }
	}
	
	private CnTextView mSrc;
	private String lastSearch = "";
	private String mPath = null;
	private String mEncoding = "UTF-8";
	private boolean isFindMode = false;
	
	TextViewer(final NozaLayout upLayout, final String textOrPath, final boolean isText) {
		super(upLayout, true);
		frame.setBackgroundColor(Color.WHITE);
		
		frame.title.setEllipsize(TruncateAt.START);
		if (isText) {
			mPath = null;
			frame.title.setText(R.string.view);
		} else if (textOrPath.toLowerCase().startsWith("file://")) {
			final File file = new File(Uri.parse(textOrPath).getPath());
			if (file.exists()) {
				mPath = textOrPath;
				frame.title.setTextSize(14);
				frame.title.setText(mPath);
				frame.title.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPath != null) Alert.toast(context, mPath);
					}
				});
			} else {
				mPath = null;
				frame.title.setText(R.string.view);
			}
		} else {
			mPath = null;
			frame.title.setText(R.string.view);
		}
		
		//Menu dropdown
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				
				//Find
				commands.add(new Dropdown.Command(
					R.drawable.web_search, context.getString(R.string.find),
					new Runnable() {
						@Override
						public void run() {
							new Prompt(
									context, context.getString(R.string.hint_query), null, lastSearch,
									new StringRunnable() {
										@Override
										public void run(final String input) {
											// A blank query clears the highlights by re-setting
											// the text as a plain String copy, which drops its
											// spans. lastSearch keeps the previous query.
											if (input == null || input.trim().equals("")) {
												mSrc.setText(mSrc.getText().toString());
											} else {
												lastSearch = input;
												Progress.show(context, context.getString(R.string.waiting));
												new Thread() {
													public void run() {
														try {
															// Copying through toString() starts from unstyled
															// text, so highlights from an earlier search are not
															// stacked.
															final SpannableStringBuilder s = new SpannableStringBuilder(mSrc.getText().toString());
										            		// The input is compiled as a regular expression, so
										            		// a query like "a.c" also matches "abc". Invalid
										            		// syntax throws PatternSyntaxException, which lands
										            		// in the catch below.
										            		final Pattern p = Pattern.compile(input);
															final Matcher m = p.matcher(s);
															while (m.find()) {
																final int start = m.start();
																final int end = m.end();
																s.setSpan(new BackgroundColorSpan(Skin.ORANGE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
															}
															((Activity)context).runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	mSrc.setText(s);
																	// Entering find mode changes the dismiss behaviour
																	// so the first back press restores the original
																	// text.
																	isFindMode = true;
																	Progress.hide(context);
																}
															});
														} catch (final Exception e) {
															Progress.hide(context);
															Alert.toast(context, e.getLocalizedMessage());
														}
													}
												}.start();
											}
										}
									}
							);
						}
					}
				));
				
				//Encoding
				if (mPath != null) {
					commands.add(new Dropdown.Command(
						R.drawable.web_encoding, context.getString(R.string.encoding),
						new Runnable() {
							@Override
							public void run() {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() { changeEncoding(); }
								}, 50);
							}
						}
					));
				}
				
				//Info
				commands.add(new Dropdown.Command(
					R.drawable.web_info, context.getString(R.string.info),
					new Runnable() {
						@Override
						public void run() {
							final DecimalFormat format = new DecimalFormat();
							// The length counts UTF-16 chars of the displayed text. DecimalFormat
							// groups digits per the default locale, e.g. 12345 becomes "12,345" in
							// an English locale.
							final String s = format.format(mSrc.getText().toString().length());
							Alert.alert(context, context.getString(R.string.letters) + ":" + s);
						}
					}
				));
				
				
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		final int padding = Noza.scale(10);
		mSrc = new CnTextView(context);
		mSrc.setGravity(Gravity.TOP);
		mSrc.setTextColor(Skin.COLOR);
		mSrc.setTextSize(14);
		mSrc.setBackgroundColor(Color.TRANSPARENT);
		mSrc.setPadding(padding, padding, padding, padding);
		mSrc.setTextSelectable(true);
		
		frame.content.addView(mSrc, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// In find mode, dismiss reloads from the constructor arguments. A file is therefore
		// re-read with the current mEncoding and spans are gone. Only a second dismiss closes the
		// dialog.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (isFindMode) {
					load(textOrPath, isText);
					isFindMode = false;
				} else {
					dismiss();
				}
			}
		});
		MobclickAgent.onEvent(getContext(), "feature_text_viewer");
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() { load(textOrPath, isText); }
		}, 100);
	}
	
	public void load(final String textOrPath, final boolean isText) {
		final String txt = textOrPath == null ? "" : textOrPath;
		if (isText) {
			mSrc.setText(txt);
		} else if (txt.toLowerCase().startsWith("file://")) {
			final File file = new File(Uri.parse(txt).getPath());
			if (file.exists()) {
				try {
					mSrc.setText(new String(Storage.getFileContent(txt), mEncoding));
				} catch (final Exception e) { Alert.toast(context, e.getLocalizedMessage()); }
			} else {
				mSrc.setText(txt);
			}
		} else {
			mSrc.setText(txt);
		}
	}
	
	private void changeEncoding() {
		if (mPath == null) {
			Alert.toast(context, context.getString(R.string.hint_save_first));
		} else {
			final MenuList menu = new MenuList(context);
			// The line for the charset already in use gets a null action. Each other line re-reads
			// the file and assigns mEncoding only after decoding succeeded, so a failure keeps the
			// old charset for later reloads.
			menu.addLine("UTF-8", mEncoding.equals("UTF-8") ? null : new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					try {
						final String text = new String(Storage.getFileContent(mPath), "UTF-8");
						mEncoding = "UTF-8";
						mSrc.setText(text);
					} catch (final Exception e) { Alert.toast(context, e.getLocalizedMessage()); }
				}
			});
			menu.addLine("GBK", mEncoding.equals("GBK") ? null : new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					try {
						final String text = new String(Storage.getFileContent(mPath), "GBK");
						mEncoding = "GBK";
						mSrc.setText(text);
					} catch (final Exception e) { Alert.toast(context, e.getLocalizedMessage()); }
				}
			});
			menu.addLine("ISO-8859-1", mEncoding.equals("ISO-8859-1") ? null : new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					try {
						final String text = new String(Storage.getFileContent(mPath), "ISO-8859-1");
						mEncoding = "ISO-8859-1";
						mSrc.setText(text);
					} catch (final Exception e) { Alert.toast(context, e.getLocalizedMessage()); }
				}
			});
			Menu.show(menu);
		}
	}
	
}
