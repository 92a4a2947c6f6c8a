/*
 * Handles the server's reply to a question submit after closing the progress dialog. A null reply,
 * or an "_OK_" reply without a second line, shows a send error, and any other reply text is shown
 * as given. For a valid reply, the line after "_OK_" is parsed into a Question, and its disabled
 * value decides whether onQuestionAdd runs at once or after a hint alert.
 */
package torsalor.noza.question;

import android.app.Activity;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;

class QuestionSubmitCallback extends Utils.StringRunnable {

	private final UpLayout upLayout; private final Runnable onQuestionAdd;

	QuestionSubmitCallback(UpLayout l, Runnable runnable) {
		upLayout = l; onQuestionAdd = runnable;
	}

	@Override
	public void run(String rtn) {
		Progress.hide(upLayout.context);
		if (rtn == null) {
			Alert.alert(upLayout.user.context, R.string.error_send);
			return;
		}
		if (rtn.startsWith("_OK_")) {
			// For a reply of "_OK_\r\n<record>", rows[1] is the record that is parsed into a
			// Question.
			final String[] rows = rtn.split("\r\n");
			if (rows.length < 2) {
				Alert.alert(upLayout.user.context, R.string.error_send);
				return;
			} else {
				final Question question = new Question(upLayout.user, rows[1]);
				// A null id means the record did not describe a question, so the send is reported
				// as failed.
				if (question.getId() == null) {
					Alert.alert(upLayout.user.context, R.string.error_send);
				} else if (onQuestionAdd != null) {
					if (question.disabled == 0) {
						((Activity) upLayout.context).runOnUiThread(onQuestionAdd);
					} else if (question.disabled > 0) {
						Alert.alert(upLayout.user.context, R.string.hint_question_submit, new QuestionSubmitCallbackUiRunnable(this, upLayout, onQuestionAdd));
					}
				}
			}
		} else {
			Alert.alert(upLayout.user.context, rtn);
		}
	}

}
