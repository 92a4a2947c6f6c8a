/*
 * Builds one list row for a contact or chat session, with a square photo button on the left and a
 * name above a one-line status on the right. setSession fills the row from a session summary and
 * marks the name when that counterpart has unread messages. setFriend fills it from a friend
 * entry, loads the photo asynchronously, and picks the status text and name mark from the friend's
 * relation state. Both methods replace the click and touch handlers on each call, so one view can
 * be rebound as a recycled row.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.SignTextView;

public class FriendItemView extends LinearLayout {
	
	private final NozaLayout upLayout;
	private final Context context;
	
	public final SignTextView name;
	public final TextView status;
	/**
	 * The photo button, which shows a light-gray placeholder until a session or friend sets its
	 * image.
	 */
	public final ImageButton chemical;
	
	public FriendItemView(NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		context = upLayout.context;
		
		final int padding = Noza.scale(10);
		setBackgroundColor(Skin.BG);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(padding, padding, Noza.scale(32), padding);
		
		LinearLayout nameLayout = new LinearLayout(context);
		nameLayout.setBackgroundColor(Color.TRANSPARENT);
		nameLayout.setOrientation(LinearLayout.VERTICAL);
		nameLayout.setGravity(Gravity.CENTER_VERTICAL);
		nameLayout.setPadding(padding, 0, 0, 0);
		
		name = new SignTextView(context);
		name.setTextColor(Skin.COLOR);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(16);
		name.setSingleLine();
		// Ellipsizing is turned on only for API levels above GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) name.setEllipsize(TextUtils.TruncateAt.END);
		
		status = new TextView(context);
		status.setTextColor(Skin.COLOR);
		status.setBackgroundColor(Color.TRANSPARENT);
		status.setTextSize(12);
		status.setSingleLine();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) status.setEllipsize(TextUtils.TruncateAt.END);
		
		nameLayout.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		nameLayout.addView(status, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The photo is a fixed square of 72 scaled pixels.
		final int photoSize = Noza.scale(72);
		chemical = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
		chemical.setBackgroundColor(Skin.BG);
		addView(chemical, new LinearLayout.LayoutParams(photoSize, photoSize));
		
		// Weight 1 gives the text column all the width left after the photo.
		addView(nameLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	public void setSession(SessionSummary session, Runnable onIconClick, Runnable onClick) {
		// A null session leaves the row as it was.
		if (session == null) return;
		// Any exception while filling the row is swallowed, leaving whichever fields were already
		// set, and the invalidate below still runs.
		try {
			name.setText(session.nickname);
			status.setText(session.lastMessage);
			session.setImage(chemical);
			chemical.setClickable(true);
			chemical.setClickRunnable(onIconClick);
			setOnTouchListener(new TouchListener(this, onClick, null));
			if (upLayout.user.hasUnRead(session.counterpartId)) name.setSign(); else name.clearSign();
		} catch (Exception e) {}
		postInvalidate();
	}
	
	public void setFriend(final Friend friend, final Runnable onIconClick, final Runnable onClick, final Storage.OnMotionEvent onLongPress) {
		// The tag records which friend this binding is for, so the photo callback below can check
		// it.
		setTag(friend.id);
		friend.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
			@Override
			public void run(Bitmap bmp) {
				// The bitmap is applied only if the row still carries this friend's id, so a late
				// load from an earlier binding of a recycled row is dropped.
				if (friend.id.equals(FriendItemView.this.getTag())) chemical.setImageBitmap(bmp);
			}
		}, 128, true, R.drawable.file_unknown);
		chemical.setClickable(true);
		chemical.setClickRunnable(onIconClick);
		setOnTouchListener(new TouchListener(this, onClick, onLongPress));
		name.setText(friend.nickname);
		// The states are checked in this order and the first match wins: black, fake, friend,
		// waiting, unaccepted. Only the unaccepted state marks the name.
		if (friend.isBlack()) {
			status.setText(R.string.black_user);
			status.setVisibility(View.VISIBLE);
			name.clearSign();
		} else if (friend.isFake()) {
			status.setText(friend.hint);
			status.setVisibility(View.VISIBLE);
			name.clearSign();
		} else if (friend.isFriend()) {
			// A plain friend shows no status line at all.
			status.setVisibility(View.GONE);
			name.clearSign();
		} else if (friend.isWaiting()) {
			status.setText(R.string.friend_single_to);
			status.setVisibility(View.VISIBLE);
			name.clearSign();
		} else if (friend.isUnAccept()) {
			status.setText(R.string.friend_single_from);
			status.setVisibility(View.VISIBLE);
			name.setSign();
		}
		postInvalidate();
	}
	
}
