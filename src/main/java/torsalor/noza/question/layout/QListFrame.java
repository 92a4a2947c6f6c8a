/*
 * Stacks a QList under a SurpriseCover in one frame, so the cover draws over the list. Answers
 * reported by the list are passed to the cover's showSurprise. Scrolling so that the first visible
 * item is at index 2 or later shows a go-to-top button that jumps back to the first item;
 * scrolling back hides it.
 */
package torsalor.noza.question.layout;

import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.column.Column;
import torsalor.up.standard.Skin;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.SurpriseCover;

public class QListFrame extends FrameLayout {
	public final SurpriseCover surprise;
	public final QList list;
	
	/**
	 * Plain list: no column, no label and no search.
	 */
	public QListFrame(final NozaLayout upLayout, int mode) {
		this(upLayout, mode, null, null, false);
	}
	
	public QListFrame(final NozaLayout upLayout, int mode, Column column, String label, boolean searchable) {
		super(upLayout.context);
		this.setBackgroundColor(Skin.BG);
		this.surprise = new SurpriseCover(upLayout.context);
		this.list = new QList(upLayout, mode, column, label, searchable, new Answer.AnswerRunnable() {
			@Override
			public void run(Question question, Answer answer) {
				QListFrame.this.surprise.showSurprise(upLayout, question, answer);
			}
		}) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The base scroll handling runs first, so the list's own behaviour is kept.
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Example: when item 2 is the first one visible the button appears; at item 0 or 1
				// it is hidden again.
				if (firstVisibleItem > 1) {
					QListFrame.this.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top,
							R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							QListFrame.this.list.setSelection(0);
						}
					});
				} else {
					QListFrame.this.surprise.hideGoTop();
				}
			}
		};
		this.addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added after the list, so the cover is drawn on top of it.
		this.addView(surprise, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
