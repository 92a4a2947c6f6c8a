/*
 * A list row shows a 72-unit icon on the left and a name line over a status line, and can be
 * filled from a user record, a chat session summary or a friend. Each setter resets the icon,
 * text, click handlers and unread sign, so one row can be rebound to another item. setAuthor and
 * setFriend store the item id as the view tag. Their image callbacks compare it to the tag before
 * drawing, so a late image is dropped if the row now holds another item.
 */
package torsalor.up.standard.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.media.Drawables;
import torsalor.up.sns.Friend;
import torsalor.up.sns.Session;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.TouchListener;

public class ListItemView extends LinearLayout {

	/**
	 * Supplies the current user, whose id keys the image cache and whose unread state drives the
	 * session sign.
	 */
	private final NozaLayout upLayout;
	private final Context context;
	public final SignTextView name;
	public final CnTextView status;
	public final ImageButton icon;
	
	/**
	 * The right padding of 32 units is wider than the other sides of 10, which keeps space at the
	 * row's trailing edge.
	 */
	public ListItemView(NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		context = upLayout.context;
		final int padding = Noza.scale(10);
		setBackgroundColor(Skin.BG);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(padding, padding, Noza.scale(32), padding);
		
		LinearLayout text = new LinearLayout(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setOrientation(VERTICAL);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setPadding(padding, 0, 0, 0);
		
		name = new SignTextView(context);
		name.setTextColor(Skin.COLOR);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(16);
		name.setSingleLine();
		// Ellipsizing is only turned on for platform levels above GINGERBREAD_MR1; older levels
		// just cut the text off at one line.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) name.setEllipsize(TextUtils.TruncateAt.END);
		status = new CnTextView(context);
		status.setTextColor(Skin.COLOR);
		status.setBackgroundColor(Color.TRANSPARENT);
		status.setTextSize(12);
		status.setSingleLine();
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) status.setEllipsize(TextUtils.TruncateAt.END);
		text.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		text.addView(status, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
		icon.setBackgroundColor(Skin.BG);
		addView(icon, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(72)));
		// The weight of 1 lets the text column take all the width the fixed 72-unit icon leaves.
		addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	/**
	 * A null item leaves the row as it was.
	 */
	public void setAuthor(final UserItem item, final Runnable onIconClick, final Runnable onClick, final Storage.OnMotionEvent onLongPress) {
		if (item == null) return;
		try {
			setTag(item.id);
			// Shows the grey placeholder first, so a rebound row never shows the last item's
			// picture while the new one loads.
			icon.setImageDrawable(new ColorDrawable(Color.LTGRAY));
			// A null or blank username shows only the phone number; otherwise both show, e.g.
			// phone "555" and username "ann" become "555/ann".
			name.setText(((item.profile.username == null) || (item.profile.username.trim().equals(""))) ? item.profile.phone_number : item.profile.phone_number + "/" + item.profile.username);
			name.clearSign();
			status.setText(item.profile.login_times + "/" + item.profile.getLastTime(context) + "/" + item.profile.getCreateDate(context));
			icon.setClickable(true);
			icon.setClickRunnable(onIconClick);
			setOnTouchListener(new TouchListener(this, onClick, onLongPress));
			// The toLowerCase call makes the scheme test case-insensitive; any other real_id keeps
			// the grey placeholder.
			if ((item.profile.real_id != null) && item.profile.real_id.toLowerCase().startsWith("http://")) {
				final String url = "http://thumbs.example/thumbnail.php?path=" + item.profile.real_id;
				final String cache = Storage.getCachePath(url, upLayout.user.id);
				CachableImage cachableImage = new CachableImage(context, upLayout.user.id);
				cachableImage.run(url, cache, new Runnable() {
					@Override
					public void run() {
						if (item.id.equals(getTag())) {
							// The cached file is decoded at 96 and thumbnailed to 96. The bitmap
							// is then posted to the UI thread, which needs the context to be an
							// Activity.
							final Bitmap bitmap = Drawables.getThumbBitmap(Drawables.createBitmapByOrientation(cache, 96), 96, true);
							if (bitmap != null) {
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {icon.setImageBitmap(bitmap);}
								});
							}
						}
					}
				});
			}
		} catch (Exception ex) {
			// Any failure while binding blanks the text, drops the sign and removes the click
			// handlers, so a half-filled row cannot act on the wrong item.
			Log.w("ListItemView", "setAuthor", ex);
			name.setText("");
			name.clearSign();
			status.setText("");
			icon.setClickable(false);
			setOnTouchListener(null);
		}
		postInvalidate();
	}
	
	public void setSession(final Session.SessionSummary session, final Runnable onIconClick, final Runnable onClick) {
		if (session == null) return;
		try {
			// No tag is set here. The icon image comes wholly from session.setImage.
			name.setText(session.nickname);
			status.setEmojiText(session.lastMessage);
			session.setImage(icon);
			icon.setClickable(true);
			icon.setClickRunnable(onIconClick);
			setOnTouchListener(new TouchListener(this, onClick, null));
			// The name gets its sign only when the current user has unread messages from this
			// counterpart.
			if (upLayout.user.hasUnRead(session.counterpartId)) name.setSign();
			else name.clearSign();
		} catch (Exception ex) {
			Log.w("ListItemView", "setSession", ex);
			name.setText("");
			name.clearSign();
			status.setText("");
			icon.setImageDrawable(new ColorDrawable(Color.LTGRAY));
			icon.setClickable(false);
			setOnTouchListener(null);
		}
		postInvalidate();
	}

	/**
	 * Unlike the other setters, this one has no null check or catch, so a null friend or a thrown
	 * error reaches the caller.
	 */
	public void setFriend(final Friend friend, final Runnable onIconClick, final Runnable onClick, final Storage.OnMotionEvent onLongPress) {
		setTag(friend.id);
		friend.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
			@Override
			public void run(Bitmap bmp) {
				// The retrieved photo is only applied while the tag still holds this friend's id.
				if (friend.id.equals(ListItemView.this.getTag())) icon.setImageBitmap(bmp);
			}
		}, 128, true, R.drawable.file_unknown);
		icon.setClickable(true);
		icon.setClickRunnable(onIconClick);
		setOnTouchListener(new TouchListener(this, onClick, onLongPress));
		name.setText(friend.nickname);
		if (friend.isBlack()) {
			status.setText(R.string.black_user);
			status.setVisibility(View.VISIBLE);
			name.clearSign();
		} else if (friend.isFake()) {
			status.setText(friend.hint);
			status.setVisibility(View.VISIBLE);
			name.clearSign();
		} else if (friend.isFriend()) {
			// Accepted friends need no status, so the line is removed from layout and the name
			// centres alone.
			status.setVisibility(View.GONE);
			name.clearSign();
		} else if (friend.isWaiting()) {
			status.setText(R.string.friend_single_to);
			status.setVisibility(View.VISIBLE);
			name.clearSign();
		} else if (friend.isUnAccept()) {
			status.setText(R.string.friend_single_from);
			status.setVisibility(View.VISIBLE);
			// Only an unaccepted incoming request marks the name with the sign.
			name.setSign();
		}
		postInvalidate();
	}
	
}
