/*
 * Shows a modal dialog that asks for a password tied to a URL and runs a callback once the typed
 * value matches. The edit box starts with the value last stored for that URL in
 * DynamicPasswordHistory. Confirm hashes the input with Encode.md5 and compares it with the
 * expected hash. A match closes the dialog, records the value in history, saves it and runs the
 * callback. A mismatch shows a toast and keeps the dialog open. A middle button opens the URL in a
 * WebWindow so the user can get the password.
 */
package torsalor.up.media;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.Encode;

public class DynamicPasswordPrompt {

	private final Context context;
	private final NozaLayout upLayout;
	/**
	 * Compared with String.equals against the Encode.md5 output, so it must match that output
	 * exactly, including letter case and format.
	 */
	private final String password;
	/**
	 * Used both as the history key and as the page the middle button opens.
	 */
	private final String passwordUrl;
	/**
	 * May be null; it runs only after a matching entry has been saved to history.
	 */
	private final Runnable onCorrect;
	public DynamicPasswordPrompt(NozaLayout upLayout, String password, String passwordUrl, Runnable onCorrect) {
		this.upLayout = upLayout;
		this.context = upLayout.getContext();
		this.password = password;
		this.passwordUrl = passwordUrl;
		this.onCorrect = onCorrect;
	}
	
	public void show() {
		// The confirm handler updates and saves this same history instance.
		final DynamicPasswordHistory history = new DynamicPasswordHistory(upLayout.user);
		// A null result means nothing is stored for this URL, so the box is left empty.
		final String lastPassword = history.find(passwordUrl);
		final AlertDialog dialog = new Builder(context).create();
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(R.string.message);
		
		// Swallow the search key while the prompt is open
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the event, so the search key does nothing while the
				// dialog is up.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
        });
		
		final TextView text = new TextView(context);
		text.setPadding(0, 0, 0, 10);
		text.setTextSize(16);
		text.setTextColor(Color.WHITE);
		text.setText(R.string.media_password_dynamic);
		
		final EditText editBox = new EditText(context);
		editBox.setMinHeight(24);
		editBox.setId(0);
		editBox.setSelectAllOnFocus(true);
		editBox.setSingleLine(false);
		editBox.setInputType(InputType.TYPE_CLASS_TEXT);
		if (lastPassword != null) editBox.setText(lastPassword);
		
		final Button confirm = new Button(context);
		confirm.setText(android.R.string.ok);
		// Each of the three buttons has weight 1.0, so they share the button row equally.
		confirm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String value = editBox.getText().toString();
				// The stored password is an MD5 hash of the expected input
				if ((value == null) || !(password.equals(Encode.md5(value, true)))) {
					Alert.toast(context, context.getString(R.string.media_password_error));
				} else {
					dialog.dismiss();
					// Only a value whose hash matched reaches history, so the next prompt for this
					// URL is pre-filled with a known-good password.
					history.update(passwordUrl, value);
					history.save();
					if (onCorrect != null) onCorrect.run();
				}
			}
		});
		
		final Button neutral = new Button(context);
		neutral.setText(R.string.media_password_get);
		neutral.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		neutral.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is not dismissed here, so it is still waiting when the user comes
				// back from the web window.
				WebWindow.open(upLayout, passwordUrl, null);
			}
		});
		
		final Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(20,10,20,10);
		content.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		content.addView(editBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.setPadding(10, 5, 10, 0);
		buttons.addView(cancel);
		buttons.addView(neutral);
		buttons.addView(confirm);
		
		final LinearLayout frame = new LinearLayout(context);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setView(frame);
		
		// With this set to false, the back key does not close the dialog. Only Cancel or a
		// matching password closes it.
		dialog.setCancelable(false);
		dialog.show();
	}
	
}
