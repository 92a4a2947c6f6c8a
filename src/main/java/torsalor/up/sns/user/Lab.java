/*
 * Builds a dialog of tappable rows. Divider lines frame each row, and blank spacers scaled from 20
 * split the rows into groups. Each row's handler opens another screen or acts on the current user.
 * A profile-preview group appears only when the user can manage, and the other rows always appear.
 * The skin row flips the saved skin value, then restarts the app by scheduling a relaunch of the
 * hosting activity and ending the process.
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.up.sns.UserProfile;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ListLine;

public class Lab extends UpDialog {
	
	public Lab(final UpLayout layout, final Runnable onDismiss) {
		super(layout, true);
		
		frame.title.setText(R.string.library);
		
		final int margin = UpLayout.scale(20);
		
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Managers get an extra group that fetches their own user record from the server before
		// opening a preview of their profile.
		if (upLayout.user.canManage) {
			frame.content.addView(new Blank(context, margin));
			
			frame.content.addView(new Line(context));
			frame.content.addView(new ListLine(context, R.drawable.icon_user, context.getString(R.string.preview) + context.getString(R.string.profile), new Runnable() {
				@Override
				public void run() {
					// The progress indicator is hidden on both paths: on error the server's
					// response text is shown in an alert, and on success the profile view opens.
					Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
					UserItem.syncWithServer(upLayout.user, upLayout.user.id, new Utils.StringRunnable() {
						@Override
						public void run(String response) {
							Progress.hide(upLayout.context);
							Alert.alert(upLayout.context, response);
						}
					}, new UserItem.OnUserItemReady() {
						@Override
						public void run(final UserItem userItem) {
							Progress.hide(upLayout.context);
							new UserProfile(upLayout, userItem, false, true, null);
						}
					});
				}
			}));
			frame.content.addView(new Line(context));
		}
		
		frame.content.addView(new Blank(context, margin));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_filemanager, R.string.filemanager, new Runnable() {
			@Override
			public void run() {
				new FileManager(upLayout);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_log, R.string.log, new Runnable() {
			@Override
			public void run() {
				new LogList(upLayout);
			}
		}));
		frame.content.addView(new Line(context));

		frame.content.addView(new Blank(context, margin));
		
		frame.content.addView(new Line(context));
		// The label names the skin a tap will switch to: skin 0 shows switch_skin_1, and any other
		// value shows switch_skin_0.
		frame.content.addView(new ListLine(context, R.drawable.icon_skin, upLayout.user.skin == 0 ? R.string.switch_skin_1 : R.string.switch_skin_0, new Runnable() {
			@Override
			public void run() {
				// Only 0 maps to 1, and 1 or any other value becomes 0. The choice is saved before
				// the restart so the relaunched process reads it.
				upLayout.user.skin = upLayout.user.skin == 0 ? 1 : 0;
				upLayout.user.save();
				Alert.alert(context, context.getString(R.string.changeskin_finish), new Runnable() {
					@Override
					public void run() {	
						// The context must be an Activity here, or the casts fail. The launching
						// intent is copied with its data cleared so the relaunch starts plain.
						// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request
						// code 0, and the alarm fires one second after System.exit ends the
						// process.
						final Intent intent = new Intent(((Activity) context).getIntent());
						intent.setData(null);
						final PendingIntent pendingIntent = PendingIntent.getActivity(((Activity) context).getBaseContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
						System.exit(2);
					}
				});
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, margin));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_test, R.string.testversion, new Runnable() {
			@Override
			public void run() {
				WebWindow.open(upLayout, "http://app.example/download/app2.apk", null);				
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, margin));
			
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {	
				// The caller's optional callback runs first, then a garbage collection is
				// requested.
				if (onDismiss != null) onDismiss.run();	
				System.gc();
			}
		});
		
		// An analytics event is recorded each time the dialog is built.
		MobclickAgent.onEvent(getContext(), "feature_lab");
	}
}
