/*
 * A Border row that holds a square icon on the left and up to six lines of text filling the rest
 * of the width. Both child views are public, so callers set the image and text directly. The
 * border colour and width go to the Border constructor.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class TextBorderLink extends Border {
	
	public final ImageView iconView;
	public final CnTextView textView;
	
	public TextBorderLink(Context context, int borderColor, int borderWidth) {
		super(context, borderColor, borderWidth);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		iconView = new ImageView(context);
		iconView.setBackgroundColor(Color.TRANSPARENT);
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		textView = new CnTextView(context);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setTextSize(14);
		textView.setTextColor(Skin.COLOR);
		textView.setMaxLines(6);
		textView.setPadding(UpLayout.scale(10), 0, 0, 0);
		
		// The icon keeps a fixed square of scale(72), cropped to fill it.
		addView(iconView, UpLayout.scale(72), UpLayout.scale(72));
		// Weight 1 lets the text take all the width the icon leaves.
		addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}
}
