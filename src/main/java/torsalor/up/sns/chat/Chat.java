/*
 * Shows a one-to-one chat dialog with a single counterpart and keeps at most one such dialog in a
 * static reference that URL handlers either refresh or replace. The static entry points parse
 * chat-related URLs, check whether the open dialog belongs to the same user id, and either reload
 * its list or open a chat after resolving a UserItem from the friend cache, the session cache or
 * the server. Each instance builds a header of friend, black and settings buttons, a footer input
 * that sends ChatContent addressed from the current session, and a list backed by session.items
 * plus one trailing blank row. Dismissing clears the static reference, destroys the list and syncs
 * the session cache on a background thread.
 */
package torsalor.up.sns.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.mix.Item;
import torsalor.up.sns.Friend;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Function;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.LineVertical;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.TextButton;

public class Chat extends UpListDialog {
	/**
	 * Routing key for every static handler: it is set in the constructor and cleared on dismiss
	 * only while it still points at the dismissed instance.
	 */
	public static Chat dialog = null;

	/**
	 * Reacts to incoming chat URLs without opening UI. A URL whose id matches the open dialog
	 * reloads that dialog; any other id only refreshes the sign. A URL starting with "chatstart:"
	 * is ignored. The colon in each prefix keeps "chat:" from matching "chatstart:" or the other
	 * longer prefixes.
	 */
	public static void refreshOrSign(final UpLayout upLayout, final String url) {
		if (url.startsWith("chatstart:")) {
			// Ignore.
		} else if (url.startsWith("chat:") || url.startsWith("chatfinish:") || url.startsWith("chatnewfriendrequest:") || url.startsWith("chatnewfriendrefuse:")) {
			final HashMap<String, String> argu = Network.getUrlArguments(url);
			if (argu != null && argu.containsKey("id")) {
				if (dialog == null || !dialog.isTa(argu.get("id"))) {
					upLayout.refreshSign();
				} else {
					dialog.refresh();
				}
			} else {
				Alert.toast(upLayout.context, "Illegal url arguments.");
			}
		} else if (url.startsWith("chatnewfriendaccept:")) {
			// The friend cache is synced first so the accepted friend is already in the cache when
			// the sign and the dialog reload. A missing id is reported only after the sync
			// finishes.
			upLayout.user.friendCache.syncWithServer(false, new Runnable() {
				@Override
				public void run() {
					upLayout.refreshSign();
					final HashMap<String, String> argu = Network.getUrlArguments(url);
					if (argu != null && argu.containsKey("id")) {
						if (dialog != null && dialog.isTa(argu.get("id"))) {
							dialog.refresh();
						}
					} else {
						Alert.toast(upLayout.context, "Illegal url arguments.");
					}
				}
			});
		}
	}

	/**
	 * Handles a chat URL the user opened. Every prefix needs an id argument. Without an open
	 * dialog for that id, a chat is opened through the string overload. Otherwise the open dialog
	 * is refreshed, and for an accepted friend it is refreshed a second time once the friend cache
	 * sync completes.
	 */
	public static void openUrl(final UpLayout upLayout, final String url) {
		final HashMap<String, String> argu = Network.getUrlArguments(url);
		if (argu != null && argu.containsKey("id")) {
			final String id = argu.get("id");
			if (url.startsWith("chat:") || url.startsWith("chatstart:") || url.startsWith("chatfinish:") || url.startsWith("chatnewfriendrequest:") || url.startsWith("chatnewfriendaccept:") || url.startsWith("chatnewfriendrefuse:")) {
				if (dialog == null || !dialog.isTa(id)) {
					chat(upLayout, id, null);
				} else {
					if (url.startsWith("chatnewfriendaccept:")) {
						upLayout.user.friendCache.syncWithServer(false, new Runnable() {
							@Override
							public void run() {
								upLayout.refreshSign();
								// The dialog may have been dismissed while the sync was running,
								// so it is checked again here.
								if (dialog != null) dialog.refresh();
							}
						});
					}
					dialog.refresh();
				}
			}
		} else {
			Alert.toast(upLayout.context, "Illegal url arguments.");
		}
	}

	/**
	 * Reloads both caches from storage before deciding. A counterpart who blacked the user gets an
	 * alert and nothing opens. A friend or an existing session resolves the UserItem through
	 * UserItem.retrieve. Any other id asks the profile service in chat mode: a failure result is
	 * shown as an alert, and a success result is parsed into a UserItem. The progress shown here
	 * is hidden by the private overload or by the failure callback.
	 */
	@SuppressWarnings("deprecation")
	public static void chat(final UpLayout upLayout, final String userid, final Runnable onStart) {
		upLayout.user.friendCache.read();
		upLayout.user.sessionCache.read();
		final Friend f = upLayout.user.friendCache.findFriend(userid);
		final SessionCache.Summary s = upLayout.user.sessionCache.findById(userid);
		if (f != null && f.isBlack()) {
			Alert.alert(upLayout.context, R.string.black_me);
		} else if ((f != null && f.isFriend()) || s != null) {
			Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
			UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
				@Override
				public void run(final UserItem userItem) {
					chat(upLayout, userItem, onStart);
				}
			});
		} else {
			Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
			// The id is URL-encoded so reserved characters cannot break the query. For example, "a
			// b&c" becomes "a+b%26c".
			final String url = "http://user.app.example/profile.php?mode=chat&userid=" + encodeArgument(userid) + "&" + upLayout.user.getUrlArgu();
			Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
				@Override
				public void run(final String rtn) {
					Progress.hide(upLayout.getContext());
					Alert.alert(upLayout.getContext(), rtn);
				}
			}, new Utils.StringRunnable() {
				@Override
				public void run(final String rtn) {
					chat(upLayout, new UserItem(rtn), onStart);
				}
			});
		}
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the empty-string fallback only
	 * matters if encoding fails.
	 */
	private static String encodeArgument(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Hides the progress first on every path. For a different user, the old dialog is dismissed
	 * and replaced. The identity check in the old dialog's dismiss listener keeps it from clearing
	 * the new reference, whichever runs first. For the same user, only the session object is
	 * rebuilt and the list is reloaded.
	 */
	@SuppressWarnings("deprecation")
	private static void chat(final UpLayout upLayout, final UserItem userItem, final Runnable onStart) {
		Progress.hide(upLayout.getContext());
		if (userItem.id == null) {
			Alert.toast(upLayout.getContext(), "Null user item.");
		} else {
			if (dialog == null || !dialog.isTa(userItem.id)) {
				if (dialog != null) dialog.dismiss();
				dialog = new Chat(upLayout, userItem);
			} else {
				dialog.session = new SessionCache.Session(upLayout.user, userItem.id, userItem.domain, userItem.profile.sex);
				dialog.refresh();
			}
			if (onStart != null) {
				// The 300 ms delay on the list's handler makes onStart run after the 150 ms
				// initial load that the constructor posts on the same handler.
				dialog.list.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onStart.run();
					}
				}, 300);
			}
		}
	}

	/**
	 * Counterpart id, domain and sex plus the message items. It can be replaced while the dialog
	 * is open, and chatContentGetter reads it on every call, so new messages follow the current
	 * session.
	 */
	private SessionCache.Session session;
	/**
	 * Builds a fresh ChatContent from the logged-in user to the session counterpart. The shown
	 * implementation never returns null, yet callers still check for null.
	 */
	public final ChatContent.ChatContentGetter chatContentGetter;
	/**
	 * Shared send path for typed input, the friend request and the attachment functions. A
	 * forbidden user's sends are silently dropped, a null list is ignored, and a finished session
	 * only shows a toast. Otherwise the per-content callback reloads data scrolled to the end, and
	 * the second callback clears the input and scrolls the list to the end.
	 */
	public final ChatContent.OnChatContentsReady onSend;

	private final LinearLayout buttons;
	private final ChatInputer chatInputer;

	@SuppressWarnings("deprecation")
	private Chat(final UpLayout upLayout, final UserItem userItem) {
		super(upLayout, R.string.nocontent, false, false, false);

		// Keeps the screen on while this dialog's window is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		session = new SessionCache.Session(upLayout.user, userItem.id, userItem.domain, userItem.profile.sex);

		chatContentGetter = new ChatContent.ChatContentGetter() {
			@Override
			public ChatContent get() {
				final ChatContent rtn = new ChatContent(upLayout.user);
				rtn.fromId = upLayout.user.id;
				rtn.fromDomain = upLayout.user.domain;
				rtn.fromSex = upLayout.user.profile.sex;
				rtn.toId = session.counterpartId;
				rtn.toDomain = session.counterpartDomain;
				rtn.toSex = session.counterpartSex;
				return rtn;
			}
		};
		onSend = new ChatContent.OnChatContentsReady() {
			@Override
			public void run(final ArrayList<ChatContent> contentsToSend) {
				if (upLayout.user.isForbidden()) {
					return;
				}
				if (contentsToSend != null) {
					if (session.isFinished()) {
						Alert.toast(upLayout.context, R.string.session_finish_error);
					} else {
						ChatContent.send(upLayout.user, contentsToSend, new ChatContent.OnChatContentReady() {
							@Override
							public void run(final ChatContent rtnContent) {
								list.refreshData(-1);
							}
						}, new Runnable() {
							@Override
							public void run() {
								chatInputer.clearInput();
								list.refreshList(-1);
							}
						}, false);
					}
				}
			}
		};

		frame.content.setBackgroundColor(Skin.BG);

		frame.title.setText(userItem.getShownName(upLayout.user));

		// Sends a friend request as the control message ":newfriendrequest:" followed by the
		// encoded shown name. It goes through onSend, so the forbidden and finished checks apply
		// to it too.
		final TextButton addFriend = new TextButton(context, context.getString(R.string.session_command_friend), 14, Skin.COLOR, Color.TRANSPARENT, Skin.BG_PRESSED, new Runnable() {
			@Override
			public void run() {
				final ChatContent chatContent = chatContentGetter.get();
				if (chatContent == null) {
					Alert.toast(upLayout.context, "Null content.");
				} else {
					chatContent.message = ":newfriendrequest:" + Encode.encode(userItem.getShownName(upLayout.user));
					final ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
					contents.add(chatContent);
					onSend.run(contents);
				}
			}
		});
		// After confirmation, posts to the friend endpoint with attention=-1. The server's reply
		// is parsed as a Friend, which is moved from the friend list to the black list, and the
		// session is then closed once the user acknowledges the alert.
		final TextButton addBlack = new TextButton(context, context.getString(R.string.session_command_black), 14, Skin.COLOR, Color.TRANSPARENT, Skin.BG_PRESSED, new Runnable() {
			@Override
			public void run() {
				Confirm.confirm(context, R.string.cfm_black, new Runnable() {
					@Override
					public void run() {
						Progress.show(context, context.getString(R.string.waiting));
						String url = "http://friend.app.example/add.php";
						url += "?friend_id=" + userItem.id;
						url += "&friend_domain=" + userItem.domain;
						url += "&friend_sex=" + userItem.profile.sex;
						url += "&friend_nickname=" + Encode.encode(userItem.profile.getUserName(context));
						url += "&counterpart_nickname=" + Encode.encode(upLayout.user.profile.getUserName(context));
						url += "&attention=-1";
						url += "&" + upLayout.user.getUrlArgu();
						url += "&score_access=" + upLayout.user.profile.score_access;
						Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
							@Override
							public void run(final String rtn) {
								Progress.hide(context);
								// A failure text of the form "Alert:X" is shown as a dialog with
								// text X. Any other failure text is shown as a toast.
								if (rtn.startsWith("Alert:")) {
									Alert.alert(context, rtn.substring("Alert:".length()));
								} else {
									Alert.toast(upLayout.context, rtn);
								}
							}
						}, new Utils.StringRunnable() {
							@Override
							public void run(final String rtn) {
								Progress.hide(context);
								final Friend f = new Friend(rtn);
								if (f.id == null) {
									Alert.toast(upLayout.context, "Return friend is null.");
								} else {
									// The friend is removed before being added as black, so it
									// ends up only in the black list.
									upLayout.user.friendCache.removeFriend(f);
									upLayout.user.friendCache.addBlack(f);
									upLayout.refreshSign();
									Alert.alert(context, context.getString(R.string.black_added), new Runnable() {
										@Override
										public void run() {
											closeSession();
										}
									});
								}
							}
						});
					}
				}, null);
			}
		});

		// Constructing ChatSettings is enough to show it, so the instance is not kept.
		final TextButton chatSettings = new TextButton(context, context.getString(R.string.randomchatsettings), 14, Skin.COLOR, Color.TRANSPARENT, Skin.BG_PRESSED, new Runnable() {
			@Override
			public void run() {
				new ChatSettings(upLayout, null);
			}
		});

		addFriend.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(15));
		addBlack.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(15));
		chatSettings.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(15));
		buttons = new LinearLayout(context);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// Equal weights of 1 split the row into three equal buttons, separated by vertical lines.
		buttons.addView(addFriend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(new LineVertical(context));
		buttons.addView(addBlack, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(new LineVertical(context));
		buttons.addView(chatSettings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.setBackgroundColor(Skin.BG);
		frame.header.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.header.addView(new Line(context));
		frame.header.addView(new Blank(context, UpLayout.scale(15)));
		// Starts hidden; loadItems shows it only when the counterpart is not in the friend cache.
		this.buttons.setVisibility(View.GONE);

		// Connects the input widget to this dialog: new content comes from chatContentGetter and
		// is sent through onSend. Picking users to mention is left empty.
		chatInputer = new ChatInputer(upLayout) {
			@Override
			protected void sendContents(final ArrayList<ChatContent> contents) {
				onSend.run(contents);
			}

			@Override
			protected ChatContent prepareContent() {
				return chatContentGetter.get();
			}

			@Override
			protected void pickAtUsers(final UserItem.OnUserItemReady onUserItemReady) {
				// Not needed.
			}

			@Override
			protected ArrayList<Function> getFunctions(final FileManager.OnFilesSelected onFilesSelected) {
				// Shared by the location, MP3 and MP4 functions. It expects at least one item,
				// sends only the first one, and encodes it as "map:" followed by the item's XML.
				final Item.OnItemsReady onImageLinkReady = new Item.OnItemsReady() {
					@Override
					public void run(final ArrayList<Item> items) {
						final Item item = items.get(0);
						final ChatContent chatContent = prepareContent();
						if (chatContent == null) {
							Alert.toast(upLayout.context, "Null content.");
						} else {
							chatContent.message = Encode.encode("map:" + item.toXML());
							final ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
							contents.add(chatContent);
							sendContents(contents);
						}
					}
				};

				final ArrayList<Function> functions = new ArrayList<Function>();
				// The image and file functions hand their results to the inputer's onFilesSelected
				// instead of sending from here.
				functions.add(new Function.FunctionImage(upLayout, onFilesSelected));
				// Same as onImageLinkReady, except the message prefix is "link:".
				functions.add(new Function.FunctionLink(upLayout, new Item.OnItemsReady() {
					@Override
					public void run(final ArrayList<Item> items) {
						final Item item = items.get(0);
						final ChatContent chatContent = prepareContent();
						if (chatContent == null) {
							Alert.toast(upLayout.context, "Null content.");
						} else {
							chatContent.message = Encode.encode("link:" + item.toXML());
							final ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
							contents.add(chatContent);
							sendContents(contents);
						}
					}
				}));
				functions.add(new Function.FunctionLocation(upLayout, onImageLinkReady));
				functions.add(new Function.FunctionMp3(upLayout, onImageLinkReady));
				functions.add(new Function.FunctionMp4(upLayout, onImageLinkReady));
				functions.add(new Function.FunctionFile(upLayout, onFilesSelected));
				return functions;
			}

			@Override
			protected void onAnyTypeTouched() {
				// A negative argument scrolls to the end, matching the scrollToEnd branch in
				// getItemView.
				Chat.this.list.refreshListSlowly(-1);
			}
		};

		frame.footer.setOrientation(LinearLayout.VERTICAL);
		frame.footer.addView(new Line(context));
		frame.footer.setBackgroundColor(Color.WHITE);
		frame.footer.addView(chatInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Hidden until loadItems finds the session unfinished.
		frame.footer.setVisibility(View.GONE);

		// Set before the delayed first load, so URL handlers that arrive in the meantime already
		// route to this dialog.
		dialog = this;

		// Back or close first collapses the inputer's extra panel if closeMore reports one was
		// open. For a finished session, the user chooses between deleting it and leaving it
		// stored. Otherwise the dialog simply closes.
		this.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (chatInputer.closeMore()) {
				} else if (session.isFinished()) {
					Confirm.confirm(context, context.getString(R.string.chat_finish_hint), context.getString(R.string.delete), new Runnable() {
						@Override
						public void run() {
							deleteClosedSession();
						}
					}, context.getString(R.string.wait_a_moment), new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
				} else {
					dismiss();
				}
			}
		});

		// Counts one analytics event for each chat dialog created.
		MobclickAgent.onEvent(getContext(), "feature_chat");

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface d) {
				if (dialog == Chat.this) dialog = null;
				list.destroy();
				new Thread() {
					@Override
					public void run() {
						// Syncing happens off the UI thread, and the main layout is refreshed only
						// after the sync returns.
						upLayout.user.sessionCache._sync();
						upLayout.refreshMain();
					}
				}.start();
				System.gc();
			}
		});

		// A sync when the dialog opens, also on a background thread; nothing waits for it to
		// finish.
		new Thread() {
			@Override
			public void run() {
				upLayout.user.sessionCache._sync();
			}
		}.start();

		list.setDividerHeight(0);
		list.setCover(null);
		// While the list is invisible, loadItems always takes the scroll-to-end branch.
		list.setVisibility(View.INVISIBLE);
		// The first load is deferred by 150 ms. An empty session gets a local start marker, and
		// the server is then asked whether the counterpart has blacked this user.
		list.handler.postDelayed(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				list.refreshData(-1);
				if (session.items.size() == 0) {
					startSession();
				}
				checkBlack();
			}
		}, 150);
	}

	/**
	 * Updated by onConfigurationChanged. While the keyboard is shown, every load scrolls to the
	 * end.
	 */
	private boolean isKeyboardHidden = true;

	/**
	 * Reloads with a 300 argument and swallows both Exception and Error, so a refresh triggered by
	 * a URL handler cannot crash the caller.
	 */
	public void refresh() {
		try {
			list.refreshData(300);
		} catch (Error e) {
		} catch (Exception e) {
		}
	}

	@Override
	protected final int getItemCount() {
		// One extra blank item at the end of the list.
		return session.items.size() + 1;
	}

	/**
	 * Reuses ChatItemView rows. The extra position equal to items.size() is rendered blank; with 3
	 * items, positions 0 to 2 show messages and position 3 is blank.
	 */
	@Override
	protected final View getItemView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The row asks for either a reload scrolled to the end or an in-place list refresh.
			view = new ChatItemView(upLayout, false, list.gifCache, chatContentGetter, onSend, new Utils.BooleanRunnable() {
				@Override
				public void run(final boolean scrollToEnd) {
					if (scrollToEnd) {
						list.refreshData(-1);
					} else {
						list.refreshList();
					}
				}
			});
		}
		final ChatItemView itemView = (ChatItemView) view;
		if (position == session.items.size()) {
			itemView.setAsBlank(true);
		} else {
			itemView.setAsBlank(false);
			final ChatContent content = session.items.get(position);
			if (content != null) {
				final String message = content.getMeaningMessage();
				// A null runnable is passed when the content has no meaning message, so such rows
				// get no copy menu.
				itemView.set(content, false, message == null ? null : new Runnable() {
					@Override
					public void run() {
						final MenuList menu = new MenuList(context);
						menu.addLine(R.string.copy, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								Utils.copyText(context, message);
							}
						});
						Menu.show(menu);
					}
				}, list.isScrolling());
			}
		}
		return view;
	}

	/**
	 * Reads the session, clears the counterpart's unread mark, saves the user, and hides the
	 * notification once nothing unread remains. The scroll position is kept only when the list is
	 * visible, scrolled away from the bottom and the keyboard is hidden; every other load scrolls
	 * to the end. Any exception becomes a toast.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected final void loadItems(final int loadMode) {
		try {
			session.read();
			upLayout.user.removeUnRead(session.counterpartId);
			upLayout.user.save();
			if (!upLayout.user.hasUnRead()) {
				ChatContent.hideNotification(context);
			}
			if (session.isFinished()) {
				frame.footer.setVisibility(View.GONE);
			} else {
				frame.footer.setVisibility(View.VISIBLE);
			}
			if (list.getVisibility() == View.VISIBLE && !list.isInBottom() && isKeyboardHidden) {
				list.refreshList();
			} else {
				list.refreshList(-1);
			}
			final Friend f = upLayout.user.friendCache.findFriend(session.counterpartId);
			buttons.setVisibility(f == null ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}
	}

	/**
	 * Adds a local ":start" marker to the session cache without sending it, then reloads the list.
	 */
	private void startSession() {
		final ChatContent rtn = new ChatContent(upLayout.user);
		rtn.fromId = upLayout.user.id;
		rtn.fromDomain = upLayout.user.domain;
		rtn.fromSex = upLayout.user.profile.sex;
		rtn.toId = session.counterpartId;
		rtn.toDomain = session.counterpartDomain;
		rtn.toSex = session.counterpartSex;
		rtn.message = ":start";
		upLayout.user.sessionCache.add(rtn);
		refresh();
	}

	/**
	 * Sends ":finish" to the counterpart. The local session is deleted only in the second
	 * callback, and no per-content callback is given.
	 */
	private void closeSession() {
		final ChatContent rtn = chatContentGetter.get();
		if (rtn != null) {
			rtn.message = ":finish";
			final ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
			contents.add(rtn);
			ChatContent.send(upLayout.user, contents, null, new Runnable() {
				@Override
				public void run() {
					deleteClosedSession();
				}
			}, false);
		}
	}

	/**
	 * Posted to the UI thread because it is also called from network callbacks. It needs the
	 * dialog's context to be an Activity. It removes the unread mark and the stored session, then
	 * dismisses; exceptions are ignored.
	 */
	private void deleteClosedSession() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					upLayout.user.removeUnRead(session.counterpartId);
					upLayout.user.sessionCache.remove(session.counterpartId);
					dismiss();
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// When the configuration does not report the keyboard as hidden, the list scrolls to the
		// end so the newest messages stay above the input.
		isKeyboardHidden = newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES;
		if (!isKeyboardHidden) {
			list.refreshList(-1);
		}
	}

	/**
	 * Returns false for a null id; otherwise compares the id against the current session's
	 * counterpart.
	 */
	public boolean isTa(final String userid) {
		return userid == null ? false : userid.equals(session.counterpartId);
	}

	/**
	 * Failures are ignored. A case-insensitive "true" reply means the counterpart has blacked this
	 * user, so an alert is shown and the session is then deleted and the dialog closed.
	 */
	private void checkBlack() {
		final String url = "http://friend.app.example/checkBlack.php?" + upLayout.user.getUrlArgu() + "&friend_id=" + session.counterpartId;
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(final String input) {
				// Ignore.
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(final String input) {
				if ("true".equalsIgnoreCase(input)) {
					Alert.alert(context, context.getString(R.string.black_ta), new Runnable() {
						@Override
						public void run() {
							deleteClosedSession();
						}
					});
				}
			}
		});
	}

}
