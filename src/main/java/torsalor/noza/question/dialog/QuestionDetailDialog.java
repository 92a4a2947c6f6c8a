/*
 * Shows a voting question in a dialog and keeps its vote counts, pie chart and comments in step.
 * The static open methods reach the dialog either from a "question:" link, by fetching the
 * question first, or from a loaded question, choosing the mix dialog when the body has XML. The
 * constructor stacks the content, header, options, pie, labels, recommendations and comments in
 * one column, with a comment input bar at the bottom and a surprise cover on top. Most loading is
 * deferred to a posted task, and the shared answers field links the vote callback, the count
 * retrieval and setAnswer.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.legacy.FinderDetailDialog;
import torsalor.noza.manager.FeedbackManager;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Answers;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.CommentInputer;
import torsalor.noza.question.layout.QComments;
import torsalor.noza.question.layout.QHeader;
import torsalor.noza.question.layout.QLabels;
import torsalor.noza.question.layout.QOptions;
import torsalor.noza.question.layout.QPie;
import torsalor.noza.question.layout.QRecommend;
import torsalor.noza.question.layout.SupriseCover;
import torsalor.up.browser.WebWindow;
import torsalor.up.favorite.Favorite;
import torsalor.up.media.mix.MixItemView;
import torsalor.up.standard.Alert;
import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.IntegratedLayout;
import torsalor.up.standard.layout.Line;

public class QuestionDetailDialog extends UpDialog {
	
	/**
	 * Prefix of question links in the app; open strips it to get the question id.
	 */
	public static final String SHORTCUT = "question:";
	
	/**
	 * Stays null until vote counts arrive. The vote callback checks it to decide between fetching
	 * counts and adding the vote locally.
	 */
	private Answers answers = null;
	
	public final Question question;
	private final QLabels labels;
	private final QRecommend recommend;
	private final QComments comments;
	private final QHeader header;
	private final QOptions options;
	private final QPie pie;
	private final IntegratedLayout content;
	private final CommentInputer commentInputer;
	private final SupriseCover suprise;
	
	/**
	 * Ignores null links and links without the prefix. A progress indicator stays up until the
	 * fetch fails, parsing throws, or the question is built.
	 */
	public static void open(final NozaLayout upLayout, final String questionUrl) {
		if (questionUrl == null) return;
		if (!questionUrl.startsWith(SHORTCUT)) return;
		String qid = questionUrl.substring(SHORTCUT.length());
		// Drops everything from the first slash on, so "question:123/more" gives the id "123".
		if (qid.contains("/")) qid = qid.substring(0, qid.indexOf("/"));
		final String url = "http://q.questions.example/question_detail.php?qid=" + Uri.encode(qid) + "&" + upLayout.user.getUrlArgu();
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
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
					// Only the first returned line is parsed. An empty list or a bad line throws
					// into the catch below, which hides the progress and toasts the message.
					final Question question = new Question(upLayout, lines.get(0));
					Progress.hide(upLayout.context);
					// Questions without options are shown by FinderDetailDialog instead.
					if (question.optionTotal > 0) {
						open(upLayout, question, null);
					} else {
						FinderDetailDialog.open(upLayout, question);
					}
				} catch (Exception e) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
				}
			}
		});
	}
	
	/**
	 * Loads the body first so the choice can depend on it. A body whose XML is non-blank after
	 * trimming opens the mix dialog, and anything else opens this one.
	 */
	public static void open(final NozaLayout upLayout, final Question theQuestion, final Runnable onDismiss) {
		theQuestion.loadBody(new Runnable() {
			@Override
			public void run() {
				if (theQuestion.body.xml != null && theQuestion.body.xml.trim().length() > 0) {
					new QuestionDetailMixDialog(upLayout, theQuestion, onDismiss);
				} else {
					new QuestionDetailDialog(upLayout, theQuestion, onDismiss);
				}
			}
		});
	}
	
	/**
	 * Private, so dialogs are built only through the open methods.
	 */
	private QuestionDetailDialog(final NozaLayout upLayout, final Question theQuestion, final Runnable onDismiss) {
		super(upLayout, true);
		
		this.question = theQuestion;
		
		frame.title.setText(question.getTitle());
		// The menu list is rebuilt on each tap. Favorite, share and web version are always
		// offered; the rest depends on who owns the question.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
				commands.add(new MenuDialog.Command(
						R.drawable.web_favorite_page, context.getString(R.string.favorite),
						new Runnable() {
							@Override
							public void run() {
								Favorite.addFavorite(upLayout, question.getAppUrl(),
										question.body.title, question.body.contentSummary, question.body.getThumbnail(upLayout.user));
							}
						}
				));
				commands.add(new MenuDialog.Command(
						R.drawable.web_share, context.getString(R.string.share),
						new Runnable() {
							@Override
							public void run() {
								question.share();
							}
						}
				));
				commands.add(new MenuDialog.Command(
						R.drawable.web_open, context.getString(R.string.webversion_open),
						new Runnable() {
							@Override
							public void run() {
								final String url = question.getWebUrl(upLayout.user.id);
								WebWindow.open(upLayout, url);
							}
						}
				));
				// The owner check ignores case. The owner gets settings and answers, and everyone
				// else gets a complaint entry.
				if (upLayout.user.id.equalsIgnoreCase(question.userId)) {
					commands.add(new MenuDialog.Command(
							R.drawable.web_settings, context.getString(R.string.settings),
							new Runnable() {
								@Override
								public void run() {
									QuestionUtil.setup(upLayout, question, new Runnable() {
										@Override
										public void run() {
											// Refreshes the header after a settings change,
											// passing answers even if counts have not arrived yet
											// (null).
											header.set(question, answers);
										}
									});
								}
							}
					));
					commands.add(new MenuDialog.Command(
							R.drawable.web_answers, context.getString(R.string.answer),
							new Runnable() {
								@Override
								public void run() {
									new QuestionAnswerDialog(upLayout, question);
								}
							}
					));
				} else {
					commands.add(new MenuDialog.Command(
							R.drawable.web_complain, context.getString(R.string.complain),
							new Runnable() {
								@Override
								public void run() {
									new Prompt(context, R.string.hint_addcomplain, "", new Storage.StringRunnable() {
										@Override
										public void run(String input) {
											// Tags the complaint with the question id, so input
											// "spam" on question 42 is sent as "[42]spam".
											FeedbackManager.addFeedback(upLayout, FeedbackManager.TYPE_COMPLAIN, "[" + question.id + "]" + input, null);
										}
									});
								}
							}
					));
				}
				new MenuDialog(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		// A touch anywhere in the content cancels a pending reply and hides the keyboard
		LinearLayout container = new LinearLayout(upLayout.context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				// The field is assigned later in the constructor, but touches only come after
				// construction. Only an active reply target is cleared.
				if (event.getAction() == MotionEvent.ACTION_DOWN && commentInputer.replyComment != null) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentInputer.edit.getWindowToken(), 0);
					commentInputer.clearReplyComment();
				}
				// Returns the superclass result, so the touch still reaches the child views.
				return super.onInterceptTouchEvent(event);
			}
		};
		container.setBackgroundColor(Skin.BG);
		container.setOrientation(LinearLayout.VERTICAL);
		
		labels = new QLabels(upLayout);
		labels.setVisibility(View.GONE);
		
		recommend = new QRecommend(upLayout);
		recommend.setVisibility(View.GONE);
		
		comments = new QComments(upLayout, question, new QuestionUtil.OnCommentOperate() {
			@Override
			public void run(Answer comment) {
				commentInputer.setReplyComment(comment);
			}
		});
		
		header = new QHeader(context);
		header.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, Noza.scale(15));
		
		options = new QOptions(upLayout, new Storage.IntRunnable() {
			@Override
			public void run(int optionIndex) {
				// Records which option this user picked in the detail view.
				question.votedInDetail = optionIndex;
				// Without counts, it fetches them from the server. With counts loaded, it adds
				// this vote under the user's sex and index, then redraws without a round trip.
				// Comments reload in both cases.
				if (answers == null) {
					options.set(question);
					QuestionUtil.retrieveNumber(upLayout, question, new Storage.StringRunnable() {
						@Override
						public void run(String rtn) {
							answers = new Answers(rtn);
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
		}, new QuestionUtil.AnswerRunnable() {
			@Override
			public void run(Question question, Answer answer) {
				// The surprise cover is assigned later in the constructor; this fires only on user
				// action.
				suprise.show(upLayout, question, answer);
			}
		});
		options.setPadding(MixItemView.PADDING_HORIZONTAL + Noza.scale(12), 0, MixItemView.PADDING_HORIZONTAL, 0);
		
		pie = new QPie(upLayout, question);
		pie.setPadding(MixItemView.PADDING_HORIZONTAL + Noza.scale(20), Noza.scale(20), MixItemView.PADDING_HORIZONTAL, 0);
		pie.setVisibility(View.GONE);
		
		content = new IntegratedLayout(upLayout, Skin.BG, Noza.scale(25));
		content.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, 0);
		
		// The order of these addView calls sets the top-to-bottom order of the sections.
		container.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.addView(options);
		container.addView(pie, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.addView(labels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.addView(recommend, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.addView(comments, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		frame.content.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// The first callback reloads the comment list after a comment is sent, and the second
		// shares the question.
		commentInputer = new CommentInputer(upLayout, question, new Runnable() {
			@Override
			public void run() {
				comments.load();
			}
		}, new Runnable() {
			@Override
			public void run() {
				question.share();
			}
		});
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The input bar stays hidden until the deferred load runs.
		frame.buttons.setVisibility(View.GONE);
		
		// Added to the frame after the content, so it is drawn over it.
		suprise = new SupriseCover(context);
		frame.addView(suprise, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		MobclickAgent.onEvent(getContext(), "dialog_question_detail");
		// The caller's dismiss callback is optional and runs only when given.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onDismiss != null) onDismiss.run();
			}
		});
		
		// The first header render has no counts; setAnswer redraws it once they arrive.
		header.set(question, null);
		options.set(question);
		
		// Runs the loading after the dialog appears, with a delay of 0.3 * 500 = 150 ms. It starts
		// the body, recommendations, labels, counts and comments, then reveals the input bar.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				question.loadBody(new Runnable() {
					@Override
					public void run() {
						// Fills the content area with the body's title, text, pictures and links.
						content.set(question.body.title, question.body.content, question.body.pictures, question.body.links);
					}
				});
				recommend.retrieve(question);
				labels.retrieve(question);
				// Replaces answers with a freshly parsed copy, which also overwrites any locally
				// added vote.
				QuestionUtil.retrieveNumber(upLayout, question, new Storage.StringRunnable() {
					@Override
					public void run(String rtn) {
						answers = new Answers(rtn);
						setAnswer();
					}
				});
				comments.load();
				frame.buttons.setVisibility(View.VISIBLE);
			}
		}, (long) (0.3 * 500));
	}
	
	/**
	 * Called from network callbacks, so it moves view updates onto the UI thread. It needs a
	 * non-null answers, which both callers assign first.
	 */
	private void setAnswer() {
		// With zero answers nothing is redrawn, so the pie stays hidden.
		if (answers.answerTotal == 0) return;
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (answers.answerTotal == 0) {
					pie.setVisibility(View.GONE);
				} else {
					pie.set(answers);
					pie.setVisibility(View.VISIBLE);
					// Reaching the answer limit marks the question finished and stamps the time.
					// For example, with maxAnswer 100 and 100 answers it is finished; with 99 it
					// is not.
					if (answers.answerTotal >= question.maxAnswer) {
						question.finished = true;
						question.finishDate = Storage.getStandardTime();
					}
				}
				// Header and options are refreshed with the same counts the pie shows.
				header.set(question, answers);
				options.setAnswers(question, answers);
			}
		});
	}
	
}
