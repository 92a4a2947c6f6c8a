/*
 * Builds an editor for a question's answer options: a column of text rows, each with a letter icon
 * and a delete button, plus a button that appends rows. Rows come from a preloaded list or from
 * three default texts, and only rows after the first two get a removal callback. Every add or
 * remove goes through refreshIndex, which renumbers all rows so their letter icon and
 * delete-button visibility follow their current position. getOptions reads the rows back in order
 * and checks each before returning them.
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
import torsalor.noza.question.Question;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.ImageFrameButton;
import torsalor.up.standard.layout.Inputer;

public class InputerOfOption extends FrameLayout {
	
	private final Context context;
	public final LinearLayout layout;
	
	/**
	 * Holds only OptionInputLine rows; getOptions and refreshIndex cast every child to that type.
	 */
	public final LinearLayout container;
	
	public InputerOfOption(NozaLayout upLayout, ArrayList<String> preload) {
		super(upLayout.context);
		this.context = upLayout.context;
		
		container = new LinearLayout(context);
		container.setBackgroundColor(Color.TRANSPARENT);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.LEFT);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// A preload with fewer than two entries is ignored, so a list holding a single option
		// still yields the three default rows, because the first two rows read positions 0 and 1.
		if (preload == null || preload.size() <= 1) {
			container.addView(new OptionInputLine(context, null).setText(R.string.hint_optionsupportme), params);
			container.addView(new OptionInputLine(context, null).setText(R.string.hint_optionbeatme), params);
			// Only this third default row is removable; its callback drops the row and renumbers
			// the rest.
			container.addView(new OptionInputLine(context, new OnRemoveOption() {
				@Override
				public void run(OptionInputLine selected) {
					container.removeView(selected);
					refreshIndex();
				}
			}).setText(R.string.hint_optiontellme), params);
		} else {
			container.addView(new OptionInputLine(context, null).setText(preload.get(0)), params);
			container.addView(new OptionInputLine(context, null).setText(preload.get(1)), params);
			if (preload.size() > 2) {
				// Every entry from position 2 on gets a removable row: five entries yield rows A
				// to E with working delete buttons on C, D and E.
				for (int i = 2; i < preload.size(); i++) {
					container.addView(new OptionInputLine(context, new OnRemoveOption() {
						@Override
						public void run(OptionInputLine selected) {
							container.removeView(selected);
							refreshIndex();
						}
					}).setText(preload.get(i)), params);
				}
			}
		}
		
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
				// The cap counts current rows, so at MAX_OPTIONS a press only shows an alert;
				// otherwise a removable row is appended and renumbered.
				if (count >= Question.MAX_OPTIONS) {
					Alert.alert(context, R.string.hint_maxoptions);
				} else {
					container.addView(new OptionInputLine(context, new OnRemoveOption() {
						@Override
						public void run(OptionInputLine selected) {
							container.removeView(selected);
							refreshIndex();
						}
					}).setText(R.string.hint_optiontellme), params);
					refreshIndex();
				}
			}
		}), new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
		
		addView(layout, params);
		
		// Rows start with no letter icon and a visible delete button until setIndex runs on them.
		refreshIndex();
	}
	
	public int getOptionSize(){
		return container.getChildCount();
	}
	
	/**
	 * Returns trimmed texts in display order, or null after alerting about the first blank row or
	 * the first row equal, ignoring case, to an earlier one; rows "Yes", "no", " YES " fail at the
	 * third, reported as C duplicating A.
	 */
	public ArrayList<String> getOptions() {
		ArrayList<String> rtn = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			final OptionInputLine line = (OptionInputLine) container.getChildAt(i);
			final String text = line.edit.getText().toString().trim();
			if (text.length() == 0) {
				Alert.alert(context, context.getString(R.string.hint_optionsisnull).replace("{n}", getOptionsIndex(i)));
				return null;
			}
			boolean isDup = false;
			for (int j = 0; j < rtn.size(); j++) {
				if (text.equalsIgnoreCase(rtn.get(j))) {
					isDup = true;
					Alert.alert(context, context.getString(R.string.hint_optionsisduplicate)
							.replace("{n}", getOptionsIndex(i))
							.replace("{m}", getOptionsIndex(j)));
					break;
				}
			}
			if (isDup) return null;
			rtn.add(text);
		}
		return rtn;
	}
	
	/**
	 * Must run after every insertion or removal so positions, icons and delete buttons stay in
	 * step.
	 */
	private void refreshIndex(){
		for (int i = 0; i < container.getChildCount(); i++) {
			final OptionInputLine line = (OptionInputLine) container.getChildAt(i);
			line.setIndex(i);
		}
	}
	
	/**
	 * One row: letter icon, spacer, a multi-line field taking the spare width through weight 1,
	 * and a delete button.
	 */
	public static class OptionInputLine extends LinearLayout{
		public final Inputer edit;
		private final ImageView indexIcon;
		private final ImageFrameButton remove;
		private int index = 0;
		
		public OptionInputLine(Context context, final OnRemoveOption onRemove) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.BOTTOM);
			final int padding = Noza.scale(5);
			setPadding(padding, padding, padding, padding);
			indexIcon = new ImageView(context);
			// Presses do nothing on rows built with a null callback.
			remove = new ImageFrameButton(context, R.drawable.web_delete, new Runnable() {
				@Override
				public void run() {
					if (onRemove != null) onRemove.run(OptionInputLine.this);
				}
			});
			remove.pressedColor = Skin.COLOR_DARK;
			remove.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
			
			edit = new Inputer(context);
			edit.setSingleLine(false);
			edit.setHintTextColor(Skin.COLOR_DARK);
			edit.setHint(R.string.hint_optioninput);
			
			addView(indexIcon, new LinearLayout.LayoutParams(Noza.scale(42), Noza.scale(42)));
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(edit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			addView(remove, new LinearLayout.LayoutParams(Noza.scale(42), Noza.scale(42)));
		}
		
		public OptionInputLine setText(String text) {
			edit.setText(text);
			return this;
		}
		
		public OptionInputLine setText(int text) {
			edit.setText(text);
			return this;
		}
		
		public OptionInputLine setIndex( int i) {
			index = i;
			// The first two options can't be removed
			if (index == 0 || index == 1) remove.setVisibility(View.INVISIBLE);
			else remove.setVisibility(View.VISIBLE);
			indexIcon.setImageResource(getIndexDrawable(index));
			return this;
		}
	}

	/**
	 * Positions 0 to 8 map to drawables a to i; any other value, negatives included, gets a
	 * fallback drawable.
	 */
	public static int getIndexDrawable(int index) {
		switch (index) {
		case 0:
			return R.drawable.index_a;
		case 1:
			return R.drawable.index_b;
		case 2:
			return R.drawable.index_c;
		case 3:
			return R.drawable.index_d;
		case 4:
			return R.drawable.index_e;
		case 5:
			return R.drawable.index_f;
		case 6:
			return R.drawable.index_g;
		case 7:
			return R.drawable.index_h;
		case 8:
			return R.drawable.index_i;
		default:
			return R.drawable.comment_them;
		}
	}

	/**
	 * Positions 0 to 7 give letters A to H for alert messages; anything else gives "Unknown".
	 */
	public static String getOptionsIndex(int index) {
		switch (index) {
		case 0:
			return "A";
		case 1:
			return "B";
		case 2:
			return "C";
		case 3:
			return "D";
		case 4:
			return "E";
		case 5:
			return "F";
		case 6:
			return "G";
		case 7:
			return "H";
		default:
			return "Unknown";
		}
	}
	
	/**
	 * Receives the row whose delete button was pressed.
	 */
	public static abstract class OnRemoveOption {
		public abstract void run(OptionInputLine view);
	}
	
}
