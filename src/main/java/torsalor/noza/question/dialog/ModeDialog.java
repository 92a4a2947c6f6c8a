/*
 * Opens a dialog holding a question list for a given mode, optionally narrowed by column and
 * label. Every static open variant, including the one that parses a shortcut string, ends in the
 * private constructor. The constructor sets the title, adds a QListFrame, records an analytics
 * event and asks the list to load. An optional runnable runs when the dialog is dismissed.
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.column.Column;
import torsalor.noza.question.layout.QList;
import torsalor.noza.question.layout.QListFrame;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;

public class ModeDialog extends UpDialog {

	/**
	 * Prefix for mode links handled by open(NozaLayout, String).
	 */
	public final static String SHORTCUT = "questionmode:";
	private final QListFrame questionList;

	/**
	 * For "questionmode:3" the text after the prefix parses to 3 and mode 3 opens. Strings without
	 * the prefix open nothing, and neither do those whose parse gives a negative value such as the
	 * -1 fallback.
	 */
	public static void open(final NozaLayout upLayout, String url) {
		if (url.startsWith(SHORTCUT)) {
			int mode = Utilities.getInt(url.substring(SHORTCUT.length()), -1);
			if (mode >= 0) open(upLayout, mode);
		}
	}
	
	public static void openMy(final NozaLayout upLayout) {
		open(upLayout, QList.MODE_MY);
	}
	
	public static void openMyGroup(final NozaLayout upLayout) {
		open(upLayout, QList.MODE_MY_QUESTIONGROUP);
	}
	
	public static void open(final NozaLayout upLayout, int mode) {
		open(upLayout, mode, null, null, null);
	}

	public static void open(final NozaLayout upLayout, int mode, final Column column, String label) {
		open(upLayout, mode, column, label, null);
	}

	public static void open(final NozaLayout upLayout, int mode,
			final Column column, String label, final Runnable onDialogDismiss) {
		new ModeDialog(upLayout, mode, column, label, onDialogDismiss);
	}

	private ModeDialog(final NozaLayout upLayout, final int mode,
			final Column column, String label, final Runnable onDialogDismiss) {
		super(upLayout, false);

		// Mode 2 with another user's id shows that user's questions
		if (mode == QList.MODE_MY && label != null && !label.equalsIgnoreCase(upLayout.user.id)) {
			// Reached only when label is non-null and differs from the user's id ignoring case. A
			// label matching the id apart from case keeps the normal mode title.
			this.frame.title.setText(R.string.taquestion);
		} else {
			this.frame.title.setText(QList.getModeTitle(this.context, mode, label));
		}

		this.questionList = new QListFrame(upLayout, mode, column, label, true);
		this.frame.content.addView(this.questionList,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onDialogDismiss != null) onDialogDismiss.run();
			}
		});
		
		if (mode == QList.MODE_MY) MobclickAgent.onEvent(getContext(), "dialog_my_question");
		else if (mode == QList.MODE_MY_QUESTIONGROUP) MobclickAgent.onEvent(getContext(), "dialog_my_group");
		else MobclickAgent.onEvent(getContext(), "dialog_question_list");
		// Loads the list as soon as the dialog is built, through the same refresh that callers can
		// invoke later.
		this.refresh();
	}

	public void refresh() {
		this.questionList.list.refresh();
	}
}
