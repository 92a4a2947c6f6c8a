/*
 * Shows a Mix read-only in a dialog. The title is taken from the mix, and a MixView with its hint
 * hidden fills the content area.
 */
package torsalor.up.mix;

import android.graphics.Color;
import android.widget.LinearLayout;

import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpDialog;

public class MixPreview extends UpDialog {
	
	protected final MixView mixList;
	
	public MixPreview(final UpLayout upLayout, Mix mix) {
		super(upLayout.context, upLayout, false, false, true);
		frame.title.setEmojiText(mix.getTitleOrSummary());
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(96));
		frame.header.setBackgroundColor(Color.WHITE);
		frame.header.setOrientation(LinearLayout.VERTICAL);
				
		mixList = new MixView(upLayout, frame.surprise, null, null, false, false, null, null);
		mixList.hideHint();
		frame.content.addView(mixList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// The mix is set right away in the constructor, unlike the delayed fill in
		// TaskSubmitterPreview.
		mixList.set(mix);
	}
}
