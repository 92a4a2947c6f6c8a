package torsalor.up.alarm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.media.AudioPlayerDialog;
import torsalor.up.sns.Friend;
import torsalor.up.sns.FriendCache;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.IconText2Line;
import torsalor.up.standard.layout.Line;

public class AlarmViewer extends Dialog{

	/**
	 * Caches the tone locally first and builds the dialog only in the callback, so alarm.tone
	 * already points at the cached copy when playback starts. The constructor shows the dialog
	 * itself, and a null alarm opens nothing.
	 */
	public static void open(final NozaLayout upLayout, final Alarm alarm, final Runnable OnRefuse) {
		if (alarm == null) return;
		Storage.saveCacheAndRun(upLayout.context, alarm.tone, new Storage.StringRunnable() {
			@Override public void run(final String cache) {
				alarm.tone = cache;
				new AlarmViewer(upLayout, alarm, OnRefuse);
			}
		}, upLayout.user.id);
	}
	
	private AlarmViewer(final NozaLayout upLayout, final Alarm alarm, final Runnable onRefuse) {
		super(upLayout.context, android.R.style.Theme_Panel);
		
		final User user = upLayout.user;
		final Context context = user.context;
		
		final AudioPlayerDialog.AudioPlayer player = new AudioPlayerDialog.AudioPlayer(context, new Storage.OnLog() {
			@Override public void run(final Context context, final int type, final String data) {
				Alert.toast(context, data);
			}
		});
		player.isLooping = true;
		
		final int paddingTitle = Noza.scale(30);
		final int paddingMessage = Noza.scale(40);
		
		final IconText2Line title = new IconText2Line(context);
		title.setPadding(paddingTitle, paddingTitle, paddingTitle, paddingTitle);
		// Only the sender, or a preview alarm, reveals the time. Everyone else sees the
		// secret-alarm label. The message and the tone below follow the same rule.
		final String titleText = (user.id.equals(alarm.fromid) || alarm.preview) ? alarm.time : context.getString(R.string.alarmsecret);
		final String titleHint;
		// One's own alarm gets no hint. Otherwise the cached friend's nickname is used, falling
		// back to the name stored on the alarm.
		if (user.id.equals(alarm.fromid)) titleHint = "";
		else {
			final Friend friend = (new FriendCache(user)).read().findFriend(alarm.fromid);
			if (friend != null) titleHint = friend.nickname;
			else titleHint = alarm.fromname;
		}
		title.set(R.drawable.alarm, titleText, titleHint);
		
		final CnTextView message = new CnTextView(context);
		message.setPadding(paddingTitle, paddingMessage, paddingTitle, paddingMessage);
		message.setGravity(Gravity.LEFT | Gravity.TOP);
		message.setTextColor(Skin.COLOR);
		message.setTextSize(16);
		message.setLineSpacing(Noza.scale(8), 1);
		message.setMinimumWidth(Noza.scale(240));
		if (user.id.equals(alarm.fromid) || alarm.preview) message.setEmojiText(alarm.message);
		else message.setText(R.string.hint_alarm_secret);
		final ScrollView scroller = new ScrollView(context);
		scroller.setBackgroundColor(Color.WHITE);
		scroller.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(new Line(context));
		layout.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The sender gets a single close button, while recipients also get a refuse option.
		if (user.id.equals(alarm.fromid)) {
			layout.addView(new Confirm.DialogYesNo(context, new Runnable() {
				@Override public void run() { dismiss(); }
			}, null, false));
		} else {
			layout.addView(new Confirm.DialogYesNo(context, context.getString(R.string.iknow), new Runnable() {
				@Override public void run() { dismiss(); }
			}, context.getString(R.string.hint_alarm_refuse), new Runnable() {
				@Override public void run() {
					// Refusal asks a second time. On yes the dialog closes before onRefuse runs;
					// on no nothing happens.
					Confirm.confirm(context, R.string.hint_alarm_refuse_confirm, new Runnable() {
						@Override public void run() {
							dismiss();
							if (onRefuse != null) onRefuse.run();
						}
					}, new Runnable() {
						@Override public void run() { }
					});
				}
			}, true));
		}
		
		//Initialize
		final Window window = getWindow();
		// requestFeature must come before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The type is set before show(): the window manager refuses a type change of an added window.
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(layout);
		
		// The player loops, so every dismissal route (button, back key, outside touch) has to stop
		// it here.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(final DialogInterface dialog) { player.stop(); }
		});
		show();
		
		// The other window attributes are applied after show(). The width is the screen width less
		// the shared dialog margin.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.gravity = Gravity.CENTER;
		attr.width = Noza.screenWidth - Confirm.DIALOG_WIDTH_MINUS;
		attr.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		attr.dimAmount = 0.5f;
		window.setAttributes(attr);
		
		// Hidden alarms stay silent.
		if (user.id.equals(alarm.fromid) || alarm.preview) player.play(Uri.parse(alarm.tone), null, null, null);
	}

}
