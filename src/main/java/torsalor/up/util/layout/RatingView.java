/*
 * Shows a 0–5 rating as a row of five star images. In editable mode, touching or dragging maps the
 * horizontal position to a rating, redraws the stars through setRating, then runs onChanged on the
 * UI thread. mRating changes at once while the images refresh later via runOnUiThread, so
 * getRating can be ahead of what is drawn.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;

public class RatingView extends LinearLayout {

	private int mRating = 0;
	private final ResourceButton.ButtonResource br;
	
	private RatingView(final Context context, final ResourceButton.ButtonResource br, final int rating, final int starSize, final boolean editable, final Runnable onChanged) {
		super(context);
		this.mRating = rating;
		this.br = br;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(HORIZONTAL);
		final int scale = UpLayout.scale(starSize);
		for (int i = 0; i < 5; i ++) {
			ImageView star = new ImageView(context);
			// Star i is lit (br.normal) when i < rating and grey otherwise; rating 3 lights the
			// first three. Values above 5 light all five, and negative values light none.
			star.setImageResource(i < rating ? br.normal : br.pressed);
			this.addView(star, new LinearLayout.LayoutParams(scale, scale));
		}
		if (editable) {
			this.setClickable(true);
			this.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
		        	if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
		        		// The fraction across the view picks the rating, with each step after the
		        		// first 10% spanning 0.2. For example, x = 180 on a 500-wide view gives
		        		// 0.36, so the rating is 2.
		        		float pos = event.getX() / (float)v.getWidth();
		        		int rating = 0;
		        		if (pos <= 0.1) rating = 0;
		        		else if (pos <= 0.3) rating = 1;
		        		else if (pos <= 0.5) rating = 2;
		        		else if (pos <= 0.7) rating = 3;
		        		else if (pos <= 0.9) rating = 4;
		        		else rating = 5;
		        		setRating(rating);
		        		((Activity)getContext()).runOnUiThread(new Runnable(){
		        			@Override
		        			public void run() {
		        				if (onChanged != null) onChanged.run();
		        			}
		        		});
		        	}
					// Returning false lets the view's own touch handling run; because the view is
					// clickable, it keeps receiving MOVE events after DOWN.
					return false;
				}
			});
		} else {
			this.setClickable(false);
		}
	}
	
	public RatingView(final Context context, final int rating, final int starSize, final boolean editable, final Runnable onChanged) {
		this(context, new ResourceButton.ButtonResource(R.drawable.star, R.drawable.star_gray), rating, starSize, editable, onChanged);
	}
	
	public void setRating(final int rating) {
		this.mRating = rating;
		((Activity)getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				for (int i = 0; i < getChildCount(); i ++) {
					ImageView star = (ImageView)getChildAt(i);
					star.setImageResource(i < rating ? br.normal : br.pressed);
				}
			}
		});
	}
	
	public int getRating() {
		return this.mRating;
	}

}
