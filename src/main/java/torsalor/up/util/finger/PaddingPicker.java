/*
 * Shows a bottom-anchored dialog with a slider that starts at `currentWidth` and reports picked
 * values to `onWidthPicked`. A large square hint label above the slider stays invisible until
 * showHint is called, and the slider's second callback hides it again. The dialog shows itself
 * from its constructor.
 */
package torsalor.up.util.finger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.SliderView;

public class PaddingPicker extends Dialog {
	
	public PaddingPicker(final Context context, final int currentWidth, final Utils.IntRunnable onWidthPicked) {
		super(context, android.R.style.Theme_Panel);
		final int padding = UpLayout.scale(30);
		
		final LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		
		text = new CnTextView(context);
		text.setBackground(Drawables.getDrawable(context, R.drawable.bg_dialog));
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Skin.COLORFUL_TEXT);
		text.setTextSize(42f);
		text.setBold(true);
		text.setSingleLine(true);
		text.setVisibility(View.INVISIBLE);
		
		final SliderView slider = new SliderView(context, -1, onWidthPicked, new Runnable() {
			@Override
			public void run() {
				text.setVisibility(View.INVISIBLE);
			}
		});
		slider.setRate(currentWidth);
		
		final FrameLayout sliderFrame = new FrameLayout(context);
		sliderFrame.setBackgroundColor(Color.BLACK);
		sliderFrame.setPadding(padding, padding, padding, padding);
		sliderFrame.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UpLayout.scale(50)));
		
		mLinearLayout.addView(text, UpLayout.scale(144), UpLayout.scale(144));
		mLinearLayout.addView(new Blank(context, UpLayout.scale(50)));
		mLinearLayout.addView(sliderFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The no-title feature has to be requested before setContentView, or Android throws.
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(mLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		show();
		// Window attributes are changed after show(). They make the panel full width, wrapped in
		// height, anchored to the bottom and animated like an input method.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_InputMethod;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.gravity = Gravity.BOTTOM;
		window.setAttributes(attr);
	}
	
	final CnTextView text;
	
	public void showHint(String str) {
		text.setText(str);
		text.setVisibility(View.VISIBLE);
	}
}
