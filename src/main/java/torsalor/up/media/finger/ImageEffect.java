/*
 * Shows a bitmap in a dialog, with a three-column grid of effects from ProcessorList underneath
 * it. A chosen processor runs on a worker thread against whatever bitmap the ImageView currently
 * shows, so effects build on the previous result; a null processor brings back the original. The
 * view's drawable is the shared state: getCurrentBitmap reads it for chaining, preview, save-as
 * and confirm. On confirm the current image is written to the user's cache directory and that path
 * goes to the caller's callback, unless index 0 is selected or no callback was given.
 */
package torsalor.up.media.finger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileManager;
import torsalor.up.file.FileManager.OnFilesSelected;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.finger.ProcessorList.BitmapProcessor;
import torsalor.up.media.finger.ProcessorList.BitmapProcessorUser;
import torsalor.up.media.finger.ProcessorList.ProcessorItem;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Dropdown.Command;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Line;

public class ImageEffect extends UpDialog {
	
	/**
	 * Unmodified input image, used whenever the view holds no usable bitmap, a processor returns
	 * null or a null processor is chosen.
	 */
	private final Bitmap bitmap;
	/**
	 * Grid position of the last tapped effect. It decides which cell is highlighted and whether
	 * confirm saves a file. Starts at 0.
	 */
	private int currentEffect = 0;
	/**
	 * Items from ProcessorList; each one gives the cell label and the runnable fired when its cell
	 * is tapped.
	 */
	private final ArrayList<ProcessorItem> effects;
	/**
	 * Displays the latest result, and its drawable doubles as the current image for chaining and
	 * saving.
	 */
	final ImageView view;
	/**
	 * Footer grid with one text cell per effect, where the cell at currentEffect is drawn in the
	 * accent colours.
	 */
	private class EffectGrid extends GridView {
		final BaseAdapter adapter;
		public EffectGrid() {
			super(context);
			this.setBackgroundColor(Skin.BG);
			this.setCacheColorHint(Color.TRANSPARENT);
			this.setFadingEdgeLength(0);
			this.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			this.setNumColumns(3);
			this.setHorizontalSpacing(Noza.scale(5));
			this.setVerticalSpacing(Noza.scale(5));
			adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return effects.size();
				}
				@Override
				public Object getItem(int position) {
					return position;
				}
				@Override
				public long getItemId(int position) {
					return position;
				}
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// GridView recycles cells, so a new CnTextView is styled only once. The
					// branches below reset colours and the touch listener on every call, because a
					// reused cell may still carry another position's highlight.
					if (convertView == null) {
						convertView = new CnTextView(context);
						((CnTextView) convertView).setTextSize(14);
						((CnTextView) convertView).setTextColor(Skin.COLOR);
						((CnTextView) convertView).setBackgroundColor(Color.WHITE);
						((CnTextView) convertView).setGravity(Gravity.CENTER);
						((CnTextView) convertView).setSingleLine();
						((CnTextView) convertView).setEllipsize(TruncateAt.END);
						((CnTextView) convertView).setPadding(
								Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
					}
					// Any failure while filling a cell is shown as a toast, and the cell is still
					// returned to the grid.
					try {
						final ProcessorItem item = effects.get(position);
						((CnTextView) convertView).setText(item.text);
						// Both branches record the position before running the effect, so the
						// adapter refresh after processing moves the highlight to this cell.
						if (currentEffect == position) {
							((CnTextView) convertView).setTextColor(Color.WHITE);
							((CnTextView) convertView).setBackgroundColor(Skin.COLORFUL);
							((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView, new Runnable() {
								@Override
								public void run() {
									currentEffect = position;
									item.runnable.run();
								}
							}, null).setBg(Skin.COLORFUL, Skin.COLORFUL_DARK));
						} else {
							((CnTextView) convertView).setTextColor(Skin.COLOR);
							((CnTextView) convertView).setBackgroundColor(Color.WHITE);
							((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView, new Runnable() {
								@Override
								public void run() {
									currentEffect = position;
									item.runnable.run();
								}
							}, null).setBg(Color.WHITE, Color.LTGRAY));
						}
					} catch (Exception e) { Alert.toast(upLayout.context, e.getLocalizedMessage()); }
					return convertView;
				}
			};
			this.setAdapter(adapter);
		}
	}
	final EffectGrid grid;
	
	public ImageEffect(final NozaLayout upLayout, Bitmap oriBitmap, 
			final StringRunnable onDismiss) {
		super(upLayout, false);
		frame.title.setText(R.string.imageeffect);
		// Title menu with two commands: a preview of the current image and a save-as to a file the
		// user picks.
		this.frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Command> commands = new ArrayList<Command>();
				commands.add(new Command(R.drawable.web_search,
						context.getString(R.string.preview), new Runnable() {
							@Override
							public void run() {
								// Preview writes to the cache without dismissing, then opens the
								// written file in the image viewer.
								ImageEffect.this.save(new StringRunnable() {
									@Override
									public void run(String rtn) {
										ImageViewer.view(upLayout, rtn);
									}
								}, false);
							}
				}));
				commands.add(new Command(R.drawable.web_saveas,
						context.getString(R.string.saveas),
						new Runnable() {
					@Override
					public void run() {
						// Captured before the file picker opens; the worker thread writes this
						// bitmap rather than reading the view again.
						final Bitmap rtn = getCurrentBitmap();
						final String defaultName = new StringBuilder(
								"finger_reproduced_").append(
								System.currentTimeMillis()).append(".png").toString();
						final String defaultPath = Storage.getSdCardRoot();
						new FileManager(upLayout, defaultPath, 
								FileManager.MODE_SAVE_AS, null, defaultName,
								new OnFilesSelected() {
							@Override
							public void run(ArrayList<String> files) {
								final File target = new File(Uri.parse(files.get(0)).getPath());
								final Thread thread = new Thread() {
									@Override
									public void run() {
										final String targetPath = new StringBuilder("file://").append(
												target.getAbsolutePath()).toString();
										if (ImageViewer.saveBitmap(rtn, targetPath)) {
											Progress.hide(context);
											Utilities.scanMediaStore(context, targetPath);
											Alert.toast(upLayout.context, R.string.file_save_succeed);
										} else {
											Progress.hide(context);
											Alert.toast(upLayout.context, R.string.file_save_failed);
										}
									}
								};
								// An existing target needs confirmation first, and the thread is
								// started only from the confirm action.
								if (target.exists()) {
									Confirm.confirm(context, context.getString(
											R.string.cfm_copyfile_exists), new Runnable() {
										@Override
										public void run() {
											Progress.show(context, context.getString(
													R.string.file_save_ongoing));
											thread.start();
										}
									}, null);
								} else {
									Progress.show(context, context.getString(
											R.string.file_save_ongoing));
									thread.start();
								}
							}
						});
					}
				}));
				// Menu is anchored below the title bar using the bar's height.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		this.bitmap = oriBitmap;
		// Callback handed to ProcessorList. Whatever processor it receives runs off the UI thread
		// while a progress dialog is shown.
		this.effects = ProcessorList.getProcessor(context, new BitmapProcessorUser() {
			@Override
			public void run(final BitmapProcessor processor) {
				Progress.show(context, context.getString(R.string.processing));
				new Thread() {
					@Override
					public void run() {
						final Bitmap rtn;
						// Null means reset to the original. Otherwise the processor works on the
						// displayed image, so applying two effects in a row feeds the first result
						// into the second.
						if (processor == null) rtn = bitmap;
						else rtn = processor.run(getCurrentBitmap());
						Progress.hide(context);
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A null result falls back to the original. The adapter refresh
								// repaints the cells so the highlight follows currentEffect.
								if (rtn != null) {
									ImageEffect.this.view.setImageBitmap(rtn);
								} else {
									ImageEffect.this.view.setImageBitmap(bitmap);
								}
								ImageEffect.this.grid.adapter.notifyDataSetChanged();
							}
						});
					}
				}.start();
			}
		});
		
		this.view = new ImageView(context);
		this.view.setImageBitmap(bitmap);
		final int padding = Noza.scale(20);
		this.frame.content.setBackgroundColor(Skin.BG);
		this.frame.content.setPadding(padding, padding, padding, padding);
		this.frame.content.addView(view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		this.grid = new EffectGrid();
		this.frame.footer.setBackgroundColor(Skin.BG);
		this.frame.footer.setOrientation(LinearLayout.VERTICAL);
		this.frame.footer.addView(new Line(context, Skin.COLOR_DARK));
		this.frame.footer.addView(this.grid, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Noza.scale(225)));
		
		// With index 0 selected or no callback, the dialog closes without writing a file.
		// Otherwise the image is saved to the cache and its path is passed to onDismiss after the
		// dialog is dismissed.
		this.setConfirm(new Runnable() {
			@Override
			public void run() {
				if (currentEffect != 0 && onDismiss != null) {
					save(onDismiss, true);
				} else {
					dismiss();
				}
			}
		});
		MobclickAgent.onEvent(this.getContext(), "feature_fingerdrawing_imageeffect");
		// Requests a garbage collection once the dialog closes, after its bitmaps are no longer
		// shown.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) { System.gc(); }
		});
	}

	/**
	 * Returns the view's bitmap. It falls back to the original when the drawable is not a
	 * BitmapDrawable or holds no bitmap.
	 */
	private Bitmap getCurrentBitmap() {
		final Drawable drawable = view.getDrawable();
		final Bitmap rtn;
		if (!(drawable instanceof BitmapDrawable)) {
			rtn = bitmap;
		} else {
			rtn = ((BitmapDrawable) drawable).getBitmap();
			if (rtn == null) return bitmap;
		}
		return rtn;
	}
	
	/**
	 * Writes the current image as a timestamped PNG in the user's cache directory on a worker
	 * thread. On success it hides the progress dialog, optionally dismisses, and posts the path to
	 * onReady on the UI thread. On failure it shows a toast and onReady is not called.
	 */
	private void save(final StringRunnable onReady, final boolean dismiss) {
		// Read on the calling thread before the worker starts.
		final Bitmap rtn = getCurrentBitmap();
		Progress.show(context, context.getString(R.string.waiting));
		new Thread() {
			@Override
			public void run() {
				final String targetPath = new StringBuilder(String.valueOf(Storage.getCacheDir(upLayout.user.id))).append(
						"/finger_reproduced_").append(System.currentTimeMillis()).append(".png").toString();
				if (ImageViewer.saveBitmap(rtn, targetPath)) {
					Progress.hide(context);
					if (dismiss) dismiss();
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() { onReady.run(targetPath); }
					});
				} else {
					Progress.hide(context);
					Alert.toast(upLayout.context, R.string.file_save_failed);
				}
			}
		}.start();
	}
}
