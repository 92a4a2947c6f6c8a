/*
 * A dialog for composing a question as a list of mixed items (text, image, link, audio, video,
 * location), with draft save and load, import from a web page whose address is on the clipboard,
 * and validation before sending. Items added from the footer buttons or from a popup at a tapped
 * position all go into mixList.mix. After each change, refreshFunctionSign marks the buttons while
 * the mix has no text item. On submit, the mix is first uploaded; the path it returns is posted by
 * the static submit, and QuestionSubmitCallback handles the server reply.
 */
package torsalor.noza.question;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.mix.MixDraft;
import torsalor.up.mix.MixDraftDialog;
import torsalor.up.mix.MixView;
import torsalor.up.util.Encode;
import torsalor.up.util.Function;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.FuntionsDialog;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.FunctionsLayout;

public class QuestionAdd extends UpDialog {

	/**
	 * Assigned in the constructor before mixList; the menu and list callbacks read this field and
	 * mixList only when they run, after construction has finished.
	 */
	private FunctionsLayout addButtons = null;
	protected final MixView mixList;

	public QuestionAdd(final UpLayout upLayout, final Mix preload, final Runnable onQuestionAdd) {
		super(upLayout, false);
		frame.title.setText(context.getString(R.string.articals_add));

		// The title menu opens a dropdown with three commands (save draft, open draft, import from
		// the web), placed below the title bar by passing its height.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.save_draft), new Runnable() {
					@Override
					public void run() {
						MixDraft.save(upLayout.user, mixList.mix);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.open_draft), new Runnable() {
					@Override
					public void run() {
						new MixDraftDialog(upLayout, new Mix.OnMixReady() {
							@Override
							public void run(Mix mix) {
								// A draft that is null or has no items is rejected with an alert
								// and leaves the current mix unchanged.
								if (mix != null && mix.size() > 0) {
									mixList.set(mix);
									refreshFunctionSign(addButtons);
								} else {
									Alert.alert(upLayout.context, R.string.open_draft_error);
								}
							}
						});
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_open, context.getString(R.string.web_import), new Runnable() {
					@Override
					public void run() {
						final String text = Utils.getCopyText(context);
						if (text == null) {
							Alert.alert(context, R.string.open_address_in_clipboard_noaddress);
						} else {
							final String check = text.toLowerCase().trim();
							if (!check.startsWith("http://") && !check.startsWith("https://")) {
								Alert.alert(context, R.string.open_address_in_clipboard_address_error);
							} else {
								WebWindow.open(upLayout, text, new Mix.OnMixReady() {
									@Override
									public void run(Mix mix) {
										mixList.set(mix);
										refreshFunctionSign(addButtons);
									}
								});
							}
						}
					}
				}));
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});

		addButtons = new FunctionsLayout(context) {
			@Override
			protected ArrayList<Function> getFunctions() {
				// Items chosen from the footer are passed to addItems with -1, whereas the popup
				// path passes the tapped index.
				return QuestionAdd.this.getFunctions(new Item.OnItemsReady() {
					@Override
					public void run(ArrayList<Item> items) {
						mixList.addItems(items, -1);
						refreshFunctionSign(addButtons);
					}
				});
			}
		};
		final LinearLayout footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setBackgroundColor(Skin.BG);
		footer.setGravity(Gravity.CENTER);
		footer.addView(addButtons);
		footer.setPadding(0, UpLayout.scale(30), 0, UpLayout.scale(50));
		// The footer holding addButtons is handed to MixView; the last callback re-evaluates the
		// text sign whenever MixView invokes it.
		mixList = new MixView(upLayout, frame.surprise, null, footer, true, true, new FuntionsDialog.OnShowFunctionsDialog() {
			@Override
			public void run(final Point point, final int index) {
				// The footer buttons stay hidden while the position popup is open, and the dismiss
				// listener below shows them again.
				addButtons.setVisibility(View.INVISIBLE);
				final FuntionsDialog functionDialog = new FuntionsDialog(context, point) {
					@Override
					protected ArrayList<Function> getFunctions() {
						return QuestionAdd.this.getFunctions(new Item.OnItemsReady() {
							@Override
							public void run(ArrayList<Item> items) {
								mixList.addItems(items, index);
								refreshFunctionSign(addButtons);
								// The popup closes itself once its items have been inserted, which
								// also brings the footer buttons back.
								dismiss();
							}
						});
					}
				};
				functionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						addButtons.setVisibility(View.VISIBLE);
					}
				});
				// The popup's own buttons get the same no-text sign as the footer.
				refreshFunctionSign(functionDialog.buttons);
			}
		}, new Runnable() {
			@Override
			public void run() {
				refreshFunctionSign(addButtons);
			}
		});
		frame.content.addView(mixList);

		setSubmit(new Runnable() {
			@Override
			public void run() {
				// Checks run in order, so only the first failure is reported; for example, a mix
				// of two images and no text fails at the text check. Questions may not contain
				// single-choice, alarm or buttons items.
				if (mixList.mix.size() == 0) {
					Alert.alert(context, R.string.hint_content_mix_null);
				} else if (mixList.mix.getNumber("text") == 0) {
					Alert.alert(context, R.string.hint_content_mix_text);
				} else if (mixList.mix.getNumber("singlechoice") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_question_nosinglechoice);
				} else if (mixList.mix.getNumber("alarm") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_question_noalarm);
				} else if (mixList.mix.getNumber("buttons") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_question_nobuttons);
				} else {
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// The first callback receives the path produced by the upload and
							// passes it to submit with an empty category; the second shows
							// progress messages while the upload runs.
							mixList.mix.upload(upLayout.user, new Utils.StringRunnable() {
								@Override
								public void run(String value) {
									submit(upLayout, mixList.mix, value, "", new Runnable() {
										@Override
										public void run() {
											dismiss();
											if (onQuestionAdd != null) onQuestionAdd.run();
										}
									});
								}
							}, new Utils.StringRunnable() {
								@Override
								public void run(String message) {
									Progress.show(context, message);
								}
							});
						}
					};
					// A blank or whitespace-only title asks for confirmation, and the upload
					// starts only if the user confirms, because the cancel action is null.
					if (mixList.mix.getTitle().trim().length() == 0) {
						Confirm.confirm(upLayout.context, upLayout.context.getString(R.string.title_blank_hint), runnable, null);
					} else {
						runnable.run();
					}
				}
			}
		});

		// Closing the dialog with items in the mix offers to save a draft; both answers dismiss,
		// and only "save" stores the draft first.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (mixList.mix.size() > 0) {
					Confirm.confirm(context, context.getString(R.string.save_draft_ask), context.getString(R.string.save), new Runnable() {
						@Override
						public void run() {
							MixDraft.save(upLayout.user, mixList.mix);
							dismiss();
						}
					}, context.getString(R.string.notsave), new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					}, true);
				} else {
					dismiss();
				}
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				System.gc();
			}
		});

		MobclickAgent.onEvent(upLayout.context, "dialog_question_add");
		refreshFunctionSign(addButtons);

		// The preload is applied 150 ms later on the thread that built the dialog; a forbidden
		// user instead has the dialog closed without loading anything.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (upLayout.user.isForbidden() == true) {
					dismiss();
				} else {
					mixList.set(preload);
					refreshFunctionSign(addButtons);
				}
			}
		}, 150);

	}

	/**
	 * Builds a new list on each call, with every function sharing the same onReady; the text
	 * function comes first, followed by image, link, mp3, mp4 and location.
	 */
	private ArrayList<Function> getFunctions(Item.OnItemsReady onReady) {
		final ArrayList<Function> functions = new ArrayList<Function>();
		functions.add(new Function.FunctionText(upLayout, onReady));
		functions.add(new Function.FunctionImage(upLayout, onReady));
		functions.add(new Function.FunctionLink(upLayout, onReady));
		functions.add(new Function.FunctionMp3(upLayout, onReady));
		functions.add(new Function.FunctionMp4(upLayout, onReady));
		functions.add(new Function.FunctionLocation(upLayout, onReady));
		return functions;
	}

	/**
	 * Sets sign slot 0 when the mix holds no "text" items and clears it otherwise; slot 0 matches
	 * the text function, which getFunctions puts first.
	 */
	private void refreshFunctionSign(FunctionsLayout addButtons) {
		final int numberText = mixList.mix.getNumber("text");
		if (numberText == 0) addButtons.setSign(0);
		else addButtons.clearSign(0);
	}

	/**
	 * Shows a waiting progress dialog, which QuestionSubmitCallback hides. Title, content and xml
	 * path are encoded into the POST body, the user's id and profile go in the query string, and
	 * friends-only is fixed at 0.
	 */
	public static void submit(UpLayout upLayout, final Mix mix, final String xmlPath, final String category, final Runnable onQuestionAdd) {
		final Context context = upLayout.context;
		Progress.show(context, context.getString(R.string.waiting));
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("title", Encode.encode(mix.getTitle()));
		post.put("content", Encode.encode(mix.toText()));
		post.put("xml", Encode.encode(xmlPath));
		String url = "http://q.app.example/question_submit.php";
		url += "?user_id=" + upLayout.user.id;
		url += "&user_domain=" + upLayout.user.domain;
		url += "&user_sex=" + upLayout.user.profile.sex;
		url += "&user_country=" + Encode.encode(upLayout.user.profile.country);
		url += "&user_province=" + Encode.encode(upLayout.user.profile.province);
		url += "&user_city=" + Encode.encode(upLayout.user.profile.city);
		url += "&user_grade=" + upLayout.user.profile.grade;
		url += "&user_score_access=" + upLayout.user.profile.score_access;
		url += "&user_score_attractive=" + upLayout.user.profile.score_attractive;
		url += "&category=" + category;
		url += "&only_friend=0";

		// The reply string from the upload is delivered to QuestionSubmitCallback together with
		// onQuestionAdd.
		Uploader.getBasicUploader(context, new QuestionSubmitCallback(upLayout, onQuestionAdd)).start(post, null, url, null, true);

	}

}
