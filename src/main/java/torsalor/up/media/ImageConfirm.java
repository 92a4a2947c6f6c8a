/*
 * Shows a bitmap in a full-screen black dialog with no title and one centred confirm button.
 * Tapping the button dismisses the dialog and then runs the optional callback. The bitmap is
 * handed to the image layout 100 ms after construction, through a Handler bound to the
 * constructing thread's looper.
 */
package torsalor.up.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.up.file.ImageViewerS;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.ResourceButton;

public class ImageConfirm extends UpDialog {
	public ImageConfirm(final NozaLayout upLayout, final Bitmap bitmap, final Runnable confirmRunnable) {
		super(upLayout, false);
		frame.setBackgroundColor(Color.BLACK);
		frame.titleLayout.setVisibility(View.GONE);
		
		/* Content */

		final ImageViewerS.ImageLayout layout = new ImageViewerS.ImageLayout(upLayout);
		frame.content.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		int padding = Noza.scale(15.0f);
		frame.buttons.setPadding(padding, padding, padding, padding);
		frame.buttons.setGravity(Gravity.CENTER);
		frame.buttons.addView(new ResourceButton.ConfirmButton(context, new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed before the callback runs, so any dialog the callback
				// opens does not sit under this one.
				dismiss();
				if (confirmRunnable != null) confirmRunnable.run();
			}
		}), new LinearLayout.LayoutParams(Noza.scale(60), Noza.scale(60)));
		/* Set Bitmap */
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// This load runs after the layout has already been added to the dialog content.
				layout.load(bitmap);
			}
		}, 100);
	}
}
