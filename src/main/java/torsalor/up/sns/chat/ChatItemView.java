/*
 * Renders one chat message row: a sender avatar on the left, the user's own avatar on the right,
 * and between them a column holding the message body and a time line. set passes the content to
 * ChatItemBody, then lays the row out as a notice (centered, avatars hidden), as the user's own
 * message (right-aligned), or as another user's message (left-aligned). For another user's
 * message, the avatar and name arrive through an asynchronous user lookup. The current field
 * records the content last bound, so a lookup that finishes after the row has been rebound is
 * dropped. onRefresh goes to the body and is called with false from the callbacks handed to the
 * profile screens.
 */
package torsalor.up.sns.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.My;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.file.GifDecoder;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;

public class ChatItemView extends LinearLayout {
	
	private final UpLayout upLayout;
	private final Context context;
	private final Utils.BooleanRunnable onRefresh;
	private final boolean showName;
	private final ImageButton leftIcon, rightIcon;
	private final ChatItemBody body;
	private final CnTextView time;
	private final LinearLayout container;
	/**
	 * Content last passed to set. The lookup callback compares it by reference.
	 */
	private ChatContent current;
	
	public ChatItemView(final UpLayout upLayout, final boolean showName,
			final HashMap<String,SoftReference<GifDecoder>> decoders,
			final ChatContent.ChatContentGetter getter,
			final ChatContent.OnChatContentsReady onReady,
			final Utils.BooleanRunnable onRefresh) {
		super(upLayout.context);
		this.upLayout=upLayout;
		this.context=upLayout.context;
		this.onRefresh=onRefresh;
		this.showName=showName;
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.TOP);
		setPadding(UpLayout.scale(10), UpLayout.scale(15), 
				UpLayout.scale(10), UpLayout.scale(5));
		// Placeholder images and no-op clicks until set assigns the real icon and handlers.
		leftIcon=new ImageButton(context, new ColorDrawable(Color.LTGRAY),
			new Runnable(){public void run() {}});
		rightIcon=new ImageButton(context, R.drawable.file_waiting,
			new Runnable(){public void run() {}});
		leftIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rightIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		body=new ChatItemBody(upLayout, decoders, getter, onReady, onRefresh);
		
		time=new CnTextView(context);
		time.setTextColor(Skin.COLOR_DARK);
		time.setTextSize(10);
		
		container=new LinearLayout(context);
		container.setBackgroundColor(Color.TRANSPARENT);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(UpLayout.scale(10), 0, UpLayout.scale(10), 0);
		container.addView(body, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		container.addView(time, new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		addView(leftIcon, new LinearLayout.LayoutParams(
			UpLayout.scale(56), UpLayout.scale(56)));
		addView(container, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		addView(rightIcon, new LinearLayout.LayoutParams(
			UpLayout.scale(56), UpLayout.scale(56)));
		
		setClickable(true);
		// Consumes every touch that reaches the row itself, so touches its children do not take go
		// no further.
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	/**
	 * A blank row hides both icons and the column but keeps its padding, so it takes up space with
	 * no content.
	 */
	public void setAsBlank(boolean isBlank){
		if (isBlank){
			leftIcon.setVisibility(View.GONE);
			rightIcon.setVisibility(View.GONE);
			container.setVisibility(View.GONE);
		} else {
			leftIcon.setVisibility(View.VISIBLE);
			rightIcon.setVisibility(View.VISIBLE);
			container.setVisibility(View.VISIBLE);
		}
	}
	
	public void set(final ChatContent content,
			final boolean loadLabelsOnOpenProfile,
			final Runnable onLongPress, final boolean selectMode){
		set(content, loadLabelsOnOpenProfile, null, onLongPress, selectMode);
	}
	
	public void set(final ChatContent chatContent,
			final boolean loadLabelsOnOpenProfile,
			final UserItem.OnUserItemReady onIconLongPress,
			final Runnable onLongPress, final boolean selectMode){
		// Set before anything else, so any lookup still pending for earlier content sees a
		// mismatch and stops.
		current=chatContent;
		try{
			body.setContent(chatContent, onLongPress, selectMode);
			// Notice icons are made INVISIBLE rather than GONE, so they keep their 56-unit slots
			// and the centered body stays in the middle.
			if (chatContent.isNotice()){
				leftIcon.setVisibility(View.INVISIBLE);
				rightIcon.setVisibility(View.INVISIBLE);
				container.setGravity(Gravity.CENTER);
				setGravity(Gravity.CENTER);
				time.setText(Utils.string2Before(context, 
						Utils.getStandardTime(chatContent.fromDate)));
				return;
			}
			// The message is the user's own when its sender id equals the id of the user stored on
			// the content.
			if (chatContent.fromId.equals(chatContent.user.id)){
				setMe(chatContent);
			} else {
				setTa(chatContent, loadLabelsOnOpenProfile, onIconLongPress);
			}
		} catch (Error e) {
			clearRow();
		} catch (Exception e) {
			clearRow();
		}
	}
	
	private void clearRow(){
		time.setText("");
		leftIcon.setVisibility(View.INVISIBLE);
		rightIcon.setVisibility(View.INVISIBLE);
	}
	
	private void setTa(final ChatContent chatContent, final boolean loadLabelsOnOpenProfile,
			final UserItem.OnUserItemReady onIconLongPress){
		// The unused right slot stays INVISIBLE, so the column keeps the same width as in the
		// user's own rows.
		rightIcon.setVisibility(View.INVISIBLE);
		UserItem.retrieve(upLayout.user, chatContent.fromId, 
				new UserItem.OnUserItemReady(){public void run(final UserItem userItem) {
			// Drops the result if this row has been rebound to other content while the lookup was
			// running.
			if (current!=chatContent) return;
			if (showName){
				time.setText(userItem.getShownName(upLayout.user)+" "+
					Utils.string2Before(context, Utils.getStandardTime(chatContent.fromDate)));
			} else {
				time.setText(Utils.string2Before(context, 
						Utils.getStandardTime(chatContent.fromDate)));
			}
			Cacher.setRectIcon(upLayout.user, leftIcon, userItem.profile.photo);
			// The long-press handler is set again on every bind and cleared to null when none is
			// given, so a reused row does not keep the previous sender's handler.
			if (onIconLongPress!=null){
				leftIcon.setLongPressRunnable(new Runnable(){public void run(){
					onIconLongPress.run(userItem);
				}});
			} else {
				leftIcon.setLongPressRunnable(null);
			}
		}});
		// The click handler is set right away from fromId, without waiting for the lookup, so the
		// sender's profile opens even before the icon loads.
		leftIcon.setClickRunnable(new Runnable(){public void run() {
			UserProfile.open(upLayout, chatContent.fromId, false,
					loadLabelsOnOpenProfile, new Runnable(){public void run() {
				if (onRefresh!=null) onRefresh.run(false);
			}});
		}});
		leftIcon.setVisibility(View.VISIBLE);
		container.setGravity(Gravity.LEFT);
		setGravity(Gravity.LEFT);
	}
	
	private void setMe(final ChatContent chatContent){
		time.setText(Utils.string2Before(context, 
				Utils.getStandardTime(chatContent.fromDate)));
		leftIcon.setVisibility(View.INVISIBLE);
		// Uses the logged-in user's own photo rather than anything from the content.
		Cacher.setRectIcon(upLayout.user, rightIcon, upLayout.user.profile.photo);
		rightIcon.setClickRunnable(new Runnable(){public void run() {
			My.open(upLayout, new Runnable(){public void run() {
				if (onRefresh!=null) onRefresh.run(false);
			}});
		}});
		rightIcon.setVisibility(View.VISIBLE);
		container.setGravity(Gravity.RIGHT);
		setGravity(Gravity.RIGHT);
	}
}
