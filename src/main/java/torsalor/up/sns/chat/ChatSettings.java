/*
 * Shows a dialog with two swipeable pages of random-chat preferences. One page toggles which
 * target sexes the user accepts and the other picks when chats are accepted. A tab header in the
 * title row and the ViewPager drive each other: tapping a tab moves the pager, and swiping moves
 * the tab highlight. Each page writes its change into the user's profile and saves it at once. On
 * dismiss the profile is synced and the caller's callback is handed to that sync, while two static
 * helpers turn the stored values into display text.
 */
package torsalor.up.sns.chat;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.SexSelectorLayout;
import torsalor.up.util.layout.SliderTabHeader;
import torsalor.up.util.layout.TextViewBorderLeft;

public class ChatSettings extends UpDialog {
	
	private final ViewPager pager;
	private final SliderTabHeader indicator;
	
	private final TargetSettings targetSettings;
	private final TimeSettings timeSettings;
	
	public ChatSettings(final UpLayout upLayout, final Runnable onDismiss) {
		super(upLayout, false);
		frame.title.setVisibility(View.GONE);
		
		// Both pages are built once and must exist before the adapter below, because
		// instantiateItem and destroyItem hand out these same instances instead of creating new
		// ones.
		targetSettings = new TargetSettings();
		timeSettings = new TimeSettings();
		
		indicator = new SliderTabHeader(context, Skin.BG);
		// The tab callbacks read pager, which is assigned further down; this works because they
		// run only on a tap, after construction. Tab order must match the adapter positions: 0 is
		// the target page and 1 is the time page.
		indicator.addTab(R.string.randomchat_target, new Runnable() {
			@Override
			public void run() {
				try {
					pager.setCurrentItem(0, true);
					indicator.setCurrent(0);
					System.gc();
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		});
		indicator.addTab(R.string.randomchat_time, new Runnable() {
			@Override
			public void run() {
				try {
					pager.setCurrentItem(1, true);
					indicator.setCurrent(1);
					System.gc();
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		});
		frame.titleLayout.addView(indicator, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		
		pager = new ViewPager(context);
		// With two fixed pages and the same view objects reused, instantiateItem returns the view
		// itself as the page key, so isViewFromObject compares by identity. Saving and restoring
		// state do nothing, so the pager keeps no page position across recreation.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(position == 0 ? targetSettings : timeSettings);
			}

			@Override
			public void finishUpdate(View container) {}

			@Override
			public int getCount() {
				return 2;
			}
			
			@Override
			public Object instantiateItem(View container, int position) {
				final LinearLayout layout = position == 0 ? targetSettings : timeSettings;
				((ViewPager) container).addView(layout, 0);
				return layout;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {}

			@Override
			public Parcelable saveState() {
				return null;
			}

			@Override
			public void startUpdate(View container) {}
		});
		// Keeps the header in step with swipes: onPageScrolled forwards the offset so the
		// indicator can slide, and onPageSelected fixes the highlighted tab once a page settles.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				indicator.onScroll(position, positionOffset, positionOffsetPixels);
			}
			@Override
			public void onPageSelected(int position) {
				indicator.setCurrent(position);
				System.gc();
			}
		});
		frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Changes are already saved locally; dismissing pushes them with user.sync, and the
		// caller's onDismiss runs inside the first callback passed to sync, not directly here,
		// while the string callback ignores its argument.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				upLayout.user.sync(new Runnable() {
					@Override
					public void run() {
						if (onDismiss != null) onDismiss.run();
					}
				}, new Utils.StringRunnable() {
					@Override
					public void run(final String rtn) {
					}
				});
				System.gc();
			}
		});
	}
	
	/**
	 * Accept-time page: a drop-down of five options whose list index maps to profile.accept_time,
	 * with indexes 0 to 3 stored unchanged and index 4 stored as -1.
	 */
	private class TimeSettings extends LinearLayout {
		int selection = 0;
		final DropDownSelector.DropDownOptions selector;
		public TimeSettings() {
			super(ChatSettings.this.context);
			// Starts from the stored value; -1 is mapped back to option 4 when the initial
			// selection is set below.
			selection = upLayout.user.profile.accept_time;
			final int padding = UpLayout.scale(20);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setBackgroundColor(Skin.BG);
			this.setPadding(padding, padding, padding, padding);
			TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
			textHelp.setText(Html.fromHtml(context.getString(R.string.randomchat_time_hint)));
			this.addView(textHelp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			final ArrayList<String> options = new ArrayList<String>();
			options.add(context.getString(R.string.accepttime_always_yes));
			options.add(context.getString(R.string.accepttime_day));
			options.add(context.getString(R.string.accepttime_evening));
			options.add(context.getString(R.string.accepttime_eveningandweekend));
			options.add(context.getString(R.string.accepttime_always_no));
			// Matches the chosen text against the options case-insensitively. If nothing matches,
			// selection keeps its last value. The profile is written and saved only when the value
			// differs, e.g. choosing the evening option while accept_time is already 2 saves
			// nothing.
			selector = new DropDownSelector.DropDownOptions(context, options, new Utils.StringRunnable() {
				@Override
				public void run(String text) {
					for (int i = 0; i < options.size(); i++) {
						if (!options.get(i).equalsIgnoreCase(text)) continue;
						// The last option ("always no") is stored as -1
						if (i == 4) selection = -1;
						else selection = i;
						selector.setSelection(text);
						break;
					}
					if (selection != upLayout.user.profile.accept_time) {
						upLayout.user.profile.accept_time = selection;
						upLayout.user.save();
					}
				}
			});
			selector.setSelection(options.get(selection == -1 ? 4 : selection));
			// Hints are attached to options 1 to 3 only; the always-yes and always-no options get
			// none.
			selector.setHint(1, context.getString(R.string.accepttime_day_hint));
			selector.setHint(2, context.getString(R.string.accepttime_evening_hint));
			selector.setHint(3, context.getString(R.string.accepttime_eveningandweekend_hint));
			final LinearLayout inner = new LinearLayout(context);
			inner.setBackgroundColor(Color.TRANSPARENT);
			inner.setGravity(Gravity.CENTER);
			inner.setPadding(padding, 0, padding, padding);
			inner.addView(selector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}
	
	/**
	 * Target page: a sex selector whose taps toggle entries in a list loaded from the profile,
	 * written back as the profile's accept string on every tap.
	 */
	private class TargetSettings extends LinearLayout {
		private final ArrayList<Integer> selections;
		private final SexSelectorLayout inner;

		public TargetSettings() {
			super( ChatSettings.this.context);
			final LinearLayout.LayoutParams matchWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			final int padding = UpLayout.scale(20);
			selections = upLayout.user.profile.getTargetSexList();
			TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
			textHelp.setText(Html.fromHtml(context.getString(R.string.randomchat_target_hint)));
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER_HORIZONTAL);
			this.setPadding(padding, padding, padding, padding);
			this.addView(textHelp, matchWrap);
			inner = new SexSelectorLayout(context, new Utils.IntRunnable() {
				@Override
				public void run(int rtn) {
					// Integer.valueOf makes remove use the object overload; with a plain int,
					// remove(int) would treat rtn as a list index.
					if (selections.contains(rtn)) {
						selections.remove(Integer.valueOf(rtn));
					} else {
						selections.add(Integer.valueOf(rtn));
					}
					inner.setSelection(selections);
					// Rebuilds the whole accept string in list order, e.g. [2, 1] becomes "[2][1]"
					// and an empty list gives an empty string, then saves immediately.
					String newAccept = "";
					for (int i = 0; i < selections.size(); i++) {
						newAccept += "[" + selections.get(i) + "]";
					}
					upLayout.user.profile.accept = newAccept;
					upLayout.user.save();
				}
			});
			inner.setSelection(selections);
			this.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}
	
	/**
	 * Maps -1 to always no, 0 to always yes, 1 to day, 2 to evening and 3 to evening and weekend;
	 * any other value falls back to the always-yes label.
	 */
	public static String getAcceptTimeString(final User user) {
		return user.profile.accept_time == -1 ? user.context.getString(R.string.accepttime_always_no) : user.profile.accept_time == 0 ? user.context.getString(R.string.accepttime_always_yes) : user.profile.accept_time == 1 ? user.context.getString(R.string.accepttime_day) : user.profile.accept_time == 2 ? user.context.getString(R.string.accepttime_evening) : user.profile.accept_time == 3 ? user.context.getString(R.string.accepttime_eveningandweekend) : user.context.getString(R.string.accepttime_always_yes);
	}
	
	/**
	 * For a non-negative accept time the time label is wrapped in the left_ and right_ strings and
	 * followed by the target sex text; for any negative value only the time label is returned.
	 */
	public static String getCharSettingString(final User user) {
		return user.profile.accept_time >= 0 ? (user.context.getString(R.string.left_) + getAcceptTimeString(user) + user.context.getString(R.string.right_) + user.profile.getTargetSexString(user.context)) : getAcceptTimeString(user);
		
	}
	
}
