/*
 * Builds one row of an alarm list: an icon at the left and, at the right, a line with the alarm
 * time and a relative "after" label, above a two-page ViewAnimator that slides between an info
 * page (message and source) and an action page. setAlarm binds an Alarm and two callbacks from the
 * list, and the row's touch handler flips the animator between its pages. The icon and action
 * buttons read the outer alarm and callback fields when clicked, so they always act on the most
 * recently bound alarm. Rows are reused, so setAlarm runs on every display.
 */
package torsalor.up.util.alarm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import torsalor.noza.R;
import torsalor.noza.column.ColumnViewer;
import torsalor.noza.column.content.Content;
import torsalor.noza.column.content.DocumentDialog;
import torsalor.noza.column.content.TaskDialog;
import torsalor.up.doc.Doc;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.DateTimePicker;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.FrameButton;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.SignTextView;

public class AlarmItemViewWithAction extends LinearLayout {
	
	private final UpLayout upLayout;
	private final Context context;
	
	/**
	 * Set true when a tap opens the action page, and cleared on every setAlarm after the hide
	 * check. The row that just opened its menu therefore survives the single re-bind its own
	 * onRefreshList triggers, while other open rows close.
	 */
	private boolean isMenuShowing = false;
	
	public final ImageButton icon;
	public final CnTextView datetime;
	private Alarm alarm = null;
	public final CnTextView after;
	public final Animator animator;
	
	private Runnable onRefreshList = null;
	private Runnable onRefreshData = null;
	
	public AlarmItemViewWithAction(UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		final int DP10 = UpLayout.scale(10);
		this.setBackgroundColor(Skin.BG);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(DP10, DP10, DP10, DP10);
		
		final LinearLayout line1 = new LinearLayout(context);
		line1.setBackgroundColor(Color.TRANSPARENT);
		line1.setOrientation(LinearLayout.HORIZONTAL);
		line1.setGravity(Gravity.CENTER_VERTICAL);
		
		datetime = new SignTextView(context);
		datetime.setTextColor(Skin.COLOR);
		datetime.setBackgroundColor(Color.TRANSPARENT);
		datetime.setTextSize(16);
		datetime.setSingleLine();
		datetime.setBold(true);
		datetime.setEllipsize(TextUtils.TruncateAt.END);
		// Weight 1 gives the time all remaining width, so the "after" label keeps its natural
		// width at the right and a long time string is ellipsized instead.
		line1.addView(datetime, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		after = new CnTextView(context);
		after.setTextColor(Skin.COLORFUL);
		after.setBackgroundColor(Color.TRANSPARENT);
		after.setTextSize(10);
		after.setSingleLine();
		after.setPadding(DP10, 0, 0, 0);
		// Hidden until setAlarm finds the alarm's timestamp in the future.
		after.setVisibility(View.GONE);
		line1.addView(after, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Created after context is assigned, because the inner page classes read the outer context
		// and upLayout fields while they are built.
		animator = new Animator();
		
		final LinearLayout info = new LinearLayout(context);
		info.setBackgroundColor(Color.TRANSPARENT);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setGravity(Gravity.CENTER_VERTICAL);
		info.setPadding(DP10, 0, 0, 0);
		info.addView(line1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// A fixed height of UpLayout.scale(60) keeps the info and action pages the same size, so
		// sliding between them does not change the row height.
		info.addView(animator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UpLayout.scale(60)));
		
		icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
		icon.setBackgroundColor(Skin.BG);
		this.addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
		this.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}
	
	/**
	 * The menu is slid back when the list asks for it and this row did not just open it, or always
	 * when forceHideMenu is set. Example: a tap opens row A's menu and the list redraws with
	 * hideMenu true; row A has isMenuShowing true and stays open, while row B, opened earlier,
	 * closes. Errors and exceptions during binding are swallowed, so a bad alarm can leave the row
	 * partly filled.
	 */
	public void setAlarm(final Alarm alarm, boolean hideMenu, boolean forceHideMenu, final Runnable onRefreshList, final Runnable onRefreshData) {
		this.alarm = alarm;
		this.onRefreshList = onRefreshList;
		this.onRefreshData = onRefreshData;
		try {
			if ((hideMenu && !isMenuShowing) || forceHideMenu) {
				// Only the action page (child 1) is animated back; a row already on the info page
				// is left alone.
				if (animator.getDisplayedChild() == 1) animator.hideMenu();
			}
			isMenuShowing = false;
			datetime.setText(alarm.getTimeStr(context));
			// An alarm ten minutes ahead shows relative text built from its time string; a past or
			// current one hides the label.
			if (alarm.getTimeStamp() > System.currentTimeMillis()) {
				after.setText(Utils.string2After(context, alarm.getTime()));
				after.setVisibility(View.VISIBLE);
			} else {
				after.setVisibility(View.GONE);
			}
			animator.info.message.setEmojiText(alarm.getMessage());
			animator.info.fromname.setText(alarm.getShownSource(upLayout.user));
			alarm.setIcon(icon, upLayout.user);
			// Only ItemAlarm and ItemButtons carry a column id; for other alarm types a click on
			// the icon does nothing.
			icon.setClickRunnable(new Runnable() { public void run() {
				if (alarm instanceof ItemAlarm) {
					ColumnViewer.open(upLayout, ((ItemAlarm) alarm).columnId, onRefreshList);
				} else if (alarm instanceof ItemButtons) {
					ColumnViewer.open(upLayout, ((ItemButtons) alarm).columnId, onRefreshList);
				}
			}});
			// Replaced on every bind so the toggle uses this alarm's callbacks. Opening runs
			// onRefreshList, which redraws the list and closes menus on other rows.
			this.setOnTouchListener(new TouchListener(this, new Runnable() { public void run() {
				if (animator.getDisplayedChild() == 0) {
					animator.showMenu();
					isMenuShowing = true;
					if (onRefreshList != null) onRefreshList.run();
				} else {
					animator.hideMenu();
				}
			}}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		} catch (final Error e) {
		} catch (final Exception e) {}
		// Made visible even when binding failed above.
		this.setVisibility(View.VISIBLE);
		return;
	}

	/**
	 * Page 0 of the animator: the alarm message above its source name.
	 */
	private class AlarmInfo extends LinearLayout {
		
		public final CnTextView message;
		public final CnTextView fromname;
		
		public AlarmInfo() {
			super(upLayout.context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			
			message = new CnTextView(context);
			message.setTextColor(Skin.COLOR);
			message.setBackgroundColor(Color.TRANSPARENT);
			message.setTextSize(12);
			message.setSingleLine();
			message.setPadding(0, 0, 0, UpLayout.scale(10));
			message.setEllipsize(TextUtils.TruncateAt.END);
			
			fromname = new CnTextView(context);
			fromname.setTextColor(Skin.COLOR_DARK);
			fromname.setBackgroundColor(Color.TRANSPARENT);
			fromname.setTextSize(10);
			fromname.setSingleLine(true);
			fromname.setEllipsize(TextUtils.TruncateAt.END);
			
			this.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addView(fromname, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
	}
	
	/**
	 * Page 1 of the animator: four equal-width buttons for delaying, resetting the time, opening
	 * the content and opening the column.
	 */
	private class AlarmActions extends LinearLayout {
		
		final FrameButton delay;
		final FrameButton reset;
		final FrameButton viewcontent;
		final FrameButton viewcolumn;
		
		public AlarmActions() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			final Context c = upLayout.context;
			final int DP48 = UpLayout.scale(48);
			
			delay = new FrameButton(c, c.getString(R.string.delay), Skin.COLOR_DARK, Skin.BG, 0.1f, new Runnable() { public void run() {
				if (alarm != null) {
					// Shows the delay-choice menu; onRefreshData runs once the alarm has been
					// delayed.
					AlarmList.delay(upLayout.user, alarm, onRefreshData);
				}
			}});
			
			reset = new FrameButton(c, c.getString(R.string.reset), Skin.COLOR_DARK, Skin.BG, 0.1f, new Runnable() { public void run() {
				if (alarm != null) {
					// The picker starts at the alarm's current time. On a result the alarm is
					// updated, swapped into the user's alarmCache and saved before the data
					// refresh, so the reload reads the new time.
					new DateTimePicker(upLayout, alarm.getTime(), new Utils.StringRunnable() { public void run(String result) {
						alarm.setTime(result);
						upLayout.user.alarmCache.replace(alarm);
						upLayout.user.alarmCache.save();
						if (onRefreshData != null) onRefreshData.run();
					}});
				}
			}});
			
			viewcontent = new FrameButton(c, c.getString(R.string.task), Skin.COLOR_DARK, Skin.BG, 0.1f, new Runnable() { public void run() {
				if (alarm != null) {
					// Defaults for the three ids; alarm types other than the two handled return
					// before the progress indicator appears.
					String columnId = "";
					String columnDomain = "";
					String contentId = "";
					if (alarm instanceof ItemAlarm) {
						columnId = ((ItemAlarm) alarm).columnId;
						columnDomain = ((ItemAlarm) alarm).columnDomain;
						contentId = ((ItemAlarm) alarm).contentId;
					} else if (alarm instanceof ItemButtons) {
						columnId = ((ItemButtons) alarm).columnId;
						columnDomain = ((ItemButtons) alarm).columnDomain;
						contentId = ((ItemButtons) alarm).contentId;
					} else {
						return;
					}
					Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
					Content.retrieve(upLayout.user, columnId, columnDomain, contentId, new Doc.OnDocReady() { public void run(Doc doc) {
						try {
							Content content = (Content) doc;
							// A type of "task" in any letter case opens a TaskDialog; any other
							// type opens a DocumentDialog. A failed cast or dialog error is
							// reported as a toast.
							if ("task".equalsIgnoreCase(content.getType())) {
								TaskDialog.open(upLayout, content, onRefreshData);
							} else {
								new DocumentDialog(upLayout, content, onRefreshData);
							}
						} catch (final Error e) {
							Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
						} catch (final Exception e) {
							Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
						}
					}});
				}
			}});
			
			viewcolumn = new FrameButton(c, c.getString(R.string.column), Skin.COLOR_DARK, Skin.BG, 0.1f, new Runnable() { public void run() {
				if (alarm != null) {
					String columnId = "";
					if (alarm instanceof ItemAlarm) {
						columnId = ((ItemAlarm) alarm).columnId;
					} else if (alarm instanceof ItemButtons) {
						columnId = ((ItemButtons) alarm).columnId;
					} else {
						return;
					}
					// Same target as an icon click, reached from the action page.
					ColumnViewer.open(upLayout, columnId, onRefreshList);
				}
			}});
			
			delay.setTextSize(11);
			reset.setTextSize(11);
			viewcontent.setTextSize(11);
			viewcolumn.setTextSize(11);
			
			// Each button takes weight 1, giving four equal shares of the width at a height of
			// UpLayout.scale(48).
			this.addView(delay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DP48, 1));
			this.addView(reset, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DP48, 1));
			this.addView(viewcontent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DP48, 1));
			this.addView(viewcolumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DP48, 1));
		}
		
	}
	
	private class Animator extends ViewAnimator {
		
		private final AlarmInfo info;
		private final AlarmActions actions;
		
		public Animator() {
			super(context);
			info = new AlarmInfo();
			actions = new AlarmActions();
			this.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			this.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
		
		/**
		 * Animations must be set before setDisplayedChild to apply to this switch: the actions
		 * page rises from one height below while the info page leaves upward.
		 */
		public void showMenu() {
			this.setInAnimation(getAnimation(1, 0));
			this.setOutAnimation(getAnimation(0, -1));
			this.setDisplayedChild(1);
		}
		
		public void hideMenu() {
			// The reverse of showMenu: the info page drops in from above while the actions page
			// leaves downward.
			this.setInAnimation(getAnimation(-1, 0));
			this.setOutAnimation(getAnimation(0, 1));
			this.setDisplayedChild(0);
		}
		
		/**
		 * Moves only vertically, with start and end given as fractions of the view's own height,
		 * for 250 ms and a single run.
		 */
		private Animation getAnimation(final float start, final float end) {
			final Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, start, Animation.RELATIVE_TO_SELF, end
			);
			animation.setDuration(250);
			animation.setRepeatCount(0);
			return animation;
		}
		
	}

}
