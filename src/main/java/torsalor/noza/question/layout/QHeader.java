/*
 * Shows a one-row summary for a question. The left label takes the spare width and holds the asker
 * summary, the answer count and a status. The right label marks private questions. set() rebuilds
 * both texts each time it is called.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.noza.question.Answers;
import torsalor.noza.question.Question;
import torsalor.up.standard.Skin;
import torsalor.up.standard.layout.CnTextView;

public class QHeader extends LinearLayout {
	
	private final CnTextView hint;
	private final CnTextView isPublic;
	
	public QHeader(Context context) {
		super(context);
	    hint = new CnTextView(context);
	    hint.setTextColor(Skin.COLOR_DARK);
	    hint.setTextSize(12);
	    isPublic = new CnTextView(context);
	    isPublic.setTextColor(Skin.COLOR_DARK);
	    isPublic.setTextSize(12);
	    
	    this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
	    
	    this.addView(hint, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		this.addView(isPublic, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void set(Question question, Answers output) {
		final Context context = this.getContext();
		String hintText = question.getUserSummary(context);
		// The count is added only when output is not null, with answerTotal in place of {n}. At
		// most one status follows, checked in this order: disabled 1, disabled -1 (on a new line,
		// with the deny reason), answered, finished.
		if (output != null) hintText += context.getString(R.string.answer_current).replace("{n}", "" + output.answerTotal) + " ";
		if (question.disabled == 1) {
			hintText += context.getString(R.string.status_disabled);
		} else if (question.disabled == -1) {
			hintText += "\n" + context.getString(R.string.status_denyed) + ":" + question.denyReason;
		} else if (question.answered) {
			hintText += context.getString(R.string.answer_already);
		} else if (question.finished) {
			hintText += context.getString(R.string.status_finished);
		}
		hint.setText(hintText);
		// Any nonzero onlyFriend shows the private label; zero sets an empty string.
		isPublic.setText(question.onlyFriend == 0 ? "" : context.getString(R.string.scope_private));
	}
}
