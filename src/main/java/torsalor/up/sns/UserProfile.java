/*
 * Shows another user's profile as a dialog, and for coaches a coach profile as well, either alone
 * or in a two-tab pager. The static open methods resolve a shortcut URL or a user id into a
 * UserItem, then send the viewer's own non-coach profile to My and everything else to this dialog.
 * The constructor builds a UserProfileLayout and/or a CoachProfileLayout, calls set() on each to
 * fill it from the shared userItem, and gives managers a title-bar menu of account actions. Server
 * calls go through Network with the viewer's credentials appended; most actions dismiss the dialog
 * on success, and the dismiss listener then runs the caller's onDismiss.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.CoachByLabel;
import torsalor.noza.column.CoachEditor;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnList;
import torsalor.noza.column.phase.PhaseList;
import torsalor.noza.column.phase.PhasePurchase;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionList;
import torsalor.up.doc.LabelsDialog;
import torsalor.up.doc.LabelsLayout;
import torsalor.up.mix.Mix;
import torsalor.up.mix.MixView;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.user.BankCard;
import torsalor.up.sns.user.My;
import torsalor.up.sns.user.MyCash;
import torsalor.up.sns.user.MyCoupon;
import torsalor.up.sns.user.UserHeader;
import torsalor.up.sns.user.UserItem;
import torsalor.up.sns.user.UserPresetLabels;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringListRunnable;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.browser.WebLink;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.LineVertical;
import torsalor.up.util.layout.ListLine;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.SliderTabHeader;
import torsalor.up.util.layout.Splitter;
import torsalor.up.util.layout.TextButton;
import torsalor.up.util.layout.TextViewBorderLeft;

public class UserProfile extends UpDialog {
	
	/**
	 * Prefixes checked by openUrl; neither is a prefix of the other, so the order of the checks
	 * there does not matter.
	 */
	public static final String SHORTCUT = "torsalor:user";
	public static final String SHORTCUT_COACH = "torsalor:coach";
	
	/**
	 * The profile shown; set once by the constructor and read by every nested layout and menu
	 * action.
	 */
	private UserItem userItem = null;
	
	/**
	 * Opens a profile from a shortcut URL. It does nothing when the URL has no "id" argument or
	 * matches neither prefix, and the coach prefix opens with coachFirst set so the coach tab is
	 * shown first.
	 */
	public static void openUrl(final UpLayout upLayout, final String url) {
		final HashMap<String, String> arguments = Network.getUrlArguments(url);
		if (!arguments.containsKey("id")) return;
		final String id = arguments.get("id");
		if (url.startsWith(UserProfile.SHORTCUT)) {
			UserProfile.open(upLayout, id);
		} else if (url.startsWith(UserProfile.SHORTCUT_COACH)) {
			UserProfile.open(upLayout, id, true, false, null);
		}
	}
	
	/**
	 * Plain user-profile entry point: coach tab not preferred, labels not loaded, no dismiss
	 * callback.
	 */
	public static void open(final UpLayout upLayout, final String userid) {
		open(upLayout, userid, false, false, null);
	}
	
	/**
	 * Fetches the user from the server behind a progress dialog, then continues with the UserItem
	 * overload. Both callbacks hide the progress first; on failure the returned message is shown
	 * in an alert and no dialog opens.
	 */
	public static void open(final UpLayout upLayout, final String userid, final boolean coachFirst, final boolean loadLabels, final Runnable onDismiss) {
		
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		UserItem.syncWithServer(upLayout.user, userid, new StringRunnable() { public void run(String rtn) {
			Progress.hide(upLayout.context);
			Alert.alert(upLayout.context, rtn);
		}}, new UserItem.OnUserItemReady() { public void run(UserItem userItem) {
			Progress.hide(upLayout.context);
			open(upLayout, userItem, coachFirst, loadLabels, onDismiss);
		}});
		
	}
	
	/**
	 * The viewer's own profile opens My instead of this dialog unless coachFirst asks for the
	 * coach view. For example, own id with coachFirst false goes to My.open, while any other id
	 * builds a UserProfile.
	 */
	public static void open(final UpLayout upLayout, final UserItem userItem, final boolean coachFirst, final boolean loadLabels, final Runnable onDismiss) {
		if (upLayout.user.id.equals(userItem.id) && !coachFirst) {
			My.open(upLayout, onDismiss);
		} else {
			new UserProfile(upLayout, userItem, coachFirst, loadLabels, onDismiss);
		}
	}
	
	/**
	 * When true, the user page adds and fetches the editable ULabels block; when false it is never
	 * shown or loaded.
	 */
	private final boolean loadLabels;
	
	/**
	 * Either one of these may be null depending on which layout the constructor chose; code that
	 * touches them checks for null or runs only where that layout exists.
	 */
	private final CoachProfileLayout coachProfile;
	private final UserProfileLayout userProfile;
	/**
	 * Caller's callback, run from the dismiss listener and, after a coach approval of the viewer's
	 * own account, again once the account is resynced.
	 */
	private Runnable onDismiss = null;
	
	/**
	 * Chooses one of three layouts from who is viewing and the coach flag, fills it, attaches the
	 * manager menu when there is a user page, and registers the dismiss handling.
	 */
	public UserProfile(final UpLayout upLayout, final UserItem userItem, final boolean coachFirst, final boolean loadLabels, final Runnable onDismiss) {
		
		super(upLayout, false);
		
		this.userItem = userItem;
		this.onDismiss = onDismiss;
		this.loadLabels = loadLabels;

		this.frame.content.setBackgroundColor(Skin.BG);
		
		// Coach page only: the viewer's own account, a coach flag other than zero, and coachFirst
		// set. The title is set here because there are no tabs.
		if (upLayout.user.id.equals(userItem.id) && userItem.profile.is_coach != 0 && coachFirst) {
			this.frame.title.setText(R.string.coach_profile);
			coachProfile = new CoachProfileLayout(); coachProfile.set();
			userProfile = null;
			this.frame.content.addView(coachProfile, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} else if (upLayout.user.id.equals(userItem.id) && userItem.profile.is_coach != 0 || (upLayout.user.canManage && userItem.profile.is_coach != 0) || userItem.profile.is_coach == 2) {
			// Both profiles in a pager with a tab header in the title bar
			userProfile = new UserProfileLayout(); userProfile.set();
			// Both layouts are built and filled up front; the adapter below only attaches and
			// detaches these same two instances.
			coachProfile = new CoachProfileLayout(); coachProfile.set();
			// The pager and the tab header keep each other in sync: tab clicks move the pager, and
			// pager scrolls and selections move the header.
			final ViewPager pager = new ViewPager(context);
			pager.setBackgroundColor(Skin.BG);
			final SliderTabHeader header = new SliderTabHeader(context, Skin.BG);
			// Tab 0 is the user page and tab 1 the coach page, matching the positions the adapter
			// returns.
			header.addTab(R.string.userprofile, 14, new Runnable() { public void run() { header.setCurrent(0); pager.setCurrentItem(0, true); }});
			header.addTab(R.string.coach_profile, 14, new Runnable() { public void run() { header.setCurrent(1); pager.setCurrentItem(1, true); }});
			frame.title.setVisibility(View.GONE);
			// The tab header is inserted at index 1 of the title bar and takes the remaining
			// width, standing in for the hidden title text.
			frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			// A fixed two-page adapter using the older View-based callbacks; state saving is a
			// no-op because the pages are rebuilt with the dialog.
			pager.setAdapter(new PagerAdapter() {
				public int getCount() { return 2; }
				public boolean isViewFromObject(View view, Object object) { return view == object; }
				public void finishUpdate(View view) { }
				// Returns the page view itself as the key, which is why isViewFromObject can
				// compare by identity.
				public Object instantiateItem(View viewPager, int position) {
					FrameLayout layout = (position == 0) ? userProfile : coachProfile;
					((ViewPager)viewPager).addView(layout);
					return layout;
				}
				// The view must be removed here, because adding a view that still has a parent
				// throws when the pager instantiates that page again.
				public void destroyItem(View viewPager, int position, Object view) {
					FrameLayout layout = (position == 0) ? userProfile : coachProfile;
					((ViewPager)viewPager).removeView(layout);
				}
				public void restoreState(Parcelable arg0, ClassLoader arg1) { }
				public Parcelable saveState() { return null; }
				public void startUpdate(View arg0) { }
			});
			// Scroll offsets drive the header's slider animation; on selection it also requests a
			// garbage collection.
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int position) { }
				public void onPageScrolled(int position, float offset, int offsetPixels) {
					header.onScroll(position, offset, offsetPixels);
				}
				public void onPageSelected(int position) {
					header.setCurrent(position);
					System.gc();
				}
			});
			frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// Jumps without animation so the dialog opens directly on the chosen tab.
			if (coachFirst) {
				header.setCurrent(1); pager.setCurrentItem(1, false);
			} else {
				header.setCurrent(0); pager.setCurrentItem(0, false);
			}
		} else {
			this.frame.title.setText(R.string.userprofile);
			userProfile = new UserProfileLayout(); userProfile.set();
			coachProfile = null;
			this.frame.content.addView(userProfile, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// Managers get an action dropdown, but only when a user page exists, so the coach-only
		// layout never has this menu.
		if (userProfile != null && upLayout.user.canManage) frame.titleLayout.setMenu(new Runnable() { public void run() {
			final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
			// Opens a web page with this user's body test results, passing the viewer's URL
			// credentials.
			commands.add(new Dropdown.Command(R.drawable.web_size, context.getString(R.string.tabodytest), new Runnable() { public void run() {
				new WebLink(upLayout, "http://user.fitness.example/inbody_result_by_user.php?userid=" + userItem.id + "&" + upLayout.user.getUrlArgu());
			}}));
			commands.add(new Dropdown.Command(R.drawable.web_money, context.getString(R.string.tamoney), new Runnable() { public void run() { if (userItem != null) new MyCash(upLayout, userItem.id); }}));
			commands.add(new Dropdown.Command(R.drawable.web_coupon, context.getString(R.string.tacoupon), new Runnable() { public void run() { if (userItem != null) new MyCoupon(upLayout, userItem.id, false, null); }}));
			commands.add(new Dropdown.Command(R.drawable.web_phase, context.getString(R.string.ta_phase), new Runnable() { public void run() { if (userItem != null) new PhaseList(upLayout, userItem.id, null); }}));
			// This command and the next open PhasePurchase for this user and differ only in the
			// boolean argument.
			commands.add(new Dropdown.Command(R.drawable.web_income, context.getString(R.string.ta_coach_purchase_list), new Runnable() { public void run() { if (userItem != null) new PhasePurchase(upLayout, 999, userItem.id, true, null, null); }}));
			commands.add(new Dropdown.Command(R.drawable.web_payment, context.getString(R.string.ta_purchase_list), new Runnable() { public void run() { if (userItem != null) new PhasePurchase(upLayout, 999, userItem.id, false, null, null); }}));
			// Password reset goes through a confirmation dialog before any request is made.
			commands.add(new Dropdown.Command(R.drawable.web_reload, context.getString(R.string.reset_password), new Runnable() { public void run() { if (userItem != null) Confirm.confirm(context, context.getString(R.string.reset_password_cfm), new Runnable() { public void run() { resetPassword(); }}, null); }}));
			commands.add(new Dropdown.Command(R.drawable.web_company, context.getString(R.string.add_column_company), new Runnable() { public void run() { if (userItem != null) new UserCompany(upLayout, userItem, new Runnable() { public void run() { userProfile.userHeader.setUserItem(userItem); }}); }}));
			commands.add(new Dropdown.Command(R.drawable.web_black, context.getString(R.string.forbidtheuser), new Runnable() { public void run() {
				if (userItem == null) return;
				// A forbidden value counts as set only when it is non-null, non-blank, not the
				// all-zero timestamp and not the literal text "null". In that case the manager
				// sees the current ban and its reason and can lift it or ban again; otherwise the
				// ban-length menu opens directly.
				if (userItem.profile.forbidden != null && userItem.profile.forbidden.trim().length() != 0 && !userItem.profile.forbidden.trim().equals("0000-00-00 00:00:00") && !userItem.profile.forbidden.trim().equalsIgnoreCase("null")) {
					String message = context.getString(R.string.forbidtheuser_to);
					message += userItem.profile.forbidden;
					message += "<BR><FONT COLOR=RED>" + userItem.profile.forbidden_reason + "</FONT>";
					// Lifting a ban sends days = -1 with an empty reason; banning again goes
					// through the same length menu as a fresh ban.
					Confirm.confirm(context, message, context.getString(R.string.deleteforbid), new Runnable() { public void run() { forbid(-1, ""); }}, context.getString(R.string.reforbid), new Runnable() { public void run() { forbid(); }}, true);
				} else {
					forbid();
				}
			}}));
			// Shows the user's id as a menu entry whose action does nothing.
			commands.add(new Dropdown.Command(R.drawable.web_info, "ID: " + userItem.id, new Runnable() { public void run() { }}));
			// The dropdown is placed just below the title bar, using its current height as the
			// offset.
			new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
		}});
		
		// Runs on every dismissal path, including the dismiss() calls made after successful server
		// actions.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});
		
		// Records an analytics event each time a profile dialog is built.
		MobclickAgent.onEvent(getContext(), "feature_profile");
		
	}
	
	/**
	 * Asks the server to reset this user's password and toasts on success; the dialog stays open.
	 */
	private void resetPassword() {
		String url = "http://user.fitness.example/reset_password.php?" + upLayout.user.getUrlArgu();
		url += "&userid=" + userItem.id;
		Progress.show(context, context.getString(R.string.waiting));
		Network.exec(upLayout.user, url, new Runnable() { public void run() {
			Alert.toast(context, R.string.submit_ok);
		}});
	}
	
	/**
	 * Sends the ban request with the day count and the URL-encoded reason, then toasts and closes
	 * the dialog on success. A value of -1 days is the lift-ban case used by the forbid menu.
	 */
	private void forbid(final int days, final String forbiddenReason) {
		String url = "http://user.fitness.example/forbidden.php?" + upLayout.user.getUrlArgu();
		url += "&userid=" + userItem.id;
		url += "&days=" + days;
		url += "&forbidden_reason=" + Encode.encode(forbiddenReason);
		Progress.show(context, context.getString(R.string.waiting));
		Network.exec(upLayout.user, url, new Runnable() { public void run() {
			Alert.toast(context, R.string.submit_ok);
			dismiss();
		}});
	}	
	/**
	 * Ban length picker; each entry hides the menu before asking for a reason, so the menu and the
	 * prompt are never shown together.
	 */
	private void forbid() {
		final MenuList menu = new MenuList(context);
		menu.addLine(R.string.forbid_3, new Runnable() { public void run() { Menu.hide(context); forbid(3); }});
		menu.addLine(R.string.forbid_7, new Runnable() { public void run() { Menu.hide(context); forbid(7); }});
		menu.addLine(R.string.forbid_30, new Runnable() { public void run() { Menu.hide(context); forbid(30); }});
		menu.addLine(R.string.forbid_90, new Runnable() { public void run() { Menu.hide(context); forbid(90); }});
		Menu.show(menu);
	}
	/**
	 * Prompts for a reason starting from empty text and passes whatever is entered, including an
	 * empty string, to the request.
	 */
	private void forbid(final int days) {
		new Prompt(context, context.getString(R.string.forbid_reason_input), "", "", new StringRunnable() { public void run(final String input) {
			forbid(days, input);
		}});
	}
	
	//User Profile Layout
	
	private class UserProfileLayout extends ScrollView {
		
		/**
		 * Inner scrolling column that holds every row of the user page.
		 */
		private final LinearLayout layout;
		private final UserHeader userHeader;
		/**
		 * The viewer's private note on this user; empty means none. It is updated only after the
		 * server accepts a new value.
		 */
		private String markContent = "";
		private final ListLine mark;
		private final LinearLayout markLayout;
		private final ListLine slogan;
		private final LinearLayout sloganLayout;
		private final ULabels labels;
		
		/**
		 * Builds the user page rows: header, slogan, links to owned columns, joined columns and
		 * articles, the private-note row, labels when enabled, and a chat button for other users.
		 * Values are filled later by set().
		 */
		public UserProfileLayout() {
			super(context);
			// Captured once, so the links and the chat button below always use the id this page
			// was built for.
			final String userid = userItem.id;
			
			layout = new LinearLayout(context);
			layout.setBackgroundColor(Skin.BG); layout.setOrientation(LinearLayout.VERTICAL);
			addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			final int blank = UpLayout.scale(20);
			userHeader = new UserHeader(upLayout);
			
			// Tapping the note row prompts with the current note prefilled, saves it, and on
			// success stores and redisplays it. The text is URL-encoded for the request.
			mark = new ListLine(context, R.drawable.icon_mark, "", new Runnable() { public void run() {
				if (userItem == null) return;
				new Prompt(context, context.getString(R.string.hint_inputmark), context.getString(R.string.hint_addmark_hint), markContent, InputType.TYPE_CLASS_TEXT, true, true, new StringRunnable() { public void run(final String input) {
					if (userItem == null) return;
					String url = "http://friend.fitness.example/mark_set.php?" + upLayout.user.getUrlArgu();
					url += "&userid=" + userItem.id;
					url += "&content=" + Encode.encode(input);
					Progress.show(context, context.getString(R.string.waiting));
					Network.exec(upLayout.user, url, new Runnable() { public void run() {
						Progress.hide(context);
						markContent = input;
						setMark();	
					}});
				}});
			}});
			// With an empty note the row shows this hint in place of text.
			mark.titleView.setHint(R.string.hint_addmark); mark.titleView.setTextSize(14);
			markLayout = new LinearLayout(context);
			markLayout.setBackgroundColor(Color.TRANSPARENT); markLayout.setOrientation(LinearLayout.VERTICAL);
			markLayout.addView(new Blank(context, blank)); markLayout.addView(new Line(context));
			markLayout.addView(mark, params); markLayout.addView(new Line(context));
			
			// Slogan row has no click action; its whole block is hidden by set() when the slogan
			// is empty.
			slogan = new ListLine(context, R.drawable.icon_slogan, "", null); slogan.titleView.setTextSize(14);
			sloganLayout = new LinearLayout(context);
			sloganLayout.setBackgroundColor(Color.TRANSPARENT); sloganLayout.setOrientation(LinearLayout.VERTICAL);
			sloganLayout.addView(new Blank(context, blank)); sloganLayout.addView(new Line(context));
			sloganLayout.addView(slogan, params); sloganLayout.addView(new Line(context));
			
			labels = new ULabels(upLayout);
			
			layout.addView(new Blank(context, blank)); layout.addView(new Line(context));
			layout.addView(userHeader, params);
			layout.addView(sloganLayout, params); 
			layout.addView(new Blank(context, blank)); layout.addView(new Line(context));
			layout.addView(new ListLine(context, R.drawable.icon_coach, R.string.taownedcolumn, new Runnable() { public void run() { if (userItem != null) new ColumnList(upLayout, Column.MODE_OWNED, userItem.id, null, false); }}), params);
			layout.addView(new Line(context));
			layout.addView(new ListLine(context, R.drawable.icon_column, R.string.tajoinedcolumn, new Runnable() { public void run() { if (userItem != null) new ColumnList(upLayout, Column.MODE_FOLLOW, userid, null, false); }}), params);
			layout.addView(new Line(context));
			layout.addView(new ListLine(context, R.drawable.icon_artical, R.string.taarticals, new Runnable() { public void run() { if (userItem != null) new QuestionList(upLayout, Question.MODE_MY, userid, null); }}), params);
			layout.addView(new Line(context));
			layout.addView(markLayout, params);
			// Labels sit in a padded frame added only when loadLabels is true, and set() fetches
			// them under the same flag.
			if (loadLabels) {
				final FrameLayout labelsLayout = new FrameLayout(context);
				labelsLayout.setPadding(UpLayout.scale(30), UpLayout.scale(15), UpLayout.scale(30), 0);
				labelsLayout.addView(labels, params);
				layout.addView(labelsLayout);
			}
			
			// The chat button is added only for other users who are not on the viewer's black
			// list, checked against the local friend cache at build time.
			if (!upLayout.user.id.equals(userid)) {
				final Friend friend = upLayout.user.friendCache.findFriend(userid);
				if (friend == null || !friend.isBlack()) {
					final TextButton button = new TextButton(context, context.getString(R.string.friend_chat), 15, Color.WHITE, Skin.COLORFUL, Skin.COLORFUL_DARK, new Runnable() { public void run() {
						// A forbidden viewer's tap does nothing; a successful chat start closes
						// this dialog through the callback.
						if (upLayout.user.isForbidden()) return;
						if (userItem == null) return;
						Chat.chat(upLayout, userid, new Runnable() {  public void run() {
							dismiss();
						}});
					}});
					button.setPadding(blank, blank, blank, blank);
					final FrameLayout buttonLayout = new FrameLayout(context);
					buttonLayout.setPadding(UpLayout.scale(30), UpLayout.scale(30), UpLayout.scale(30), 0);
					buttonLayout.addView(button, params);
					layout.addView(buttonLayout, params);
				}
			}
			// Bottom spacing so the last row can scroll clear of the screen edge.
			layout.addView(new Blank(context, UpLayout.scale(40)));
			
		}
		
		/**
		 * Fills the page from userItem. For another user it also fetches the private note,
		 * clearing it if the request fails, and it fetches labels only when loadLabels is true.
		 */
		public void set() {
			if (userItem == null) return;
			
			userHeader.setUserItem(userItem);
			
			if (userItem.profile.slogan != null && userItem.profile.slogan.trim().length() > 0) {
				slogan.titleView.setEmojiText(userItem.profile.slogan); sloganLayout.setVisibility(View.VISIBLE);
			} else {
				slogan.titleView.setEmojiText(""); sloganLayout.setVisibility(View.GONE);
			}
			
			// The private note is meaningless on one's own profile, so its block is hidden and
			// nothing is fetched.
			if (upLayout.user.id.equals(userItem.id)) {
				markLayout.setVisibility(View.GONE);
			} else {
				String url = "http://friend.fitness.example/mark_get.php?" + upLayout.user.getUrlArgu();
				url += "&userid=" + userItem.id;
				// The first callback handles failure and the second success; the returned note
				// arrives encoded and is decoded before display.
				Network.getResult(upLayout.user, url, new StringRunnable() { public void run(final String rtn) {
					markContent = ""; setMark();
				}}, new StringRunnable() { public void run(final String rtn) {
					markContent = Encode.decode(rtn); setMark();
				}});
				markLayout.setVisibility(View.VISIBLE);
			}
			
			if (loadLabels) labels.retrieve(userItem);
		}
		/**
		 * Shows the note prefixed by a fixed label, or empty text when the note is null or blank
		 * so the row's hint shows through.
		 */
		private void setMark() {
			if (markContent == null || markContent.trim().equals("")) {
				mark.titleView.setEmojiText("");
			} else {
				mark.titleView.setEmojiText(context.getString(R.string.markonta) + markContent);
			}
		}
		
	}
	
	/**
	 * Editable label list for a user, backed by the server: each add or remove is sent, then the
	 * whole list is fetched again and redrawn.
	 */
	public static class ULabels extends LabelsLayout {
		
		/**
		 * Set by retrieve(); add and remove read it, so retrieve must run before either is used.
		 */
		UserItem userItem = null;
		final UpLayout upLayout;
		
		public ULabels(UpLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
		}
		/**
		 * Replaces the inherited labels list with the server's lines, one label per line, and
		 * redraws. Failures are ignored and leave the current labels in place.
		 */
		public void retrieve(final UserItem userItem) {
			if (userItem == null) return;
			this.userItem = userItem;
			String url = "http://user.fitness.example/label/list.php";
			url += "?" + upLayout.user.getUrlArgu();
			url += "&user_id=" + userItem.id;
			Network.getLines(upLayout.user, url, new StringRunnable() { public void run(final String rtn) {
				
			}}, new StringListRunnable() { public void run(final ArrayList<String> lines) {
				// Cleared before refilling so a refresh never duplicates labels.
				labels.clear();
				for (int i=0; i<lines.size(); i++) {
					labels.add(lines.get(i));
				}
				setLabels(labels);
			}});
		}
		
		/**
		 * Ignores null and blank labels; taps on a label otherwise have no effect here.
		 */
		@Override
		protected void open(String label) {
			if (label == null) return;
			if (label.trim().length() == 0) return;
		}
		/**
		 * A label already in the list is not sent again; a new one is URL-encoded and followed by
		 * a full retrieve so the displayed list matches the server.
		 */
		@Override
		protected void add(String label) {
			if (!labels.contains(label)) {
				String url = "http://user.fitness.example/label/add.php";
				url += "?" + upLayout.user.getUrlArgu();
				url += "&user_id=" + userItem.id;
				url += "&label=" + Encode.encode(label);
				Network.exec(upLayout.user, url, new Runnable() { public void run() {
					retrieve(userItem);
				}});
			}
		}
		/**
		 * Only labels present in the current list are sent for removal; success triggers a fresh
		 * retrieve.
		 */
		@Override
		protected void remove(final String label) {
			if (labels.contains(label)) {
				String url = "http://user.fitness.example/label/remove.php";
				url += "?" + upLayout.user.getUrlArgu();
				url += "&user_id=" + userItem.id;
				url += "&label=" + Encode.encode(label);
				Network.exec(upLayout.user, url, new Runnable() { public void run() {
					retrieve(userItem);
				}});
			}
		}
		
		/**
		 * Draws the list with the flags used for this editable view and puts the training-label
		 * title over it.
		 */
		final void setLabels(final ArrayList<String> labels) {
			set(labels, true, true, false);
			setTitle(context.getString(R.string.label_training));
		}
		
		/**
		 * Adding offers two sources, a preset picker or free text, and both feed add(), so
		 * duplicates are skipped either way.
		 */
		@Override
		protected void onAddClicked() {
			final MenuList menu = new MenuList(context);
			menu.addLine(R.string.label_preset, new Runnable() { public void run() { Menu.hide(context);
				new UserPresetLabels(upLayout, new StringRunnable() { public void run(String item) {
					add(item);
				}});
			}});
			menu.addLine(R.string.repeat_select, new Runnable() { public void run() { Menu.hide(context);
				new Prompt(context, context.getString(R.string.hint_label_inputer), context.getString(R.string.message_label_inputer), "", new StringRunnable() { public void run(final String input) {
					add(input);
				}});
			}});
			Menu.show(menu);
		}
		
	}
	
	/**
	 * Manager-only block with a coach's contact details, id photo and bank card fields, plus
	 * approve, deny or delete buttons chosen by the coach flag.
	 */
	private class CoachSecretInfo extends Block {
		
		private final ImageButton id;
		private final TextButton phone;
		private final TextButton qq;
		private final CnTextView bank, branch, cardNo, name;
		
		/**
		 * The title goes in at index 0 and a spacer at index 1, putting both ahead of whatever
		 * Block already holds; the photo and the contact column go into the horizontal inner row.
		 */
		public CoachSecretInfo() {
			super(context);
			CnTextView title = new CnTextView(context);
			title.setBackgroundColor(Skin.BG_LIGHT);
			title.setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
			title.setTextColor(Skin.COLOR); title.setTextSize(15); title.setBold(true);
			title.setText(R.string.manage);
			// Index 0 keeps this title above the inner content regardless of the order Block adds
			// its children.
			addView(title, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, UpLayout.scale(8)), 1);
			id = new ImageButton(context, R.drawable.sign_blank, null);
			phone = new TextButton(context, context.getString(R.string.phonenumber), 13, Skin.COLORFUL_TEXT, Color.TRANSPARENT, Color.LTGRAY, null);
			qq = new TextButton(context, context.getString(R.string.qqnumber), 13, Skin.COLORFUL_TEXT, Color.TRANSPARENT, Color.LTGRAY, null);
			phone.setGravity(Gravity.LEFT); qq.setGravity(Gravity.LEFT);
			bank = new CnTextView(context); bank.setTextSize(13); bank.setTextColor(Skin.COLOR);
			branch = new CnTextView(context); branch.setTextSize(13); branch.setTextColor(Skin.COLOR);
			cardNo = new CnTextView(context); cardNo.setTextSize(13); cardNo.setTextColor(Skin.COLOR);
			name = new CnTextView(context); name.setTextSize(13); name.setTextColor(Skin.COLOR);
			final LinearLayout contact = new LinearLayout(context);
			contact.setBackgroundColor(Color.TRANSPARENT); contact.setOrientation(LinearLayout.VERTICAL);
			contact.setPadding(UpLayout.scale(15), 0, 0, 0);
			contact.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contact.addView(new Blank(context, UpLayout.scale(5)));
			contact.addView(phone, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contact.addView(new Blank(context, UpLayout.scale(5)));
			contact.addView(qq, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contact.addView(new Blank(context, UpLayout.scale(5)));
			contact.addView(bank, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contact.addView(new Blank(context, UpLayout.scale(5)));
			contact.addView(branch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contact.addView(new Blank(context, UpLayout.scale(5)));
			contact.addView(cardNo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			inner.setOrientation(LinearLayout.HORIZONTAL); inner.setGravity(Gravity.CENTER_VERTICAL);
			inner.addView(id, UpLayout.scale(96), UpLayout.scale(96));
			inner.addView(contact, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The decision buttons exist only for managers, and only for the flag values 2, 1 and
			// -1; any other value gets no buttons.
			if (upLayout.user.canManage) {
				YesNoLight yesno = null;
				// Flag 2 offers deny with a reason, or delete after confirmation.
				if (userItem.profile.is_coach == 2) {
					yesno = new YesNoLight(context, context.getString(R.string.deny), new Runnable() {
						public void run() { new Prompt(context, context.getString(R.string.hint_inputdenyreason), null, "", InputType.TYPE_CLASS_TEXT, true, true, new StringRunnable() { @Override
						public void run(final String input) { approve("deny", input); }}); }
					}, context.getString(R.string.delete), new Runnable() {
						public void run() { Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() { public void run() { approve("remove", ""); }}, null); }
					});
				} else if (userItem.profile.is_coach == 1) {
					// Flag 1 (shown as pending on the coach page) offers approve after
					// confirmation, or deny with a reason.
					yesno = new YesNoLight(context, context.getString(R.string.approve), new Runnable() {
						public void run() { Confirm.confirm(context, context.getString(R.string.cfm_approve), new Runnable() { public void run() { approve("approve", ""); }}, null); }
					}, context.getString(R.string.deny), new Runnable() {
						public void run() { new Prompt(context, context.getString(R.string.hint_inputdenyreason), null, "", InputType.TYPE_CLASS_TEXT, true, true, new StringRunnable() { @Override
						public void run(final String input) { approve("deny", input); }}); }
					});
				} else if (userItem.profile.is_coach == -1) {
					// Flag -1 (shown as denied on the coach page) offers approve or delete, each
					// behind a confirmation.
					yesno = new YesNoLight(context, context.getString(R.string.approve), new Runnable() {
						public void run() { Confirm.confirm(context, context.getString(R.string.cfm_approve), new Runnable() { public void run() { approve("approve", ""); }}, null); }
					}, context.getString(R.string.delete), new Runnable() {
						public void run() { Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() { public void run() { approve("remove", ""); }}, null); }
					});
				}
				// Appended after the inner row, so the buttons appear below the contact details.
				if (yesno != null) { addView(new Blank(context, UpLayout.scale(8))); addView(yesno, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }
			}
		}
		
		/**
		 * Sends the coach decision with the action string and encoded reason, then dismisses. When
		 * the decision concerns the viewer's own account, the user data is resynced and onDismiss
		 * runs again after the sync.
		 */
		private void approve(String action, String reason) {
			String url = "http://user.fitness.example/coachapprove.php?" + upLayout.user.getUrlArgu();
			url += "&userid=" + userItem.id;
			url += "&action=" + action;
			url += "&reason=" + Encode.encode(reason);
			Progress.show(context, context.getString(R.string.waiting));
			Network.exec(upLayout.user, url, new Runnable() { public void run() {
				if (upLayout.user.id.equals(userItem.id)) {
					dismiss();
					upLayout.user.sync(new Runnable() { public void run() {
						if (onDismiss != null) onDismiss.run();
					}}, null);
				} else {
					dismiss();
				}
			}});
		}
		
		/**
		 * Fills the contact fields. Each empty value leaves just the label and clears the tap
		 * action, so a stale action from an earlier set() cannot remain.
		 */
		public void set(final UserItem userItem) {
			if (userItem == null) return;
			
			if (userItem.profile.coach_phone != null && userItem.profile.coach_phone.trim().length() > 0) {
				phone.setText(context.getString(R.string.phonenumber) + ": " + userItem.profile.coach_phone);
				// A non-empty phone opens a tel: link for dialing.
				phone.setClickRunnable(new Runnable() { public void run() { Url.open(context, "tel:" + userItem.profile.coach_phone); }});
			} else {
				phone.setText(context.getString(R.string.phonenumber) + ": ");
				phone.setClickRunnable(null);
			}
			
			if (userItem.profile.coach_qq != null && userItem.profile.coach_qq.trim().length() > 0) {
				qq.setText(context.getString(R.string.qqnumber) + ": " + userItem.profile.coach_qq);
				// Tapping the qq value copies it to the clipboard.
				qq.setClickRunnable(new Runnable() { public void run() { Utils.copyText(context, userItem.profile.coach_qq); }});
			} else {
				qq.setText(context.getString(R.string.qqnumber) + ": ");
				qq.setClickRunnable(null);
			}
			
			if (userItem.profile.coach_id != null && userItem.profile.coach_id.trim().length() > 0) {
				// The photo is loaded through the image cache and opens full size on tap; without
				// one a light gray fill is shown.
				Cacher.setRectIcon(upLayout.user, id, userItem.profile.coach_id);
				id.setClickRunnable(new Runnable() { public void run() { ImageViewer.view(upLayout, userItem.profile.coach_id); }});
			} else {
				id.setImageDrawable(new ColorDrawable(Color.LTGRAY)); id.setClickRunnable(null);
			}
			
			// Bank details come from a separate request and are filled in asynchronously after the
			// rest.
			refreshCardInfo(userItem);
			
		}
		
		/**
		 * Fetches this user's bank card. A failure toasts the server's message; a parsed card
		 * without a user id toasts an error and leaves the fields unchanged.
		 */
		private void refreshCardInfo(final UserItem userItem) {
			String url = "http://user.fitness.example/bankcard_info.php?userid=" + userItem.id + "&" + upLayout.user.getUrlArgu();
			Network.getResult(upLayout.user, url, new StringRunnable() { public void run(final String result) {
				Alert.toast(context, result);
			}}, new StringRunnable() { public void run(final String result) {
				final BankCard card = new BankCard(result);
				// A null user_id is the only check on the parsed card; the other fields are shown
				// as they come.
				if (card.user_id == null) {
					Alert.toast(context, "Bank card userid is null.");
				} else {
					bank.setText(card.card_bank);
					branch.setText(card.card_bank_branch);
					cardNo.setText(card.card_no);
					name.setText(card.coach_name);
				}
			}});
		}
		
	}
	
	/**
	 * Coach page: a scrolling MixView of the coach's homepage content, framed by a header with
	 * status, name, intro and column link and a footer with labels and, for managers, the secret
	 * info block.
	 */
	private class CoachProfileLayout extends FrameLayout {
		
		private final CnTextView statusTitle;
		private final LinearLayout statusLayout;
		private final CnTextView coachUserName, coachIntro;
		private final CoachSecretInfo secretInfo;
		private final LabelsLayout labels;
		
		protected final MixView mixList;
		
		/**
		 * Builds the header and footer views, then hands both to the MixView, which scrolls them
		 * together with its content.
		 */
		public CoachProfileLayout() {
			
			super(context);
			
			final int padding = UpLayout.scale(30);
			
			statusTitle = new TextViewBorderLeft(context);
			statusLayout = new LinearLayout(context);
			statusLayout.setPadding(0, 0, 0, UpLayout.scale(30));
			statusLayout.setOrientation(LinearLayout.VERTICAL);
			statusLayout.addView(statusTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			coachUserName = new CnTextView(context);
			coachUserName.setTextColor(Skin.COLOR); coachUserName.setTextSize(24); coachUserName.setBold(true); coachUserName.setSingleLine();
			LinearLayout titleLayout = new LinearLayout(context);
			titleLayout.setOrientation(LinearLayout.HORIZONTAL); titleLayout.setGravity(Gravity.CENTER_VERTICAL);
			titleLayout.setBackgroundColor(Color.TRANSPARENT);
			titleLayout.addView(coachUserName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			// Only the coach's own view gets an edit button; it closes this dialog first, then
			// opens the editor with the same onDismiss.
			if (upLayout.user.id.equals(userItem.id)) titleLayout.addView(new TextButton(context, context.getString(R.string.coach_edit), 13, Skin.COLORFUL, Color.TRANSPARENT, Skin.BG_PRESSED, new Runnable() { public void run() { if (userItem == null) return; dismiss(); new CoachEditor(upLayout, onDismiss); }}), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			coachIntro = new CnTextView(context);
			coachIntro.setTextColor(Skin.COLOR); coachIntro.setTextSize(13); coachIntro.setLineSpacing(UpLayout.scale(5), 1.0f);
			
			secretInfo = new CoachSecretInfo();
			
			LinearLayout header = new LinearLayout(context);
			header.setBackgroundColor(Skin.BG); header.setOrientation(LinearLayout.VERTICAL);
			header.setPadding(padding, padding, padding, 0);
			header.addView(statusLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			header.addView(titleLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			header.addView(coachIntro, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			header.addView(new Blank(context, UpLayout.scale(15)));
			header.addView(new Splitter(context, R.string.column, Skin.COLOR_DARK));
			header.addView(new TextButton(context, context.getString(R.string.view) + context.getString(R.string.taownedcolumn), 13, Skin.COLORFUL, Color.TRANSPARENT, Skin.BG_PRESSED, new Runnable() { public void run() { if (userItem != null) new ColumnList(upLayout, Column.MODE_OWNED, userItem.id, null, false); }}), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			header.addView(new Blank(context, UpLayout.scale(15)));
			header.addView(new Splitter(context, R.string.detail, Skin.COLOR_DARK));
			
			// Read-only coach labels. A tap on a label lists coaches with it, while a null or
			// blank label opens a dialog over all column labels and then lists coaches for the
			// chosen one.
			labels = new LabelsLayout(context) {
				protected void open(String label) {
					if (label == null || label.trim().length() == 0) {
						new LabelsDialog(upLayout) {
							protected void open(String item) {
								new CoachByLabel(upLayout, item);
							}
							protected String getLoadUrl() {
								return "http://column.fitness.example/label/list.php";
							}
						}.refresh(150);
					} else {
						new CoachByLabel(upLayout, label);
					}
				}
			};
			LinearLayout footer = new LinearLayout(context);
			footer.setBackgroundColor(Skin.BG); footer.setOrientation(LinearLayout.VERTICAL);
			footer.setPadding(padding, 0, padding, padding);
			footer.addView(labels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// secretInfo is always constructed but only attached, and later filled, for managers,
			// so its bank card request only happens for them.
			if (upLayout.user.canManage) {
				footer.addView(new Blank(context, UpLayout.scale(10)));
				footer.addView(secretInfo);
			}
			
			// The mix list owns the scrolling for this page; its built-in title and hint are
			// hidden.
			mixList = new MixView(upLayout, frame.surprise, header, footer, false, false, null, null) {
				@Override public boolean onInterceptTouchEvent(MotionEvent ev) { return super.onInterceptTouchEvent(ev); }
			};
			mixList.hideTitleAndHint();
			
			addView(mixList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
		}
		
		/**
		 * Fills name, intro, homepage content, status and labels from userItem. It returns early
		 * when userItem is null, leaving the page empty.
		 */
		public void set() {
			if (userItem == null) return;
			
			// Filling the secret block starts the bank card request, so this runs only for
			// managers.
			if (upLayout.user.canManage) secretInfo.set(userItem);
			
			coachUserName.setText(userItem.profile.username);
			if (userItem.profile.coach_intro != null && userItem.profile.coach_intro.trim().length() > 0) {
				coachIntro.setText(userItem.profile.coach_intro);
				coachIntro.setVisibility(View.VISIBLE);
			} else {
				coachIntro.setVisibility(View.GONE);
			}
			
			if (userItem.profile.coach_homepage.trim().toLowerCase().startsWith("http://")) {
				Mix.loadMix(upLayout.user, userItem.profile.coach_homepage, new Mix.OnMixReady() { public void run(final Mix rtn) {
					((Activity)context).runOnUiThread(new Runnable() { public void run() {
						mixList.set(rtn);
					}});
				}}, null);
			} else {
				Mix mix = new Mix();
				mixList.set(mix);
			}
			
			// A flag of 1 shows the pending status; -1 shows the denial with a hint and, when
			// present, the reason in red; any other value hides the status block.
			if (userItem.profile.is_coach == 1) {
				statusTitle.setText(R.string.coach_pending);
				statusLayout.setVisibility(View.VISIBLE);
			} else if (userItem.profile.is_coach == -1) {
				String message = "<B>" + context.getString(R.string.coach_deny) + "</B>";
				message += "<br>";
				message += "<FONT COLOR=GRAY>";
				message += context.getString(R.string.coach_deny_hint);
				message += "</FONT>";
				if (userItem.profile.coach_deny_reason != null && userItem.profile.coach_deny_reason.trim().length() > 0) {
					message += "<br>";
					message += "<FONT COLOR=RED>";
					message += userItem.profile.coach_deny_reason;
					message += "</FONT>";
				}
				statusTitle.setText(Html.fromHtml(message));
				statusLayout.setVisibility(View.VISIBLE);
			} else {
				statusLayout.setVisibility(View.GONE);
			}
			
			// Loads this coach's labels; failures are ignored and leave the labels empty.
			String url = "http://column.fitness.example/label/list.php?" + upLayout.user.getUrlArgu() + "&user_id=" + userItem.id;
			Network.getLines(upLayout.user, url, new StringRunnable() { public void run(final String rtn) {
				
			}}, new StringListRunnable() { public void run(final ArrayList<String> lines) {
				labels.set(lines, false, false, true);
			}});
		}
		
	}
	/**
	 * Two equal-width text buttons split by a short vertical divider. The "no" button is laid out
	 * first, on the left, even though the constructor takes the "yes" arguments first.
	 */
	public static class YesNoLight extends LinearLayout {
		
		public final TextButton cancel, confirm;
		
		public YesNoLight(Context context, String yesStr, final Runnable yes, String noStr, final Runnable no) {
			super(context);
			
			setBackgroundColor(Skin.BG_LIGHT);
			setOrientation(LinearLayout.HORIZONTAL); setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			
			final int padding = UpLayout.scale(12);
			
			// Each button checks its runnable for null, so either action may be omitted and its
			// tap then does nothing.
			cancel = new TextButton(context, noStr, 14, Skin.COLORFUL, Skin.BG_LIGHT, Skin.BG_PRESSED, new Runnable() { public void run() { if (no != null) no.run(); }});
			cancel.setPadding(0, padding, 0, padding); addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			addView(new LineVertical(context, Skin.COLOR_DARK), new LinearLayout.LayoutParams(UpLayout.scale(2), UpLayout.scale(14)));
			confirm = new TextButton(context, yesStr, 14, Skin.COLORFUL, Skin.BG_LIGHT, Skin.BG_PRESSED, new Runnable() { public void run() { if (yes != null) yes.run(); }});
			confirm.setPadding(0, padding, 0, padding); addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
		}
	}
	
}
