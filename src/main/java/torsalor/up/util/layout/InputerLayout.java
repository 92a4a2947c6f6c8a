/*
 * A horizontal input row holding a single-line text field, a spacer, a 48-pixel submit button and
 * a hidden progress spinner of the same size. Pressing the button checks the text and replaces
 * single quotes. It then hides the soft keyboard and passes the result to the callback 100 ms
 * later. showProgress and hideProgress swap the button and spinner on the UI thread, which
 * requires the context to be an Activity.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;

public class InputerLayout extends LinearLayout {
	
	/**
	 * Public so callers can read or style the field directly; set, clear and setInputType are thin
	 * wrappers over it.
	 */
	public final Inputer edit;
	private final ResourceButton submit;
	private final Progress.MyProgress progress;
	
	/**
	 * allowEmpty decides whether blank or whitespace-only text reaches onClick; when it is false,
	 * such input only shows a toast.
	 */
	public InputerLayout(final Context context, final Utils.StringRunnable onClick, ResourceButton.ButtonResource br, String hint, final boolean allowEmpty) {
		super(context);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(
			UpLayout.scale(15), UpLayout.scale(8),
			UpLayout.scale(12), UpLayout.scale(8)
		);
		
		edit = new Inputer(context);
		edit.setTextSize(14);
		edit.setSingleLine();
		edit.setHintTextColor(Color.LTGRAY);
		edit.setHint(hint);
		this.addView(edit, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
		
		submit = new ResourceButton(context, br, new Runnable() {
			@Override
			public void run() {
				try {
					if (edit == null || edit.getText() == null) {
						Alert.toast(context, edit.getHint().toString());
						return;
					}
					String rtn = edit.getText().toString();
					if (rtn == null) {
						Alert.toast(context, edit.getHint().toString());
					} else if (rtn.trim().equals("") && !allowEmpty) {
						Alert.toast(context, edit.getHint().toString());
					} else {
						// Every single quote becomes a double quote, so it's becomes it"s before
						// the callback sees it.
						rtn = rtn.replace("'", "\"");
						final String input = rtn;
						Utils.hideSoftInput(edit);
						// The Handler binds to the looper of the thread handling the click, and
						// the 100 ms delay lets the keyboard start closing before onClick runs.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (onClick != null) onClick.run(input);
							}
						}, 100);
					}
				} catch (Exception e) {
					// Any exception while reading or posting becomes a toast of its localized
					// message, so a tap never throws out of the button.
					Alert.toast(context, e.getLocalizedMessage());
				}
			}
		});
		this.addView(submit, UpLayout.scale(48), UpLayout.scale(48));
		
		// Starts GONE and has the button's size, so swapping the two does not shift the text
		// field.
		progress = new Progress.MyProgress(context);
		int margin = UpLayout.scale(8);
		progress.setPadding(margin, margin, margin, margin);
		progress.setVisibility(View.GONE);
		this.addView(progress, UpLayout.scale(48), UpLayout.scale(48));
	}
	
	/**
	 * Safe to call from a worker thread because the visibility change is posted with
	 * runOnUiThread.
	 */
	public void showProgress() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				submit.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hideProgress() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				submit.setVisibility(View.VISIBLE);
			}
		});
	}
	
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
