package torsalor.up.util.finger;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap effects. Each returns a new ARGB bitmap and leaves the source untouched, except blur
 * when asked to reuse it. A null source gives null.
 */
public class Effects {
	
	private static Bitmap create(int width, int height) {
		return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
	}
	
	private static int[] getPixels(Bitmap source) {
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}
	
	private static Bitmap fromPixels(int[] pixels, int w, int h) {
		final Bitmap rtn = create(w, h);
		rtn.setPixels(pixels, 0, w, 0, 0, w, h);
		return rtn;
	}
	
	private static Bitmap colorMatrix(Bitmap source, ColorMatrix matrix) {
		if (source == null) return null;
		final Bitmap rtn = create(source.getWidth(), source.getHeight());
		final Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(rtn).drawBitmap(source, 0, 0, paint);
		return rtn;
	}
	
	/**
	 * Luminance 0..255 of each pixel.
	 */
	private static int[] luminance(int[] pixels) {
		final int[] rtn = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			final int c = pixels[i];
			rtn[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
		}
		return rtn;
	}
	
	////////////////////////////////////////////////// Colour
	
	public static Bitmap gray(Bitmap source) {
		final ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		return colorMatrix(source, matrix);
	}
	
	/**
	 * Faded sepia, like an old photograph.
	 */
	public static Bitmap oldremember(Bitmap source) {
		final ColorMatrix matrix = new ColorMatrix(new float[] {
				0.393f, 0.769f, 0.189f, 0, 0,
				0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0,
				0, 0, 0, 1, 0 });
		return colorMatrix(source, matrix);
	}
	
	/**
	 * Negative: every colour channel is inverted, alpha is kept.
	 */
	public static Bitmap reverse(Bitmap source) {
		final ColorMatrix matrix = new ColorMatrix(new float[] {
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0 });
		return colorMatrix(source, matrix);
	}
	
	/**
	 * Pure black and white, split at the middle luminance.
	 */
	public static Bitmap blackwhite(Bitmap source) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int[] pixels = getPixels(source);
		final int[] lum = luminance(pixels);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (pixels[i] & 0xff000000) | (lum[i] >= 128 ? 0xffffff : 0);
		}
		return fromPixels(pixels, w, h);
	}
	
	/**
	 * Relief: each pixel becomes the difference to its upper left neighbour, around middle gray.
	 */
	public static Bitmap embosse(Bitmap source) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int[] pixels = getPixels(source);
		final int[] rtn = new int[pixels.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				final int c = pixels[y * w + x];
				final int p = (x > 0 && y > 0) ? pixels[(y - 1) * w + x - 1] : c;
				final int r = clamp(Color.red(c) - Color.red(p) + 128);
				final int g = clamp(Color.green(c) - Color.green(p) + 128);
				final int b = clamp(Color.blue(c) - Color.blue(p) + 128);
				final int v = (r * 299 + g * 587 + b * 114) / 1000;
				rtn[y * w + x] = (c & 0xff000000) | (v << 16) | (v << 8) | v;
			}
		}
		return fromPixels(rtn, w, h);
	}
	
	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
	
	////////////////////////////////////////////////// Lines
	
	/**
	 * Pencil sketch: the gray image colour-dodged with its blurred negative, so flat areas turn
	 * white and edges stay dark.
	 */
	public static Bitmap stroke(Bitmap source) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int[] pixels = getPixels(source);
		final int[] lum = luminance(pixels);
		final int[] inverted = new int[lum.length];
		for (int i = 0; i < lum.length; i++) inverted[i] = 255 - lum[i];
		final int[] blurred = boxBlurChannel(inverted, w, h, Math.max(1, Math.min(w, h) / 100));
		for (int i = 0; i < pixels.length; i++) {
			final int b = blurred[i];
			final int v = b >= 255 ? 255 : Math.min(255, (lum[i] << 8) / (256 - b));
			pixels[i] = (pixels[i] & 0xff000000) | (v << 16) | (v << 8) | v;
		}
		return fromPixels(pixels, w, h);
	}
	
	/**
	 * Gray lines on white where the luminance changes by more than threshold between neighbours.
	 * A smaller threshold draws more lines.
	 */
	public static Bitmap grayStroke(Bitmap source, int threshold) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int[] pixels = getPixels(source);
		final int[] lum = luminance(pixels);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				final int i = y * w + x;
				final int right = x + 1 < w ? lum[i + 1] : lum[i];
				final int below = y + 1 < h ? lum[i + w] : lum[i];
				final int diff = Math.abs(lum[i] - right) + Math.abs(lum[i] - below);
				final int v = diff > threshold ? clamp(255 - diff * 2) : 255;
				pixels[i] = (pixels[i] & 0xff000000) | (v << 16) | (v << 8) | v;
			}
		}
		return fromPixels(pixels, w, h);
	}
	
	////////////////////////////////////////////////// Blur
	
	/**
	 * Box blur of the given radius, run three times, which comes close to a gaussian blur. With
	 * canReuseInBitmap a mutable source is blurred in place and returned.
	 */
	public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
		if (source == null) return null;
		if (radius < 1) return canReuseInBitmap ? source : source.copy(Bitmap.Config.ARGB_8888, true);
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int[] pixels = getPixels(source);
		final int[] a = new int[pixels.length];
		final int[] r = new int[pixels.length];
		final int[] g = new int[pixels.length];
		final int[] b = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			a[i] = pixels[i] >>> 24;
			r[i] = (pixels[i] >> 16) & 0xff;
			g[i] = (pixels[i] >> 8) & 0xff;
			b[i] = pixels[i] & 0xff;
		}
		int[] ba = a, br = r, bg = g, bb = b;
		for (int pass = 0; pass < 3; pass++) {
			ba = boxBlurChannel(ba, w, h, radius);
			br = boxBlurChannel(br, w, h, radius);
			bg = boxBlurChannel(bg, w, h, radius);
			bb = boxBlurChannel(bb, w, h, radius);
		}
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (ba[i] << 24) | (br[i] << 16) | (bg[i] << 8) | bb[i];
		}
		if (canReuseInBitmap && source.isMutable() && source.getConfig() == Bitmap.Config.ARGB_8888) {
			source.setPixels(pixels, 0, w, 0, 0, w, h);
			return source;
		}
		return fromPixels(pixels, w, h);
	}
	
	/**
	 * One horizontal and one vertical running-average pass over a single 0..255 channel. Edge
	 * pixels are repeated outside the image.
	 */
	private static int[] boxBlurChannel(int[] in, int w, int h, int radius) {
		final int[] tmp = new int[in.length];
		final int[] out = new int[in.length];
		final int size = radius * 2 + 1;
		for (int y = 0; y < h; y++) {
			final int row = y * w;
			int sum = 0;
			for (int k = -radius; k <= radius; k++) sum += in[row + Math.min(w - 1, Math.max(0, k))];
			for (int x = 0; x < w; x++) {
				tmp[row + x] = sum / size;
				sum += in[row + Math.min(w - 1, x + radius + 1)] - in[row + Math.max(0, x - radius)];
			}
		}
		for (int x = 0; x < w; x++) {
			int sum = 0;
			for (int k = -radius; k <= radius; k++) sum += tmp[Math.min(h - 1, Math.max(0, k)) * w + x];
			for (int y = 0; y < h; y++) {
				out[y * w + x] = sum / size;
				sum += tmp[Math.min(h - 1, y + radius + 1) * w + x] - tmp[Math.max(0, y - radius) * w + x];
			}
		}
		return out;
	}
	
	////////////////////////////////////////////////// Shape
	
	public static Bitmap round(Bitmap source, int radius) {
		return round(source, radius, Color.TRANSPARENT);
	}
	
	/**
	 * Clips the corners to the given radius in pixels. A borderColor other than 0 (transparent)
	 * also draws a 2 px outline in that colour along the rounded edge.
	 */
	public static Bitmap round(Bitmap source, int radius, int borderColor) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		final Bitmap rtn = create(w, h);
		final Canvas canvas = new Canvas(rtn);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF rect = new RectF(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		if (borderColor != 0) {
			final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(2);
			border.setColor(borderColor);
			canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), radius, radius, border);
		}
		return rtn;
	}
	
	/**
	 * The largest centred circle, on a square bitmap.
	 */
	public static Bitmap cycle(Bitmap source) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int size = Math.min(w, h);
		final Bitmap rtn = create(size, size);
		final Canvas canvas = new Canvas(rtn);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		final int left = (w - size) / 2;
		final int top = (h - size) / 2;
		canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return rtn;
	}
	
	/**
	 * A white frame of the given width around the image, which grows by twice the width.
	 */
	public static Bitmap border(Bitmap source, int width) {
		if (source == null) return null;
		final Bitmap rtn = create(source.getWidth() + width * 2, source.getHeight() + width * 2);
		final Canvas canvas = new Canvas(rtn);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(source, width, width, null);
		return rtn;
	}
	
	/**
	 * A soft dark shadow cast down and to the right by size pixels. The bitmap grows by twice
	 * size to hold it.
	 */
	public static Bitmap shadow(Bitmap source, int size) {
		return shadow(source, size, size, size, 0x80);
	}
	
	/**
	 * A soft shadow of the given alpha cast straight down by size pixels.
	 */
	public static Bitmap shadow2(Bitmap source, int size, int alpha) {
		return shadow(source, 0, size, size, alpha);
	}
	
	private static Bitmap shadow(Bitmap source, int dx, int dy, int size, int alpha) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int margin = Math.max(0, size) * 2;
		final Bitmap rtn = create(w + margin, h + margin);
		final Canvas canvas = new Canvas(rtn);
		if (size > 0) {
			final Bitmap alphaMask = source.extractAlpha();
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.argb(clamp(alpha), 0, 0, 0));
			paint.setMaskFilter(new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL));
			canvas.drawBitmap(alphaMask, dx + margin / 4f, dy + margin / 4f, paint);
			alphaMask.recycle();
		}
		canvas.drawBitmap(source, margin / 4f, margin / 4f, null);
		return rtn;
	}
	
	/**
	 * The image with a mirrored copy below it that fades out over half the height.
	 */
	public static Bitmap reflect(Bitmap source) {
		if (source == null) return null;
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int gap = 4;
		final int reflectionHeight = h / 2;
		final Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		final Bitmap reflection = Bitmap.createBitmap(source, 0, h - Math.max(1, reflectionHeight), w, Math.max(1, reflectionHeight), matrix, false);
		final Bitmap rtn = create(w, h + gap + reflectionHeight);
		final Canvas canvas = new Canvas(rtn);
		canvas.drawBitmap(source, 0, 0, null);
		canvas.drawBitmap(reflection, 0, h + gap, null);
		final Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, h + gap, 0, rtn.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, h + gap, w, rtn.getHeight(), paint);
		if (reflection != source) reflection.recycle();
		return rtn;
	}
}
