/*
 * Shows a question body in a QPagerView that fills an UpDialog's content area, titled with the
 * body's title and bound to the given group item.
 */
package torsalor.noza.question.dialog;

import android.widget.LinearLayout;

import torsalor.noza.NozaLayout;
import torsalor.noza.question.GroupItem;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.layout.QPagerView;
import torsalor.up.standard.UpDialog;

public class BodyDialog extends UpDialog {

	public BodyDialog(NozaLayout upLayout, QuestionBody body, GroupItem groupItem) {
		super(upLayout, false);
		frame.title.setText(body.getTitle());
		QPagerView bodyView = new QPagerView(upLayout);
		bodyView.set(body, groupItem, null);
		frame.content.addView(bodyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
}
