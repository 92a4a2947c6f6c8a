/*
 * A horizontal row with a 36-unit square icon, centred vertically beside a wrapping text label in
 * the skin colour. set() fills both, and setColor() changes only the text colour.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class TextWithIcon extends LinearLayout {
	
    /**
     * Both children are public so callers can restyle them after construction.
     */
    public final ImageView iconView;
    public final CnTextView textView;
	
	public TextWithIcon(Context context){
		super(context);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		iconView = new ImageView(context);
		final int iconSize = UpLayout.scale(36);
		this.addView(iconView, new LinearLayout.LayoutParams(
				iconSize, iconSize));
		
		textView = new CnTextView(context);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setTextSize(15);
		textView.setTextColor(Skin.COLOR);
		textView.setSingleLine(false);
		textView.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
		// Wrap-content keeps the label only as wide as its text. The 5 scaled units of side
		// padding separate it from the icon.
		this.addView(textView, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void set(final int photoId,final String text){
		iconView.setImageResource(photoId);
		textView.setEmojiText(text);
	}
	
	public void setColor(final int color){
		textView.setTextColor(color);
	}
	
}
