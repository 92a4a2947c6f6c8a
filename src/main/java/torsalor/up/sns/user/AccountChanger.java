/*
 * Lets a user switch accounts by entering a username and password in an UpDialog. The OK button
 * checks both fields and shows a progress indicator. It then sends the request through
 * upLayout.exec with the hashed password and the current user's URL arguments, and shows a notice
 * in the callback. When the notice's action runs, the app's stored files are removed on a
 * background thread, a restart of the current activity is scheduled, and the process exits so the
 * app starts again from a clean state.
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.legacy.FinderInfo;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class AccountChanger extends UpDialog {

	public AccountChanger(final NozaLayout upLayout) {
		super(upLayout, true);
		
		frame.title.setText(R.string.changeaccount);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		BorderText textHelp = new BorderText(context);
		textHelp.setText(Html.fromHtml(context.getString(R.string.changeaccount_hint)));
		
		final FinderInfo.InputLine username = new FinderInfo.InputLine(context, R.string.username, 1, R.string.hint_username, "", null, null);
		final FinderInfo.InputLine userpassword = new FinderInfo.InputLine(context, R.string.password, 1, R.string.hint_password, "", null, null);
		
		int p = Noza.scale(20);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(p, p, p, p);
		frame.content.addView(textHelp, param);
		frame.content.addView(new Blank(context, p));
		frame.content.addView(username, param);
		frame.content.addView(new Blank(context, p));
		frame.content.addView(userpassword, param);
		
		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		frame.buttons.addView(new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable(){
			@Override
			public void run() {
				// Both inputs are trimmed, so whitespace-only entries count as empty and get the
				// matching toast instead of a request.
				String name = username.edit.getText().toString().trim();
				if(name.length()==0) Alert.toast(upLayout.context, R.string.hint_username);
				else{
					final String password = userpassword.edit.getText().toString().trim();
					if(password.length()==0) Alert.toast(upLayout.context, R.string.hint_password);
					else{
						// The progress indicator stays up until the exec callback hides it.
						Progress.show(context, context.getString(R.string.waiting));
						// The name is URL-encoded with Uri.encode. The password is sent only as
						// the output of Utilities.md5, not as typed.
						String url = "http://user.site.example/changeAccount.php?username=" + Uri.encode(name) + "&password=" + Utilities.md5(password, true) + "&" + upLayout.user.getUrlArgu();
						upLayout.exec(url, new Runnable() {
							@Override
							public void run() {
								Progress.hide(context);
								Alert.alert(context, context.getString(R.string.changeaccount_finish), new Runnable() {
									@Override
									public void run() {
										Progress.show(context, context.getString(R.string.hint_clearcache));
										// File removal runs off the UI thread, and any failure in
										// it is ignored so the restart still goes ahead.
										new Thread() {
											@Override
											public void run() {
												try {
													Storage.removeFiles(Storage.getNozaRoot());
												} catch (Exception e) {}
												System.gc();
												((Activity)context).runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// This block runs back on the UI thread, and context
														// must be an Activity or the casts here fail.
														Progress.hide(context);
														// Schedule the activity to relaunch shortly, then kill the process
														PendingIntent restartIntent = PendingIntent.getActivity( ((Activity)context).getBaseContext(), 0, 
																new Intent(((Activity)context).getIntent()), PendingIntent.FLAG_IMMUTABLE);
														AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
														// An RTC alarm set one second ahead fires the copied
														// launch intent after System.exit has ended the
														// process.
														mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
														// Analytics shutdown is called before System.exit,
														// since nothing after exit runs.
														MobclickAgent.onKillProcess(context);
														System.exit(2);
													}
												});
											}
										}.start();
									}
								});
							}
						});
					}
				}
			}
		}), new LinearLayout.LayoutParams(Noza.scale(160), Noza.scale(60)));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		
		// An analytics event is logged each time the dialog is constructed.
		MobclickAgent.onEvent(getContext(),"user_account_changer");
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				System.gc();
			}
		});
	}

}
