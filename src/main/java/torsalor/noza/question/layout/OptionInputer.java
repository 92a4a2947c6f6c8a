/*
 * Edits the answer options of a question as rows, each holding a letter icon, a text field and a
 * remove button. It starts with two rows prefilled from string resources. The add button appends
 * rows up to Question.MAX_OPTIONS. Every add or remove calls refreshIndex, so each row's icon and
 * remove button follow its current position, and the first two positions can never be removed.
 * getOptions then validates the rows and collects their texts in order.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.question.Question;
import torsalor.up.standard.Alert;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.ImageFrameButton;
import torsalor.up.standard.layout.LineInput;

public class OptionInputer extends FrameLayout {
	
	private final Context context;
	/**
	 * container holds only OptionInputLine rows, which getOptions and refreshIndex rely on when
	 * casting each child. layout wraps container with padding and the add button.
	 */
	public final LinearLayout container, layout;
	
	public OptionInputer(NozaLayout upLayout) {
		super(upLayout.context);
		context = upLayout.context;
		
		container = new LinearLayout(context);
		container.setBackgroundColor(Color.TRANSPARENT);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.LEFT);
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		container.addView(new OptionInputLine(context, null).setText(R.string.hint_optionsupportme), params);
		container.addView(new OptionInputLine(context, null).setText(R.string.hint_optionbeatme), params);
		
		layout = new LinearLayout(context);
		final int padding = Noza.scale(18);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(Skin.BG);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(container, params);
		layout.addView(new Blank(context, Noza.scale(10)));
		layout.addView(new ImageButton(getContext(), R.drawable.chat_attachment, new Runnable() {
			@Override
			public void run() {
				final int count = container.getChildCount();
				// The count is checked before adding, so the container never goes past MAX_OPTIONS
				// rows. Removing a row renumbers the rows below it.
				if (count >= Question.MAX_OPTIONS) {
					Alert.alert(context, R.string.hint_maxoptions);
					return;
				}
				container.addView(new OptionInputLine(context, new OnRemoveOption() {
					@Override public void run(OptionInputLine view) {
						container.removeView(view);
						refreshIndex();
					}
				}), params);
				refreshIndex();
			}
		}), new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
		addView(layout, params);
		refreshIndex();
	}
	
	/**
	 * Returns the trimmed texts in row order, or shows an alert and returns null at the first
	 * empty row or the first case-insensitive duplicate. Because every earlier row was added, j in
	 * rtn equals that row's position. For example, with "Yes", "no", "YES", row 2 matches j=0, so
	 * the alert names C and A and null is returned.
	 */
	public ArrayList<String> getOptions() {
		ArrayList<String> rtn = new ArrayList<String>();
		final int count = container.getChildCount();
		for (int i = 0; i < count; i ++) {
			final OptionInputLine line = (OptionInputLine)container.getChildAt(i);
			final String text = line.edit.getText().toString().trim();
			if (text.length() == 0) {
				Alert.alert(context, context.getString(R.string.hint_optionsisnull).replace("{n}", getOptionsIndex(i)));
				rtn = null;
				break;
			} else {
				for (int j = 0; j < rtn.size(); j ++) {
					if (text.equalsIgnoreCase(rtn.get(j))) {
						rtn = null;
						Alert.alert(context, context.getString(R.string.hint_optionsisduplicate).replace("{n}", getOptionsIndex(i)).replace("{m}", getOptionsIndex(j)));
						return rtn;
					}
				}
				rtn.add(text);
			}
		}
		return rtn;
	}
	private void refreshIndex() {
		final int count = container.getChildCount();
		for (int i = 0; i < count; i ++) {
			final OptionInputLine line = (OptionInputLine)container.getChildAt(i);
			line.setIndex(i);
		}
	}
	
	/**
	 * Positions 0 through 8 map to letter icons, and any other position falls back to the default
	 * drawable.
	 */
	public static int getIndexDrawable(int index) {
		int drawable = R.drawable.comment_them;
		switch (index) {
			case 0:
				drawable = R.drawable.index_a;
				break;
			case 1:
				drawable = R.drawable.index_b;
				break;
			case 2:
				drawable = R.drawable.index_c;
				break;
			case 3:
				drawable = R.drawable.index_d;
				break;
			case 4:
				drawable = R.drawable.index_e;
				break;
			case 5:
				drawable = R.drawable.index_f;
				break;
			case 6:
				drawable = R.drawable.index_g;
				break;
			case 7:
				drawable = R.drawable.index_h;
				break;
			case 8:
				drawable = R.drawable.index_i;
				break;
		}
		return drawable;
	}
	/**
	 * Positions 0 through 7 map to the letters A through H. Any other position yields "Unknown",
	 * which is the text used in the alerts from getOptions.
	 */
	public static String getOptionsIndex(int index) {
		String rtn = "Unknown";
		switch (index) {
			case 0:
				rtn = "A";
				break;
			case 1:
				rtn = "B";
				break;
			case 2:
				rtn = "C";
				break;
			case 3:
				rtn = "D";
				break;
			case 4:
				rtn = "E";
				break;
			case 5:
				rtn = "F";
				break;
			case 6:
				rtn = "G";
				break;
			case 7:
				rtn = "H";
				break;
		}
		return rtn;
	}
	
	/**
	 * Called by a row's remove button with that row, so the owner can detach it and renumber the
	 * rest.
	 */
	public static abstract class OnRemoveOption {
		public abstract void run(OptionInputLine view);
	}
	public static class OptionInputLine extends LinearLayout {
		public final LineInput edit;
		private final ImageView indexIcon;
		private final ImageFrameButton remove;
		private int index = 0;
		/**
		 * The two initial rows are built with a null onRemove, so their remove button does nothing
		 * even when clicked.
		 */
		public OptionInputLine(Context context, final OnRemoveOption onRemove) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.BOTTOM);
			final int padding = Noza.scale(5);
			this.setPadding(padding, padding, padding, padding);
			
			indexIcon = new ImageView(context);
			remove = new ImageFrameButton(context, R.drawable.web_delete, new Runnable() {
				@Override
				public void run() {
					if (onRemove != null) onRemove.run(OptionInputLine.this);
				}
			});
			remove.pressedColor = Skin.COLOR_DARK;
			remove.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
			
			edit = new LineInput(context);
			edit.setHintTextColor(Skin.COLOR_DARK);
			edit.setHint(R.string.hint_optioninput);
			
			this.addView(indexIcon, new LinearLayout.LayoutParams(Noza.scale(42), Noza.scale(42)));
			this.addView(new Blank(context, Noza.scale(10), 10, LinearLayout.HORIZONTAL));
			this.addView(edit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
			this.addView(remove, new LinearLayout.LayoutParams(Noza.scale(42), Noza.scale(42)));
		}
		public OptionInputLine setText(int text) {
			edit.setText(text);
			return this;
		}
		/**
		 * The first two positions hide the remove button with INVISIBLE rather than GONE. The
		 * button keeps its slot, so every row's text field ends at the same place.
		 */
		public OptionInputLine setIndex(int i) {
			index = i;
			if (index == 0 || index == 1) {
				remove.setVisibility(View.INVISIBLE);
			} else {
				remove.setVisibility(View.VISIBLE);
			}
			indexIcon.setImageResource(OptionInputer.getIndexDrawable(index));
			return this;
		}
	}
}
