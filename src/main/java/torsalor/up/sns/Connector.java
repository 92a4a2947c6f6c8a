/*
 * Shows a dialog that asks for a user name and a user code, looks the user up with
 * UserItem.retrieve and then opens a chat with that user. Both fields are trimmed and must be
 * non-empty; if one is empty, its hint appears as a toast and no lookup is made. When the lookup
 * returns the current user, the user's own profile opens instead and the dialog stays up.
 */
package torsalor.up.sns;

import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.legacy.FinderInfo.InputLine;
import torsalor.up.sns.user.MyProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.sns.user.UserItem.OnUserItemReady;
import torsalor.up.standard.Alert;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.ResourceButton.ButtonResource;

public class Connector extends UpDialog {
	
	public Connector(final NozaLayout upLayout) {
		super(upLayout, true);
		
		frame.title.setText(R.string.user_connect);
		
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final BorderText textHelp = new BorderText(context);
		textHelp.setText(Html.fromHtml(context.getString(R.string.user_connect_hint)));
		
		// Both inputs start empty and take plain text.
		final InputLine username = new InputLine(context, R.string.username, InputType.TYPE_CLASS_TEXT, R.string.hint_username, "", null, null);
		final InputLine usercode = new InputLine(context, R.string.usercode, InputType.TYPE_CLASS_TEXT, R.string.hint_usercode, "", null, null);
		
		final int padding = Noza.scale(20);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		
		frame.content.addView(textHelp, param);
		frame.content.addView(new Blank(context, Noza.scale(30)));
		frame.content.addView(username, param);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(usercode, param);
		
		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		final ResourceButton ok = new ResourceButton(context, new ButtonResource(R.drawable.button_start, R.drawable.button_start_pressed), new Runnable() {
			@Override
			public void run() {
				// Trimming first means a name made only of spaces counts as empty.
				final String name = username.edit.getText().toString().trim();
				if (name.length() == 0) {
					Alert.toast(upLayout.context, R.string.hint_username);
					return;
				}
				final String code = usercode.edit.getText().toString().trim();
				if (code.length() == 0) {
					Alert.toast(upLayout.context, R.string.hint_usercode);
					return;
				}
				// The result arrives through a callback, and the dialog is closed only on the chat
				// path.
				UserItem.retrieve(upLayout, name, code, new OnUserItemReady() {
					@Override
					public void run(UserItem userItem) {
						// Ids are compared, so reaching one's own account by name and code opens
						// the profile rather than a chat.
						if (userItem.id.equals(upLayout.user.id)) MyProfile.open(upLayout);
						else {
							Connector.this.dismiss();
							// The chat is started with the id, domain and sex returned by the
							// lookup, not with the typed text.
							ChatDialog.start(upLayout, userItem.id, userItem.domain, userItem.sex);
						}
					}
				});
			}
		});
		frame.buttons.addView(ok, new LinearLayout.LayoutParams(Noza.scale(160), Noza.scale(60)));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		
		// Records a Umeng analytics event each time the dialog is built.
		MobclickAgent.onEvent(getContext(), "feature_connector");
		
		// A garbage collection is requested on every dismissal, including the one done before a
		// chat opens.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {System.gc();}
		});
	}
	
}
