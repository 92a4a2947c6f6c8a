/*
 * Builds the dialog in which a user composes a document as a mix of items and posts it to a
 * column. The mix view holds the working mix. Both the footer buttons and a per-position popup
 * insert items through getFunctions, and each change calls refreshFunctionSign to flag the text
 * function while the mix has no text. Submitting checks the mix, uploads it, then calls the static
 * submit to post the resulting path to the column's server. The title menu saves or opens drafts
 * or imports a page, and closing a non-empty mix offers to keep it as a draft.
 */
package torsalor.noza.column.content;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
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

public class DocumentAdd extends UpDialog {

	protected final MixView mixList;
	private FunctionsLayout addButtons = null;

	public DocumentAdd(final UpLayout upLayout, final Column column, final Mix preload, final Runnable onContentAdd) {
		super(upLayout, false);

		frame.title.setText(context.getString(R.string.add_document));
		// The title menu offers three commands: save the current mix as a draft, replace it with
		// an opened draft, or import from a web address taken from the clipboard.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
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
								// An empty or null draft is reported, and the mix in progress is
								// not replaced.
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
						String address = Utils.getCopyText(context);
						if (address == null) {
							Alert.alert(context, R.string.open_address_in_clipboard_noaddress);
						} else {
							String check = address.toLowerCase().trim();
							if (check.startsWith("http://") || check.startsWith("https://")) {
								WebWindow.open(upLayout, address, new Mix.OnMixReady() {
									@Override
									public void run(Mix mix) {
										mixList.set(mix);
										refreshFunctionSign(addButtons);
									}
								});
							} else {
								Alert.alert(context, R.string.open_address_in_clipboard_address_error);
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
				return DocumentAdd.this.getFunctions(new Item.OnItemsReady() {
					@Override
					public void run(ArrayList<Item> items) {
						// The footer buttons pass -1 as the position, while the popup below passes
						// the index it was opened at.
						mixList.addItems(items, -1);
						refreshFunctionSign(addButtons);
					}
				});
			}
		};

		LinearLayout footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setBackgroundColor(Skin.BG);
		footer.setGravity(Gravity.CENTER);
		footer.addView(addButtons);
		footer.setPadding(0, UpLayout.scale(20), 0, UpLayout.scale(50));

		mixList = new MixView(upLayout, frame.surprise, null, footer, true, true, new FuntionsDialog.OnShowFunctionsDialog() {
			@Override
			public void run(Point p, final int index) {
				// The footer buttons stay hidden while the popup is open, and its dismiss listener
				// shows them again, so only one set of insert buttons is visible at a time.
				addButtons.setVisibility(View.INVISIBLE);
				FuntionsDialog functionsDialog = new FuntionsDialog(context, p) {
					@Override
					protected ArrayList<Function> getFunctions() {
						return DocumentAdd.this.getFunctions(new Item.OnItemsReady() {
							@Override
							public void run(ArrayList<Item> items) {
								mixList.addItems(items, index);
								refreshFunctionSign(addButtons);
								dismiss();
							}
						});
					}
				};
				functionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						addButtons.setVisibility(View.VISIBLE);
					}
				});
				refreshFunctionSign(functionsDialog.buttons);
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
				// Checks run in order and stop at the first failure: an empty mix, then a mix with
				// no text item, then any single-choice, alarm or buttons item, none of which a
				// document may contain.
				if (mixList.mix.size() == 0) {
					Alert.alert(context, R.string.hint_content_mix_null);
				} else if (mixList.mix.getNumber("text") == 0) {
					Alert.alert(context, R.string.hint_content_mix_text);
				} else if (mixList.mix.getNumber("singlechoice") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_question_nosinglechoice);
				} else if (mixList.mix.getNumber("alarm") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_document_noalarm);
				} else if (mixList.mix.getNumber("buttons") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_document_nobuttons);
				} else {
					// The upload is wrapped in a Runnable so it can run at once or only after the
					// user confirms a blank title. Upload progress text is shown through
					// Progress.show.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							mixList.mix.upload(upLayout.user, new Utils.StringRunnable() {
								@Override
								public void run(String serverPath) {
									submit(upLayout, column, mixList.mix, serverPath, false, new Runnable() {
										@Override
										public void run() {
											dismiss();
											// The dialog closes before onContentAdd runs, and both
											// happen only after the server's reply yields a
											// content id.
											if (onContentAdd != null) onContentAdd.run();
										}
									});
								}
							}, new Utils.StringRunnable() {
								@Override
								public void run(String progress) {
									Progress.show(context, progress);
								}
							});
						}
					};
					String title = mixList.mix.getTitle();
					if (title.trim().length() == 0) {
						Confirm.confirm(upLayout.context, upLayout.context.getString(R.string.title_blank_hint),
								runnable, null);
					} else {
						runnable.run();
					}
				}
			}
		});
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				// An empty mix closes at once. Otherwise the user picks save or discard. Save
				// needs a non-blank title, and with a blank one it alerts and leaves the dialog
				// open.
				if (mixList.mix.size() > 0) {
					Confirm.confirm(context, context.getString(R.string.save_draft_ask),
							context.getString(R.string.save), new Runnable() {
								@Override
								public void run() {
									String title = mixList.mix.getTitle();
									if (title == null || title.trim().length() == 0) {
										Alert.alert(context, R.string.save_draft_error);
									} else {
										MixDraft.save(upLayout.user, mixList.mix);
										dismiss();
									}
								}
							},
							context.getString(R.string.notsave), new Runnable() {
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

		refreshFunctionSign(addButtons);
		MobclickAgent.onEvent(upLayout.context, "dialog_document_add");
		// The preload mix is applied 150 ms after construction. For a forbidden user the dialog is
		// dismissed instead, so nothing is loaded.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (upLayout.user.isForbidden()) {
					dismiss();
				} else {
					mixList.set(preload);
					refreshFunctionSign(addButtons);
				}
			}
		}, 150);

	}

	/**
	 * Returns a fresh list of the six insert functions, all reporting to the same callback. The
	 * text function sits at index 0, the slot that refreshFunctionSign marks.
	 */
	private ArrayList<Function> getFunctions(final Item.OnItemsReady onReady) {
		ArrayList<Function> functions = new ArrayList<Function>();
		functions.add(new Function.FunctionText(upLayout, onReady));
		functions.add(new Function.FunctionImage(upLayout, onReady));
		functions.add(new Function.FunctionLink(upLayout, onReady));
		functions.add(new Function.FunctionMp3(upLayout, onReady));
		functions.add(new Function.FunctionMp4(upLayout, onReady));
		functions.add(new Function.FunctionLocation(upLayout, onReady));
		return functions;
	}

	/**
	 * Posts a document entry that points at an already uploaded mix. A null or blank mixUrl fails
	 * at once with an alert. Otherwise the request is built and sent on a new thread, carrying the
	 * column details plus the mix's encoded title, summary and icon.
	 */
	public static void submit(final UpLayout upLayout, final Column column, final Mix mix, final String mixUrl, final boolean isPrivate, final Runnable onContentAdd) {
		final Context context = upLayout.context;
		if (mixUrl == null || mixUrl.trim().length() == 0) {
			Alert.alert(context, R.string.error_send);
			return;
		}
		Progress.show(context, context.getString(R.string.waiting));
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> post = new HashMap<String, String>();
				post.put("column_id", column.id);
				post.put("column_name", Uri.encode(column.name));
				post.put("column_user_id", column.getUserId());
				post.put("type", "document");
				post.put("is_private", isPrivate ? "1" : "0");
				post.put("mix_url", Encode.encode(mixUrl));
				post.put("mix_title", Encode.encode(mix.getTitle()));
				post.put("mix_summary", Encode.encode(mix.getSummary()));
				post.put("mix_icon", Encode.encode(mix.getIconUrl()));
				// "domain" is replaced by the column's own server domain
				String url = "http://domain.app.example/content/content_add.php".replace("domain", column.domain);
				url += ("?" + upLayout.user.getUrlArgu());
				Uploader.getBasicUploader(context, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						// The reply is read as CRLF-separated lines, and the second line is parsed
						// as the new content. Fewer than two lines, or no id in that line, counts
						// as a failed send; for example, a reply of only "ok" shows the error.
						String[] lines = rtn.split("\r\n");
						if (lines.length < 2) {
							Alert.alert(upLayout.user.context, R.string.error_send);
						} else {
							Content content = new Content(upLayout.user, lines[1]);
							if (content.getId() == null) {
								Alert.alert(upLayout.user.context, R.string.error_send);
							} else {
								// onContentAdd is posted to the UI thread through
								// upLayout.context, so the cast requires that context to be an
								// Activity.
								if (onContentAdd != null) ((Activity) upLayout.context).runOnUiThread(onContentAdd);
							}
						}
					}
				}).start(post, null, url, null, false);
			}
		}.start();
	}

	/**
	 * Sets sign 0 while the mix holds zero text items and clears it once one exists, matching the
	 * submit rule that a document needs text.
	 */
	private void refreshFunctionSign(FunctionsLayout addButtons) {
		int number = mixList.mix.getNumber("text");
		if (number == 0) {
			addButtons.setSign(0);
		} else {
			addButtons.clearSign(0);
		}

	}

}
