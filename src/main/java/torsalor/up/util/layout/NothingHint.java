/*
 * A centered horizontal hint: the unhappy drawable at 36 units next to a single-line dark caption,
 * with 25 units of vertical padding. The int constructor resolves a string resource first. text is
 * public so the caption can be changed later.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class NothingHint extends LinearLayout {
	
	public final CnTextView text;
	
	public NothingHint(Context context, int hint) {
		this(context,context.getString(hint));
	}
	
	public NothingHint(Context context, String hint) {
		super(context);
		
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setPadding(0,UpLayout.scale(25),0,UpLayout.scale(25));
		
		final ImageView image = new ImageView(context);
		image.setBackgroundColor(Color.TRANSPARENT);
		image.setImageResource(R.drawable.unhappy);
		
		text = new CnTextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setPadding(UpLayout.scale(5), 0, 0, 0);
		text.setTextSize(13);
		text.setTextColor(Skin.COLOR_DARK);
		text.setSingleLine(true);
		text.setGravity(Gravity.CENTER);
		text.setText(hint);
		
		addView(image, new LinearLayout.LayoutParams(UpLayout.scale(36), UpLayout.scale(36)));
		addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

}
