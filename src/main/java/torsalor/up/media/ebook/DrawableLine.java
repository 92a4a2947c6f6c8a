/*
 * Represents one image entry in a paged layout. The constructor loads the image once, through the
 * DrawableGetter if one is given or through Drawables otherwise. It uses that image only to work
 * out a scaled size, kept in mRect. For http/https addresses with no getter, it also stores a PNG
 * copy in a cache folder and keeps that file URL in mUrl. draw reloads the image from mUrl on
 * every call and centres it at mRect's size. The entry has no text or index title and never breaks
 * a page.
 */
package torsalor.up.media.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import torsalor.up.media.Drawables;
import torsalor.up.media.Image;
import torsalor.up.util.Encode;

public class DrawableLine implements LineInterface
{	
	private final Context mContext;
	private final DrawableGetter mGetter;
	private final String mUrl;
	private final Rect mRect;
	
	public DrawableLine(Context context,
			String url, int width, int height, int maxWidth, int maxHeight, String cachePath,
			DrawableGetter getter)
	{
		mContext = context;
		mGetter = getter;
		// This drawable is used only for sizing and, for remote URLs, for writing the cached PNG;
		// draw fetches it again from mUrl.
		Drawable mDrawable = (mGetter == null) ? Drawables.getDrawable(context, url) : mGetter.run(url);
		mRect = getScaledImageRect(mDrawable, width, height, maxWidth, maxHeight);
		if (mGetter != null)
		{
			mUrl = url;
		}
		else if (url.toLowerCase().startsWith("file://"))
		{
			mUrl = url;
		}
		else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))
		{
			// Remote images are cached locally as PNG files named by the URL's hash
			Bitmap bitmap = ((BitmapDrawable)mDrawable).getBitmap();
			// With no cache path given, the ebookcache folder on external storage is used; if
			// storage is not mounted the remote URL is kept as is.
			cachePath = (cachePath != null) ? cachePath : getCachePath();
			if (cachePath != null)
			{
				// The file name is the URL's MD5, so the same URL always maps to the same file; an
				// existing file is reused, not written again at quality 90.
				mUrl = cachePath + "/" + Encode.md5(url, true) + ".png";
				File file = new File(Uri.parse(mUrl).getPath());
				if (!file.exists())
				{
					Image.saveBitmap(bitmap, 90, mUrl);
				}
			}
			else
			{
				mUrl = url;
			}
			bitmap.recycle();
		}
		else
		{
			mUrl = url;
		}
	}
	
	private static String getCachePath()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
		? "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/ebookcache" : null;
	}
	
	@Override
	public String getIndexTitle() {
		return null;
	}

	@Override
	public int getHeight() {
		return mRect.height();
	}
	
	@Override
	public String getText() {
		return null;
	}

	@Override
	public boolean isPageBreak() {
		return false;
	}

	@Override
	public boolean isNull() {
		return mUrl == null;
	}

	@Override
	public void draw(Canvas canvas, Rect rect)
	{
		if (isNull()) return;
		// Centres the scaled image, e.g. a 600-wide rect with a 400-wide image gives left =
		// rect.left + 100.
		int left = rect.left + (rect.width()-mRect.width())/2;
		int top = rect.top + (rect.height()-mRect.height())/2;
		Drawable drawable = (mGetter == null) ? Drawables.getDrawable(mContext, mUrl) : mGetter.run(mUrl);
		drawable.setBounds(
				left,
				top,
				left + mRect.width(),
				top + mRect.height());
		drawable.draw(canvas);
	}
	
	/**
	 * Fits the intrinsic size inside maxWidth x maxHeight by dividing by the larger ratio, and
	 * only ever shrinks. For example, 800x600 into 400x400 gives rh = max(2, 1.5) = 2, so the
	 * result is 400x300. A 200x100 image gives rh = 0.5 and keeps 200x100. If both intrinsic sizes
	 * are negative, the whole max box is returned.
	 */
	public static Rect getScaledImageRect(Drawable imageDrawable, int maxWidth, int maxHeight)
	{
		int width = imageDrawable.getIntrinsicWidth();
		int height = imageDrawable.getIntrinsicHeight();
		if (width < 0 && height < 0)
		{
			return new Rect(0, 0, maxWidth, maxHeight);
		}
		else
		{
			float rh = Math.max((float)width/maxWidth, (float)height/maxHeight);
			return (rh > 1) ? new Rect(0, 0, Math.round(width/rh), Math.round(height/rh)) : new Rect(0, 0, width, height);
		}
	}
	
	/**
	 * A negative width or height means it was not requested. In that case the requested side is
	 * capped at its maximum and the image's intrinsic size is fitted into it. When both are given
	 * the intrinsic size is ignored, e.g. 1000x500 with max 500x500 gives rh = 2 and 500x250.
	 */
	public static Rect getScaledImageRect(Drawable imageDrawable, int width, int height, int maxWidth, int maxHeight)
	{
		if (width < 0 && height < 0)
		{
			return getScaledImageRect(imageDrawable, maxWidth, maxHeight);
		}
		else if (width < 0)
		{
			return getScaledImageRect(imageDrawable, maxWidth, Math.min(height, maxHeight));
		}
		else if (height < 0)
		{
			return getScaledImageRect(imageDrawable, Math.min(width, maxWidth), maxHeight);
		}
		else
		{
			float rh = Math.max((float)width/maxWidth, (float)height/maxHeight);
			return (rh > 1) ? new Rect(0, 0, Math.round(width/rh), Math.round(height/rh)) : new Rect(0, 0, width, height);
		}
	}
	
	/**
	 * Supplies drawables for a URL in place of Drawables; when one is set, the constructor keeps
	 * the URL unchanged and caches nothing.
	 */
	public static abstract class DrawableGetter
	{
		public abstract Drawable run(String url);
	}
}
