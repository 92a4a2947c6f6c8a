/*
 * Two-column picker of eight options, each labelled by Profile.getSexName for its index and
 * reporting that index to onItemClick when tapped. Even indices go in the left column under the
 * male heading and odd ones in the right column under the female heading, with a vertical divider
 * between them. The views list is kept in index order, so setSelection maps option values straight
 * to list positions.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.user.Profile;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class SexSelectorLayout extends LinearLayout {
	
	/**
	 * Position j holds the option for value j, 0 to 7.
	 */
	private final ArrayList<DropDownSelector.DropDownOptionLine> views = new ArrayList<DropDownSelector.DropDownOptionLine>();
	final LinearLayout maleLayout;
	final LinearLayout femaleLayout;
	final CnTextView male;
	final CnTextView female;
	
	public SexSelectorLayout(Context context, final Utils.IntRunnable onItemClick, int textSize) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		// The text size, scaled, also sets the outer padding and the gap each column keeps toward
		// the divider.
		final int padding = UpLayout.scale(textSize);
		setPadding(padding, padding, padding, padding);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		maleLayout = new LinearLayout(context);
		maleLayout.setOrientation(LinearLayout.VERTICAL);
		maleLayout.setBackgroundColor(Color.TRANSPARENT);
		maleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		maleLayout.setPadding(0, 0, padding, 0);
		
		femaleLayout = new LinearLayout(context);
		femaleLayout.setOrientation(LinearLayout.VERTICAL);
		femaleLayout.setBackgroundColor(Color.TRANSPARENT);
		femaleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		femaleLayout.setPadding(padding, 0, 0, 0);
		
		// Builds all eight options before either column, since the columns take them out of order.
		for(int i=0; i<8; i++) {
			// Boxed copy of the loop index, captured by the click Runnable so each option reports
			// its own value.
			final Integer in = new Integer(i);
			final DropDownSelector.DropDownOptionLine view = new DropDownSelector.DropDownOptionLine(context, Profile.getSexName(getContext(), in), new Runnable() {
				public void run() {
					onItemClick.run(in);
				}
			}, textSize - 1);
			views.add(view);
		}
		
		male = new CnTextView(context);
		male.setTextSize(textSize);
		male.setBold(true);
		male.setTextColor(Skin.COLOR);
		male.setPadding(UpLayout.scale(46), 0, 0, UpLayout.scale(15));
		male.setText(R.string.male);
		// The same params object is shared by the heading and the options in both columns; the
		// divider Lines are added with default params.
		maleLayout.addView(male, params);
		maleLayout.addView(new Line(context));
		maleLayout.addView(views.get(0), params);
		maleLayout.addView(new Line(context));
		maleLayout.addView(views.get(2), params);
		maleLayout.addView(new Line(context));
		maleLayout.addView(views.get(4), params);
		maleLayout.addView(new Line(context));
		maleLayout.addView(views.get(6), params);
		maleLayout.addView(new Line(context));
		
		female = new CnTextView(context);
		female.setTextSize(textSize);
		female.setBold(true);
		female.setTextColor(Skin.COLOR);
		female.setPadding(UpLayout.scale(46), 0, 0, UpLayout.scale(15));
		female.setText(R.string.female);
		femaleLayout.addView(female, params);
		femaleLayout.addView(new Line(context));
		femaleLayout.addView(views.get(1), params);
		femaleLayout.addView(new Line(context));
		femaleLayout.addView(views.get(3), params);
		femaleLayout.addView(new Line(context));
		femaleLayout.addView(views.get(5), params);
		femaleLayout.addView(new Line(context));
		femaleLayout.addView(views.get(7), params);
		femaleLayout.addView(new Line(context));
		
		addView(maleLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The divider is 2 px wide and a scaled 300 tall.
		addView(new LineVertical(context), new LayoutParams(2, UpLayout.scale(300)));
		addView(femaleLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Uses text size 16.
	 */
	public SexSelectorLayout(Context context, Utils.IntRunnable onItemClick) {
		this(context, onItemClick, 16);
	}
	
	public void disableMale() {
	}
	
	public void disableFemale() {
	}
	
	/**
	 * Checks every option whose value is in selections and unchecks the rest; j is boxed to
	 * Integer for contains. A null list throws.
	 */
	public void setSelection(ArrayList<Integer> selections) {
		for(int j=0; j<views.size(); j++) {
			views.get(j).setCheck(selections.contains(j));
		}
	}
	
	/**
	 * Checks only the matching option; a value outside 0 to 7 unchecks all of them.
	 */
	public void setSelection(int selection) {
		for(int j=0; j<views.size(); j++) {
			views.get(j).setCheck(j == selection);
		}
	}
	
}
