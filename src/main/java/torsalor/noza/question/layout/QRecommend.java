/*
 * Fetches the questions recommended alongside a given question and lists them as tappable rows
 * under a "more" splitter. retrieve builds a query from the user's URL arguments and the current
 * question id and hands it to upLayout.getLines. The line-list callback parses each line into a
 * Question and keeps those with an id. If any remain, it appends the splitter, a spacer and one
 * QRecommendView per question, then makes this view visible. Each row shows a waiting title until
 * its question body loads, and opens the question dialog when tapped.
 */
package torsalor.noza.question.layout;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Question;
import torsalor.noza.question.dialog.QuestionDialog;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Splitter;

public class QRecommend extends LinearLayout {

	private final NozaLayout upLayout;

	public QRecommend(NozaLayout layout) {
		super(layout.context);
		upLayout = layout;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		// The sides get 15 scaled units of padding and the bottom gets 30; the view holds no
		// children until retrieve adds them.
		this.setPadding(Noza.scale(15), 0, Noza.scale(15), Noza.scale(30));
	}

	/**
	 * Each call only appends views and never removes any, so two calls on the same instance stack
	 * two splitters and two sets of rows.
	 */
	public void retrieve(Question current) {
		String url = "http://q.app.example/question_recommend.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&current=" + current.id;
		// The first callback ignores its string; only the line-list callback below builds the
		// view.
		upLayout.getLines(url + "", new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				ArrayList<Question> recommends = new ArrayList<Question>();
				for (int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					Question question = new Question(upLayout, line);
					// A line whose parsed Question has a null id is skipped rather than shown as
					// an empty row.
					if (question.id != null) recommends.add(question);
				}

				// With no usable recommendation, nothing is added and visibility is left
				// unchanged, so a view that starts hidden stays hidden.
				if (recommends.size() == 0) return;

				QRecommend.this.addView(new Splitter(upLayout.context, R.string.more, Color.GRAY), new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				QRecommend.this.addView(new Blank(upLayout.context, Noza.scale(10)));

				for (int i = 0; i < recommends.size(); i++) {
					QRecommend.this.addView(new QRecommendView(recommends.get(i)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					        LinearLayout.LayoutParams.WRAP_CONTENT));
				}

				// Visibility is turned on only here, after at least one row has been added.
				QRecommend.this.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Inner, not static, because it reads the enclosing upLayout for its context and for the
	 * dialog it opens.
	 */
	public class QRecommendView extends LinearLayout {
		private final ImageView icon;
		private final CnTextView title;

		public QRecommendView(final Question question) {
			super(upLayout.context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(10), Noza.scale(5));
			icon = new ImageView(upLayout.context);
			icon.setImageResource(R.drawable.go_forward);
			title = new CnTextView(upLayout.context);
			title.setPadding(Noza.scale(5), 0, 0, 0);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(13);
			title.setTextColor(Skin.COLOR_DARK);
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setText(R.string.waiting);

			this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(24), Noza.scale(24)));
			this.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			this.setClickable(true);
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					// The dialog gets a reference string made of "question:" and the id, not the
					// Question object itself.
					QuestionDialog.open(upLayout, "question:" + question.id);
				}
			}, null).setBg(Color.TRANSPARENT, Color.LTGRAY));

			// The title keeps the waiting text until this callback runs. A title that is non-blank
			// after trimming wins; otherwise the trimmed content summary is shown.
			question.loadBody(new Runnable() {
				@Override
				public void run() {
					if (question.body.title != null && question.body.title.trim().length() > 0) {
						title.setText(question.body.title.trim());
					} else {
						title.setText(question.body.contentSummary.trim());
					}
				}
			});
		}
	}

}
