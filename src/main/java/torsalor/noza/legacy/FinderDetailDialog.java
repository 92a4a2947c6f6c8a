/*
 * Shows a question group as a dialog in which the user picks one option for each item question and
 * then submits. The static open method loads the parent question's body, asks the server for the
 * item questions named by its group keys, and builds the dialog on the UI thread. The dialog's
 * list adapter, retrieveAnswerNumber and the confirm button all read and write the shared
 * selections map. refresh re-renders the header, the button labels and the rows, and then offers
 * to submit once every item has a selection.
 */
package torsalor.noza.legacy;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.manager.FeedbackManager;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionKey;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.dialog.QuestionCommentDialog;
import torsalor.noza.question.layout.QHeader;
import torsalor.up.browser.WebWindow;
import torsalor.up.favorite.Favorite;
import torsalor.up.media.mix.MixItemView;
import torsalor.up.sns.PhotoListDialog;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.IntegratedLayout;
import torsalor.up.standard.layout.Splitter;

public class FinderDetailDialog extends UpDialog {

	/**
	 * Maps each group item to its chosen option index. An item with no entry counts as unanswered.
	 * Entries come from user taps, from votes the items report, and from server lines read in
	 * retrieveAnswerNumber.
	 */
	private final HashMap<Question, Integer> selections = new HashMap<Question, Integer>();

	final Question question;
	private int answerTotal = 0;

	/**
	 * Item questions in server line order. List position equals index, and the number shown on a
	 * row is index + 1.
	 */
	private final ArrayList<Question> groupItems;
	private final BaseAdapter adapter;

	private final ListView list;
	private final IntegratedLayout content;
	private final QHeader header;

	/**
	 * Two-button bar. Confirm submits or shows who answered, and cancel shows the comment count
	 * and opens the comments.
	 */
	private final Prompt.YesNo yesno;

	/**
	 * A null question is ignored silently. Every failure path ends in a toast, and only a full
	 * item fetch opens the dialog.
	 */
	public static void open(final NozaLayout upLayout, final Question question) {
		if (question != null) {
			question.loadBody(new Runnable() {
				@Override
				public void run() {
					try {
						if (question.body == null) {
							Alert.toast(upLayout.context, "Null question body in group.");
						} else if (question.body.groupItems == null || question.body.groupItems.length() == 0) {
							Alert.toast(upLayout.context, "Null items in question group.");
						} else {
							final ArrayList<QuestionKey> keys = QuestionKey.getKeys(question.body.groupItems);
							if (keys == null || keys.size() == 0) {
								Alert.toast(upLayout.context, "Null items in question group.");
							} else {
								// Joins the item qids with commas, so keys with qids a, b and c
								// give "a,b,c".
								String argu = "";
								for (int i = 0; i < keys.size(); i++) {
									if (argu.length() > 0) {
										argu += ",";
									}
									argu += keys.get(i).qid;
								}
								String url = "http://q.qsite.example/question_group.php?keys=" + argu + "&" + upLayout.user.getUrlArgu();
								Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
								// On a network error the progress indicator is hidden before the
								// message is toasted, so it never stays on screen.
								upLayout.getLines(url, new Storage.StringRunnable() {
									@Override
									public void run(String error) {
										Progress.hide(upLayout.context);
										Alert.toast(upLayout.context, error);
									}
								}, new Storage.StringListRunnable() {
									@Override
									public void run(ArrayList<String> lines) {
										try {
											final ArrayList<Question> questions = new ArrayList<Question>();
											for (int i = 0; i < lines.size(); i++) {
												// Each response line is parsed into a Question, and
												// lines that yield a null id are dropped. The list
												// can therefore be shorter than the key list.
												Question item = new Question(upLayout, lines.get(i));
												if (item.id != null) {
													questions.add(item);
												}
											}
											Progress.hide(upLayout.context);
											((Activity) (upLayout.context)).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new FinderDetailDialog(upLayout, question, questions);
												}
											});
										} catch (Exception e) {
											Progress.hide(upLayout.context);
											Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
										}
									}
								});
							}
						}
					} catch (Error e) {
						Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
					} catch (Exception e) {
						Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
					}
				}
			});
		}
	}

	FinderDetailDialog(final NozaLayout upLayout, final Question question, final ArrayList<Question> groupItems) {
		super(upLayout, false);

		this.question = question;
		this.groupItems = groupItems;

		frame.title.setText(question.getTitle());
		// The command list is rebuilt on each menu tap. The question's owner gets Settings, whose
		// completion refreshes the dialog, and everyone else gets Complain.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
				commands.add(new MenuDialog.Command(R.drawable.web_favorite_page, FinderDetailDialog.this.context.getString(R.string.favorite), new Runnable() {
					@Override
					public void run() {
						Favorite.addFavorite(upLayout, question.getAppUrl(), question.body.title, question.body.contentSummary, question.body.getThumbnail(upLayout.user));
					}
				}));
				commands.add(new MenuDialog.Command(R.drawable.web_share, FinderDetailDialog.this.context.getString(R.string.share), new Runnable() {
					@Override
					public void run() {
						question.share();
					}
				}));
				commands.add(new MenuDialog.Command(R.drawable.web_open, FinderDetailDialog.this.context.getString(R.string.webversion_open), new Runnable() {
					@Override
					public void run() {
						String url = question.getWebUrl(upLayout.user.id);
						WebWindow.open(upLayout, url);
					}
				}));
				// The user id is compared case-insensitively against the question's owner id.
				if (upLayout.user.id.equalsIgnoreCase(question.userId)) {
					commands.add(new MenuDialog.Command(R.drawable.web_settings, FinderDetailDialog.this.context.getString(R.string.settings), new Runnable() {
						@Override
						public void run() {
							QuestionUtil.setup(upLayout, question, new Runnable() {
								@Override
								public void run() {
									refresh();
								}
							});
						}
					}));
				} else {
					commands.add(new MenuDialog.Command(R.drawable.web_complain, FinderDetailDialog.this.context.getString(R.string.complain), new Runnable() {
						@Override
						public void run() {
							new Prompt(FinderDetailDialog.this.context, R.string.hint_addcomplain, "", new Storage.StringRunnable() {
								@Override
								public void run(String input) {
									// The complaint text is prefixed with the bracketed question
									// id, so id 42 with input "spam" sends "[42]spam".
									FeedbackManager.addFeedback(upLayout, FeedbackManager.TYPE_COMPLAIN, "[" + question.id + "]" + input, null);
								}
							});
						}
					}));
				}
				new MenuDialog(upLayout, commands, frame.titleLayout.getHeight());
			}
		});

		adapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// A recycled row is reused. Otherwise a new item view is created, and the cast
					// below relies on every row being that type.
					convertView = new FinderDetailItemBody(upLayout);
				}
				try {
					final Question q = groupItems.get(position);
					final FinderDetailItemBody itemView = (FinderDetailItemBody) convertView;
					// -1 means this item has no selection yet.
					final int s = (selections.containsKey(q)) ? selections.get(q) : -1;
					q.loadBody(new Runnable() {
						@Override
						public void run() {
							itemView.set(question, q, !question.canVote(), position + 1, s, new Runnable() {
								@Override
								public void run() {
									// A vote already recorded on the item is adopted only when
									// there is no local selection, so a choice the user made in
									// this dialog is not overwritten.
									if (!selections.containsKey(q) && q.answered && q.votedInDetail >= 0) {
										selections.put(q, q.votedInDetail);
										refresh();
									}
								}
							}, new Storage.IntRunnable() {
								@Override
								public void run(int optionIndex) {
									// A tap replaces any earlier choice for this item, and the
									// refresh that follows can trigger the auto-submit prompt.
									if (selections.containsKey(q)) {
										selections.remove(q);
									}
									selections.put(q, optionIndex);
									refresh();
								}
							});
						}
					});
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}

			@Override
			public int getCount() {
				return groupItems.size();
			}

			@Override
			public Object getItem(int position) {
				// getItem returns the position itself, not the Question, and no code shown here
				// reads it.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};

		list = new ListView(context);
		list.setBackgroundColor(Skin.BG);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setDividerHeight(0);
		list.setFadingEdgeLength(0);

		content = new IntegratedLayout(upLayout, Skin.BG, Noza.scale(25));
		content.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, 0);

		header = new QHeader(context);
		header.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL);

		Splitter splitter = new Splitter(context, R.string.answer_following, Color.GRAY);
		splitter.setPadding(Noza.scale(15), 0, Noza.scale(15), Noza.scale(20));

		FrameLayout blank = new FrameLayout(context);
		blank.setBackgroundColor(Color.TRANSPARENT);
		blank.setPadding(0, BorderText.itemPadding, 0, 0);

		// Header views are added before setAdapter. Adapter positions cover only groupItems, so
		// position 0 is the first item, below the content, header and splitter views.
		list.addHeaderView(content);
		list.addHeaderView(header);
		list.addHeaderView(splitter);
		list.addFooterView(blank);

		list.setAdapter(adapter);
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		yesno = new Prompt.YesNo(context, "", new Runnable() {
			@Override
			public void run() {
				// Once the user has answered, the button lists who answered, if anyone has.
				// Otherwise, when checkVote passes, it checks the sex restriction, then that every
				// item is selected, and then it submits.
				if (question.answered) {
					if (answerTotal <= 0) {
						Alert.alert(context, context.getString(R.string.noanswer));
					} else {
						FinderAnswerUsers.open(upLayout, question, groupItems);
					}
				} else if (question.checkVote()) {
					// targetSex holds bracketed codes, so a user whose sex is "1" is admitted only
					// if "[1]" appears in it.
					if (question.targetSex != null && !question.targetSex.contains("[" + upLayout.user.sex + "]")) {
						Alert.alert(context, context.getString(R.string.chemical_find_notadmit_sex).replace("{sex}", Profile.getSexName(context, upLayout.user.sex)));
					} else {
						int firstUnAnwsered = getFirstUnAnsweredItem();
						if (firstUnAnwsered >= 0) {
							// The number shown is 1-based, so a first unanswered index of 2
							// displays as 3.
							Alert.alert(context, context.getString(R.string.survey_selection_notready).replace("{n}", String.valueOf(firstUnAnwsered + 1)));
						} else {
							submitAnswer();
						}
					}
				}
			}
		}, context.getString(R.string.comment) + "(0)", new Runnable() {
			@Override
			public void run() {
				// Closing the comment dialog re-fetches the counts so that the cancel label shows
				// the new comment total.
				new QuestionCommentDialog(upLayout, question, new Runnable() {
					@Override
					public void run() {
						retrieveAnswerNumber();
					}
				});
			}
		}, true);
		yesno.paint.setStrokeWidth(0);
		frame.buttons.addView(yesno, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		MobclickAgent.onEvent(getContext(), "dialog_finder_detail");

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Requests garbage collection when the dialog closes.
				System.gc();
			}
		});

		header.set(question, null);

		// After 150 ms the dialog loads the body content, fetches the counts and refreshes. The
		// header is first set with whatever is already loaded.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				question.loadBody(new Runnable() {
					@Override
					public void run() {
						content.set(question.body.title, question.body.content, question.body.pictures, question.body.links);
					}
				});
				retrieveAnswerNumber();
				refresh();
			}
		}, 150);

	}

	/**
	 * Runs on every refresh. It asks the user only when voting is allowed, the sex restriction
	 * passes or is absent, and every item has a selection. Choosing "wait" does nothing, so the
	 * question comes back on a later refresh.
	 */
	private void checkAndAutoAnswer() {
		if (question.canVote() && (question.targetSex == null || question.targetSex.contains("[" + upLayout.user.sex + "]"))) {
			if (getFirstUnAnsweredItem() < 0) {
				Confirm.confirm(context, context.getString(R.string.chemical_find_autoanswer), context.getString(R.string.submitnow), new Runnable() {
					@Override
					public void run() {
						submitAnswer();
					}
				}, context.getString(R.string.wait_a_moment), new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
	}

	/**
	 * Returns -1 when every item has an entry, and also when the group is empty.
	 */
	private int getFirstUnAnsweredItem() {
		int i;
		for (i = 0; i < groupItems.size(); i++) {
			Question q = groupItems.get(i);
			if (!selections.containsKey(q)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sends the comma-joined item ids. On success it reloads the counts and the view, then offers
	 * a photo upload if the user has no photo.
	 */
	private void submitAnswer() {
		String itemIds = "";
		for (int i = 0; i < groupItems.size(); i++) {
			if (itemIds.length() > 0) {
				itemIds += ",";
			}
			itemIds += groupItems.get(i).id;
		}
		QuestionUtil.answer(upLayout, question, itemIds, 0, "", "", new Storage.IntRunnable() {
			@Override
			public void run(int option) {
				retrieveAnswerNumber();
				refresh();
				if (!upLayout.user.hasPhoto()) {
					Confirm.confirm(context, context.getString(R.string.chemical_find_askphoto), context.getString(R.string.uploadnow), new Runnable() {
						@Override
						public void run() {
							PhotoListDialog.open(upLayout, null);
						}
					}, context.getString(R.string.iknow), new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
		}, null, true, true);
	}

	/**
	 * Fetches the comment count, the answer total and the per-item options for the current user,
	 * using the same id list that submitAnswer sends.
	 */
	private void retrieveAnswerNumber() {
		String itemIds = "";
		for (int i = 0; i < groupItems.size(); i++) {
			if (itemIds.length() > 0) {
				itemIds += ",";
			}
			itemIds += groupItems.get(i).id;
		}
		String url = "http://a.qsite.example/number.php?qid=" + question.id + "&items=" + itemIds + "&" + upLayout.user.getUrlArgu();
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				// On error the comment label is reset to 0 and the error text is toasted.
				yesno.cancel.setText(context.getString(R.string.comment) + "(" + 0 + ")");
				Alert.toast(upLayout.context, rtn);
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				// Line 0: comment count, line 1: answer total, following lines: "qid=option"
				yesno.cancel.setText(context.getString(R.string.comment) + "(" + lines.get(0) + ")");
				if (lines.size() > 1) {
					answerTotal = Utilities.getInt(lines.get(1), answerTotal);
				}
				if (lines.size() > 2) {
					for (int i = 2; i < lines.size(); i++) {
						// A line such as "q7=2" selects option 2 for item q7. Lines without "=",
						// with an unknown id, or with a negative or unparsable option are skipped.
						String[] arr = lines.get(i).split("=");
						if (arr.length >= 2) {
							Question q = findById(arr[0]);
							int s = Utilities.getInt(arr[1], -1);
							if (q != null && s >= 0) {
								// A server value replaces any local selection for that item.
								selections.remove(q);
								selections.put(q, s);
							}
						}
					}
				}
				refresh();
			}
		});
	}

	/**
	 * Linear scan that skips items with a null id and returns null when nothing matches.
	 */
	private Question findById(String qid) {
		for (int i = 0; i < groupItems.size(); i++) {
			Question q = groupItems.get(i);
			if (q.id != null && q.id.equals(qid)) {
				return q;
			}
		}
		return null;
	}

	/**
	 * Any exception here is swallowed, so a failed refresh leaves the dialog as it was.
	 */
	private void refresh() {
		try {
			header.set(question, null);
			if (question.answered) {
				// After answering, the label shows maxAnswer over answerTotal, so 10 and 4 give
				// "(10/4)".
				yesno.confirm.setText(context.getString(R.string.participate) + "(" + question.maxAnswer + "/" + answerTotal + ")");
			} else {
				yesno.confirm.setText(context.getString(R.string.submit));
			}
			adapter.notifyDataSetChanged();
			checkAndAutoAnswer();
		} catch (Exception e) {
		}
	}

}
