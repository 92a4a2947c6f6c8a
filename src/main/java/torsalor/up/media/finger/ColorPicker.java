/*
 * Shows a dialog of color swatches built from the colors table and reports the color under the
 * user's finger to an IntRunnable. ColorPicker stacks a black full-width panel, a padded container
 * and a ColorGrid. ColorGrid builds one row of fixed-size ColorCell views per table row and turns
 * touch coordinates back into table indices. The chosen color arrives as a parsed int, repeatedly
 * while the finger moves, and nothing here dismisses the dialog after a pick.
 */
package torsalor.up.media.finger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.Storage.IntRunnable;

public class ColorPicker extends Dialog {
	
	/**
	 * Row-major: ColorGrid draws each inner array as one horizontal row and reads it back as
	 * colors[row][column], so the touch mapping matches the drawn cells only while every row has
	 * the same length.
	 */
	public static final String[][] colors = new String[][] {
		{"#312F9D", "#0000FF", "#0066FF", "#00999A", "#009CD1", "#7ECEFF", "#00FFFF", "#B4FDFF"},
		{"#003168", "#006400", "#439A00", "#009864", "#00FF00", "#00CC5D", "#4CFE53", "#00FF9C"},
		{"#006E69", "#636727", "#CFCD00", "#B4FF57", "#FF9900", "#FFCD99", "#FFFF00", "#FEFF94"},
		{"#752F00", "#AF0132", "#B13100", "#960000", "#C1001D", "#FF0000", "#FF2E00", "#FF0069"},
		{"#780068", "#7000D4", "#B32FFF", "#B4009D", "#FF00FF", "#FF66FF", "#FF679D", "#FFCDFF"},
		{"#000000", "#333333", "#666666", "#888888", "#aaaaaa", "#cccccc", "#e7e7e7", "#ffffff"}
	};
	
	public ColorPicker(final Context context, final IntRunnable callback) {
	    super(context, android.R.style.Theme_Panel);
	    LinearLayout mLinearLayout = new LinearLayout(context);
	    mLinearLayout.setBackgroundColor(Color.BLACK);
	    mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		LinearLayout container = new LinearLayout(context);
	    container.setBackgroundColor(Color.TRANSPARENT);
	    container.setGravity(Gravity.CENTER);
	    int padding = Noza.scale(30.0F);
	    container.setPadding(padding, padding, padding, padding);
		// Forwards each picked color and skips a null callback.
		ColorGrid grid = new ColorGrid(context, new IntRunnable(){
			@Override
			public void run(int code) {
				if (callback != null) callback.run(code);
			}
		});
		container.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLinearLayout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		final Window window = getWindow();
		// Must come before setContentView, because Android rejects feature requests once content
		// has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
	    setCancelable(true);
	    setCanceledOnTouchOutside(true);
	    setContentView(mLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    // The window attributes change after show(), making the panel full width, pinned to the
	    // bottom and animated like an input method.
	    show();
	    android.view.WindowManager.LayoutParams attr = window.getAttributes();
	    attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
	    attr.windowAnimations = android.R.style.Animation_InputMethod;
		attr.width = LinearLayout.LayoutParams.MATCH_PARENT;
		attr.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		attr.gravity = Gravity.BOTTOM;
	    window.setAttributes(attr);
	}
	
	public static class ColorCell extends View {
		private final Paint mPaint = new Paint();
		public ColorCell(Context context, String color) {
			this(context, Color.parseColor(color));
		}
		public ColorCell(Context context, int color) {
			super(context);
			mPaint.setColor(color);
		}
	    protected void onDraw(Canvas canvas) {
	        // Insets the swatch by 5 pixels on each side, which leaves a 10-pixel gap between
	        // neighbouring SIZE-by-SIZE cells.
	        canvas.drawRoundRect(new RectF(5, 5, this.getWidth() - 5, this.getHeight() - 5), 10, 10, mPaint);
	    }
	};
	
	public static class ColorGrid extends FrameLayout {
		public ColorGrid(final Context context, final IntRunnable callback) {
			super(context);
			final LinearLayout table = new LinearLayout(context);
			table.setBackgroundColor(Color.TRANSPARENT);
			table.setOrientation(LinearLayout.VERTICAL);
			table.setGravity(Gravity.CENTER_HORIZONTAL);
			for (int i = 0; i < colors.length; i++) {
				LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				for (int j = 0; j < colors[i].length; j++) {
					row.addView(new ColorCell(context, colors[i][j]), new LinearLayout.LayoutParams(SIZE, SIZE));
				}
				table.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			table.setClickable(true);
			table.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						// DOWN and MOVE both report a color, so dragging across the grid updates
						// the choice continuously.
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_DOWN:
							if (callback != null) {
								int x = (int)event.getX();
								if (x < 0) x = 0;
								if (x > v.getWidth()) x = v.getWidth();
								int y = (int)event.getY();
								if (y < 0) y = 0;
								if (y > v.getHeight()) y = v.getHeight();
								// Map the touch position to a cell of the color table
								x = x / SIZE;
								// For example, if SIZE were 48, a touch at (100, 50) gives column
								// 2 and row 1, which selects colors[1][2].
								y = y / SIZE;
								// A position at or past the right or bottom edge of the last cell
								// gives an index outside the table; the exception is swallowed and
								// no color is reported for that event.
								try {
									callback.run(Color.parseColor(colors[y][x]));
								} catch (Exception e) {}
							}
							break;
						case MotionEvent.ACTION_UP:
							// The click sounds once per lift, not once per reported color.
							table.playSoundEffect(SoundEffectConstants.CLICK);
							break;
					}
					// Returning true for every event keeps this view as the touch target, so MOVE
					// and UP keep arriving after DOWN.
					return true;
				}
			});
			addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		/**
		 * Cell side in pixels; the touch mapping divides by this same value, which keeps the drawn
		 * cells and the hit-testing aligned.
		 */
		public static int SIZE = Noza.scale(48.0F);
	};

}
