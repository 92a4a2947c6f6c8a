/*
 * Shows the title-bar content for the main pager as four stacked children of a ViewAnimator and
 * switches between them with a vertical slide as the page changes. Pages 0 to 2 share a slider tab
 * bar with a search button, and its tabs report the chosen index back through onSetIndex. The
 * discover page shows sex and location filters whose dropdowns save the choice on the user and
 * refresh the user list. Chat and me show a plain title. The owner feeds page scrolling and
 * selection in through onScroll and setCurrent.
 */
package torsalor.noza.main.pager;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.dialog.ModeDialog;
import torsalor.noza.question.layout.QList;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ImageFrameButton;
import torsalor.up.standard.layout.LineVertical;
import torsalor.up.standard.layout.SliderTabHeader;
import torsalor.up.standard.layout.TextButton;

public class MainHeader extends ViewAnimator {
	
	private final Context context;
	private final NozaLayout upLayout;
	
	/**
	 * context and upLayout must be assigned before the inner headers are built, because these
	 * non-static inner classes read both fields in their constructors.
	 */
	public MainHeader(NozaLayout upLayout, final Storage.IntRunnable onSetIndex) {
		super(upLayout.context);
		this.upLayout = upLayout;
		context = upLayout.context;
		this.onSetIndex = onSetIndex;
		questionHeader = new QuestionHeader();
		discoverHeader = new DiscoverHeader();
		chatHeader = new OtherHeader(R.string.chat);
		meHeader = new OtherHeader(R.string.me);
		setBackgroundColor(Color.TRANSPARENT);
		// This addView order fixes the child indexes 0 to 3 that changeHeader maps pages onto.
		addView(questionHeader, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(discoverHeader, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(chatHeader, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(meHeader, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Only the three category pages drive the slider; scroll offsets on later pages are ignored.
	 */
	public void onScroll(int position, float positionOffset, int positionOffsetPixels) {
		if (position == 0 || position == 1 || position == 2) {
			questionHeader.tabbar.onScroll(position, positionOffset, positionOffsetPixels);
		}
	}
	
	/**
	 * Moves the slider for category pages and then swaps the header child; passing the page
	 * already shown animates nothing.
	 */
	public void setCurrent(int position) {
		if (position == 0 || position == 1 || position == 2) {
			questionHeader.tabbar.setCurrent(position);
		}
		changeHeader(position);
	}
	
	
	
	// Pages 0-2 share the question header; later pages map to the other headers
	private void changeHeader(int position) {
		final int current = getDisplayedChild();
		// Position 3 maps to child 1 and position 4 to child 2; any other position maps to child
		// 3.
		int next = 0;
		if (position == 0 || position == 1 || position == 2) next = 0;
		else if (position == 3) next = 1;
		else if (position == 4) next = 2;
		else next = 3;
		// Going to a later child, the new header rises from one height below while the old one
		// leaves upward; going back reverses both. For example, page 1 to page 3 moves child 0 to
		// child 1, so the in animation runs Y from 1 to 0 and the out animation from 0 to -1. An
		// equal index leaves both the display and the animations untouched, so swiping among pages
		// 0 to 2 never slides the header.
		if (next > current) {
			setInAnimation(getAnimation(1, 0));
			setOutAnimation(getAnimation(0, -1));
			setDisplayedChild(next);
		} else if (next < current) {
			setInAnimation(getAnimation(-1, 0));
			setOutAnimation(getAnimation(0, 1));
			setDisplayedChild(next);
		}
	}
	
	/**
	 * Builds a 250 ms vertical slide measured in multiples of the view's own height; X stays 0,
	 * and from and to are the Y start and end, so 1 means one full height down.
	 */
	private Animation getAnimation(float from, float to) {
		final Animation rtn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
									 Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		rtn.setDuration(250);
		rtn.setRepeatCount(0);
		return rtn;
	}
	
	private final Storage.IntRunnable onSetIndex;
	private class QuestionHeader extends LinearLayout {
		SliderTabHeader tabbar;
		public QuestionHeader() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			tabbar = new SliderTabHeader(context, Skin.BG);
			// Tab order must match the pager order, because each tab reports its own position as
			// the page index.
			tabbar.addTab(R.string.category_work, new Runnable() {
				public void run() {
					onSetIndex.run(0);
				}
			});
			tabbar.addTab(R.string.category_life, new Runnable() {
				public void run() {
					onSetIndex.run(1);
				}
			});
			tabbar.addTab(R.string.category_rumor, new Runnable() {
				public void run() {
					onSetIndex.run(2);
				}
			});
			final ImageFrameButton menu = new ImageFrameButton(context, R.drawable.menu_search, new Runnable() {
				public void run() {
					ModeDialog.open(upLayout, QList.MODE_NEW);
				}
			});
			menu.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			menu.pressedColor = Skin.TITLE_BG_PRESSED;
			menu.setPadding(UpDialog.TitleLayout.padding, UpDialog.TitleLayout.padding,
							UpDialog.TitleLayout.padding, UpDialog.TitleLayout.padding);
			addView(tabbar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
			addView(menu, new LinearLayout.LayoutParams(UpDialog.TitleLayout.size, UpDialog.TitleLayout.size));
		}
	}
	
	private class DiscoverHeader extends LinearLayout {
		final TextButton sex;
		final TextButton location;
		public DiscoverHeader() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			final OtherHeader text = new OtherHeader(R.string.discover);
			final int padding = Noza.scale(12);
			// The label starts empty and is filled by init() at the end of the constructor from
			// the stored filter value.
			sex = new TextButton(context, "", 13, Skin.TITLE_COLOR_DARK,
										 Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
				public void run() {
					// The list is rebuilt on each tap so the check mark follows the current stored
					// value; values 0, 1 and 2 pair with the all, diff and same strings.
					final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
					commands.add(new Dropdown.Command(upLayout.user.lastLoginSex == 0 ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_sex_all), new Runnable() {
						public void run() {
							// Choosing the option already in force does nothing. Otherwise the
							// label, the stored value, the saved user, the refreshed list and an
							// analytics event follow in that order.
							if (upLayout.user.lastLoginSex != 0) {
								sex.setText(R.string.chemical_sex_all);
								upLayout.user.lastLoginSex = 0;
								upLayout.user.save();
								upLayout.refreshUserList();
								MobclickAgent.onEvent(getContext(), "filter_sex");
							}
						}
					}));
					commands.add(new Dropdown.Command(upLayout.user.lastLoginSex == 1 ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_sex_diff), new Runnable() {
						public void run() {
							if (upLayout.user.lastLoginSex != 1) {
								sex.setText(R.string.chemical_sex_diff);
								upLayout.user.lastLoginSex = 1;
								upLayout.user.save();
								upLayout.refreshUserList();
								MobclickAgent.onEvent(getContext(), "filter_sex_diff");
							}
						}
					}));
					commands.add(new Dropdown.Command(upLayout.user.lastLoginSex == 2 ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_sex_same), new Runnable() {
						public void run() {
							if (upLayout.user.lastLoginSex != 2) {
								sex.setText(R.string.chemical_sex_same);
								upLayout.user.lastLoginSex = 2;
								upLayout.user.save();
								upLayout.refreshUserList();
								MobclickAgent.onEvent(getContext(), "filter_sex_same");
							}
						}
					}));
					// The header's height is read at tap time, after layout has given the header a
					// size.
					new Dropdown(upLayout, commands, MainHeader.this.getHeight());
				}
			});
			sex.setPadding(padding, padding, padding, padding);
			location = new TextButton(context, "", 13, Skin.TITLE_COLOR_DARK,
										 Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
				public void run() {
					final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
					// Same pattern as the sex filter, applied to lastLoginLocation, with 0, 1 and
					// 2 paired with the all, sameprovince and samecity strings.
					commands.add(new Dropdown.Command(upLayout.user.lastLoginLocation == 0 ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_location_all), new Runnable() {
						public void run() {
							if (upLayout.user.lastLoginLocation != 0) {
								location.setText(R.string.chemical_location_all);
								upLayout.user.lastLoginLocation = 0;
								upLayout.user.save();
								upLayout.refreshUserList();
								MobclickAgent.onEvent(getContext(), "filter_location");
							}
						}
					}));
					commands.add(new Dropdown.Command(upLayout.user.lastLoginLocation == 1 ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_location_sameprovince), new Runnable() {
						public void run() {
							if (upLayout.user.lastLoginLocation != 1) {
								location.setText(R.string.chemical_location_sameprovince);
								upLayout.user.lastLoginLocation = 1;
								upLayout.user.save();
								upLayout.refreshUserList();
								MobclickAgent.onEvent(getContext(), "filter_location_sameprovince");
							}
						}
					}));
					// The inverted test picks the same icons as the other options, showing the
					// check mark only when the value is 2.
					commands.add(new Dropdown.Command(upLayout.user.lastLoginLocation != 2 ? R.drawable.sign_blank : R.drawable.sign_ok, context.getString(R.string.chemical_location_samecity), new Runnable() {
						public void run() {
							if (upLayout.user.lastLoginLocation != 2) {
								location.setText(R.string.chemical_location_samecity);
								upLayout.user.lastLoginLocation = 2;
								upLayout.user.save();
								upLayout.refreshUserList();
								MobclickAgent.onEvent(getContext(), "filter_location_samecity");
							}
						}
					}));
					new Dropdown(upLayout, commands, MainHeader.this.getHeight());
				}
			});
			// The doubled right padding sets the last button further in from the header's right
			// end.
			location.setPadding(padding, padding, padding * 2, padding);
			// The title takes the leftover width with weight 1, which pushes both filter buttons
			// and the divider between them to the right.
			addView(text, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			addView(sex, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(new LineVertical(context, Skin.COLOR_DARK), new LinearLayout.LayoutParams(Noza.scale(2), Noza.scale(24)));
			addView(location, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			init();
		}
		public void init() {
			// A stored value outside 0 to 2 leaves the matching label empty.
			if (upLayout.user.lastLoginSex == 0) sex.setText(R.string.chemical_sex_all);
			else if (upLayout.user.lastLoginSex == 1) sex.setText(R.string.chemical_sex_diff);
			else if (upLayout.user.lastLoginSex == 2) sex.setText(R.string.chemical_sex_same);
			if (upLayout.user.lastLoginLocation == 0) location.setText(R.string.chemical_location_all);
			else if (upLayout.user.lastLoginLocation == 1) location.setText(R.string.chemical_location_sameprovince);
			else if (upLayout.user.lastLoginLocation == 2) location.setText(R.string.chemical_location_samecity);
		}
	}
	
	/**
	 * Single-line title text ellipsized at the end, used for chat and me and as the title inside
	 * the discover header.
	 */
	private class OtherHeader extends CnTextView {
		public OtherHeader(int text) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			setTextSize(18);
			setTextColor(Skin.TITLE_COLOR);
			setSingleLine(true);
			setEllipsize(TextUtils.TruncateAt.END);
			setText(text);
		}
	}
	
	private final QuestionHeader questionHeader;
	private final DiscoverHeader discoverHeader;
	private final OtherHeader chatHeader;
	private final CnTextView meHeader;
	
}
