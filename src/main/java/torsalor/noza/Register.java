/*
 * Shows a registration dialog that collects a username, password, sex and photo. On OK it
 * validates them, uploads the photo, posts it, and then syncs the user. Back finishes the hosting
 * activity, and the dismiss runnable does the same. The Login button opens a login dialog and
 * dismisses this one a second later. Network work runs on a worker thread, and results are posted
 * back to the activity's UI thread before user.sync is called. On success, user.sync's callback
 * syncs the host layout and closes the dialog.
 */
package torsalor.noza;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.HashMap;

import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.ImagePicker;
import torsalor.up.util.layout.SexSelectorLayout;
import torsalor.up.util.layout.Splitter;

public class Register extends UpDialog {
	
	public Register(UpLayout upLayout) {
		super(upLayout, true);
		
		frame.titleLayout.back.icon.setImageResource(R.drawable.menu_back);
		frame.titleLayout.setBack(new Runnable() {
			@Override
			public void run() {
				((Activity)context).finish();
			}
		});
		
		frame.title.setText(context.getString(R.string.app_name) + " ~ " + context.getString(R.string.registeraccount));
		
		registerLayout = new RegisterLayout();
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(registerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				((Activity)context).finish();
			}
		});
		
		setTextButton(R.string.login, new Runnable() {
			@Override
			public void run() {
				// Login is shown first, and this dialog is dismissed 1000 ms later through a
				// Handler on the current looper.
				new Login(upLayout).showLogin();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dismiss();
					}
				}, 1000);
			}
		});
		
		// OK only delegates; all checks and network calls live in RegisterLayout.register.
		setOk(new Runnable() {
			@Override
			public void run() {
				registerLayout.register();
			}
		});
	}
	
	/**
	 * Assigned once in the constructor; OK reaches it through the setOk runnable.
	 */
	private final RegisterLayout registerLayout;
	
	private class RegisterLayout extends LinearLayout {
		
		/**
		 * A value of -1 means no sex chosen yet; register refuses to continue until the selector
		 * sets a value of 0 or more.
		 */
		private int sex = -1;
		final DropDownSelector.InputerWithOption nameInputer = new DropDownSelector.InputerWithOption(context, R.string.username, "", null);
		final DropDownSelector.InputerWithOption passwordInputer = new DropDownSelector.InputerWithOption(context, R.string.password, "", null);
		final SexSelectorLayout sexSelector = new SexSelectorLayout(context, new Utils.IntRunnable() {
			@Override
			public void run(int selection) {
				// Only a changed selection is stored and echoed back to the selector; repeated
				// taps on the same option do nothing.
				if (selection != sex) {
					sex = selection;
					sexSelector.setSelection(sex);
				}
			}
		});
		final ImagePicker imagePicker = new ImagePicker(upLayout);
		
		public RegisterLayout() {
			super(context);
			
			final CnTextView photoHint = new CnTextView(context);
			photoHint.setTextColor(Skin.COLOR_DARK);
			photoHint.setTextSize(11);
			photoHint.setText(R.string.photopic);
			photoHint.setPadding(UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5));
			
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setPadding(UpLayout.scale(40), UpLayout.scale(40), UpLayout.scale(40), UpLayout.scale(40));
			
			addView(nameInputer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(passwordInputer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			addView(new Blank(context, UpLayout.scale(40)));
			addView(new Splitter(context, context.getString(R.string.sex), Skin.COLOR_DARK));
			addView(new Blank(context, UpLayout.scale(10)));
			addView(sexSelector, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			addView(new Blank(context, UpLayout.scale(40)));
			addView(new Splitter(context, context.getString(R.string.user_cover), Skin.COLOR_DARK));
			addView(photoHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, UpLayout.scale(20)));
			addView(imagePicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, UpLayout.scale(40)));
		}
		
		/**
		 * Checks run in order (username, password, sex, photo) and stop at the first failure.
		 * Input is trimmed, so "a " fails the two-character username minimum and a five-character
		 * password fails the six-character minimum. Username problems show a toast; the rest show
		 * an alert.
		 */
		public void register() {
			final String username = nameInputer.getText().trim();
			if (username.length() == 0) {
				Alert.toast(upLayout.context, R.string.hint_username);
				return;
			} else if (username.length() < 2) {
				Alert.toast(upLayout.context, R.string.error_username_toosimple);
				return;
			}
			
			final String password = passwordInputer.getText().trim();
			if (password.length() == 0) {
				Alert.alert(upLayout.context, R.string.hint_password);
				return;
			} else if (password.length() < 6) {
				Alert.alert(upLayout.context, R.string.newpassword_toosimple);
				return;
			}
			
			if (sex < 0) {
				Alert.alert(upLayout.context, R.string.hint_selectsex);
				return;
			}
			
			// With no photo, the alert's action opens the picker, and registration must be started
			// again afterwards.
			if (imagePicker.getIcon() == null) {
				Alert.alert(context, R.string.photopic, new Runnable() {
					@Override
					public void run() {
						imagePicker.pick();
					}
				});
				return;
			}
			
			// Profile fields are written before any network call, with the password stored as
			// Encode.md5(password, true). They stay set even if a later step fails.
			upLayout.user.profile.sex = sex;
			upLayout.user.profile.username = username;
			upLayout.user.profile.userpassword = Encode.md5(password, true);
			
			Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
			new Thread() {
				@Override
				public void run() {
					// Upload progress text replaces the Progress message. A null or empty result
					// hides Progress, shows the send error and ends the thread.
					String photo = Url.uploadFile(upLayout.user, imagePicker.getIcon(), "photo", new Utils.StringRunnable() {
						@Override
						public void run(String progress) {
							Progress.show(upLayout.context, progress);
						}
					});
					if ((photo == null) || photo.equals("")) {
						Progress.hide(context);
						Alert.alert(context, R.string.error_send);
						return;
					}
					
					HashMap<String, String> post = new HashMap<String, String>();
					// The uploaded photo reference is URL-encoded and posted under the "photos"
					// key.
					post.put("photos", Encode.encode(photo));
					// The request host comes from replacing "domain" with user.domain, and
					// user.getUrlArgu() is appended as the query.
					Uploader.getBasicUploader(context, new Utils.StringRunnable() {
						@Override
						public void run(final String rtn) {
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A null reply counts as a send failure, and user.sync is
									// skipped.
									if (rtn == null) {
										Progress.hide(context);
										Alert.alert(context, R.string.error_send);
										return;
									}
									((Activity)context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// On success the host layout re-syncs and this dialog
											// is dismissed. On failure, a message other than the
											// error_refresh text (compared ignoring case) is shown
											// as is. A null message, or one equal to that text,
											// shows the refresh error and then finishes the
											// activity.
											upLayout.user.sync(new Runnable() {
												@Override
												public void run() {
													Progress.hide(upLayout.context);
													upLayout.sync();
													dismiss();
												}
											}, new Utils.StringRunnable() {
												@Override
												public void run(String rtn) {
													Progress.hide(upLayout.context);
													if (rtn != null && !rtn.equalsIgnoreCase(context.getString(R.string.error_refresh))) {
														Alert.alert(upLayout.context, rtn);
													} else {
														Alert.alert(upLayout.context, context.getString(R.string.error_refresh), new Runnable() {
															@Override
															public void run() {
																((Activity)context).finish();
															}
														});
													}
												}
											});
										}
									});
								}
							});
						}
					}).start(post, null, "http://domain.fitapp.example/photo/add.php".replace("domain", upLayout.user.domain) + "?" + upLayout.user.getUrlArgu(), null, false);
				}
			}.start();
			
		}
		
	}
	
}
