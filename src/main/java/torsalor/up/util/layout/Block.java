/*
 * A padded white card: the Border base, given Skin.LINE, wraps 10 units of padding around an inner
 * vertical panel with a light background and 15 units of its own padding. Content goes into the
 * public inner field rather than into the Block itself.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class Block extends Border {
	
	final public LinearLayout inner;
	
	public Block(final Context context) {
		super(context, Skin.LINE);
		int p = UpLayout.scale(10);
		this.setPadding(p, p, p, p);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
		inner = new LinearLayout(context);
		inner.setBackgroundColor(Skin.BG_LIGHT);
		inner.setOrientation(LinearLayout.VERTICAL);
		p = UpLayout.scale(15);
		inner.setPadding(p, p, p, p);
		this.addView(inner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
