/*
 * Lays out a fixed-size square icon beside a wrapping text label in a horizontal row, both
 * vertically centered on a transparent background. set fills both views, and setColor changes only
 * the label.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;

public class IconText extends LinearLayout {
	
	private final ImageView iconView;
	private final CnTextView textView;
	public IconText(final Context context) {
		super(context);
		this.setOrientation(HORIZONTAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		iconView = new ImageView(context);
		final int size = Noza.scale(36);
		this.addView(iconView, new LayoutParams(size, size));
		
		textView = new CnTextView(context);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setTextSize(15);
		textView.setTextColor(Skin.COLOR);
		// Multi-line, so long text wraps beside the icon instead of running off in one line.
		textView.setSingleLine(false);
		textView.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
		this.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void set(final int res, final String text) {
		iconView.setImageResource(res);
		textView.setText(text);
	}
	
	public void setColor(final int color) {
		textView.setTextColor(color);
	}
	
}
