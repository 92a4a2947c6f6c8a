/*
 * Builds a white bordered card that lists every score band of a question group. The card shows a
 * bold title, then one spacer and one ResultItemLayout for each GroupResult, in list order.
 * ResultItemLayout is public and static so other layouts can show a single band; GroupScoreLayout
 * reuses it for the bands that match an answer. Each item shows the band's range and its
 * description.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.question.GroupResult;
import torsalor.up.standard.Skin;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.TextViewBorderLeft;

public class GroupResultLayout extends FrameLayout {
	public GroupResultLayout(Context context, ArrayList<GroupResult> results) {
		super(context);
		
		// Top, left and right use the shared item padding, but the bottom stays at zero; the
		// Skin.BG background shows around the white card.
		setPadding(TextViewBorderLeft.itemPadding, TextViewBorderLeft.itemPadding, TextViewBorderLeft.itemPadding, 0);
		setBackgroundColor(Skin.BG);
		
		final int padding = Noza.scale(10);
		
		Border resultLayout = new Border(context, Skin.LINE);
		resultLayout.setBackgroundColor(Color.WHITE);
		resultLayout.setOrientation(LinearLayout.VERTICAL);
		resultLayout.setPadding(padding, padding, padding, padding);
		
		CnTextView title = new CnTextView(context);
		title.setTextSize(15);
		title.setTextColor(Skin.COLOR);
		title.setBold(true);
		title.setPadding(padding, Noza.scale(5), 0, 0);
		title.setText(R.string.question_group_setresult);
		resultLayout.addView(title);
		
		// An empty list leaves only the title. Each spacer comes before its item, so the first
		// band is also set apart from the title.
		for (int i=0; i<results.size(); i++) {
			resultLayout.addView(new Blank(context, padding));
			resultLayout.addView(new ResultItemLayout(context, results.get(i)));
		}
		
		this.addView(resultLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * One band: the score range on top, then a spacer, a divider line, another spacer and the
	 * description, stacked vertically on the light background.
	 */
	public static class ResultItemLayout extends LinearLayout {
		private final CnTextView resultScore;
		private final CnTextView resultDesc;
		
		public ResultItemLayout(Context context, GroupResult result) {
			super(context);
			
			this.setBackgroundColor(Skin.BG_LIGHT);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setPadding(Noza.scale(15), Noza.scale(15), Noza.scale(15), Noza.scale(15));
			
			// The unit string goes after both bounds. For example, from=0 and to=10 render as 0,
			// unit, "--", 10, unit.
			final String fen = context.getString(R.string.minute_short);
			
			resultScore = new CnTextView(context);
			resultScore.setBackgroundColor(Color.TRANSPARENT);
			resultScore.setTextColor(Skin.COLOR_DARK);
			resultScore.setTextSize(13);
			resultScore.setText(result.from + fen + "--" + result.to + fen);
			
			resultDesc = new CnTextView(context);
			resultDesc.setBackgroundColor(Color.TRANSPARENT);
			resultDesc.setTextColor(Skin.COLOR);
			resultDesc.setTextSize(13);
			// Unlike the range line, the description goes through setEmojiText rather than
			// setText.
			resultDesc.setEmojiText(result.desc);
			
			this.addView(resultScore, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.addView(new Blank(context, Noza.scale(10)));
			this.addView(new Line(context));
			this.addView(new Blank(context, Noza.scale(10)));
			this.addView(resultDesc, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
