/*
 * Shows a paged list of user feedback and complaint entries fetched from the server, either the
 * open ones or the finished ones depending on the mode given at opening. The constructor sets the
 * title and asks the list to refresh; loadItems builds the request and parses each returned line
 * into a FeedbackItem. FeedbackItemView binds one item, picking a tag colour by type, resolving
 * the user's display name asynchronously, and choosing the row's tap action from mode and type.
 * Replies go through process and replyFeedback, and a replied item is removed from the in-memory
 * list. The static addFeedback and replyFeedback calls send single requests and can be used
 * without opening the dialog.
 */
package torsalor.noza.manager;

import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.RoundRectText;

public class Feedback extends UpListDialog {

	public static final String SHORTCUT = "feedback:";
	/**
	 * The caller keeps no reference to the new dialog; its constructor sets the title and starts
	 * the first load.
	 */
	public static void open(UpLayout upLayout, int mode) {
		new Feedback(upLayout, mode);
	}
	
	/**
	 * The mode is sent as the "mode" query argument, and it decides whether rows show the reply
	 * footer and which tap action they get.
	 */
	public static final int MODE_NEW = 0,
							MODE_FINISHED = 1;
	
	/**
	 * Compared against the parsed "type" field; any other value hides the tag and leaves the row
	 * with no tap action.
	 */
	public static final int TYPE_FEEDBACK = 0,
							TYPE_COMPLAIN = 1;
	
	/**
	 * Shared by the load callback, getItemView and the removal in process, and kept in server
	 * order; the last entry supplies the paging id for the next page.
	 */
	private final ArrayList<FeedbackItem> items;
	private final int mode;

	private Feedback(UpLayout upLayout, int mode) {
		super(upLayout, R.string.nocontent, false, false, true);
		this.mode = mode;
		items = new ArrayList<FeedbackItem>();
		frame.title.setText(mode == MODE_NEW ? R.string.feedback_new : R.string.feedback_finished);
		list.refreshData(150);
	}
	
	@Override
	public int getItemCount() { return items.size(); }
	
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// Views are recycled, and set rebinds every field and the tap action, so a reused view
		// carries nothing from its previous item.
		if (convertView == null) convertView = new FeedbackItemView();
		// A bad position or a binding error is shown as a toast rather than thrown, and the view
		// is still returned.
		try {
			FeedbackItem item = items.get(position);
			((FeedbackItemView) convertView).set(item);
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}
		return convertView;
	}
	
	@Override
	protected final void loadItems(int loadMode) {
		// True means a refresh from the top: no lastid is sent and the list is cleared once the
		// reply arrives.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://feedback.service.example/list.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&mode=" + mode;
		// For example, if the loaded ids are 9, 8 and 7, "&lastid=7" is appended to fetch what
		// follows; on a refresh or with an empty list the argument is left out.
		if (!getNewest && items.size() > 0) url += "&lastid=" + items.get(items.size() - 1).id;
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			public void run(String rtn) {
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			public void run(ArrayList<String> lines) {
				// The clear happens only in the success callback, so a failed refresh keeps the
				// old entries on screen.
				if (getNewest) items.clear();
				for (int i = 0; i < lines.size(); i++) {
					FeedbackItem item = new FeedbackItem(lines.get(i));
					// Lines that can't be parsed or lack an "id" key leave id null and are
					// dropped.
					if (item.id != null) items.add(item);
				}
				list.refreshList();
				if (getNewest) {
					list.setHeaderLastUpdate();		
					list.setSelection(0);	
				}
			}
		});
	}
	
	/**
	 * One entry parsed from a line of ';'-separated key=value pairs: "id=12;type=1;message=hi"
	 * gives id "12", type 1 (complaint) and message "hi". Missing keys leave fields null, and type
	 * defaults to 0, the feedback type.
	 */
	public class FeedbackItem {
		public String id = null,
					  userId = null,
					  createDate = null,
					  message = null,
					  finishUser = null,
					  finishDate = null,
					  finishMessage = null;
		public int type = 0;
		public FeedbackItem(String line) {
			HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (map != null) {
				if (map.containsKey("id")) id = map.get("id");
				// A type that is not a number falls back to the 0 passed as the default.
				if (map.containsKey("type")) type = Utils.getInt(map.get("type"), 0);
				if (map.containsKey("user_id")) userId = map.get("user_id");
				if (map.containsKey("create_date")) createDate = map.get("create_date");
				// Both message fields are URI-decoded, the reverse of the Uri.encode applied when
				// they are sent.
				if (map.containsKey("message")) message = Uri.decode(map.get("message"));
				if (map.containsKey("finish_user")) finishUser = map.get("finish_user");
				if (map.containsKey("finish_date")) finishDate = map.get("finish_date");
				if (map.containsKey("finish_message")) finishMessage = Uri.decode(map.get("finish_message"));
			}
		}
	}
	
	/**
	 * Prompts for reply text, sends it with the item's id, and on submit removes the item locally
	 * so the list drops it without a reload.
	 */
	private void process(final FeedbackItem item) {
		new Prompt(context, context.getString(R.string.hint_replyfeedback), null, "", InputType.TYPE_CLASS_TEXT, false, true, new Utils.StringRunnable() {
			public void run(final String input) {
				Feedback.replyFeedback(upLayout, item.id, input, new Runnable() {
					public void run() {
						items.remove(item);
						list.refreshList();
					}
				});
			}
		});
	}
	
	/**
	 * Row layout: a first line with the type tag, date and user name, then the message, then a
	 * footer shown only in finished mode. A tap runs whatever runnable set last stored.
	 */
	private class FeedbackItemView extends LinearLayout {
				
		/**
		 * Null means tapping the row does nothing.
		 */
		private Runnable runnable = null;
		/**
		 * The item currently bound, compared in the async name callback to ignore stale results.
		 */
		private FeedbackItem current = null;
		
		private final RoundRectText hint;
		private final CnTextView date, user, content, footer;
		
		public FeedbackItemView() {
			super(context);
			int datePadding = UpLayout.scale(5);
			final int padding = UpLayout.scale(10);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(padding, padding, padding, padding);
			setBackgroundColor(Color.WHITE);
			
			LinearLayout firstLine = new LinearLayout(context);
			firstLine.setBackgroundColor(Color.TRANSPARENT);
			firstLine.setOrientation(LinearLayout.HORIZONTAL);
			firstLine.setGravity(Gravity.CENTER_VERTICAL);
			hint = new RoundRectText(context);
			firstLine.addView(hint, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			date = new CnTextView(context);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(11);
			date.setTextColor(Skin.COLOR_DARK);
			date.setPadding(datePadding, 0, datePadding, 0);
			date.setSingleLine(true);
			firstLine.addView(date, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			user = new CnTextView(context);
			user.setBackgroundColor(Color.TRANSPARENT);
			user.setTextSize(11);
			user.setTextColor(Skin.COLORFUL);
			user.setSingleLine(true);
			firstLine.addView(user, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(firstLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			content = new CnTextView(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(13);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine(false);
			addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			footer = new CnTextView(context);
			footer.setBackgroundColor(Skin.BG);
			footer.setTextSize(11);
			footer.setTextColor(Skin.COLOR);
			footer.setSingleLine(false);
			int fPadding = UpLayout.scale(10);
			footer.setPadding(fPadding, fPadding, fPadding, fPadding);
			addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			setClickable(true);
			// The listener reads the runnable field at tap time instead of capturing a fixed
			// action, so rebinding changes the action without a new listener.
			setOnTouchListener(new TouchListener(this, new Runnable() {
				public void run() {
					if (runnable != null) runnable.run();
				}
			}, null).setBg(Color.WHITE, Skin.BG));
		}
		
		private void set(final FeedbackItem item) {
			if (item.type == TYPE_FEEDBACK) {
				hint.paint.setColor(Skin.COLORFUL);
				hint.setText("feedback");
				hint.setVisibility(View.VISIBLE);
			} else if (item.type == TYPE_COMPLAIN) {
				hint.paint.setColor(Skin.ORANGE);
				hint.setText("complain");
				hint.setVisibility(View.VISIBLE);	
			} else hint.setVisibility(View.GONE);
			
			current = item;
			// Shows the raw user id until the cached name is available, so a recycled row never
			// keeps the previous user's name.
			if (!UserItem.isCacheReady(upLayout.user, item.userId)) user.setText(item.userId);		
			UserItem.retrieve(upLayout.user, item.userId, new UserItem.OnUserItemReady() {
				public void run(UserItem userItem) {
					// If the view was rebound to another item before the lookup finished, the late
					// result is dropped.
					if (current != item) return;
					user.setText(userItem.getShownName(upLayout.user));
				}
			});
			user.setOnTouchListener(new TouchListener(user, new Runnable() {
				public void run() {
					UserProfile.open(upLayout, item.userId);
				}
			}, null));
			date.setText(item.createDate);
			content.setText(item.message);
			
			if (mode == MODE_FINISHED) {
				// For example, finishUser "u1", finishDate "d1" and finishMessage "done" give
				// "<u1><d1>done".
				String footerStr = "<" + item.finishUser + "><" + item.finishDate + ">" + item.finishMessage;
				footer.setText(footerStr);
				footer.setVisibility(View.VISIBLE);
			} else footer.setVisibility(View.GONE);
			
			// Finished feedback gets no action and finished complaints open their link; open
			// feedback prompts for a reply and open complaints show a menu to check the link or
			// reply.
			if (mode == MODE_FINISHED) {
				if (item.type == TYPE_FEEDBACK) {
					runnable = null;			
				} else if (item.type == TYPE_COMPLAIN) {
					runnable = new Runnable() {
						public void run() {
							// For a message "[abc]rest", split gives "[abc" and substring(1) gives
							// "abc"; any failure, such as a null message, is swallowed and nothing
							// opens.
							try {
								// the url is the text between the leading bracket and the first ']'
								String url = item.message.split("\\]")[0].substring(1);
								Url.open(upLayout, url);
							} catch (Exception e) { }
						}
					};
				} else runnable = null;
			} else {
				if (item.type == TYPE_FEEDBACK) {
					runnable = new Runnable() {
						public void run() {
							process(item);
						}
					};
				} else if (item.type == TYPE_COMPLAIN) {
					runnable = new Runnable() {
						public void run() {
							MenuList menu = new MenuList(context);
							menu.addLine(R.string.feedback_check, new Runnable() {
								public void run() {
									// The menu is hidden before the link or prompt opens so it
									// doesn't stay on top of them.
									Menu.hide(context);
									try {
										// the url is the text between the leading bracket and the first ']'
										String url = item.message.split("\\]")[0].substring(1);
										Url.open(upLayout, url);
									} catch (Exception e) { }	
								}
							});
							menu.addLine(R.string.feedback_process, new Runnable() {
								public void run() {
									Menu.hide(context);
									process(item);
								}
							});
							Menu.show(menu);
						}
					};
				} else runnable = null;
			}
		}
	}

	/**
	 * Sends a new entry of the given type; the message is URI-encoded and onSubmit is handed to
	 * Network.exec with the request.
	 */
	public static void addFeedback(UpLayout upLayout, int type, String message, Runnable onSubmit) {
		String url = "http://feedback.service.example/add.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&type=" + type;
		url += "&message=" + Uri.encode(message);
		Network.exec(upLayout.user, url, onSubmit);
	}
	
	public static void replyFeedback(UpLayout upLayout, String feedbackId, String message, Runnable onSubmit) {
		String url = "http://feedback.service.example/reply.php";
		url += "?" + upLayout.user.getUrlArgu();
		// The feedback id is appended as it is, while the message is URI-encoded.
		url += "&feedback=" + feedbackId;
		url += "&message=" + Uri.encode(message);
		Network.exec(upLayout.user, url, onSubmit);
	}

}
