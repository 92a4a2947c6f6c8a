/*
 * Shows any view inside a bordered, centred panel dialog, optionally followed by a confirm/cancel
 * row, and keeps at most one such dialog open through a static reference. The static show and hide
 * methods post work to the UI thread of the Activity that owns the view or context. There they
 * dismiss any current dialog, and show then builds a new one whose constructor displays itself.
 * The dismiss listener clears the static reference only while it still points at the dialog being
 * dismissed, so a replaced dialog closing late does not drop its successor.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.Skin;
import torsalor.up.standard.layout.Blank;

public class Custom extends Dialog {
    
    /**
     * The dialog currently on screen, or null once it has been dismissed or hidden.
     */
    private static Custom custom = null;
	
    public static void show(View view) {
    	show(view, null, false);
    }
    /**
     * The view's context must be an Activity, or the cast throws ClassCastException. With a null
     * confirmRunnable only the view is shown, and cancelButton has no effect.
     */
    public static void show(final View view, final Runnable confirmRunnable, final boolean cancelButton) {
    	((Activity)view.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (custom != null) {
					custom.dismiss();
					custom = null;
				}
				new Custom(view, confirmRunnable, cancelButton);
			}
    	});
    }
    public static void hide(Context context) {
    	((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (custom != null) {
					custom.dismiss();
					custom = null;
				}
			}
    	});
    }
    
	private Custom(View view, final Runnable confirmRunnable, final boolean cancelButton) {
		super(view.getContext(), android.R.style.Theme_Panel);
	    VerticalBorderLayout layout = new VerticalBorderLayout(view.getContext());
	    layout.addView(view);
	    
    	// The padding, spacer and YesNo row appear only for a confirm dialog. Each button
    	// dismisses the dialog first, and the confirm button then runs the callback.
    	if (confirmRunnable != null) {
        	final int padding = Noza.scale(20);
        	layout.setPadding(padding, padding, padding, padding);
        	layout.addView(new Blank(view.getContext(), padding));
        	layout.addView(new Prompt.YesNo(view.getContext(), new Runnable(){
				@Override
				public void run() {
					Custom.this.dismiss();
					confirmRunnable.run();
				}
        	}, new Runnable(){
				@Override
				public void run() {
					Custom.this.dismiss();
				}
        	}, cancelButton));
    	}
	    
	    custom = this;
	    this.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (custom == Custom.this) {
					custom = null;
				}
			}
	    });
	    final Window window = getWindow();
		// Window features must be requested before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
	    this.setCancelable(true);
	    this.setCanceledOnTouchOutside(true);
	    this.setContentView(layout);
	    this.show();
	    // Attributes are applied after show(). The width is the screen width less
	    // Prompt.DIALOG_WIDTH_MINUS: on a 720 px screen with that constant at 80, the dialog is
	    // 640 px wide.
	    WindowManager.LayoutParams attr = window.getAttributes();
	    attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
	    attr.windowAnimations = android.R.style.Animation_Dialog;
	    attr.gravity = Gravity.CENTER;
	    attr.width = Noza.screenWidth - Prompt.DIALOG_WIDTH_MINUS;
	    attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    window.setAttributes(attr);
	}
	
	/**
	 * Vertical LinearLayout that paints a one-pixel Skin.BLOCK_LINE frame over its Skin.BLOCK_BG
	 * background and stretches each child added through addView(View) to full width.
	 */
	public static class VerticalBorderLayout extends LinearLayout {
		final Paint paint;
		public VerticalBorderLayout(Context context) {
			super(context);
			this.setOrientation(VERTICAL);
			this.setBackgroundColor(Skin.BLOCK_BG);
			paint = new Paint();
			paint.setColor(Skin.BLOCK_LINE);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.STROKE);
		}
		@Override
		public void addView(View view) {
			super.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		@Override
		protected void onDraw(Canvas canvas) {
			final int w = canvas.getWidth();
			final int h = canvas.getHeight();
			canvas.drawLine(0, 0, w, 0, paint);
			canvas.drawLine(0, 0, 0, h, paint);
			// The right and bottom edges use w - 1 and h - 1 so the one-pixel lines fall on the
			// last column and row inside the canvas.
			canvas.drawLine(w - 1, h - 1, w - 1, 0, paint);
			canvas.drawLine(w - 1, h - 1, 0, h - 1, paint);
			super.onDraw(canvas);
		}
	}
}
