/*
 * Switches the app to another account, or registers a fresh one, by sending changeAccount requests
 * to the user server. The top text button asks for confirmation and then sends the request with
 * only the current user's URL arguments. The OK action sends a typed username and an MD5 digest of
 * the password together with those arguments. Both paths end in restart, which schedules the
 * activity to relaunch, clears the stored user and exits the process.
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.TextViewBorderLeft;

public class MySettingsChangeAccount extends UpDialog {
	public MySettingsChangeAccount(final UpLayout upLayout) {
		super(upLayout, true);

		frame.title.setText(R.string.changeaccount);
		// The register request runs only after the confirm dialog is accepted. When Network.exec
		// calls back, progress is hidden and the app restarts at once.
		setTextButton(R.string.registeraccount, new Runnable() {
			@Override
			public void run() {
				Confirm.confirm(context, context.getString(R.string.registeraccount_cfm), new Runnable() {
					@Override
					public void run() {
						Progress.show(context, context.getString(R.string.waiting));
						String url = "http://user.app.example/changeAccount.php?" + upLayout.user.getUrlArgu();
						Network.exec(upLayout.user, url, new Runnable() {
							@Override
							public void run() {
								Progress.hide(context);
								restart();
							}
						});
					}
				}, null);
			}
		});
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
		textHelp.setText(Html.fromHtml(context.getString(R.string.changeaccount_hint)));
		final DropDownSelector.InputerWithOption username = new DropDownSelector.InputerWithOption(context, R.string.username, "", null, true);
		final DropDownSelector.InputerWithOption userpassword = new DropDownSelector.InputerWithOption(context, R.string.password, "", null, true);
		final int padding = UpLayout.scale(20);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(textHelp, param);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(username, param);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(userpassword, param);
		setOk(new Runnable() {
			@Override
			public void run() {
				// An empty username or password stops with a toast naming the missing field. No
				// trimming is done, so whitespace-only input is sent as typed.
				final String user = username.getText();
				if (user.length() == 0) {
					Alert.toast(upLayout.context, R.string.hint_username);
				} else {
					final String passwd = userpassword.getText();
					if (passwd.length() == 0) {
						Alert.toast(upLayout.context, R.string.hint_password);
					} else {
						Progress.show(context, context.getString(R.string.waiting));
						// The username is URI-encoded, and the password is sent as Encode.md5 of
						// the input instead of the raw text.
						String url = new StringBuilder().append("http://user.app.example/changeAccount.php?username=").append(Uri.encode(user)).append("&password=")
								.append(Encode.md5(passwd, true)).append("&").append(upLayout.user.getUrlArgu()).toString();
						Network.exec(upLayout.user, url, new Runnable() {
							@Override
							public void run() {
								Progress.hide(context);
								// The restart waits until the finish alert's callback runs.
								Alert.alert(context, context.getString(R.string.changeaccount_finish), new Runnable() {
									@Override
									public void run() {
										restart();	
									}
								});
							}
						});
					}
				}
			}
		});
		
		MobclickAgent.onEvent(getContext(), "feature_accountchanger");
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				System.gc();
			}
		});
		
		// Focus and the soft keyboard are requested from a runnable posted 150 ms later, not
		// during construction.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				username.edit.requestFocus();
				Utils.showSoftInput(username.edit);
			}
		}, 150);
		
	}
	
	// Schedules a relaunch of the current activity one second ahead, then kills the process.
	public void restart(){
		// context is cast to Activity, so restart needs an Activity context; otherwise the cast
		// fails into the catch below.
		try
    	{
    	    Intent mStartActivity = new Intent(((Activity) context).getIntent());
    	    // The data is cleared so the relaunched activity does not receive the current intent's
    	    // URI again.
    	    mStartActivity.setData(null);
    	    PendingIntent mPendingIntent = PendingIntent.getActivity(((Activity) context).getBaseContext(), 0, mStartActivity, 0);
    	    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	    // The RTC alarm fires at wall-clock time now plus 1000 ms, which is after the process
    	    // has exited.
    	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
    	    // The analytics library is told the process is ending, and the local user is cleared
    	    // before System.exit(2).
    	    MobclickAgent.onKillProcess(context);
    	    upLayout.user.clear();
    	    System.exit(2);
    	}
    	catch (Error e)
    	{
    		Alert.alert(context, e.getLocalizedMessage());
    	}
    	catch (Exception e)
    	{
    		Alert.alert(context, e.getLocalizedMessage());
    	}
	}
}
