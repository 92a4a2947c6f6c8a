/*
 * Renders one column as a horizontal row. The row holds a fixed square icon, a weighted info
 * column (badge and name, intro, status, actions) and a fixed square status marker. The
 * constructor builds the child views once, and setColumn rebinds every one of them from a Column,
 * so the same view can be reused for different columns in a list. setColumn sets the visibility of
 * each optional child on every call, so nothing from a previous bind stays shown.
 */
package torsalor.noza.column;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.noza.column.content.RecordPagerByUserAndColumn;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.SignTextView;

public class ColumnItemView extends LinearLayout {
	
	private final Context context;
	private final UpLayout upLayout;
	
	/**
	 * This badge sits left of the name. Its image and visibility come from the column's coach,
	 * follow and priority state in setColumn.
	 */
	public final ImageView me;
	public final SignTextView name;
	public final LinearLayout header;
	public final CnTextView intro;
	public final CnTextView status;
	public final CnTextView actions;
	public final ImageButton icon;
	/**
	 * This right-hand marker is shown only when column.disabled is non-zero.
	 */
	public final ImageView disable;
	
	public ColumnItemView(UpLayout upLayout) {
		super(upLayout.context);
		this.context = upLayout.context;
		this.upLayout = upLayout;
		// One scaled value pads all four sides of the row and the left edge of the info column, so
		// changing it moves both.
		final int padding = UpLayout.scale(10);
		this.setBackgroundColor(Skin.BG);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(padding, padding, padding, padding);
		
		LinearLayout info = new LinearLayout(context);
		info.setBackgroundColor(Color.TRANSPARENT);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setGravity(Gravity.CENTER_VERTICAL);
		info.setPadding(padding, 0, 0, 0);
		
		me = new ImageView(context);
		me.setPadding(0, 0, UpLayout.scale(5), 0);
		// The badge starts hidden, so the name begins at the left edge until setColumn shows it.
		me.setVisibility(View.GONE);
		name = new SignTextView(context);
		name.setTextColor(Skin.COLOR);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(16);
		name.setSingleLine();
		name.setEllipsize(TextUtils.TruncateAt.END);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(me, UpLayout.scale(30), UpLayout.scale(35));
		header.addView(name, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		intro = new CnTextView(context);
		intro.setTextColor(Skin.COLOR);
		intro.setBackgroundColor(Color.TRANSPARENT);
		intro.setTextSize(12);
		intro.setMaxLines(2);
		status = new CnTextView(context);
		status.setTextColor(Skin.COLOR_DARK);
		status.setBackgroundColor(Color.TRANSPARENT);
		status.setTextSize(10);
		status.setPadding(0, UpLayout.scale(2), 0, 0);
		actions = new CnTextView(context);
		actions.setTextColor(Skin.COLOR_DARK);
		actions.setBackgroundColor(Color.TRANSPARENT);
		actions.setTextSize(10);
		actions.setPadding(0, UpLayout.scale(2), 0, 0);
		info.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		info.addView(intro, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		info.addView(status, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		info.addView(actions, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
		icon.setBackgroundColor(Skin.BG);
		disable = new ImageView(context);
		disable.setBackgroundColor(Color.TRANSPARENT);
		disable.setVisibility(View.GONE);
		
		this.addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
		// Weight 1 lets the info column take the width left between the two fixed 96-unit squares.
		this.addView(info, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0F));
		this.addView(disable, new LinearLayout.LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
	}
	
	public void setColumn(final Column column, final String userid, int infoMode, Runnable onClick, Utils.OnMotionEvent onLongPress, final Runnable onRefreshList) {
		// The tag is replaced on each bind, so a recycled row carries the id of the column it now
		// shows.
		this.setTag(column.id);
		
		Cacher.setRectIcon(upLayout.user, icon, column.icon);
		
		name.setEmojiText(column.name);
		
		// A non-blank company is wrapped in the left_ and right_ strings and put before the
		// slogan. For example, company "X" and slogan "Y" give left_ + "X" + right_ + "Y". A
		// whitespace-only company fails the trim check and is skipped, but a kept company is
		// inserted untrimmed.
		String introText = column.getSlogan();
		if (column.company != null && column.company.trim().length() > 0) introText = context.getString(R.string.left_) + column.company + context.getString(R.string.right_) + introText;
		
		intro.setEmojiText(introText);
		
		// The icon opens the viewer by id and passes onRefreshList. Taps elsewhere on the row go
		// to onClick, and long presses go to onLongPress through TouchListener.
		icon.setClickRunnable(new Runnable() {
			@Override
			public void run() {
				ColumnViewer.open(upLayout, column.id, onRefreshList);
			}
		});
		
		this.setOnTouchListener(new TouchListener(this, onClick, onLongPress));
		
		// A negative value shows the deny drawable, a positive one shows the pending drawable, and
		// zero hides the marker.
		if (column.disabled < 0) {
			disable.setImageResource(R.drawable.sign_status_deny_column);
			disable.setVisibility(View.VISIBLE);
		} else if (column.disabled > 0) {
			disable.setImageResource(R.drawable.sign_status_pending);
			disable.setVisibility(View.VISIBLE);
		} else {
			disable.setVisibility(View.GONE);
		}
		
		// Coach comes first: priority above 0 shows emoji_13, otherwise the column's type icon. A
		// followed column then shows the attention or warning sign for black or pending follows.
		// Any other case falls back to the priority rule alone, hiding the badge at priority 0 or
		// below.
		if (column.isCoach()) {
			if (column.priority > 0) {
				me.setImageResource(R.drawable.emoji_13);
				me.setVisibility(View.VISIBLE);
			} else {
				me.setImageResource(Column.getColumnTypeIcon(column.type));
				me.setVisibility(View.VISIBLE);
			}
		} else if (column.isFollowed()) {
			if (column.isFollowBlack()) {
				me.setImageResource(R.drawable.sign_attention);
				me.setVisibility(View.VISIBLE);
			} else if (column.isFollowPending()) {
				me.setImageResource(R.drawable.sign_warning);
				me.setVisibility(View.VISIBLE);
			} else {
				if (column.priority > 0) {
					me.setImageResource(R.drawable.emoji_13);
					me.setVisibility(View.VISIBLE);
				} else {
					me.setVisibility(View.GONE);
				}
			}
		} else {
			if (column.priority > 0) {
				me.setImageResource(R.drawable.emoji_13);
				me.setVisibility(View.VISIBLE);
			} else {
				me.setVisibility(View.GONE);
			}
		}
		
		// INFO_NONE hides the status line. Any other mode is passed to Column.getStatus for the
		// text.
		if (infoMode == Column.INFO_NONE) {
			status.setVisibility(View.GONE);
		} else {
			status.setText(column.getStatus(context, infoMode));
			status.setVisibility(View.VISIBLE);
		}
		
		// The action line needs a userid, follow data in taFollow, and either a current user with
		// canManage or column.isCoachOrAssistant(). Otherwise it is hidden.
		if (userid != null && (upLayout.user.canManage || column.isCoachOrAssistant()) && column.taFollow != null) {
			// The prefix is meprefix when userid is the current user and taprefix otherwise. Then
			// {n} in the template becomes action_number, for example 3.
			String actionText = context.getString(userid.equals(upLayout.user.id) ? R.string.meprefix : R.string.taprefix);
			actionText += context.getString(R.string.column_status_action).replace("{n}", column.taFollow.action_number + "");
			// Only when there are actions is the last-action time appended and the line made
			// tappable to open that user's records. At zero the listener is cleared and clicking
			// is turned off, so a recycled row cannot keep an old handler.
			if (column.taFollow.action_number > 0) {
				actionText += ", ";
				actionText += context.getString(R.string.column_status_action_last).replace("{date}", Utils.string2Before(context, column.taFollow.action_last));
				actions.setOnTouchListener(new TouchListener(actions, new Runnable() {
					@Override
					public void run() {
						UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
							@Override
							public void run(UserItem userItem) {
								new RecordPagerByUserAndColumn(upLayout, column, userItem, 0);
							}
						});
					}
				}, null));
			} else {
				actions.setOnTouchListener(null);
				actions.setClickable(false);
			}
			actions.setText(actionText);
			actions.setVisibility(View.VISIBLE);
		} else {
			actions.setVisibility(View.GONE);
		}
	}
	
}
