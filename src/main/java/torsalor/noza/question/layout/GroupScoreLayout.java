/*
 * Shows one answer's score and the result bands that contain it. The constructor returns early
 * when there are no results or no answer, which leaves an empty frame with no background or
 * padding. Otherwise a bordered card holds a ScoreLayout header and then a ResultItemLayout for
 * every band whose range holds the score. ScoreLayout is a non-static inner class that reads the
 * outer context and upLayout fields.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.GroupResult;
import torsalor.up.standard.Skin;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.TextViewBorderLeft;

public class GroupScoreLayout extends FrameLayout {
	/**
	 * These fields are kept so the inner ScoreLayout can reach them.
	 */
	final NozaLayout upLayout;
	final Context context;
	
	public GroupScoreLayout(NozaLayout upLayout, ArrayList<GroupResult> results, Answer myAnswer) {
		super(upLayout.context);
		
		this.upLayout = upLayout;
		this.context = upLayout.context;
		
		if (results == null || results.size() == 0) return;
		if (myAnswer == null) return;
		
		this.setBackgroundColor(Skin.BG);
		this.setPadding(TextViewBorderLeft.itemPadding, TextViewBorderLeft.itemPadding, TextViewBorderLeft.itemPadding, 0);
		
		Border scoreLayout = new Border(context, Skin.LINE);
		scoreLayout.setOrientation(LinearLayout.VERTICAL);
		scoreLayout.setBackgroundColor(Color.WHITE);
		scoreLayout.setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
		
		ScoreLayout sl = new ScoreLayout(myAnswer);
		scoreLayout.addView(sl);
		
		for (int i=0; i<results.size(); i++) {
			GroupResult result = results.get(i);
			// Both bounds are inclusive, and every matching band is added. A score of 10 shows
			// both 0–10 and 10–20. A score outside all bands shows only the header.
			if (myAnswer.score >= result.from && myAnswer.score <= result.to) {
				GroupResultLayout.ResultItemLayout rl = new GroupResultLayout.ResultItemLayout(context, result);
				scoreLayout.addView(new Blank(context, Noza.scale(10)));
				scoreLayout.addView(rl);
			}
		}
		
		this.addView(scoreLayout);
	}
	
	private class ScoreLayout extends LinearLayout {
		private final CnTextView answerName;
		private final CnTextView answerScore;
		
		public ScoreLayout(Answer score) {
			super(context);
			
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			// BOTTOM gravity lines up the bottom edges of the 15-size label and the 30-size score.
			this.setGravity(Gravity.BOTTOM);
			this.setPadding(Noza.scale(10), Noza.scale(5), 0, 0);
			
			answerName = new CnTextView(context);
			answerName.setBackgroundColor(Color.TRANSPARENT);
			answerName.setTextColor(Skin.COLOR);
			answerName.setTextSize(15);
			answerName.setBold(true);
			// The "my" label is chosen only when user_id equals the current user's id exactly,
			// including case. Otherwise the "ta" label is used.
			answerName.setText(score.user_id.equals(upLayout.user.id) ? R.string.question_group_score_my : R.string.question_group_score_ta);

			answerScore = new CnTextView(context);
			answerScore.setBackgroundColor(Color.TRANSPARENT);
			answerScore.setPadding(Noza.scale(10), 0, 0, 0);
			answerScore.setTextColor(Color.RED);
			answerScore.setTextSize(30);
			answerScore.setBold(true);
			// Concatenating with an empty string turns the int score into a String instead of
			// passing an int to setText.
			answerScore.setText("" + score.score);
			
			this.addView(answerName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			this.addView(answerScore, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
