/*
 * Shows a dialog of checkable sex options and reports the chosen codes. SexChecker builds one
 * CheckerLine per code from 0 to 7, grouped under male and female headings, and keeps its
 * selections list in step with each toggle. The OK button dismisses the dialog and, when at least
 * one code is checked, sorts that same list and passes it to the callback. A non-null list given
 * to the constructor is the one edited, so the caller's list changes with each toggle even if OK
 * is never pressed.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class TargetSexSelector extends UpDialog {

	private final SexChecker sexChecker;
	
	public TargetSexSelector(final NozaLayout upLayout, final ArrayList<Integer> selections, final Storage.IntListRunnable onSexesSelected) {
		super(upLayout, true);
		
		frame.title.setText(R.string.hint_selectsex);

		final Context context = upLayout.context;
		
		// Each line's initial check state comes from whether selections contains its code.
		sexChecker = new SexChecker(context, selections);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.content.addView(sexChecker, Noza.scale(320), LinearLayout.LayoutParams.WRAP_CONTENT);

		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new Line(context));
		
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		frame.buttons.addView(new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
			@Override
			public void run() {
				// With nothing checked the dialog still closes but the callback is not run.
				// Sorting reports codes in ascending order: checking 5, then 0, then 2 gives [0,
				// 2, 5].
				dismiss();
				if (sexChecker.selections.size() > 0) {
					Collections.sort(sexChecker.selections);
					onSexesSelected.run(sexChecker.selections);
				}
			}
		}), new LinearLayout.LayoutParams(Noza.scale(160), Noza.scale(60)));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
	}
	
	/**
	 * One tappable row of icon, label and check mark, toggled on each tap through TouchListener,
	 * which also gives the row its pressed background.
	 */
	static class CheckerLine extends LinearLayout {
		public boolean isChecked = false;
		public final ImageView iconView;
		public final TextView valueView;
		public final ImageView actionIcon;
		public CheckerLine(Context context, int res, String label, final Storage.BooleanRunnable onChecked, final boolean defaultChecked) {
			super(context);
			isChecked = defaultChecked;
			setOrientation(LinearLayout.HORIZONTAL);
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(Noza.scale(20), Noza.scale(15), Noza.scale(20), Noza.scale(15));
			iconView = new ImageView(context);
			iconView.setBackgroundColor(Color.TRANSPARENT);
			iconView.setImageResource(res);
			addView(iconView, Noza.scale(48), Noza.scale(48));
			
			valueView = new TextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(16);
			valueView.setTextColor(Skin.COLOR);
			// The label is parsed as HTML, so markup in the sex name is rendered.
			valueView.setText(Html.fromHtml(label));
			valueView.setPadding(Noza.scale(10),  0, Noza.scale(10), 0);
			valueView.setSingleLine(false);
			addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			actionIcon = new ImageView(context);
			actionIcon.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
			addView(actionIcon, new LinearLayout.LayoutParams(Noza.scale(36), Noza.scale(36)));
			
			setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					// State flips before the icon is redrawn and onChecked is called, so the
					// callback receives the new state.
					isChecked = !isChecked;
					actionIcon.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
					onChecked.run(isChecked);
				}
			}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
		}
	}
	
	public static class SexChecker extends LinearLayout {
		public final ArrayList<Integer> selections;
		
		public SexChecker(Context context, ArrayList<Integer> selections) {
			super(context);
			
			// A null list is replaced with an empty one; otherwise the caller's list is used and
			// edited in place.
			this.selections = selections == null ? new ArrayList<Integer>() : selections;
			
			final int dip30 = Noza.scale(30);
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setPadding(0, dip30, 0, dip30);

			final TextView male = new TextView(context);
			male.setTextSize(16);
			male.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			male.setTextColor(Skin.COLOR);
			male.setPadding(0, 0, 0, Noza.scale(15));
			male.setText(R.string.male);

			final TextView female = new TextView(context);
			female.setTextSize(16);
			female.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			female.setTextColor(Skin.COLOR);
			female.setPadding(0, 0, 0, Noza.scale(15));
			female.setText(R.string.female);
			
			addView(male, lp);
			// Codes 0, 2, 4 and 6 go under the male heading and 1, 3, 5 and 7 under the female
			// heading, with divider lines between rows.
			addView(getCheckerLine(0), lp);
			addView(new Line(context, Skin.TITLE_BG_PRESSED));
			addView(getCheckerLine(2), lp);
			addView(new Line(context, Skin.TITLE_BG_PRESSED));
			addView(getCheckerLine(4), lp);
			addView(new Line(context, Skin.TITLE_BG_PRESSED));
			addView(getCheckerLine(6), lp);
			addView(new Blank(context, dip30));
			addView(female, lp);
			addView(getCheckerLine(1), lp);
			addView(new Line(context, Skin.TITLE_BG_PRESSED));
			addView(getCheckerLine(3), lp);
			addView(new Line(context, Skin.TITLE_BG_PRESSED));
			addView(getCheckerLine(5), lp);
			addView(new Line(context, Skin.TITLE_BG_PRESSED));
			addView(getCheckerLine(7), lp);
		}
		
		/**
		 * Taking Integer rather than int makes selections.remove(in) remove by value, not by
		 * index; with int, unchecking code 3 would remove the fourth element instead.
		 */
		private CheckerLine getCheckerLine(final Integer in) {
			return new CheckerLine(getContext(), Profile.getSexDrawable(in),
				Profile.getSexName(getContext(), in),
				new Storage.BooleanRunnable() {
					@Override
					public void run(boolean isChecked) {
						if (isChecked) {
							// A code starts checked exactly when the list contains it, so each
							// toggle adds or removes one occurrence to match the row.
							selections.add(in);
						} else {
							selections.remove(in);
						}
					}
				}, selections.contains(in));
		}
		
	}

}
