/*
 * Shows a banner image cropped to fill the frame, with a bold single-line title on a dark strip
 * along the bottom. set updates the title, resets the image to grey, then loads the image through
 * CachableImage into a per-user cache path. loadingCache records the cache string of the latest
 * set call. A finished load is applied only if loadingCache still holds the same string object
 * that its own call stored, so a slow earlier load cannot replace a newer image.
 */
package torsalor.up.standard.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;

public class ImageTitle extends FrameLayout {
	
	public ImageView topicImage;
	public CnTextView topicTitle;
	public Context context;
	public NozaLayout upLayout;
	/**
	 * Written by each set call and read by the UI-thread update, which checks it by reference.
	 */
	private String loadingCache;
	
	public ImageTitle(NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.setBackgroundColor(Color.GRAY);
		
		topicImage = new ImageView(context);
		topicImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		topicImage.setImageDrawable(new ColorDrawable(Color.GRAY));
		
		final LinearLayout textLayout = new LinearLayout(context);
		textLayout.setBackgroundColor(Color.TRANSPARENT);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		// Bottom gravity pins the title strip to the lower edge of the full-size text layout.
		textLayout.setGravity(Gravity.BOTTOM);
		
		topicTitle = new CnTextView(context);
		topicTitle.setPadding(Noza.scale(20), Noza.scale(15), Noza.scale(20), Noza.scale(15));
		topicTitle.setBackgroundColor(Skin.TRANSPARENT_DARK);
		topicTitle.setTextColor(Color.WHITE);
		topicTitle.setTextSize(18);
		topicTitle.setBold(true);
		topicTitle.setSingleLine(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) topicTitle.setEllipsize(TextUtils.TruncateAt.END);
		topicTitle.setText("");
		textLayout.addView(topicTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		this.addView(topicImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added after the image, so the text layer is drawn on top of it.
		this.addView(textLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void clear() {
		// Light grey here, while set resets to plain grey.
		topicImage.setImageDrawable(new ColorDrawable(Color.LTGRAY));
	}
	
	public void set(String text, String path) {
		// A null text keeps the previous title and only replaces the image.
		if (text != null) {
			// Old platforms get no ellipsis, so the title is cut by hand
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && text.length() > 12) {
				// For example, a 20-character title becomes its first 12 characters followed by
				// "...".
				text = text.substring(0, 12) + "...";
			}
			topicTitle.setText(text);
		}
		
		topicImage.setImageDrawable(new ColorDrawable(Color.GRAY));
		
		final String cache = Storage.getCachePath(path, upLayout.user.id);
		loadingCache = cache;
		new CachableImage(this.getContext(), upLayout.user.id).run(path, cache, new Runnable() {
			public void run() {
				try {
					// Tries a decode bounded to 480 first, then falls back to decoding the full
					// file.
					Bitmap a = Drawables.getBoundedBitmap(cache, 480);
					if (a == null) a = BitmapFactory.decodeFile(cache);
					if (a != null) {
						final Bitmap b = a;
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (cache == loadingCache) topicImage.setImageBitmap(b);
								} catch (Exception e) {}
							}});
					}
				} catch (Exception e) { }
			}});
	}
	
}
