/*
 * Text view with padding and a pressed-skin background that draws a rectangle outline in the skin
 * line colour over its full bounds after the text.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class TextViewBorder extends CnTextView {
	public final Paint paint;
	
	public TextViewBorder(Context context) {
		super(context);
		setTextColor(Skin.COLOR);
		setTextSize(14);
		setBackgroundColor(Skin.BG_PRESSED);
		setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
		paint = new Paint();
		paint.setColor(Skin.LINE);
		// The stroke is centred on the view's edges, so only its inner half of about 1 px shows.
		paint.setStrokeWidth(2);
		paint.setStyle(Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super, so the outline sits on top of the background and text.
		canvas.drawRect(new Rect(0, 0, this.getWidth(), this.getHeight()), paint);
	}
}
