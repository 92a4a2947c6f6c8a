/*
 * Shows one task from a column in a dialog and lets the user act on it, vote on it and comment on
 * it. The static open methods fetch the column first. Users outside the task's scope get an alert,
 * and an unpaid phase goes through a purchase before the dialog is built. The constructor builds
 * the header (scope strip, hint), the item list with a footer of comments and actions, and a
 * comment input. After a short delay it loads the mix and calls load(), whose retrievals each
 * refresh the list as they arrive. Show-item listeners bind button, alarm and single-choice items
 * to the task's recorded data. On dismiss the task is marked read and dropped from the task cache
 * once the user has acted.
 */
package torsalor.noza.column.content;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.medal.Medal;
import torsalor.noza.column.medal.MedalDialog;
import torsalor.noza.manager.Feedback;
import torsalor.noza.wxapi.PayItem;
import torsalor.noza.wxapi.WXPayEntryActivity;
import torsalor.up.doc.Comment;
import torsalor.up.doc.CommentInputer;
import torsalor.up.doc.CommentsDialog;
import torsalor.up.doc.CommentsLayout;
import torsalor.up.mix.Item;
import torsalor.up.mix.MixDraft;
import torsalor.up.mix.MixItemView;
import torsalor.up.mix.MixView;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.mix.buttons.ItemButtonsView;
import torsalor.up.mix.choice.ChoiceData;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.mix.choice.ItemSingleChoiceView;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageTable;
import torsalor.up.util.layout.Line;

public class TaskDialog extends UpDialog {

	/**
	 * Same as the four-argument open, but with no callback after a task action.
	 */
	public static void open(final UpLayout upLayout, final Content theDoc, final Runnable onDismiss) {
		open(upLayout, theDoc, null, onDismiss);
	}
	
	/**
	 * A dialog opens only if the user can manage, is in the task's scope, or is coach or assistant
	 * of the column. Otherwise an alert is shown and nothing else happens.
	 */
	public static void open(final UpLayout upLayout, final Content theDoc, final Runnable onTaskAction, final Runnable onDismiss) {
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		Column.retrieve(upLayout.user, theDoc.columnId, new Column.OnColumnReady() {
			@Override
			public void run(final Column column) {
				try {
					// The progress is hidden before branching, so the alert, the pay screen or the
					// dialog is not left under the spinner.
					Progress.hide(upLayout.context);
					if (!upLayout.user.canManage && !theDoc.isInScope(upLayout.user) && !column.isCoachOrAssistant()) {
						Alert.alert(upLayout.context, upLayout.context.getString(R.string.task_scope_not_in));
					} else {
						// For an unpaid phase the task is marked read and the cache saved before
						// paying. The dialog is built only if the pay screen returns a non-null
						// item and purchasePhase then completes; a null result leaves no dialog
						// open.
						if (!column.isPhaseReady()) {
							theDoc.unread = false; upLayout.user.taskCache.save(); upLayout.refreshMain();
							PayItem payItem = new PayItem(column);
							WXPayEntryActivity.start(upLayout.context, payItem, new PayItem.OnPayItemReady() {
								@Override
								public void run(PayItem rtn) {
									if (rtn != null) {
										column.purchasePhase(rtn, new Runnable() {
											@Override
											public void run() {
												new TaskDialog(upLayout, column, theDoc, onTaskAction, onDismiss);
											}
										});
									}
								}
							});
						} else {
							new TaskDialog(upLayout, column, theDoc, onTaskAction, onDismiss);
						}
					}
				} catch (Error e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
			}
		});
	}
	
	/**
	 * The column fetched by open; its record-secret and coach/assistant flags decide what the
	 * menu, the counts and the actions panel show.
	 */
	private final Column column;
	/**
	 * Run after a successful action submission; may be null.
	 */
	private final Runnable onTaskAction;
	
	protected final Content doc;
	protected final MixView mixList;
	
	private final CommentsLayout comments;
	private final ActionsLayout actions;
	private final CommentInputer commentInputer;
	
	/**
	 * scopeView and scopeList stay null unless the task has a non-blank scope; load() checks both
	 * before filling the strip.
	 */
	private LinearLayout scopeView = null;
	private ArrayList<String> scopeList = null;
	
	TaskDialog(final UpLayout upLayout, final Column column, final Content theDoc, final Runnable onTaskAction, final Runnable onDismiss) {
		super(upLayout.context, upLayout, false, false, true);
		
		this.column = column;
		this.doc = theDoc;
		this.onTaskAction = onTaskAction;
		
		frame.title.setEmojiText(doc.getTitleOrSummary());
		// The menu list is rebuilt on each open, so its entries follow the task's choices and the
		// user's role at that moment.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				if (doc.hasChoices()) {
					commands.add(new Dropdown.Command(R.drawable.web_question, TaskDialog.this.context.getString(R.string.vote_record_me), new Runnable() {
						@Override
						public void run() {
							UserItem.retrieve(upLayout.user, upLayout.user.id, new UserItem.OnUserItemReady() {
								@Override
								public void run(UserItem userItem) {
									new SingleChoiceByUser(upLayout, doc, userItem);
								}
							});
						}
					}));
					// The all-users vote record is offered only when the column does not keep
					// records secret.
					if (column != null && !column.isRecordSecret()) commands.add(new Dropdown.Command(R.drawable.web_question, TaskDialog.this.context.getString(R.string.vote_record_all), new Runnable() {
						@Override
						public void run() {
							new SingleChoiceUsers(upLayout, doc);
						}
					}));
				}
				// Only coaches and assistants may copy the task's mix into a draft.
				if (column != null && column.isCoachOrAssistant()) commands.add(new Dropdown.Command(R.drawable.web_saveas, TaskDialog.this.context.getString(R.string.save_as_draft), new Runnable() {
					@Override
					public void run() {
						MixDraft.save(upLayout.user, mixList.mix, true);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_favorite_page, TaskDialog.this.context.getString(R.string.favorite), new Runnable() {
					@Override
					public void run() {
						MyFavorite.addFavorite(upLayout, doc.getAppUrl(), doc.getMix().getTitle(), doc.getMix().getSummary(), doc.getFavoriteIcon());
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_complain, TaskDialog.this.context.getString(R.string.complain), new Runnable() {
					@Override
					public void run() {
						// The complaint text is prefixed with the task's app URL in brackets, e.g.
						// "[url]too hard", so feedback can be traced to the task.
						new Prompt(TaskDialog.this.context, TaskDialog.this.context.getString(R.string.hint_addcomplain), null, "", new Utils.StringRunnable() {
							@Override
							public void run(String input) {
								Feedback.addFeedback(upLayout, Feedback.TYPE_COMPLAIN, "[" + doc.getAppUrl() + "]" + input, null);
							}
						});
					}
				}));
				// The dropdown is placed using the title bar's height.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(96));
		
		frame.header.setBackgroundColor(Color.WHITE);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		
		// The scope is parsed as bracketed entries: "[a][b][c]" loses its first and last
		// characters to give "a][b][c", and the split yields a, b, c. A single entry starting with
		// "label:" names a label rather than user ids.
		if (doc.scope != null && doc.scope.trim().length() > 0) {
			final String value = doc.scope.substring(1, doc.scope.length() - 1);
			final String[] arr = value.split("\\]\\[");
			scopeList = new ArrayList<String>();
			for (int i = 0; i < arr.length; ++i) scopeList.add(arr[i]);
			scopeView = new LinearLayout(context);
			scopeView.setBackgroundColor(Color.TRANSPARENT);
			scopeView.setOrientation(LinearLayout.HORIZONTAL);
			scopeView.setGravity(Gravity.CENTER_VERTICAL);
			scopeView.setPadding(UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5));
			// Tapping the strip does nothing for a label scope. Otherwise it needs a buttons item
			// in the mix, and only the first one is used.
			scopeView.setOnTouchListener(new TouchListener(scopeView, new Runnable() {
				@Override
				public void run() {
					if (scopeList.size() == 1 && scopeList.get(0).startsWith("label:")) return;
					final ArrayList<Item> items = doc.getMix().getItems("buttons");
					if (items == null || items.size() == 0) {
						Alert.toast(context, "ItemButtons not found.");
						return;
					}
					final ItemButtons item = (ItemButtons) items.get(0);
					// In a secret column TaskScope gets no list of who acted. Otherwise the ids of
					// users who acted on the buttons item are fetched first.
					if (column.isRecordSecret()) {
						new TaskScope(upLayout, scopeList, null);
					} else {
						Progress.show(context, context.getString(R.string.waiting));
						doc.retrieveActionUserIds(item.getId(), new Utils.StringListRunnable() {
							@Override
							public void run(ArrayList<String> list) {
								new TaskScope(upLayout, scopeList, list);
							}
						});
					}
				}
			}, null).setBg(Color.WHITE, Skin.BG_PRESSED));
			frame.header.addView(scopeView);
			frame.header.addView(new Line(context));
		}
		
		// The hint is HTML and is rendered with Html.fromHtml; a null hint adds no view.
		final String hint = doc.getHint();
		if (hint != null) {
			final CnTextView hintView = new CnTextView(context);
			hintView.setTextSize(15);
			hintView.setTextColor(Skin.COLOR);
			hintView.setText(Html.fromHtml(hint));
			hintView.setPadding(
					UpLayout.scale(15), UpLayout.scale(15),
					UpLayout.scale(15), UpLayout.scale(15)
			);
			frame.header.addView(hintView);
			frame.header.addView(new Line(context));
		}
		
		// Loading, parsing and removing comments are all delegated to the task. Tapping a comment
		// makes it the reply target of the input, which is assigned later in this constructor.
		comments = new CommentsLayout(upLayout, doc.getUserId(), doc.canManage()) {
			@Override protected void remove(final Comment comment) {
				doc.removeComment(comment, new Runnable() {
					@Override
					public void run() {
						removeFromList(comment);
					}
				});
			}
			@Override protected String getLoadUrl() {
				return doc.getCommentsLoadUrl();
			}
			@Override protected ArrayList<Comment> parseLines(ArrayList<String> lines) {
				return doc.parseCommentLines(lines);
			}
			@Override protected void onCommentClicked(Comment comment) {
				commentInputer.setReplyComment(comment);
			}
			// The full comments dialog uses the same task hooks; when it closes, the inline list
			// is refreshed so changes made there show up.
			@Override protected void openDialog() {
				new CommentsDialog(upLayout, doc.getUserId(), doc.canManage(), doc.getTitleOrSummary()) {
					@Override protected void remove(final Comment comment) {
						doc.removeComment(comment, new Runnable() {
							@Override
							public void run() {
								removeFromList(comment);
							}
						});
					}
					@Override protected String getLoadUrl() {
						return doc.getCommentsLoadUrl();
					}
					@Override protected ArrayList<Comment> parseLines(ArrayList<String> lines) {
						return doc.parseCommentLines(lines);
					}
					@Override
					protected void addComment(Comment comment, String content, Runnable onSuccess) {
						doc.submitComment(comment, content, onSuccess);
					}
					@Override
					protected void onDialogDismiss() {
						comments.refresh(); 
					}
				};
			}
		};
		
		// The actions panel stays hidden until load() finds a buttons item in a column that is not
		// record-secret.
		actions = new ActionsLayout(upLayout);
		actions.setVisibility(View.GONE);
		
		// The footer sits after the mix items and holds the inline comments, then the actions
		// panel.
		final LinearLayout footer = new LinearLayout(upLayout.context);
		footer.setBackgroundColor(Skin.BG);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(comments, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		));
		footer.addView(actions, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		));
		mixList = new MixView(upLayout, frame.surprise, null, footer, false, false, null, null) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// A touch-down anywhere in the list clears the reply target, so tapping away from
				// a comment cancels the reply. The event is still passed on.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					commentInputer.clearReplyComment();
				}
				return super.onInterceptTouchEvent(ev);
			}
		};
		// The alarm test comes before the buttons test, so an item and view that pass both are
		// bound as an alarm.
		mixList.addShowItemListener("items", new MixItemView.ShowItemListener() {
			@Override
			public void run(MixItemView container, View view, Item item) {
				if (item instanceof ItemSingleChoice && view instanceof ItemSingleChoiceView) {
					setItemSingleChoice(container, (ItemSingleChoiceView) view, (ItemSingleChoice) item);
				} else if (item instanceof ItemAlarm && view instanceof ItemButtonsView) {
					setItemAlarm(container, (ItemButtonsView) view, (ItemAlarm) item);
				} else if (item instanceof ItemButtons && view instanceof ItemButtonsView) {
					setItemButtons(container, (ItemButtonsView) view, (ItemButtons) item);
				}
			}
		});
		frame.content.addView(mixList, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// On success the comment list is refreshed, the caller's onSuccess runs, and a
		// confirmation toast appears.
		commentInputer = new CommentInputer(upLayout, false, true, false) {
			@Override
			protected void submit(Comment replyComment, String newInput, final Runnable onSuccess) {
				doc.submitComment(replyComment, newInput, new Runnable() {
					@Override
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
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		));
		
		// The cached copy of the task is marked read. It is removed from the cache when the first
		// buttons item shows the user's action (index 0 or above). The cache is saved and the main
		// view refreshed in every case.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				final Content task = upLayout.user.taskCache.findById(doc.columnId, doc.getId());
				if (task != null) {
					task.unread = false;
					final ArrayList<Item> buttons = mixList.mix.getItems("buttons");
					if (buttons.size() > 0) {
						final ItemButtons button = (ItemButtons) buttons.get(0);
						final int myAction = doc.getMyAction(button);
						if (myAction >= 0) upLayout.user.taskCache.remove(task);
					}
				}
				upLayout.user.taskCache.save(); upLayout.refreshMain();
	    		if (doc == null) mixList.mix.destroy();
	    		if (onDismiss != null) onDismiss.run();
	    		System.gc();
			}
		});
		
		MobclickAgent.onEvent(upLayout.context, "dialog_task_detail");
		
		// Loading waits 150 ms, then the mix is loaded and shown; private tasks get the
		// private-scope hint.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doc.loadMix(new Runnable() {
					@Override
					public void run() {
						mixList.set(doc.getMix());
						mixList.setHint(doc.isPrivate() ? context.getString(R.string.scope_private) : "");
					}
				});
				load();
			}
		}, 150);
	}
	
	/**
	 * Four retrievals run without ordering, and each refreshes the list when it returns, so
	 * results can arrive in any order. The actions callback also reloads the mix to decide whether
	 * the actions panel shows.
	 */
	private void load() {
		doc.retrieveMyChoices(new Runnable() {
    		@Override public void run() {
    			mixList.refresh();
    		}
    	});
    	doc.retrieveChoices(new Runnable() {
    		@Override public void run() {
    			mixList.refresh();
    		}
    	});
		doc.retrieveMyActions(new Runnable() {
			@Override public void run() {
				mixList.refresh();
				doc.loadMix(new Runnable() {
					@Override
					public void run() {
						final ArrayList<Item> items = doc.getMix().getItems("buttons");
						// The actions panel is hidden for secret columns or when the mix has no
						// buttons item; otherwise it is filled from the first buttons item.
						if (column.isRecordSecret() || items == null || items.size() == 0) {
							actions.setVisibility(View.GONE);
						} else {
							final ItemButtons item = (ItemButtons) items.get(0);
							actions.refresh(column, doc, item);
							actions.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
    	doc.retrieveActions(new Runnable() {
			@Override
			public void run() {
				mixList.refresh();
			}
    	});
		// Comments are loaded on every load() call, next to the task data.
		comments.refresh();
		// A lone "label:" scope shows a text hint with {scopelabel} replaced by the part after the
		// prefix, e.g. "label:Group A" gives "Group A".
		if (scopeList != null && scopeList.size() > 0 && scopeView != null) {
			if (scopeList.size() == 1 && scopeList.get(0).startsWith("label:")) {
				final CnTextView hint = new CnTextView(context);
				hint.setPadding(
						UpLayout.scale(10), UpLayout.scale(10),
						UpLayout.scale(10), UpLayout.scale(10));
				hint.setBackgroundColor(Color.TRANSPARENT);
				hint.setTextColor(Skin.COLOR); hint.setTextSize(14);
				hint.setHtml(context.getString(R.string.select_task_scope_label_hint).replace("{scopelabel}", scopeList.get(0).substring("label:".length())));
				scopeView.addView(hint, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				// At most 10 avatars are shown, e.g. 14 scope ids give 10 photos. Each frame is
				// added at once and its icon filled when the user arrives. A failure on one avatar
				// is swallowed so the rest still load.
				for (int i = 0; i < Math.min(scopeList.size(), 10); ++i) {
					try {
						final ImageTable.BorderImage photo = new ImageTable.BorderImage(context, -1, Color.TRANSPARENT);
						scopeView.addView(photo, UpLayout.scale(72), UpLayout.scale(72));
						UserItem.retrieve(upLayout.user, scopeList.get(i), new UserItem.OnUserItemReady() {
							@Override
							public void run(UserItem userItem) {
								Cacher.setRectIcon(upLayout.user, photo.view, userItem.profile.photo);
							}
						});
					} catch (Error e) {
					} catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Counts are hidden when there is no data, the total is zero or the column is secret.
	 * Otherwise each option gets an appended count string. A user who has acted sees the pick
	 * locked, and an expired task shows no pick and takes no input.
	 */
	private void setItemButtons(MixItemView container, final ItemButtonsView optionView, final ItemButtons item) {
		item.setContent(column, doc);
		final int myChoice = doc.getMyAction(item);
		final ChoiceData choices = doc.getActionData(item);
		if ((choices == null) || (choices.total == 0) || (column.isRecordSecret())) {
			optionView.setResults(null);
		} else {
			final ArrayList<String> results = new ArrayList<String>();
			for (int i = 0; i < choices.choices.size(); ++i) {
				results.add(choices.getAppendString(upLayout.context, i));
			}
			optionView.setResults(results);
		}
		if (myChoice >= 0) {
			optionView.setChoice(myChoice);
			optionView.setClickable(false);
			optionView.setOnSelect(null);
		} else {
			if (doc.hasExpired()) {
				optionView.clearChoice();
				optionView.setClickable(false);
				optionView.setOnSelect(null);
			} else {
				optionView.clearChoice();
				optionView.setOnSelect(new Option.OnOptionSelected() {
					@Override
					public void run(final Option option, final int optionIndex) {
						// Selection is refused before the start, after expiry, and when the column
						// is missing from the user's follow cache or the follow is blacklisted or
						// pending. Each case has its own alert.
						if (!doc.hasStarted()) {
							Alert.alert(context, R.string.hint_buttons_press_error1); return;
						}
						if (doc.hasExpired()) {
							Alert.alert(context, R.string.hint_buttons_press_error2); return;
						}
						final Column c = upLayout.user.columnCache.findById(column.id);
						if (c == null || c.isFollowBlack() || c.isFollowPending()) {
							Alert.alert(context, R.string.hint_buttons_press_error3); return;
						}
						// The option may first collect extra data from the user; the action is
						// submitted only when that data is delivered.
						option.getData(upLayout, null, new Utils.StringRunnable() {
							@Override
							public void run(String data) {
								submitAction(item, option, optionIndex, data, choices);
							}
						});
					}
				});
			}
		}
		// The hint reflects the state: detail access once acted (a plain notice if the column is
		// secret), otherwise expired, not started, or the normal prompt.
		if (myChoice >= 0) {
			if (column.isRecordSecret()) {
				optionView.showHint(context.getString(R.string.task_column_secret_task), null);
			} else {
				optionView.showHint(context.getString(R.string.task_buttons_detail_hint), new Runnable() {
					@Override
					public void run() {
						// Tapping the detail hint fetches the column again, then opens the record
						// pager for the task.
						Column.retrieve(upLayout.user, doc.columnId, new Column.OnColumnReady() {
							@Override
							public void run(Column column) {
								RecordPagerByMixItem.open(upLayout, doc);
							}
						});
					}
				});
			}
		} else {
			if (doc.hasExpired()) {
				optionView.showHint(context.getString(R.string.task_buttons_hint_expired), null);
			} else if (!doc.hasStarted()) {
				optionView.showHint(context.getString(R.string.task_buttons_hint_notstarted), null);
			} else {
				optionView.showHint(context.getString(R.string.task_buttons_hint), null);
			}
		}
	}
	
	/**
	 * Coaches and assistants can tap an alarm item to open its record pager. For other users the
	 * container gets no touch handler.
	 */
	private void setItemAlarm(MixItemView container, ItemButtonsView optionView, final ItemAlarm item) {
		item.setContent(column, doc);
		if (column != null && column.isCoachOrAssistant()) {
			container.setOnTouchListener(new TouchListener(container, new Runnable() {
				@Override
				public void run() {
					new RecordPagerByMixItem(upLayout, column, doc, item);
				}
			}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		} else {
			container.setOnTouchListener(null);
		}
	}

	/**
	 * Single choices work like buttons but have no start, expiry or follow checks. The view also
	 * stays clickable after the user has picked.
	 */
	private void setItemSingleChoice(MixItemView container, final ItemSingleChoiceView optionView, final ItemSingleChoice item) {
		final int myChoice = doc.getMyChoice(item);
		final ChoiceData choices = doc.getChoiceData(item);
		if ((choices == null) || (choices.total == 0) || (column.isRecordSecret())) {
			optionView.setResults(null);
		} else {
			final ArrayList<String> results = new ArrayList<String>();
			for (int i = 0; i < choices.choices.size(); ++i) {
				results.add(choices.getAppendString(upLayout.context, i));
			}
			optionView.setResults(results);
		}
		if (myChoice >= 0) {
			optionView.setChoice(myChoice);
			optionView.setOnSelect(null);
		} else {
			optionView.clearChoice();
			optionView.setOnSelect(new Option.OnOptionSelected() {
				@Override
				public void run(final Option option, final int optionIndex) {
					option.getData(upLayout, null, new Utils.StringRunnable() {
						@Override
						public void run(String data) {
							submitChoice(item, option, optionIndex, data, choices);
						}
					});
				}
			});
		}
		// After a pick, secret columns show a plain notice; otherwise the hint opens the
		// per-option pager for this item.
		if (myChoice >= 0) {
			if (column.isRecordSecret()) {
				optionView.showHint(context.getString(R.string.task_column_secret_choice), null);
			} else {
				optionView.showHint(context.getString(R.string.choice_detail_hint), new Runnable() {
					@Override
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
	 * On success the pick is recorded locally and the list refreshed. If counts were never loaded
	 * they are fetched; otherwise the chosen option is incremented by the user's sex. Comments and
	 * the actions panel are refreshed, the task leaves the task cache as done, and onTaskAction
	 * runs.
	 */
	private void submitAction(final ItemButtons item, final Option option, final int optionIndex, final String data, final ChoiceData choices) {
		doc.submitAction(
				item, optionIndex, data, column, option.shouldShowProgressWhenSubmit(),
			new Runnable() {
    			@Override public void run() {
    				doc.addMyAction(item, optionIndex);
    				mixList.refresh();
    				if (choices == null) {
    					doc.retrieveActions(new Runnable() {
    						@Override public void run() {
    			    			mixList.refresh();
    			    		}
    			    	});
    				} else {
    					choices.addChoice(upLayout.user.profile.sex, optionIndex);
    					mixList.refresh();
    				}
    				comments.refresh();
    				actions.refresh(column, doc, item);
    				upLayout.user.taskCache.remove(doc); upLayout.refreshMain();
    				if (onTaskAction != null) onTaskAction.run();
    			}
    		},
    		new Comment.OnCommentReady() {
    			@Override
    			public void run(Comment comment) {}
    		},
    		new Medal.OnMedalReady() {
    			@Override
    			public void run(Medal medal) {
    				// A medal is shown only for options that show progress on submit. Comments
    				// returned by the submission are ignored.
    				if (medal != null && option.shouldShowProgressWhenSubmit()) {
    					MedalDialog.open(upLayout, medal, null);
    				}
    			}
    		}
		);
	}

	/**
	 * Mirrors submitAction for votes, but leaves the task cache alone and runs no action callback.
	 * A toast confirms only for options that show progress.
	 */
	private void submitChoice(final ItemSingleChoice item, final Option option, final int optionIndex, final String data, final ChoiceData choices) {
		doc.submitChoice(
			item, optionIndex, data, option.shouldShowProgressWhenSubmit(),
			new Runnable() {
				@Override
				public void run() {
					doc.addMyChoice(item, optionIndex);
					mixList.refresh();
					if (choices == null) {
						doc.retrieveChoices(new Runnable() {
							@Override
							public void run() {
								mixList.refresh();
							}
						});
					} else {
						choices.addChoice(upLayout.user.profile.sex, optionIndex);
						mixList.refresh();
					}
					comments.refresh();
					if (option.shouldShowProgressWhenSubmit()) Alert.toast(upLayout.context, R.string.submit_ok);
				}
			}
		);
	}
}
