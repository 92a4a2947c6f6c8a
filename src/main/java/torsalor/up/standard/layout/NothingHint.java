/*
 * A centred, transparent hint row shows a fixed unhappy icon at 36 units beside one line of dark
 * text. The text comes from the string resource id given to the constructor.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;

public class NothingHint extends LinearLayout {

	public NothingHint(Context context, int hint) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setPadding(0, Noza.scale(25), 0, Noza.scale(25));
		
		ImageView icon = new ImageView(context);
		icon.setBackgroundColor(Color.TRANSPARENT);
		icon.setImageResource(R.drawable.unhappy);
		
		CnTextView text = new CnTextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setPadding(Noza.scale(5), 0, 0, 0);
		text.setTextSize(13);
		text.setTextColor(Skin.COLOR_DARK);
		text.setSingleLine(true);
		text.setGravity(Gravity.CENTER);
		// The hint is a string resource id, so a raw string cannot be shown this way.
		text.setText(hint);
		
		addView(icon, Noza.scale(36), Noza.scale(36));
		addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

}
