package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;

/**
 * Cover layer drawing the sign drawable res in a 128-unit square at the top right corner. Callers
 * hide it when res is not positive.
 */
public class CoverSign extends View {
	
	public int res = R.drawable.sign_recommendation;
	private Bitmap bitmap = null;
	private int bitmapRes = 0;
	
	public CoverSign(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (res <= 0) return;
		final int size = UpLayout.scale(128);
		// Decoded once and kept until res changes, as a hardware-accelerated canvas draws it after
		// onDraw returns.
		if (bitmap == null || bitmapRes != res) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(), res);
			bitmapRes = res;
		}
		if (bitmap == null) return;
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(getWidth() - size, 0, getWidth(), size), null);
	}
	
}
