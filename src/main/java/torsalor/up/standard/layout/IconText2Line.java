/*
 * Builds a row layout: a 72-unit square ImageButton on the left and a vertical column with a
 * single-line name over a smaller status line. set fills all three views. It hides the status line
 * when there is nothing to show, so the name alone is centered against the icon.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;

public class IconText2Line extends LinearLayout {
	
	public final ImageButton icon;
	public final SignTextView name;
	public final CnTextView status;
	
	public IconText2Line(final Context context){
		super(context);
		final int padding = Noza.scale(10);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		// The right padding is wider than the other three sides, keeping the text clear of that
		// edge.
		this.setPadding(padding, padding, Noza.scale(32), padding);
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, 0, 0, 0);
		
		name = new SignTextView(context);
		name.setTextColor(Skin.COLOR);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(16);
		name.setSingleLine();
		// An ellipsis is set only on API levels above GINGERBREAD_MR1; on older levels none is
		// requested.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			name.setEllipsize(TruncateAt.END);
		}
		
		status = new CnTextView(context);
		status.setTextColor(Skin.COLOR);
		status.setBackgroundColor(Color.TRANSPARENT);
		status.setTextSize(12);
		status.setSingleLine();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			status.setEllipsize(TruncateAt.END);
		}
		
		layout.addView(name, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(status, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Shows a light gray placeholder and has no click action until set supplies an image.
		icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
		icon.setBackgroundColor(Color.TRANSPARENT);
		this.addView(icon, new LayoutParams(Noza.scale(72), Noza.scale(72)));
		// Weight 1 lets the text column take all the width left over after the icon.
		this.addView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	public void set(final int iconRes, final String nameText, final String statusText) {
		icon.setImageResource(iconRes);
		name.setEmojiText(nameText);
		// A null, empty or whitespace-only status hides the line with GONE, so it takes no space
		// and the name is centered alone.
		if (statusText == null || statusText.trim().length() == 0) {
			status.setVisibility(View.GONE);
		} else {
			status.setEmojiText(statusText);
			status.setVisibility(View.VISIBLE);
		}
	}
	
}
