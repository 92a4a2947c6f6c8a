/*
 * A LinearLayout frame around a non-clickable ImageButton icon, making the whole frame one button.
 * Its touch listener sets pressedColor as the background on down. On up, cancel or a drag out, it
 * restores the background to Skin.LINE when the frame is selected and to normalColor otherwise. An
 * up inside the bounds after a down runs the click runnable. An optional sign bitmap is drawn over
 * the children at the top-right corner, inset by sign_padding.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class ImageFrameButton extends LinearLayout{
	
	/**
	 * Both colours are read on each touch, so later changes take effect at the next press or
	 * reset.
	 */
	public int normalColor = Color.TRANSPARENT;
	public int pressedColor = Color.DKGRAY;
	private int sign = -1;
	public int sign_size = UpLayout.scale(24);
	public int sign_padding = UpLayout.scale(10);
	public final ImageButton icon;
	private final Paint paint;
	/**
	 * Non-null while a press that began on this frame has not left its bounds.
	 */
	private PointF touchDown = null;
	private Runnable clickRunnable = null;
	
	public ImageFrameButton(Context context, int resid, Runnable clickRunnable) {
		super(context);
		this.clickRunnable = clickRunnable;
		paint = new Paint();
		paint.setColor(Skin.LINE);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		// The icon gets no click runnable, so its own touch handling falls back to plain ImageView
		// behaviour and the frame's listener handles presses.
		icon = new ImageButton(context, Drawables.getDrawable(context, resid), null);
		icon.setClickable(false);
		icon.setOnTouchListener(null);
		this.setBackgroundColor(normalColor);
		int padding = UpLayout.scale(5);
		this.setPadding(padding, padding, padding, padding);
		this.addView(icon, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setClickable(true);
		this.setOnTouchListener(new OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				float x = event.getX();
				float y = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					ImageFrameButton.this.setBackgroundColor(pressedColor);
					ImageFrameButton.this.touchDown = new PointF(x, y);
				} else if (action == MotionEvent.ACTION_UP) {
					// The background is reset before the bounds check, so every up restores it.
					ImageFrameButton.this.setBackgroundColor(ImageFrameButton.this.isSelected() ? Skin.LINE : normalColor);
					// A click needs a recorded down and a release strictly inside the frame.
					if ((touchDown != null) && (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight())) {
						if (clickRunnable != null) {
							playSoundEffect(SoundEffectConstants.CLICK);
							clickRunnable.run();
						}
						touchDown = null;
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						ImageFrameButton.this.setBackgroundColor(ImageFrameButton.this.isSelected() ? Skin.LINE : normalColor);
						// Only a down sets touchDown again, so moving back inside does not revive
						// the press.
						touchDown = null;
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					ImageFrameButton.this.setBackgroundColor(ImageFrameButton.this.isSelected() ? Skin.LINE : normalColor);
					ImageFrameButton.this.touchDown = null;
				}
				// Returning false lets the layout's own touch handling run as well; because the
				// frame is clickable, that handling takes the gesture, so later events still reach
				// this listener.
				return false;
			}
		});
	}
	
	public void setClickRunnable(Runnable onClick) {
		this.clickRunnable = onClick;
	}
	
	@Override public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Selection uses the same Skin.LINE colour that the touch handler restores.
		this.setBackgroundColor(selected ? Skin.LINE : normalColor);
	}
	
	public void setSign() {
		setSign(R.drawable.sign_new);
	}

	public void setSign(int sign) {
		this.sign = sign;
		this.postInvalidate();
	}
	
	public void clearSign() {
		sign = -1;
		this.postInvalidate();
	}
	
	@Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing after the children puts the sign on top of the icon. It is decoded from
        // resources on every draw.
        if (sign > 0) {
			Bitmap s = BitmapFactory.decodeResource(this.getContext().getResources(), sign);
			if (s != null) {
				Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
				// With width 200, padding 10 and size 24, the sign spans x 166 to 190 and y 10 to
				// 34.
				Rect dst = new Rect(this.getWidth() - sign_padding - sign_size, sign_padding, this.getWidth() - sign_padding, sign_padding + sign_size);
				canvas.drawBitmap(s, src, dst, null);
			}
		}
	}

}
