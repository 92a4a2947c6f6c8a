/*
 * Text view that draws a small bitmap just after the end of its text, vertically centred. The
 * bitmap comes from a BitmapGetter that onDraw calls on every draw, so callers may supply their
 * own source or a drawable resource id.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CartoonView.BitmapGetter;

public class SignTextView extends CnTextView {
	
	/**
	 * The badge source; null means no badge is drawn.
	 */
	private BitmapGetter bitmapGetter = null;
	
	public SignTextView(Context context) {
		super(context);
	}
	
	@Override
	public void setSign() { setSign(R.drawable.sign_new); }
	
	@Override
	public void setSign(BitmapGetter bitmapGetter) { this.bitmapGetter = bitmapGetter;/* Do NOT call postInvalidate() */ }
	
	@Override
	public void setSign(final int sign) {
		// The getter decodes the resource on every call, so each draw produces a new bitmap.
		this.bitmapGetter = new BitmapGetter() {
			@Override
			public Bitmap get() { return BitmapFactory.decodeResource(getContext().getResources(), sign); }
		};
		postInvalidate();
	}
	
	@Override
	public void clearSign() {
		this.bitmapGetter = null;
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmapGetter==null) return;
		final Bitmap bit = bitmapGetter.get();
		if (bit==null) return;
		final Rect src = new Rect(0, 0, bit.getWidth(), bit.getHeight());
		final float size = getTextSize();
		final Paint p = new Paint();
		p.setTextSize(size);
		final CharSequence str = getText();
		// Only the text size is copied into this paint, so the width ignores any typeface set on
		// the view.
		final float textWidth = p.measureText(str, 0, str.length());
		// place the sign right after the text, but keep it inside the view
		float left = getPaddingLeft()+textWidth+UpLayout.scale(10);
		// Example: width 200, no padding, text 150 and scale(10)=10 give left=160; with size 48,
		// 208>200, so left becomes 152.
		if (left+size>getWidth()) left = getWidth()-size;
		final float top = getPaddingTop()+(getHeight()-getPaddingTop()-getPaddingBottom()-size)/2f;
		final RectF dst = new RectF(left, top, left+size, top+size);
		canvas.drawBitmap(bit, src, dst, null);
	}
}
