/*
 * Dialog listing the alarm's options from index 1 onward as stacked buttons, with spacers between
 * them; option 0 is left out. Tapping a button dismisses the dialog and passes that option's index
 * to onClick. The constructor calls show() itself, and the window attributes are changed only
 * after show().
 */
package torsalor.up.util.alarm;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.TextButton;

public class AlarmRunnerOptionDialog extends Dialog {
	
	public AlarmRunnerOptionDialog(final UpLayout upLayout, final Alarm alarm, final Utils.IntRunnable onClick) {
		super(upLayout.context, android.R.style.Theme_Panel);
		
		final Block layout = new Block(upLayout.context);
		final int padding = UpLayout.scale(15);
		layout.inner.setPadding(padding, padding, padding, padding);
		
		// Starting at 1 skips option 0, which the caller shows as a separate button.
		for (int i = 1; i < alarm.options.size(); i++) {
			final Option option = alarm.options.get(i);
			// A final copy of i gives each click handler its own index.
			final int index = i;
			final TextButton button = new TextButton(upLayout.context,
					option.text, Gravity.CENTER, Color.WHITE,
					Skin.COLORFUL, Skin.COLORFUL_DARK, new Runnable() {
						public void run() {
							dismiss();
							if (onClick != null) { onClick.run(index); }
						}
					});
			button.setBold(true);
			button.setGravity(Gravity.CENTER);
			button.setPadding(padding, padding, padding, padding);
			// A spacer goes only between buttons, not before the first.
			if (i > 1) { layout.inner.addView(new Blank(upLayout.context, padding)); }
			layout.inner.addView(button, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		final Window window = this.getWindow();
		// The no-title feature must be requested before setContentView, which is why it comes
		// first here.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		this.setContentView(layout);
		show();
		// Attributes are set after show(), giving a centred dialog of DIALOG_WIDTH with the
		// background dimmed by half.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.gravity = Gravity.CENTER;
		attr.width = UpLayout.DIALOG_WIDTH;
		attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		attr.dimAmount = 0.5f;
		window.setAttributes(attr);
	}
}
