/*
 * A white horizontal row with a 48-unit icon and a title that fills the remaining width. With a
 * runnable, taps run it through a TouchListener given white and light-gray backgrounds; without
 * one, the row ignores touches.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;

public class ListLine extends LinearLayout {
	
	public final ImageView icon;
	public final SignTextView titleView;
	public int TITLE_WIDTH = 135;
	
	public ListLine(Context context, int iconImg, String title, Runnable runnable) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(
				UpLayout.scale(20),UpLayout.scale(15),
				UpLayout.scale(20),UpLayout.scale(15));
		icon = new ImageView(context);
		icon.setImageResource(iconImg);
		addView(icon,new LinearLayout.LayoutParams(
				UpLayout.scale(48),
				UpLayout.scale(48)));
		titleView = new SignTextView(context);
		titleView.setBackgroundColor(Color.TRANSPARENT);
		titleView.setGravity(Gravity.LEFT);
		titleView.setTextSize(16);
		titleView.setTextColor(Skin.COLOR);
		titleView.setText(title);
		titleView.setPadding(UpLayout.scale(16),0,UpLayout.scale(10),0);
		addView(titleView,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,1));
		if (runnable!=null) {
			// setBg returns the listener, so it can be chained here and passed straight to
			// setOnTouchListener.
			setOnTouchListener(new TouchListener(this,runnable,null).setBg(Color.WHITE,Color.LTGRAY));
		} else {
			// Clears any listener and makes the row non-clickable, so it neither reacts to a tap
			// nor shows a press.
			setOnTouchListener(null);
			setClickable(false);
		}
	}
	
	public ListLine(Context context, int iconImg, int title, Runnable runnable) {
		// Resolves the string resource and delegates to the String constructor.
		this(context, iconImg, context.getString(title), runnable);
	}
	
}
