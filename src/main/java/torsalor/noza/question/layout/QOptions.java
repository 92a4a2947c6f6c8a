/*
 * Keeps a fixed column of Question.MAX_OPTIONS QOption rows, created once in the constructor and
 * reused for each question. set shows one row per option of the question body and hides the rest.
 * Tapping a votable row checks the vote, asks for confirmation through AnswerConfirmDialog and
 * then submits through Answer.submit with the two callbacks given at construction. setAnswers
 * later appends each option's result text from Answers to the rows that are shown.
 */
package torsalor.noza.question.layout;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Answers;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.dialog.AnswerConfirmDialog;
import torsalor.up.standard.Storage;

public class QOptions extends LinearLayout {
	
	final NozaLayout upLayout;
	final Storage.IntRunnable onAnswered;
	final Answer.AnswerRunnable onLastAnswerReady;
	
	public QOptions(NozaLayout upLayout, Storage.IntRunnable onAnswered, Answer.AnswerRunnable onLastAnswerReady) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.onAnswered = onAnswered;
		this.onLastAnswerReady = onLastAnswerReady;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		final int padding = Noza.scale(10);
		this.setPadding(padding * 2, padding, 0, padding);
		// Rows start hidden; set and setAnswers look up row i with getChildAt(i), which relies on
		// child i being option i, so no other views may be added here.
		for (int i = 0; i < Question.MAX_OPTIONS; i++) {
			QOption line = new QOption(upLayout.context, i);
			line.setVisibility(View.GONE);
			this.addView(line, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void set(final Question item) {
		QuestionBody body = item.body;
		// A question without a body returns early and leaves the rows from the previous question
		// as they were.
		if (item.body == null) return;
		for (int i = 0; i < Question.MAX_OPTIONS; i++) {
			QOption line = (QOption) this.getChildAt(i);
			// Example: with three options, rows 0 to 2 are shown and every later row is hidden.
			if (body.options != null && i < body.options.size()) {
				final int optionIndex = i;
				// Rows are votable only when the question allows voting and an onAnswered callback
				// was given; without onAnswered every row is read-only.
				line.set(body.options.get(i), new Runnable() {
					@Override
					public void run() {
						// Nothing opens unless checkVote passes; the confirmation dialog passes
						// the chosen index and input on to Answer.submit.
						if (item.checkVote()) {
							new AnswerConfirmDialog(upLayout, item, optionIndex, new Answer.OnAnswerConfirm() {
								@Override
								public void run(Question item, int optionIndex, String input) {
									Answer.submit(upLayout, item, optionIndex, input, onAnswered, onLastAnswerReady, true, true);
								}
							});
						}
					}
				}, (item.canVote() && onAnswered != null));
				line.setSingleLine(false);
				line.setVisibility(View.VISIBLE);
			} else {
				line.setVisibility(View.GONE);
			}
		}	
	}
	
	public void setAnswers(Question item, Answers answers) {
		for (int i = 0; i < Question.MAX_OPTIONS; i++) {
			QOption line = (QOption) this.getChildAt(i);
			// Hidden rows are skipped, so only indexes that set matched to an existing option are
			// read.
			if (line.getVisibility() == View.GONE) continue;
			line.setSingleLine(false);
			// The text is rebuilt from the option text plus the answer string, replacing what set
			// wrote.
			line.setText(item.body.options.get(i) + answers.getAppendString(upLayout.context, i));
		}
	}
	
}
