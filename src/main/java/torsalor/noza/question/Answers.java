/*
 * Holds vote tallies for one question: a total, per-option counts and per-sex counts, parsed from
 * a key=value reply. addAnswer updates the tallies locally, and they are turned into percentage
 * labels and pie-chart slices. retrieve fetches the tallies for a question and hands the parsed
 * object to a callback. The pie builders and getAppendString read the lists the constructor fills,
 * so they need a successfully parsed map.
 */
package torsalor.noza.question;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.layout.InputerOfOption;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.CartoonView;
import torsalor.up.standard.layout.PieGenerator;

public class Answers {

	public int answerTotal = 0;
	public ArrayList<Integer> answers = null;
	public ArrayList<Integer> sexes = null;
	
	/**
	 * The lists get fixed lengths, Question.MAX_OPTIONS and 8, and a missing a_i or s_i key is
	 * stored as 0. List positions therefore match option and sex numbers.
	 */
	public Answers(String strMap) {
		final HashMap<String, String> map = Utilities.string2map(strMap, ";", "=", true);
		if (map == null) return;
		try {
			answerTotal = Utilities.getInt(map.get("a_total"), 0);
			
			answers = new ArrayList<Integer>();
			for (int i = 0; i < Question.MAX_OPTIONS; i++) {
				if (map.containsKey("a_" + i)) {
					answers.add(Utilities.getInt(map.get("a_" + i), 0));
				} else {
					answers.add(new Integer(0));
				}
			}
			
			sexes = new ArrayList<Integer>();
			for (int i = 0; i < 8; i++) {
				if (map.containsKey("s_" + i)) {
					sexes.add(Utilities.getInt(map.get("s_" + i), 0));
				} else {
					sexes.add(new Integer(0));
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * The total always grows, but an option index beyond the list is not counted. remove(int)
	 * removes by index, so removing and then adding at the same position replaces the count.
	 * Example: answers [2,5] with option 1 becomes [2,6].
	 */
	public void addAnswer(int sex, int option) {
		answerTotal++;
		if (answers != null && answers.size() > option) {
			int count = answers.get(option);
			count++;
			answers.remove(option);
			answers.add(option, count);
		}
		if (sexes != null) {
			int count = sexes.get(sex);
			count++;
			sexes.remove(sex);
			sexes.add(sex, count);
		}
	}
	
	public String getAppendString(Context context, int index) {
		String append = "(";
		append += answers.get(index) + context.getString(R.string.ticket);
		if (answerTotal > 0) {
			append += ", ";
			// Percent with two decimals: 1 vote of 3 gives 10000/3 = 3333.33, which rounds to
			// 3333, and 3333/100 gives 33.33%.
			append += (Math.round((float)(answers.get(index) * 10000) / answerTotal) / 100.0F) + "%";
		}
		append += ")";
		return append;
	}
	
	// Static
	public static final int[] OPTION_COLORS = new int[] {
		Color.parseColor("#B40C03"),
		Color.parseColor("#056DAB"),
		Color.parseColor("#FB8C31"),
		Color.parseColor("#06911F"),
		Color.parseColor("#E93501"),
		Color.parseColor("#049785"),
		Color.parseColor("#B18205"),
		Color.parseColor("#B00682"),
		Color.parseColor("#7D05B1"),
	};
	public static final int[] SEX_COLORS = new int[] {
		Color.parseColor("#33D7FF"),
		Color.parseColor("#F9AC99"),
		Color.parseColor("#00B0DD"),
		Color.parseColor("#F47555"),
		Color.parseColor("#008BAE"),
		Color.parseColor("#E9390E"),
		Color.parseColor("#00556A"),
		Color.parseColor("#AB290A"),
	};
	/**
	 * Sex slices are drawn with even indexes first, then odd ones.
	 */
	private static final int[] SEX_ORDER = new int[] {0, 2, 4, 6, 1, 3, 5, 7};
	
	/**
	 * Options with zero votes are skipped. Each slice's rate is its count over answerTotal, and
	 * the icon bitmap is decoded only when the getter is called.
	 */
	public ArrayList<PieGenerator.PieItem> getOptionPieItems(final Context context) {
		final ArrayList<PieGenerator.PieItem> pieItems = new ArrayList<PieGenerator.PieItem>();
		for (int i = 0; i < answers.size(); i++) {
			if (answers.get(i) != 0) {
				final PieGenerator.PieItem pieItem = new PieGenerator.PieItem();
				pieItem.rate = (float)answers.get(i) / answerTotal;
				pieItem.color = OPTION_COLORS[i];
				final int index = i;
				pieItem.bitmapGetter = new CartoonView.BitmapGetter() {
					@Override
					public Bitmap get() {
						return BitmapFactory.decodeResource(context.getResources(), InputerOfOption.getIndexDrawable(index));
					}
				};
				pieItems.add(pieItem);
			}
		}
		return pieItems;
	}
	
	public ArrayList<PieGenerator.PieItem> getSexPieItems(final Context context) {
		final ArrayList<PieGenerator.PieItem> pieItems = new ArrayList<PieGenerator.PieItem>();
		for (int i = 0; i < SEX_ORDER.length; i++) {
			final int sexIndex = SEX_ORDER[i];
			if (sexes.get(sexIndex) != 0) {
				final PieGenerator.PieItem pieItem = new PieGenerator.PieItem();
				pieItem.rate = (float)sexes.get(sexIndex) / answerTotal;
				pieItem.color = SEX_COLORS[sexIndex];
				pieItem.bitmapGetter = new CartoonView.BitmapGetter() {
					@Override
					public Bitmap get() {
						return PieGenerator.getSexBitmap(context, sexIndex);
					}
				};
				pieItems.add(pieItem);
			}
		}
		return pieItems;
	}
	
	/**
	 * No request is made when the callback is null; only the second callback passed to getResult
	 * parses the reply.
	 */
	public static void retrieve(final NozaLayout upLayout, final Question question, final AnswersRunnable onAnswersReady) {
		if (onAnswersReady == null) return;
		String url = "https://a.quizhost.example/rate.php?mode=sync";
		url += "&qid=" + question.id;
		url += "&" + upLayout.user.getUrlArgu();
		upLayout.getResult(url, new Storage.StringRunnable() {
			public void run(final String rtn) {
			}
		}, new Storage.StringRunnable() {
			public void run(final String rtn) {
				Answers answers = new Answers(rtn);
				onAnswersReady.run(question, answers);
			}
		});
	}
	
	public static abstract class AnswersRunnable {
		public abstract void run(Question question, Answers answers);
		public AnswersRunnable(){}
	}

}
