/*
 * Renders one comment as an avatar beside a bordered box. The box holds one CommentUnitView per
 * unit that Comment.getUnits returns, with separators between the units. The first unit decides
 * the avatar, the profile link, the view tag and the delete permission. The users map is shared as
 * a cache of fetched UserItem records: lookups fill it, and profile callbacks remove an entry so
 * onRefresh reloads it. Each CommentUnitView shows a header with the name and date, then the
 * parsed text and a scrollable row of image or file tiles.
 */
package torsalor.up.doc;

import static torsalor.up.util.UpLayout.scale;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Border;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.ImageTable;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;

public class CommentView extends LinearLayout {
	private final UpLayout upLayout;
	private final ImageButton photo;
	private final Border layout;
	
	/**
	 * Only the fixed layout is built here; set fills the content and can be called again to reuse
	 * the view.
	 */
	public CommentView(final UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		setBackgroundColor(Skin.BG);
		setPadding(scale(15), scale(18), scale(25), scale(0));
		setOrientation(HORIZONTAL);
		setGravity(Gravity.TOP);
		
		photo = new ImageButton(upLayout.context, R.drawable.comment_them, null);
		photo.setBackgroundColor(Color.TRANSPARENT);
		photo.setPadding(0, scale(10), 0, 0);
		
		layout = new Border(upLayout.context, Skin.LINE);
		final int padding = scale(8);
		layout.setOrientation(VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(Skin.BG_PRESSED);
		
		addView(photo, new LinearLayout.LayoutParams(scale(54), scale(64)));
		addView(new Blank(upLayout.context, scale(10), 10, 0));
		addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
	}
	
	/**
	 * Rebuilds the box from scratch on each call. onReply runs on a tap, and the menu offers
	 * delete and copy.
	 */
	public void set(final Comment comment, final String ownerId, final boolean manageable, final Runnable onRemove, final Runnable onReply, final Runnable onRefresh, final HashMap<String, UserItem> users) {
		final Context context = upLayout.context;
		final ArrayList<CommentUnit> comments = comment.getUnits(upLayout.user);
		layout.removeAllViews();
		// An empty comment shows the waiting icon and removes every click and touch handler, so a
		// reused view keeps no stale actions.
		if (comments.size() == 0) {
			photo.setImageResource(R.drawable.file_waiting);
			photo.setClickRunnable(null);
			layout.setOnTouchListener(null);
			setClickable(false);
		} else {
			// The first unit is the oldest entry of the chain, or the only one when there are no
			// replies.
			final CommentUnit tagUnit = comments.get(0);
			photo.setClickRunnable(new Runnable() { public void run() {
				if (tagUnit.userid != null && !tagUnit.userid.trim().equals("") && !tagUnit.userid.trim().equals("-1")) {
					UserProfile.open(upLayout, tagUnit.userid, false, false, new Runnable() { public void run() {
						// The entry is removed before onRefresh so the next render fetches fresh
						// profile data.
						if (users != null && users.containsKey(tagUnit.userid)) {
							users.remove(tagUnit.userid);
						}
						if (onRefresh != null) onRefresh.run();
					}});
				}
			}});
			setTag(tagUnit.userid);
			// A blank or "-1" id gets the share_wx_timeline icon, and its profile tap does
			// nothing.
			if (tagUnit.userid == null || tagUnit.userid.trim().equals("") || tagUnit.userid.trim().equals("-1")) {
				photo.setImageResource(R.drawable.share_wx_timeline);
			} else {
				if (tagUnit.userid.equals(upLayout.user.id)) {
					Cacher.setRectIcon(upLayout.user, photo, upLayout.user.profile.photo);
				} else {
					// The current user's photo comes from the local profile. Others come from the
					// users map or are fetched asynchronously, and each fetched item is stored in
					// the map for later views.
					if (users != null && users.containsKey(tagUnit.userid)) {
						final UserItem userItem = users.get(tagUnit.userid);
						Cacher.setRectIcon(upLayout.user, photo, userItem.profile.photo);
					} else {
						UserItem.retrieve(upLayout.user, tagUnit.userid, new UserItem.OnUserItemReady() { public void run(final UserItem userItem) {
							if (users != null) users.put(tagUnit.userid, userItem);
							Cacher.setRectIcon(upLayout.user, photo, userItem.profile.photo);
						}});
					}
				}
			}
			for (int i = 0; i < comments.size(); i++) {
				final CommentUnit unit = comments.get(i);
				// Separators go only between units, and later units use size 14 text instead of
				// 15.
				if (i > 0) {
					layout.addView(new Blank(context, scale(8)));
					layout.addView(new Line(context, Skin.COLOR_DARK));
					layout.addView(new Blank(context, scale(8)));
				}
				layout.addView(new CommentUnitView(upLayout.user, ownerId, unit, i > 0 ? 14 : 15, new Runnable() { public void run() {
					// Whichever unit's header is tapped, it is the first unit's cached user that
					// is dropped.
					if (users != null && users.containsKey(tagUnit.userid)) {
						users.remove(tagUnit.userid);
					}
					if (onRefresh != null) onRefresh.run();
				}}));
			}
			setClickable(true);
			// The touch listener takes a tap runnable and a MotionEvent handler; the handler
			// builds the menu.
			layout.setOnTouchListener(new TouchListener(layout, new Runnable() { public void run() {
				if (onReply != null) onReply.run();
			}}, new Utils.OnMotionEvent() { public void run(final MotionEvent event) {
				final MenuList menu = new MenuList(context);
				boolean showMenu = false;
				// Delete appears only for the first unit's author or when manageable is set, and
				// only if onRemove exists; it asks for confirmation before running.
				if (upLayout.user.id.equals(tagUnit.userid) || manageable) {
					showMenu = true;
				}
				if (showMenu && onRemove != null) {
					menu.addLine(R.string.delete, new Runnable() { public void run() {
						Menu.hide(context);
						Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() { public void run() {
							onRemove.run();
						}}, null);
					}});
				}
				menu.addLine(R.string.copy, new Runnable() { public void run() {
					Menu.hide(context);
					// Copy joins the text of every CommentUnitView with newlines and skips the
					// separator views. A child that throws is left out rather than stopping the
					// copy.
					if (layout.getChildCount() == 0) return;
					String text = "";
					for (int i = 0; i < layout.getChildCount(); i++) {
						try {
							final View v = layout.getChildAt(i);
							if (v instanceof CommentUnitView) {
								if (text.length() > 0) text += "\n";
								text += ((CommentUnitView)v).commentView.getText().toString();
							}
						} catch (final Error e) { } catch (final Exception e) { }
					}
					Utils.copyText(context, text);
				}});
				Menu.show(menu);
			}}).setBg(Skin.BG_PRESSED, Skin.BG_PRESSED_DARK));
		}
	}
	
	/**
	 * A single chain entry: a tappable header, the emoji text and a horizontally scrolling image
	 * row that stays hidden until setData finds images.
	 */
	private class CommentUnitView extends LinearLayout {
		public final CnTextView commentHeader, commentView;
		public final LinearLayout dataImage;
		private final HorizontalScrollView dataImageScroller;
		public CommentUnitView(final User user, final String ownerId, final CommentUnit unit, final int textSize, final Runnable onRefresh) {
			super(user.context);
			setOrientation(VERTICAL);
			final int padding = scale(5);
			setPadding(padding, padding, padding, padding);
			commentHeader = new CnTextView(user.context);
			commentHeader.setTextColor(Skin.COLOR_DARK);
			commentHeader.setBackgroundColor(Color.TRANSPARENT);
			commentHeader.setPadding(scale(5), 0, scale(5), 0);
			commentHeader.setTextSize(10);
			
			// The header opens a profile only for a real id, and onRefresh runs from that profile.
			if (unit.userid == null || unit.userid.trim().equals("") || unit.userid.trim().equals("-1")) {
				commentHeader.setOnTouchListener(null);
			} else {
				commentHeader.setOnTouchListener(new TouchListener(commentHeader, new Runnable() { public void run() {
					UserProfile.open(upLayout, unit.userid, false, false, onRefresh);
				}}, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
			}

			commentView = new CnTextView(user.context);
			commentView.setTextColor(Skin.COLOR);
			commentView.setTextSize(textSize);
			commentView.setPadding(padding, 0, 0, 0);
			dataImage = new LinearLayout(user.context);
			dataImage.setBackgroundColor(Color.TRANSPARENT);
			dataImage.setOrientation(LinearLayout.HORIZONTAL);
			dataImage.setPadding(0, scale(5), 0, 0);
			dataImageScroller = new HorizontalScrollView(user.context);
			dataImageScroller.setBackgroundColor(Color.TRANSPARENT);
			dataImageScroller.addView(dataImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			dataImageScroller.setHorizontalScrollBarEnabled(false);
			dataImageScroller.setVerticalScrollBarEnabled(false);
			dataImageScroller.setFadingEdgeLength(0);
			dataImageScroller.setVisibility(GONE);
			
			addView(commentHeader, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(user.context, scale(5)));
			addView(commentView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(dataImageScroller, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			// The label is chosen in this order: a blank or "-1" id, then the owner, then the
			// current user, otherwise the shown name, which is fetched asynchronously. Each label
			// is followed by the date formatted through Utils.string2Before.
			if (unit.userid == null || unit.userid.trim().equals("") || unit.userid.trim().equals("-1")) {
				commentHeader.setText(user.context.getString(R.string.share_wechat_user) + "  " + Utils.string2Before(user.context, unit.commentDate));
			} else if (ownerId != null && ownerId.equals(unit.userid)) {
				commentHeader.setText(user.context.getString(R.string.owner) + "  " + Utils.string2Before(user.context, unit.commentDate));
			} else if (user.id.equals(unit.userid)) {
				commentHeader.setText(user.context.getString(R.string.me) + "  " + Utils.string2Before(user.context, unit.commentDate));
			} else {
				UserItem.retrieve(user, unit.userid, new UserItem.OnUserItemReady() { public void run(final UserItem userItem) {
					commentHeader.setText(userItem.getShownName(user) + "  " +Utils.string2Before(user.context, unit.commentDate));
				}});
			}
			setData(unit.content);
		}
		
		/**
		 * Blank data hides both the text and the image row.
		 */
		private void setData(final String data) {
			if (data == null || data.trim().equals("")) {
				commentView.setVisibility(GONE);
				dataImageScroller.setVisibility(GONE);
				return;
			}
			
			// Option.parseOptionData splits the data into display text and a list of attachment
			// paths.
			Option.parseOptionData(data, new PromptImagesAndEmoji.OnImagesAndEmojiReady() { public void run(final ArrayList<String> images, final String content) {
				commentView.setEmojiText(content);
				commentView.setVisibility(content.trim().length() > 0 ? VISIBLE : GONE);
				// Old tiles are cleared first so a repeated call does not stack them.
				dataImage.removeAllViews();
				if (images == null || images.size() == 0) {
					dataImageScroller.setVisibility(GONE);
					dataImage.setOnTouchListener(null);
					return;
				}
				
				for (int i = 0; i < images.size(); i++) {
					final ImageTable.BorderImage photo = new ImageTable.BorderImage(getContext(), -1, Color.TRANSPARENT);
					final int index = i;
					final String path = images.get(i);
					// Tapping an image opens the viewer over the whole list at this tile's index;
					// any other path is opened through Url.open.
					photo.setOnTouchListener(new TouchListener(photo, new Runnable() { public void run() {
						if (FileInfo.isImage(path)) {
							ImageViewer.view(upLayout, images, index);
						} else {
							Url.open(upLayout, path);
						}
					}}, null).setBg(Color.TRANSPARENT, Skin.LINE));
					dataImage.addView(photo, scale(72), scale(72));
					
					// Image paths load a cached 72-pixel preview, while other files get a type
					// icon from Drawables.
					if (FileInfo.isImage(path)) {
						Cacher.setRectIcon(upLayout.user, photo.view, images.get(i));
					} else {
						photo.view.setImageDrawable(Drawables.getIconDrawable(upLayout, path));
					}
				}

				dataImageScroller.setVisibility(VISIBLE);
			}});
		}
	}
}
