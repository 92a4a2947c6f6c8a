package torsalor.up.util.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;

import torsalor.up.util.Skin;

/**
 * Cover over the camera preview. It darkens everything outside the centred square frame, draws a
 * moving scan line inside it and dots where the decoder found possible result points.
 */
public class ViewfinderView extends View {
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<ResultPoint> points = new ArrayList<ResultPoint>();
	private int cropWidth = 0;
	private int cropHeight = 0;
	private int laser = 0;
	
	public ViewfinderView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * The frame on screen: a centred square of 5/8 of the shorter side.
	 */
	public Rect getFramingRect() {
		final int size = Math.min(getWidth(), getHeight()) * 5 / 8;
		final int left = (getWidth() - size) / 2;
		final int top = (getHeight() - size) / 2;
		return new Rect(left, top, left + size, top + size);
	}
	
	/**
	 * Size of the preview crop that is decoded, so result points can be placed in the frame.
	 */
	public void setCropSize(int width, int height) {
		cropWidth = width;
		cropHeight = height;
	}
	
	public void drawViewfinder() {
		synchronized (points) {
			points.clear();
		}
		postInvalidate();
	}
	
	/**
	 * Called on the decode thread.
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (points) {
			points.add(point);
			// Only the latest points are kept.
			if (points.size() > 20) points.remove(0);
		}
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final Rect frame = getFramingRect();
		final int width = getWidth();
		final int height = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Skin.TRANSPARENT);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		canvas.drawRect(frame, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Skin.SIGN_RED);
		laser = (laser + 4) % Math.max(1, frame.height());
		canvas.drawRect(frame.left + 2, frame.top + laser - 1, frame.right - 2, frame.top + laser + 1, paint);
		
		if (cropWidth > 0 && cropHeight > 0) {
			paint.setColor(Skin.SIGN_ORANGE);
			synchronized (points) {
				for (int i = 0; i < points.size(); i++) {
					final ResultPoint point = points.get(i);
					// The preview is shown turned a quarter clockwise: the crop's x runs down the
					// frame and its y runs from right to left.
					final float x = frame.right - point.getY() * frame.width() / cropHeight;
					final float y = frame.top + point.getX() * frame.height() / cropWidth;
					canvas.drawCircle(x, y, 6, paint);
				}
			}
		}
		// Keeps the scan line moving.
		postInvalidateDelayed(40);
	}
}
