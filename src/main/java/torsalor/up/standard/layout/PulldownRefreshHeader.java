/*
 * Builds a pull-to-refresh header row: an arrow icon and a progress bar side by side, followed by
 * a hint line above a smaller last-update line, all centered in a transparent horizontal layout.
 * The child views are public final fields so other code can update them directly; the constructor
 * only creates and lays them out.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;

public class PulldownRefreshHeader extends LinearLayout {

	/**
	 * The constructor adds both progress and icon and hides neither, so both show until their
	 * visibility is changed.
	 */
	public final ProgressBar progress;
	public final ImageView icon;
	public final CnTextView lastUpdate;
	public final CnTextView hint;
	
	public PulldownRefreshHeader(Context context) {
		super(context);
		
		progress = new ProgressBar(context);
		icon = new ImageView(context);
		icon.setImageResource(R.drawable.arrow);
		
		lastUpdate = new CnTextView(context);
		lastUpdate.setTextColor(Skin.COLOR);
		lastUpdate.setTextSize(12);
		
		hint = new CnTextView(context);
		hint.setTextColor(Skin.COLOR);
		hint.setTextSize(15);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		// Bottom padding of 30 scaled pixels raises the content above the header's lower edge.
		this.setPadding(0, 0, 0, Noza.scale(30));
		
		// Text column: hint first, lastUpdate below, each sized to its content, with 15 scaled
		// pixels above, below and on the left.
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		textLayout.setPadding(Noza.scale(15), Noza.scale(15), 0, Noza.scale(15));
		textLayout.addView(hint, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textLayout.addView(lastUpdate, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.HORIZONTAL);
		inner.setGravity(Gravity.CENTER);
		inner.setBackgroundColor(Color.TRANSPARENT);
		// Fixed squares of 64 and 50 scaled pixels for the icon and the progress bar.
		inner.addView(icon, new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
		inner.addView(progress, new LinearLayout.LayoutParams(Noza.scale(50), Noza.scale(50)));
		inner.addView(textLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The inner row spans the full width and, with CENTER gravity, keeps icon and text grouped
		// in the middle.
		this.addView(inner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
}
