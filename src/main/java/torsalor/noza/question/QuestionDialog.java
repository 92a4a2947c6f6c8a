/*
 * Shows a question in a dialog: its content as a scrolling MixView with single-choice items, and a
 * footer of labels, recommended docs and comments, with a comment input bar pinned at the bottom.
 * The URL form of open fetches the question's detail line, builds a Question, loads its mix and
 * then constructs the dialog. The constructor wires every view's callbacks to the shared doc, then
 * after a short delay starts independent fetches for the mix, choices, comments, labels and
 * recommendations, each refreshing only its own view when it returns. Picking an option goes
 * through submitChoice, which updates local choice state before redrawing.
 */
package torsalor.noza.question;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.manager.Feedback;
import torsalor.up.doc.Comment;
import torsalor.up.doc.CommentInputer;
import torsalor.up.doc.CommentsDialog;
import torsalor.up.doc.CommentsLayout;
import torsalor.up.doc.Doc;
import torsalor.up.doc.DocsLayout;
import torsalor.up.doc.LabelsDialog;
import torsalor.up.doc.LabelsLayout;
import torsalor.up.mix.Item;
import torsalor.up.mix.MixDraft;
import torsalor.up.mix.MixItemView;
import torsalor.up.mix.MixView;
import torsalor.up.mix.choice.ChoiceData;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.mix.choice.ItemSingleChoiceView;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.util.Network;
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

public class QuestionDialog extends UpDialog {
	
	/**
	 * The question shown; every callback below reads and updates it, so view state follows
	 * whatever doc reports.
	 */
	protected final Doc doc;
	private final LabelsLayout labels;
	private final DocsLayout recommend;
	private final CommentsLayout comments;
	/**
	 * Renders doc's mix; refreshing it redraws the single-choice views from doc's current choice
	 * data.
	 */
	protected final MixView mixList;
	private final CommentInputer commentInputer;

    /**
     * Accepts only "question:" URLs; a null or differently prefixed URL returns with no feedback.
     * For "question:123/abc" the id becomes "123", since anything from the first slash on is
     * dropped. The progress indicator is hidden on the error path, the success path and the
     * parse-failure path alike.
     */
    public static void open(final UpLayout upLayout, final String questionUrl) {
		if (questionUrl == null) return;
		if (!questionUrl.startsWith("question:")) return;
		String qid = questionUrl.substring("question:".length());
		if (qid.contains("/")) qid = qid.substring(0, qid.indexOf("/"));
		final String url = "http://q.noza.cn/question_detail.php?qid=" + Uri.encode(qid) + "&" + upLayout.user.getUrlArgu();
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			public void run(final String error) {
				Progress.hide(upLayout.context);
				Alert.toast(upLayout.context, error);
			}
		}, new Utils.StringListRunnable() {
			public void run(final ArrayList<String> lines) {
				try {
					// Only the first response line is parsed; an empty response throws here and
					// ends up as the exception toast below.
					final Question question = new Question(upLayout.user, lines.get(0));
					Progress.hide(upLayout.context);
					open(upLayout, question, null);
				} catch (Exception e) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
				}
			}
		});
	}
    
    /**
     * The dialog is built only after the question's mix has loaded.
     */
    public static void open(final UpLayout upLayout, final Question question, final Runnable onDismiss) {
    	question.loadMix(new Runnable() { public void run() {
    		new QuestionDialog(upLayout, question, onDismiss);
    	}});
    }
	
	public QuestionDialog(final UpLayout upLayout, final Doc theDoc, final Runnable onDismiss) {
		super(upLayout, false);
		this.doc = theDoc;
		
		frame.title.setEmojiText(doc.getTitleOrSummary());
		frame.titleLayout.setMenu(new Runnable() { public void run() {
			final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
			// Only a profile with is_coach equal to 2 gets the save-as-draft command; share,
			// favorite and complain are always offered.
			if (upLayout.user.profile.is_coach == 2) {
				commands.add(new Dropdown.Command(
						R.drawable.web_saveas,
						context.getString(R.string.save_as_draft),
						new Runnable() {
							public void run() {
								MixDraft.save(upLayout.user, mixList.mix, true);
							}
						}));
			}
			commands.add(new Dropdown.Command(R.drawable.web_share, 
			context.getString(R.string.share), new Runnable() { public void run() {
				doc.share(upLayout, true);
			}}));
			commands.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.favorite), new Runnable() { public void run() {
				MyFavorite.addFavorite(upLayout, doc.getAppUrl(), doc.getMix().getTitle(), doc.getMix().getSummary(), doc.getFavoriteIcon());
			}}));
			commands.add(new Dropdown.Command(R.drawable.web_complain, context.getString(R.string.complain), new Runnable() { public void run() {
				new Prompt(context, context.getString(R.string.hint_addcomplain), null, "", new Utils.StringRunnable() { @Override
				public void run(final String input) {
					// The complaint text is prefixed with the doc's app URL in square brackets so
					// the feedback can be traced back to this question.
					Feedback.addFeedback(upLayout, Feedback.TYPE_COMPLAIN, "[" + doc.getAppUrl() + "]" + input, null);
				}});
			}}));
			// The dropdown is offset by the title bar's height.
			new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
		}});
		frame.title.setOnLongClickListener(new View.OnLongClickListener() { @Override
		public boolean onLongClick(final View v) {
			// Returning false leaves the long click unconsumed after the id toast.
			Alert.toast(context, theDoc.getId());
			return false;
		}});
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(96));
		
		final String hint = doc.getHint();
		// The header is added only when the doc has a hint, and the hint is rendered as HTML.
		if (hint != null) {
			final CnTextView header = new CnTextView(context);
			header.setTextSize(15);
			header.setTextColor(Skin.COLOR);
			header.setText(Html.fromHtml(hint));
			header.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			frame.header.setBackgroundColor(Color.WHITE);
			frame.header.setOrientation(LinearLayout.VERTICAL);
			frame.header.addView(header);
			frame.header.addView(new Line(context));
		}
		
		labels = new LabelsLayout(context) {
			@Override
			protected void open(final String label) {
				// A null or blank label opens the full label list dialog; any other label opens
				// the question list filtered by that label.
				if ((label == null) || (label.trim().length() == 0)) {
					new LabelsDialog(upLayout) {
						@Override
						protected void open(final String label) {
			        		new QuestionList(upLayout, Question.MODE_LABEL, label, null);
						}
						@Override
						protected String getLoadUrl() {
							return "http://q.noza.cn/label/list.php";
						}
					}.refresh(150);
				} else {
	        		new QuestionList(upLayout, Question.MODE_LABEL, label, null);
				}
			}
			@Override
			protected void add(final String label) {
				// Adding an existing label or removing a missing one does nothing; otherwise the
				// list returned by doc replaces the shown labels, with the manage flag re-read
				// each time.
				if (!labels.contains(label)) {
					doc.addLabel(label, new Utils.StringListRunnable() {
						@Override
						public void run(final ArrayList<String> lines) {
							final boolean canManage = doc.canManage();
							set(lines, true, canManage, true);
						}
					});
				}
			}
			@Override
			protected void remove(final String label) {
				if (labels.contains(label)) {
					doc.removeLabel(label, new Utils.StringListRunnable() {
						@Override
						public void run(final ArrayList<String> lines) {
							final boolean canManage = doc.canManage();
							set(lines, true, canManage, true);
						}
					});
				}
			}
		};
		labels.setPadding(UpLayout.scale(15), UpLayout.scale(30), UpLayout.scale(15), UpLayout.scale(30));
		// Labels and recommendations start hidden.
		labels.setVisibility(View.GONE);
		
		recommend = new DocsLayout(upLayout);
		recommend.setVisibility(View.GONE);
		
		// The inline comment list and the full comments dialog share doc's load URL, parser and
		// removal, so both show the same data.
		comments = new CommentsLayout(upLayout, doc.getUserId(), doc.canManage()) {
			@Override
			protected void remove(final Comment comment) {
				doc.removeComment(comment, new Runnable() { public void run() {
					removeFromList(comment);
				}});
			}
			@Override
			protected String getLoadUrl() {
				return doc.getCommentsLoadUrl();
			}
			@Override
			protected ArrayList<Comment> parseLines(final ArrayList<String> lines) {
				return doc.parseCommentLines(lines);
			}
			@Override
			protected void onCommentClicked(final Comment comment) {
				// Tapping a comment makes it the reply target of the input bar; the field is
				// assigned further down in this constructor.
				commentInputer.setReplyComment(comment);
			}
			@Override
			protected void openDialog() {
				new CommentsDialog(upLayout, doc.getUserId(), doc.canManage(), doc.getTitleOrSummary()) {
					@Override
					protected void remove(final Comment comment) {
						doc.removeComment(comment, new Runnable() { public void run() {
							removeFromList(comment);
						}});
					}
					@Override
					protected String getLoadUrl() {
						return doc.getCommentsLoadUrl();
					}
					@Override
					protected ArrayList<Comment> parseLines(final ArrayList<String> lines) {
						return doc.parseCommentLines(lines);
					}
					@Override
					protected void addComment(final Comment replyComment, final String newInput, final Runnable onAdd) {
						doc.submitComment(replyComment, newInput, onAdd);
					}
					@Override
					protected void onDialogDismiss() {
						// When the full comments dialog closes, the inline list reloads to show
						// comments added or removed there.
						QuestionDialog.this.comments.refresh();
					}
				};
			}
		};
		
		// The labels, recommendations and comments are stacked in this footer and handed to the
		// MixView as its footer.
		final LinearLayout footer = new LinearLayout(upLayout.context);
		footer.setBackgroundColor(Skin.BG);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(labels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footer.addView(recommend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footer.addView(comments, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		mixList = new MixView(upLayout, frame.surprise, null, footer, false, false, null, null) {
			@Override
			public boolean onInterceptTouchEvent(final MotionEvent event) {
				// Any touch-down in the list clears the reply target, so tapping the content
				// cancels a pending reply; interception itself is left to the superclass.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					commentInputer.clearReplyComment();
				}
				return super.onInterceptTouchEvent(event);
			}
		};
		mixList.addShowItemListener("optionSelect", new MixItemView.ShowItemListener() {
			@Override
			public void run(final MixItemView container, final View view, final Item theItem) {
				// Only single-choice items drawn with a single-choice view are handled; other
				// items are left as shown.
				if ((theItem instanceof ItemSingleChoice) && (view instanceof ItemSingleChoiceView)) {
					final ItemSingleChoice item = (ItemSingleChoice) theItem;
					final ItemSingleChoiceView optionView = (ItemSingleChoiceView)view;
					
					final int myChoice = doc.getMyChoice(item);
					final ChoiceData choices = doc.getChoiceData(item);
					// With no choice data, or a total of zero, no results are shown; otherwise
					// each option index gets its own result string from the choice data.
					if ((choices == null) || (choices.total == 0)) {
						optionView.setResults(null);
					} else {
						final ArrayList<String> results = new ArrayList<String>();
						for (int i = 0; i < choices.choices.size(); i ++) {
							results.add(choices.getAppendString(upLayout.context, i));
						}
						optionView.setResults(results);
					}
					
					// A non-negative myChoice means the user already answered: their choice is
					// shown and selection is disabled. Otherwise selection is enabled, and a pick
					// first gathers the option's data and then submits it.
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
									public void run(final String data) {
										submitChoice(item, optionIndex, data, choices);
									}
								});
							}
						});
					}
					
					// After answering, the hint opens the answer pager for this item; before
					// answering it is plain text with no action.
					if (myChoice >= 0) {
						optionView.showHint(context.getString(R.string.choice_detail_hint), new Runnable() { public void run() {
							new AnswerPager(upLayout, (Question)doc, item);
						}});
					} else {
						optionView.showHint(context.getString(R.string.choice_hint), null);
					}
				}
			}
		});
		frame.content.addView(mixList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		commentInputer = new CommentInputer(upLayout, true, true, false) {
			@Override
			protected void share() {
				doc.share(upLayout, true);
			}
			@Override
			protected void submit(final Comment replyComment, final String newInput, final Runnable onSuccess) {
				// After a successful submit the comment list reloads, the caller's onSuccess runs
				// if given, and a confirmation toast is shown.
				doc.submitComment(replyComment, newInput, new Runnable() { public void run() {
					comments.refresh();
					if (onSuccess != null) onSuccess.run();
					Alert.toast(upLayout.context,R.string.submit_ok);
				}});
			}
		};
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
        setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(final DialogInterface dialog) {
        	if (QuestionDialog.this.doc == null) mixList.mix.destroy();
        	// The caller's onDismiss runs after the dialog closes.
        	if (onDismiss != null) onDismiss.run();
        	System.gc();
        }});
        
        MobclickAgent.onEvent(upLayout.context, "dialog_question_detail");
        
        // The fetches start 150 ms after construction. They run independently and may finish in
        // any order, so each callback refreshes only its own view; the two choice fetches both
        // call mixList.refresh so the option views are redrawn with whichever data arrived.
        new Handler().postDelayed(new Runnable() { public void run() {
        	doc.loadMix(new Runnable() { public void run() {
        		mixList.set(doc.getMix());
        		mixList.setHint(doc.isPrivate() ? context.getString(R.string.scope_private) : "");
        	}});
			doc.retrieveMyChoices(new Runnable() { public void run() {
				mixList.refresh();
			}});
			doc.retrieveChoices(new Runnable() { public void run() {
				mixList.refresh();
			}});
			comments.refresh();
			doc.retrieveLabels(new Utils.StringListRunnable() { @Override
			public void run(final ArrayList<String> lines) {
				labels.set(lines, true, doc.canManage(), true);
			}});
			doc.retrieveRecommends(new Doc.OnDocsReady() {
				@Override
				public void run(final ArrayList<Doc> docs) {
					recommend.set(docs);
				}
			});
        }}, 150);
	}
	
	/**
	 * The choice data passed in is the one captured when the option view was drawn. On success the
	 * choice is recorded in doc first, so the next redraw locks the option and shows it as picked.
	 * With no data the totals are fetched again from the server; otherwise the user's sex and
	 * option index are added to the local counts, for example a pick of option 2 adds one to
	 * option 2's count. The confirmation toast appears only for options that show progress while
	 * submitting.
	 */
	private void submitChoice(final ItemSingleChoice item, final int optionIndex, final String data, final ChoiceData choices) {
		final Option option = item.options.get(optionIndex);
		doc.submitChoice(item, optionIndex, data, option.shouldShowProgressWhenSubmit(), new Runnable() { public void run() {
			doc.addMyChoice(item, optionIndex);
			mixList.refresh();
			if (choices == null) {
				doc.retrieveChoices(new Runnable() { public void run() {
					mixList.refresh();
				}});
			} else {
				choices.addChoice(upLayout.user.profile.sex, optionIndex);
				mixList.refresh();
			}
			comments.refresh();
			if (option.shouldShowProgressWhenSubmit()) Alert.toast(upLayout.context, R.string.submit_ok);
		}});
	}

}
