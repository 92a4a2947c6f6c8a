package torsalor.up.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import torsalor.noza.R;
import torsalor.up.media.Image;
import torsalor.up.sns.user.MyMoney;
import torsalor.up.sns.user.User;
import torsalor.up.util.file.FileInfo;

/**
 * Bitmap and drawable helpers. Paths may be "file://" URIs or plain paths. Bitmap helpers accept
 * null and give null on any failure, out-of-memory included.
 */
public class Drawables {
	
	/**
	 * Splits a color into its parts; the same as torsalor.up.media.MixColor.
	 */
	public static class MixColor extends torsalor.up.media.MixColor {
		public MixColor(final int c) {
			super(c);
		}
	}
	
	/* Drawables from a source */
	
	public static Drawable getDrawable(Context context, int resId) {
		return context.getDrawable(resId);
	}
	
	public static Drawable getDrawable(Context context, String src) {
		return getDrawable(context, src, null);
	}
	
	/**
	 * Sources: "resource://name" (R.drawable.name), a colour spec "#c1+#c2[+#c3]/radius" (a top to
	 * bottom gradient with that corner radius), "file:///android_asset/...", a local image, or an
	 * http(s) image, which is downloaded here, so not on the UI thread. Anything else, or any
	 * failure, gives fallback.
	 */
	public static Drawable getDrawable(Context context, String src, Drawable fallback) {
		if (src == null) return fallback;
		final String s = src.trim();
		final String lower = s.toLowerCase();
		try {
			if (lower.startsWith("resource://")) {
				final int id = context.getResources().getIdentifier(s.substring(11), "drawable", context.getPackageName());
				if (id != 0) return context.getDrawable(id);
			} else if (s.startsWith("#")) {
				final int slash = s.lastIndexOf("/");
				final String[] parts = ((slash < 0) ? s : s.substring(0, slash)).split("\\+");
				final int[] colors = new int[parts.length];
				for (int i = 0; i < parts.length; i++) colors[i] = Color.parseColor(parts[i].trim());
				final GradientDrawable drawable;
				if (colors.length == 1) {
					drawable = new GradientDrawable();
					drawable.setColor(colors[0]);
				} else {
					drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				}
				if (slash >= 0) drawable.setCornerRadius(UpLayout.scale(Utils.getFloat(s.substring(slash + 1), 0)));
				return drawable;
			} else if (lower.startsWith(FileInfo.ASSET_URL)) {
				final InputStream is = context.getAssets().open(s.substring(FileInfo.ASSET_URL.length()));
				try {
					final Drawable drawable = Drawable.createFromStream(is, s);
					if (drawable != null) return drawable;
				} finally {
					is.close();
				}
			} else if (lower.startsWith("http://") || lower.startsWith("https://")) {
				final byte[] bytes = Network.getBytes(context, s, null);
				if (bytes != null) {
					final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
				}
			} else if (lower.startsWith("file://") || s.startsWith("/")) {
				final Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(s).getPath());
				if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
			}
		} catch (Error e) {
		} catch (Exception e) {}
		return fallback;
	}
	
	/**
	 * The icon for the file type of path, as FileInfo.getIconDrawable.
	 */
	public static Drawable getIconDrawable(UpLayout upLayout, String path) {
		return FileInfo.getIconDrawable(upLayout.context, path);
	}
	
	/* Decoding */
	
	public static Bitmap createBitmapByOrientation(String path) {
		return createBitmapBySpecifiedOrientation(path, -1, getJpegOrientation(path));
	}
	
	/**
	 * Decoded so that its longer side is at most bound, then turned upright by its EXIF orientation.
	 */
	public static Bitmap createBitmapByOrientation(String path, int bound) {
		return createBitmapBySpecifiedOrientation(path, bound, getJpegOrientation(path));
	}
	
	/**
	 * As createBitmapByOrientation, with the orientation in degrees given by the caller (e.g. from
	 * the MediaStore). A bound of zero or less decodes the full size.
	 */
	public static Bitmap createBitmapBySpecifiedOrientation(String path, int bound, int orientation) {
		Bitmap bitmap = getBoundedBitmap(path, bound);
		if (bitmap != null && orientation % 360 != 0) {
			final Bitmap rotated = createRotate(bitmap, orientation);
			if (rotated != null && rotated != bitmap) {
				bitmap.recycle();
				bitmap = rotated;
			}
		}
		return bitmap;
	}
	
	/**
	 * Upright by EXIF orientation, and scaled down to the given width if wider.
	 */
	public static Bitmap createBitmapByOrientationByWidth(String path, int width) {
		try {
			final int orientation = getJpegOrientation(path);
			final Rect rect = getImageRect(path);
			// At 90 or 270 degrees the decoded height becomes the shown width.
			final int shownWidth = (orientation == 90 || orientation == 270) ? rect.height() : rect.width();
			if (shownWidth <= 0) return null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = getSampleSize(shownWidth, width);
			Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(path).getPath(), options);
			if (bitmap == null) return null;
			if (orientation != 0) {
				final Bitmap rotated = createRotate(bitmap, orientation);
				if (rotated != null && rotated != bitmap) {
					bitmap.recycle();
					bitmap = rotated;
				}
			}
			if (bitmap.getWidth() > width) bitmap = scaleBitmapByWidth(bitmap, width, true);
			return bitmap;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Decoded so that both sides fit in bound, keeping the aspect ratio; no EXIF rotation. A bound
	 * of zero or less decodes the full size.
	 */
	public static Bitmap getBoundedBitmap(String path, int bound) {
		if (path == null) return null;
		try {
			final String file = Uri.parse(path).getPath();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			if (bound > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file, options);
				if (options.outWidth <= 0 || options.outHeight <= 0) return null;
				options.inSampleSize = getSampleSize(Math.max(options.outWidth, options.outHeight), bound);
				options.inJustDecodeBounds = false;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file, options);
			if (bitmap == null) return null;
			final int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (bound > 0 && longer > bound) {
				final int w = Math.max(1, bitmap.getWidth() * bound / longer);
				final int h = Math.max(1, bitmap.getHeight() * bound / longer);
				final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
				if (scaled != bitmap) bitmap.recycle();
				bitmap = scaled;
			}
			return bitmap;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	// The largest power of two that still leaves size at least target, e.g. 4000 for 1000 gives 4.
	private static int getSampleSize(int size, int target) {
		int sample = 1;
		if (target <= 0) return sample;
		while (size / (sample * 2) >= target) sample *= 2;
		return sample;
	}
	
	public static Rect getBitmapSize(String path) {
		return getImageRect(path);
	}
	
	/**
	 * Bounds only, as torsalor.noza.Storage.getImageRect; an unreadable file gives -1 sides.
	 */
	public static Rect getImageRect(String fileSrcPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Uri.parse(fileSrcPath).getPath(), options);
		Rect rtn = new Rect();
		rtn.left = 0;
		rtn.top = 0;
		rtn.right = options.outWidth;
		rtn.bottom = options.outHeight;
		return rtn;
	}
	
	/**
	 * Looks at the content, not the name: GIF files begin with "GIF8".
	 */
	public static boolean isGif(String path) {
		if (path == null) return false;
		try {
			final FileInputStream is = new FileInputStream(Uri.parse(path).getPath());
			try {
				final byte[] head = new byte[4];
				return is.read(head) == 4 && new String(head, "ISO-8859-1").equals("GIF8");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Case-insensitive. Any path ending in ".jpg" or "jpeg" maps to JPEG and ".png" to PNG; every
	 * other extension gives null.
	 */
	public static Bitmap.CompressFormat getFormat(String path) {
		return Image.getFormat(path);
	}
	
	/**
	 * EXIF rotation in degrees (0, 90, 180 or 270); 0 when there is none or it cannot be read.
	 */
	protected static int getJpegOrientation(String path) {
		if (path == null) return 0;
		try {
			final ExifInterface exif = new ExifInterface(Uri.parse(path).getPath());
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: return 90;
				case ExifInterface.ORIENTATION_ROTATE_180: return 180;
				case ExifInterface.ORIENTATION_ROTATE_270: return 270;
				default: return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	/* Scaling / transforms */
	
	/**
	 * A thumbnail of size by size from the centre of the bitmap.
	 */
	public static Bitmap getThumbBitmap(Bitmap bitmap, int size, boolean recycle) {
		return getThumbBitmap(bitmap, size, size, recycle);
	}
	
	/**
	 * Fills width by height: the bitmap is scaled to cover it and the overflow is cut evenly from
	 * both sides.
	 */
	public static Bitmap getThumbBitmap(Bitmap bitmap, int width, int height, boolean recycle) {
		if (bitmap == null) return null;
		try {
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			final Rect src;
			// Compares w/h with width/height without division.
			if ((long) w * height > (long) h * width) {
				final int cw = (int) ((long) h * width / height);
				src = new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
			} else {
				final int ch = (int) ((long) w * height / width);
				src = new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
			}
			final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			new Canvas(result).drawBitmap(bitmap, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
			if (recycle) bitmap.recycle();
			return result;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Fits the whole bitmap, centred, into width by height; bgColor fills the rest.
	 */
	public static Bitmap getThumbBitmap(Bitmap bitmap, int width, int height, int bgColor, boolean recycle) {
		if (bitmap == null) return null;
		try {
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			final float rate = Math.min((float) width / w, (float) height / h);
			final int dw = Math.round(w * rate);
			final int dh = Math.round(h * rate);
			final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(result);
			canvas.drawColor(bgColor);
			final int left = (width - dw) / 2;
			final int top = (height - dh) / 2;
			canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(left, top, left + dw, top + dh), new Paint(Paint.FILTER_BITMAP_FLAG));
			if (recycle) bitmap.recycle();
			return result;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Scaled to the given width, keeping the aspect ratio.
	 */
	public static Bitmap scaleBitmapByWidth(Bitmap bitmap, int width, boolean recycle) {
		if (bitmap == null || width <= 0) return null;
		try {
			final int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
			final Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
			if (recycle && result != bitmap) bitmap.recycle();
			return result;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Turned by degrees; the input is left alone.
	 */
	protected static Bitmap createRotate(Bitmap bitmap, int degrees) {
		if (bitmap == null) return null;
		try {
			final Matrix matrix = new Matrix();
			matrix.setRotate(degrees);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	// @param mode = 0 : Up-Down, 1 : Left-Right
	public static Bitmap reverse(Bitmap sBitmap, int mode, boolean recycleOriginal) {
		return Image.reverse(sBitmap, mode, recycleOriginal);
	}
	
	/**
	 * The view as drawn now, at its laid out size.
	 */
	public static Bitmap getBitmapFromView(View view) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
		try {
			final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			return bitmap;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/* Composed bitmaps */
	
	/**
	 * A red disc with the number in white, for unread badges.
	 */
	public static Bitmap getNumberRoundRedBitmap(int number) {
		final int size = Math.max(1, UpLayout.scale(40));
		final String text = String.valueOf(number);
		final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Skin.SIGN_RED);
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// Longer numbers get a smaller font so they stay inside the disc.
		paint.setTextSize(size * (text.length() <= 2 ? 0.6f : 1.5f / text.length()));
		final Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(text, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
		return result;
	}
	
	/**
	 * The number as "x" and digits from the drawables n_x and n_0 to n_9, one cell each, as
	 * MyMoney.getFloatBitmap draws its digits.
	 */
	public static Bitmap getIntBitmap(Context context, int number) {
		final int rw = UpLayout.scale(80);
		final int rh = UpLayout.scale(120);
		final String text = "x" + number;
		final Bitmap result = Bitmap.createBitmap(rw * text.length(), rh, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		for (int i = 0; i < text.length(); i++) {
			final Bitmap glyph = getResourceBitmap(context, "n_" + text.charAt(i));
			if (glyph != null) {
				canvas.drawBitmap(glyph, new Rect(0, 0, glyph.getWidth(), glyph.getHeight()), new Rect(rw * i, 0, rw * (i + 1), rh), null);
				glyph.recycle();
			}
		}
		return result;
	}
	
	public static Bitmap getFloatBitmap(Context context, float number) {
		return MyMoney.getFloatBitmap(context, number);
	}
	
	/**
	 * R.drawable.name decoded, or null if there is no such drawable.
	 */
	public static Bitmap getResourceBitmap(Context context, String name) {
		try {
			final int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			return (id == 0) ? null : BitmapFactory.decodeResource(context.getResources(), id);
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The icon (any getDrawable source) cut to a circle.
	 */
	public static Bitmap getRoundBitmap(Context context, String icon) {
		final Drawable drawable = getDrawable(context, icon, getDrawable(context, R.drawable.file_unknown));
		if (drawable == null) return null;
		try {
			int size = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			if (size <= 0) size = UpLayout.scale(96);
			final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(result);
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			canvas.drawOval(new RectF(0, 0, size, size), paint);
			final Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, size, size);
			drawable.draw(new Canvas(square));
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(square, 0, 0, paint);
			square.recycle();
			return result;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * A white disc with the male (even index) or female (odd index) sign in Skin.SEX_COLORS[index].
	 */
	public static Bitmap getSexRoundBitmap(Context context, int index) {
		final int size = Math.max(1, UpLayout.scale(48));
		final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		paint.setColor(Skin.SEX_COLORS[index % Skin.SEX_COLORS.length]);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(size * 0.7f);
		final Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText((index % 2 == 0) ? "\u2642" : "\u2640", size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
		return result;
	}
	
	/**
	 * Writes a jpg cover for a media item to outPath: the picture (or a dark square when it is
	 * null) with the audio or video play sign in the middle.
	 */
	public static void generateMediaCover(Context context, Bitmap src, String outPath, boolean isAudio) {
		try {
			final int w = (src == null) ? 600 : src.getWidth();
			final int h = (src == null) ? 600 : src.getHeight();
			final Bitmap cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(cover);
			canvas.drawColor(Skin.TITLE_BG);
			if (src != null) canvas.drawBitmap(src, 0, 0, null);
			final Bitmap sign = BitmapFactory.decodeResource(context.getResources(), isAudio ? R.drawable.playsign_audio : R.drawable.playsign_video);
			if (sign != null) {
				final int s = Math.min(w, h) / 3;
				canvas.drawBitmap(sign, new Rect(0, 0, sign.getWidth(), sign.getHeight()),
						new Rect((w - s) / 2, (h - s) / 2, (w + s) / 2, (h + s) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
				sign.recycle();
			}
			final FileOutputStream fos = new FileOutputStream(Utils.prepareWriteFile(outPath));
			cover.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			cover.recycle();
		} catch (Error e) {
		} catch (Exception e) {}
	}
	
	/**
	 * A cover for media without a picture, made once in the user's cache directory. "" when there
	 * is no storage.
	 */
	public static String getDefaultMediaCover(User user, boolean isAudio) {
		final String dir = Utils.getCacheDir(user.id);
		if (dir == null) return "";
		final String path = dir + (isAudio ? "/cover_audio.jpg" : "/cover_video.jpg");
		if (!FileInfo.isFileOk(path)) generateMediaCover(user.context, null, path, isAudio);
		return path;
	}
	
}
