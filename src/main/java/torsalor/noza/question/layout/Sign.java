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
	private Bitmap signBmp = null;
	private int signRes = 0;

	public Sign(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = Noza.scale(128);
		// Without bmp, res is decoded once and kept until res changes. A supplied bmp is drawn
		// but never recycled here. Both are stretched into a 128-unit square at the top right,
		// ignoring aspect ratio.
		if (bmp == null) {
			if (signBmp == null || signRes != res) {
				signBmp = BitmapFactory.decodeResource(getContext()
						.getResources(), res);
				signRes = res;
			}
			canvas.drawBitmap(
					signBmp,
					new Rect(0, 0, signBmp.getWidth(), signBmp.getHeight()),
					new Rect(getWidth() - size, 0, getWidth(), size), null);
		} else {
			canvas.drawBitmap(bmp,
					new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
					new Rect(getWidth() - size, 0, getWidth(), size), null);
		}
	}

}
