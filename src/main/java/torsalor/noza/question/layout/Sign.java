package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import torsalor.noza.Noza;
import torsalor.noza.R;

public class Sign extends View {

	public Bitmap bmp = null;
	public int res = R.drawable.sign_recommendation;

	public Sign(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = Noza.scale(128);
		// Without bmp, res is decoded on every draw and recycled at once. A supplied bmp is drawn
		// but never recycled here. Both are stretched into a 128-unit square at the top right,
		// ignoring aspect ratio.
		if (bmp == null) {
			final Bitmap signBmp = BitmapFactory.decodeResource(getContext()
					.getResources(), res);
			canvas.drawBitmap(
					signBmp,
					new Rect(0, 0, signBmp.getWidth(), signBmp.getHeight()),
					new Rect(getWidth() - size, 0, getWidth(), size), null);
			signBmp.recycle();
		} else {
			canvas.drawBitmap(bmp,
					new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
					new Rect(getWidth() - size, 0, getWidth(), size), null);
		}
	}

}
