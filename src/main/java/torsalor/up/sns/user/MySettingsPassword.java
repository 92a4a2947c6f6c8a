/*
 * Shows a dialog that sets or changes the user's password, keeping only its MD5 hash in the
 * profile. When a hash is already stored, the old password must be typed and its hash must match
 * before a new one is accepted. The new password is trimmed and must have at least six characters.
 * If its hash differs from the stored one, the profile takes the new hash and is synced through
 * user.sync behind a progress indicator. On success the profile is saved, the dialog closes and
 * onReady runs; on failure the previous hash is restored, saved and the returned message shown.
 */
package torsalor.up.sns.user;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;

public class MySettingsPassword extends UpDialog {

	public MySettingsPassword(final UpLayout upLayout, final Runnable onReady) {
		super(upLayout, true);

		frame.title.setText(R.string.hint_password);

		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final DropDownSelector.InputerWithOption oldpassword = new DropDownSelector.InputerWithOption(context, R.string.oldpassword, "", null, true);
		final DropDownSelector.InputerWithOption newpassword = new DropDownSelector.InputerWithOption(context, R.string.newpassword, "", null, true);

		final int padding = UpLayout.scale(20);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);

		// The old password is only asked for when one has been set
		if (!upLayout.user.profile.userpassword.equals("")) {
			frame.content.addView(oldpassword, param);
			frame.content.addView(new Blank(context, padding));
		}
		frame.content.addView(newpassword, param);

		setOk(new Runnable() {
			public void run() {
				if (!upLayout.user.profile.userpassword.equals("")) {
					final String op = oldpassword.getText();
					// Hashes are compared, not plain text: the typed old password goes through the
					// same Encode.md5(..., true) call as the new one, so both calls must keep the
					// same second argument.
					if (!Encode.md5(op, true).equals(upLayout.user.profile.userpassword)) {
						Alert.alert(upLayout.context, R.string.oldpassword_error);
						return;
					}
				}
				String password = newpassword.getText();
				// Trimming comes before the length checks, so "  abcd  " counts as four characters
				// and is rejected as too simple.
				password = password.trim();
				if (password.length() == 0) {
					Alert.alert(upLayout.context, R.string.newpassword_please);
				} else if (password.length() < 6) {
					Alert.alert(upLayout.context, R.string.newpassword_toosimple);
				} else {
					password = Encode.md5(password, true);
					// When the new hash equals the stored one, nothing is synced and the dialog
					// stays open.
					if (!upLayout.user.profile.userpassword.equals(password)) {
						// Keep the previous hash so it can be restored if syncing fails
						final String original = upLayout.user.profile.userpassword;
						upLayout.user.profile.userpassword = password;
						Progress.show(context, context.getString(R.string.waiting));
						upLayout.user.sync(new Runnable() {
							public void run() {
								Progress.hide(context);
								upLayout.user.save();
								dismiss();
								if (onReady != null) onReady.run();
							}
						}, new Utils.StringRunnable() {
							public void run(String rtn) {
								Progress.hide(context);
								// The new hash was assigned before syncing, so it has to be put
								// back here before the profile is saved again.
								upLayout.user.profile.userpassword = original;
								upLayout.user.save();
								Alert.alert(upLayout.context, rtn);
							}
						});
					}
				}
			}
		});
		this.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				System.gc();
			}
		});
		// Focus the first visible field
		final DropDownSelector.InputerWithOption first = upLayout.user.profile.userpassword.equals("") ? newpassword : oldpassword;
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				first.edit.requestFocus();
				Utils.showSoftInput(first.edit);
			}
		}, 150);
	}

}
