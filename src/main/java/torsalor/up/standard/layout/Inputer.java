/*
 * A single-line text field on a transparent background that draws its own outline after the normal
 * text drawing. The outline is a bottom line with short upward ticks at both ends, and the scroll
 * offset keeps it fixed to the visible edges.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;

public class Inputer extends CnEditText {

	/**
	 * Height of the side ticks.
	 */
	final int s = Noza.scale(10);
	public final Paint paint = new Paint();
	
	public Inputer(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Skin.COLOR_DARK);
		paint.setStrokeWidth(2);
		
		this.setGravity(Gravity.LEFT | Gravity.TOP);
		this.setTextColor(Skin.COLOR);
		this.setTextSize(16);
		this.setSelectAllOnFocus(true);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setHintTextColor(Skin.COLOR_DARK);
		this.setInputType(InputType.TYPE_CLASS_TEXT);
		this.setPadding(Noza.scale(8), Noza.scale(2), Noza.scale(8), Noza.scale(8));
		this.setSingleLine(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = this.getWidth();
		final int h = this.getHeight();
		// The canvas is in scrolled content coordinates, so the scroll offsets are added to keep
		// the outline on the visible edges while the text scrolls.
		final int l = this.getScrollX();
		final int t = this.getScrollY();
		// Bracket-shaped underline: two short side ticks and a bottom line
		canvas.drawLine(l, h-s+t, l, h+t, paint);
		// Uses w-1 so the right tick falls on the last pixel column inside the view.
		canvas.drawLine(w-1+l, h-s+t, w-1+l, h+t, paint);
		canvas.drawLine(l, h-1+t, w+l, h-1+t, paint);
	}
	
}
