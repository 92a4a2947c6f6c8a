/*
 * Builds the ringing screen for one alarm and handles the user's answer. The constructor stacks
 * the sender row, the date and time, an animated icon with a seconds counter, the scrollable
 * message and two buttons; start plays the tone in a loop and feeds the counter. The delay button
 * moves the alarm five minutes later through AlarmDB.replace, and the ok button drops it through
 * AlarmDB.remove. Unless the alarm came from the user themself, both then send a chat reply to the
 * sender and close the screen. The context is cast to Activity throughout, so it must be one.
 */
package torsalor.up.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.media.AudioPlayerDialog;
import torsalor.up.media.DrawableVoice;
import torsalor.up.sns.ChatContent;
import torsalor.up.sns.Friend;
import torsalor.up.sns.FriendCache;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.TextButton;

public class AlarmRunnerLayout extends LinearLayout {
	
	/**
	 * Sizes are written for density 1.5 and scaled to the real screen: on density 3.0, scale(30)
	 * is 3.0 / 1.5 * 30 = 60 pixels, and on 1.0 it is 20. The density is static and set in the
	 * constructor, which the inner views rely on.
	 */
	private static float DEFAULT_SCREENDENSITY = 1.5f;
	private static float screenDensity = DEFAULT_SCREENDENSITY;
	private int scale(final float number) {
		return (int)((screenDensity / DEFAULT_SCREENDENSITY * number));
	}
	private final int padding;
	
	private final User user;
	private final Context context;
	private final AudioPlayerDialog.AudioPlayer player;
	private final PlayProgress playProgress;
	
	private final Alarm alarm;
	public AlarmRunnerLayout(final User user, final Alarm alarm) {
		super(user.context);
		this.user = user;
		this.context = user.context;
		this.alarm = alarm;
		
		final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();				
		// Must come before padding is computed, or padding would use the previous density.
		screenDensity = displayMetrics.density;
		padding = scale(30);
		
		player = new AudioPlayerDialog.AudioPlayer(
			context, 
			new Storage.OnLog(){
				@Override public void run(
					final Context context, final int type, final String message
				) {
					Alert.toast(context, message);
				}
			}
		);
		// The tone repeats until stop is called.
		player.isLooping = true;
		
		final 	CnTextView message = new CnTextView(context);
		message.setPadding(scale(75), 0, scale(75), 0);
		message.setTextColor(Skin.COLOR);
		message.setTextSize(16);
		message.setLineSpacing(scale(8), 1);
		message.setEmojiText(alarm.message);
		message.setGravity(Gravity.CENTER_VERTICAL);
		
		final ScrollView scroller = new ScrollView(context);
		scroller.setBackgroundColor(Color.WHITE);
		scroller.addView(message, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		final 	LinearLayout scrollerContainer = new LinearLayout(context);
		scrollerContainer.setBackgroundColor(Color.TRANSPARENT);
		scrollerContainer.setGravity(Gravity.CENTER);
		scrollerContainer.addView(scroller, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
		final 	TextButton delay = new TextButton(
			context,
			context.getString(R.string.hint_alarm_delay), 
			15,
			Skin.COLOR_DARK,
			Color.TRANSPARENT, 
			Skin.BG_PRESSED,
			new Runnable() {
				@Override public void run() {
					delay();
				}
			}
		);
		delay.setGravity(Gravity.CENTER);
		delay.setPadding(padding, padding, padding, padding);
		
		final 	TextButton ok = new TextButton(
			context,
			context.getString(R.string.hint_alarm_takeaction), 
			17,
			Skin.COLORFUL,
			Color.TRANSPARENT,
			Skin.BG_PRESSED,
			new Runnable() {
				@Override public void run() {
					ok();
				}
			}
		);
		ok.setBold(true);
		ok.setGravity(Gravity.CENTER);						
		ok.setPadding(padding, padding, padding, padding);

		playProgress = new PlayProgress();
				
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		addView(new From(), new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(new Time(), new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(new Line(context));
		addView(new Blank(context, padding));
		addView(playProgress, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(new Blank(context, padding));
		// Weight 1 lets the message area take the spare height, keeping the buttons at the bottom.
		addView(scrollerContainer, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		addView(new Blank(context, padding + scale(10)));
		addView(new Line(context));
		addView(delay, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(new Line(context));
		addView(ok, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	
		final Handler animStartHandler = new Handler();
		// Starts the icon's animation half a second later, after AlarmRunner has set this layout
		// as its content view.
		animStartHandler.postDelayed(
			new Runnable() {
				@Override public void run() {
					playProgress.animation.start();
				}					
			}, 
			500
		);
	
	}
	
	/**
	 * Splits the alarm time at spaces: the first part is shown as the date and the second, in
	 * larger text, as the time. A time with no space shows the same text in both views.
	 */
	private class Time extends LinearLayout {
		public Time() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
		    this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL);
			this.setPadding(padding, scale(15), padding, padding);
		
			final String[] t = alarm.time.split(" ");
			final CnTextView date = new CnTextView(context);
			date.setTextColor(Skin.COLOR);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(18);
			date.setSingleLine();
			date.setBold(true);
			date.setEmojiText(t[0]);
			final CnTextView time = new CnTextView(context);
			time.setTextColor(Skin.COLORFUL);
			time.setBackgroundColor(Color.TRANSPARENT);
			time.setTextSize(32);
			time.setSingleLine();
			time.setBold(true);
			time.setPadding(scale(20), 0, 0, 0);
			time.setEmojiText(t.length > 1 ? t[1] : t[0]);
			this.addView(date, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			this.addView(time, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	private class From extends LinearLayout {		
		public From() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
		    this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(padding, padding, padding, 0);
			final ImageView icon = new ImageView(context);
			icon.setImageResource(R.drawable.alarm);
			
			final CnTextView hint = new CnTextView(context);
			hint.setTextColor(Skin.COLOR);
			hint.setBackgroundColor(Color.TRANSPARENT);
			hint.setTextSize(15);
			hint.setSingleLine();
			hint.setPadding(Noza.scale(10), 0, 0, 0);
			hint.setText(R.string.hint_alarm_runner_from);
			
			// Prefers the nickname from the cached friend list and falls back to the sender name
			// stored on the alarm.
			final FriendCache friendCache = new FriendCache(user).read();
			final Friend friend = friendCache.findFriend(alarm.fromid);
			final String s = friend != null ? friend.nickname : alarm.fromname;
			final CnTextView name = new CnTextView(context);
			name.setTextColor(Skin.COLOR);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(15);
			name.setSingleLine();
			name.setBold(true);
			name.setPadding(Noza.scale(10), 0, 0, 0);
			name.setText(s);					
			
			this.addView(icon, new LayoutParams(scale(56), scale(56)));
			this.addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			this.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Holds the looping animated icon and a small text view whose counter start updates while the
	 * tone plays.
	 */
	private class PlayProgress extends LinearLayout {
		final AnimationDrawable animation;
		CnTextView progress;
		public PlayProgress() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
		    this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);				
			animation = new DrawableVoice(context);					
			animation.setOneShot(false);					
			final ImageView icon = new ImageView(context);
			icon.setImageDrawable(animation);
			progress = new CnTextView(context);				
			progress.setTextColor(Skin.COLORFUL);
			progress.setBackgroundColor(Color.TRANSPARENT);
			progress.setTextSize(10);
			progress.setSingleLine();
			progress.setBold(true);
			this.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			this.addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	private void delay() {
		// An alarm sent by the user themself is a test: pressing delay only shows a toast and the
		// alarm keeps ringing.
		if (alarm.fromid.equals(user.id)) 
			Alert.toast(context, "Can't delay the alarm in test mode.");
		else {
			player.stop();
			// Counts from the alarm's scheduled time, not from now: a scheduled 07:00 becomes
			// 07:05 (5 * 60 * 1000 = 300000 ms later), however long it rang first. replace then
			// stores the alarm and re-arms it.
			long tmp = Storage.string2Timestamp(alarm.time);
			tmp += 5 * 60 * 1000;
			alarm.time = Storage.getStandardTime(tmp);
 			AlarmDB.replace(user, alarm);
 			String message = context.getString(R.string.hint_alarm_delay_message);
 			message += "\n[";
 			// The label resource in the reply depends on the alarm's preview flag.
 			message += context.getString(alarm.preview ? R.string.alarm : R.string.alarmsecret);
 			message += ": ";
 			message += alarm.time;
 			message += "]";
			sendMessageAndFinish(message);
		}
	}
	
	private void ok() {
		player.stop();
		// Removing also cancels the pending trigger of every stored alarm with a matching tone.
		AlarmDB.remove(user, alarm);
		if (alarm.fromid.equals(user.id)) 
			((Activity)context).finish();
		else {
			String message = context.getString(R.string.hint_alarm_ok_message);
			message += "\n[";
			message += context.getString(alarm.preview ? R.string.alarm : R.string.alarmsecret);
 			message += ": ";
 			message += alarm.time;
 			message += "]";
 			sendMessageAndFinish(message);
		}
	}
	
	private void sendMessageAndFinish(final String message) {
		// Sending runs on a worker thread, and finish is posted back to the UI thread. Meanwhile
		// the home screen is launched at once, so the user does not wait for the send to complete.
		new Thread(){
			@Override public void run() {
  				final ChatContent content = new ChatContent(user);
  				content.fromId = user.id;
  				content.fromDomain = user.domain;
  				content.fromSex = user.sex;
	    		content.toId = alarm.fromid;
	    		content.toDomain = alarm.fromdomain;
	    		content.toSex = alarm.fromsex;
	    		content.message = message;
	    		content.send(null, true);				
	    		((Activity)context).runOnUiThread(new Runnable(){
					@Override public void run() {
						((Activity)context).finish();
					}
	    		});
			}
		}.start();
		
		final Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(home);					
	}
	
	public void start() {
		// The first callback records the tone length for the counter; progress callbacks are
		// posted to the UI thread before the text view is touched.
		player.play(Uri.parse(alarm.tone), null, new Storage.IntRunnable() {
			@Override public void run(int rtn) {
				alarm.tonelength = rtn;
			}
		}, new Storage.IntRunnable() {
			@Override public void run(final int progress) {
				((Activity)context).runOnUiThread(
					new Runnable(){
						@Override public void run() {
							// With a known length the counter shows remaining seconds: a length of
							// 30000 and progress of 12500 give (30000 - 12500) / 1000 = 17, shown
							// as 17'. Otherwise it shows elapsed seconds. Integer division
							// truncates.
							final String text = (alarm.tonelength > 0) 
								? String.valueOf((alarm.tonelength - progress) / 1000)
								: String.valueOf(progress / 1000);
	      	     			playProgress.progress.setText(text + '\'');
						}
					}
				);
			}
		});
	}
	
	/**
	 * Called from AlarmRunner.onDestroy so playback ends with the activity.
	 */
	public void stop() {
		player.stop();
	}
	
}
