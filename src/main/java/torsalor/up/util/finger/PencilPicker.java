/*
 * Shows a bottom-anchored panel dialog where the user picks a stroke width by dragging along a
 * slider and a color from a color grid. The constructor builds the layout, shows the dialog itself
 * and only then adjusts the window, so a caller only has to construct it. A color tapped in the
 * grid is drawn into the slider's bar at once and then forwarded to onColorPicked. The slider
 * reports a width to onWidthPicked only when a drag ends.
 */
package torsalor.up.util.finger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.Blank;

public class PencilPicker extends Dialog {

	public PencilPicker(Context context, int currentWidth, int currentColor, final Utils.IntRunnable onWidthPicked, final Utils.IntRunnable onColorPicked) {
		super(context, android.R.style.Theme_Panel);
		final int padding = UpLayout.scale(30);
		LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		mLinearLayout.setPadding(padding, padding, padding, padding);
		final SliderView slider = new SliderView(context, onWidthPicked);
		slider.setColor(currentColor);
		slider.setWidth(currentWidth);
		final ColorPicker.ColorGrid grid = new ColorPicker.ColorGrid(context, new Utils.IntRunnable() {
			@Override
			public void run(int input) {
				slider.setColor(input);
				// onColorPicked may be null; the slider preview is updated either way.
				if (onColorPicked != null) onColorPicked.run(input);
			}
		});
		// The row height fits the handle at its largest: with width clamped to max, the handle
		// radius is max + padding / 2, so its diameter is at most max * 2 + padding.
		mLinearLayout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) slider.max * 2 + slider.padding));
		mLinearLayout.addView(new Blank(context, padding));
		mLinearLayout.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		final Window w = this.getWindow();
		// Android accepts window feature requests only before content is added, so this call must
		// stay ahead of setContentView.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(mLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.show();
		// Applied after show(), on the window the dialog is already using; this widens it to the
		// full screen width and pins it to the bottom edge.
		final WindowManager.LayoutParams attr = w.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_InputMethod;
		attr.width = WindowManager.LayoutParams.FILL_PARENT;
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.gravity = Gravity.BOTTOM;
		w.setAttributes(attr);
	}

	public static class SliderView extends View {

		private final int padding = UpLayout.scale(10);
		private final float max = UpLayout.scale(40);
		private final float min = UpLayout.scale(1);

		private int color = Color.WHITE;
		private float width = UpLayout.scale(10);

		private final Utils.IntRunnable onPicked;
		private final Paint paint;

		public SliderView(Context context, Utils.IntRunnable onPicked) {
			super(context);
			this.onPicked = onPicked;
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			this.setClickable(true);
		}

		public void setColor(int color) {
			this.color = color;
			this.postInvalidate();
		}

		/**
		 * Clamps into [min, max]; a current width of 0, for example, is shown and later reported
		 * as min.
		 */
		public void setWidth(int width) {
			this.width = width;
			if (this.width < this.min) this.width = this.min;
			if (this.width > this.max) this.width = this.max;
			this.postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The bar is a full-width strip whose thickness equals the current width, centered on
			// the view's vertical middle, with a white round handle drawn over it.
			final int h0 = this.getHeight() / 2;
			final int t0 = (int) (h0 - width / 2);
			final int t1 = (int) (h0 + width / 2);
			paint.setColor(this.color);
			canvas.drawRect(new Rect(0, t0, this.getWidth(), t1), paint);
			// Inverse of the touch mapping, so the handle sits under the finger. Example with min
			// = 1, max - min = 39 and width 20 on a 390 px view: x0 = 190.
			final int x0 = Math.round(this.getWidth() * (width - min) / (max - min));
			final float r = width + padding / 2;
			paint.setColor(Color.WHITE);
			canvas.drawOval(new RectF(x0 - r, h0 - r, x0 + r, h0 + r), paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Touches outside the view's horizontal span are still consumed but leave the
				// width unchanged.
				if (x < 0) return true;
				if (x > this.getWidth()) return true;
				// Maps x in [0, view width] to a width in [min, max]. Example: min = 1, max - min =
				// 39 and x at half the width gives 1 + round(19.5) = 21.
				width = min + Math.round((max - min) * x / this.getWidth());
				this.postInvalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The width goes out once per gesture, when the finger lifts or the gesture is
				// cancelled, never during the drag.
				if (onPicked != null) onPicked.run((int) width);
				break;
			}
			// Returning true, also for ACTION_DOWN, is what keeps the MOVE and UP events of the
			// same gesture coming to this view.
			return true;
		}
	}
}
