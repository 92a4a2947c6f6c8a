/*
 * Builds the settings dialog as one vertical column of rows, with each group framed by a Line
 * above and below and separated from the next group by a Blank spacer. Two rows show a live value
 * and edit the user directly. The notice row saves sound and vibrate flags on the spot. The
 * accept-time row writes the new value, syncs, and either saves it or rolls it back. Every other
 * row only opens another dialog, window or share. Building the dialog logs an analytics event, and
 * dismissing it asks the VM for a garbage collection.
 */
package torsalor.up.sns.user;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.wxapi.WeChat;
import torsalor.up.browser.DownloadManager;
import torsalor.up.browser.WebWindow;
import torsalor.up.sns.BlackListDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Custom;
import torsalor.up.standard.Progress;
import torsalor.up.standard.QuitDialog;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.LayoutList;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;

public class Settings extends UpDialog {
	
	/**
	 * Kept as fields rather than locals because their own click callbacks reach back into them to
	 * refresh valueView. By the time a callback runs, the constructor has assigned the field.
	 */
	private final LayoutList.LayoutListLine noticeAlert;
	/**
	 * Its valueView is rewritten only after a successful sync, so it keeps showing the last value
	 * that reached the server.
	 */
	private final LayoutList.LayoutListLine acceptTime;

	public Settings(final NozaLayout upLayout) {
		super(upLayout.context, true);
		frame.title.setText(R.string.settings);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int iconSize = 48;
		// Height in scaled pixels of each Blank gap between row groups.
		final int blank = Noza.scale(30);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		
		// The row's value text comes from getNoticeString() when built, and each menu choice
		// recomputes it the same way.
		noticeAlert = new LayoutList.LayoutListLine(context, context.getResources().getDrawable(R.drawable.settings_noticealert), iconSize, null, context.getString(R.string.notice_alert), upLayout.user.getNoticeString(), -1, new Runnable(){
			public void run() {
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.notice_soundandvibrate, new Runnable() {public void run() {
					// Each choice hides the menu first, then sets both flags, persists them with
					// save(), and only then re-reads getNoticeString(), so the row text always
					// matches the saved flags. The four entries cover every sound/vibrate
					// combination.
					Custom.hide(context); upLayout.user.messageSound = true; upLayout.user.messageVibrate = true; upLayout.user.save(); noticeAlert.valueView.setText(upLayout.user.getNoticeString());
				}});
				menu.addLine(R.string.notice_sound, new Runnable() {public void run() {
					Custom.hide(context); upLayout.user.messageSound = true; upLayout.user.messageVibrate = false; upLayout.user.save(); noticeAlert.valueView.setText(upLayout.user.getNoticeString());
				}});
				menu.addLine(R.string.notice_vibrate, new Runnable() {public void run() {
					Custom.hide(context); upLayout.user.messageSound = false; upLayout.user.messageVibrate = true; upLayout.user.save(); noticeAlert.valueView.setText(upLayout.user.getNoticeString());
				}});
				menu.addLine(R.string.notice_silent, new Runnable() {public void run() {
					Custom.hide(context); upLayout.user.messageSound = false; upLayout.user.messageVibrate = false; upLayout.user.save(); noticeAlert.valueView.setText(upLayout.user.getNoticeString());
				}});
				Custom.show(menu);
			}
		});
		
		acceptTime = new LayoutList.LayoutListLine(upLayout.context, context.getResources().getDrawable(R.drawable.profile_clock), iconSize, null, upLayout.context.getString(R.string.randomchat_time), AcceptTimeSelector.getAcceptTimeString(upLayout.user), -1, new Runnable(){
			public void run() {
				new AcceptTimeSelector(upLayout, new Storage.IntRunnable() {
					public void run(int selection) {
						// Choosing the value already in the profile does nothing, so no sync or
						// progress dialog is started.
						if (selection != upLayout.user.profile.accept_time) {
							// The previous value is kept so the failure callback can restore it.
							final int originale = upLayout.user.profile.accept_time;
							// The new value is placed in the profile before sync is called. Until
							// a callback runs, the in-memory profile holds the unconfirmed value.
							upLayout.user.profile.accept_time = selection;
							Progress.show(context, context.getString(R.string.waiting));
							upLayout.user.sync(new Runnable() {
								public void run() {
									Progress.hide(context);
									// Local save happens only on success, after the progress
									// dialog is gone, and is followed by refreshing the row text
									// from the profile.
									upLayout.user.save();
									acceptTime.valueView.setText(AcceptTimeSelector.getAcceptTimeString(upLayout.user));
								}
							}, new Storage.StringRunnable() {
								public void run(String rtn) {
									// The row text was never changed, so restoring the field is
									// enough to bring the screen back in line. The message passed
									// to the callback is shown as a toast.
									upLayout.user.profile.accept_time = originale;
									Progress.hide(context);
									Alert.toast(upLayout.context, rtn);
								}
							});
						}
					}
				});
			}
		});
		
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutMe.ListLine(context, R.drawable.me_invite, R.string.invite_friend, new Runnable(){
			public void run() {
				// Shares the slogan string and a fixed web address through WeChat.
				WeChat.shareWebpage(upLayout, upLayout.context.getString(R.string.app_slogan), "http://app.example");
			}
		}), params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutMe.ListLine(context, R.drawable.settings_changeaccount, R.string.changeaccount, new Runnable(){
			public void run() {
				new AccountChanger(upLayout);
			}
		}), params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Line(context));
		
		frame.content.addView(noticeAlert, params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Line(context));
		
		frame.content.addView(acceptTime, params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new LayoutMe.ListLine(context, R.drawable.settings_blacklist, R.string.blacklist, new Runnable(){
			public void run() {
				new BlackListDialog(upLayout);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new LayoutMe.ListLine(context, R.drawable.settings_downloadmanager, R.string.downloadmanager, new Runnable(){
			public void run() {
				new DownloadManager(upLayout);
			}
		}), params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new LayoutMe.ListLine(context, R.drawable.settings_upgrade, R.string.upgrade, new Runnable(){
			public void run() {
				WebWindow.open(upLayout, "http://app.example/download");
			}
		}), params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new LayoutMe.ListLine(context, R.drawable.settings_quit, R.string.quitapp, new Runnable(){
			public void run() {
				new QuitDialog(upLayout);
			}
		}), params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		
		// Counted through the Umeng analytics agent each time this dialog is constructed.
		MobclickAgent.onEvent(getContext(), "dialog_my_settings");
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Only a request to the VM. The dialog's views become unreachable once it is
				// dismissed.
				System.gc();
			}
		});
	}

}
