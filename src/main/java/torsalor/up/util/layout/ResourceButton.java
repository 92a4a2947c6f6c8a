/*
 * Image button that swaps between normal, pressed and disabled drawables and runs a click Runnable
 * when a press is released inside its bounds. The selected flag marks a live press: it is set on
 * down and cleared on cancel, on release, or when a move leaves the bounds. A press dragged out
 * therefore never clicks, even if it comes back.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;

public class ResourceButton extends ImageView {
	
	public static class ButtonResource {
		public final int normal;
		public final int pressed;
		public final int disabled;
		
		/**
		 * Reuses the normal image for the disabled state.
		 */
		public ButtonResource(int normal, int pressed) {
			this(normal, pressed, normal);
		}
		
		public ButtonResource(int normal, int pressed, int disabled) {
			this.normal = normal;
			this.pressed = pressed;
			this.disabled = disabled;
		}
	}
	
	public static class ConfirmButton extends ResourceButton {
		public ConfirmButton(Context context, Runnable onClickRunnable) {
			super(context, new ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), onClickRunnable);
		}
	}
	
	private Runnable runnable = null;
	private ButtonResource br;
	
	public ResourceButton(Context context, ButtonResource brs, final Runnable onClickRunnable) {
		super(context);
		br = brs;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setImageResource(br.normal);
		runnable = onClickRunnable;
		this.setClickable(true);
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v.isEnabled()) {
					int action = event.getAction();
					float x = event.getX();
					float y = event.getY();
					if (action == MotionEvent.ACTION_DOWN) {
						setImageResource(br.pressed);
						setSelected(true);
					} else if (action == MotionEvent.ACTION_UP) {
						if (isSelected()) {
							setImageResource(br.normal);
							setSelected(false);
							// The click fires only for an up strictly inside the view, plays the
							// click sound, and needs a runnable to be set.
							if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
								if (runnable != null) {
									playSoundEffect(SoundEffectConstants.CLICK);
									runnable.run();
								}
							}
						}
					} else if (action == MotionEvent.ACTION_MOVE) {
						if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
							setImageResource(br.normal);
							setSelected(false);
						}
					} else if (action == MotionEvent.ACTION_CANCEL) {
						setImageResource(br.normal);
						setSelected(false);
					}
					// Returning false lets the view's own touch handling continue after the image
					// swap.
					return false;
				}
				// A disabled button consumes the touch
				return true;
			}
		});
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		// Keeps the shown image in step with the enabled flag.
		setImageResource(enable ? br.normal : br.disabled);
	}
	
	/**
	 * Shows the new normal image whatever the enabled state; the selected flag is left as it is.
	 */
	public void setButtonResource(ButtonResource br) {
		this.br = br;
		this.setImageResource(br.normal);
	}
	
	public void setClickRunnable(final Runnable onClickRunnable) {
		runnable = onClickRunnable;
	}
	
}
