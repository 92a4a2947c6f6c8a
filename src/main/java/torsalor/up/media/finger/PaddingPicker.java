/*
 * Bottom-anchored panel dialog with a white slider for picking a width, and a large hint box above
 * it that the caller fills through showHint. The dialog shows itself from the constructor. The
 * slider sends picked values straight to onWidthPicked and hides the hint through its second
 * callback.
 */
package torsalor.up.media.finger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.SliderView;

public class PaddingPicker extends Dialog {
	
	final CnTextView text;
	
	public PaddingPicker(final Context context, int currentWidth, Storage.IntRunnable onWidthPicked) {
		super(context, android.R.style.Theme_Panel);
		
		final int padding = Noza.scale(30);
		
		final LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		
		text = new CnTextView(context);
		text.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_dialog));
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Skin.COLORFUL_TEXT);
		text.setTextSize(42f);
		text.setBold(true);
		text.setSingleLine(true);
		// INVISIBLE rather than GONE keeps the 144-pixel box in the layout, so the slider does not
		// jump when a hint appears.
		text.setVisibility(View.INVISIBLE);
		
		final SliderView slider = new SliderView(context, Color.WHITE, onWidthPicked, new Runnable(){
			@Override
			public void run() {
				text.setVisibility(View.INVISIBLE);
			}
		});
		// The slider starts at the caller's current width.
		slider.setRate(currentWidth);
		
		final FrameLayout sliderFrame = new FrameLayout(context);
		sliderFrame.setBackgroundColor(Color.BLACK);
		sliderFrame.setPadding(padding, padding, padding, padding);
		sliderFrame.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Noza.scale(50)));
		
		mLinearLayout.addView(text, Noza.scale(144), Noza.scale(144));
		mLinearLayout.addView(new Blank(context, Noza.scale(50)));
		mLinearLayout.addView(sliderFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
		final Window window = getWindow();
        // Android requires requestFeature before content is set, so this call comes before
        // setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(mLinearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Shown before the window attributes are changed; after show, the panel is stretched to
        // full width, pinned to the bottom, and uses the input-method animation.
        show();
        
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_InputMethod;
        attr.width = WindowManager.LayoutParams.FILL_PARENT;
	    attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    attr.gravity = Gravity.BOTTOM;
	    window.setAttributes(attr);
	}
	
	/**
	 * Shows the text until the slider's second callback hides it again.
	 */
	public void showHint(String str) {
		text.setText(str);
		text.setVisibility(View.VISIBLE);
	}
	
}
