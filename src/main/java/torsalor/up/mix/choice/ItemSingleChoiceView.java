/*
 * Shows up to MAX_OPTIONS option rows, each with an index icon, optional result text, a mark for
 * the chosen row and optional tap handling, with a hint line above them. The constructor creates
 * all rows once, hidden. The setters only store state and change nothing on screen until refresh
 * fills and shows one row per option. showHint takes effect at once.
 */
package torsalor.up.mix.choice;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.TextViewBorderBottom;

public class ItemSingleChoiceView extends Block {
	
	private final Context context;
	private final CnTextView secretHint;
	private final Blank secretBlank;
	private ArrayList<Option> options = null;
	private Option.OnOptionSelected onSelect = null;
	private boolean singleLine = false;
	private ArrayList<String> results = null;
	/**
	 * -1 means no row is marked as chosen.
	 */
	private int choice = -1;
	
	public ItemSingleChoiceView(Context context) {
		super(context);
		this.context = context;
		secretHint = new CnTextView(context);
		secretHint.setBackgroundColor(Skin.BG_LIGHT);
		secretHint.setPadding(UpLayout.scale(15), UpLayout.scale(10), UpLayout.scale(15), UpLayout.scale(10));
		secretHint.setTextColor(Skin.COLOR);
		secretHint.setTextSize(13);
		secretHint.setText(R.string.singlechoice_secret_hint);
		// The hint and its spacer go at positions 0 and 1 of this block itself, while the option
		// rows go into inner.
		addView(secretHint, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		secretBlank = new Blank(context, UpLayout.scale(10));
		addView(secretBlank, 1);
		secretHint.setVisibility(View.GONE);
		secretBlank.setVisibility(View.GONE);
		// Exactly MAX_OPTIONS rows are built. refresh reuses them by index and casts the first
		// MAX_OPTIONS children of inner to OptionLine, so these rows must be inner's first
		// children.
		for(int i = 0; i < ItemSingleChoice.MAX_OPTIONS; i++) {
			final OptionLine line = new OptionLine();
			line.setVisibility(View.GONE);
			inner.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void refresh() {
		// With no options the whole block is hidden and the rows keep whatever they last showed.
		if (options == null || options.size() == 0) {
			setVisibility(View.GONE);
			return;
		}
		for(int i = 0; i < ItemSingleChoice.MAX_OPTIONS; i++) {
			final OptionLine line = (OptionLine)inner.getChildAt(i);
			// Rows past the end of the list are hidden, so with 3 options rows 3 to 8 go GONE.
			// Options beyond MAX_OPTIONS are never shown.
			if (options == null || i >= options.size()) {
				line.setVisibility(View.GONE);
				continue;
			}
			final Option option = options.get(i);
			// The chosen row shows the ok sign instead of its index icon.
			if (choice == i) {
				line.icon.setImageResource(R.drawable.sign_ok);
			} else {
				line.icon.setImageResource(Option.getIndexDrawable(i));
			}
			if (singleLine) {
				line.text.setEllipsize(TextUtils.TruncateAt.END);
				line.text.setSingleLine(true);
			} else {
				line.text.setSingleLine(false);
			}
			String text = option.getShownText(context);
			// results is read by the same index as options, so it needs at least as many entries
			// as the options being shown. For example, option "Yes" with result "12" shows as
			// "Yes(12)".
			if (this.results != null) {
				text += "(" + this.results.get(i) + ")";
			}
			line.text.setEmojiText(text);
			// Without a select handler the rows are read-only and only the chosen row is bold.
			// With a handler, every row is colored, not bold, has its line added and responds to
			// taps.
			if (onSelect == null) {
				line.text.setTextColor(Skin.COLOR);
				line.text.setBold(choice == i);
				line.text.removeLine();
				line.setOnTouchListener(null);
				line.setClickable(false);
			} else {
				line.text.setTextColor(Skin.COLORFUL_TEXT);
				line.text.setBold(false);
				line.text.addLine();
				// Copies the loop index into a final variable so each listener reports its own
				// row's position.
				final int index = i;
				line.setOnTouchListener(new TouchListener(line, new Runnable() {
					@Override
					public void run() {
						onSelect.run(option, index);
					}
				}, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
				line.setClickable(true);
			}
			line.setVisibility(View.VISIBLE);
		}
		setVisibility(View.VISIBLE);
	}
	
	public void showHint(String hint, Runnable onClick) {
		// A null hint hides both the hint and the spacer. Otherwise the hint responds to taps only
		// when onClick is given.
		if (hint != null) {
			secretHint.setText(hint);
			secretHint.setVisibility(View.VISIBLE);
			secretBlank.setVisibility(View.VISIBLE);
			if (onClick != null) {
				secretHint.setTextColor(Skin.COLORFUL_TEXT);
				secretHint.setOnTouchListener(new TouchListener(secretHint, onClick, null).setBg(Skin.BG_LIGHT, Skin.BG_PRESSED));
			} else {
				secretHint.setTextColor(Skin.COLOR);
				secretHint.setOnTouchListener(null);
				secretHint.setClickable(false);
			}
		} else {
			secretHint.setVisibility(View.GONE);
			secretBlank.setVisibility(View.GONE);
		}
	}
	
	public void setOptions(ArrayList<Option> options) {
		this.options = options;
	}
	
	public void clearChoice() {
		this.choice = -1;
	}
	
	public void setChoice(int choice) {
		this.choice = choice;
	}
	
	public void setResults(ArrayList<String> results) {
		this.results = results;
	}
	
	public void setSingleLine(boolean singleLine) {
		this.singleLine = singleLine;
	}
	
	public void setOnSelect(Option.OnOptionSelected onSelect) {
		this.onSelect = onSelect;
	}
	
	/**
	 * One row of the list: a square icon of 32 scaled units followed by the option text, built
	 * with the enclosing view's context.
	 */
	private class OptionLine extends LinearLayout {
		
		private final ImageView icon;
		private final TextViewBorderBottom text;
		
		public OptionLine() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(UpLayout.scale(3), UpLayout.scale(3), UpLayout.scale(3), UpLayout.scale(3));
			icon = new ImageView(context);
			text = new TextViewBorderBottom(context, Skin.COLORFUL_TEXT);
			text.setTextColor(Skin.COLOR);
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setPadding(UpLayout.scale(6), UpLayout.scale(3), UpLayout.scale(6), UpLayout.scale(3));
			text.setTextSize(15);
			addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(32), UpLayout.scale(32)));
			addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
	}
	
}
