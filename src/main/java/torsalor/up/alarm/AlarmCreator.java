/*
 * Dialog for composing an alarm. The header holds a date-time picker. The body holds a message
 * field edited through an emoji prompt, a tone field filled by recording, picking an MP3 or
 * browsing files, and a toggle for the preview flag. The listeners share the fields message,
 * tongPath, tongLength and preview, and each field's clear action resets its own values. OK
 * checks, in order, that the time is not in the past, the message is not blank and a tone path is
 * set. The first failure shows an alert and keeps the dialog open; otherwise the dialog is
 * dismissed and a complete Alarm goes to onAlarmReady.
 */
package torsalor.up.alarm;

import android.app.Dialog;
import android.app.Service;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileInfo;
import torsalor.up.file.FileManager;
import torsalor.up.file.MP3Selector;
import torsalor.up.media.AudioMaker;
import torsalor.up.media.AudioPlayerDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Menu;
import torsalor.up.standard.PromptEmoji;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.FrameButton;
import torsalor.up.standard.layout.IconText;
import torsalor.up.standard.layout.InputerCleanable;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;

public class AlarmCreator extends UpDialog {
	
	/**
	 * tongPath null with tongLength -1 means no tone is chosen; OK refuses to finish in that
	 * state.
	 */
	String tongPath = null;
	long tongLength = -1;
	
	/**
	 * message becomes null when cleared; OK treats null as an empty message.
	 */
	String message = "";
	boolean preview = true;
	
	final InputerCleanable messageInputer;
	final InputerCleanable audioInputer;
	
	public AlarmCreator(final NozaLayout upLayout, final Alarm.OnAlarmReady onAlarmReady) {
		super(upLayout, true);
		
		frame.title.setText(R.string.alarm);
		
		final int blank = Noza.scale(40);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final DateTimeSelector datetime = new DateTimeSelector(context);
		datetime.setPadding(blank, blank, blank, blank);
		
		frame.header.setBackgroundColor(Skin.BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.header.addView(datetime, params);
		frame.header.addView(new Line(context));
		
		messageInputer = new InputerCleanable(context, R.string.hint_alarm_message, new Runnable() {
			@Override
			public void run() {
				// The prompt starts with the current message, and its result is both stored and
				// shown in the field with emoji rendering.
				new PromptEmoji(upLayout, context.getString(R.string.hint_alarm_message), message, new Storage.StringRunnable() {
					@Override
					public void run(String rtn) {
						message = rtn;
						messageInputer.edit.setEmojiText(message);
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				message = null;
			}
		});
		
		audioInputer = new InputerCleanable(context, R.string.hint_alarm_tone, new Runnable() {
			@Override
			public void run() {
				// Tapping the tone field plays the chosen tone in an audio player dialog; while no
				// tone is set it does nothing.
				if (tongPath != null) {
					new AudioPlayerDialog(upLayout.context, false, tongLength, tongPath);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				tongPath = null;
				tongLength = -1;
			}
		});
		
		final LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		
		buttons.addView(new AudioButton(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Noza.scale(54), 1));
		
		// Both tone sources in this menu hide the menu first, then store the path and duration,
		// and show only the file name in the tone field.
		buttons.addView(new FrameButton(context, context.getString(R.string.choosetone), Skin.COLOR_DARK, Skin.BG, 5, new Runnable() {
			@Override
			public void run() {
				final MenuList menu = new MenuList(context);
				
				menu.addLine(R.string.choosemp3, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						new MP3Selector(upLayout, new MP3Selector.OnMp3Selected() {
							@Override
							public void run(MP3Selector.Mp3Item item) {
								tongPath = item.path;
								tongLength = item.duration;
								// The text after the last slash is kept, so "/music/a.mp3" shows
								// "a.mp3"; a path with no slash gives index 0 and keeps the whole
								// string.
								audioInputer.edit.setText(tongPath.substring(tongPath.lastIndexOf("/") + 1));
							}
						});
					}
				});
				
				menu.addLine(R.string.filemanager, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SELECTOR_FILE_SINGLE, new String[] { "mp3" }, null, new FileManager.OnFilesSelected() {
							@Override
							public void run(ArrayList<String> files) {
								// The selector runs in single-file mode, so only the first
								// returned path is used.
								final String audioPath = files.get(0);
								final FileInfo.AudioInfo info = new FileInfo.AudioInfo(context, audioPath);
								tongPath = audioPath;
								tongLength = info.duration;
								audioInputer.edit.setText(tongPath.substring(tongPath.lastIndexOf("/") + 1));
							}
						});
					}
				});
				
				Menu.show(menu);
			}
		}), new LinearLayout.LayoutParams(Noza.scale(150), Noza.scale(54)));
		
		final IconText iconText = new IconText(context);
		iconText.setColor(Skin.COLOR_DARK);
		// The box starts unchecked, matching preview's initial true.
		iconText.set(R.drawable.check_off, context.getString(R.string.hint_alarm_secret_option));
		iconText.setOnTouchListener(new TouchListener(iconText, new Runnable() {
			@Override
			public void run() {
				if (preview) {
					preview = false;
					// The checkbox is inverted relative to the field: checked means preview is
					// false.
					iconText.set(R.drawable.check_on, context.getString(R.string.hint_alarm_secret_option));
				} else {
					preview = true;
					iconText.set(R.drawable.check_off, context.getString(R.string.hint_alarm_secret_option));
				}
			}
		}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.content.setPadding(blank, blank, blank, blank);
		frame.content.addView(messageInputer, params);
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(audioInputer, params);
		frame.content.addView(new Blank(context, Noza.scale(15)));
		frame.content.addView(buttons, params);
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(iconText, params);
		
		setOk(new Runnable() {
			@Override
			public void run() {
				final Alarm alarm = new Alarm();
				alarm.fromid = upLayout.user.id;
				alarm.fromdomain = upLayout.user.domain;
				alarm.fromsex = upLayout.user.sex;
				alarm.fromname = upLayout.user.getDefaultNickname();
				alarm.fromusername = upLayout.user.profile.username;
				
				alarm.time = datetime.getString();
				final long timestamp = Storage.string2Timestamp(alarm.time);
				// A time equal to the current clock passes this check; only a strictly earlier
				// time is rejected.
				if (timestamp < System.currentTimeMillis()) {
					Alert.alert(context, R.string.hint_alarm_time);
					return;
				}
				
				// Null is mapped to "" so that the trim check below cannot fail on a cleared
				// message.
				alarm.message = (message == null ? "" : message);
				if (alarm.message.trim().length() == 0) {
					Alert.alert(context, R.string.hint_alarm_message);
					return;
				}
				
				alarm.tone = tongPath;
				if (alarm.tone == null || alarm.tone.trim().length() == 0) {
					Alert.alert(context, R.string.hint_alarm_tone);
					return;
				}
				// Tone length is not checked; a recording whose reported length did not parse
				// arrives as -1.
				alarm.tonelength = tongLength;
				
				alarm.preview = preview;
				
				// The dialog is dismissed before the callback runs, so onAlarmReady sees it
				// already closed.
				dismiss();
				if (onAlarmReady != null) onAlarmReady.run(alarm);
			}
		});
	}
	
	/**
	 * A press-and-hold record button. Pressing vibrates briefly, fills the button and starts an
	 * AudioMaker writing to a new timestamped .mp3 in the user's audio cache. Releasing asks the
	 * recorder to finish; a cancel dismisses it and keeps no tone. photoDialog holds the active
	 * recorder between these events.
	 */
	private class AudioButton extends CnTextView {
		
		Dialog photoDialog = null;
		public boolean pressed = false;
		private final Paint paint;
		
		public AudioButton() {
			super(AlarmCreator.this.context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setTextColor(Skin.COLOR_DARK);
			this.setTextSize(14);
			this.setGravity(Gravity.CENTER);
			final int padding = Noza.scale(10);
			this.setPadding(padding * 3, padding, padding * 3, padding);
			this.setText(R.string.share_audio2);
			paint = new Paint();
			paint.setColor(Skin.COLOR_DARK);
			paint.setStrokeWidth(2);
			this.setClickable(true);
			this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						final Vibrator vibrator = (Vibrator) AlarmCreator.this.context.getSystemService(Service.VIBRATOR_SERVICE);
						vibrator.vibrate(25);
						final String audioPath = Storage.getAudioCacheDir(upLayout.user.id) + "/" + Storage.getTimeString() + ".mp3";
						pressed = true;
						AudioButton.this.setTextColor(Color.WHITE);
						AudioButton.this.postInvalidate();
						photoDialog = new AudioMaker(upLayout, audioPath, new Storage.StringRunnable() {
							@Override
							public void run(String rtn) {
								tongPath = audioPath;
								// The recorder's result string is read as the tone length; a value
								// that does not parse gives -1.
								tongLength = Utilities.getLong(rtn, -1);
								audioInputer.edit.setText(tongPath.substring(tongPath.lastIndexOf("/") + 1));
								// The recorder dialog is closed here, once its result has arrived,
								// and the reference is dropped.
								photoDialog.dismiss();
								photoDialog = null;
							}
						});
					} else if (action == MotionEvent.ACTION_MOVE) {
					} else if (action == MotionEvent.ACTION_UP) {
						// Releasing only asks the recorder to finish; the tone is stored later, in
						// the result callback above.
						if (photoDialog != null) ((AudioMaker) photoDialog).finish();
						pressed = false;
						AudioButton.this.setTextColor(Skin.COLOR_DARK);
						AudioButton.this.postInvalidate();
					} else if (action == MotionEvent.ACTION_CANCEL) {
						if (photoDialog != null) {
							photoDialog.dismiss();
							photoDialog = null;
						}
						pressed = false;
						AudioButton.this.setTextColor(Skin.COLOR_DARK);
						AudioButton.this.postInvalidate();
					}
					// Returns false for every action, so this listener does not consume the event.
					return false;
				}
			});
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			final int padding = Noza.scale(5);
			// The rounded rectangle is inset 5 units. It is filled while pressed, when the text
			// turns white, and outlined otherwise; it is drawn before super.onDraw so the text
			// appears on top.
			final RectF dst = new RectF(padding, padding, AudioButton.this.getWidth() - padding * 1, AudioButton.this.getHeight() - padding * 1);
			if (pressed) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				paint.setStyle(Paint.Style.STROKE);
			}
			canvas.drawRoundRect(dst, 5, 5, paint);
			super.onDraw(canvas);
		}
	}
	
}
