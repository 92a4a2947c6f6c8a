/*
 * A tappable text row, not an editable field, that shows a hint and has an optional clear button.
 * It draws the same bracket-shaped underline as Inputer, in Skin.COLORFUL. Tapping the text runs
 * onClick; the clear button empties the text and then runs onClear.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;

public class InputerCleanable extends LinearLayout {
	
	final int tickLength = UpLayout.scale(10);
	public final Paint paint = new Paint();
	public final CnTextView edit;
	
	public InputerCleanable(Context context, int hint, final Runnable onClick, final Runnable onClear) {
		super(context);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setColor(Skin.COLORFUL);
		this.paint.setStrokeWidth(2);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.BOTTOM);
		this.setPadding(UpLayout.scale(8), UpLayout.scale(2), UpLayout.scale(20), UpLayout.scale(7));
		
		// edit is assigned further down, which works because this Runnable only runs on a tap,
		// after the constructor has finished.
		final ImageButton remove = new ImageButton(context, R.drawable.web_delete, new Runnable(){
			@Override
			public void run() {
				edit.setText("");
				if (onClear != null) onClear.run();
			}
		});
		remove.setPadding(UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5));
		
		edit = new CnTextView(context);
		edit.setBackgroundColor(Color.TRANSPARENT);
		edit.setTextSize(15);
		edit.setTextColor(Skin.COLOR);
		edit.setSingleLine(false);
		edit.setHintTextColor(Skin.COLOR_DARK);
		edit.setHint(hint);
		edit.setOnTouchListener(new TouchListener(edit, onClick, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
		// A weight of 1 lets the text take all the remaining width, leaving the clear button at
		// its fixed 36-unit size.
		this.addView(edit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		// The spacer and the clear button are added only when onClear is given, so there is no
		// clear button without a callback.
		if (onClear != null) {
			this.addView(new Blank(context, UpLayout.scale(20), 10, 0));
			this.addView(remove, UpLayout.scale(36), UpLayout.scale(36));
		}
	}
	
	/**
	 * The lines are drawn in the same way as in Inputer, with scroll offsets and w - 1 and h - 1
	 * keeping the underline in place and inside the view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = this.getWidth();
		int h = this.getHeight();
		int l = this.getScrollX();
		int t = this.getScrollY();
		canvas.drawLine(l, h - tickLength + t, l, h + t, paint);
		canvas.drawLine(w - 1 + l, h - tickLength + t, w - 1 + l, h + t, paint);
		canvas.drawLine(l, h - 1 + t, w + l, h - 1 + t, paint);
	}

}
