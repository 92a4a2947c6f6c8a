/*
 * Draws a sign image as a square, 128 scaled units on a side, in the view's top-right corner. A
 * bitmap the caller sets in bmp is drawn as given. Otherwise the drawable resource in res is
 * decoded and cached in decoded, and decodedRes records which resource the cache holds.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import torsalor.noza.Noza;
import torsalor.noza.R;

public class QSign extends View {
	
	public Bitmap bmp = null;
	public int res = R.drawable.sign_recommendation;
	private Bitmap decoded = null;
	private int decodedRes = 0;
	
	public QSign(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = Noza.scale(128);
		// Without a preset bmp, res is decoded once and kept until the view is detached.
		if (bmp == null) {
			Bitmap bitmap = null;
			// The cache is reused only while it exists and was decoded from the current res;
			// changing res makes the next draw decode again.
			if (decoded == null || decodedRes != res) {
				decoded = BitmapFactory.decodeResource(getContext().getResources(), res);
				decodedRes = res;
			}
			bitmap = decoded;
			// The whole bitmap is scaled into the square whatever its own size and aspect ratio.
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(this.getWidth() - size, 0, this.getWidth(), size), null);
		} else {
			canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(this.getWidth() - size, 0, this.getWidth(), size), null);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (decoded != null) {
			decoded.recycle();
			decoded = null;
		}
	}
	
}
