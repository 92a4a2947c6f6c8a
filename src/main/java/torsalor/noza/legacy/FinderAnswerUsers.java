/*
 * Lists the users who answered a question group, each row showing a ring badge with the match
 * rate, and lets the question's owner tap another user to open FinderAnswerDetail for them. open
 * makes sure the local friend list is loaded first, because openDialog copies profile fields from
 * it into each server row. openDialog downloads the rows, parses and merges them, sorts them with
 * the rate comparator, and constructs the dialog. FriendItemViewForGroup is the recycled row view;
 * its tap handler is swapped on each bind, and getGroupSameRateBitmap draws the badge it displays.
 */
package torsalor.noza.legacy;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Question;
import torsalor.up.sns.Friend;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ImageButton;

public class FinderAnswerUsers extends UpDialog {

	private final BaseAdapter adapter;
	private final ListView friendList;

	public static void open(final NozaLayout upLayout, final Question question, final ArrayList<Question> groupItems) {
		// An empty local list is refreshed first and the dialog opens from the refresh callback;
		// otherwise it opens at once.
		if (upLayout.friendList.size() == 0) {
			upLayout.refreshFriend(true, new Runnable() {
				@Override
				public void run() {
					openDialog(upLayout, question, groupItems);
				}
			});
		} else {
			openDialog(upLayout, question, groupItems);
		}
	}

	private static void openDialog(final NozaLayout upLayout, final Question question, final ArrayList<Question> groupItems) {
		// Only the question id is sent; groupItems are passed through unchanged for the detail
		// request.
		final String url = "http://a.server.example/finder_answer_users.php?" + upLayout.user.getUrlArgu() + "&gid=" + question.id;
		Progress.show(upLayout.context, upLayout.context.getString(R.string.downloading));
		// Failures show the server message in an alert dialog after progress is hidden.
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(upLayout.context);
				Alert.alert(upLayout.context, rtn);
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				ArrayList<Friend> friends = new ArrayList<Friend>();
				for (int i = 0; i < lines.size(); i++) {
					Friend friend = new Friend(lines.get(i));
					// Rows without an id are discarded.
					if (friend.id != null) {
						// The signed-in user's own row takes sex and domain from the user object
						// and firstLetter "0".
						if (upLayout.user.id.equals(friend.id)) {
							friend.sex = upLayout.user.sex;
							friend.domain = upLayout.user.domain;
							friend.firstLetter = "0";
						} else {
							// Other rows copy sex, domain, nickname, firstLetter and status from
							// the matching local friend; a user not found locally keeps the values
							// parsed from the server line.
							Friend f = upLayout.findFriend(friend.id);
							if (f != null) {
								friend.sex = f.sex;
								friend.domain = f.domain;
								friend.nickname = f.nickname;
								friend.firstLetter = f.firstLetter;
								friend.status = f.status;
							}
						}
						friends.add(friend);
					}
				}
				// Sorting happens after the merge, so the comparator sees the merged fields.
				Collections.sort(friends, new Friend.CompratorForFriendByRate());
				Progress.hide(upLayout.context);
				new FinderAnswerUsers(upLayout, question, groupItems, friends);
			}
		});
	}

	private FinderAnswerUsers(final NozaLayout upLayout, final Question question, final ArrayList<Question> groupItems, final ArrayList<Friend> friends) {
		super(upLayout, false);

		frame.title.setText(question.getTitle());

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return friends.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every bind must reset both the content and the tap
				// handler.
				if (convertView == null) convertView = new FriendItemViewForGroup(upLayout);
				final Friend friend = friends.get(position);
				((FriendItemViewForGroup) convertView).setFriend(friend);
				((FriendItemViewForGroup) convertView).setRunnable(new Runnable() {
					@Override
					public void run() {
						// Checks run in order: tapping yourself is refused first, then anyone but
						// the question's author is refused, and only the author reaches the detail
						// dialog.
						if (upLayout.user.id.equals(friend.id)) {
							Alert.alert(context, R.string.chemical_find_notadmit_self);
						} else if (!upLayout.user.id.equals(question.userId)) {
							Alert.alert(context, R.string.chemical_find_notadmit_owner);
						} else {
							FinderAnswerDetail.open(upLayout, question, groupItems, friend);
						}
					}
				}, null);
				return convertView;
			}
		};

		friendList = new ListView(context);
		friendList.setBackgroundColor(Skin.BG);
		friendList.setCacheColorHint(Color.TRANSPARENT);
		friendList.setDivider(new ColorDrawable(Skin.BLOCK_LINE));
		friendList.setDividerHeight(1);
		friendList.setFadingEdgeLength(0);
		friendList.setAdapter(adapter);

		frame.content.addView(friendList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		MobclickAgent.onEvent(getContext(), "dialog_finder_answer_users");
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Requests a garbage collection once the dialog closes.
				System.gc();
			}
		});
	}

	/**
	 * Row layout: an 80-unit badge on the left, then a weighted column holding name plus
	 * new-request sign on one line and the status text below it.
	 */
	public static class FriendItemViewForGroup extends LinearLayout {

		public final NozaLayout upLayout;

		public final LinearLayout layout;
		public final TextView name;
		private final ImageView sign;
		private final ImageButton sameRate;
		public final TextView status;
		public final LinearLayout line2;

		public FriendItemViewForGroup(NozaLayout upLayout) {
			super(upLayout.getContext());
			this.upLayout = upLayout;

			final Context context = upLayout.getContext();
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);

			final LinearLayout container = new LinearLayout(context);
			container.setBackgroundColor(Color.TRANSPARENT);
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setGravity(Gravity.CENTER_VERTICAL);
			container.setPadding(0, Noza.scale(12), Noza.scale(32), Noza.scale(12));

			layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(Noza.scale(5), 0, 0, 0);

			name = new TextView(context);
			name.setTextColor(Skin.COLOR);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(15);
			name.setSingleLine();
			// Ellipsizing is applied only above API level 10.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) name.setEllipsize(TextUtils.TruncateAt.END);

			sign = new ImageView(context);
			sign.setImageResource(R.drawable.sign_new);

			sameRate = new ImageButton(context, new ColorDrawable(Color.TRANSPARENT), null);

			final LinearLayout line1 = new LinearLayout(context);
			line1.setBackgroundColor(Color.TRANSPARENT);
			line1.setOrientation(LinearLayout.HORIZONTAL);
			line1.setGravity(Gravity.CENTER_VERTICAL);
			line1.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			line1.addView(sign, Noza.scale(24), Noza.scale(24));
			layout.addView(line1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			status = new TextView(context);
			status.setTextColor(Skin.COLOR);
			status.setBackgroundColor(Color.TRANSPARENT);
			status.setTextSize(12);
			status.setSingleLine();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) status.setEllipsize(TextUtils.TruncateAt.END);

			line2 = new LinearLayout(context);
			line2.setBackgroundColor(Color.TRANSPARENT);
			line2.setOrientation(LinearLayout.HORIZONTAL);
			line2.setGravity(Gravity.CENTER_VERTICAL);
			line2.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(line2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Weight 1 lets the text column take the width left after the badge.
			container.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			addView(sameRate, new LinearLayout.LayoutParams(Noza.scale(80), Noza.scale(80)));
			addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			// The touch listener reads the runnable fields when an event fires, so handlers set
			// later through setRunnable take effect.
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					if (runnable != null) runnable.run();
				}
			}, new Storage.OnMotionEvent() {
				@Override
				public void run(MotionEvent ev) {
					if (longPressRunnable != null) longPressRunnable.run(ev);
				}
			}));
		}

		/**
		 * Null means taps are ignored.
		 */
		Runnable runnable = null;
		Storage.OnMotionEvent longPressRunnable = null;

		/**
		 * A fresh badge bitmap is created on every bind; the signed-in user's row shows the plain
		 * hint, other rows get a bracketed relationship label before it.
		 */
		public void setFriend(Friend friend) {
			Context context = getContext();
			sameRate.setImageBitmap(getGroupSameRateBitmap(friend));
			if (this.upLayout.user.id.equals(friend.id)) {
				name.setText(friend.nickname);
				status.setText(friend.hint);
				sign.setVisibility(GONE);
			} else {
				name.setText(friend.nickname);
				// Fake is tested before blacklist, friend, waiting and unaccepted, so the first
				// matching state decides the label.
				if (friend.isFake()) {
					status.setText(friend.hint);
					sign.setVisibility(GONE);
				} else if (friend.isBlack()) {
					status.setText("[" + context.getString(R.string.blacklist) + "] " + friend.hint);
					sign.setVisibility(GONE);
				} else if (friend.isFriend()) {
					status.setText("[" + context.getString(R.string.friend) + "] " + friend.hint);
					sign.setVisibility(GONE);
				} else if (friend.isWaiting()) {
					status.setText("[" + context.getString(R.string.friend_single_to) + "] " + friend.hint);
					sign.setVisibility(GONE);
				} else if (friend.isUnAccept()) {
					status.setText("[" + context.getString(R.string.friend_single_from) + "] " + friend.hint);
					// Only users in the unaccepted state show the sign icon.
					sign.setVisibility(VISIBLE);
				}
			}
		}

		/**
		 * Both handlers are replaced together; passing null clears either.
		 */
		public void setRunnable(Runnable runnable, Storage.OnMotionEvent longPressRunnable) {
			this.longPressRunnable = longPressRunnable;
			this.runnable = runnable;
		}
	}

	// Draws the match rate as a percentage inside a ring whose color depends on the rate.
	public static Bitmap getGroupSameRateBitmap(Friend friend) {
		// The bitmap is 2 × (radius + padding) on each side, e.g. 2 × (60 + 20) = 160 in unscaled
		// units, with the ring centred at 80.
		final int radius = Noza.scale(60);
		int padding = Noza.scale(20);
		final int strokeWidth = Noza.scale(10);

		int color;
		// Rates above 50 use the fixed color, exactly 50 uses COLORFUL_TEXT, and anything below
		// uses Skin.COLOR; e.g. 50.0 gives COLORFUL_TEXT.
		if (friend.match.rate > 50.0F) {
			color = Color.parseColor("#C20406");
		} else if (friend.match.rate == 50.0F) {
			color = Skin.COLORFUL_TEXT;
		} else {
			color = Skin.COLOR;
		}

		int fontSize = Noza.scale(28);

		String hintText = friend.match.rate + "%";

		Bitmap rtn = Bitmap.createBitmap((radius + padding) * 2, (radius + padding) * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rtn);
		Paint paint = new Paint();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		// The stroke straddles the radius, so in unscaled units it spans 55 to 65, inside the
		// 80-unit half width.
		canvas.drawCircle(radius + padding, radius + padding, radius, paint);

		// reset clears the stroke style and width so the label is drawn filled.
		paint.reset();
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(fontSize);
		// The baseline sits below the centre to roughly centre the text vertically, e.g. 80 + 28 /
		// 2 − 5 = 89 in unscaled units.
		canvas.drawText(hintText, radius + padding, radius + padding + fontSize / 2 - Noza.scale(5), paint);

		return rtn;
	}

}
