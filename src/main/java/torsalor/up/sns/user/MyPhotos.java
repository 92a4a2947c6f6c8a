/*
 * Shows the current user's photos in a dialog with an add button in the title menu. After each
 * load, the Photos list runs a callback: an empty result shows a no-photo hint and an alert
 * offering to add one, and otherwise the hint is hidden. addPhoto lets the user pick images,
 * shrinks JPEGs on a worker thread, uploads the files and reloads the list, and it returns to the
 * UI thread through runOnUiThread for alerts and the reload. On dismiss, the user's photo field
 * takes the list's first entry before the caller's onDismiss runs.
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageSelector;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Log;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.NothingHint;

public class MyPhotos extends UpDialog {
	
	/**
	 * The new instance is not kept, so the constructor does all the setup.
	 */
	public static void open(final NozaLayout upLayout, final Runnable onDismiss) {
		new MyPhotos(upLayout, onDismiss);
	}
	
	private MyPhotos(final NozaLayout upLayout, final Runnable onDismiss) {
		super(upLayout.context, upLayout, false, true, true);
		frame.title.setText(R.string.photo);
		MobclickAgent.onEvent(getContext(), "dialog_my_photos");
		
		frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {addPhoto();}
		});
		
		noPhoto = new NothingHint(context, R.string.no_photo);
		frame.header.addView(noPhoto, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.header.setVisibility(View.GONE);
		
		// The callback reads the list field, which is assigned before refresh is called at the end
		// of the constructor.
		list  = new Photos(upLayout, upLayout.user.id, new Runnable() {
			@Override
			public void run() {
				if (list.isEmpty()) {
					frame.header.setVisibility(View.VISIBLE);
					Alert.alert(context, context.getString(R.string.photoclub_cfm_alert), new Runnable() {
						@Override
						public void run() {addPhoto();}
					});
				} else {
					frame.header.setVisibility(View.GONE);
				}
			}	
		});
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Set on every dismiss, so user.photo follows whatever getFirst returns for the
				// list as it stands then.
				upLayout.user.photo = list.getFirst();
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});
		list.refresh();
	}
	
	public final Photos list;
	private final NothingHint noPhoto;
	
	public void addPhoto() {
		new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
			@Override
			public void run(final ArrayList<String> arr) {
				// A null or empty selection returns before any progress is shown.
				if (arr == null || arr.size() == 0) return;
				Progress.show(context, context.getString(R.string.waiting));
				new Thread() {
					@Override
					public void run() {
						// files keeps the size and order of the selection. Entry i is a cache copy
						// only for a jpg or jpeg that decodes into a bitmap bounded by 1024; other
						// files, and JPEGs that fail to decode, keep their original path.
						final String[] files = new String[arr.size()];
						for (int i = 0; i < arr.size(); i++){
							final String file = arr.get(i);
							final String ext = Utilities.getExtension(file);
							if (ext.equals("jpg") || ext.equals("jpeg")) {
								final Bitmap bitmap = Drawables.getScaledBoundedBitmap(file, 1024);
								if (bitmap != null) {
									final String target = Storage.getCachePath(file, upLayout.user.id);
									ImageViewer.saveBitmap(bitmap, target);
									files[i] = target;
								} else {
									files[i] = file;
								}				
							} else {
								files[i] = file;
							}			
						}
						final HashMap<String, String> post = new HashMap<String, String>();
						final User user = upLayout.user;
						final Uploader uploader = new Uploader(user.context, new Storage.OnLog() {
							@Override
							public void run(Context context, int type, String message) {
								Log.log("send", type, message, user.id);
							}
						}, new Uploader.UploaderProgressListener() {
							@Override
							public void run(Context context, long totalSize, long uploadedTotalSize, int totalFiles, int fileIndex, String filePath, long fileSize, long uploadedFileSize, String error) {
								if (error != null) {
									Log.log("UserPhoto.add", 0, error, user.id);
									Progress.hide(user.context);
									((Activity)context).runOnUiThread(new Runnable() {
										@Override
										public void run() {Alert.alert(user.context, R.string.error_send);}
									});
								} else {
									// For example, 300 of 1200 bytes gives 100*300/1200 = 25.
									// Multiplying before dividing keeps integer precision, and a
									// zero total reports 100 instead of dividing by zero.
									final int percent = (totalSize == 0) ? 100 : (int) (100 * uploadedTotalSize / totalSize);
									Progress.show(user.context, new StringBuilder(String.valueOf(percent)).append("%").toString());
								}
							}
						}, new Storage.StringRunnable() {
							@Override
							public void run(final String rtn) {
								((Activity)user.context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Progress.hide(user.context);
										// A null return means the upload failed; otherwise the
										// list reloads, and its callback updates the no-photo
										// hint.
										if (rtn == null) Alert.alert(user.context, R.string.error_send);
										else list.refresh();
									}
								});								
								
							}					
						});
						// The query carries getUrlArgu() for the signed-in user, and the post map
						// stays empty, so only the files and those arguments are sent.
						final String dest = "http://photo.app.example/add.php?" + upLayout.user.getUrlArgu();
						uploader.start(post, files, dest, null, false);
					}
				}.start();
			}
		});
	}
	
}
