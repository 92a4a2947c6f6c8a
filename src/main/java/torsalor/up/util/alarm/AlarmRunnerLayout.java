/*
 * Full-screen alarm screen: a background image sits behind a vertical column holding the alarm
 * header, its content, snooze buttons and option buttons built from the alarm's options. start()
 * fetches the alarm's tone and loops it while the header animates and counts down. Any option or
 * snooze choice calls stop() first, then either finishes the Activity (preview or success) or
 * hands the result to the Alarm. Where the Alarm asks for a retry, start() plays again. The
 * hosting context must be an Activity, because quit() and start() cast it.
 */
package torsalor.up.util.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.noza.column.medal.Medal;
import torsalor.noza.column.medal.MedalDialog;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.service.ShareService;
import torsalor.up.service.UpReceiver;
import torsalor.up.sns.user.User;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.file.AudioPlayerDialog;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.FrameButton2;
import torsalor.up.util.layout.MenuList;

public class AlarmRunnerLayout extends UpLayout {
	
	/**
	 * Holds the bitmap from Medal.getBg; on a load failure it is recycled if already set, and the
	 * view falls back to a drawable resource.
	 */
	public Bitmap bg = null;
	private final Alarm alarm;
	private final boolean preview;
	private final AudioPlayerDialog.AudioPlayer player;
	
	private final AlarmRunnerHeader header;
	private final LinearLayout alarmLayout;
	
	public AlarmRunnerLayout(User user, final Alarm alarm, final boolean preview) {
		super(user);
		this.alarm = alarm;
		this.preview = preview;
		// Player problems are shown as toasts rather than ending the alarm.
		player = new AudioPlayerDialog.AudioPlayer(context, new LogList.OnLog() {
			@Override
			public void run(Context context, int level, String msg) {
				Alert.toast(context, msg);
			}
		});
		// Looping keeps the tone sounding until stop() is called; the countdown in start() is what
		// ends an unanswered alarm.
		player.isLooping = true;
		
		header = new AlarmRunnerHeader(this, alarm);
		
		alarmLayout = new LinearLayout(context);
		alarmLayout.setOrientation(LinearLayout.VERTICAL);
		alarmLayout.setBackgroundColor(Color.TRANSPARENT);
		alarmLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		alarmLayout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		alarmLayout.addView(
				new AlarmRunnerContent(this, alarm),
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		// Buttons are centred and as wide as the screen minus scale(120).
		final int buttonWidth = SCREEN_WIDTH - scale(120);
		final int buttonHeight = scale(72);
		
		final FrameButton2 delayText = getButton(
				context.getString(R.string.hint_alarm_delay_15),
				new Runnable() { public void run() { delay(15); } });
		final FrameButton2 delayMore = getButton(
				context.getString(R.string.more),
				new Runnable() { public void run() { delay(true); } });
		delayMore.setTextSize(12);
		final LinearLayout delay = new LinearLayout(context);
		delay.setOrientation(LinearLayout.HORIZONTAL);
		delay.setGravity(Gravity.CENTER);		
		// The snooze row splits that width: the "more" button gets a fixed scale(90) and the
		// 15-minute button takes the rest.
		delay.addView(delayText, buttonWidth - scale(90), buttonHeight);
		delay.addView(delayMore, scale(90), buttonHeight);
		alarmLayout.addView(delay, buttonWidth, buttonHeight);
		
		// Only alarms tied to a task item (ItemAlarm or ItemButtons) get a button that opens the
		// task and snoozes 15 minutes.
		if ((alarm instanceof ItemAlarm) || (alarm instanceof ItemButtons)) {
			final FrameButton2 delayAndView = getButton(
					context.getString(R.string.hint_alarm_delay_15_view),
					new Runnable() {
						public void run() {
							if (alarm instanceof ItemButtons) {
								// The URL has the form
								// "task:<columnDomain>/<columnId>/<contentId>" and is delivered
								// through startNoza's delayed broadcast.
								startNoza("task:" + ((ItemButtons) alarm).columnDomain + "/" +
										((ItemButtons) alarm).columnId + "/" + ((ItemButtons) alarm).contentId);
							} else if (alarm instanceof ItemAlarm) {
								startNoza("task:" + ((ItemAlarm) alarm).columnDomain + "/" +
										((ItemAlarm) alarm).columnId + "/" + ((ItemAlarm) alarm).contentId);
							}
							// The broadcast is only scheduled here, so snoozing right after still
							// lets it fire once this Activity has finished.
							delay(15);
						}
					});
			alarmLayout.addView(delayAndView, buttonWidth, buttonHeight);
		}
		
		// Without options, only the snooze buttons are shown.
		if ((alarm.options != null) && (alarm.options.size() > 0)) {
			// Option 0 always becomes its own button; its medal result is ignored and the screen
			// just closes.
			final FrameButton2 giveup = getButton(alarm.options.get(0).text,
					new Runnable() {
						public void run() {
							stop();
							// In preview nothing is reported to the Alarm; the screen closes
							// straight away.
							if (preview) quit(); else {
								alarm.onOptionClick(AlarmRunnerLayout.this, 0,
										new Medal.OnMedalReady() {
											public void run(Medal medal) { quit(); }
										}, new Utils.StringRunnable() {
											public void run(String result) {
												// On failure a null message falls back to the
												// generic send error, and dismissing the alert opens
												// the snooze menu, which cannot be cancelled.
												Alert.alert(context,
														(result == null) ? context.getString(R.string.error_send) : result,
														new Runnable() {
															public void run() { delay(false); }
														});
											}
										}, new Runnable() {
											// This third callback lets the Alarm restart the tone
											// and countdown.
											public void run() { start(); }
										});
							}
						}
					});
			alarmLayout.addView(giveup, buttonWidth, buttonHeight);
			// With exactly two options the second becomes a direct button; otherwise an "OK"
			// button opens a dialog listing options 1 onward, e.g. 4 options give choices 1, 2 and
			// 3.
			final FrameButton2 ok = (alarm.options.size() == 2) ? 
					getButton(alarm.options.get(1).text,
							new Runnable() {
						public void run() {
							try {
								stop();
								if (preview) quit(); else {
									alarm.onOptionClick(AlarmRunnerLayout.this, 1,
											new Medal.OnMedalReady() {
										public void run(Medal medal) {
											// A medal, if earned, is shown first; closing its
											// dialog finishes the screen.
											if (medal == null) quit(); else {
												MedalDialog.open(AlarmRunnerLayout.this, medal,
														new Runnable() { public void run() { quit(); } });
											}
										}
									}, new Utils.StringRunnable() {
										public void run(String result) {
											Alert.alert(context, (result == null) ? context.getString(R.string.error_send) : result,
													new Runnable() { public void run() { delay(false); } });
										}
									}, new Runnable() {
										public void run() { start(); }
									});
								}
							} catch (Exception e) {
							} catch (Error e) {}
						}
					}) : getButton(context.getString(R.string.hint_alarm_ok),
							new Runnable() {
								public void run() {
									// The index passed back is the option's position in
									// alarm.options, so it goes straight to onOptionClick.
									new AlarmRunnerOptionDialog(AlarmRunnerLayout.this, alarm, new Utils.IntRunnable() {
										public void run(final int index) {
											try {
												stop();
												if (preview) quit(); else {
													alarm.onOptionClick(AlarmRunnerLayout.this, index,
															new Medal.OnMedalReady() {
																public void run(Medal medal) {
																	if (medal == null) quit(); else {
																		MedalDialog.open(AlarmRunnerLayout.this, medal,
																				new Runnable() { public void run() { quit(); } });
																	}
																}
															}, new Utils.StringRunnable() {
																public void run(String result) {
																	Alert.alert(context,
																			(result == null) ? context.getString(R.string.error_send) : result,
																					new Runnable() { public void run() { delay(false); } });
																}
															}, new Runnable() {
																public void run() { start(); }
															});
												}
											} catch (Exception e) {
											} catch (Error e) {}
										}
									});
								}
							});
			ok.setBold(true);
			alarmLayout.addView(ok, buttonWidth, buttonHeight);
		}
		alarmLayout.addView(new Blank(context, scale(5)));
		
		// Added before alarmLayout, so the image is drawn behind the buttons.
		final ImageView bgView = new ImageView(user.context);
		bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(bgView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(alarmLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Errors are caught as well as exceptions, so a failure while loading the bitmap also
		// falls back to the bundled background.
		try {
			bg = Medal.getBg(user);
			bgView.setImageBitmap(bg);
		} catch (Error e) {
			if ((bg != null) && !bg.isRecycled()) bg.recycle();
			bgView.setImageResource(R.drawable.medal_bg);
		} catch (Exception e) {
			if ((bg != null) && !bg.isRecycled()) bg.recycle();
			bgView.setImageResource(R.drawable.medal_bg);
		}
	}
	
	/**
	 * ShareService is started with null before the Activity is finished.
	 */
	private void quit() {
		ShareService.start(context, null);
		((Activity) context).finish();
	}
	
	/**
	 * Sends the URL to UpReceiver as an RTC alarm set 150 ms ahead, not as an immediate broadcast;
	 * failures are silently dropped.
	 */
	private void startNoza(String url) {
		try {
			final Intent intent = new Intent(context, UpReceiver.class);
			intent.setData(Uri.parse(url));
			final PendingIntent scheme = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 150, scheme);
		} catch (Exception e) {
		} catch (Error e) {}
	}
	
	/**
	 * Gives every button here the same transparent dark skin and white 15 pt text.
	 */
	private FrameButton2 getButton(final String text, final Runnable runnable) {
		final FrameButton2 button = new FrameButton2(context, text,
				Skin.TRANSPARENT_SUPERDARK, Skin.TRANSPARENT_DARK, 0, runnable);
		button.setTextSize(15);
		button.setTextColor(Color.WHITE);
		return button;
	}
	
	//*********************************** Delay ***************************************
	
	public void delay(final boolean cancelable) {
		// Each entry hides the menu before snoozing, so the menu is gone before the Activity
		// finishes.
		final MenuList menu = new MenuList(context);
		menu.addLine(R.string.hint_alarm_delay_15, new Runnable() {
			public void run() { Menu.hide(context); delay(15); }
		});
		menu.addLine(R.string.hint_alarm_delay_30, new Runnable() {
			public void run() { Menu.hide(context); delay(30); }
		});
		menu.addLine(R.string.hint_alarm_delay_60, new Runnable() {
			public void run() { Menu.hide(context); delay(60); }
		});
		menu.addLine(R.string.hint_alarm_delay_120, new Runnable() {
			public void run() { Menu.hide(context); delay(120); }
		});
		menu.addLine(R.string.hint_alarm_delay_240, new Runnable() {
			public void run() { Menu.hide(context); delay(240); }
		});
		// cancelable is false when reached from a failed option report, so the user must pick a
		// snooze time.
		Menu.show(menu, cancelable);
	}
	
	/**
	 * Stops playback first; then preview just closes, otherwise the Alarm is rescheduled by the
	 * given minutes.
	 */
	private void delay(final int minute) {
		try {
			stop();
			if (preview) quit(); else {
				// Both callbacks close the screen, so a failed reschedule still ends the alarm
				// screen, without showing the error.
				alarm.delay(user, minute, new Runnable() { public void run() { quit(); } },
						
						new Utils.StringRunnable() {
					public void run(String result) {
						quit(); }
				});
			}
		} catch (Exception e) {
		} catch (Error e) {}
	}
	
	//*********************************** Start/Stop *******************************************
	
	private int seconds = 120;
	/**
	 * seconds is the countdown in seconds, starting at 120 and raised to the tone length when that
	 * is longer; ONE_MINUTE / 3 makes the auto-snooze 20 minutes.
	 */
	private final static int ONE_MINUTE = 60;
	/**
	 * The tone is downloaded first; playback is then posted to the UI thread because the header
	 * views are updated from the player callbacks.
	 */
	public void start() {
		try {
			alarm.downloadTone(user, null, new Runnable() { public void run() {
				((Activity) context).runOnUiThread(new Runnable() { public void run() {
					try {
						String getPath = alarm.getTonePath();
						if (getPath != null) {
							if (!getPath.toLowerCase().startsWith("file://")) getPath = Utils.getCachePath(getPath, user.id);
							header.startAnimation();
							player.play(Uri.parse(getPath), null,
									new Utils.IntRunnable() { public void run(int length) {
										try {
											alarm.setToneLength(length);
											// Length arrives in milliseconds: a 180000 ms tone
											// sets seconds to 180, while a 90000 ms tone leaves
											// the 120 default.
											if (length / 1000 > seconds) {
												seconds = length / 1000;
											}
										} catch (Exception e) {} catch (Error e) {}
									} }, new Utils.IntRunnable() {
										public void run(final int length) {
											try {
												// Each progress callback takes one second off, and
												// the header gets the remainder in milliseconds.
												seconds--;
												header.setProgress(seconds * 1000);
												if (seconds == 0) {
													// When the count reaches zero with no answer, the
													// alarm snoozes itself for 20 minutes.
													delay(ONE_MINUTE / 3);
												}
											} catch (Exception e) {} catch (Error e) {}
										}
									});
						}
					} catch (Exception e) {} catch (Error e) {}
				} });
			} });
		} catch (Exception e) {} catch (Error e) {}
	}
	
	/**
	 * Safe to call repeatedly; option and snooze paths call it before doing anything else.
	 */
	public void stop() {
		try {
			header.stopAnimation();
			player.stop();
		} catch (Exception e) {} catch (Error e) {}
	}
	
	//********************************* Stubs *************************************
	
	@Override public void sync() {}
	
	/**
	 * This screen has no sync or refresh work, so these overrides are empty.
	 */
	@Override public void refreshMain() {}
	@Override public void refreshSign() {}
	@Override public void refreshPending() {}
}
