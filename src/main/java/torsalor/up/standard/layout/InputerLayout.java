/*
 * An input row made of an Inputer, a spacer and a submit ResourceButton. On submit, empty or blank
 * text is refused unless allowEmpty is set, and a refusal shows the hint as a toast. Accepted text
 * has its single quotes turned into double quotes, the soft keyboard is hidden, and onClick
 * receives the text 100 ms later through a Handler.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Storage;

public class InputerLayout extends LinearLayout {
	
	public final Inputer edit;
	private final ResourceButton submit;
	
	public InputerLayout(final Context context, final Storage.StringRunnable onClick, final ResourceButton.ButtonResource br, String hint, final boolean allowEmpty) {		
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(Noza.scale(15), Noza.scale(8), Noza.scale(12), Noza.scale(8));
		
		edit = new Inputer(context);
		edit.setTextSize(14);
		edit.setSingleLine();
		edit.setHintTextColor(Color.LTGRAY);
		edit.setHint(hint);
		
		submit = new ResourceButton(context, br, new Runnable() { public void run() {
			try {
				// A missing editor or text shows the hint as a toast instead of submitting.
				if (edit != null && edit.getText() != null) {
					String rtn = edit.getText().toString();
					if (rtn == null) {
						Alert.toast(context, edit.getHint().toString());
					} else if (rtn.trim().equals("") && !allowEmpty) {
						Alert.toast(context, edit.getHint().toString());
					} else {
						// For example, it's becomes it"s before it reaches onClick.
						rtn = rtn.replace("\'", "\"");
						final String input = rtn;
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
						// Let the keyboard close before running the callback
						new Handler().postDelayed(new Runnable(){ public void run() {if (onClick != null) onClick.run(input);} }, 100);
					}
				} else {
					Alert.toast(context, edit.getHint().toString());
				}
			} catch (Exception e) {
				// Any exception during submit is shown as a toast with its message.
				Alert.toast(context, e.getLocalizedMessage());
			}
		}});
		
		this.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		this.addView(new Blank(context, Noza.scale(10), 10, 0));
		this.addView(submit, Noza.scale(48), Noza.scale(48));
	}
	
	/**
	 * Replaces the plain-text input type that Inputer sets by default.
	 */
	public void setInputType(int type) {
		edit.setInputType(type);
	}
	
	public void set(String text) {
		edit.setText(text);
	}
	
	
	public void clear() {
		edit.setText("");
	}
	
}
