/*
 * Holds the smiley set as image source strings and uses it three ways: a grid view for picking
 * one, an Html image getter that draws them, and a converter that replaces embedded smiley tags
 * with a bracketed text label. The grid and replace both walk SMILEYS, so a source added there
 * becomes both pickable and replaceable.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.media.Drawables;
import torsalor.up.standard.layout.ImageButton;

public class SmileyLayout extends LinearLayout {
	
	/**
	 * Five rows of ten sources; each row becomes one horizontal strip of the grid, in this order.
	 */
	public static String[][] SMILEYS = { 
		{
			"resource://smiley01", "resource://smiley02", "resource://smiley03", "resource://smiley04", "resource://smiley05",
			"resource://smiley06", "resource://smiley07", "resource://smiley08", "resource://smiley09", "resource://smiley10"
		}, {
			"resource://smiley11", "resource://smiley12", "resource://smiley13", "resource://smiley14", "resource://smiley15",
			"resource://smiley16", "resource://smiley17", "resource://smiley18", "resource://smiley19", "resource://smiley20"
		}, {
			"resource://smiley21", "resource://smiley22", "resource://smiley23", "resource://smiley24", "resource://smiley25",
			"resource://smiley26", "resource://smiley27", "resource://smiley28", "resource://smiley29", "resource://smiley30"
		}, {
			"resource://smiley49", "resource://smiley50", "resource://smiley51", "resource://smiley52", "resource://smiley53",
			"resource://smiley54", "resource://smiley43", "resource://smiley44", "resource://smiley45", "resource://smiley46"
		}, {
			"resource://smiley33", "resource://smiley34", "resource://smiley40", "resource://smiley41", "resource://smiley35",
			"resource://smiley37", "resource://smiley39", "resource://smiley42", "resource://smiley55", "resource://smiley57"
		}
	};
	
	/**
	 * Meant for Html.fromHtml, which calls getDrawable for the source of each img tag.
	 */
	public static class SmileyDrawableGetter implements Html.ImageGetter {
		private final int size = Noza.scale(36);
		Context context;
		public SmileyDrawableGetter(Context context) {
			this.context = context;
		}
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = Drawables.getDrawable(context, source);
			// Html draws an image only within explicit bounds; each smiley is forced to a square
			// of 36 scaled units whatever its natural size.
			drawable.setBounds(0, 0, size, size);
			return drawable;
		}
	}
	
	/**
	 * Converts message markup to display text by swapping every known smiley tag for a bracketed
	 * label.
	 */
	public static String replace(Context context, String content) {
		if (content != null) {
			String replacement = context.getString(R.string.smiley);
			for (int i = 0; i < SMILEYS.length; i++) {
				for (int j = 0; j < SMILEYS[i].length; j++) {
					String source = SMILEYS[i][j];
					source = "<img src=" + source + ">";
					content = content.replace(source, "[" + replacement + "]");
				}
			}
        	return content;
		}
		// A null content stays null.
		return null;
	}
	
	public SmileyLayout(Context context, final Storage.StringRunnable onSmileySelected, int size, int padding) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setPadding(padding, padding, padding, padding);
		for (int i = 0; i < SMILEYS.length; i++) {
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER);
			for (int j = 0; j < SMILEYS[i].length; j++) {
				final String smiley = SMILEYS[i][j];
				// A gray ColorDrawable is passed as the fallback drawable; a tap hands the raw
				// source string to onSmileySelected, if one was given.
				ImageButton s = new ImageButton(context, Drawables.getDrawable(context, smiley, new ColorDrawable(Color.GRAY)), new Runnable() {
					@Override
					public void run() {
						if (onSmileySelected != null) onSmileySelected.run(smiley);
					}
				});
				s.setPadding(padding, padding, padding, padding);
				// Each button is a size-by-size square, with padding applied both around the grid
				// and inside every button.
				layout.addView(s, size, size);
			}
			addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
}
