/*
 * Builds a dialog for composing a mix of items, uploading it, and handing the result back through
 * OnMixUpLoaded. The title-bar menu saves or opens drafts and imports a web page from a clipboard
 * address. The footer buttons and a per-position functions dialog both build their entries with
 * getFunctions and pass new items to mixList. Every path that changes the mix then calls
 * refreshFunctionSign, so the sign on the add buttons follows whether the mix holds a text item.
 * The preload is applied 150 ms after construction, and only if the user is not forbidden.
 */
package torsalor.up.mix;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Function;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.FuntionsDialog;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.FunctionsLayout;

public class MixEditor extends UpDialog {

	/**
	 * Assigned before mixList is built, because the MixView callbacks below read it.
	 */
	private FunctionsLayout addButtons = null;
	protected final MixView mixList;

	public MixEditor(final UpLayout upLayout, final String title, final Mix preload, final OnMixUpLoaded onReady) {
		super(upLayout, false);
		frame.title.setText(title);

		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> menu = new ArrayList<Dropdown.Command>();
				menu.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.save_draft), new Runnable() {
					@Override
					public void run() {
						MixDraft.save(upLayout.user, mixList.mix, true);
					}
				}));
				menu.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.open_draft), new Runnable() {
					@Override
					public void run() {
						new MixDraftDialog(upLayout, new Mix.OnMixReady() {
							@Override
							public void run(Mix mix) {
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
				menu.add(new Dropdown.Command(R.drawable.web_open, context.getString(R.string.web_import), new Runnable() {
					@Override
					public void run() {
						// A null clipboard gets its own message; any other text that is not an
						// http or https address gets the address error below.
						final String clipboard = Utils.getCopyText(context);
						if (clipboard == null) {
							Alert.alert(context, R.string.open_address_in_clipboard_noaddress);
							return;
						}
						final String address = clipboard.toLowerCase().trim();
						if (address.startsWith("http://") || address.startsWith("https://")) {
							WebWindow.open(upLayout, clipboard, new Mix.OnMixReady() {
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
				}));
				new Dropdown(upLayout, menu, frame.titleLayout.getHeight());
			}
		});

		addButtons = new FunctionsLayout(context) {
			@Override
			protected ArrayList<Function> getFunctions() {
				return MixEditor.this.getFunctions(new Item.OnItemsReady() {
					@Override
					public void run(ArrayList<Item> items) {
						// Items from the footer buttons go in with index -1, while the functions
						// dialog passes the index it was opened for.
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
		
		mixList = new MixView(
			upLayout, 
			frame.surprise, 
			null, 
			footer,
			true, 
			false, 
			new FuntionsDialog.OnShowFunctionsDialog() {
				@Override
				public void run(final Point location, final int index) {
					// The footer buttons stay hidden while the functions dialog is open and come
					// back through the dismiss listener set below.
					addButtons.setVisibility(View.INVISIBLE);
					FuntionsDialog dialog = new FuntionsDialog(context, location) {
						@Override
						protected ArrayList<Function> getFunctions() {
							final FuntionsDialog dialog = this;
							return MixEditor.this.getFunctions(new Item.OnItemsReady() {
								@Override
								public void run(ArrayList<Item> items) {
									mixList.addItems(items, index);
									refreshFunctionSign(addButtons);
									// Dismissed only once items are ready, so a function that
									// yields no items leaves the dialog open.
									dialog.dismiss();
								}
							});
						}
					};
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							addButtons.setVisibility(View.VISIBLE);
						}
					});
					// Gives the dialog's buttons the same text sign as the footer.
					refreshFunctionSign(dialog.buttons);
				}
			},
			new Runnable() {
				@Override
				public void run() {
					refreshFunctionSign(addButtons);
				}
			});
		frame.content.addView(mixList);

		setSubmit(new Runnable() {
			@Override
			public void run() {
				// Checks run in this order and only the first failure is shown: a mix with one
				// image and no text stops at the text check, and one with text and a single choice
				// stops at the next.
				if (mixList.mix.size() == 0) {
					Alert.alert(context, R.string.hint_content_mix_null);
				} else if (mixList.mix.getNumber("text") == 0) {
					Alert.alert(context, R.string.hint_content_mix_text);
				} else if (mixList.mix.getNumber("singlechoice") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_document_nosinglechoice);
				} else if (mixList.mix.getNumber("alarm") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_document_noalarm);
				} else if (mixList.mix.getNumber("buttons") > 0) {
					Alert.alert(upLayout.context, R.string.hint_content_mix_document_nobuttons);				
				} else {
					// On success the editor closes first and then hands the mix and the returned
					// id to onReady; the second callback shows each progress hint.
					mixList.mix.upload(upLayout.user, new Utils.StringRunnable() {
						@Override
						public void run(String mid) {
							dismiss();
							if (onReady != null) onReady.run(mixList.mix, mid);
						}
					}, new Utils.StringRunnable() {
						@Override
						public void run(String hint) {
							Progress.show(context, hint);
						}
					});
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
		
		// Records an analytics event each time an editor opens.
		MobclickAgent.onEvent(upLayout.context, "dialog_document_add");

		// Load preload data
		final MixEditor editor = this;
		// A forbidden user gets the editor closed before the preload is set.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (upLayout.user.isForbidden()) {
					editor.dismiss();
					return;
				}
				mixList.set(preload);
				refreshFunctionSign(addButtons);
			}
		}, 150L);
	}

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
	 * Index 0 matches the position where getFunctions puts FunctionText; the sign is set while the
	 * mix has no text item and cleared once it has one.
	 */
	private void refreshFunctionSign(FunctionsLayout addButtons) {
		final int textItem = mixList.mix.getNumber("text");
		if (textItem == 0) {
			addButtons.setSign(0);
		} else {
			addButtons.clearSign(0);
		}
	}

	public static abstract class OnMixUpLoaded {
		public abstract void run(Mix mix, String mid);
	}

}
