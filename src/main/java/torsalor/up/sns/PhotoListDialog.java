/*
 * Shows a user's photos in a dialog, either for browsing or for picking photos through an
 * OnPhotosSelected handler, and lets the owner upload new ones. The constructor builds the title,
 * the list and, in picking mode, an OK button that checks the selection count against the
 * handler's bounds before dismissing and handing over list.selections. addPhoto lets the user pick
 * images, downscales JPEGs on a worker thread, uploads all the files and refreshes the shared
 * PhotoList when the server answers. On dismiss the list is destroyed and, for the owner, the
 * first remaining photo becomes the user's photo.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageViewer;
import torsalor.up.log.Log;
import torsalor.up.media.Drawables;
import torsalor.up.media.ImageSelector;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ResourceButton;

public class PhotoListDialog extends UpDialog {

	/**
	 * The photo grid; the OK button reads its selections and the dismiss listener reads its
	 * photos.
	 */
	public final PhotoList list;

	/**
	 * Opens the logged-in user's own photos with no dismiss callback; a non-null handler switches
	 * the dialog to picking mode.
	 */
	public static void open(final NozaLayout upLayout,
			 final OnPhotosSelected onPhotosSelected) {
		new PhotoListDialog(upLayout, upLayout.user.id, onPhotosSelected, null);
	}
	
	/**
	 * Selection handler: getTitle replaces the dialog title and is also the toast text when the
	 * count check fails, and run receives the chosen items after dismiss() is called.
	 */
	public static abstract class OnPhotosSelected {
		public abstract String getTitle();
		public abstract void onCreate(PhotoListDialog dialog);
		public abstract int getMinSelection();
		public abstract int getMaxSelection();
		public abstract void run(final ArrayList<PhotoList.PhotoItem> selections);
	}

	public PhotoListDialog(final NozaLayout upLayout,
			final String userid, final OnPhotosSelected onPhotosSelected,
			final Runnable onDismiss) {
		super(upLayout.context, upLayout, false, true, true);
		// Only the owner gets the add menu; other users' lists have no upload entry here.
		if (upLayout.user.id.equals(userid)) {
			frame.title.setText(onPhotosSelected == null ? context
					.getString(R.string.myphoto) : onPhotosSelected.getTitle());
			frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
			frame.titleLayout.setMenu(new Runnable() {
				@Override
				public void run() {
					addPhoto();
				}
			});
			MobclickAgent.onEvent(getContext(), "dialog_my_photos");
		} else {
			frame.title.setText(onPhotosSelected == null ? context
					.getString(R.string.taphoto) : onPhotosSelected.getTitle());
			MobclickAgent.onEvent(getContext(), "user_photos");
		}

		// The third argument enables selection in the list only when a handler is given. The
		// callback lets the handler configure the dialog; in browsing mode it instead offers the
		// owner an upload when the list is empty.
		list = new PhotoList(upLayout, userid, onPhotosSelected != null, new Runnable() {
			@Override
			public void run() {
				if (onPhotosSelected != null) {
					onPhotosSelected.onCreate(PhotoListDialog.this);
				} else {
					if (upLayout.user.id.equals(userid) && list.isEmpty()) {
						Alert.alert(context, context.getString(R.string.photoclub_cfm_alert), new Runnable() {
							@Override
							public void run() {
								addPhoto();
							}
						});
					}
				}
			}
		});
		frame.content.setBackgroundColor(Color.BLACK);
		frame.content.addView(list, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				list.destroy();
				// Own list only: the first photo left becomes the user's photo, or null when none
				// remain, so the user object matches what the list showed.
				if (upLayout.user.id.equals(userid)) {
					if (list.isEmpty()) {
						upLayout.user.photo = null;
					} else {
						upLayout.user.photo = list.photos.get(0).photo;
					}
				}
				if (onDismiss != null) {
					onDismiss.run();
				}
				System.gc();
			}
		});

		if (onPhotosSelected != null) {
			frame.buttons.setBackgroundColor(Skin.TITLE_BG);
			frame.buttons.setOrientation(LinearLayout.VERTICAL);
			frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
			frame.buttons.addView(new Blank(context, Noza.scale(10)));
			frame.buttons.addView(new ResourceButton(context, new ResourceButton.ButtonResource(
					R.drawable.button_ok, R.drawable.button_ok),
					new Runnable() {
						@Override
						public void run() {
							final int max = onPhotosSelected.getMaxSelection();
							final int min = onPhotosSelected.getMinSelection();
							final int size = list.selections.size();
							// A max below min turns off the upper bound. With min 1 and max 3,
							// sizes 0 and 4 are refused; with min 1 and max 0, any size from 1 up
							// passes.
							if (size < min || (max >= min && size > max)) {
								Alert.toast(upLayout.context,
										frame.title.getText().toString());
								return;
							}
							dismiss();
							// The handler receives the list's own selections list, not a copy.
							onPhotosSelected.run(list.selections);
						}
					}), new LinearLayout.LayoutParams(Noza.scale(150),
					Noza.scale(56)));
			frame.buttons.addView(new Blank(context, Noza.scale(10)));
			
			setDismissRunnable(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		
		// Loading starts only after the listeners and buttons are in place.
		list.refresh();
	}

	public void addPhoto() {
		new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
			@Override
			public void run(final ArrayList<String> arr) {
				// A cancelled or empty pick does nothing and shows no progress.
				if (arr == null || arr.size() == 0)
					return;
				Progress.show(context, context.getString(R.string.waiting));
				// Scaling, saving and uploading run off the UI thread; alerts and the list refresh
				// go back through runOnUiThread.
				new Thread() {
					@Override
					public void run() {
						final String[] files = new String[arr.size()];
						for (int i = 0; i < arr.size(); i++) {
							final String path = arr.get(i);
							final String ext = Utilities.getExtension(path);
							if (ext.equals("jpg") || ext.equals("jpeg")) {
								// JPEGs are downscaled into a cached copy before upload
								final Bitmap bitmap = Drawables.getScaledBoundedBitmap(path, 1024);
									// If scaling fails the original file is uploaded unchanged;
									// either way files[i] matches arr[i], so files keeps the order
									// of the pick.
									if (bitmap != null) {
										final String targetPath = Storage.getCachePath(path, upLayout.user.id);
										ImageViewer.saveBitmap(bitmap, targetPath);
										files[i] = targetPath;
									} else {
										files[i] = path;
									}
							} else {
								files[i] = path;
							}
						}
						final HashMap<String, String> post = new HashMap<String, String>();
						final User user = upLayout.user;
						final Uploader uploader = new Uploader(
								user.context, new Storage.OnLog() {
									@Override
									public void run(Context context, int type,
											String error) {
										Log.log("send", type, error, user.id);
									}
								}, new Uploader.UploaderProgressListener() {
									@Override
									public void run(Context context,
											long totalSize,
											long uploadedTotalSize,
											int fileCount, int fileIndex,
											String fileName, long fileSize,
											long uploadedFileSize, String msg) {
										// A non-null msg signals an upload error: it is logged,
										// the progress is hidden, an error alert is shown and no
										// percentage is drawn.
										if (msg != null) {
											Log.log("UserPhoto.add", 0, msg,
													user.id);
											Progress.hide(user.context);
											((Activity) context)
													.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Alert.alert(
																	user.context,
																	R.string.error_send);
														}
													});
											return;
										}
										// Overall progress, e.g. 512 of 2048 bytes gives 25%; a
										// zero total shows 100% instead of dividing by zero.
										final int percentage = totalSize == 0 ? 100
												: (int) (uploadedTotalSize * 100 / totalSize);
										Progress.show(user.context, percentage
												+ "%");
									}
								}, new Storage.StringRunnable() {
									@Override
									public void run(final String rtn) {
										((Activity) user.context)
												.runOnUiThread(new Runnable() {
													public void run() {
														Progress.hide(user.context);
														// A null server reply counts as failure; otherwise
														// the list is reloaded so the new photos appear.
														if (rtn == null) {
															Alert
																	.alert(
																			user.context,
																			R.string.error_send);
															return;
														}
														list.refresh();
													}
												});
									}
								});
						final String url = "https://photo.service.example/add.php?"
								+ upLayout.user.getUrlArgu();
						// The post map stays empty; the user's identity travels in the URL
						// arguments.
						uploader.start(post, files, url, null, false);
					}
				}.start();
			}
		});
	}

}
