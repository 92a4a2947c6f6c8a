/*
 * Edits a translucent colour overlay (Filter) laid over an ImageUnit's bitmap, using four sliders
 * for alpha, red, green and blue. The sliders write straight into unit.filter, the same object
 * FilterView draws, and trigger a redraw, so the unit changes live. A copy taken when the dialog
 * opens is written back by the dismiss runnable. Confirm keeps the edits and runs onChanged.
 * Preview and save-as both use getBitmap, which builds a full-size copy of the image with the
 * overlay baked in.
 */
package torsalor.up.util.finger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.SliderView;

public class ImageFilter extends UpDialog {
	
	final ImageUnit unit;
	/**
	 * A separate copy is needed because unit.filter is changed in place by the sliders.
	 */
	final Filter savedFilter;
	final Runnable onChanged;
	/**
	 * Its effect field is unit.filter itself, not a copy.
	 */
	final FilterView view;
	
	public ImageFilter(final UpLayout upLayout, final ImageUnit unit, final Runnable onChanged) {
		super(upLayout, false);
		
		//Title
		frame.title.setText(R.string.imageeffect);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.preview), new Runnable() {
					@Override
					public void run() {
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
						final String defaultName = "finger_effect_" + System.currentTimeMillis() + ".jpg";//NON-NLS 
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
										// The filtered bitmap is composed only when the write runs,
										// and recycled after it.
										final Bitmap rtn = getBitmap();
										final boolean saved = ImageViewer.saveBitmap(rtn, targetPath);
										rtn.recycle();
										if (saved) {
											Progress.hide(context);
											Utils.scanMediaStore(context, targetPath);
											Alert.toast(upLayout.context, R.string.file_save_succeed);
										} else {
											Progress.hide(context);
											Alert.toast(upLayout.context, R.string.file_save_failed);
										}
									}
								};
								// Declining the overwrite prompt passes no action, so the thread
								// is never started.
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
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		//Main
		this.unit = unit;
		// update copies the values, so savedFilter stays fixed while the sliders change
		// unit.filter.
		savedFilter = new Filter();
		savedFilter.update(unit.filter);
		this.onChanged = onChanged;
		
		// The view draws the unit's bitmap scaled to fit, while getBitmap calls retrieve again to
		// build each full-size output.
		view = new FilterView(context, unit.retrieve(), unit.filter);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		 
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each slider starts at the stored value. Filter reads the value as a percent, so 100
		// gives a channel of 255, and postInvalidate queues a redraw with the new value.
		final SliderLayout alpha = new SliderLayout(R.string.filteralpha, unit.filter.alpha, new Utils.IntRunnable() {
			@Override
			public void run(int value) {
				view.effect.alpha = value;
				view.postInvalidate();
			}
		});
		final SliderLayout red = new SliderLayout(R.string.filterred, unit.filter.red, new Utils.IntRunnable() {
			@Override
			public void run(int value) {
				view.effect.red = value;
				view.postInvalidate();
			}
		});
		final SliderLayout green = new SliderLayout(R.string.filtergreen, unit.filter.green, new Utils.IntRunnable() {
			@Override
			public void run(int value) {
				view.effect.green = value;
				view.postInvalidate();
			}
		});
		final SliderLayout blue = new SliderLayout(R.string.filterblue, unit.filter.blue, new Utils.IntRunnable() {
			@Override
			public void run(int value) {
				view.effect.blue = value;
				view.postInvalidate();
			}
		});
		
		frame.footer.setBackgroundColor(Skin.BG);
		frame.footer.setOrientation(LinearLayout.VERTICAL);
		frame.footer.setGravity(Gravity.CENTER);
		frame.footer.addView(new Line(context, Skin.COLOR_DARK));
		frame.footer.addView(new Blank(context, UpLayout.scale(15)));
		frame.footer.addView(alpha, params);
		frame.footer.addView(red, params);
		frame.footer.addView(green, params);
		frame.footer.addView(blue, params);
		frame.footer.addView(new Blank(context, UpLayout.scale(15)));
		
		//Confirm
		setConfirm(new Runnable() {
			// Dismisses first, then notifies; unit.filter already holds the edited values.
			@Override
			public void run() {
				dismiss();
				if (onChanged != null) onChanged.run();
			}
		});
				
		//Dismiss.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				unit.filter.update(savedFilter);
				dismiss();
			}
		});
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				System.gc();
			}
		});
		
	}
	
	/**
	 * Unlike Save as, this builds the bitmap on the calling thread before the worker starts. The
	 * temporary bitmap is recycled on both paths, and onReady runs on the UI thread only if the
	 * write succeeded.
	 */
	private void save(final Utils.StringRunnable onReady, final boolean dismiss) {
		final Bitmap rtn = getBitmap();
		Progress.show(context, context.getString(R.string.waiting));
    	new Thread() {
    		@Override
    		public void run() {
    			final String targetPath = Utils.getCacheDir(upLayout.user.id) + "/finger_effect_" + System.currentTimeMillis() + ".jpg";//NON-NLS
    			if (ImageViewer.saveBitmap(rtn, targetPath)) {
    				Progress.hide(context);
    				rtn.recycle();
    				if (dismiss) ImageFilter.this.dismiss();
	               	((Activity)context).runOnUiThread(new Runnable() {
	               		@Override
	               		public void run() {
	               			onReady.run(targetPath);
	               		}
	               	});
    			} else {
    				Progress.hide(context);
    				rtn.recycle();
					Alert.toast(upLayout.context, R.string.file_save_failed);
    			}
    		}
    	}.start();
	}
	
	/**
	 * Draws the original 1:1 onto a new ARGB_8888 bitmap of the same size, then paints the overlay
	 * over the whole area. For an 800x600 image, src and dst are both Rect(0,0,800,600), so
	 * nothing is scaled.
	 */
	private Bitmap getBitmap() {
		final Bitmap ori = unit.retrieve();
		final Bitmap rtn = Bitmap.createBitmap(ori.getWidth(), ori.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(rtn);
		final Rect r = new Rect(0,0,rtn.getWidth(),rtn.getHeight());
		canvas.drawBitmap(ori, r, r, null);
		unit.filter.draw(canvas, r);
		return rtn;
	}
	
	public static class Filter {
		public int alpha = 0;
		public int red = 0;
		public int green = 0;
		public int blue = 0;
		/**
		 * Nothing is drawn while alpha is 0, whatever the colour values. With alpha 50 and red
		 * 100, getColor gives 127 and 255, so a half-transparent red fills dst.
		 */
		public void draw(final Canvas canvas, final Rect dst) {
			if (alpha != 0) {
				final Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(getColor(alpha), getColor(red), getColor(green), getColor(blue)));
				canvas.drawRect(dst, paint);
			}
		}
		private int getColor(final int rate) {
			// Scales a percent to 0..255 and truncates toward zero: 50 gives 127.5, which becomes
			// 127.
			return (int)(255f * rate / 100f);
		}
		/**
		 * Copies all four fields; used both to take the snapshot and to restore it.
		 */
		public void update(final Filter filter) {
			this.alpha = filter.alpha;
			this.red = filter.red;
			this.green = filter.green;
			this.blue = filter.blue;
		}		
	}
	
	/**
	 * Fits the bitmap, centred, inside a 30-unit margin, and draws the overlay only over the image
	 * area, not over the whole view.
	 */
	public static class FilterView extends View {
		private final int padding = UpLayout.scale(30);
		final Filter effect;
		Bitmap bitmap = null;
		public FilterView(final Context context, final Bitmap bitmap, final Filter effect) {
			super(context);
			this.bitmap = bitmap;
			this.effect = effect;
		}
		@Override
		protected void onDraw(final Canvas canvas) {
			if (bitmap != null) {
				final int viewWidth = getWidth() - padding * 2;
				final int viewHeight = getHeight() - padding * 2;
				// The smaller of the two ratios keeps the aspect ratio. For an inner area of
				// 600x400 and a 1200x600 bitmap, scale = min(0.5, 0.667) = 0.5, giving a 600x300
				// image with t = 50 + padding and l = padding.
				float scale = Math.min((float) viewWidth / (float) bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
				int w = (int)(bitmap.getWidth() * scale);
				int h = (int)(bitmap.getHeight() * scale);
				final int t = (viewHeight - h) / 2 + padding;
				final int l = (viewWidth - w) / 2 + padding;
				final Rect src = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
				final Rect dst = new Rect(l,t,l+w, t+h);
				canvas.drawBitmap(bitmap, src, dst, null);
				effect.draw(canvas, dst);
			}
		}
	}
	
	/**
	 * Builds one row with a fixed-width 120-unit label on the left and a slider taking the
	 * remaining width through weight 1. currentWidth sets the slider's starting rate, and
	 * onWidthPicked receives each value the user picks.
	 */
	private class SliderLayout extends LinearLayout {
		public SliderLayout(final int title, final int currentWidth, final Utils.IntRunnable onWidthPicked) {
			super(context);
			int padding = UpLayout.scale(5);
			setPadding(padding * 4, padding, padding * 4, padding);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			
			final CnTextView textView = new CnTextView(context);
			textView.setBackgroundColor(Skin.COLORFUL);
			textView.setText(title);
			textView.setTextSize(14);
			textView.setTextColor(Color.WHITE);
			textView.setPadding(0, UpLayout.scale(8), 0, UpLayout.scale(8));
			textView.setGravity(Gravity.CENTER);

			final SliderView slider = new SliderView(context, Color.DKGRAY, onWidthPicked, null);
			slider.setRate(currentWidth);
			
			addView(textView, new LinearLayout.LayoutParams(UpLayout.scale(120), LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, padding, padding, 0));
			addView(slider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UpLayout.scale(50), 1));
		}
	}
}
