/*
 * Shows a group question in a dialog as a list with one row per group item, wrapped by a header
 * view (scores, answer button, question content, description) and a footer view (owner-only
 * results, labels, recommendations, comments), with a comment input bar pinned below. The
 * constructor parses items and results from the question body and builds every view, then posts a
 * task 150 ms later that fills the content and starts loading the answer summary, comments,
 * labels, recommendations and the per-item answer list. The inner list downloads answer lines,
 * resets and then tallies per-item option counts keyed by each item's unique id, and finally
 * redraws the score panels. The summary in the answers field is written by a load callback and
 * read whenever the header is refreshed.
 */
package torsalor.noza.question.dialog;

import static torsalor.up.media.mix.MixItemView.PADDING_HORIZONTAL;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.manager.FeedbackManager;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Answer.AnswerRunnable;
import torsalor.noza.question.Answers;
import torsalor.noza.question.Answers.AnswersRunnable;
import torsalor.noza.question.FriendAnswer;
import torsalor.noza.question.GroupItem;
import torsalor.noza.question.GroupResult;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.GroupResultLayout;
import torsalor.noza.question.layout.GroupScoreLayout;
import torsalor.noza.question.layout.InputerOfComment;
import torsalor.noza.question.layout.QAnswer;
import torsalor.noza.question.layout.QComments;
import torsalor.noza.question.layout.QHeader;
import torsalor.noza.question.layout.QLabels;
import torsalor.noza.question.layout.QRecommend;
import torsalor.up.browser.WebWindow;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.Storage.StringListRunnable;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.IntegratedLayout;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.Splitter;
import torsalor.up.standard.layout.TextButton;

public class QuestionGroupDialog extends UpDialog {

	private final Question question;
	/**
	 * User whose answers are being looked at; null, or equal to the signed-in user's id, means the
	 * viewer is looking at their own view of the question.
	 */
	private final String userid;

	/**
	 * Items are parsed from the question body and give the list its rows; results may be null,
	 * which every use checks.
	 */
	private final ArrayList<GroupItem> items;
	private final ArrayList<GroupResult> results;

	private final QLabels labels;
	private final QRecommend recommend;
	private final QComments comments;
	private final LinearLayout scores;
	private final IntegratedLayout content;
	private final QHeader header;
	private final GroupAnswerList answerList;

	private final InputerOfComment commentInputer;

	/**
	 * Answer summary, null until the delayed load returns, so a settings change saved before that
	 * refreshes the header with null.
	 */
	private Answers answers = null;

	public QuestionGroupDialog(final NozaLayout upLayout, final String userid, final Question theQuestion, final Runnable onDismiss, final Runnable onRemove) {
		super(upLayout, false);

		question = theQuestion;
		this.userid = userid;

		items = GroupItem.parse(question.body);
		results = GroupResult.parse(question.body);

		frame.title.setEmojiText(question.getTitle());
		// The menu is rebuilt on each open: the question's owner gets answer, settings and (when
		// onRemove exists) delete, while anyone else gets complain.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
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
						final String url = question.getWebUrl(upLayout.user.id);
						WebWindow.open(upLayout, url);
					}
				}));
				// Owner test here ignores case, while the results footer further down uses plain
				// equals.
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
					// Delete dismisses this dialog before running onRemove, so the dismiss
					// listener fires first.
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
							new Prompt(context, context.getString(R.string.hint_addcomplain), null, "", new StringRunnable() {
								@Override
								public void run(final String input) {
									// The complaint text is prefixed with the question id in
									// square brackets so the feedback can be matched to this
									// question.
									FeedbackManager.addFeedback(upLayout, FeedbackManager.TYPE_COMPLAIN, "[" + question.id + "]" + input, null);
								}
							});
						}
					}));
				}
				// Passing the title bar height places the dropdown just below it.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(96));

		labels = new QLabels(upLayout);
		labels.setVisibility(View.GONE);
		recommend = new QRecommend(upLayout);
		recommend.setVisibility(View.GONE);
		// Tapping reply on a comment makes it the reply target; commentInputer is read when the
		// callback runs, by which time the constructor has assigned it.
		comments = new QComments(upLayout, question, new AnswerRunnable() {
			@Override
			public void run(Question q, Answer answer) {
				commentInputer.setReplyComment(answer);
			}
		});

		scores = new LinearLayout(context);
		scores.setBackgroundColor(Color.TRANSPARENT);
		scores.setOrientation(LinearLayout.VERTICAL);

		content = new IntegratedLayout(upLayout, Skin.BG, Noza.scale(25));
		content.setPadding(PADDING_HORIZONTAL, PADDING_HORIZONTAL, PADDING_HORIZONTAL, 0);

		header = new QHeader(context);
		header.setPadding(PADDING_HORIZONTAL, PADDING_HORIZONTAL, PADDING_HORIZONTAL, PADDING_HORIZONTAL);

		final Splitter spliter = new Splitter(context, R.string.question, Skin.COLOR_DARK);
		spliter.setPadding(PADDING_HORIZONTAL, 0, PADDING_HORIZONTAL, Noza.scale(12));

		final CnTextView descView = new CnTextView(context);
		descView.setBackgroundColor(Color.TRANSPARENT);
		descView.setTextColor(Skin.COLOR_DARK);
		descView.setTextSize(13);
		descView.setPadding(PADDING_HORIZONTAL, 0, PADDING_HORIZONTAL, Noza.scale(12));
		// Four cases: answered and own view shows hint3, answered and someone else's shows hint,
		// unanswered and own hides the text, unanswered and someone else's shows hint2.
		if (question.answered) {
			if (userid == null || userid.equals(upLayout.user.id)) {
				descView.setText(R.string.chemical_detail_hint3);
			} else {
				descView.setText(R.string.chemical_detail_hint);
			}
		} else {
			if (userid == null || userid.equals(upLayout.user.id)) {
				descView.setVisibility(View.GONE);
			} else {
				descView.setText(R.string.chemical_detail_hint2);
			}
		}

		// The label, and whether a confirm comes first, both depend on whether the question has
		// already been answered.
		final String answerLabel = context.getString(question.answered ? R.string.question_group_answer_again : R.string.question_group_answer_me);
		final TextButton answerAgain = new TextButton(context, answerLabel, 14, Skin.COLORFUL, Color.TRANSPARENT, Skin.BG_PRESSED, new Runnable() {
			@Override
			public void run() {
				// Both paths dismiss this dialog and open the pager, whose completion callback
				// opens a fresh dialog for the signed-in user with the same dismiss and remove
				// callbacks.
				if (question.answered) {
					final Runnable yesRunnable = new Runnable() {
						@Override
						public void run() {
							dismiss();
							new QuestionGroupPager(upLayout, question, new Runnable() {
								@Override
								public void run() {
									new QuestionGroupDialog(upLayout, upLayout.user.id, question, onDismiss, onRemove);
								}
							});
						}
					};
					final Runnable noRunnable = new Runnable() {
						@Override
						public void run() {}
					};
					Confirm.confirm(context, R.string.question_group_answer_again_cfm, yesRunnable, noRunnable);
				} else {
					dismiss();
					new QuestionGroupPager(upLayout, question, new Runnable() {
						@Override
						public void run() {
							new QuestionGroupDialog(upLayout, upLayout.user.id, question, onDismiss, onRemove);
						}
					});
				}
			}
		});
		answerAgain.setPadding(Noza.scale(15), Noza.scale(15), Noza.scale(15), Noza.scale(15));

		// Order of views here is the top-to-bottom order above the first item row.
		final LinearLayout headerView = new LinearLayout(upLayout.context);
		headerView.setBackgroundColor(Skin.BG);
		headerView.setOrientation(LinearLayout.VERTICAL);
		headerView.addView(scores, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.addView(answerAgain, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.addView(new Line(context));
		headerView.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.addView(spliter, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.addView(descView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final LinearLayout footerView = new LinearLayout(upLayout.context);
		footerView.setBackgroundColor(Skin.BG);
		footerView.setOrientation(LinearLayout.VERTICAL);
		// The results breakdown is added only for the question's owner and only when at least one
		// result was parsed.
		if ((results != null) && (results.size() > 0) && (upLayout.user.id.equals(question.userId))) {
			final GroupResultLayout resultView = new GroupResultLayout(context, results);
			footerView.addView(resultView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		footerView.addView(labels, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		footerView.addView(recommend, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		footerView.addView(comments, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The list is built with the finished header and footer because it attaches them in its
		// own constructor.
		answerList = new GroupAnswerList(headerView, footerView) {
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Once the first visible position is past index 1 the go-top button appears, and
				// choosing it scrolls back to position 0; near the top it is hidden again.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							answerList.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}

			@Override
			public boolean onInterceptTouchEvent(final MotionEvent event) {
				// A touch-down on the list while a reply target is set closes the keyboard and
				// drops the target; the event still goes on to the list.
				if ((event.getAction() == MotionEvent.ACTION_DOWN) && (commentInputer.replyComment != null)) {
					final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentInputer.edit.getWindowToken(), 0);
					commentInputer.clearReplyComment();
				}
				return super.onInterceptTouchEvent(event);
			}
		};
		frame.content.addView(answerList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// After a comment is posted the comment list reloads; the second callback shares the
		// question.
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
		frame.buttons.addView(commentInputer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The input bar stays hidden until the delayed load makes it visible.
		frame.buttons.setVisibility(View.GONE);
		MobclickAgent.onEvent(getContext(), "dialog_question_detail_group");

		// The header is first drawn with no summary; setAnswer redraws it once the summary
		// arrives.
		header.set(question, null);

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (onDismiss != null) {
					onDismiss.run();
				}
				// Garbage collection is requested after the caller's dismiss callback has run.
				System.gc();
			}
		});

		// A back or close action first closes an open emoji selector, so a second one is needed to
		// dismiss the dialog.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (commentInputer.isEmojiSelectorShowing()) {
					commentInputer.hideEmojiSelector();
				} else {
					dismiss();
				}
			}
		});

		// The handler is bound to the constructing thread's looper, so all loading starts 150 ms
		// after construction on that thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				content.set(question.body.title, question.body.content, question.body.pictures, question.body.links);
				recommend.retrieve(question);
				labels.retrieve(question);
				Answers.retrieve(upLayout, question, new AnswersRunnable() {
					@Override
					public void run(final Question question, final Answers answers) {
						QuestionGroupDialog.this.answers = answers;
						setAnswer();
					}
				});
				comments.load();
				frame.buttons.setVisibility(View.VISIBLE);
				answerList.retrieveAnswers();
			}
		}, 150);

	}

	private void setScore(final Answer myAnswer, final Answer userAnswer) {
		scores.removeAllViews();
		if ((results == null) || (results.size() == 0) || ((myAnswer == null) && (userAnswer == null))) {
			return;
		}
		if ((userAnswer != null) && ((myAnswer == null) || (!myAnswer.user_id.equals(userAnswer.user_id)))) {
			final GroupScoreLayout userScore = new GroupScoreLayout(upLayout, results, userAnswer);
			scores.addView(userScore);
		}
		if (myAnswer != null) {
			final GroupScoreLayout myScore = new GroupScoreLayout(upLayout, results, myAnswer);
			scores.addView(myScore);
		}
	}

	/**
	 * Does nothing until a summary with at least one answer exists. The work is posted to the UI
	 * thread because the load callback may arrive elsewhere. Example: maxAnswer 10 and answerTotal
	 * 10 marks the question finished locally, stamps the time, and redraws the header.
	 */
	private void setAnswer() {
		if ((answers == null) || (answers.answerTotal == 0)) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (answers.answerTotal >= question.maxAnswer) {
					question.finished = true;
					question.finishDate = Storage.getStandardTime();
				}
				header.set(question, answers);
			}
		});
	}
	
	/**
	 * List of group items whose rows show per-option answer counts, with pull-down refresh
	 * reloading them.
	 */
	private class GroupAnswerList extends PulldownRefreshListView {
		
		/**
		 * One tally per group item, keyed by unique id; this field hides the dialog's own answers
		 * field inside this class.
		 */
		private final HashMap<String, FriendAnswer> answers = new HashMap<String, FriendAnswer>();
		/**
		 * Latest valid answers by the signed-in user and by the viewed user, taken from the
		 * download and read by setScore.
		 */
		private Answer myAnswer = null;
		private Answer userAnswer = null;
		private final BaseAdapter adapter;
		
		public GroupAnswerList(final View header, final View footer) {
			super(context);
			
			// Seeds each item with nine zero counters indexed by option, a total of zero, and -1
			// meaning no selection; items sharing a unique id share one entry, the later one
			// replacing the earlier.
			for (int i=0;i<items.size();i++) {
				final GroupItem item = items.get(i);
				final FriendAnswer answer = new FriendAnswer();
				answer.qid = null;
				answer.cdomain = item.domain;
				answer.cid = item.contentId;
				answer.uid = item.userId;
				answer.answers = new ArrayList<Integer>();
				for (int j=0;j<9;j++) {
					answer.answers.add(0);
				}
				answer.answerTotal = 0;
				answer.myAnswer = -1;
				answer.friendAnswer = -1;
				answers.put(item.getUniqueId(), answer);
			}
			
			this.setBackgroundColor(Skin.BG);
			this.setCacheColorHint(Color.TRANSPARENT);
			this.setDividerHeight(0);
			this.setFadingEdgeLength(0);
			
			if (header != null) addHeaderView(header);
			if (footer != null) addFooterView(footer);
			
			adapter = new BaseAdapter() {				
				@Override
				public View getView(final int position, View convertView, final ViewGroup parent) {
					if (convertView == null) {
						convertView = new QAnswer(upLayout);
					}
					// Adapter positions count only item rows, because the list keeps the header
					// and footer outside this adapter, so position indexes items directly.
					final GroupItem item = items.get(position);
					((QAnswer) convertView).set(
						answers.get(item.getUniqueId()),
						item,
						userid == null || upLayout.user.id.equals(userid)
					);
					return convertView;
				}
				
				@Override
				public int getCount() {
					return items.size();
				}

				@Override
				public Object getItem(final int position) {
					// Item and id are both just the position; rows are read from items and the
					// tally map instead.
					return position;
				}

				@Override
				public long getItemId(final int position) {
					return position;
				}
			};
			this.setAdapter(adapter);
			
			// A pull-down repeats the same download used on first load.
			this.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					retrieveAnswers();
				}
			});
			
		}
		
		/**
		 * Resets counters in place instead of replacing map entries, so rows already bound keep
		 * the same objects; null items and items without an entry are skipped.
		 */
		private void clearAnswer() {
			for (int i=0;i<items.size();i++) {
				final GroupItem item = items.get(i);
				if (item == null) continue;
				final FriendAnswer answer = answers.get(item.getUniqueId());
				if (answer == null) continue;
				answer.answers = new ArrayList<Integer>();
				for (int j=0;j<9;j++) {
					answer.answers.add(0);
				}
				answer.answerTotal = 0;
				answer.myAnswer = -1;
				answer.friendAnswer = -1;
			}
		}
		
		/**
		 * The first callback handles failure by stopping the progress and refresh indicators and
		 * toasting the message. On success the tallies are cleared before the lines are added,
		 * otherwise a refresh would count every answer twice; then the rows and score panels are
		 * redrawn.
		 */
		public void retrieveAnswers(){
			final String url = "http://a.server.example/answers.php?" + upLayout.user.getUrlArgu() + "&qid=" + question.id;
			upLayout.getLines(url, new StringRunnable(){
				@Override
				public void run(final String rtn) {
					Progress.hide(context);
					GroupAnswerList.this.hideRefresh();
					Alert.toast(upLayout.context, rtn);
				}
			}, new StringListRunnable(){
				@Override
				public void run(final ArrayList<String> lines) {
					clearAnswer();
					for(int i=0;i<lines.size();i++){
						final Answer item = new Answer(lines.get(i));
						addAnswer(item);
					}
					GroupAnswerList.this.hideRefresh();
					Progress.hide(context);
					adapter.notifyDataSetChanged();
					setScore(myAnswer, userAnswer);
				}
			});
		}
		
		/**
		 * Answers without an id, with a zero item total, or with a blank selection are dropped
		 * before they can affect anything. A null userid never matches, so userAnswer stays unset
		 * in that case.
		 */
		private void addAnswer(final Answer item) {
			if ((item == null) || (item.id == null) || (item.item_total == 0) || (item.item_selection == null) || (item.item_selection.trim().length() == 0)) return;
			if (item.user_id.equals(upLayout.user.id)) {
				myAnswer = item;
			}
			if (item.user_id.equals(userid)) {
				userAnswer = item;
			}
			// Selections come as "[unit][unit]...", one unit per group item
			String str = item.item_selection.trim();
			// Both bracket characters must be present; the parse below then strips the first and
			// last characters and splits on "][". Example: "[a][b]" becomes "a][b]", then "a][b",
			// then the units "a" and "b".
			if (!str.contains("[") || !str.contains("]")) return;
			str = str.substring(1);
			final String[] units = str.substring(0, str.length() - 1).split("\\]\\[");
			for (int i=0;i<units.length;i++) {
				final GroupItem groupItem = new GroupItem(units[i]);
				// Units without a domain or content id, or with a negative option, are skipped.
				if ((groupItem.domain == null) || (groupItem.contentId == null) || (groupItem.option < 0)) continue;
				final int selection = groupItem.option;
				// Units naming an item that is not in this group find no entry and are ignored.
				final FriendAnswer answer = answers.get(groupItem.getUniqueId());
				if (answer != null) {
					answer.answerTotal ++;
					// The count at the option index is raised by one by removing and re-inserting
					// it; example: counts [0, 2, 0, ...] with option 1 become [0, 3, 0, ...].
					int current = answer.answers.get(selection);
					current ++;
					answer.answers.remove(selection);
					answer.answers.add(selection, new Integer(current));
					if (upLayout.user.id.equals(item.user_id)) {
						answer.myAnswer = selection;
					}
					// The friend's choice is recorded only when looking at someone else's answers
					// and this answer is theirs.
					if (userid != null && !upLayout.user.id.equals(userid) && userid.equals(item.user_id)) {
						answer.friendAnswer = selection;
					}
				}
			}
		}
		
	}
	
}
