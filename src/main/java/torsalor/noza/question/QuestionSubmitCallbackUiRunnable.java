/*
 * Given to the submit hint alert; when the alert invokes it, onQuestionAdd is posted to the UI
 * thread. upLayout.context must be an Activity.
 */
package torsalor.noza.question;

import android.app.Activity;

import torsalor.up.util.UpLayout;

class QuestionSubmitCallbackUiRunnable implements Runnable {
	
	final QuestionSubmitCallback owner;
	private final UpLayout upLayout; private final Runnable onQuestionAdd;

	QuestionSubmitCallbackUiRunnable(QuestionSubmitCallback o, UpLayout l, Runnable r) {
		owner = o;
		upLayout = l; onQuestionAdd = r;
	}

	@Override public void run() {((Activity) upLayout.context).runOnUiThread(onQuestionAdd);}
	
}
