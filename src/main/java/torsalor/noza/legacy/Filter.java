/*
 * Builds a horizontal bar of two text buttons, split by a thin vertical line, each opening a
 * three-entry popup menu for a sex filter and a location filter. Picking an entry hides the menu,
 * relabels its button, passes the code 0, 1 or 2 to the caller's callback and logs an analytics
 * event. Both buttons start with empty labels. setByRecommend or setByFinder fills both labels
 * from one of two pairs of code fields on the layout's user, without calling either callback.
 */
package torsalor.noza.legacy;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.standard.Custom;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.TextButton;
import torsalor.up.standard.layout.VLine;

public class Filter extends LinearLayout {

	/**
	 * Kept so the two label-sync methods can read the current user's saved filter codes.
	 */
	final NozaLayout upLayout;

	/**
	 * Its label shows the current sex filter and is rewritten both by menu picks and by the setBy
	 * methods.
	 */
	final TextButton sex;
	final TextButton location;

	public Filter(final NozaLayout upLayout,
			final Storage.IntRunnable onSexChanged, final Storage.IntRunnable onLocationChanged) {
		super(upLayout.context);
		this.upLayout = upLayout;
		final Context context = upLayout.context;

		setBackgroundColor(Skin.BG);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		final int padding = Noza.scale(12);

		// Each click builds a fresh MenuList, so the menu keeps no state between opens.
		sex = new TextButton(context, "", 13, Skin.COLOR_DARK, Skin.BG,
				Skin.BG_PRESSED, new Runnable() {
					@Override
					public void run() {
						final MenuList menu = new MenuList(context);
						menu.addLine(R.string.chemical_sex_all, new Runnable() {
							@Override
							public void run() {
								// Each entry hides the popup first, then relabels, then reports
								// its code. The codes 0, 1 and 2 are the same values that
								// setByRecommend and setByFinder map back to these strings.
								Custom.hide(context);
								sex.setText(R.string.chemical_sex_all);
								onSexChanged.run(0);
								// getContext() is the Filter's own context, the same one passed to
								// super.
								MobclickAgent.onEvent(getContext(), "filter_sex");
							}
						});
						menu.addLine(R.string.chemical_sex_diff, new Runnable() {
							@Override
							public void run() {
								Custom.hide(context);
								sex.setText(R.string.chemical_sex_diff);
								onSexChanged.run(1);
								MobclickAgent.onEvent(getContext(), "filter_sex_diff");
							}
						});
						menu.addLine(R.string.chemical_sex_same, new Runnable() {
							@Override
							public void run() {
								Custom.hide(context);
								sex.setText(R.string.chemical_sex_same);
								onSexChanged.run(2);
								MobclickAgent.onEvent(getContext(), "filter_sex_same");
							}
						});
						Custom.show(menu);
					}
				});
		sex.setPadding(padding, padding, padding, padding);

		// Mirrors the sex button: the all, same-province and same-city entries send codes 0, 1 and
		// 2 to onLocationChanged.
		location = new TextButton(context, "", 13, Skin.COLOR_DARK,
				Skin.BG, Skin.BG_PRESSED, new Runnable() {
					@Override
					public void run() {
						final MenuList menu = new MenuList(context);
						menu.addLine(R.string.chemical_location_all,
								new Runnable() {
									@Override
									public void run() {
										Custom.hide(context);
										location.setText(R.string.chemical_location_all);
										onLocationChanged.run(0);
										MobclickAgent.onEvent(getContext(), "filter_location");
									}
								});
						menu.addLine(R.string.chemical_location_sameprovince,
								new Runnable() {
									@Override
									public void run() {
										Custom.hide(context);
										location.setText(R.string.chemical_location_sameprovince);
										onLocationChanged.run(1);
										MobclickAgent.onEvent(getContext(), "filter_location_sameprovince");
									}
								});
						menu.addLine(R.string.chemical_location_samecity,
								new Runnable() {
									@Override
									public void run() {
										Custom.hide(context);
										location.setText(R.string.chemical_location_samecity);
										onLocationChanged.run(2);
										MobclickAgent.onEvent(getContext(), "filter_location_samecity");
									}
								});
						Custom.show(menu);
					}
				});
		location.setPadding(padding, padding, padding, padding);
		
		addView(sex, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The divider has a fixed scaled size of 2 by 24, while both buttons wrap their text, so
		// the bar's height comes from the buttons' padding and text.
		addView(new VLine(context, Skin.COLOR_DARK),
				new LinearLayout.LayoutParams(Noza.scale(2), Noza.scale(24)));
		addView(
				location,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Maps the recommend-side codes back to labels. A code outside 0 to 2 leaves that button's
	 * text as it was. Example: chemicalSex 1 and chemicalLocation 2 show the different-sex and
	 * same-city labels.
	 */
	public void setByRecommend() {
		if (upLayout.user.chemicalSex==0) {
			sex.setText(R.string.chemical_sex_all);
		} else if (upLayout.user.chemicalSex == 1) {
			sex.setText(R.string.chemical_sex_diff);
		} else if (upLayout.user.chemicalSex == 2) {
			sex.setText(R.string.chemical_sex_same);
		}
		if (upLayout.user.chemicalLocation==0) {
			location.setText(R.string.chemical_location_all);
		} else if (upLayout.user.chemicalLocation == 1) {
			location.setText(R.string.chemical_location_sameprovince);
		} else if (upLayout.user.chemicalLocation == 2) {
			location.setText(R.string.chemical_location_samecity);
		}
	}
	
	/**
	 * Same mapping as setByRecommend but from the finder fields, so one Filter can switch between
	 * the two saved filter sets without firing either callback.
	 */
	public void setByFinder() {
		if (upLayout.user.chemicalFinderSex==0) {
			sex.setText(R.string.chemical_sex_all);
		} else if (upLayout.user.chemicalFinderSex == 1) {
			sex.setText(R.string.chemical_sex_diff);
		} else if (upLayout.user.chemicalFinderSex == 2) {
			sex.setText(R.string.chemical_sex_same);
		}
		if (upLayout.user.chemicalFinderLocation==0) {
			location.setText(R.string.chemical_location_all);
		} else if (upLayout.user.chemicalFinderLocation == 1) {
			location.setText(R.string.chemical_location_sameprovince);
		} else if (upLayout.user.chemicalFinderLocation == 2) {
			location.setText(R.string.chemical_location_samecity);
		}
	}
}
