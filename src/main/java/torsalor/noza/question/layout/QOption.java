/*
 * One answer-choice row: an index icon taken from InputerOfOption.getIndexDrawable, followed by
 * underlined text. set switches the row between votable and read-only. Votable rows use the
 * colorful text color, show the underline and run the given Runnable on touch with a grey pressed
 * background. Read-only rows use the plain color, drop the underline and clear the touch listener,
 * so they no longer react to touches.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.TextViewBorderBottom;

public class QOption extends LinearLayout {
	
	private final ImageView icon;
	private final TextViewBorderBottom text;
	
	public QOption(Context context, int index) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(Noza.scale(3), Noza.scale(3), Noza.scale(3), Noza.scale(3));
		
		this.icon = new ImageView(context);
		// The icon depends only on the position given at construction, so a row always shows the
		// same index.
		this.icon.setImageResource(InputerOfOption.getIndexDrawable(index));
		
		this.text = new TextViewBorderBottom(context, Skin.COLORFUL_TEXT);
		this.text.setTextColor(Skin.COLOR);
		this.text.setBackgroundColor(Color.TRANSPARENT);
		this.text.setPadding(Noza.scale(6), Noza.scale(3), Noza.scale(6), Noza.scale(3));
		this.text.setTextSize(15);
		
		this.addView(icon, new LayoutParams(Noza.scale(32), Noza.scale(32)));
		this.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void setTextSize(int textSize) {
		this.text.setTextSize((float) textSize);
	}

	public void setTextColor(int color) {
		this.text.setTextColor(color);
	}
	
	public void setBold(boolean bold) {
		this.text.setBold(bold);
	}
	
	public void removeLine() {
		this.text.removeLine();
	}
	
	public void setText(String str) {
		// Goes through setEmojiText, like set, rather than plain setText.
		this.text.setEmojiText(str);
	}
	
	/**
	 * The end ellipsis is applied only on GINGERBREAD_MR1 or later; on older versions only
	 * single-line mode is set.
	 */
	public void setSingleLine(boolean singleLine) {
		if (singleLine) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				this.text.setEllipsize(TextUtils.TruncateAt.END);
			}
			this.text.setSingleLine(true);
		} else {
			this.text.setSingleLine(false);
		}
	}
	
	public void set(String optionText, Runnable optionRunnable, boolean canVote) {
		this.text.setEmojiText(optionText);
		// The text color and underline follow the same flag as the touch handling below, so a row
		// that looks tappable is the one that reacts.
		if (canVote) {
			this.text.setTextColor(Skin.COLORFUL_TEXT);
			this.text.addLine();
		} else {
			this.text.setTextColor(Skin.COLOR);
			this.text.removeLine();
		}
		if (canVote) {
			// The row itself, not only the text, takes the touch and shows a light grey background
			// while pressed.
			this.setOnTouchListener(new TouchListener(this, optionRunnable, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
		} else {
			this.setOnTouchListener(null);
		}
	}
	
}
