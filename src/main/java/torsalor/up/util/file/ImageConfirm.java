/*
 * Shows an image with no title bar, on black, above a single centered confirm button. Pressing the
 * button closes the dialog and then runs the given callback if there is one. An ImageViewer
 * ImageLayout loads the image 100 ms after construction, posted on the current thread's looper.
 */
package torsalor.up.util.file;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageViewer.ImageLayout;
import torsalor.up.util.layout.ResourceButton.ConfirmButton;

public class ImageConfirm extends UpDialog {

	public ImageConfirm(final UpLayout upLayout, final String path,
			final Runnable confirmRunnable) {
		super(upLayout, false);
		frame.setBackgroundColor(Color.BLACK);
		frame.titleLayout.setVisibility(View.GONE);

		final ImageLayout layout = new ImageLayout(upLayout, 1024);
		frame.content.addView(layout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		final int padding = UpLayout.scale(15f);
		// The 15 and 60 values are scaled through UpLayout.scale before use, giving the button's
		// padding and its square size.
		frame.buttons.setPadding(padding, padding, padding, padding);
		frame.buttons.setGravity(Gravity.CENTER);
		frame.buttons.addView(new ConfirmButton(context,
				new Runnable() {
					@Override
					public void run() {
						// The dialog is dismissed before the callback runs.
						dismiss();
						if (confirmRunnable != null) {
							confirmRunnable.run();
						}
					}
				}), new LinearLayout.LayoutParams(UpLayout.scale(60f), UpLayout
				.scale(60f)));

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				layout.load(path, null);
			}
		}, 100);
	}

}
