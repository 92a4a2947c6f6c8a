/*
 * Shows a questionnaire dialog that loads questions from a server, shows one question per page in
 * a sliding ViewAnimator, and submits each chosen option before moving to the next page. With no
 * userid it first shows a help dialog and loads recommended questions. With a userid it loads that
 * user's answered question ids, then fetches those questions, keeping at most ten. When the last
 * question is answered, the dialog dismisses and opens either MyAnswers or that user's profile.
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.FriendAnswer;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.QPagerView;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.MyAnswers;
import torsalor.up.standard.Alert;
import torsalor.up.standard.HelpDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.CnTextView;

public class QuestionPager extends UpDialog {
	
	/**
	 * Filled by one of the retrieve paths before loadLayout runs; its size is the total shown in
	 * the page counter.
	 */
	private final ArrayList<Question> questions = new ArrayList<Question>();
	private final CnTextView indexView;
	private final ViewAnimator animator;
	/**
	 * Holds one view per question in the same order, so a list index equals the animator child
	 * index used by showLayout.
	 */
	private final ArrayList<QPagerView> views = new ArrayList<QPagerView>();
	private final String userid;
	
	public QuestionPager(final NozaLayout upLayout, String userid) {
		super(upLayout, false);
		this.userid = userid;
		frame.title.setText(R.string.dna_test);
		// The back action is replaced with a no-op, so the title bar's back control cannot leave
		// the test.
		frame.titleLayout.setBack(new Runnable() {
			@Override
			public void run() {
				// Keep back forbidden
			}
		});
		indexView = new CnTextView(context);
		indexView.setTextColor(Skin.TITLE_COLOR);
		indexView.setTextSize(20.0f);
		indexView.setBold(true);
		indexView.setPadding(Noza.scale(25), 0, Noza.scale(25), 0);
		frame.titleLayout.addView(indexView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		animator = new ViewAnimator(context);
		animator.setBackgroundColor(Color.TRANSPARENT);
		// The outgoing page slides left by its own width and the incoming page enters from the
		// right, 250 ms each, which gives forward-only paging.
		Animation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		outAnimation.setDuration(250);
		outAnimation.setRepeatCount(0);
		Animation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		inAnimation.setDuration(250);
		inAnimation.setRepeatCount(0);
		animator.setOutAnimation(outAnimation);
		animator.setInAnimation(inAnimation);
		frame.content.addView(animator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// On dismiss, every page view is destroyed and the list is emptied, so the pages are not
		// kept after the dialog closes.
		super.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				for (int i = 0; i < views.size(); i ++) {
					final QPagerView view = views.get(i);
					view.destroy();
				}
				views.clear();
				System.gc();
			}
		});
		super.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
			}
		});
		
		// Only the self-test (null userid) shows the help text before loading.
		if (userid == null) {
			HelpDialog.Help help = new HelpDialog.Help();
			help.title = context.getString(R.string.dna_test);
			help.content = new StringBuilder(context.getString(R.string.dna_test_text)).append("<br><br>").append(context.getString(R.string.chemical_society_algorithm)).toString();
			help.hint = null;
			help.isHiddenChecked = true;
			new HelpDialog(upLayout, help, null);
		}
		
		// Loading is posted through a Handler with a 150 ms delay, so it runs after the
		// constructor has returned and all final fields are set.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				retrieve(userid);
			}
		}, 150);
	}
	
	public QuestionPager(final NozaLayout upLayout) {
		this(upLayout, null);
	}
	
	private void loadLayout() {
		// With no questions, a toast is shown and the dialog stays open with no pages.
		if (questions.size() == 0) {
			Alert.toast(upLayout.context, "No question.");
			return;
		}
		for (int i = 0; i < questions.size(); i ++) {
			final int index = i;
			final QPagerView view = new QPagerView(upLayout);
			final Question q = questions.get(i);
			// The view is added to the animator at once and only filled when the question body has
			// loaded, so page order matches question order whatever order the bodies arrive in.
			q.loadBody(new Runnable() {
				@Override
				public void run() {
					view.set(q.body, null, new Storage.IntRunnable() {
						@Override
						public void run(int optionIndex) {
							Answer.submit(upLayout, q, optionIndex, "", new Storage.IntRunnable() {
								@Override
								public void run(int optoinsIndex) {
									// For example, with 3 views, answering index 1 shows index 2
									// ("3/3"), while answering index 2 dismisses the dialog and
									// opens the follow-up screen.
									if (index < views.size() - 1) {
										showLayout(index + 1);
									} else {
										QuestionPager.this.dismiss();
                                        if (QuestionPager.this.userid == null) {
                                            new MyAnswers(upLayout, true);
                                            MobclickAgent.onEvent(getContext(), "pager_register");
                                        } else {
                                            UserProfile.open(upLayout, QuestionPager.this.userid);
                                            MobclickAgent.onEvent(getContext(), "pager_latest");
                                        }
									}
								}
							}, null, false, false);
						}
					});
				}
			});
			views.add(view);
			animator.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
		showLayout(0);
	}
	
	private void showLayout(int index) {
		animator.setDisplayedChild(index);
		// The counter is 1-based, so child index 0 of 10 questions reads "1/10".
		indexView.setText(new StringBuilder(String.valueOf(index + 1)).append("/").append(questions.size()).toString());
	}

	private void retrieve(String userid) {
		if (userid == null) {
			retrieve();
		} else {
			Progress.show(context, context.getString(R.string.waiting));
			// The first request returns one line per answered item; any error string is toasted
			// and closes the dialog.
			String url = "http://a.app.example/answered.php?" + upLayout.user.getUrlArgu() + "&userid=" + userid;
			upLayout.getLines(url, new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					Progress.hide(context);
					Alert.toast(upLayout.context, rtn);
					dismiss();
				}
			}, new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					// Builds a comma-separated id list from lines whose qid parsed, skipping the
					// others; for example, ids 12 and 40 give "12,40".
					String argu = "";
					for (int i = 0; i < lines.size(); i ++) {
						FriendAnswer answer = new FriendAnswer(lines.get(i));
						if (answer.qid != null) {
							if (argu.length() > 0) argu += ",";
							argu += answer.qid;
						}
					}
					String url = "http://q.app.example/question_group.php?keys=" + argu + "&" + upLayout.user.getUrlArgu();
					upLayout.getLines(url, new Storage.StringRunnable() {
						@Override
						public void run(String error) {
							Progress.hide(upLayout.context);
							Alert.toast(upLayout.context, error);
							dismiss();
						}
					}, new Storage.StringListRunnable() {
						@Override
						public void run(ArrayList<String> lines) {
							try {
								for (int i = 0; i < lines.size(); i ++) {
									Question question = new Question(upLayout, lines.get(i));
									if (question.id != null) questions.add(question);
									// Stops after ten valid questions, so the counter never shows
									// more than "x/10" on this path.
									if (questions.size() >= 10) break;
								}
								Progress.hide(upLayout.context);
								loadLayout();
							} catch (Exception e) {
								Progress.hide(upLayout.context);
								Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
								dismiss();
							}
						}
					});
				}
			});
		}
	}
	
	private void retrieve() {
		Progress.show(context, context.getString(R.string.waiting));
		// The recommendation path keeps every line that parses to a question id, with no limit on
		// count.
		String url = "http://q.app.example/question_recommend.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&current=-1";
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(context);
				Alert.toast(upLayout.context, rtn);
				dismiss();
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				// Lines for which Question yields a null id are dropped silently, so the total can
				// be smaller than the number of lines returned.
				for (int i = 0; i < lines.size(); i ++) {
					Question question = new Question(upLayout, lines.get(i));
					if (question.id != null) questions.add(question);
				}
				Progress.hide(context);
				loadLayout();
			}
		});
	}

}
