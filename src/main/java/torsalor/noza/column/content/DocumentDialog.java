/*
 * Shows one content document in a dialog: its mix of items, a comment list in the footer, a
 * comment input bar at the bottom and a title menu. The static open method turns a content URL
 * into a retrieved Content and opens either this dialog or TaskDialog. The constructor builds the
 * views, then after a short delay loads the mix, the column and the choice and action data, each
 * of which ends by refreshing mixList. Single-choice items are wired through a show-item listener,
 * so their results and selection state are rebuilt on every refresh from the doc's cached data and
 * from the column once known. Dismissing the dialog updates the user's task cache and refreshes
 * the main layout.
 */
package torsalor.noza.column.content;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.manager.Feedback;
import torsalor.up.doc.Comment;
import torsalor.up.doc.CommentInputer;
import torsalor.up.doc.CommentsDialog;
import torsalor.up.doc.CommentsLayout;
import torsalor.up.doc.Doc;
import torsalor.up.mix.Item;
import torsalor.up.mix.MixDraft;
import torsalor.up.mix.MixItemView;
import torsalor.up.mix.MixView;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.mix.choice.ChoiceData;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.mix.choice.ItemSingleChoiceView;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;

public class DocumentDialog extends UpDialog {

	/**
	 * Stays null until Column.retrieve answers; the menu and the choice views treat null as
	 * unknown and hide coach commands and choice results.
	 */
	private Column column = null;
	protected final Content doc;
	private final CommentsLayout comments;
	protected final MixView mixList;
	private final CommentInputer commentInputer;

	/**
	 * Expects "prefix:domain/columnId/docId" with prefix document, activity or task, for example
	 * "task:d/c/7" gives domain d, column c and doc 7. Segments past the third are ignored; a null
	 * URL or any other prefix returns silently.
	 */
	public static void open(final UpLayout upLayout, final String contentUrl, final Runnable onDismiss) {
		if (contentUrl == null) return;
		String[] array = null;
		if (contentUrl.startsWith("document:")) {
			array = contentUrl.substring("document:".length()).split("\\/");
		} else if (contentUrl.startsWith("activity:")) {
			array = contentUrl.substring("activity:".length()).split("\\/");
		} else if (contentUrl.startsWith("task:")) {
			array = contentUrl.substring("task:".length()).split("\\/");
		} else {
			return;
		}
		// Fewer than three segments cannot name a document, so nothing opens and no progress is
		// shown.
		if (array.length < 3) return;
		final String domain = array[0];
		final String columnId = array[1];
		final String docId = array[2];
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		Content.retrieve(upLayout.user, columnId, domain, docId, new Doc.OnDocReady() {
			public void run(Doc doc) {
				try {
					Content content = (Content) doc;
					// The content's own type decides the dialog, not the URL prefix, so a
					// document: URL whose content has type "task" (any case) still opens
					// TaskDialog.
					if ("task".equalsIgnoreCase(content.getType())) {
						TaskDialog.open(upLayout, content, onDismiss);
					} else {
						new DocumentDialog(upLayout, content, onDismiss);
					}
				} catch (Error e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
			}
		});
	}

	public DocumentDialog(final UpLayout upLayout, Content theDoc, final Runnable onDismiss) {
		super(upLayout.context, upLayout, false, false, true);

		doc = theDoc;

		frame.title.setEmojiText(doc.getTitleOrSummary());
		// The command list is rebuilt each time the menu opens, so the draft command appears once
		// the column has loaded and marks the user as coach or assistant.
		frame.titleLayout.setMenu(new Runnable() {
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				if (column != null && column.isCoachOrAssistant()) {
					commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.save_as_draft), new Runnable() {
						public void run() {
							MixDraft.save(upLayout.user, mixList.mix, true);
						}
					}));
				}
				commands.add(new Dropdown.Command(R.drawable.web_share, context.getString(R.string.share), new Runnable() {
					public void run() {
						doc.share(upLayout, false);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.favorite), new Runnable() {
					public void run() {
						MyFavorite.addFavorite(upLayout, doc.getAppUrl(), doc.getMix().getTitle(), doc.getMix().getSummary(), doc.getFavoriteIcon());
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_complain, context.getString(R.string.complain), new Runnable() {
					public void run() {
						new Prompt(context, context.getString(R.string.hint_addcomplain), null, "", new Utils.StringRunnable() {
							public void run(String input) {
								// The complaint is sent as the app URL in brackets followed by the
								// input, for example "[url]too long".
								Feedback.addFeedback(upLayout, Feedback.TYPE_COMPLAIN, "[" + doc.getAppUrl() + "]" + input, null);
							}
						});
					}
				}));
				// The title bar height is passed so the dropdown is placed below it.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});

		frame.surprise.setPadding(UpLayout.scale(40f), 0, UpLayout.scale(40f), UpLayout.scale(96f));

		String hint = doc.getHint();
		// The hint header exists only when the doc supplies a hint; it is rendered as HTML.
		if (hint != null) {
			CnTextView hintView = new CnTextView(context);
			hintView.setTextSize(15f);
			hintView.setTextColor(Skin.COLOR);
			hintView.setText(Html.fromHtml(hint));
			hintView.setPadding(UpLayout.scale(15f), UpLayout.scale(15f), UpLayout.scale(15f), UpLayout.scale(15f));
			frame.header.setBackgroundColor(Color.WHITE);
			frame.header.setOrientation(LinearLayout.VERTICAL);
			frame.header.addView(hintView);
			frame.header.addView(new Line(context));
		}

		// Removal, loading and parsing are all delegated to doc, so the inline list and the full
		// dialog below read the same comments.
		comments = new CommentsLayout(upLayout, doc.getUserId(), doc.canManage()) {
			protected void remove(final Comment comment) {
				doc.removeComment(comment, new Runnable() {
					public void run() {
						removeFromList(comment);
					}
				});
			}

			protected String getLoadUrl() {
				return doc.getCommentsLoadUrl();
			}

			protected ArrayList<Comment> parseLines(ArrayList<String> lines) {
				return doc.parseCommentLines(lines);
			}

			// commentInputer is assigned later in the constructor; this runs only on a click,
			// after construction has finished.
			protected void onCommentClicked(Comment comment) {
				commentInputer.setReplyComment(comment);
			}

			protected void openDialog() {
				new CommentsDialog(upLayout, doc.getUserId(), doc.canManage(), doc.getTitleOrSummary()) {
					protected void remove(final Comment comment) {
						doc.removeComment(comment, new Runnable() {
							public void run() {
								removeFromList(comment);
							}
						});
					}

					protected String getLoadUrl() {
						return doc.getCommentsLoadUrl();
					}

					protected ArrayList<Comment> parseLines(ArrayList<String> lines) {
						return doc.parseCommentLines(lines);
					}

					protected void addComment(Comment replyedComment, String input, Runnable onSuccess) {
						doc.submitComment(replyedComment, input, onSuccess);
					}

					// Comments added or removed in the full dialog show up inline only through
					// this refresh.
					protected void onDialogDismiss() {
						comments.refresh();
					}
				};
			}
		};
		// The footer scrolls under the mix items, so comments follow the last item.
		LinearLayout footer = new LinearLayout(upLayout.context);
		footer.setBackgroundColor(Skin.BG);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(comments, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mixList = new MixView(upLayout, frame.surprise, null, footer, false, false, null, null) {
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// Any new touch on the list drops a pending reply target; the event still goes to
				// the parent, so scrolling is unchanged.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					commentInputer.clearReplyComment();
				}
				return super.onInterceptTouchEvent(ev);
			}
		};
		mixList.addShowItemListener("items", new MixItemView.ShowItemListener() {
			public void run(MixItemView rootView, View view, Item item) {
				// Only single-choice items in the "items" list are rewired; every other item keeps
				// its default view.
				if ((item instanceof ItemSingleChoice) && (view instanceof ItemSingleChoiceView)) {
					DocumentDialog.this.setItemSingleChoice(rootView, (ItemSingleChoiceView) view, (ItemSingleChoice) item);
				}
			}
		});
		frame.content.addView(mixList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		commentInputer = new CommentInputer(upLayout, true, true, false) {
			protected void share() {
				doc.share(upLayout, false);
			}

			protected void submit(Comment replyedComment, String input, final Runnable onSuccess) {
				// Caller's callback runs after the inline list refresh, then a success toast;
				// onSuccess may be null.
				doc.submitComment(replyedComment, input, new Runnable() {
					public void run() {
						comments.refresh();
						if (onSuccess != null) onSuccess.run();
						Alert.toast(upLayout.context, R.string.submit_ok);
					}
				});
			}
		};
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Only a document also held in the task cache changes: it is marked read, and if
				// the user has acted on the first button item (getMyAction is at least zero) it
				// leaves the cache. The cache is saved and the main layout refreshed in every
				// case.
				Content task = upLayout.user.taskCache.findById(doc.columnId, doc.getId());
				if (task != null) {
					task.unread = false;
					ArrayList<Item> items = mixList.mix.getItems("buttons");
					if (items.size() > 0) {
						ItemButtons button = (ItemButtons) items.get(0);
						if (doc.getMyAction(button) >= 0) {
							upLayout.user.taskCache.remove(task);
						}
					}
				}
				upLayout.user.taskCache.save();
				upLayout.refreshMain();
				if (doc == null) mixList.mix.destroy();
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});

		MobclickAgent.onEvent(upLayout.context, "dialog_document_detail");
		// All loading starts 150 ms after construction, on a Handler bound to the constructing
		// thread's looper.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				doc.loadMix(new Runnable() {
					public void run() {
						mixList.set(doc.getMix());
						// Private documents show the private-scope hint over the list; others
						// clear it with an empty string.
						mixList.setHint(doc.isPrivate() ? context.getString(R.string.scope_private) : "");
					}
				});
				Column.retrieve(upLayout.user, doc.columnId, new Column.OnColumnReady() {
					public void run(Column theColumn) {
						// Refreshing after the column arrives lets choice views re-check
						// isRecordSecret now that column is non-null.
						column = theColumn;
						mixList.refresh();
					}
				});
				load();
			}
		}, 150);
	}

	/**
	 * The four retrievals run independently and each refreshes the list when it completes, so the
	 * views are correct whatever order they finish in.
	 */
	private void load() {
		doc.retrieveMyChoices(new Runnable() {
			public void run() {
				mixList.refresh();
			}
		});
		doc.retrieveChoices(new Runnable() {
			public void run() {
				mixList.refresh();
			}
		});
		doc.retrieveMyActions(new Runnable() {
			public void run() {
				mixList.refresh();
			}
		});
		doc.retrieveActions(new Runnable() {
			public void run() {
				mixList.refresh();
			}
		});
		comments.refresh();
	}

	/**
	 * Results are hidden when there is no data, the total is zero, the column is not yet known or the
	 * column records choices as secret. Once the user has chosen (myChoice >= 0), that choice is shown and selection is
	 * disabled. Otherwise picking an option first fetches its data, then submits.
	 */
	private void setItemSingleChoice(MixItemView rootView, ItemSingleChoiceView optionView, final ItemSingleChoice item) {
		// A negative index means the user has not chosen in this item yet.
		final int myChoice = doc.getMyChoice(item);

		final ChoiceData choices = doc.getChoiceData(item);
		if ((choices == null) || (choices.total == 0) || (column == null) || column.isRecordSecret()) {
			optionView.setResults(null);
		} else {
			ArrayList<String> texts = new ArrayList<String>();
			// One result string per option, in option order, built from the counts in choices.
			for (int i = 0; i < choices.choices.size(); i++) {
				texts.add(choices.getAppendString(upLayout.context, i));
			}
			optionView.setResults(texts);
		}

		// After a choice exists the view is locked to it with no select handler, so a second
		// submission cannot start from here.
		if (myChoice >= 0) {
			optionView.setChoice(myChoice);
			optionView.setOnSelect(null);
		} else {
			optionView.clearChoice();
			optionView.setOnSelect(new Option.OnOptionSelected() {
				public void run(final Option rawOption, final int index) {
					// Some options collect extra data first; the choice is submitted only when
					// getData delivers it.
					rawOption.getData(upLayout, null, new Utils.StringRunnable() {
						public void run(String data) {
							submitChoice(item, rawOption, index, data, choices);
						}
					});
				}
			});
		}

		// Detail paging is offered only when the column is known and does not keep choices secret;
		// otherwise a secret-choice hint is shown without action.
		if (myChoice >= 0) {
			if ((column == null) || column.isRecordSecret()) {
				optionView.showHint(context.getString(R.string.task_column_secret_choice), null);
			} else {
				optionView.showHint(context.getString(R.string.choice_detail_hint), new Runnable() {
					public void run() {
						SingleChoicePager.open(upLayout, doc, item);
					}
				});
			}
		} else {
			optionView.showHint(context.getString(R.string.choice_hint), null);
		}
	}

	/**
	 * Runs the follow-up only after the server accepts the choice: the choice is recorded locally
	 * first so the view locks on the next refresh.
	 */
	private void submitChoice(final ItemSingleChoice item, final Option option, final int optionIndex, String data, final ChoiceData choices) {
		doc.submitChoice(item, optionIndex, data, option.shouldShowProgressWhenSubmit(), new Runnable() {
			public void run() {
				doc.addMyChoice(item, optionIndex);
				mixList.refresh();
				// With no choice data cached yet, counts are fetched from the server; otherwise
				// the local counts are bumped for this option and the user's sex, avoiding a
				// reload.
				if (choices == null) {
					doc.retrieveChoices(new Runnable() {
						public void run() {
							mixList.refresh();
						}
					});
				} else {
					choices.addChoice(upLayout.user.profile.sex, optionIndex);
					mixList.refresh();
				}
				comments.refresh();
				// The toast is shown only for options that also showed progress during submission.
				if (option.shouldShowProgressWhenSubmit()) Alert.toast(upLayout.context, R.string.submit_ok);
			}
		});
	}

}
