/*
 * Loads images from paths, transforms the decoded bitmap by scaling, rotating, cropping or
 * flipping, and writes the result to a file whose extension picks the format; it also reads pixel
 * bounds and EXIF tags. The path-based methods share one flow: Utils.prepareReadFile resolves the
 * source, BitmapFactory decodes it, a static Bitmap transform consumes and recycles its input, and
 * saveBitmap writes through Utils.prepareWriteFile. These methods catch exceptions and return
 * false. Overloads without a target overwrite the source file, and most of them use quality 80.
 */
package torsalor.up.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import torsalor.up.util.Utils;

public class Image {
	
	protected final Context mContext;
	public Image(Context context) {
		this.mContext = context;
	}
	
	/**
	 * The match ignores case: ".jpg" or any name ending in "jpeg" gives JPEG, ".png" gives PNG,
	 * and any other name gives null.
	 */
	public static Bitmap.CompressFormat getFormat(String path) {
		path = path.toLowerCase();
		if (path.endsWith(".jpg") || path.endsWith("jpeg")) {
			return Bitmap.CompressFormat.JPEG;
		} else if (path.endsWith(".png")) {
			return Bitmap.CompressFormat.PNG;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns false for a null bitmap or when no writable file can be prepared, and otherwise
	 * returns what compress reports. On an exception the stream is closed quietly before returning
	 * false. The bitmap is not recycled here, so the caller keeps ownership of it.
	 */
	public static boolean saveBitmap(Bitmap bitmap, int quality, String path) {
		if (bitmap == null) return false;
		File tFile = Utils.prepareWriteFile(path);
		if (tFile == null) {
			return false;
		} else {
			FileOutputStream fileOutput = null;
			try {
				fileOutput = new FileOutputStream(tFile);
				boolean result = bitmap.compress(getFormat(path), quality, fileOutput);
				fileOutput.flush();	
				fileOutput.close();	
				return result;
			} catch (Exception e) {
				if (fileOutput != null) {
					try { fileOutput.close(); } catch (Exception ignored) { }
				}
				return false;
			}
		}
	}
	
	/**
	 * Draws the original through a colour matrix with saturation 0 onto a new RGB_565 bitmap of
	 * the same size, which holds no alpha channel. The original is recycled, so the caller must
	 * not use it afterwards.
	 */
	public static Bitmap getGrayScaleBitmap(Bitmap bmpOriginal) {
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth(); 
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(filter);
		canvas.drawBitmap(bmpOriginal, 0, 0, paint);
		bmpOriginal.recycle();
		return bmpGrayscale; 
	}
	
	public synchronized boolean scale(String source, String target, int width, int height, int quality) {
		try {
			File sFile = Utils.prepareReadFile(source);
			if (sFile == null) return false;
			// If decoding fails, the static scale below fails on the null bitmap, and the catch
			// turns that into false.
			Bitmap sBitmap = BitmapFactory.decodeFile(sFile.getAbsolutePath());
			// The static scale recycles the decoded bitmap and returns a new one, or returns null
			// when both sides are non-positive.
			sBitmap = scale(sBitmap, width, height);
			if (sBitmap == null) return false;
			boolean result = saveBitmap(sBitmap, quality, target);
			sBitmap.recycle();
			return result;
		} catch (Exception e) {
			return false;
		}
	}
	
	public synchronized boolean scale(String source, String target, int width, int height) {		
		return scale(source, target, width, height, 80);
	}
	
	public synchronized boolean scale(String source, int width, int height) {		
		return scale(source, source, width, height, 80);
	}
	
	public synchronized boolean scaleByRate(String source, String target, float rate) {
		if (rate <= 0) return false;
		try {
			File sFile = Utils.prepareReadFile(source);
			if (sFile == null) return false;
			Bitmap sBitmap = BitmapFactory.decodeFile(sFile.getAbsolutePath());
			// The full image is decoded only to read its width. Scaling then runs with height 0,
			// so the height follows the aspect ratio; for example, a width of 1000 with rate 0.5
			// gives 500.
			int width = Math.round(sBitmap.getWidth() * rate);
			sBitmap.recycle();
			return scale(source, target, width, 0, 80);
		} catch (Exception e) {
			return false;
		}
	}
	
	public synchronized boolean scaleByRate(String source, float rate) {
		return scaleByRate(source, source, rate);
	}
	
	public synchronized boolean scaleByTargetFileSize(String source, String target, int size) {
		try {
			// Source and target must share a format. A name that is neither JPEG nor PNG makes
			// getFormat return null, and toString then throws, which yields false.
			if (getFormat(source).toString().equals(getFormat(target).toString())) {
				File sFile = Utils.prepareReadFile(source);
				if (sFile == null) return false;
				// size is in KB; pixel count scales with the square of the side rate
				float rate = (float)Math.sqrt(((float)(size*1024))/sFile.length());
				return scaleByRate(source, target, rate);
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	public synchronized boolean scaleByTargetFileSize(String source, int size) {
		return scaleByTargetFileSize(source, source, size);
	}
	
	public static synchronized Bitmap scale(Bitmap sBitmap, int width, int height) {
		int w = sBitmap.getWidth();
		int h = sBitmap.getHeight();
		// A non-positive side is derived from the other with integer arithmetic. For example,
		// 800x600 with width 400 and height 0 gives height 600*400/800 = 300. When both sides are
		// non-positive, null is returned and the input is not recycled.
		if ((width <= 0) && (height <= 0)) {
			return null;
		} else if (width <= 0) {
			width = w * height / h;
		} else if (height <= 0) {
			height = h * width / w;
		}
		Bitmap newBitmap = Bitmap.createScaledBitmap(sBitmap, width, height, false);
		sBitmap.recycle();
		return newBitmap;
	}
	
	/* Rotate - Methods */
	
	public static synchronized Bitmap rotate(Bitmap sBitmap, int degree) {
		// The rotation is about the origin, and createBitmap with the matrix sizes the new bitmap
		// to fit the rotated image. The input is recycled, so only the returned bitmap stays
		// usable.
		if (sBitmap == null) return null;
		int w = sBitmap.getWidth();
		int h = sBitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.setRotate(degree);
		Bitmap newBitmap = Bitmap.createBitmap(sBitmap, 0, 0, w, h, matrix, false);
		sBitmap.recycle();
		return newBitmap;
	}
	
	/* Reverse - Methods */
	
	// @param mode = 0 : Up-Down, 1 : Left-Right
	public static synchronized Bitmap reverse(Bitmap sBitmap, int mode, boolean recycleOriginal) {
		// Mode 0 turns the Camera 180 degrees about the X axis, which flips top to bottom, and
		// mode 1 turns it about the Y axis, which flips left to right. Any other mode returns null
		// before anything is recycled.
		if (sBitmap == null) return null;
		Matrix matrix = new Matrix();
		Camera camera = new Camera();
		if (mode == 0) {
			camera.rotateX(180);
		} else if (mode == 1){
			camera.rotateY(180);
		} else {
			return null;
		}
		camera.getMatrix(matrix);
		int w = sBitmap.getWidth();
		int h = sBitmap.getHeight();
		Bitmap newBitmap = Bitmap.createBitmap(sBitmap, 0, 0, w, h, matrix, false);
		// With recycleOriginal set to false, the caller can keep using the input bitmap.
		if (recycleOriginal) sBitmap.recycle();
		return newBitmap;
	}
	
	public synchronized boolean rotate(String source, String target, int degree, int quality) {
		try {
			File sFile = Utils.prepareReadFile(source);
			if (sFile == null) return false;
			Bitmap sBitmap = BitmapFactory.decodeFile(sFile.getAbsolutePath());
			sBitmap = rotate(sBitmap, degree);
			if (sBitmap == null) return false;
			boolean result = saveBitmap(sBitmap, quality, target);
			sBitmap.recycle();
			return result;
		} catch (Exception e) {
			return false;
		}
	}
	
	public synchronized boolean rotate(String source, int degree, int quality) {
		return rotate(source, source, degree, quality);
	}
	
	public synchronized boolean cut(String source, String target, int x, int y, int width, int height, int quality) {
		try {
			File sFile = Utils.prepareReadFile(source);
			if (sFile == null) return false;
			Bitmap sBitmap = BitmapFactory.decodeFile(sFile.getAbsolutePath());
			// A region that falls outside the decoded image makes createBitmap throw, and the
			// catch returns false.
			Bitmap cBitmap = Bitmap.createBitmap(sBitmap, x, y, width, height, null, false);
			// createBitmap can hand back the same instance when the region covers the whole image,
			// so the source is recycled only when a distinct bitmap was made.
			if (cBitmap != sBitmap) sBitmap.recycle();
			sBitmap = cBitmap;
			if (sBitmap == null) return false;
			boolean result = saveBitmap(sBitmap, quality, target);
			sBitmap.recycle();
			return result;
		} catch (Exception e) {
			return false;
		}
	}
	
	public synchronized boolean cut(String source, int x, int y, int w, int h, int quality) {		
		return cut(source, source, x, y, w, h, quality);
	}

	public synchronized boolean reverse(String source, String target, int mode, int quality) {
		try {
			File sFile = Utils.prepareReadFile(source);
			if (sFile == null) return false;
			Bitmap sBitmap = BitmapFactory.decodeFile(sFile.getAbsolutePath());
			// The true flag lets reverse recycle the decoded bitmap. A mode other than 0 or 1
			// yields null, which returns false.
			sBitmap = reverse(sBitmap, mode, true);
			if (sBitmap == null) return false;
			boolean result = saveBitmap(sBitmap, quality, target);
			sBitmap.recycle();
			return result;
		} catch (Exception e) {
			return false;
		}
	}
	
	public synchronized boolean reverse(String source, int mode, int quality) {
		return reverse(source, source, mode, quality);
	}
	
	public String getSize(String path) {
		Rect rect = getRect(path);
		// Produces text such as {"width":640,"height":480} from the bounds read by getRect.
		String rtn = "{";
		rtn += "\"width\":" + rect.width();
		rtn += ",\"height\":" + rect.height();
		return rtn + "}";
	}
	
	public Rect getRect(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the dimensions are read into options and no pixel
		// memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Uri.parse(path).getPath(), options);
		Rect rtn = new Rect();
		rtn.left = 0;
		rtn.top = 0;
		rtn.right = options.outWidth;
		rtn.bottom = options.outHeight;
		return rtn;
	}
	
	public String getExif(String path, String tag) {
		if (!path.trim().toLowerCase().startsWith("file://")) return "";
		try {
			ExifInterface exif = new ExifInterface(Uri.parse(path).getPath());
			String value = exif.getAttribute(tag);
			if (value == null) value = "";
			return value;
		} catch (Exception e) {
			return "";
		}
	}
	
	public boolean setExif(String path, String tag, String value) {
		String p = path.trim().toLowerCase();
		if (!p.startsWith("file://")) return false;
		// Asset URIs point into the app package, which cannot be rewritten, so they are refused
		// along with any non-file URI.
		if (p.startsWith("file:///android_asset")) return false;
		try {
			ExifInterface exif = new ExifInterface(Uri.parse(path).getPath());
			exif.setAttribute(tag, value);
			// saveAttributes writes the changed tags back into the image file itself.
			exif.saveAttributes();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
}
