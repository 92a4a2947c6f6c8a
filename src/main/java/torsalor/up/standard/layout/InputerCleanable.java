/*
 * A row with a tappable multi-line text view, a spacer and a delete button. The delete button
 * empties the text and then calls onClear. onDraw draws the same bracket-style underline as
 * Inputer, but in the colourful skin colour. The hint is a string resource id, and a tap on the
 * text runs onClick through TouchListener.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.TouchListener;

public class InputerCleanable extends LinearLayout {
	
	final int s = Noza.scale(10);
	public final Paint paint = new Paint();
	public final CnTextView edit;

	/**
	 * hint is a resource id; onClick and onClear may be null.
	 */
	public InputerCleanable(Context context, int hint, Runnable onClick, final Runnable onClear) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Skin.COLORFUL);
		paint.setStrokeWidth(2);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.BOTTOM);
		this.setPadding(Noza.scale(8), Noza.scale(2), Noza.scale(20), Noza.scale(7));
		
		// The click body uses edit, which is assigned further down; this works because the button
		// can only be pressed after the constructor has finished.
		ImageButton remove = new ImageButton(context, R.drawable.web_delete, new Runnable() { public void run() {
			edit.setText("");
			if (onClear != null) onClear.run();
		}});
		remove.setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(5), Noza.scale(5));
		
		edit = new CnTextView(context);
		edit.setBackgroundColor(Color.TRANSPARENT);
		edit.setTextSize(15);
		edit.setTextColor(Skin.COLOR);
		edit.setSingleLine(false);
		edit.setHintTextColor(Skin.COLOR_DARK);
		edit.setHint(hint);
		// The text view shows the pressed background while touched and runs onClick.
		edit.setOnTouchListener(new TouchListener(edit, onClick, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
		// A weight of 1 lets the text take all the width left after the spacer and the 36-unit
		// button.
		this.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
		this.addView(new Blank(context, Noza.scale(20), 10, 0));
		this.addView(remove, Noza.scale(36), Noza.scale(36));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = this.getWidth();
		final int h = this.getHeight();
		final int l = this.getScrollX();
		final int t = this.getScrollY();
		// Bracket-shaped underline: two short side ticks and a bottom line
		canvas.drawLine(l, h-s+t, l, h+t, paint);
		canvas.drawLine(w-1+l, h-s+t, w-1+l, h+t, paint);
		canvas.drawLine(l, h-1+t, w+l, h-1+t, paint);
	}
	
}
