/*
 * Shows the blacklist in a dialog: a BlackList view fills the dialog's content area and is
 * refreshed once, right after it is added.
 */
package torsalor.up.sns;

import android.widget.LinearLayout;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.UpDialog;

public class BlackListDialog extends UpDialog {
	
	public BlackListDialog(final NozaLayout upLayout) {
		super(upLayout, false);
		frame.title.setText(R.string.blacklist);
		final BlackList view = new BlackList(upLayout);
		frame.content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		view.refresh();
	}
	
}
