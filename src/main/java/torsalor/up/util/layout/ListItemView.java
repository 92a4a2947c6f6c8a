/*
 * Builds a reusable list row with a 72-unit icon, a name-over-status text column and a check-mark
 * selector, then rebinds that same row to a Friend, a UserItem or a Follow. Each setter first
 * records its item in boundItem. Callbacks from UserItem.retrieve compare against it, so a row
 * that has been rebound before the lookup returns is not overwritten with the older item's data.
 * Every setter replaces the icon's click runnable and the row's touch listener, so each bind must
 * pass its own handlers.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.noza.column.Follow;
import torsalor.up.sns.Friend;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class ListItemView extends LinearLayout {
	
	private final Context context;
	private final UpLayout upLayout;
	/**
	 * The item most recently bound. Async callbacks check it by reference (!=), so only the
	 * identical object counts, not an equal one.
	 */
	private Object boundItem;
	
	public final ImageButton icon;
	public final SignTextView name;
	public final CnTextView status;
	public final ImageView selector;
	
	public ListItemView(UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		final int padding = UpLayout.scale(10);
		setBackgroundColor(Skin.BG);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The right padding is 32 units while the other sides are 10.
		setPadding(padding, padding, UpLayout.scale(32), padding);
		final LinearLayout text = new LinearLayout(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setOrientation(VERTICAL);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setPadding(padding, 0, 0, 0);
		name = new SignTextView(context);
		name.setTextColor(Skin.COLOR);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(16.0f);
		name.setSingleLine();
		name.setEllipsize(TextUtils.TruncateAt.END);
		status = new CnTextView(context);
		status.setTextColor(Skin.COLOR);
		status.setBackgroundColor(Color.TRANSPARENT);
		status.setTextSize(12.0f);
		status.setSingleLine();
		status.setEllipsize(TextUtils.TruncateAt.END);
		text.addView(name,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		text.addView(status,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The icon starts with a light-gray placeholder and no click runnable; each setter
		// supplies the photo through Cacher and the click action.
		icon = new ImageButton(context,new ColorDrawable(Color.LTGRAY),null);
		icon.setBackgroundColor(Skin.BG);
		selector = new ImageView(context);
		selector.setBackgroundColor(Color.TRANSPARENT);
		selector.setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
		selector.setImageResource(R.drawable.sign_ok);
		// Starts GONE and only setFollow changes it. That method switches between VISIBLE and
		// INVISIBLE, and INVISIBLE still takes the 48-unit slot.
		selector.setVisibility(View.GONE);
		addView(icon,new LinearLayout.LayoutParams(
				UpLayout.scale(72),
				UpLayout.scale(72)));
		addView(text,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,1));
		addView(selector,new LinearLayout.LayoutParams(
				UpLayout.scale(48),
				UpLayout.scale(48)));
	}
	
	public void setFriend(final Friend friend, Runnable onIconClick, Runnable onClick, Utils.OnMotionEvent onLongPress) {
		boundItem = friend;
		// The nickname is shown right away, while photo and slogan wait for the retrieved
		// UserItem.
		UserItem.retrieve(upLayout.user, friend.id, new UserItem.OnUserItemReady() {
			@Override
			public void run(final UserItem userItem) {
				// Drops a late result if the row was bound to another item meanwhile, e.g. after
				// being recycled for a different friend.
				if (boundItem!=friend) return;
				Cacher.setRectIcon(upLayout.user, icon, userItem.profile.photo);
				// A slogan of only spaces counts as empty: "  ".trim() has length 0, so the status
				// line is hidden.
				if (userItem.profile.slogan!=null&&userItem.profile.slogan.trim().length()>0) {
					status.setEmojiText(userItem.profile.slogan);
					status.setVisibility(View.VISIBLE);
				} else {
					status.setVisibility(View.GONE);
				}
			}
		});
		icon.setClickable(true);
		icon.setClickRunnable(onIconClick);
		setOnTouchListener(new TouchListener(this,onClick,onLongPress));
		name.setText(friend.nickname);
		name.clearSign();
		postInvalidate();
	}
	
	public void setUserItem(final UserItem userItem) {
		setUserItem(userItem,null);
	}
	
	/**
	 * Binds synchronously from data already held. A tap on the icon and a tap on the row both open
	 * this user's profile; onLongPress may be null, as the one-argument overload passes.
	 */
	public void setUserItem(final UserItem userItem, Utils.OnMotionEvent onLongPress) {
		boundItem = userItem;
		Cacher.setRectIcon(upLayout.user, icon, userItem.profile.photo);
		name.setText(userItem.getShownName(upLayout.user));
		if (userItem.profile.slogan!=null&&userItem.profile.slogan.trim().length()>0) {
			status.setEmojiText(userItem.profile.slogan);
			status.setVisibility(View.VISIBLE);
		} else {
			status.setVisibility(View.GONE);
		}
		final Runnable onClick = new Runnable() {
			@Override
			public void run() {
				UserProfile.open(upLayout, userItem.id);
			}
		};
		icon.setClickable(true);
		icon.setClickRunnable(onClick);
		setOnTouchListener(new TouchListener(this,onClick,onLongPress));
		postInvalidate();
	}
	
	public void setFollow(final Follow follow, boolean selected, Runnable onIconClick, Runnable onClick, Utils.OnMotionEvent onLongPress) {
		boundItem = follow;
		// The viewer's own follow entry shows the viewer's photo and the "me" string instead of
		// looking the user up.
		if (upLayout.user.id.equals(follow.user_id)) {
			Cacher.setRectIcon(upLayout.user, icon, upLayout.user.profile.photo);
			name.setText(R.string.me);
		} else {
			if (follow.userItem!=null) {
				Cacher.setRectIcon(upLayout.user, icon, follow.userItem.profile.photo);
				name.setText(follow.userItem.getShownName(upLayout.user));
			} else {
				// Clears the previous row's name so it is not shown while the lookup runs.
				name.setText("");
				UserItem.retrieve(upLayout.user, follow.user_id, new UserItem.OnUserItemReady() {
					@Override
					public void run(UserItem userItem) {
						// Caches the result on the Follow before the staleness check, so a later
						// bind of this follow takes the synchronous branch even if this row moved
						// on.
						follow.userItem = userItem;
						if (boundItem!=follow) return;
						Cacher.setRectIcon(upLayout.user, icon, follow.userItem.profile.photo);
						name.setText(follow.userItem.getShownName(upLayout.user));
					}
				});
			}
		}
		icon.setClickable(true);
		icon.setClickRunnable(onIconClick);
		setOnTouchListener(new TouchListener(this,onClick,onLongPress));
		// Follow rows draw the status in the dark color.
		this.status.setTextColor(Skin.COLOR_DARK);
		// Chooses the template by action count. With action_number 0 or less, only {add} is filled
		// from create_date. Otherwise, e.g. with 3, {n} becomes "3", {add} gets the text for
		// create_date and {date} the text for action_last, each from Utils.string2Before.
		if (follow.action_number<=0) {
			String text = context.getString(R.string.action_nothing);
			text = text.replace("{add}", Utils.string2Before(context, follow.create_date));
			this.status.setText(text);
		} else {
			String text = context.getString(R.string.action_summary);
			text = text.replace("{n}", follow.action_number+"");
			text = text.replace("{add}", Utils.string2Before(context, follow.create_date));
			text = text.replace("{date}", Utils.string2Before(context, follow.action_last));
			this.status.setText(text);
		}
		selector.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		postInvalidate();
	}
	
}
