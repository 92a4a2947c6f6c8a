/*
 * Shows a question group as a row of pages in a sliding ViewAnimator. Page 0 renders the group's
 * own body, and each parsed GroupItem gets a page whose body loads only when that page is reached.
 * Answering a page records the selection on its item and slides to the next page. The last answer
 * calls finish, which adds up the item scores and submits one answer for the whole group. The
 * views list and the animator's children share indices, so views.get(i) is the page shown by
 * setDisplayedChild(i).
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.question.Answer;
import torsalor.noza.question.GroupItem;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.layout.QPagerView;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.CnTextView;

public class QuestionGroupPager extends UpDialog {
	
	private final Question question;
	private final ArrayList<GroupItem> items;
	/**
	 * Index 0 holds the mother page, and index i above 0 holds the page for items.get(i - 1), so
	 * the list is one longer than items.
	 */
	private final ArrayList<QPagerView> views = new ArrayList<QPagerView>();
	private final CnTextView indexView;
	private final ViewAnimator animator;
	
	public QuestionGroupPager(NozaLayout upLayout, Question question, final Runnable onDismiss) {
		super(upLayout, false);
		frame.title.setText(question.getTitle());
		this.question = question;
		items = GroupItem.parse(question.body);
		
		indexView = new CnTextView(context);
		indexView.setTextColor(Skin.TITLE_COLOR);
		indexView.setTextSize(20);
		indexView.setBold(true);
		indexView.setPadding(Noza.scale(25), 0, Noza.scale(25), 0);
		frame.titleLayout.addView(indexView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		animator = new ViewAnimator(context);
		animator.setBackgroundColor(Color.TRANSPARENT);
		// The outgoing page slides a full parent width to the left while the incoming page enters
		// from the right edge, each over 250 ms with no repeat.
		Animation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		out.setDuration(250);
		out.setRepeatCount(0);
		Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		in.setDuration(250);
		in.setRepeatCount(0);
		animator.setOutAnimation(out);
		animator.setInAnimation(in);
		frame.content.addView(animator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		MobclickAgent.onEvent(getContext(), "dialog_question_detail_group");
		// Emptying views here also tells any body load still pending in showLayout to stop,
		// through its isEmpty check.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				for (int i = 0; i < views.size(); i++) {
					QPagerView view = views.get(i);
					view.destroy();
				}
				views.clear();
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});
		loadLayout();
	}
	
	private void loadLayout() {
		QPagerView motherView = new QPagerView(upLayout);
		motherView.set(question.body, null, new Storage.IntRunnable() {
			@Override
			public void run(int value) {
				// A size above 1 means at least one item page exists; with no items only the
				// mother page is present, so the dialog alerts and closes.
				if (views.size() > 1) showLayout(1);
				else {
					Alert.alert(upLayout.context, "Null items in question group.");
					dismiss();
				}
			}
		});
		views.add(motherView);
		animator.addView(motherView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < items.size(); i++) {
			QPagerView view = new QPagerView(upLayout);
			views.add(view);
			animator.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		showLayout(0);
	}
	
	/**
	 * Checks items in order and stops with a toast at the first one whose option is negative. For
	 * example, an unset third item shows "Question No. 3 not answered." and nothing is submitted.
	 */
	private void finish() {
		String itemSelection = "";
		int score = 0;
		for (int i = 0; i < items.size(); i++) {
			GroupItem item = items.get(i);
			if (item.option < 0) {
				Alert.toast(context, "Question No. " + (i + 1) + " not answered.");
				return;
			}
			itemSelection = itemSelection + item.toString();
			// An option with no entry in scores adds nothing to the total.
			if (item.scores.containsKey(item.option)) score = score + item.scores.get(item.option);
		}
		Answer.submit(upLayout, question, 99, "", items.size(), itemSelection, score, new Storage.IntRunnable() {
			@Override
			public void run(int rtn) {
				question.answered = true;
				dismiss();
			}
		}, new Answer.AnswerRunnable() {
			@Override
			public void run(Question question, Answer answer) { }
		}, true, true);
	}
	
	private void showLayout(final int index) {
		animator.setDisplayedChild(index);
		if (index == 0) indexView.setVisibility(View.INVISIBLE);
		else {
			// For example, the second item of five shows "2/5".
			indexView.setText(index + "/" + items.size());
			indexView.setVisibility(View.VISIBLE);
			final GroupItem item = items.get(index - 1);
			frame.titleLayout.progress.setVisibility(View.VISIBLE);
			// The body request starts 300 ms after the page switch.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					QuestionBody.load(upLayout, item.domain, item.contentId, new QuestionBody.BodyRunnable() {
						@Override
						public void run(QuestionBody body) {
							// Returns if the dialog was dismissed while the body was loading.
							if (views.isEmpty()) return;
							QPagerView view = views.get(index);
							view.set(body, null, new Storage.IntRunnable() {
								@Override
								public void run(int selection) {
									item.option = selection;
									// The last page has index items.size(), so answering it
									// submits instead of advancing.
									if (index < views.size() - 1) showLayout(index + 1);
									else finish();
								}
							});
							frame.titleLayout.progress.setVisibility(View.GONE);
							// The previous page is freed only after the new one is filled; index
							// is at least 1 here, so loading the first item frees the mother page.
							QPagerView lastView = views.get(index - 1);
							lastView.destroy();
							lastView.removeAllViews();
						}
					});
				}
			}, 300);
		}
	}
	
}
