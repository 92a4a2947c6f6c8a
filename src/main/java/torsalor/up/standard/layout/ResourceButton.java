/*
 * An image button that swaps among a normal, pressed and disabled drawable held in a
 * ButtonResource and runs a click Runnable when a touch is lifted inside its bounds. The touch
 * listener tracks a press with the view's selected flag. Touch down selects it and shows the
 * pressed image. Moving outside or a cancel clears it. A lift clears it and fires the click only
 * if the flag was still set. ConfirmButton is a preset that uses the confirm drawables.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;

public class ResourceButton extends ImageView {
	
	/**
	 * Click action, read again at each lift, so a change through setClickRunnable takes effect on
	 * the next click.
	 */
	private Runnable runnable = null;
	
	private ButtonResource br;
    public ResourceButton(Context context, ButtonResource br, final Runnable clickRunnable) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setImageResource(br.normal);
        this.br = br;
        runnable = clickRunnable;
        setClickable(true);
        setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// a disabled button consumes the touch
				if (!v.isEnabled()) return true;
				// Reads the field at each event, so a set swapped in by setButtonResource applies
				// from the next touch.
				ButtonResource br = ResourceButton.this.br;
				int action = event.getAction();
				float x = event.getX();
				float y = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					setImageResource(br.pressed);
					setSelected(true);
				} else if (action == MotionEvent.ACTION_UP) {
					// The selected flag marks a press that never left the view; a drag out clears
					// it, so lifting later does not click.
					if (isSelected()) {
						setImageResource(br.normal);
						setSelected(false);
						// Clicks only if the lift lies strictly inside the bounds, e.g. x = 0 on
						// the left edge does not count.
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
				// Returning false leaves the event to the view's own handling as well.
				return false;
			}
		});
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	// The two-argument ButtonResource uses the normal drawable as the disabled one, so the
    	// image then stays unchanged.
    	setImageResource(enabled ? br.normal : br.disabled);
    }
    
    public void setButtonResource(ButtonResource br) {
    	this.br = br;
    	setImageResource(br.normal);
    }
    
    public void setClickRunnable(Runnable clickRunnable) {
    	runnable = clickRunnable;
    }
    
    public static class ButtonResource {
    	public final int normal;
    	public final int pressed;
    	public final int disabled;
    	public ButtonResource(int normal, int pressed) {
    		// Without a disabled image the normal one is reused.
    		this(normal, pressed, normal);
    	}
    	public ButtonResource(int normal, int pressed, int disabled) {
    		this.normal = normal;
    		this.pressed = pressed;
    		this.disabled = disabled;
    	}
    }
    
    public static class ConfirmButton extends ResourceButton {
    	public ConfirmButton(Context context, Runnable runnable) {
			super(context, new ButtonResource(
    				R.drawable.button_confirm,
    				R.drawable.button_confirm_pressed
    		), runnable);
		}
    }
    
}
