/*
 * A list row with a 72-unit square icon button on the left and a column beside it. The column
 * holds a name line at size 16 and a status line at size 12, both single-line and cut with an
 * ellipsis at the end. set() fills all three and hides the status line when it has no text.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class TextWithIcon2Line extends LinearLayout {
	
    public final ImageButton icon;
	public final SignTextView name;
	public final CnTextView status;
	
	public TextWithIcon2Line(Context context){
		super(context);
		final int padding = UpLayout.scale(10);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(padding, padding, padding, padding);
		
		LinearLayout big = new LinearLayout(context);
		big.setBackgroundColor(Color.TRANSPARENT);
		big.setOrientation(LinearLayout.VERTICAL);
		big.setGravity(Gravity.CENTER_VERTICAL);
		// Left-only padding makes the gap between icon and column. The outer row already adds 10
		// scaled units on every side.
		big.setPadding(padding, 0, 0, 0);
		
		name = new SignTextView(context);
		name.setTextColor(Skin.COLOR);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(16);
		name.setSingleLine();
		name.setEllipsize(TruncateAt.END);
		
		status = new CnTextView(context);
		status.setTextColor(Skin.COLOR);
		status.setBackgroundColor(Color.TRANSPARENT);
		status.setTextSize(12);
		status.setSingleLine();
		status.setEllipsize(TruncateAt.END);
		
		big.addView(name, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		big.addView(status, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		icon = new ImageButton(context,
				new ColorDrawable(Color.LTGRAY), null);
		icon.setBackgroundColor(Color.TRANSPARENT);
		this.addView(icon, new LinearLayout.LayoutParams(
						UpLayout.scale(72),UpLayout.scale(72)));
		// Weight 1 gives the column whatever width the icon leaves, so long text is ellipsized
		// within that width.
		this.addView(big, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		
	}
	
	public void set(final int photoId,final String text0,final String text1){
		icon.setImageResource(photoId);
		name.setEmojiText(text0);
        // Null, empty or blank status text such as "  " hides the line with GONE. The column's
        // vertical centring then leaves the name alone in the middle.
        if(text1 == null || text1.trim().length() == 0){
        	status.setVisibility(GONE);
        } else {
        	status.setEmojiText(text1);
        	status.setVisibility(VISIBLE);
        }
	}
	
}
