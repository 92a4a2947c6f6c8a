package torsalor.up.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;

/**
 * The older edition's name for torsalor.up.util.Drawables, with the few helpers only it uses.
 */
public class Drawables extends torsalor.up.util.Drawables {
	
	public static class MixColor extends torsalor.up.media.MixColor {
		public MixColor(final int c) {
			super(c);
		}
	}
	
	/**
	 * Turned by degrees; the input is left alone, so callers recycle it themselves.
	 */
	public static Bitmap createRotate(Bitmap bitmap, int degrees) {
		return torsalor.up.util.Drawables.createRotate(bitmap, degrees);
	}
	
	/**
	 * Mirrored top to bottom (upDown) and/or left to right (leftRight); the input is left alone.
	 */
	public static Bitmap createReverse(Bitmap bitmap, boolean upDown, boolean leftRight) {
		if (bitmap == null) return null;
		try {
			final Matrix matrix = new Matrix();
			matrix.setScale(leftRight ? -1 : 1, upDown ? -1 : 1);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The bitmap with its mirrored lower part (rate of its height) fading out below it; the input
	 * is left alone.
	 */
	public static Bitmap createReflectShader(Bitmap bitmap, float rate) {
		if (bitmap == null) return null;
		try {
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			final int rh = Math.max(1, (int) (h * rate));
			final Matrix matrix = new Matrix();
			matrix.preScale(1, -1);
			final Bitmap reflection = Bitmap.createBitmap(bitmap, 0, h - rh, w, rh, matrix, false);
			final Bitmap result = Bitmap.createBitmap(w, h + rh, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawBitmap(reflection, 0, h, null);
			reflection.recycle();
			final Paint paint = new Paint();
			paint.setShader(new LinearGradient(0, h, 0, h + rh, 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, h, w, h + rh, paint);
			return result;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static int getJpegOrientation(String path) {
		return torsalor.up.util.Drawables.getJpegOrientation(path);
	}
	
	/**
	 * As torsalor.noza.Storage.getScaledBoundedBitmap: the sample size comes from the smaller side,
	 * then the bitmap is turned by its EXIF orientation.
	 */
	public static Bitmap getScaledBoundedBitmap(
			String path, int bounds) {
		Bitmap bitmap = null;
		int orientation = getJpegOrientation(path);
		path = Uri.parse(path).getPath();
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			
			options.inJustDecodeBounds = false;
			options.inSampleSize = Math.max(1, Math.round(Math.min((float) options.outHeight / bounds, (float) options.outWidth / bounds)));
			
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) return null;
			
			if (orientation != 0) {
				Bitmap newBitmap = createRotate(bitmap, orientation);
				if (newBitmap != null) {
					bitmap.recycle();
					bitmap = newBitmap;
				}
			}
		} catch (Error e) {
			bitmap = null;
		} catch (Exception e) {
			bitmap = null;
		}
		
		return bitmap;
	}
	
}
