/*
 * Builds a header with a full-width image (centre-cropped) and, over its bottom edge, a
 * translucent dark strip holding a title, an optional hint and optional icon buttons. The image
 * and a vertical text column are stacked in the FrameLayout at the same height. A weighted empty
 * spacer in that column pushes the strip to the bottom. The image starts as a gray placeholder and
 * is loaded through Cacher, with setEmergingImage when async is true and setImage otherwise.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class ImageHeader extends FrameLayout{
	
	public final UpLayout upLayout;
	public final ImageView image;
	public final LinearLayout line;
	public final CnTextView title;
	public final CnTextView hint;
	
	public ImageHeader(UpLayout upLayout, String imagePath, String titleText) {
		// The short form has no hint and loads the image asynchronously.
		this(upLayout, imagePath, titleText, null, true);
	}
	
	public ImageHeader(UpLayout upLayout, String imagePath, String titleText, String hintText, boolean async) {
		this(upLayout, imagePath, titleText, hintText, 0, async);
	}
	
	public ImageHeader(UpLayout upLayout, String imagePath, String titleText, String hintText, int height, boolean async) {
		super(upLayout.context);
		this.upLayout = upLayout;
		final Context context = upLayout.context;
		setBackgroundColor(Color.GRAY);
		// A height of zero or below defaults to 0.618 of the screen width; 1080 gives 667 after
		// truncation.
		if (height <= 0) height = (int) (UpLayout.SCREEN_WIDTH * 0.618);
		image = new ImageView(context);
		image.setScaleType(ScaleType.CENTER_CROP);
		// The gray placeholder stays until Cacher sets the real image.
		image.setImageDrawable(new ColorDrawable(Color.GRAY));
		image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		addView(image);
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setBackgroundColor(Color.TRANSPARENT);
		textLayout.setGravity(Gravity.BOTTOM);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		// Giving the column the image's height makes it cover the image exactly.
		addView(textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		FrameLayout blank = new FrameLayout(context);
		blank.setBackgroundColor(Color.TRANSPARENT);
		// A weight of 1 gives the spacer all leftover height, so the strip sits at the bottom.
		textLayout.addView(blank, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		line = new LinearLayout(context);
		line.setBackgroundColor(Skin.TRANSPARENT_DARK);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);
		// Being clickable makes the strip take touches that land on it.
		line.setClickable(true);
		line.setPadding(UpLayout.scale(30), UpLayout.scale(20), UpLayout.scale(20), UpLayout.scale(20));
		textLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		title = new CnTextView(context);
		title.setPadding(0, 0, UpLayout.scale(20), 0);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		title.setBold(true);
		title.setSingleLine();
		title.setEllipsize(TruncateAt.END);
		// A weight of 1 gives the title the width left over after the hint and any buttons; long
		// titles are cut with an ellipsis at the end.
		line.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		hint = new CnTextView(context);
		hint.setPadding(0, 0, UpLayout.scale(10), 0);
		hint.setBackgroundColor(Color.TRANSPARENT);
		hint.setTextColor(Color.WHITE);
		hint.setTextSize(15);
		hint.setBold(true);
		hint.setSingleLine();
		hint.setEllipsize(TruncateAt.END);
		line.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// A null title leaves the text as it is; a null hint hides the hint view.
		setTitle(titleText);
		setHint(hintText);
		// The image loads only after all views and texts are in place.
		if (async) Cacher.setEmergingImage(upLayout.user, image, imagePath);
		else Cacher.setImage(upLayout.user, image, imagePath);
	}
	
	public void setTitle(String titleText) {
		if (titleText != null) title.setText(titleText);
	}
	
	public void setHint(String hintText) {
		if (hintText != null) {
			hint.setText(hintText);
			hint.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the title can take the freed width.
			hint.setVisibility(View.GONE);
		}
	}
	
	public void setTitleSingleLine(boolean on) {
		title.setSingleLine(on);
	}
	
	public void addButton(int res, int padding, Runnable runnable) {
		ImageButton button = new ImageButton(getContext(), res, runnable);
		button.setPadding(padding, padding, padding, padding);
		// Each button is a 48-scaled-pixel square appended after the hint; the padding shrinks its
		// image inside that square.
		line.addView(button, UpLayout.scale(48), UpLayout.scale(48));
	}
	
	public void removeAllButtons() {
		// Walking backwards keeps the remaining indices valid as children are removed; only
		// ImageButton children are taken out.
		for (int i = line.getChildCount() - 1; i >= 0; i--) {
			View view = line.getChildAt(i);
			if (view instanceof ImageButton) line.removeView(view);
		}
	}

}
