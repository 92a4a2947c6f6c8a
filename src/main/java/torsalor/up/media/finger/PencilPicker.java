/*
 * Shows a panel dialog at the bottom of the screen for choosing a pen stroke width and color. A
 * SliderView on top previews the stroke as a horizontal bar with a white round thumb, and reports
 * the width through onWidthPicked when a touch ends. A ColorPicker.ColorGrid below recolors the
 * slider's bar and forwards each color to onColorPicked. The dialog shows itself from its
 * constructor, so creating it is all a caller needs to do.
 */
package torsalor.up.media.finger;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;

public class PencilPicker extends Dialog {
	public PencilPicker(Context context, int currentWidth, int currentColor, Storage.IntRunnable onWidthPicked, Storage.IntRunnable onColorPicked) {
		super(context, android.R.style.Theme_Panel);
		final int padding = Noza.scale(30);
		final LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		mLinearLayout.setPadding(padding, padding, padding, padding);
		final SliderView slider = new SliderView(context, onWidthPicked);
		slider.setColor(currentColor);
		slider.setWidth(currentWidth);
		final ColorPicker.ColorGrid grid = new ColorPicker.ColorGrid(context, new Storage.IntRunnable() {
			public void run(int color) {
				slider.setColor(color);
				if (onColorPicked != null) onColorPicked.run(color);
			}
		});
		// The height fits the largest thumb: its radius peaks at max + padding / 2, so its
		// diameter is max * 2 + padding.
		mLinearLayout.addView(slider, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) SliderView.max * 2 + SliderView.padding));
		mLinearLayout.addView(new Blank(context, padding));
		mLinearLayout.addView(grid, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		final Window window = getWindow();
		// requestFeature has to run before setContentView, which is why the title is dropped
		// first.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(mLinearLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		show();
		// Window attributes are changed after show() to dock the panel at full width along the
		// bottom, with the input-method slide animation.
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_InputMethod;
		attr.width = LayoutParams.FILL_PARENT;
		attr.height = LayoutParams.WRAP_CONTENT;
		attr.gravity = Gravity.BOTTOM;
		window.setAttributes(attr);
	}

	public static class SliderView extends View {
		public static int padding = Noza.scale(10);
		private final Storage.IntRunnable onPicked;
		private final Paint paint;
		private int color = Color.WHITE;
		/**
		 * Stroke widths stay within min to max: setWidth clamps into that range, and the touch
		 * mapping cannot leave it.
		 */
		public static final float max = Noza.scale(40), min = Noza.scale(1);
		private float width = Noza.scale(10);

		public SliderView(Context context, Storage.IntRunnable onPicked) {
			super(context);
			this.onPicked = onPicked;
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			setClickable(true);
		}

		public void setColor(int color) {
			this.color = color;
			postInvalidate();
		}

		/**
		 * Out-of-range values are clamped, so a width above max is stored as max and one below min
		 * as min.
		 */
		public void setWidth(int width) {
			this.width = width;
			if (this.width < min) this.width = min;
			if (this.width > max) this.width = max;
			postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int centerY = getHeight() / 2;
			final int top = (int) (centerY - width / 2);
			final int bottom = (int) (centerY + width / 2);
			paint.setColor(color);
			canvas.drawRect(new Rect(0, top, getWidth(), bottom), paint);
			// This is the inverse of the touch mapping in onTouchEvent. For example, with a view
			// 390 wide, min of 1 and max - min of 39, a width of 10 puts the thumb at x = 90.
			final int centerX = Math.round(getWidth() * (width - min) / (max - min));
			// The thumb is always larger than the bar: with a width of 10 and padding of 10, its
			// radius is 15.
			final float radius = width + padding / 2;
			paint.setColor(Color.WHITE);
			canvas.drawOval(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final float x = event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Map the touch position across the view width to a stroke width
				if (x < 0 || x > getWidth()) break;
				// Touch x from 0 to getWidth() maps onto min to max, with the offset rounded.
				width = min + Math.round((max - min) * x / getWidth());
				postInvalidate();
				break;
			// On release or cancel, the last width is reported, cast to int. A touch outside the
			// view's x range leaves the previous width in place.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (onPicked != null) onPicked.run((int) width);
				break;
			}
			// Returning true for every action keeps the later MOVE and UP events of the gesture
			// coming to this view.
			return true;
		}
	}
}
