/*
 * Shows the chat thread of one join request to a column, with action buttons that depend on who is
 * viewing it. `open` takes a "joinchat:" link, asks the server for the follow record, loads its
 * column and then builds the dialog. All list data goes through `add`: it posts one line, or an
 * empty string to only fetch, and rebuilds `items` from the full thread the server sends back.
 * Approve, delete, blacklist and withdraw each dismiss the dialog and run `onRefresh` once the
 * column call reports success.
 */
package torsalor.noza.column;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.LineVertical;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.TextButton;

public class ColumnJoinChat extends UpListDialog {

    /**
     * Links handled by `open` start with this prefix, and the rest is the follow id, so
     * "joinchat:42" sends follow_id=42 to the server.
     */
    public static String SHORTCUT = "joinchat:";
    public static void open(final UpLayout upLayout, final String url) {
	if (url==null) return;
	if (!url.startsWith(SHORTCUT)) return;
	final String followId = url.substring(SHORTCUT.length());
	Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
	// The first callback only toasts the reply together with the link. The second callback handles
	// a reply, and only a reply starting with _OK_ counts as a follow record.
	Network.getResult(upLayout.user, "http://follow.service.example/is_follow.php?" + upLayout.user.getUrlArgu() + "&follow_id=" + followId, new Utils.StringRunnable() {
	    public void run(String rtn) {
		Progress.hide(upLayout.context);
		Alert.toast(upLayout.context, rtn + ":" + url);
	    }
	}, new Utils.StringRunnable() {
	    public void run(String rtn) {
		Progress.hide(upLayout.context);
		if (rtn.startsWith("_OK_")) {
		    // Whatever follows the _OK_ marker is parsed by the `Follow` constructor.
		    final String followInfo = rtn.substring("_OK_".length());
		    final Follow follow = new Follow(followInfo);
		    // A record that parses without an id is reported in a toast, and no dialog opens for
		    // it.
		    if (follow.id == null) {
			Alert.toast(upLayout.context, "Null follow id:" + followInfo);
		    } else {
			// The follow is attached to the column before the dialog is built, so the dialog and
			// the column share the same `Follow` object.
			Column.retrieveColumn(upLayout.user, follow.column_id, new Column.OnColumnReady() {
			    public void run(Column column) {
				column.setFollow(follow);
				new ColumnJoinChat(upLayout, column, follow, new Runnable() {
				    public void run() {
					upLayout.refreshMain();
				    }
				});
			    }
			});
		    }
		} else {
		    Alert.toast(upLayout.context, R.string.hint_joinchat_notfound);
		}
	    }
	});
    }

    final Column column;
    final Follow follow;
    /**
     * This may be null, so every action checks it before running it.
     */
    final Runnable onRefresh;

    public ColumnJoinChat(final UpLayout upLayout, final Column column, final Follow follow, final Runnable onRefresh) {
	super(upLayout, R.string.nocontent, false, false, false);

	this.onRefresh = onRefresh;
	this.column = column;
	this.follow = follow;

	// The string resource holds a {column} placeholder, which is replaced with the column's name.
	this.frame.title.setText(context.getString(R.string.requestorder).replace("{column}", column.name));

	// `isMe` means the viewer is the one who sent the request. `isAuthor` comes from the column's
	// coach-or-assistant check, and that check takes precedence when choosing the buttons below.
	isMe = upLayout.user.id.equals(follow.user_id);
	isAuthor = column.isCoachOrAssistant();
	final LinearLayout buttons = new LinearLayout(context);
	buttons.setBackgroundColor(Color.TRANSPARENT);
	buttons.setOrientation(LinearLayout.HORIZONTAL);
	// Width MATCH_PARENT with weight 1 gives each button an equal share of the row, whether the
	// row holds three, four or five buttons.
	final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

	if (isAuthor) {
	    buttons.addView(getButton(R.string.leavemessage, new Runnable() {
		public void run() {
		    leaveMessage();
		}
	    }), buttonParams);
	    buttons.addView(new LineVertical(context));
	    buttons.addView(getButton(R.string.leaveimage, new Runnable() {
		public void run() {
		    leaveImage();
		}
	    }), buttonParams);
	    // Approve is offered only while the follow is not yet ok.
	    if (!follow.isOk()) {
		buttons.addView(new LineVertical(context));
		buttons.addView(getButton(R.string.approve, new Runnable() {
		    public void run() {
			column.approveFollow(upLayout, follow, new Runnable() {
			    public void run() {
				ColumnJoinChat.this.dismiss();
				if (onRefresh != null) onRefresh.run();
			    }
			});
		    }
		}), buttonParams);
	    }
	    buttons.addView(new LineVertical(context));
	    buttons.addView(getButton(R.string.delete, new Runnable() {
		public void run() {
		    column.removeFollow(upLayout, follow.user_id, new Runnable() {
			public void run() {
			    ColumnJoinChat.this.dismiss();
			    // Setting "-1" marks the local record as removed, so callers of `onRefresh` can
			    // tell it is gone.
			    follow.id = "-1";
			    if (onRefresh != null) onRefresh.run();
			}
		    });
		}
	    }), buttonParams);
	    if (!follow.isBlack()) {
		buttons.addView(new LineVertical(context));
		buttons.addView(getButton(R.string.setblack, new Runnable() {
		    public void run() {
			column.denyFollow(upLayout, follow.user_id, new Runnable() {
			    public void run() {
				ColumnJoinChat.this.dismiss();
				// This mirrors the server's denial in the shared follow object.
				follow.setBlack();
				if (onRefresh != null) onRefresh.run();
			    }
			});
		    }
		}), buttonParams);
	    }
	} else if (isMe && follow.isPending()) {
	    buttons.addView(getButton(R.string.leavemessage, new Runnable() {
		public void run() {
		    leaveMessage();
		}
	    }), buttonParams);
	    buttons.addView(new LineVertical(context));
	    buttons.addView(getButton(R.string.leaveimage, new Runnable() {
		public void run() {
		    leaveImage();
		}
	    }), buttonParams);
	    buttons.addView(new LineVertical(context));
	    buttons.addView(getButton(R.string.withdrawrequest, new Runnable() {
		public void run() {
		    column.withdrawRequest(upLayout, new Runnable() {
			public void run() {
			    ColumnJoinChat.this.dismiss();
			    if (onRefresh != null) onRefresh.run();
			}
		    });
		}
	    }), buttonParams);
	}
	frame.header.setBackgroundColor(Skin.BG);
	frame.header.setOrientation(LinearLayout.VERTICAL);
	frame.header.addView(buttons);
	frame.header.addView(new Line(context));

	list.setCover(null);

	// This starts the first load. Loading in this dialog goes through `loadItems`, which ignores
	// the mode and only fetches the thread.
	list.refreshData(-1);

	// A blacklisted requester is told of the denial as soon as the dialog opens.
	if (isMe && follow.isBlack()) {
	    Alert.alert(context, R.string.hint_column_status_denyed_alert);
	}

	MobclickAgent.onEvent(getContext(), "dialog_column_join_chat");
    }

    /* Chat Items */

    final ArrayList<ChatItem> items = new ArrayList<ChatItem>();

    /**
     * Each chat line is parsed as "id###date###message" with fewer fields allowed. "hi" gives only
     * a message, and "u1###hi" gives id u1 and message hi. Because `String.split` drops trailing
     * empty parts, "u1###" yields the message "u1". Anything after a third "###" is lost.
     */
    private static class ChatItem {
	String id = "";
	String message = "";
	String date = "";

	public ChatItem(String item) {
	    if (!item.contains("###")) {
		message = item;
	    } else {
		String[] parts = item.split("###");
		if (parts.length == 1) {
		    message = parts[0];
		} else if (parts.length == 2) {
		    id = parts[0];
		    message = parts[1];
		} else {
		    id = parts[0];
		    date = parts[1];
		    message = parts[2];
		}
	    }
	}

    }

    /**
     * A row has a header line holding the name and date views, then a text view and an image.
     * `getItemView` keeps exactly one of the text and the image visible.
     */
    private class ChatItemView extends LinearLayout {
	public final CnTextView name;
	public final CnTextView date;
	public final CnTextView message;
	public final ImageButton image;
	/**
	 * This holds the image most recently bound to this recycled row, so a slow download for an
	 * earlier item cannot overwrite it.
	 */
	private String shownImage;

	public ChatItemView() {
	    super(context);
	    final int padding = UpLayout.scale(15);
	    this.setBackgroundColor(Skin.BG);
	    this.setOrientation(LinearLayout.VERTICAL);
	    this.setGravity(Gravity.CENTER_VERTICAL);
	    this.setPadding(padding, padding, padding, padding);

	    name = new CnTextView(context);
	    name.setTextColor(Skin.COLORFUL);
	    name.setBackgroundColor(Color.TRANSPARENT);
	    name.setTextSize(10);
	    name.setSingleLine();
	    date = new CnTextView(context);
	    date.setTextColor(Skin.COLOR_DARK);
	    date.setBackgroundColor(Color.TRANSPARENT);
	    date.setTextSize(10);
	    date.setSingleLine();
	    LinearLayout firstLine = new LinearLayout(context);
	    firstLine.setOrientation(LinearLayout.HORIZONTAL);
	    firstLine.setGravity(Gravity.CENTER_VERTICAL);
	    firstLine.setBackgroundColor(Color.TRANSPARENT);
	    firstLine.setPadding(0, 0, 0, UpLayout.scale(5));
	    firstLine.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    firstLine.addView(new Blank(context, UpLayout.scale(5), 10, 0));
	    firstLine.addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	    message = new CnTextView(context);
	    message.setTextColor(Skin.COLOR);
	    message.setBackgroundColor(Color.TRANSPARENT);
	    message.setTextSize(15);

	    image = new ImageButton(context, R.drawable.sign_blank, null);
	    image.setBackgroundColor(Skin.BG);

	    this.addView(firstLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    this.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    this.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setImage(final String item, final boolean isMe) {
	    final String cache = Utils.getCachePath(item, upLayout.user.id);
	    shownImage = item;
	    // The old picture and its click action are cleared first, so a reused row neither shows
	    // nor opens the previous image while the new one loads.
	    image.setImageBitmap(null);
	    image.setClickRunnable(new Runnable() {
		public void run() {}
	    });
	    new Cacher(context).run(item, cache, new Runnable() {
		public void run() {
		    // This runs after the cacher has the file at `cache`. If decoding returns null, the
		    // row stays blank and tapping it does nothing.
		    final Bitmap bitmap = Drawables.createBitmapByOrientation(cache, 240);
		    if (bitmap != null) {
			((Activity) context).runOnUiThread(new Runnable() {
			    public void run() {
				if (!item.equals(shownImage)) return;
				image.setImageBitmap(bitmap);
				// Own images are pinned to the end edge to match the right-aligned row.
				image.setScaleType(isMe ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START);
				image.setClickRunnable(new Runnable() {
				    public void run() {
					ImageViewer.view(upLayout, cache);
				    }
				});
			    }
			});
		    }
		}
	    });
	}
    }

    final boolean isMe;
    final boolean isAuthor;

    public int getItemCount() {
	return items.size();
    }

    protected View getItemView(int position, View convertView, ViewGroup parent) {
	// Rows are recycled, so every branch below resets text, colour and touch handling rather than
	// relying on defaults.
	if (convertView == null) convertView = new ChatItemView();
	final ChatItemView view = (ChatItemView) convertView;
	final ChatItem item = items.get(position);

	String date = "";
	// An empty date stays empty. Otherwise it becomes relative text plus a trailing space.
	if (item.date.length() == 0) {
	    date = "";
	} else {
	    date = Utils.string2Before(context, item.date) + " ";
	}

	// This `isMe` belongs to the line's author and shadows the field that refers to the requester.
	final boolean isMe = upLayout.user.id.equals(item.id);
	if (isMe) {
	    view.name.setTextColor(Skin.COLOR_DARK);
	    // For own lines the two header views swap roles: the date goes first and the "me" label
	    // last, so the label sits at the row's outer edge.
	    view.name.setText(date);
	    view.name.setOnTouchListener(null);
	    view.date.setTextColor(Skin.COLOR_DARK);
	    view.date.setText(R.string.me);
	    view.date.setOnTouchListener(null);
	} else {
	    // Only the requester's id gets a real name, fetched asynchronously, and tapping it opens
	    // the profile. Every other id is labelled as the coach.
	    if (item.id.equals(follow.user_id)) {
		view.name.setTextColor(Skin.COLORFUL);
		UserItem.retrieve(upLayout.user, follow.user_id, new UserItem.OnUserItemReady() {
		    public void run(UserItem userItem) {
			view.name.setText(userItem.getShownName(upLayout.user));
		    }
		});
		view.name.setOnTouchListener(new TouchListener(view.name, new Runnable() {
		    public void run() {
			UserProfile.open(upLayout, follow.user_id);
		    }
		}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
	    } else {
		view.name.setTextColor(Skin.COLOR_DARK);
		view.name.setText(R.string.coach);
		view.name.setOnTouchListener(null);
	    }
	    view.date.setTextColor(Skin.COLOR_DARK);
	    view.date.setText(date);
	    view.date.setOnTouchListener(null);
	}
	view.setGravity(isMe ? Gravity.RIGHT : Gravity.LEFT);

	// A message that `FileInfo.isImage` accepts is treated as an image location and loaded, not
	// printed.
	if (FileInfo.isImage(item.message)) {
	    view.setImage(item.message, isMe);
	    view.image.setVisibility(View.VISIBLE);
	    view.message.setVisibility(View.GONE);
	} else {
	    view.message.setText(item.message);
	    view.message.setVisibility(View.VISIBLE);
	    view.image.setVisibility(View.GONE);

	    // This is passed as the second action of each `TouchListener` below and offers a one-item
	    // Copy menu for the message text.
	    final Utils.OnMotionEvent copy = new Utils.OnMotionEvent() {
		public void run(MotionEvent event) {
		    final MenuList menu = new MenuList(context);
		    menu.addLine(R.string.copy, new Runnable() {
			public void run() {
			    Menu.hide(context);
			    Utils.copyText(context, item.message);
			}
		    });
		    Menu.show(menu);
		}
	    };

	    if ((!item.message.toLowerCase().startsWith("http://")) && (!item.message.toLowerCase().startsWith("https://"))) {
		view.message.setTextColor(Skin.COLOR);
		view.message.setOnTouchListener(new TouchListener(view.message, new Runnable() {
		    public void run() {}
		}, copy).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
	    } else {
		view.message.setTextColor(Skin.COLORFUL);
		view.message.setOnTouchListener(new TouchListener(view.message, new Runnable() {
		    public void run() {
			WebWindow.open(upLayout, item.message, null);
		    }
		}, copy).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
	    }
	}

	return convertView;
    }

    protected final void loadItems(int loadMode) {
	// An empty line posts nothing, and the reply still replaces the whole thread, so this acts as
	// a fetch.
	add("");
    }

    /* Buttons */

    private TextButton getButton(int text, final Runnable runnable) {
	// Buttons use size-14 text and a transparent background that switches to the pressed colour on
	// touch.
	TextButton button = new TextButton(context, context.getString(text), 14, Skin.COLOR, Color.TRANSPARENT, Skin.BG_PRESSED, runnable);
	button.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(15));
	return button;
    }

    private void leaveMessage() {
	new Prompt(context, context.getString(R.string.hint_leavemessage), null, "", InputType.TYPE_CLASS_TEXT, true, false, new Utils.StringRunnable() {
	    public void run(String input) {
		// A blank input also goes through `add`. In that case no progress dialog is shown and the
		// call only reloads the thread.
		add(input);
	    }
	});
    }

    private void leaveImage() {
	new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
	    public void run(final ArrayList<String> files) {
		Progress.show(context, context.getString(R.string.waiting));
		// The upload blocks, so it runs off the UI thread, and the progress text is updated
		// through the callback. Only the first selected file is sent.
		new Thread() {
		    @Override
		    public void run() {
			final String rtn = Url.uploadFile(upLayout.user, files.get(0), "chat", new Utils.StringRunnable() {
			    public void run(final String progress) {
				Progress.show(upLayout.context, progress);
			    }
			});
			// A null result means the upload failed, and nothing is posted to the chat.
			if (rtn == null) {
			    Progress.hide(context);
			    Alert.alert(context, R.string.error_send);
			} else {
			    ((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
				    // The string returned by the upload becomes the chat line, which `getItemView`
				    // will later recognise as an image.
				    add(rtn);
				}
			    });
			}
		    }
		}.start();
	    }
	}, context.getString(R.string.chooseimage), 1, 1, true);
    }

    /* HTTP */

    private void add(String input) {
	// `userid` is always the requester's id, so messages from either side go into the same
	// per-request thread.
	String url = "http://follow.service.example/chat.php?" + upLayout.user.getUrlArgu();

	url += "&column_id=" + column.id;
	url += "&column_name=" + Encode.encode(column.name);
	url += "&column_user_id=" + column.getUserId();

	url += "&userid=" + follow.user_id;
	url += "&joinchat=" + Encode.encode(input);
	// Progress is shown only for real posts, so empty fetch calls reload quietly.
	if (input.trim().length() > 0) Progress.show(context, context.getString(R.string.waiting));
	Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
	    public void run(String rtn) {
		Progress.hide(context);
		Alert.toast(context, rtn);
	    }
	}, new Utils.StringRunnable() {
	    public void run(String input) {
		// The reply is the whole encoded thread. After decoding, it is split on CRLF, blank lines
		// are skipped, and `items` is rebuilt from scratch.
		follow.joinchat = Encode.decode(input);
		String[] chatlist = follow.joinchat.split("\r\n");
		items.clear();
		for (int i = 0; i < chatlist.length; i++) {
		    String str = chatlist[i];
		    if (str.trim().length() != 0) {
			ChatItem item = new ChatItem(str);
			items.add(item);
		    }
		}

		// When the requester views an already followed column, the column's follow record is
		// replaced with this updated one.
		if (isMe && column.isFollowed()) column.setFollow(follow);

		list.refreshList();
		list.setHeaderLastUpdate();
		// This scrolls to the newest line, which is the last one.
		list.setSelection(list.getItemCount() - 1);
	    }
	});
    }

}
