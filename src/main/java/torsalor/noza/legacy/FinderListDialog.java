/*
 * Puts a FinderList in a titled dialog, filling its content frame, and calls refresh so the first
 * page loads after a short delay.
 */
package torsalor.noza.legacy;

import android.widget.LinearLayout;

import torsalor.noza.NozaLayout;
import torsalor.up.standard.UpDialog;

public class FinderListDialog extends UpDialog {

	public FinderListDialog(NozaLayout upLayout) {
		super(upLayout, false);
		frame.title.setText("Finder List");
		FinderList list = new FinderList(upLayout);
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		list.refresh();
	}

}
