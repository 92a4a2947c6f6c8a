/*
 * A vertical single-choice list in which each option string becomes a SelectorLine with a check
 * icon, HTML-formatted text and an optional hint, separated by Line dividers. Tapping a line
 * checks it by matching its displayed text against every line through setSelection. It then passes
 * the raw option string to the caller's callback. setOptions rebuilds both the children and the
 * views list that setSelection and setHint index into, so indexes hold only until the next
 * rebuild.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.Utils;
import torsalor.up.util.TouchListener;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;

public class SelectorLayout extends LinearLayout {
	
	/**
	 * Option lines only, in option order; the Line dividers are children but not in this list, so
	 * entry i here is child 2*i.
	 */
	private final ArrayList<SelectorLine> views = new ArrayList<SelectorLine>();
	
    public SelectorLayout(Context context, ArrayList<String> options, Utils.StringRunnable onItemClick) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Noza.scale(15);
        setPadding(padding, padding, padding, padding);
        setOptions(options, onItemClick);
    }
    
    public void setSelection(String selection) {
    	for (int j = 0; j < views.size(); j++) {
			// Compares plain displayed text, so a selection must be given without HTML tags; a
			// null selection throws, and every line with equal text gets checked.
			views.get(j).setCheck(selection.equals(views.get(j).valueView.getText().toString()));
		}
    }
    
    public void setOptions(ArrayList<String> options, final Utils.StringRunnable onItemClick) {
    	// Clearing first keeps repeated calls from stacking lists.
    	removeAllViews();
    	views.clear();
    	Context context = getContext();
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				final String str = options.get(i);
				SelectorLine view = new SelectorLine(context, str, new Runnable() {
					@Override
					public void run() {
	    				// Converts the option from HTML to plain text so it matches valueView's
	    				// text, e.g. "<b>A</b>" checks the line showing A.
	    				setSelection(Html.fromHtml(str).toString());
	    				// The callback gets the raw string, markup included.
	    				if (onItemClick != null) onItemClick.run(str);
					}
				}, 14);
				views.add(view);
				addView(view, lp);
				addView(new Line(context));
			}
		}
    }
    
    public void setHint(int index, String hint) {
    	// The index counts options, not child views; an index outside the option list throws.
    	views.get(index).setHint(hint);
    }
    
	/**
	 * One row: a horizontal strip with check icon and text, with a hint below that stays hidden
	 * until setHint is called.
	 */
	public static class SelectorLine extends LinearLayout {
		public final CnTextView valueView;
		public final CnTextView hintView;
		public final ImageView actionIcon;
		/**
		 * Package-visible so SelectorLineClick can ignore clicks while it is set.
		 */
		boolean disabled = false;
		public SelectorLine(Context context, String text, Runnable onClick, int fontSize) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.TRANSPARENT);
			// Right padding grows with the font, e.g. size 14 gives 30 before scaling, while the
			// icon is 34 wide.
			setPadding(Noza.scale(5), Noza.scale(10), Noza.scale(fontSize * 2 + 2), Noza.scale(10));
			LinearLayout layout = new LinearLayout(context);
	    	layout.setOrientation(HORIZONTAL);
	    	layout.setBackgroundColor(Color.TRANSPARENT);
	    	layout.setGravity(Gravity.CENTER_VERTICAL);
	    	actionIcon = new ImageView(context);
	    	actionIcon.setImageResource(R.drawable.sign_blank);
	    	layout.addView(actionIcon, new LayoutParams(Noza.scale(fontSize * 2 + 6), Noza.scale(fontSize * 2 + 6)));
	    	valueView = new CnTextView(context);
	    	valueView.setBackgroundColor(Color.TRANSPARENT);
	    	valueView.setGravity(Gravity.LEFT);
	    	valueView.setTextSize(fontSize);
	    	valueView.setTextColor(Skin.COLOR);
	    	valueView.setText(Html.fromHtml(text));
	    	valueView.setPadding(Noza.scale(5), 0, 0, 0);
	    	valueView.setSingleLine(true);
	    	layout.addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	        hintView = new CnTextView(context);
	        hintView.setBackgroundColor(Color.TRANSPARENT);
	    	hintView.setGravity(Gravity.LEFT);
	    	hintView.setTextSize(12);
	    	hintView.setTextColor(Skin.COLOR_DARK);
	    	// Left padding is the icon width plus the text's own padding, so the hint starts under
	    	// the option text.
	    	hintView.setPadding(Noza.scale(fontSize * 2 + 6) + Noza.scale(5), Noza.scale(5), 0, 0);
	    	hintView.setVisibility(GONE);
			addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Clicks pass through SelectorLineClick, which drops them for a disabled line.
			setOnTouchListener(new TouchListener(this, new SelectorLineClick(this, onClick), null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
	    }
		public void setHint(String hint) {
			hintView.setText(Html.fromHtml(hint));
			hintView.setVisibility(VISIBLE);
		}
		public void disable(boolean disable) {
			// Disabling hides the icon and dims the text; the flag also makes clicks be ignored.
			disabled = disable;
			if (disabled) {
				valueView.setTextColor(Skin.COLOR_DARK);
				actionIcon.setVisibility(INVISIBLE);
			} else {
				valueView.setTextColor(Skin.COLOR);
				actionIcon.setVisibility(VISIBLE);
			}
		}
		public void setCheck(boolean check) {
    		actionIcon.setImageResource(check ? R.drawable.sign_ok : R.drawable.sign_blank);
        }
	}
    
}
