/*
 * Shows one question in detail. A MixList holds the title, the body XML, and a vertical block with
 * header, vote options, result pie, labels, recommendations and comments, and a comment inputer
 * sits in the button area. The constructor fills the header and options from the question at once,
 * then loads the body, labels, recommendations, answer stats and comments after 150 ms. The
 * answers field is shared by the vote callback, the settings callback and setAnswer. It stays null
 * until the first retrieval, and after that votes update it locally instead of fetching it again.
 * The title menu offers answers, settings and delete to the question's owner and a complaint entry
 * to everyone else.
 */
package torsalor.noza.question.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.layout.InputerOfComment;
import torsalor.noza.question.layout.QComments;
import torsalor.noza.question.layout.QHeader;
import torsalor.noza.question.layout.QLabels;
import torsalor.noza.question.layout.QOptions;
import torsalor.noza.question.layout.QPie;
import torsalor.noza.question.layout.QRecommend;
import torsalor.up.browser.WebWindow;
import torsalor.up.media.mix.MixItemView;
import torsalor.up.media.mix.MixList;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class QuestionMixDialog extends UpDialog {
	
	public final Question question;
	
	/**
	 * Stays null until Answers.retrieve returns; the settings callback passes it to header.set
	 * even while it is still null.
	 */
	private Answers answers = null;
	
	private final MixList content;
	private final QLabels labels;
	private final QPie pie;
	private final QRecommend recommend;
	private final QOptions options;
	private final QComments comments;
	private final QHeader header;
	private final InputerOfComment commentInputer;
	
	public QuestionMixDialog(final NozaLayout upLayout, Question theQuestion, final Runnable onDismiss, final Runnable onRemove) {
		super(upLayout, false);
		question = theQuestion;
		frame.title.setEmojiText(question.getTitle());
		// The command list is rebuilt each time the menu opens, so it follows the current user and
		// the question's owner at that moment.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.favorite), new Runnable() {
					@Override
					public void run() {
						MyFavorite.addFavorite(upLayout, question.getAppUrl(), question.body.title, question.body.contentSummary, question.body.getThumbnail(upLayout.user));
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_share, context.getString(R.string.share), new Runnable() {
					@Override
					public void run() {
						question.share();
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_open, context.getString(R.string.webversion_open), new Runnable() {
					@Override
					public void run() {
						String url = question.getWebUrl(upLayout.user.id);
						WebWindow.open(upLayout, url);
					}
				}));
				// Owner check compares the user id with question.userId, ignoring case.
				if (upLayout.user.id.equalsIgnoreCase(question.userId)) {
					commands.add(new Dropdown.Command(R.drawable.web_answers, context.getString(R.string.answer), new Runnable() {
						@Override
						public void run() {
							new AnswerDialog(upLayout, question);
						}
					}));
					commands.add(new Dropdown.Command(R.drawable.web_settings, context.getString(R.string.settings), new Runnable() {
						@Override
						public void run() {
							SetupDialog.setup(upLayout, question, new Runnable() {
								@Override
								public void run() {
									header.set(question, answers);
								}
							});
						}
					}));
					// Delete is offered only when the caller passed onRemove; the dialog closes
					// before the removal callback runs.
					if (onRemove != null) {
						commands.add(new Dropdown.Command(R.drawable.web_delete, context.getString(R.string.delete), new Runnable() {
							@Override
							public void run() {
								dismiss();
								onRemove.run();
							}
						}));
					}
				} else {
					commands.add(new Dropdown.Command(R.drawable.web_complain, context.getString(R.string.complain), new Runnable() {
						@Override
						public void run() {
							new Prompt(context,
									context.getString(R.string.hint_addcomplain), null, "",
									new Storage.StringRunnable() {
										@Override
										public void run(String input) {
											// The complaint text gets the question id in brackets
											// in front, e.g. id 42 and input "spam" give
											// "[42]spam".
											FeedbackManager.addFeedback(upLayout, FeedbackManager.TYPE_COMPLAIN, "[" + question.id + "]" + input, null);
										}
									});
						}
					}));
				}
				
				// The dropdown is placed using the title bar's height.
				new torsalor.up.standard.Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(96));
		
		LinearLayout linear = new LinearLayout(upLayout.context);
		linear.setBackgroundColor(Skin.BG);
		linear.setOrientation(LinearLayout.VERTICAL);
		labels = new QLabels(upLayout);
		labels.setVisibility(View.GONE);
		recommend = new QRecommend(upLayout);
		recommend.setVisibility(View.GONE);
		comments = new QComments(upLayout, question, new Answer.AnswerRunnable() {
			@Override
			public void run(Question question, Answer comment) {
				// Reads commentInputer when it is called; the field is assigned further down in
				// this constructor.
				commentInputer.setReplyComment(comment);
			}
		});
		header = new QHeader(context);
		header.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL + Noza.scale(15),
				MixItemView.PADDING_HORIZONTAL, Noza.scale(15));
		options = new QOptions(upLayout, new Storage.IntRunnable() {
			@Override
			public void run(int optionIndex) {
				question.votedInDetail = optionIndex;
				if (answers == null) {
					options.set(question);
					Answers.retrieve(upLayout, question, new Answers.AnswersRunnable() {
						@Override
						public void run(Question question, Answers rtn) {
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
			public void run(Question question, Answer answer) {
				frame.surprise.showSurprise(upLayout, question, answer);
			}
		});
		options.setPadding(MixItemView.PADDING_HORIZONTAL + Noza.scale(12), 0, MixItemView.PADDING_HORIZONTAL, 0);
		pie = new QPie(upLayout, question);
		pie.setPadding(MixItemView.PADDING_HORIZONTAL + Noza.scale(20), Noza.scale(20), MixItemView.PADDING_HORIZONTAL, 0);
		pie.setVisibility(View.GONE);
		
		linear.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.addView(options);
		linear.addView(pie, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.addView(labels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.addView(recommend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.addView(comments, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The list header comes from getTitleView, and the linear block of sections goes into the
		// list.
		content = new MixList(upLayout, getTitleView(context, question.body), linear, false) {
			@Override
		    public boolean onInterceptTouchEvent(MotionEvent ev) {
		    	// A touch-down anywhere in the list while a reply target is set hides the keyboard
		    	// and drops that target; the event still goes on to normal handling.
		    	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					if (commentInputer.replyComment != null) {
						final InputMethodManager inputMethodManager =
							(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(commentInputer.edit.getWindowToken(), 0);
						commentInputer.clearReplyComment();
					}
				}
		    	return super.onInterceptTouchEvent(ev);
		    }
		};

		content.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Once the first visible row is past index 1, a go-to-top button appears that
				// jumps to row 0; otherwise the button is hidden.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							content.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});
		
		frame.content.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		commentInputer = new InputerOfComment(upLayout, question, new Runnable() {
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
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The comment area stays hidden until the delayed load below shows it.
		frame.buttons.setVisibility(View.GONE);
		
		MobclickAgent.onEvent(getContext(), "dialog_question_detail_mix");
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				content.destroy();
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});
		// When the emoji selector is open, a dismiss request only closes the selector, so a second
		// request is needed to close the dialog.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (commentInputer.isEmojiSelectorShowing()) commentInputer.hideEmojiSelector();
				else dismiss();
			}
		});
		
		header.set(question, null);
		options.set(question);
		// Everything needing network or body data starts 150 ms after construction; header and
		// options already show data the question holds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				question.loadBody(new Runnable() {
					@Override
					public void run() {
						content.set(question.body.xml);
					}
				});
				recommend.retrieve(question);
				labels.retrieve(question);
				Answers.retrieve(upLayout, question, new Answers.AnswersRunnable() {
					@Override
					public void run(Question question, Answers rtn) {
						answers = rtn;
						setAnswer();
					}
				});
				comments.load();
				frame.buttons.setVisibility(View.VISIBLE);
			}
		}, 150);
	}
	
	/**
	 * Returns a bold, selectable title when the body has a non-blank title. A null body, a null
	 * title or a blank title all give an empty view with only top padding, so the gap above the
	 * content stays.
	 */
	public static CnTextView getTitleView(Context context, QuestionBody body) {
		CnTextView title;
		if (body != null && body.title != null && !body.title.trim().equals("")) {
			title = new CnTextView(context);
			title.setTextColor(Skin.COLOR);
			title.setBackgroundColor(Skin.BG);
			title.setTextSize(17);
			title.setLineSpacing(Noza.scale(8), 1);
			title.setBold(true);
			title.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL,
					MixItemView.PADDING_HORIZONTAL, Noza.scale(15));
			title.setEmojiText(body.title);
			title.setTextSelectable(true);
		} else {
			title = new CnTextView(context);
			title.setBackgroundColor(Skin.BG);
			title.setPadding(0, Noza.scale(15), 0, 0);
			title.setText("");
		}
		return title;
	}
	
	private void setAnswer() {
		// With zero answers nothing changes, so the pie stays as it was instead of being hidden;
		// the inner check repeats this test on the UI thread.
		if (answers.answerTotal == 0) return;
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (answers.answerTotal == 0) pie.setVisibility(View.GONE);
				else {
					pie.set(answers);
					pie.setVisibility(View.VISIBLE);
					//Check if has enough answers
					if (answers.answerTotal >= question.maxAnswer) {
						question.finished = true;
						question.finishDate = Storage.getStandardTime();
					}
				}
				// Header and options are refreshed from the same answers object after the pie.
				header.set(question, answers);
				options.setAnswers(question, answers);
			}
		});
	}
	
}
