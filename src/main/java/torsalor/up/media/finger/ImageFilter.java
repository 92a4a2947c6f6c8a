/*
 * Tints an ImageUnit's bitmap with a translucent colour overlay, set by four sliders for alpha,
 * red, green and blue. FilterView draws the bitmap fitted inside its padding and paints
 * unit.filter over the drawn area; the sliders write straight into that same Filter object and ask
 * for a redraw. A copy of the filter taken when the dialog opens is written back if it is left
 * through its dismiss runnable, while confirm keeps the edits and calls onChanged. Preview and
 * save-as use getBitmap, which renders a new bitmap with the overlay baked in.
 */
package torsalor.up.media.finger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Dropdown.Command;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.Storage.IntRunnable;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.SliderView;

public class ImageFilter extends UpDialog {

	/**
	 * Overlay colour kept as four rates, each converted to a 0 to 255 channel by getColor when
	 * drawing.
	 */
	public static class Filter {
		public int alpha = 0;
		public int red = 0;
		public int green = 0;
		public int blue = 0;
		
		public Filter() { }
		
		/**
		 * Fills dst with the overlay colour. With alpha 0 nothing is drawn, since a fully
		 * transparent fill would not show.
		 */
		public void draw(Canvas canvas, Rect dst) {
			if (alpha != 0) {
				final Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Style.FILL);
				paint.setColor(Color.argb(getColor(alpha), getColor(red), getColor(green), getColor(blue)));
				canvas.drawRect(dst, paint);
			}
		}
		
		/**
		 * Scales a rate so that 100 gives 255; for example, 50 gives 127.5, which truncates to
		 * 127. Values are not clamped here.
		 */
		private int getColor(int rate) { return (int) (((float) 255) * rate / 100); }
		
		/**
		 * Copies all four channels. Used both to take the snapshot and to restore it.
		 */
		public void update(Filter filter) {
			this.alpha = filter.alpha;
			this.red = filter.red;
			this.green = filter.green;
			this.blue = filter.blue;
		}
	}
	
	/**
	 * Draws a bitmap scaled to fit the padded area and centred in it, then paints the filter over
	 * exactly the bitmap's rectangle.
	 */
	public static class FilterView extends View {
		
		/**
		 * Static, so it is shared by every FilterView.
		 */
		public static int padding = Noza.scale(30);
		
		Bitmap bitmap = null;
		/**
		 * Same object as the unit's filter, so slider edits show up here and in getBitmap.
		 */
		final Filter effect;
		
		public FilterView(Context context, Bitmap bitmap, Filter effect) {
			super(context);
			this.bitmap = bitmap;
			this.effect = effect;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null) return;
			
			// Fit-centre example: a 660x1060 view with padding 30 leaves 600x1000. A 1200x800
			// bitmap gives ratios 0.5 and 1.25, so the ratio is 0.5 and the size 600x400, with top
			// (1000-400)/2+30 = 330 and left 30.
			final int viewWidth = getWidth() - padding * 2;
			final int viewHeight = getHeight() - padding * 2;
			final float ratio = Math.min(
					((float) viewWidth) / bitmap.getWidth(), 
					((float) viewHeight) / bitmap.getHeight());
			final int w = (int) (bitmap.getWidth() * ratio);
			final int h = (int) (bitmap.getHeight() * ratio);
			final int t = (viewHeight - h) / 2 + padding;
			final int l = (viewWidth - w) / 2 + padding;
			final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final Rect dst = new Rect(l, t, l + w, t + h);
			canvas.drawBitmap(bitmap, src, dst, null);
			// Overlay is drawn after the bitmap and limited to dst, so the padding margin stays
			// untinted.
			effect.draw(canvas, dst);
		}
		
	}
	
	final ImageUnit unit;
	/**
	 * Filter values as they were when the dialog opened; the dismiss runnable restores them.
	 */
	final Filter savedFilter;
	final Runnable onChanged;
	final FilterView view;
	
	/**
	 * One row: a fixed-width label, then a slider taking the remaining width. currentWidth sets
	 * the slider's starting rate, and onWidthPicked receives each new value.
	 */
	private class SliderLayout extends LinearLayout {
		public SliderLayout(int title, int currentWidth, IntRunnable onWidthPicked) {
			super(context);
			final int padding = Noza.scale(5);
			this.setPadding(padding * 4, padding, padding * 4, padding);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			
			final CnTextView textView = new CnTextView(context);
			textView.setBackgroundColor(Skin.COLORFUL);
			textView.setText(title);
			textView.setTextSize(14);
			textView.setTextColor(Color.WHITE);
			textView.setPadding(0, Noza.scale(8), 0, Noza.scale(8));
			textView.setGravity(Gravity.CENTER);
			
			final SliderView slider = new SliderView(context, Color.DKGRAY, onWidthPicked, null);
			slider.setRate(currentWidth);
			
			this.addView(textView, new LinearLayout.LayoutParams(
					Noza.scale(120), LayoutParams.WRAP_CONTENT));
			this.addView(new Blank(context, padding, padding, 0));
			this.addView(slider, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, Noza.scale(50), 1));
		}
	}
	
	public ImageFilter(final NozaLayout upLayout, ImageUnit unit, final Runnable onChanged) {
		super(upLayout, false);
		frame.title.setText(R.string.imageeffect);
		this.frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Command> commands = new ArrayList<Command>();
				commands.add(new Command(R.drawable.web_search,
						context.getString(R.string.preview), new Runnable() {
							@Override
							public void run() {
								ImageFilter.this.save(new StringRunnable() {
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
						final String defaultName = new StringBuilder(
								"finger_effect_").append(
								System.currentTimeMillis()).append(".jpg").toString();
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
										// Rendered on the worker when saving, so it reflects the
										// slider values at that moment. It is recycled after
										// writing whether or not the write succeeds, since
										// getBitmap returns a new bitmap each call.
										final Bitmap rtn = getBitmap();
										final boolean saved = ImageViewer.saveBitmap(rtn, targetPath);
										rtn.recycle();
										if (saved) {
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
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		this.unit = unit;
		// Snapshot taken before the sliders exist, so it holds the filter as it was when the
		// dialog opened.
		this.savedFilter = new Filter();
		this.savedFilter.update(unit.filter);
		this.onChanged = onChanged;
		// FilterView gets unit.filter itself rather than a copy, so edits show immediately.
		this.view = new FilterView(context, unit.retrieve(), unit.filter);
		this.frame.content.setBackgroundColor(Skin.BG);
		this.frame.content.addView(this.view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Each slider starts at its channel's current value. It writes each new value into the
		// shared filter, and postInvalidate asks for a redraw.
		final SliderLayout alpha = new SliderLayout(R.string.filteralpha, 
				unit.filter.alpha, new IntRunnable() {
			public void run(int color) {
				view.effect.alpha = color;
				view.postInvalidate();
			}
		});
		final SliderLayout red = new SliderLayout(R.string.filterred, 
				unit.filter.red, new IntRunnable() {
			public void run(int color) {
				view.effect.red = color;
				view.postInvalidate();
			}
		});
		final SliderLayout green = new SliderLayout(R.string.filtergreen, 
				unit.filter.green, new IntRunnable() {
			public void run(int color) {
				view.effect.green = color;
				view.postInvalidate();
			}
		});
		final SliderLayout blue = new SliderLayout(R.string.filterblue, 
				unit.filter.blue, new IntRunnable() {
			public void run(int color) {
				view.effect.blue = color;
				view.postInvalidate();
			}
		});
		
		this.frame.footer.setBackgroundColor(Skin.BG);
		this.frame.footer.setOrientation(LinearLayout.VERTICAL);
		this.frame.footer.setGravity(Gravity.CENTER);
		this.frame.footer.addView(new Line(context, Skin.COLOR_DARK));
		this.frame.footer.addView(new Blank(context, Noza.scale(15)));
		this.frame.footer.addView(alpha, params);
		this.frame.footer.addView(red, params);
		this.frame.footer.addView(green, params);
		this.frame.footer.addView(blue, params);
		this.frame.footer.addView(new Blank(context, Noza.scale(15)));
		
		// Confirm leaves the edited filter on the unit and then runs the caller's onChanged.
		this.setConfirm(new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (onChanged != null) onChanged.run();
			}
		});
		// Leaving through the dismiss runnable copies the snapshot back into the unit's filter,
		// undoing the slider edits.
		this.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				ImageFilter.this.unit.filter.update(savedFilter);
				dismiss();
			}
		});
		MobclickAgent.onEvent(this.getContext(), "feature_fingerdrawing_imagefilter");
		// Requests a garbage collection once the dialog closes.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) { System.gc(); }
		});
	}
	
	/**
	 * Writes the filtered image as a timestamped JPG in the user's cache directory on a worker
	 * thread. The rendered bitmap is recycled whether or not the write succeeds. On success the
	 * dialog optionally dismisses and the path is posted to onReady on the UI thread; on failure a
	 * toast is shown.
	 */
	private void save(final StringRunnable onReady, final boolean dismiss) {
		// Rendered on the calling thread before the worker starts.
		final Bitmap rtn = getBitmap();
		Progress.show(context, context.getString(R.string.waiting));
		new Thread() {
			@Override
			public void run() {
				final String targetPath = new StringBuilder(String.valueOf(Storage.getCacheDir(upLayout.user.id))).append(
						"/finger_effect_").append(System.currentTimeMillis()).append(".jpg").toString();
				if (ImageViewer.saveBitmap(rtn, targetPath)) {
					Progress.hide(context);
					rtn.recycle();
					if (dismiss) dismiss();
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() { onReady.run(targetPath); }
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
	 * Builds a new ARGB_8888 bitmap the size of the unit's image, copies the image unscaled, then
	 * paints the current filter over the whole area. The caller owns and recycles the result.
	 */
	private Bitmap getBitmap() {
		final Bitmap ori = this.unit.retrieve();
		final Bitmap rtn = Bitmap.createBitmap(
				ori.getWidth(), ori.getHeight(), Config.ARGB_8888);
		final Canvas canvas = new Canvas(rtn);
		final Rect r = new Rect(0, 0, rtn.getWidth(), rtn.getHeight());
		canvas.drawBitmap(ori, r, r, null);
		unit.filter.draw(canvas, r);
		return rtn;
	}
}
