/*
 * Shows the current user's answer list in a dialog, with a go-to-top button once the list scrolls
 * past its second row. The calculateFirst flag does three things: it adds an acknowledge button,
 * it is passed to the list's refresh, and on dismiss it opens a help dialog with the app intro.
 * The list loads 150 ms after construction, and every dismiss requests a garbage collection.
 */
package torsalor.up.sns.user;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.UserDna;
import torsalor.up.standard.HelpDialog;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.ResourceButton;

public class MyAnswers extends UpDialog {
	
	public MyAnswers(final NozaLayout upLayout, final boolean calculateFirst) {
		super(upLayout, false);
		frame.title.setText(R.string.mydna);
		answerList = new UserDna.ListOfDna(upLayout, upLayout.user.id) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							answerList.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}
		};
		frame.content.addView(answerList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// With calculateFirst set, the acknowledge button just closes the dialog, which runs the
		// dismiss listener below.
		if (calculateFirst) setRectButton(new ResourceButton.ButtonResource(R.drawable.button_know, R.drawable.button_know_pressed), new Runnable() {
			@Override
			public void run() {dismiss();}
		});
		// One analytics event is sent each time the dialog is built.
		MobclickAgent.onEvent(getContext(), "dialog_question_myanswer");
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (calculateFirst) {
					HelpDialog.Help help = new HelpDialog.Help();
					help.title = context.getString(R.string.app_name);
					help.content = context.getString(R.string.app_intro);
					help.hint = null;
					help.isHiddenChecked = true;
					new HelpDialog(upLayout, help, null);
				}
				System.gc();
			}
		});
		
		// The delayed post lets construction finish before the list loads; the Handler binds to
		// the calling thread's Looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				answerList.refresh(calculateFirst);
			}
		}, 150);
		
	}
	
	private final UserDna.ListOfDna answerList;
	
}
