/*
 * Shows eight sex options as radio rows indexed 0–7, with even indices under a male heading and
 * odd ones under a female heading. A tap updates the shared selection field and redraws every
 * check mark. The OK button refuses to continue while selection is negative; otherwise it
 * dismisses and passes the index to the caller. The selection starts from the user's stored sex.
 * With onlySameSex, the other heading's four rows are disabled; without it, the dismiss and back
 * actions are replaced by empty runnables. Every dismissal starts a user sync whose outcome is
 * ignored.
 */
package torsalor.up.sns.user;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.standard.Alert;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class SexSelector extends UpDialog {
	
	/**
	 * Index into views of the checked row; -1 means nothing is chosen. setSelection and the OK
	 * check both read it.
	 */
	int selection = -1;
	/**
	 * Holds rows in index order 0–7, so views.get(i) is always the row for sex code i, whatever
	 * order they are laid out in.
	 */
	private final ArrayList<RadioLine> views = new ArrayList<RadioLine>();
	final TextView male;
	final TextView female;
	
	public SexSelector(final NozaLayout upLayout, boolean onlySameSex, final Storage.IntRunnable runnable) {
		super(upLayout, true);
		frame.title.setText(R.string.hint_selectsex);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int blank = Noza.scale(30);
		final int padding = Noza.scale(20);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout helpFrame = new LinearLayout(context);
		{
			helpFrame.setPadding(padding, padding, padding, 0);
			BorderText textHelp = new BorderText(context);
			textHelp.setText(R.string.hint_sexselection);
			helpFrame.addView(textHelp, params);
		}
		frame.content.addView(helpFrame, params);
		
		LinearLayout inner = new LinearLayout(context);
		{
			inner.setOrientation(LinearLayout.VERTICAL);
			inner.setBackgroundColor(Color.TRANSPARENT);
			inner.setGravity(Gravity.CENTER_HORIZONTAL);
			inner.setPadding(0, blank, 0, blank);
			
			for (int i=0; i<8; i++) {
				// Gives each iteration its own final boxed index for the click callback. Comparing
				// it with the int selection unboxes it, so the test is numeric.
				final Integer in = new Integer(i);
				RadioLine line = new RadioLine(context, Profile.getSexDrawable(in), Profile.getSexName(getContext(), in), new Runnable() {
					public void run() {
						// Tapping the row that is already checked skips the redraw.
						if (selection != in) {
							selection = in;
							setSelection();
						}
					}
				});
				views.add(line);
			}
		}
		{
			
			male = new TextView(context);
			male.setTextSize(16);
			male.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			male.setTextColor(Skin.COLOR);
			male.setPadding(0, 0, 0, Noza.scale(15));
			male.setText(R.string.male);
			
			female = new TextView(context);
			female.setTextSize(16);
			female.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			female.setTextColor(Skin.COLOR);
			female.setPadding(0, 0, 0, Noza.scale(15));
			female.setText(R.string.female);
			
			inner.addView(male, params);
			// Rows are laid out as 0, 2, 4, 6 under the male heading and 1, 3, 5, 7 under the
			// female heading, separated by thin lines, with a Blank between the two groups.
			inner.addView(views.get(0), params);
			inner.addView(new Line(context, Skin.TITLE_BG_PRESSED));
			inner.addView(views.get(2), params);
			inner.addView(new Line(context, Skin.TITLE_BG_PRESSED));
			inner.addView(views.get(4), params);
			inner.addView(new Line(context, Skin.TITLE_BG_PRESSED));
			inner.addView(views.get(6), params);
			inner.addView(new Blank(context, blank));
			inner.addView(female, params);
			inner.addView(views.get(1), params);
			inner.addView(new Line(context, Skin.TITLE_BG_PRESSED));
			inner.addView(views.get(3), params);
			inner.addView(new Line(context, Skin.TITLE_BG_PRESSED));
			inner.addView(views.get(5), params);
			inner.addView(new Line(context, Skin.TITLE_BG_PRESSED));
			inner.addView(views.get(7), params);
		}
		// The option column has a fixed scaled width of 320 and is centred by the content's
		// horizontal gravity.
		frame.content.addView(inner, Noza.scale(320), LinearLayout.LayoutParams.WRAP_CONTENT);
		
		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		{
			frame.buttons.addView(new Line(context));
			frame.buttons.addView(new Blank(context, Noza.scale(10)));
			frame.buttons.addView(new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
				public void run() {
					// With no choice made, the toast repeats the dialog title text and the dialog
					// stays open.
					if (selection<0) {Alert.toast(upLayout.context, frame.title.getText().toString()); return;}
					// Dismissing first fires the dismiss listener below, so a sync is started on
					// this path too. The chosen index then goes to the caller, which may be null.
					dismiss();
					if (runnable != null) runnable.run(selection);
				}
			}), new LinearLayout.LayoutParams(Noza.scale(160), Noza.scale(60)));
			frame.buttons.addView(new Blank(context, Noza.scale(10)));
		}
		
		MobclickAgent.onEvent(getContext(), "feature_matcher");
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Both callbacks are empty, so neither the sync result nor its error message is
				// shown or acted on.
				upLayout.user.sync(new Runnable() {
					public void run() {}
				}, new Storage.StringRunnable() {
					public void run(String rtn) {}
				});
			}
		});
		
		// If the stored sex is outside 0–7, for example -1, no row is checked and OK stays blocked
		// until a tap.
		this.selection = upLayout.user.sex;
		setSelection();
		if (onlySameSex) {
			// Even sex codes are the male options, odd ones the female options
			if (!(upLayout.user.sex==0 || upLayout.user.sex==2 || upLayout.user.sex==4 || upLayout.user.sex==6)) {
				views.get(0).disable(true);
				views.get(2).disable(true);
				views.get(4).disable(true);
				views.get(6).disable(true);
				male.setTextColor(Skin.COLOR_DARK);
			} else {
				views.get(1).disable(true);
				views.get(3).disable(true);
				views.get(5).disable(true);
				views.get(7).disable(true);
				female.setTextColor(Skin.COLOR_DARK);
			}
		} else {
			// Only reached when both groups stay enabled.
			setDismissRunnable(new Runnable(){public void run() {}});
			frame.titleLayout.setBack(new Runnable(){public void run() {}});
		}
	};
	
	private void setSelection() {
		// Walks every row so the old check is cleared along with the new one set. With selection
		// -1, all rows show radio_off.
		for(int j=0; j<views.size(); j++) views.get(j).setCheck(j==selection);
	}
	
	public static class RadioLine extends LinearLayout {
		/**
		 * Set only through disable(). When true, taps are swallowed before onClick.
		 */
		boolean disabled = false;
		public final ImageView iconView;
		public final TextView valueView;
		public final ImageView actionIcon;
		
		public RadioLine(Context context, int icon, String text, final Runnable onClick) {
			super(context);
			
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(Noza.scale(15), Noza.scale(10), Noza.scale(15), Noza.scale(10));
			
			iconView = new ImageView(context);
			iconView.setBackgroundColor(Color.TRANSPARENT);
			iconView.setImageResource(icon);
			addView(iconView, Noza.scale(48), Noza.scale(42));
			
			valueView = new TextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(15);
			valueView.setTextColor(Skin.COLOR);
			// The label is parsed as HTML, so markup in the name string is rendered rather than
			// shown literally.
			valueView.setText(Html.fromHtml(text));
			valueView.setPadding(Noza.scale(10), 0, Noza.scale(10), 0);
			valueView.setSingleLine(false);
			addView(valueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			
			actionIcon = new ImageView(context);
			// A placeholder image, replaced with radio_on or radio_off on the first setCheck call.
			actionIcon.setImageResource(R.drawable.check_off);
			addView(actionIcon, new LinearLayout.LayoutParams(Noza.scale(36), Noza.scale(36)));
			
			// The touch listener paints the pressed background and runs the callback. The disabled
			// test sits inside the callback, so a disabled row still shows the press colour but
			// changes nothing.
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				public void run() {
					if (disabled) return;
					if (onClick!=null) onClick.run();
				}
			}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
		}
		
		/**
		 * Hides both icons and dims the text, but leaves the row's check state and the dialog's
		 * selection as they are. Passing false restores the normal look and makes taps work again.
		 */
		public void disable(boolean disable) {
			disabled = disable;
			if (disabled) {
				valueView.setTextColor(Skin.COLOR_DARK);
				iconView.setVisibility(View.INVISIBLE);
				actionIcon.setVisibility(View.INVISIBLE);
			} else {
				valueView.setTextColor(Skin.COLOR);
				iconView.setVisibility(View.VISIBLE);
				actionIcon.setVisibility(View.VISIBLE);
			}
		}
		
		public void setCheck(boolean check) {
			actionIcon.setImageResource(check ? R.drawable.radio_on : R.drawable.radio_off);
		}
		
	}

}
