package torsalor.up.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileManager.OnFilesSelected;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Dropdown.Command;
import torsalor.up.standard.Log;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;

public class GifViewer extends UpDialog {
	
	public final GifLayout layout;
	
	/**
	 * The title shows the requested path, truncated at the start so the filename stays visible;
	 * tapping it shows the loaded address, which may differ for remote images.
	 */
	private GifViewer(final NozaLayout upLayout, final String path) {
		super(upLayout, false);
		frame.setBackgroundColor(Color.BLACK);
		frame.title.setTextSize(14);
		frame.title.setEllipsize(TextUtils.TruncateAt.START);
		frame.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layout.url != null) Alert.toast(context, layout.url);
			}
		});
		frame.title.setText(path);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Command> menus = new ArrayList<Command>();
				menus.add(new Command(R.drawable.web_saveas, context.getString(R.string.saveas), new Runnable() {
					@Override
					public void run() {
						// Nothing is saved until a load has reached the view.
						if (layout.url == null) return;
						final File temp = new File(Uri.parse(layout.url).getPath());
						final String filename = temp.getName();
						// A name without an extension gets ".gif", so a path ending in "/anim"
						// suggests "anim.gif" while "clip.gif" is kept as is.
						final String fileName = filename.contains(".") ? filename : (filename + ".gif");
						new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SAVE_AS, new String[]{"gif"}, fileName, new OnFilesSelected() {
							@Override
							public void run(ArrayList<String> filenames) {
								// Only the first selected name is used as the save target.
								final File target = new File(Uri.parse(filenames.get(0)).getPath());
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										Progress.show(context, context.getString(R.string.file_save_ongoing));
										new Thread() {
											@Override
											public void run() {
												final String newPath = "file://" + target.getAbsolutePath();
												// Saving onto the loaded file itself copies nothing
												// and still reports success.
												if (newPath.equals(layout.url)) {
													Alert.toast(context, context.getString(R.string.file_save_succeed));
												} else {
													if (Storage.copyFiles(layout.url, newPath)) {
														Alert.toast(context, context.getString(R.string.file_save_succeed));
														// After a copy the new file is passed to
														// Utilities.scanMediaStore, which is not done for
														// the same-file case.
														Utilities.scanMediaStore(context, newPath);
													} else {
														Alert.toast(context, context.getString(R.string.file_save_failed));
													}
												}
												Progress.hide(context);
											}
										}.start();
									}
								};
								// An existing target needs confirmation before the copy runs;
								// declining does nothing.
								if (target.exists()) {
									Confirm.confirm(GifViewer.this.context, context.getString(R.string.cfm_copyfile_exists), runnable, null);
								} else {
									runnable.run();
								}
							}
				        });
					}
				}));
				menus.add(new Command(R.drawable.web_info, context.getString(R.string.info), new Runnable() {
					@Override
					public void run() {
						new FileInfo.ImageInfo(context, layout.url).show();
						}
				}));
				// The dropdown is placed using the title bar height.
				new Dropdown(upLayout, menus, frame.titleLayout.getHeight());
			}
		});
		layout = new GifLayout(upLayout);
		frame.content.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		MobclickAgent.onEvent(getContext(), "feature_gifviewer");
		// Loading waits 100 ms after the layout is added to the dialog content.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				GifViewer.this.layout.load(path);
			}
		}, 100);
	}
	
	/**
	 * A null address opens no dialog.
	 */
	public static void view(NozaLayout layout, String imageUrl) {
		if (imageUrl != null) new GifViewer(layout, imageUrl);
	}
	
    /**
     * Holds a single GifView that fills the layout and remembers the address it is showing.
     */
    public static class GifLayout extends LinearLayout {
    	
    	GifView mView = null;
        final NozaLayout mUpLayout;
        String url = null;
        
        private final Context mContext;

        public GifLayout(NozaLayout upLayout) {
            super(upLayout.getContext());
            mUpLayout = upLayout;
            mContext = upLayout.getContext();
            setBackgroundColor(Color.BLACK);
            setOrientation(LinearLayout.VERTICAL);
            mView = new GifView(upLayout.getContext());
            addView(mView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        }

        /**
         * The scheme is matched case-insensitively here, and any other scheme only shows a toast.
         */
        public void load(String imageUrl) {
            if (imageUrl.toLowerCase().startsWith("file://")) {
                loadLocal(imageUrl);
            } else if (imageUrl.toLowerCase().startsWith("http://") || imageUrl.toLowerCase().startsWith("https://")) {
                // The remote file is cached under the current user's id, and the callback's value
                // is loaded on the UI thread.
                Storage.saveCacheAndRun(mUpLayout.getContext(), imageUrl, new Storage.StringRunnable() {
                    @Override
                    public void run(String val) {
                        ((Activity)mUpLayout.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	loadLocal(val);
                            }
                        });
                    }
                }, mUpLayout.user.id);
            } else {
                Alert.toast(mUpLayout.getContext(), "Invalid scheme!");
            }
        }
        
        public void loadLocal(final String url) {
        	((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
		        		if (url == null) {
		        			Alert.toast(mUpLayout.getContext(), "Null address.");
		        		} else if (!url.startsWith("file://")) {
		        			Alert.toast(mUpLayout.getContext(), "Not local address.");
		        		} else {
		        			// Recorded before setGif, so it is kept even if setGif then throws.
		        			GifLayout.this.url = url;
		        			mView.setGif(url);
		        		}
		        	} catch (Error err) {
		        		Alert.toast(mUpLayout.getContext(), R.string.error_oom);
		                Log.log("GifLayout.load", 2, err.getLocalizedMessage(), mUpLayout.user.id);
		            } catch (Exception e) {
		            	Alert.toast(mUpLayout.getContext(), R.string.error_oom);
		                Log.log("GifLayout.load", 2, e.getLocalizedMessage(), mUpLayout.user.id);
		            }
				}
        	});
        }

        /**
         * Releases the view's resources and then asks for a garbage collection.
         */
        public void destroy() {
        	mView.destroy();
        	System.gc();
        }
    }
	
}
