/*
 * Shows a dialog that previews a bitmap with one effect from a list applied; the effect names sit
 * in a three-column grid under the image. ProcessorList.getProcessor builds that list and calls
 * back with the chosen processor. The callback runs the processor on a worker thread over the
 * image currently shown, swaps the result into the ImageView on the UI thread, and refreshes the
 * grid so the highlight follows currentEffect. The shown bitmap is the shared state: preview,
 * save-as and confirm all read it through getCurrentBitmap.
 */
package torsalor.up.util.finger;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;

public class ImageEffect extends UpDialog {
	
	/**
	 * Its drawable holds the latest effect result and is the source for every save.
	 */
	final ImageView view;
	final EffectGrid grid;
	
	/**
	 * The original image: the fallback when the view has no usable bitmap, and what a null
	 * processor restores.
	 */
	private final Bitmap bitmap;
	private final ArrayList<ProcessorList.ProcessorItem> effects;
	/**
	 * Index into effects of the selected cell; confirm treats 0 as "nothing to save".
	 */
	private int currentEffect = 0;
	
	/**
	 * Returns the bitmap inside the ImageView, falling back to the original when the drawable is
	 * not a BitmapDrawable or holds no bitmap.
	 */
	private Bitmap getCurrentBitmap() {
		final Drawable drawable = view.getDrawable();
		if (!(drawable instanceof BitmapDrawable)) {
			return bitmap;
		} else {
			final Bitmap rtn = ((BitmapDrawable)drawable).getBitmap();
			if (rtn ==null) return bitmap;
			else return rtn;
		}
	}
	
	public ImageEffect(final UpLayout upLayout, final Bitmap oriBitmap, final Utils.StringRunnable onDismiss) {
		super(upLayout, false);
		
		//Title
		frame.title.setText(R.string.imageeffect);
		// The dropdown and its two commands are rebuilt each time the title menu is opened.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.preview), new Runnable() {
					@Override
					public void run() {
						// Preview writes the current image to the cache without closing the
						// dialog, then opens the written file in the image viewer.
						save(new Utils.StringRunnable() {
							@Override
							public void run(String rtn) {
								ImageViewer.view(upLayout, rtn);
							}
						}, false);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.saveas), new Runnable() {
					@Override
					public void run() {
						// The image is captured when Save as is chosen, so an effect applied while
						// the file picker is open does not change what gets written.
						final Bitmap rtn = getCurrentBitmap();
						final String defaultName = "finger_reproduced_" + System.currentTimeMillis() + ".png";//NON-NLS 
						final String defaultPath = Utils.getSdCardRoot();
						new FileManager(upLayout, defaultPath, FileManager.MODE_SAVE_AS, null, defaultName, new FileManager.OnFilesSelected() {
							@Override
							public void run(ArrayList<String> files) {
								// Only the first selected entry is used; parsing it as a URI and
								// taking getPath drops any scheme.
								final File target = new File(Uri.parse(files.get(0)).getPath());
								final Thread thread = new Thread() {
									@Override
									public void run() {
										final String targetPath = "file://" + target.getAbsolutePath();//NON-NLS
										if (ImageViewer.saveBitmap(rtn, targetPath)) {
											Progress.hide(context);
											Utils.scanMediaStore(context, targetPath);
											Alert.toast(upLayout.context, R.string.file_save_succeed);
										} else {
											Progress.hide(context);
											Alert.toast(upLayout.context, R.string.file_save_failed);
										}
									}
								};
								// An existing file needs confirmation first; declining passes no
								// action, so the thread is never started.
								if (target.exists()) {
									Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists), new Runnable() {
										@Override
										public void run() {
											Progress.show(context, context.getString(R.string.file_save_ongoing));
											thread.start();
										}
									}, null);
								} else {
									Progress.show(context, context.getString(R.string.file_save_ongoing));
									thread.start();
								}
							}
						});
					}
				}));
				// The dropdown is placed using the title bar height.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		//Main
		bitmap = oriBitmap;
		// Each chosen effect runs on whatever getCurrentBitmap returns, so effects stack on the
		// previous result; a null processor resets to the original.
		effects = ProcessorList.getProcessor(context, new ProcessorList.BitmapProcessorUser() {
			@Override
			public void run(final ProcessorList.BitmapProcessor processor) {
				Progress.show(context, context.getString(R.string.processing));
				new Thread() {
					@Override
					public void run() {
						// This local shadows the field, so the original image is reached as
						// ImageEffect.this.bitmap.
						final Bitmap bitmap = (processor == null) ? ImageEffect.this.bitmap : processor.run(getCurrentBitmap());
						Progress.hide(context);
						final Bitmap rtn = bitmap;
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A processor that returns null also falls back to the original
								// image.
								if (rtn != null) view.setImageBitmap(rtn);
								else view.setImageBitmap(ImageEffect.this.bitmap);
								// Redrawing every cell moves the highlight to the index that was
								// set before the processor ran.
								grid.adapter.notifyDataSetChanged();
							}
						});
					}
				}.start();
			}
		});
		view = new ImageView(context);
		view.setImageBitmap(bitmap);		
		final int padding = UpLayout.scale(20);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		grid = new EffectGrid();
		frame.footer.setBackgroundColor(Skin.BG);
		frame.footer.setOrientation(LinearLayout.VERTICAL);
		frame.footer.addView(new Line(context, Skin.COLOR_DARK));
		frame.footer.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UpLayout.scale(225)));
		
		//Confirm
		setConfirm(new Runnable() {
			@Override
			public void run() {
				// Confirming with the first entry selected, or with no callback, closes the dialog
				// without writing a file.
				if ((currentEffect != 0) && (onDismiss != null)) {
					save(onDismiss, true);
				} else {
					dismiss();
				}
			}
		});
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Asks for a collection once the dialog closes, since it may have held several
				// large bitmaps.
				System.gc();
			}
		});
		
	}
	
	/**
	 * Takes the current image on the calling thread, then writes it on a worker thread as a
	 * timestamped PNG in the user's cache directory. On success it hides progress, optionally
	 * dismisses, and posts the path to onReady on the UI thread. On failure it only shows a toast,
	 * and onReady is never called.
	 */
	private void save(final Utils.StringRunnable onReady, final boolean dismiss) {
		final Bitmap rtn = getCurrentBitmap();
		Progress.show(context, context.getString(R.string.waiting));
    	new Thread() {
    		@Override
    		public void run() {
    			final String targetPath = Utils.getCacheDir(upLayout.user.id) + "/finger_reproduced_" + System.currentTimeMillis() + ".png";//NON-NLS
    			if (ImageViewer.saveBitmap(rtn, targetPath)) {
    				Progress.hide(context);
    				// The dismiss happens before onReady is posted, so a confirm callback runs
    				// after the dialog has closed.
    				if (dismiss)ImageEffect.this.dismiss();
	               	((Activity)context).runOnUiThread(new Runnable() {
	               		@Override
	               		public void run() {
	               			onReady.run(targetPath);
	               		}
	               	});
    			} else {
    				Progress.hide(context);
					Alert.toast(upLayout.context, R.string.file_save_failed);
    			}
    		}
    	}.start();
	}
	
	/**
	 * Grid of effect names: three columns that stretch to the width, with one text cell per entry
	 * in effects.
	 */
	private class EffectGrid extends GridView {
		final BaseAdapter adapter;
		public EffectGrid() {
			super(context);
			setBackgroundColor(Skin.BG);
			setCacheColorHint(Color.TRANSPARENT);
			setFadingEdgeLength(0);
			setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			setNumColumns(3);
			setHorizontalSpacing(UpLayout.scale(5));
			setVerticalSpacing(UpLayout.scale(5));
			
			adapter = new BaseAdapter() {
		        @SuppressWarnings("deprecation")
				@Override
		        public View getView(final int position, View convertView, ViewGroup parent) {
		        	// Fixed styling is set only when a cell is created; colours and the touch
		        	// listener are reset below for every position because a recycled cell may have
		        	// been the highlighted one.
		        	if (convertView == null) {
		        		convertView = new CnTextView(context);
		        		((CnTextView)convertView).setTextSize(14);
		        		((CnTextView)convertView).setTextColor(Skin.COLOR);
		        		((CnTextView)convertView).setBackgroundColor(Color.WHITE);
		        		((CnTextView)convertView).setGravity(Gravity.CENTER);
		        		((CnTextView)convertView).setSingleLine();
		        		((CnTextView)convertView).setEllipsize(TextUtils.TruncateAt.END);
		        		((CnTextView)convertView).setPadding(
		        				UpLayout.scale(10), UpLayout.scale(10),
		        				UpLayout.scale(10), UpLayout.scale(10)
		        		);
	        		}
		        	try {
	        			final ProcessorList.ProcessorItem item = effects.get(position);
		        		((CnTextView)convertView).setText(item.text);
	        			// The selected cell is white on Skin.COLORFUL and darkens when pressed;
	        			// the others use Skin.COLOR on white and turn light gray when pressed.
	        			// Both set currentEffect before running the item, so the grid refresh in
	        			// the processor callback sees the new index.
	        			if (currentEffect == position) {
			        		((CnTextView)convertView).setTextColor(Color.WHITE);
			        		((CnTextView)convertView).setBackgroundColor(Skin.COLORFUL);
			        		((CnTextView)convertView).setOnTouchListener(
			        				(new TouchListener(convertView, new Runnable() {
										@Override
										public void run() {
											currentEffect = position;
											item.runnable.run();
										}
									}, null)).setBg(Skin.COLORFUL, Skin.COLORFUL_DARK)
			        		);
	        			} else {
			        		((CnTextView)convertView).setTextColor(Skin.COLOR);
			        		((CnTextView)convertView).setBackgroundColor(Color.WHITE);
			        		((CnTextView)convertView).setOnTouchListener(
			        				(new TouchListener(convertView, new Runnable() {
										@Override
										public void run() {
											currentEffect = position;
											item.runnable.run();
										}
									}, null)).setBg(Color.WHITE, Color.LTGRAY)
			        		);
	        			}
		        	} catch (Exception e) {
		        		// A binding failure shows its message as a toast, and the cell is returned
		        		// with whatever it already showed.
		        		Alert.toast(upLayout.context, e.getLocalizedMessage());
		        	}
		            return convertView;
		        }
		        @Override
		        public int getCount() {
		            return effects.size();
		        }
		        @Override
		        public Object getItem(final int position) {
		            // Returns the position itself rather than the ProcessorItem.
		            return position;
		        }
		        @Override
		        public long getItemId(final int position) {
		            return position;
		        }
		    };
		    setAdapter(adapter);
		}
	}
	
}
