package torsalor.up.util.file;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Dropdown.Command;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.FileManager.OnFilesSelected;

public class GifViewer extends UpDialog {

	private GifViewer(final UpLayout upLayout,
			final String path, final Runnable onDismiss) {
		super(upLayout, false);
		frame.setBackgroundColor(Color.BLACK);
		frame.title.setTextSize(14);
		// Ellipsizing at the start keeps the end of a long name visible, which is the part that
		// holds the file name.
		frame.title.setEllipsize(TruncateAt.START);
		frame.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// url stays null until loadLocal accepts an address, so a tap before then shows
				// nothing.
				if (layout.url != null) {
					Alert.toast(context, layout.url);
				}
			}
		});
		frame.title.setText(path.substring(path.lastIndexOf("/") + 1));
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Command(R.drawable.web_saveas, context
						.getString(R.string.saveas), new Runnable() {
					@Override
					public void run() {
						if (layout.url == null) {
							return;
						}
						// The default name comes from the path part of the loaded URI, so a
						// downloaded image is offered under its cache file name.
						File temp = new File(Uri.parse(layout.url).getPath());
						String filename = temp.getName();
						// A name without a dot gets ".gif" appended, so "abc" becomes "abc.gif"
						// while "abc.png" is kept as it is.
						filename = filename.contains(".") ? filename : (filename + ".gif");
						new FileManager(upLayout, Utils.getSdCardRoot(),
								FileManager.MODE_SAVE_AS, new String[] { "gif" },
								filename, new OnFilesSelected() {
									@Override
									public void run(ArrayList<String> files) {
										// Only the first chosen entry is used as the target.
										final File target = new File(Uri
												.parse(files.get(0)).getPath());
										final Runnable runnable = new Runnable() {
											@Override
											public void run() {
												Progress.show(context, context
														.getString(R.string.file_save_ongoing));
												new Thread() {
													@Override
													public void run() {
														String newPath = "file://"
																+ target.getAbsolutePath();
														// Saving onto the source itself skips the copy and
														// simply reports success.
														if (newPath
																.equals(layout.url)) {
															Alert
																	.toast(
																			context,
																			context
																					.getString(R.string.file_save_succeed));
														} else if (Utils
																.copyFiles(
																		layout.url,
																		newPath)) {
															Alert
																	.toast(
																			context,
																			context
																					.getString(R.string.file_save_succeed));
															// The new file is reported to the media store so
															// that other apps can find it.
															Utils
																	.scanMediaStore(
																			context,
																			newPath);
														} else {
															Alert
																	.toast(
																			context,
																			context
																					.getString(R.string.file_save_failed));
														}
														// The progress dialog is hidden after each of the
														// three outcomes above.
														Progress
																.hide(context);
													}
												}.start();
											}
										};
										// An existing target needs confirmation; the cancel action
										// is null, so declining leaves the file as it is.
										if (target.exists()) {
											Confirm
													.confirm(
															context,
															context
																	.getString(R.string.cfm_copyfile_exists),
															runnable, null);
										} else {
											runnable.run();
										}
									}
								});
					}
				}));
				commands.add(new Command(R.drawable.web_info, context
						.getString(R.string.info), new Runnable() {
					@Override
					public void run() {
						new FileInfo.ImageInfo(context, layout.url).show();
					}
				}));
				// The menu is placed using the title bar's height as its offset.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		layout = new GifLayout(upLayout);
		frame.content.addView(layout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Requests a collection when the viewer closes, then runs the caller's callback if
				// one was given.
				System.gc();
				if (onDismiss != null)
					onDismiss.run();
			}
		});
		MobclickAgent.onEvent(getContext(), "feature_gifviewer");
		
		// Loading is posted to run 100 ms later on the current thread's looper instead of inside
		// the constructor.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				layout.load(path);
			}
		}, 100);
	}

	/**
	 * Holds the image view and the accepted address that the menu actions read.
	 */
	public final GifLayout layout;

	/**
	 * A null path creates no dialog at all.
	 */
	public static void view(UpLayout upLayout, String path) {
		if (path != null) {
			new GifViewer(upLayout, path, null);
		}
	}

	public static void view(UpLayout upLayout, String path, Runnable onDismiss) {
		if (path != null) {
			new GifViewer(upLayout, path, onDismiss);
		}
	}

	/**
	 * Black container that fills its parent with a single GifView; url records the last address
	 * that loadLocal accepted.
	 */
	public static class GifLayout extends LinearLayout {
		final UpLayout mUpLayout;
		private final Context mContext;
		GifView mView = null;
		String url = null;

		public GifLayout(UpLayout upLayout) {
			super(upLayout.getContext());
			mUpLayout = upLayout;
			mContext = upLayout.getContext();
			this.setBackgroundColor(Color.BLACK);
			this.setOrientation(VERTICAL);
			this.mView = new GifView(upLayout.getContext());
			this.addView(this.mView, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		}

		public void load(final String url) {
			// Scheme tests are done on a lowercased copy, while the original string is what gets
			// passed on.
			if (url.toLowerCase().startsWith("file://")) {
				this.loadLocal(url);
			} else if (url.toLowerCase().startsWith("http://")
					|| url.toLowerCase().startsWith("https://")) {
				// The download is cached under the current user's id. The callback receives the
				// cache path and switches to the UI thread before handing it to loadLocal.
				Network.saveCacheAndRun(mUpLayout.getContext(), url,
						new StringRunnable() {
							@Override
							public void run(final String cachePath) {
								((Activity) mUpLayout.getContext())
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												GifLayout.this
														.loadLocal(cachePath);
											}
										});
							}
						}, mUpLayout.user.id);
			} else {
				Alert.toast(mUpLayout.getContext(), "Invalid scheme!");
			}
		}

		public void loadLocal(final String url) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (url == null) {
							Alert.toast(mUpLayout.getContext(),
									"Null address.");
						} else if (!url.startsWith("file://")) {
							Alert.toast(mUpLayout.getContext(),
									"Not local address.");
						} else {
							// url is recorded before decoding, so it keeps this address even if
							// setGif then throws.
							GifLayout.this.url = url;
							GifLayout.this.mView.setGif(url);
						}
					} catch (Error e) {
						Alert.toast(mUpLayout.getContext(),
								R.string.error_oom);
						LogList.log("GifLayout.load", e);
					} catch (Exception e) {
						Alert.toast(mUpLayout.getContext(),
								R.string.error_oom);
						LogList.log("GifLayout.load", e);
					}
				}
			});
		}

		/**
		 * Lets the GifView release what it holds, then requests a collection.
		 */
		public void destroy() {
			this.mView.destroy();
			System.gc();
		}
	}
}
