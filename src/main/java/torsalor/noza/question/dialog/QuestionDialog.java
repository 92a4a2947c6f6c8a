/*
 * Shows a question's detail in a dialog and picks which dialog to open, starting from either a
 * "question:" link or a loaded Question. The constructor builds a vertical layout of body content,
 * header, options, pie chart, labels, recommendations and comments, with a comment input bar below
 * it. The header and options are filled from the question at once. After a 150 ms delay the dialog
 * loads the body, recommendations, labels, answers and comments and reveals the input bar. Both
 * voting and answer retrieval write the shared answers field, and setAnswer pushes it into the
 * pie, header and options on the UI thread.
 */
package torsalor.noza.question.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.manager.FeedbackManager;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Answers;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.InputerOfComment;
import torsalor.noza.question.layout.QComments;
import torsalor.noza.question.layout.QHeader;
import torsalor.noza.question.layout.QLabels;
import torsalor.noza.question.layout.QOptions;
import torsalor.noza.question.layout.QPie;
import torsalor.noza.question.layout.QRecommend;
import torsalor.up.browser.WebWindow;
import torsalor.up.media.mix.MixItemView;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.IntegratedLayout;
import torsalor.up.standard.layout.Line;

public class QuestionDialog extends UpDialog {
	
	/**
	 * Prefix that marks question links; open strips it to get the question id.
	 */
	public static final String SHORTCUT = "question:";
	
	/**
	 * Returns silently when the link is null or lacks the prefix; otherwise shows a progress
	 * indicator, fetches the question detail and opens it through the Question overload. Both the
	 * error callback and the exception path hide the progress indicator before showing a toast.
	 */
	public static void open(final NozaLayout upLayout, String questionUrl) {
		if (questionUrl == null) return;
		if (!questionUrl.startsWith(QuestionDialog.SHORTCUT)) return;
		String qid = questionUrl.substring(QuestionDialog.SHORTCUT.length());
		// Anything after the first slash is dropped, so "question:123/abc" yields the id "123".
		if (qid.contains("/")) qid = qid.substring(0, qid.indexOf("/"));
		// The id is URL-encoded, and the current user's arguments are appended to the query.
		String url = "http://q.questions.example/question_detail.php?qid=" + Uri.encode(qid) + "&" + upLayout.user.getUrlArgu();
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		upLayout.getLines(
			url, 
			new Storage.StringRunnable() {
				@Override
				public void run(String errorMessage) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, errorMessage);
	            }
			},
			new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					// Only the first fetched line is parsed; an empty list makes get(0) throw, and
					// the catch below turns that into a toast.
					try {
						Question question = new Question(upLayout, lines.get(0));
						Progress.hide(upLayout.context);
						QuestionDialog.open(upLayout, question, null, null);
					} catch (Exception e) {
						Progress.hide(upLayout.context);
						Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
					}
	            }
			}
		);
	}
	
	/**
	 * Loads the body first, because the choice of dialog depends on it. Questions with options
	 * open this dialog when the body XML is null or blank, and the mix dialog otherwise. Questions
	 * without options open the group dialog for the owner or for someone who already answered;
	 * anyone else gets the pager, whose callback opens the group dialog only if the question was
	 * answered by then.
	 */
	public static void open(
		final NozaLayout upLayout,
		final Question theQuestion,
		final Runnable onDismiss,
		final Runnable onRemove
	) {
		theQuestion.loadBody(
			new Runnable() {
				@Override
				public void run() {
					if (theQuestion.optionTotal > 0) {
						// Questions with mixed-media body use the mix dialog
						if (theQuestion.body.xml == null || theQuestion.body.xml.trim().length() <= 0) {
							new QuestionDialog(upLayout, theQuestion, onDismiss, onRemove);
						} else {
							new QuestionMixDialog(upLayout, theQuestion, onDismiss, onRemove);
						}
					} else {
						if (upLayout.user.id.equals(theQuestion.userId) || theQuestion.answered) {
							new QuestionGroupDialog(upLayout, upLayout.user.id, theQuestion, onDismiss, onRemove);
						} else {
							new QuestionGroupPager(upLayout, theQuestion, new Runnable() {
								@Override
								public void run() {
									if (theQuestion.answered) {
										new QuestionGroupDialog(upLayout, upLayout.user.id, theQuestion, onDismiss, onRemove);
									}
								}
							});
						}
					}
				}
			}
		);
	}
	
	public final Question question;
	/**
	 * Stays null until the first answer retrieval returns, and the vote handler branches on that.
	 */
	private Answers answers = null;
	private final QLabels labels;
	private final QRecommend recommend;
	private final QComments comments;
	private final QHeader header;
	private final QOptions options;
	private final QPie pie;
	private final IntegratedLayout content;
	private final InputerOfComment commentInputer;
	
	/**
	 * Package-private, so outside callers go through open, which loads the body before choosing
	 * this dialog.
	 */
	QuestionDialog(
		final NozaLayout upLayout,
		Question theQuestion,
		final Runnable onDismiss,
		final Runnable onRemove
	) {
		super(upLayout, true);
		
		question = theQuestion;
		
		frame.title.setEmojiText(question.getTitle());
		
		// The command list is rebuilt each time the menu opens, and the dropdown is placed below
		// the title bar using its height.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_favorite_page, QuestionDialog.this.context.getString(R.string.favorite), new Runnable() {
					public void run() {
						MyFavorite.addFavorite(
							upLayout,
							question.getAppUrl(),
							question.body.title,
							question.body.contentSummary,
							question.body.getThumbnail(upLayout.user)
						);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_share, QuestionDialog.this.context.getString(R.string.share), new Runnable() {
					public void run() {
						question.share();
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_open, QuestionDialog.this.context.getString(R.string.webversion_open), new Runnable() {
					public void run() {
						String url = question.getWebUrl(upLayout.user.id);
						WebWindow.open(upLayout, url);
					}
				}));
				// The owner of the question gets management commands, others can complain
				if (upLayout.user.id.equalsIgnoreCase(question.userId)) {
					commands.add(new Dropdown.Command(R.drawable.web_answers, QuestionDialog.this.context.getString(R.string.answer), new Runnable() {
						public void run() {
							new AnswerDialog(upLayout, question);
						}
					}));
					commands.add(new Dropdown.Command(R.drawable.web_settings, QuestionDialog.this.context.getString(R.string.settings), new Runnable() {
						public void run() {
							SetupDialog.setup(
								upLayout,
								question,
								new Runnable() {
									@Override
									public void run() {
										// Refreshes the header after settings change, using
										// whatever answers are loaded so far, which may still be
										// null.
										header.set(question, answers);
									}
								}
							);
						}
					}));
					if (onRemove != null) {
						commands.add(new Dropdown.Command(R.drawable.web_delete, QuestionDialog.this.context.getString(R.string.delete), new Runnable() {
							public void run() {
								// Dismisses the dialog before running the remove callback, so the
								// dialog's dismiss listener fires as part of removal.
								QuestionDialog.this.dismiss();
								onRemove.run();
							}
						}));
					}
				} else {
					commands.add(new Dropdown.Command(R.drawable.web_complain, QuestionDialog.this.context.getString(R.string.complain), new Runnable() {
						public void run() {
							new Prompt(QuestionDialog.this.context, QuestionDialog.this.context.getString(R.string.hint_addcomplain), null, "", new Storage.StringRunnable() {
								@Override
								public void run(String input) {
									// The complaint text is prefixed with the bracketed question
									// id, so id 42 with input "spam" sends "[42]spam".
									FeedbackManager.addFeedback(
										upLayout,
										FeedbackManager.TYPE_COMPLAIN,
										"[" + question.id + "]" + input,
										null
									);
								}
							});
						}
					}));
				}
				new Dropdown(upLayout, commands, QuestionDialog.this.frame.titleLayout.getHeight());
			}
		});
		
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(96));
		
		// Acts only on ACTION_DOWN while a reply target is set, and always defers to the default
		// interception, so children still receive the touch.
		LinearLayout container = new LinearLayout(upLayout.context) {
			// Touching the content cancels a pending reply and hides the keyboard
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (commentInputer.replyComment != null) {
						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(commentInputer.edit.getWindowToken(), 0);
						commentInputer.clearReplyComment();
					}
				}
				return super.onInterceptTouchEvent(event);
			}
		};
		container.setBackgroundColor(Skin.BG);
		container.setOrientation(LinearLayout.VERTICAL);
		
		labels = new QLabels(upLayout);
		labels.setVisibility(View.GONE);
		
		recommend = new QRecommend(upLayout);
		recommend.setVisibility(View.GONE);
		
		comments = new QComments(upLayout, question, new Answer.AnswerRunnable() {
			@Override
			public void run(Question theQuestion, Answer theAnswer) {
				// Picking a comment makes it the reply target of the input bar, which the
				// container's touch handler clears again.
				commentInputer.setReplyComment(theAnswer);
            }
		});
		
		header = new QHeader(context);
		header.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, Noza.scale(15));
		
		// Records the chosen option. If answers are not loaded yet, it refreshes the options and
		// fetches all answers. Otherwise it adds the user's answer, with sex and option index, to
		// the local counts without a fetch. Comments are reloaded in both cases.
		options = new QOptions(upLayout, new Storage.IntRunnable() {
			@Override
			public void run(final int optionIndex) {
				question.votedInDetail = optionIndex;
				if (answers == null) {
					options.set(question);
					Answers.retrieve(upLayout, question, new Answers.AnswersRunnable() {
						@Override
						public void run(Question q, Answers rtn) {
							answers = rtn;
							setAnswer();
						}
					});
				} else {
					answers.addAnswer(upLayout.user.sex, optionIndex);
					options.set(question);
					setAnswer();
				}
				comments.load();
			}
		}, new Answer.AnswerRunnable() {
			@Override
			public void run(final Question q, Answer answer) {
				// The second callback shows the surprise overlay for the answer chosen.
				frame.surprise.showSurprise(upLayout, q, answer);
			}
		});
		options.setPadding(MixItemView.PADDING_HORIZONTAL + Noza.scale(12), 0, MixItemView.PADDING_HORIZONTAL, 0);
		
		pie = new QPie(upLayout, question);
		pie.setPadding(MixItemView.PADDING_HORIZONTAL + Noza.scale(20), Noza.scale(20), MixItemView.PADDING_HORIZONTAL, 0);
		pie.setVisibility(View.GONE);
		
		content = new IntegratedLayout(upLayout, Skin.BG, Noza.scale(25));
		content.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, 0);
		
		// The order of the addView calls sets the vertical order: content, header, options, pie,
		// labels, recommendations, comments.
		container.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(options);
		container.addView(pie, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(labels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(recommend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(comments, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.content.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		commentInputer = new InputerOfComment(
			upLayout,
			question,
			new Runnable() {
				@Override
				public void run() {
					comments.load();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					question.share();
                }
			}
		);
		
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The input bar stays hidden until the delayed loading runs.
		frame.buttons.setVisibility(View.GONE);
		
		MobclickAgent.onEvent(getContext(), "dialog_question_detail");
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onDismiss != null) onDismiss.run();
			}
		});
		
		// Back or close first hides an open emoji selector, and dismisses the dialog only when no
		// selector is showing.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (commentInputer.isEmojiSelectorShowing()) {
					commentInputer.hideEmojiSelector();
				} else {
					QuestionDialog.this.dismiss();
				}
            }
		});
		
		// The header first shows no answer data; setAnswer refills it once answers arrive.
		header.set(question, null);
		options.set(question);
		
		// Load the remaining parts shortly after the dialog is shown
		new Handler().postDelayed(
			new Runnable() {
				@Override
				public void run() {
					question.loadBody(
						new Runnable() {
							@Override
							public void run() {
								content.set(question.body.title, question.body.content, question.body.pictures, question.body.links);
							}
						}
					);
					recommend.retrieve(question);
					labels.retrieve(question);
					Answers.retrieve(upLayout, question, new Answers.AnswersRunnable() {
						@Override
						public void run(Question q, Answers rtn) {
							answers = rtn;
							setAnswer();
						}
					});
					comments.load();
					frame.buttons.setVisibility(View.VISIBLE);
				}
			}
		,150);
	}
	
	/**
	 * Requires answers to be non-null, and returns early when the total is zero, leaving the pie
	 * hidden. The update runs through runOnUiThread, which needs the dialog's context to be an
	 * Activity.
	 */
	private void setAnswer() {
		if (answers.answerTotal == 0) return;
		((Activity)context).runOnUiThread(
			new Runnable() {
				public void run() {
					// Checks the total again inside the runnable, because answers is read when the
					// runnable runs rather than when it was posted.
					if (answers.answerTotal == 0) {
						pie.setVisibility(View.GONE);
					} else {
						pie.set(answers);
						pie.setVisibility(View.VISIBLE);
						// Marks the question finished locally once the answer count reaches its
						// limit; with a maxAnswer of 100, the 100th answer sets finished and
						// stamps finishDate with the current standard time.
						if (answers.answerTotal >= question.maxAnswer) {
							question.finished = true;
							question.finishDate = Storage.getStandardTime();
						}
					}
					header.set(question, answers);
					options.setAnswers(question, answers);	
				}
			}
		);
	}
	
}
