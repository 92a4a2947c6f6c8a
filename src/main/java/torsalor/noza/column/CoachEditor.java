/*
 * Lets the user edit their coach profile: ID photo, name, phone, QQ, short intro, a rich detail
 * page and bank card fields. Text fields start from the cached profile. The card fields are filled
 * by refreshCardInfo after the dialog opens. The detail page is a Mix edited in MixEditor, whose
 * upload URL is kept in profile.coach_homepage. On OK, submit checks the required fields, uploads
 * the photo on a worker thread, then posts everything to the coach edit endpoint. Closing the
 * dialog syncs the user when an onDismiss callback was passed.
 */
package torsalor.noza.column;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.mix.Mix;
import torsalor.up.mix.MixEditor;
import torsalor.up.sns.user.BankCard;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.ImagePicker;
import torsalor.up.util.layout.InputerWithTitle;
import torsalor.up.util.layout.Splitter;

public class CoachEditor extends UpDialog {
	/**
	 * Starts empty and is replaced either by the Mix loaded from the saved homepage or by the one
	 * returned from MixEditor; its summary is what the detail field shows.
	 */
	private Mix mix = new Mix();
	final ImagePicker imagePicker;
	final DropDownSelector.InputerWithOption name;
	final DropDownSelector.InputerWithOption phone;
	final DropDownSelector.InputerWithOption qq;
	final DropDownSelector.InputerWithOption intro;
	final InputerWithTitle xml;
	final DropDownSelector.InputerWithOption cardBank;
	final DropDownSelector.InputerWithOption cardBankBranch;
	final DropDownSelector.InputerWithOption cardNo;

	public CoachEditor(final UpLayout upLayout, final Runnable onDismiss) {
		super(upLayout, true);
		frame.title.setText(R.string.coach_edit);

		imagePicker = new ImagePicker(upLayout, false, null);
		// The photo picker is preset from the profile's coach_id.
		imagePicker.setIcon(upLayout.user.profile.coach_id);

		TextView photoHint = new TextView(context);
		photoHint.setTextColor(Skin.COLOR_DARK);
		photoHint.setTextSize(11);
		photoHint.setText(R.string.columnid);
		photoHint.setPadding(0, UpLayout.scale(5), 0, 0);

		name = new DropDownSelector.InputerWithOption(context, R.string.coachname, upLayout.user.profile.coach_name, null).setSingleLine(true);
		name.setHelp(context.getString(R.string.coachname_help));
		phone = new DropDownSelector.InputerWithOption(context, R.string.phonenumber, upLayout.user.profile.coach_phone, null).setSingleLine(true);
		phone.setInputType(InputType.TYPE_CLASS_NUMBER);
		qq = new DropDownSelector.InputerWithOption(context, R.string.qqnumber, upLayout.user.profile.coach_qq, null).setSingleLine(true);
		qq.setInputType(InputType.TYPE_CLASS_NUMBER);
		intro = new DropDownSelector.InputerWithOption(context, R.string.shortintro, upLayout.user.profile.coach_intro, null).setSingleLine(true);

		// The detail field opens MixEditor; on upload the returned URL goes into the profile, so
		// submit later posts it as coach_homepage.
		xml = new InputerWithTitle(context, R.string.coachdetail, R.string.coachdetail, new Runnable() {
			public void run() {
				new MixEditor(upLayout, context.getString(R.string.coachdetail), mix, new MixEditor.OnMixUpLoaded() {
					public void run(Mix rtn, String mixUrl) {
						upLayout.user.profile.coach_homepage = mixUrl;
						mix = rtn;
						xml.edit.setText(mix.getSummary());
					}
				});
			}
		});

		// Bank fields start empty and are filled only if the bank card request succeeds with a
		// user_id.
		cardBank = new DropDownSelector.InputerWithOption(context, R.string.bankcard_bank, "", null).setSingleLine(true);
		cardBankBranch = new DropDownSelector.InputerWithOption(context, R.string.bankcard_branch, "", null).setSingleLine(true);
		cardNo = new DropDownSelector.InputerWithOption(context, R.string.bankcard_no, "", null).setSingleLine(true);
		cardNo.setInputType(InputType.TYPE_CLASS_NUMBER);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = UpLayout.scale(30);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(imagePicker, param);
		frame.content.addView(photoHint, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(name, param);
		frame.content.addView(phone, param);
		frame.content.addView(qq, param);
		frame.content.addView(intro, param);
		frame.content.addView(xml, param);
		frame.content.addView(new Blank(context, UpLayout.scale(40)));
		frame.content.addView(new Splitter(context, R.string.bankcard, Skin.LINE));
		frame.content.addView(new Blank(context, UpLayout.scale(40)));
		frame.content.addView(cardBank, param);
		frame.content.addView(cardBankBranch, param);
		frame.content.addView(cardNo, param);
		frame.content.addView(new Blank(context, UpLayout.scale(40)));
		// Hidden until the delayed start-up check below decides whether the dialog may be used.
		frame.content.setVisibility(View.INVISIBLE);

		setOk(new Runnable() {
			public void run() {
				submit();
			}
		});

		// Syncing runs only when a callback was supplied, and that callback is handed to the sync
		// call.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (onDismiss != null) {
					upLayout.user.sync(onDismiss, null);
				}
				System.gc();
			}
		});

		// Runs 100 ms after construction. A forbidden user has the dialog closed before the form
		// ever becomes visible.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (upLayout.user.isForbidden()) {
					dismiss();
				} else {
					if (upLayout.user.profile.coach_homepage.trim().toLowerCase().startsWith("http://")) {
						Mix.loadMix(upLayout.user, upLayout.user.profile.coach_homepage, new Mix.OnMixReady() {
							public void run(Mix rtn) {
								mix = rtn;
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										xml.edit.setText(mix.getSummary());
									}
								});
							}
						}, null);
					} else {
						xml.edit.setText(mix.getSummary());
					}
					refreshCardInfo();
					frame.content.setVisibility(View.VISIBLE);
				}
			}
		}, 100);
	}

	/**
	 * Fetches the user's bank card record; a failure is shown as a toast and leaves the fields as
	 * they were.
	 */
	private void refreshCardInfo() {
		String url = "http://user.sample.example/bankcard_info.php?" + upLayout.user.getUrlArgu();
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			public void run(String rtn) {
				Alert.toast(context, rtn);
			}
		}, new Utils.StringRunnable() {
			public void run(String rtn) {
				BankCard card = new BankCard(rtn);
				// A card parsed without a user_id is treated as no record: a toast is shown and
				// the fields keep their current text.
				if (card.user_id == null) {
					Alert.toast(context, "Bank card userid is null.");
				} else {
					cardBank.setText(card.card_bank);
					cardBankBranch.setText(card.card_bank_branch);
					cardNo.setText(card.card_no);
				}
			}
		});
	}

	/**
	 * Checks the photo, then name, phone, QQ and intro in that order, alerting on the first
	 * missing one and returning. The bank fields are not checked.
	 */
	private void submit() {
		Utils.hideSoftInput(frame.content);
		if (imagePicker.getIcon() == null) {
			Alert.alert(context, R.string.coachid_error);
			return;
		}
		final String cName = name.getText();
		if (cName == null || cName.length() == 0) {
			Alert.alert(context, R.string.coachname_error);
			return;
		}

		final String cPhone = phone.getText();
		if (cPhone == null || cPhone.length() == 0) {
			Alert.alert(context, R.string.coachphone_error);
			return;
		}

		final String cQQ = qq.getText();
		if (cQQ == null || cQQ.length() == 0) {
			Alert.alert(context, R.string.coachqq_error);
			return;
		}

		final String cIntro = intro.getText();
		if (cIntro == null || cIntro.length() == 0) {
			Alert.alert(context, R.string.shortintro_error);
			return;
		}

		Progress.show(context, context.getString(R.string.waiting));
		// The photo upload runs off the UI thread; Progress is updated from its progress callback.
		new Thread() {
			public void run() {
				String idUrl = Url.uploadFile(upLayout.user, imagePicker.getIcon(), "qualification", new Utils.StringRunnable() {
					public void run(String progress) {
						Progress.show(upLayout.context, progress);
					}
				});
				if (idUrl == null || !idUrl.toLowerCase().trim().startsWith("http://")) {
					Progress.hide(context);
					Alert.alert(context, R.string.error_send);
					return;
				}
				String url = "http://user.sample.example/coachedit.php?" + upLayout.user.getUrlArgu();
				HashMap<String, String> post = new HashMap<String, String>();
				post.put("coach_name", Encode.encode(cName));
				post.put("coach_id", Encode.encode(idUrl));
				post.put("coach_phone", Encode.encode(cPhone));
				post.put("coach_qq", String.valueOf(cQQ));
				post.put("coach_intro", Encode.encode(cIntro));
				post.put("coach_homepage", Encode.encode(upLayout.user.profile.coach_homepage));
				// Always sent as an empty value; the uploaded photo URL goes in coach_id instead.
				post.put("coach_qualifications", "");
				post.put("card_bank", Encode.encode(cardBank.getText()));
				post.put("card_bank_branch", Encode.encode(cardBankBranch.getText()));
				post.put("card_no", Encode.encode(cardNo.getText()));
				// Success handling assumes the reply begins with the four-character "_OK_" marker.
				// The alert's button closes the dialog, which in turn triggers the sync listener
				// above.
				Uploader.getBasicUploader(context, new Utils.StringRunnable() {
					public void run(String rtn) {
						// strip the "_OK_" prefix of the server reply
						Alert.alert(context, rtn.substring("_OK_".length()), new Runnable() {
							public void run() {
								dismiss();
							}
						});
					}
				}).start(post, null, url, null, false);
			}
		}.start();
	}
}
