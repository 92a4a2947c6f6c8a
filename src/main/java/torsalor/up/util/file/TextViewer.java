package torsalor.up.util.file;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;

public class TextViewer extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:textviewer";
	
	private CnTextView mSrc;
	/**
	 * Last non-blank query, used to prefill the find prompt the next time it opens.
	 */
	private String lastSearch = "";
	private String mPath = null;
	/**
	 * Charset that load decodes file bytes with. It changes only after a successful re-decode in
	 * changeEncoding, so a reload after find keeps the chosen encoding.
	 */
	private String mEncoding = "UTF-8";
	
	/**
	 * Set once highlights are applied, so the next dismiss restores plain text instead of closing
	 * the dialog.
	 */
	private boolean isFindMode = false;
	
	public static final String EXTENSIONS = "html,htm,xml,txt,cfg,log,php,jsp,asp,js,css,java,gallery,ebook,gam,mdm,rc,dat";
	/**
	 * Compares the extension from FileInfo.getExtension with each comma-separated entry using
	 * exact equals, so "txt" matches but "TXT" or "tx" do not.
	 */
	public static boolean isViewable(String path) {
		final String ext = FileInfo.getExtension(path);
		final String[] exts = EXTENSIONS.split("\\,");
		for (int i = 0; i < exts.length; i ++) {
			if (exts[i].equals(ext)) return true;
		}
		return false;
	}
	
	TextViewer(final UpLayout upLayout, final String textOrPath, final boolean isText) {
		super(upLayout, true);
		this.frame.setBackgroundColor(Color.WHITE);
		this.frame.title.setEllipsize(TextUtils.TruncateAt.START); //Set ellipsize mode.
		
		if (isText) {
			mPath = null;
			frame.title.setText(R.string.view);
		} else if (textOrPath.toLowerCase().startsWith("file://") && (new File(Uri.parse(textOrPath).getPath()).exists())) {
			mPath = textOrPath;
			frame.title.setTextSize(14);
			frame.title.setText(mPath);
			frame.title.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (mPath != null) Alert.toast(context, mPath);
				}
			});
		} else {
			mPath = null;
			frame.title.setText(R.string.view);
		}
		
		// The command list is rebuilt each time the menu opens, so it reflects the current mPath.
		frame.titleLayout.setMenu(new Runnable(){
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.find), new Runnable(){
					@Override
					public void run() {
						new Prompt(context, context.getString(R.string.hint_query), null, lastSearch, new Utils.StringRunnable(){
							@Override
							public void run(final String input) {
								// A blank query reapplies the text as a plain String, which drops
								// any existing highlight spans.
								if (input == null || input.trim().equals("")) {
									mSrc.setText(mSrc.getText().toString());
									return;
								}
								lastSearch = input;
								Progress.show(context, context.getString(R.string.waiting));
								new Thread(){
									public void run() {
										try {
											// Starting from toString() discards earlier
											// highlights, so only matches of the new query are
											// marked.
											SpannableStringBuilder s = new SpannableStringBuilder(mSrc.getText().toString());
											// The input is a regular expression, not a literal:
											// "a.c" highlights "abc". An invalid pattern throws
											// and lands in the catch below.
											Pattern p = Pattern.compile(input); 
											Matcher m = p.matcher(s);
											int start = 0, end = 0;
											while(m.find()){
												start = m.start();
												end = m.end();
												s.setSpan(new BackgroundColorSpan(Skin.ORANGE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
											}
											final SpannableStringBuilder newStr = s;
											((Activity) context).runOnUiThread(new Runnable(){
												@Override
												public void run() {
													mSrc.setText(newStr);
													isFindMode = true;
													Progress.hide(context);
												}
											});
											return;
										} catch(Exception e) {
											Progress.hide(context);
											Alert.toast(context, e.getLocalizedMessage());
										}
									}
								}.start();
							}
						});
					}
				}));
				
				if (mPath != null) {
					commands.add(new Dropdown.Command(R.drawable.web_encoding, context.getString(R.string.encoding), new Runnable(){
						@Override
						public void run() {
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run() {
									changeEncoding();
								}
							}, 50);
						}
					}));
				}
				
				commands.add(new Dropdown.Command(R.drawable.web_info, context.getString(R.string.info), new Runnable(){
					@Override
					public void run() {
						// A default DecimalFormat groups digits by locale, e.g. 12345 characters
						// appears as "12,345" in an English locale.
						final DecimalFormat format = new DecimalFormat();
						final String s = format.format(mSrc.getText().toString().length());
						Alert.alert(context, context.getString(R.string.letters) + ":" + s);
					}
				}));
				
				// The dropdown's vertical offset comes from the title bar height, which places it
				// just below the title.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		final int padding = UpLayout.scale(10);
		
		mSrc = new CnTextView(context);
		mSrc.setGravity(android.view.Gravity.TOP);
		mSrc.setTextColor(Skin.COLOR);
		mSrc.setTextSize(14);
		// Transparent, letting the white frame show through.
		mSrc.setBackgroundColor(Color.TRANSPARENT);
		mSrc.setPadding(padding, padding, padding, padding);
		mSrc.setTextSelectable(true);
		frame.content.addView(mSrc, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Dismissing works in two steps while highlights are shown: the first reloads the original
		// source and clears find mode, the second closes the dialog.
		this.setDismissRunnable(new Runnable(){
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
		MobclickAgent.onEvent(getContext(), "feature_textviewer");
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				load(textOrPath, isText);
			}
		}, 100);
	}
	
	public static void view(final UpLayout upLayout, final String textOrPath) {
		view(upLayout, textOrPath, false);
	}
	
	public static void view(final UpLayout upLayout, final String textOrPath, final boolean isText) {
		try {
			if (isText) {
				new TextViewer(upLayout, (textOrPath == null) ? "" : textOrPath, true);
			} else if (textOrPath == null) {
				new TextViewer(upLayout, "", true);
			} else if (textOrPath.toLowerCase().startsWith("file://")) {
				new TextViewer(upLayout, textOrPath, false);
			} else if (textOrPath.toLowerCase().startsWith("http://") || textOrPath.toLowerCase().startsWith("https://")) {
				Network.saveCacheAndRun(upLayout.getContext(), textOrPath, new Utils.StringRunnable(){
					@Override
					public void run(final String path) {
						((Activity) upLayout.getContext()).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								new TextViewer(upLayout, path, false);
							}
						});
					}
				}, upLayout.user.id);
			} else {
				new TextViewer(upLayout, textOrPath, true);
			}
		} catch(Exception e) {
			Alert.toast(upLayout.context, "CnTextViewer.view:" + e.getLocalizedMessage());
		}
	}
	
	@SuppressWarnings("deprecation")
	public void load(final String textOrPath, final boolean isText) {
		// A missing or non-file path is shown verbatim rather than as an error.
		final String t = (textOrPath == null) ? "" : textOrPath;
		if (isText) {
			mSrc.setText(t);
		} else if (t.toLowerCase().startsWith("file://") && (new File(Uri.parse(t).getPath()).exists())) {
			try {
				// Reads the whole file into memory and decodes it with mEncoding; a read or decode
				// failure shows a toast and leaves the previous text in place.
				mSrc.setText(new String(Utils.getFileContent(t), mEncoding));
			} catch (Exception e) {
				Alert.toast(context, e.getLocalizedMessage());
			}
		} else {
			mSrc.setText(t);
		}
	}
	
	/**
	 * Offers the three charsets. Each action re-reads the file with its charset and updates
	 * mEncoding only after decoding succeeds.
	 */
	private void changeEncoding() {
		if (this.mPath == null) {
			Alert.toast(context, context.getString(R.string.hint_save_first));
		} else {
			final MenuList menu = new MenuList(context);
			final Runnable utf8 = new Runnable(){
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					Menu.hide(context);
					try {
						final String s = new String(Utils.getFileContent(mPath), "UTF-8");
						mEncoding = "UTF-8";
						mSrc.setText(s);
					} catch (Exception e) {
						Alert.toast(context, e.getLocalizedMessage());
					}
				}
			};
			final Runnable gbk = new Runnable(){
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					Menu.hide(context);
					try {
						final String s = new String(Utils.getFileContent(mPath), "GBK");
						mEncoding = "GBK";
						mSrc.setText(s);
					} catch (Exception e) {
						Alert.toast(context, e.getLocalizedMessage());
					}
				}
			};
			final Runnable iso88591 = new Runnable(){
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					Menu.hide(context);
					try {
						final String s = new String(Utils.getFileContent(mPath), "ISO-8859-1");
						mEncoding = "ISO-8859-1";
						mSrc.setText(s);
					} catch (Exception e) {
						Alert.toast(context, e.getLocalizedMessage());
					}
				}
			};
			// The current encoding gets the sign_ok icon and a null action; the others get
			// sign_blank and their re-decode runnable.
			menu.addLine(new MenuList.MenuListLine(context, Drawables.getDrawable(context, mEncoding.equals("UTF-8") ? R.drawable.sign_ok : R.drawable.sign_blank), 28, null, null, "UTF-8", -1, (mEncoding.equals("UTF-8") ? null : utf8)));
			menu.addLine(new MenuList.MenuListLine(context, Drawables.getDrawable(context, mEncoding.equals("GBK") ? R.drawable.sign_ok : R.drawable.sign_blank), 28, null, null, "GBK", -1, (mEncoding.equals("GBK") ? null : gbk)));
			menu.addLine(new MenuList.MenuListLine(context, Drawables.getDrawable(context, mEncoding.equals("ISO-8859-1") ? R.drawable.sign_ok : R.drawable.sign_blank), 28, null, null, "ISO-8859-1", -1, (mEncoding.equals("ISO-8859-1") ? null : iso88591)));
			Menu.show(menu);
		}
	}
	
}
