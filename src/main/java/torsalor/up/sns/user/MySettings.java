/*
 * Builds a settings dialog over the signed-in user's profile held in upLayout.user. It covers the
 * account name and password, sex, photo count, slogan, notification alert mode and random chat
 * settings, plus rows that open other screens. Each editable row is a LayoutListLine whose click
 * either toggles an inline selector below it or opens a separate dialog. Edits share one pattern:
 * write the new value into the profile, show a progress dialog and call user.sync. On success the
 * profile is saved and the row refreshed; on error the previous value is restored, saved and the
 * error is toasted.
 */
package torsalor.up.sns.user;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.UserPhotos;
import torsalor.up.sns.chat.ChatSettings;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.PromptEmoji;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.FrameButton2;
import torsalor.up.util.layout.LayoutList;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ListLine;
import torsalor.up.util.layout.SexSelectorLayout;

/**
 * The constructor is private, so instances come only from open. The constructor builds and wires
 * every view, and the dialog base class receives upLayout and true.
 */
public class MySettings extends UpDialog {
	
	/**
	 * Inline sex picker placed under the sex row; it stays hidden until that row is clicked.
	 */
	private final SexSelectorLayout sexSelector;
	/**
	 * Inline drop-down with the four alert options. It is toggled by the notice-alert row and
	 * hidden again after a successful change or when the stored option is picked again.
	 */
	private final DropDownSelector.DropDownOptions noticeAlertSelector;
	/**
	 * Row whose value text starts empty and is filled in by setPhotoNumber.
	 */
	private final LayoutList.LayoutListLine photoNumber;
	/**
	 * Kept as fields so the click callbacks and the set methods can refresh their value text after
	 * an edit.
	 */
	private final LayoutList.LayoutListLine userSex, userSlogan, noticeAlert, userChatSettings;
	
	/**
	 * Constructing the dialog does all the work and the instance is not kept here. onDismiss may
	 * be null and is run from the dismiss listener.
	 */
	public static void open(UpLayout upLayout, Runnable onDismiss) {
		new MySettings(upLayout, onDismiss);
	}
	
	private MySettings(final UpLayout upLayout, final Runnable onDismiss) {
		super(upLayout, true);
		
		frame.title.setText(R.string.settings);
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final int iconSize = 48, blank = UpLayout.scale(20);
		
		// The option labels double as keys. The callback compares the chosen label against the
		// same resource strings to get the numeric mode back, so these strings, the callback and
		// getNoticeAlertString must stay in step.
		final ArrayList<String> options = new ArrayList<String>();
		options.add(context.getString(R.string.notice_soundandvibrate));
		options.add(context.getString(R.string.notice_sound));
		options.add(context.getString(R.string.notice_vibrate));
		options.add(context.getString(R.string.notice_silent));
		// Label to mode mapping: sound and vibrate gives 0, sound gives 1, vibrate gives 2 and
		// silent gives -1. A label that matches none of them does nothing.
		noticeAlertSelector = new DropDownSelector.DropDownOptions(context, options, new Utils.StringRunnable() {
			@Override
			public void run(String value) {
				if (context.getString(R.string.notice_soundandvibrate).equals(value)) {
					setNoticeAlert(0);
				} else if (context.getString(R.string.notice_sound).equals(value)) {
					setNoticeAlert(1);
				} else if (context.getString(R.string.notice_vibrate).equals(value)) {
					setNoticeAlert(2);
				} else if (context.getString(R.string.notice_silent).equals(value)) {
					setNoticeAlert(-1);
				}
			}
		});
		noticeAlertSelector.setPadding(UpLayout.scale(30), UpLayout.scale(10), UpLayout.scale(30), UpLayout.scale(20));
		// Preselects the option for the stored mode. Any stored value other than 0, 1 or 2 shows
		// as silent.
		noticeAlertSelector.setSelection(getNoticeAlertString(upLayout.user));
		noticeAlertSelector.setVisibility(View.GONE);
		// Clicking the row only toggles the selector's visibility; the change itself happens when
		// an option is chosen.
		noticeAlert = new LayoutList.LayoutListLine(context, Drawables.getDrawable(context, R.drawable.icon_notice), iconSize, null,
				context.getString(R.string.notice_alert), getNoticeAlertString(upLayout.user), -1, new Runnable() {
				@Override
				public void run() {
					if (noticeAlertSelector.getVisibility() == View.GONE) {
						noticeAlertSelector.setVisibility(View.VISIBLE);
					} else {
						noticeAlertSelector.setVisibility(View.GONE);
					}
				}
			});
		noticeAlert.valueView.setTextSize(14);
		
		sexSelector = new SexSelectorLayout(context, new Utils.IntRunnable() {
			@Override
			public void run(int value) {
				setSex(value);
			}
		});
		sexSelector.setSelection(upLayout.user.profile.sex);
		if ((upLayout.user.profile.sex == 0) || (upLayout.user.profile.sex == 2)
			|| (upLayout.user.profile.sex == 4) || (upLayout.user.profile.sex == 6)) {
			sexSelector.disableFemale();
		} else {
			sexSelector.disableMale();
		}
		sexSelector.setVisibility(View.GONE);
		userSex = new LayoutList.LayoutListLine(context, Drawables.getDrawable(context, R.drawable.icon_sex), iconSize, null,
				context.getString(R.string.sex), Profile.getSexName(context, upLayout.user.profile.sex), -1, new Runnable() {
				@Override
				public void run() {
					if (sexSelector.getVisibility() == View.GONE) {
						sexSelector.setVisibility(View.VISIBLE);
					} else {
						sexSelector.setVisibility(View.GONE);
					}
				}
			});
		userSex.valueView.setTextSize(14);

		// The slogan is edited in an emoji prompt seeded with the current slogan. The entered text
		// goes to setSlogan, which skips the sync if it equals the stored slogan.
		userSlogan = new LayoutList.LayoutListLine(context, Drawables.getDrawable(context, R.drawable.icon_slogan), iconSize, null,
				context.getString(R.string.slogan), upLayout.user.profile.slogan, -1, new Runnable() {
				@Override
				public void run() {
					new PromptEmoji(upLayout, context.getString(R.string.hint_slogan), upLayout.user.profile.slogan, new Utils.StringRunnable() {
						@Override
						public void run(String inputed) {
							setSlogan(inputed);
						}
					});
				}
			});
		userSlogan.valueView.setHintTextColor(Skin.COLOR_DARK);
		// An empty slogan shows the no-slogan hint in the dark skin colour instead of a blank
		// value.
		userSlogan.valueView.setHint(R.string.noslogan);
		userSlogan.valueView.setEmojiText(upLayout.user.profile.slogan);
		userSlogan.valueView.setSingleLine(false);
		userSlogan.valueView.setTextSize(14);

		// The value starts empty. It is filled by the delayed setPhotoNumber call below and again
		// through the callback given to UserPhotos.
		photoNumber = new LayoutList.LayoutListLine(context, Drawables.getDrawable(context, R.drawable.icon_photo), iconSize, null,
				context.getString(R.string.photo), "", -1, new Runnable() {
				@Override
				public void run() {
					new UserPhotos(upLayout, new Runnable() {
						@Override
						public void run() {
							setPhotoNumber();
						}
					});
				}
			});
		photoNumber.valueView.setTextSize(14);
		
		// The chat-settings summary is recomputed from the user when the ChatSettings dialog calls
		// back, so it reflects whatever that dialog stored.
		userChatSettings = new LayoutList.LayoutListLine(context, Drawables.getDrawable(context, R.drawable.icon_chat), iconSize, null,
				context.getString(R.string.randomchatsettings), ChatSettings.getCharSettingString(upLayout.user), -1, new Runnable() {
				@Override
				public void run() {
					new ChatSettings(upLayout, new Runnable() {
						@Override
						public void run() {
							userChatSettings.valueView.setText(ChatSettings.getCharSettingString(upLayout.user));
							
						}
					});
				}
			});
		userChatSettings.valueView.setTextSize(14);
		
		// Rows are added top to bottom. Each inline selector comes directly after its row, so
		// making it visible opens it in place beneath that row.
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new IdSettingsLayout(), params);
		frame.content.addView(userSex, params);
		frame.content.addView(sexSelector, params);
		frame.content.addView(new Line(context));
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		frame.content.addView(photoNumber, params);
		
		frame.content.addView(new Line(context));
		frame.content.addView(userSlogan, params);
		
		frame.content.addView(new Line(context));
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		frame.content.addView(noticeAlert, params);
		// The alert selector keeps its own wrap-content size, unlike the full-width rows around
		// it.
		frame.content.addView(noticeAlertSelector, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Line(context));
		
		frame.content.addView(userChatSettings);
		frame.content.addView(new Line(context));

		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_lab, R.string.library, new Runnable() {
			@Override
			public void run() {
				new Lab(upLayout,null);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_upgrade, R.string.upgrade, new Runnable() {
			@Override
			public void run() {
				WebWindow.open(upLayout, "http://app.example/download", null);	
			}
		}));
		frame.content.addView(new Line(context));

		frame.content.addView(new Blank(context, blank));
		
		// The caller's callback runs on every dismissal, whether or not anything was changed.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(onDismiss!=null)onDismiss.run();
				System.gc();
			}
		});
		
		// The Handler is bound to the current thread's looper, so the photo-count request starts
		// 150 ms later rather than inside the constructor.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setPhotoNumber();
			}
		}, 150);
		
		// Records an analytics event named feature_settings each time this dialog is built.
		MobclickAgent.onEvent(getContext(), "feature_settings");
		
	}
	
	/**
	 * Picking the mode already stored only closes the selector, with no network call. Otherwise
	 * the profile field is changed before sync so that the sync carries the new value, and
	 * original is kept so it can be rolled back on error.
	 */
	private void setNoticeAlert(final int result) {
		if (result == upLayout.user.profile.notice_alert) {
			noticeAlertSelector.setVisibility(View.GONE);
		} else {
			final int original = upLayout.user.profile.notice_alert;
			upLayout.user.profile.notice_alert = result;
			Progress.show(context, context.getString(R.string.waiting));
			upLayout.user.sync(new Runnable() {
				@Override
				public void run() {
					upLayout.user.save();
					Progress.hide(context);
					noticeAlert.valueView.setText(getNoticeAlertString(upLayout.user));
					noticeAlertSelector.setSelection(getNoticeAlertString(upLayout.user));
					noticeAlertSelector.setVisibility(View.GONE);
				}
			}, new Utils.StringRunnable() {
				@Override
				public void run(String error) {
					upLayout.user.profile.notice_alert = original;
					upLayout.user.save();
					Progress.hide(context);
					noticeAlert.valueView.setText(getNoticeAlertString(upLayout.user));
					noticeAlertSelector.setSelection(getNoticeAlertString(upLayout.user));
					Alert.toast(upLayout.context, error);
				}
			});
			
		}
	}
	
	/**
	 * An unchanged slogan skips the sync entirely, and there is no selector to close. Otherwise
	 * this uses the same update-then-roll-back flow as setNoticeAlert.
	 */
	private void setSlogan(final String result) {
		if (!result.equals(upLayout.user.profile.slogan)) {
			final String original = upLayout.user.profile.slogan;
			upLayout.user.profile.slogan = result;
			Progress.show(context, context.getString(R.string.waiting));
			upLayout.user.sync(new Runnable() {
				@Override
				public void run() {
					upLayout.user.save();
					Progress.hide(context);
					userSlogan.valueView.setEmojiText(upLayout.user.profile.slogan);
				}
			}, new Utils.StringRunnable() {
				@Override
				public void run(String error) {
					upLayout.user.profile.slogan = original;
					upLayout.user.save();
					Progress.hide(context);
					userSlogan.valueView.setEmojiText(upLayout.user.profile.slogan);
					Alert.toast(upLayout.context, error);
				}
			});
		}
	}

	/**
	 * Same flow as setNoticeAlert, applied to the sex code. Picking the stored value again only
	 * hides the picker; on error the code is rolled back and the picker stays open showing the old
	 * value.
	 */
	private void setSex(final int result) {
		if (result == upLayout.user.profile.sex) {
			sexSelector.setVisibility(View.GONE);
		} else {
			final int original = upLayout.user.profile.sex;
			upLayout.user.profile.sex = result;
			Progress.show(context, context.getString(R.string.waiting));
			upLayout.user.sync(new Runnable() {
				@Override
				public void run() {
					upLayout.user.save();
					Progress.hide(context);
					userSex.valueView.setText(Profile.getSexName(getContext(), upLayout.user.profile.sex));
					sexSelector.setSelection(upLayout.user.profile.sex);
					sexSelector.setVisibility(View.GONE);
				}
			}, new Utils.StringRunnable() {
				@Override
				public void run(String error) {
					upLayout.user.profile.sex = original;
					upLayout.user.save();
					Progress.hide(context);
					userSex.valueView.setText(Profile.getSexName(getContext(), upLayout.user.profile.sex));
					sexSelector.setSelection(upLayout.user.profile.sex);
					Alert.toast(upLayout.context, error);
				}
			});
		}
	}
	
	/**
	 * The word domain in the host template is replaced by user.domain, and the query carries the
	 * user id followed by the getUrlArgu arguments.
	 */
	private void setPhotoNumber() {
		final String URL = "http://domain.app.example/photo/number.php".replace("domain", upLayout.user.domain) + "?userid=" + upLayout.user.id + "&" + upLayout.user.getUrlArgu();
		// Network.getResult receives two callbacks. The first always shows the no-photo text, and
		// the second parses the reply as a count.
		Network.getResult(upLayout.user, URL, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				photoNumber.valueView.setText(context.getString(R.string.nophoto));
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				// Parsed with 0 as the default. For example, a reply of 0 shows the no-photo text,
				// while a reply of 3 shows "3" followed by the photonumber string.
				final int num = Utils.getInt(rtn, 0);
				photoNumber.valueView.setText(num == 0 ? context.getString(R.string.nophoto) : new StringBuilder().append(num).append(context.getString(R.string.photonumber)).toString());
			}
		});
	}
	
	/**
	 * Public and static so other screens can show the same label. The values 0, 1 and 2 map to
	 * their own labels, and every other value, including the -1 stored for silent, maps to the
	 * silent label.
	 */
	public static String getNoticeAlertString(User user) {
		return user.profile.notice_alert == 0 ? user.context.getString(R.string.notice_soundandvibrate) :
			user.profile.notice_alert == 1 ? user.context.getString(R.string.notice_sound) :
				user.profile.notice_alert == 2 ? user.context.getString(R.string.notice_vibrate) :
					user.context.getString(R.string.notice_silent);
	}
	
	/**
	 * Account block at the top of the dialog. It holds a column with the username and password
	 * rows, with a change-account button laid over it in the same FrameLayout. As an inner class
	 * it uses the dialog's upLayout and context.
	 */
	private class IdSettingsLayout extends FrameLayout {
		private final LayoutList.LayoutListLine userName, userPassword;
		public IdSettingsLayout() {
			super(context);
			
			final LinearLayout container = new LinearLayout(context);
			container.setBackgroundColor(Skin.BG);
			container.setOrientation(LinearLayout.VERTICAL);
			
			final int iconSize = 48;
			// An empty stored username shows the not-ready text instead of a blank.
			userName = new LayoutList.LayoutListLine(context, Drawables.getDrawable(context, R.drawable.icon_user), iconSize, null,
				context.getString(R.string.username), upLayout.user.profile.username.equals("") ?
					context.getString(R.string.notready) : upLayout.user.profile.username, -1, new Runnable() {
				@Override
				public void run() {
					new Prompt(context, context.getString(R.string.hint_username), null, upLayout.user.profile.username, new Utils.StringRunnable() {
						@Override
						public void run(final String result) {
							// Input is trimmed first, and anything shorter than two characters
							// after trimming is refused with a toast. For example, " a " trims to
							// "a" (length 1) and is refused. A name equal to the stored one skips
							// the sync.
							final String result2 = result.trim();
							if (result2.length() < 2) {
								Alert.toast(upLayout.context, R.string.error_username_toosimple);
							} else {
								if (!upLayout.user.profile.username.equals(result2)) {
									final String original = upLayout.user.profile.username;
									upLayout.user.profile.username = result2;
									Progress.show(context, context.getString(R.string.waiting));
									upLayout.user.sync(new Runnable() {
										@Override
										public void run() {
											Progress.hide(context);
											upLayout.user.save();
											userName.valueView.setText(upLayout.user.profile.username);
										}
									}, new Utils.StringRunnable() {
										@Override
										public void run(String error) {
											// The row text is changed only on success, so on error
											// only the profile needs restoring.
											Progress.hide(context);
											upLayout.user.profile.username = original;
											upLayout.user.save();
											Alert.toast(upLayout.context, error);
										}
									});
								}
							}
						}
					});
				}
			});
			// The password itself is never displayed: a stored password shows a fixed mask, and an
			// empty one shows the not-ready text.
			userPassword = new LayoutList.LayoutListLine(context, Drawables.getDrawable(context, R.drawable.icon_password), iconSize, null,
				context.getString(R.string.password), upLayout.user.profile.userpassword.equals("") ?
					context.getString(R.string.notready) : "*********", -1, new Runnable() {
				@Override
				public void run() {
					new MySettingsPassword(upLayout, new Runnable() {
						@Override
						public void run() {
							// Once the password dialog calls back, the row switches to the mask.
							userPassword.valueView.setText("*********");
						}
					});
				}
			});
			userName.valueView.setTextSize(14);
			userPassword.valueView.setTextSize(14);

			container.addView(new Line(context));
			container.addView(userName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			container.addView(new Line(context));
			container.addView(userPassword, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			container.addView(new Line(context));
			
			addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			final FrameButton2 change = new FrameButton2(context, context.getString(R.string.changeaccount),
				Color.LTGRAY, Color.WHITE, 0.1f, new Runnable() {
				@Override
				public void run() {
					// Switching accounts needs both a username and a password, each non-null and
					// not blank after trimming. The username is checked first, so with both
					// missing only the username error appears.
					if((upLayout.user.profile.username!=null)&&!upLayout.user.profile.username.trim().equals("")){
						if((upLayout.user.profile.userpassword!=null)&&!upLayout.user.profile.userpassword.trim().equals("")){
							new MySettingsChangeAccount(upLayout);
						}else{
							Alert.alert(context, context.getString(R.string.changeaccount_error_password));
						}
					}else{
						Alert.alert(context, context.getString(R.string.changeaccount_error_username));
					}
				}
			});
			change.setTextSize(11);
			change.setTextColor(Skin.COLOR);
			
			// This full-size transparent row is the FrameLayout's second child, so it lies over
			// the account rows. It is right-aligned and vertically centred with right padding,
			// which puts the button beside the rows rather than on its own line.
			final LinearLayout change2 = new LinearLayout(context);
			change2.setBackgroundColor(Color.TRANSPARENT);
			change2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			change2.setPadding(0, 0, UpLayout.scale(40), 0);
			change2.addView(change, UpLayout.scale(120), UpLayout.scale(54));
			addView(change2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
		}
	}
	
}
