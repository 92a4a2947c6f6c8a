/*
 * Shows one conversation with a counterpart as a scrolling list of message bubbles, with a footer
 * bar for sending text, voice clips, images, drawings, files, alarms and friend requests. A single
 * static instance is kept in `dialog`: start() either builds it or swaps a new Session into the
 * open one, and refresh() reloads that session, clears its unread marks and scrolls to the newest
 * item. Outgoing items are built by getChatContent() and sent through executeShare(), whose
 * callback appends the returned content and notifies the adapter. Each row is a ChatItemView
 * wrapping a ChatItemBody; while the list flings, rows show placeholders and the scroll listener
 * redraws once it settles. GIF decoders are cached per file path under soft references and
 * destroyed on dismiss, together with the own-avatar bitmap.
 */
package torsalor.up.sns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.alarm.Alarm;
import torsalor.up.alarm.AlarmCreator;
import torsalor.up.alarm.AlarmDB;
import torsalor.up.alarm.AlarmViewer;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.file.GifView;
import torsalor.up.file.ImageSelector;
import torsalor.up.file.ImageViewer;
import torsalor.up.file.ImageViewerS;
import torsalor.up.media.AudioMaker;
import torsalor.up.media.AudioPlayerDialog;
import torsalor.up.media.Drawables;
import torsalor.up.media.finger.FingerDrawing;
import torsalor.up.service.ShareReceiver;
import torsalor.up.sns.user.MyPhotos;
import torsalor.up.sns.user.MySettings;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.GifDecoder;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.EmojiInputer;
import torsalor.up.standard.layout.EmojiSelectorLayout;
import torsalor.up.standard.layout.IconText;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.TextButton;

/**
 * The constructor is private, so instances come only from start(), which also keeps the static
 * `dialog` reference pointing at the one open chat.
 */
public class Chat extends UpDialog {
	
	/**
	 * Edge length of the square box that image and GIF previews are fitted into;
	 * getImageLayoutParams sets the longer side of a picture to this value.
	 */
	public static final int IMAGE_SIZE = Noza.scale(180);
	
	/**
	 * The open chat, or null. It is set near the end of the constructor and cleared in the dismiss
	 * listener, and start() reads it to reuse the open dialog instead of stacking a second one.
	 */
	public static Chat dialog = null;
	
	private Session session;
	/**
	 * Rebuilt from the session whenever the session changes and on every refresh(); incoming rows
	 * take the counterpart's avatar and profile link from it.
	 */
	private Session.SessionSummary summary = null;
	
	private final ListView listView;
	private final BaseAdapter adapter;
		
	/**
	 * Starts as a placeholder decoded from a resource in the constructor and is swapped for the
	 * user's own photo by loadMyPhoto(); outgoing rows draw it as their avatar, and it is recycled
	 * on dismiss.
	 */
	private Bitmap myPhoto = null;
	
	/**
	 * Previous and current scroll state. The adapter tells rows whether a fling is in progress,
	 * and the pair lets the listener spot the fling-to-idle change.
	 */
	private int preStat = 0, stat = 0;
	
	public final User user;
		
	public final InputBar chatInputer;
	public final EmojiSelectorLayout emojiSelector;
	/**
	 * Keyed by the cached GIF file path. The soft references let the GC drop decoders under memory
	 * pressure, and getDecoder() parses the file again when a reference has been cleared.
	 */
	private final HashMap<String, SoftReference<GifDecoder>> decoders;
	
	private Chat(
			final NozaLayout upLayout,
			final String userid, final String userdomain, final int usersex) {
		super(upLayout.context, upLayout, false, true, false);
		this.user = upLayout.user;
		decoders = new HashMap<String, SoftReference<GifDecoder>>();
		
		session = new Session(userid, userdomain, usersex);
		summary = session.createSummary(upLayout);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.title.setText(R.string.friend);
		// Title-bar button. A finished session is deleted at once. Otherwise the user must confirm
		// first: when the counterpart is not a friend, the prompt is the random-chat one, whose
		// second choice opens the matcher settings instead of cancelling.
		setTextButton(R.string.session_finish, new Runnable() {
			public void run() {
				if (session.isFinished()) {
					deleteClosedSession();
				} else {
					final Friend friend = upLayout.findFriend(session.counterpartId);
					if (null==friend) {
						Confirm.confirm(
								context,
								context.getString(R.string.randomchat_close_hint),
								context.getString(R.string.finish),
								new Runnable() {
									public void run() {
										closeSession();
									}
								}, 
								context.getString(R.string.settings),
								new Runnable() {
									public void run() {
										new ChatMatcherSetup(upLayout, null);
									}
								});
					} else {
						Confirm.confirm(context, R.string.session_finish_confirm, new Runnable() {
							public void run() {
								closeSession();
							}
						}, null);
					}
				}
            }
		});

		listView = new ListView(context);
		listView.setBackgroundColor(Skin.BG);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The old state must be saved before it is overwritten, or the check below could
				// never see FLING followed by IDLE.
				preStat = stat;
				stat = scrollState;
				// Redraw with real images once a fling has come to rest
				if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE==stat && AbsListView.OnScrollListener.SCROLL_STATE_FLING==preStat) adapter.notifyDataSetChanged();
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		adapter = new BaseAdapter() {
			// Rows are recycled through convertView. Passing "is flinging" as isWaiting makes
			// ChatItemBody show placeholders instead of decoding images while the list moves fast.
			// A null entry leaves the recycled view showing whatever row it last held.
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null==convertView) convertView = new ChatItemView();
				final ChatContent content = session.contents.get(position);
				if (null != content) ((ChatItemView) convertView).set(content, stat==AbsListView.OnScrollListener.SCROLL_STATE_FLING);
				return convertView;
			}
			public int getCount() {
				return session.contents.size();
			}
			public Object getItem(int position) {
				// Returns the position rather than the ChatContent; rows read their content
				// straight from session.contents.
				return position;
			}
			public long getItemId(int position) {
				return position;
			}
        };
        listView.setAdapter(adapter);
        
        chatInputer = new InputBar();
        frame.footer.setOrientation(LinearLayout.VERTICAL);
        frame.footer.addView(new Line(context));
        frame.footer.setBackgroundColor(Color.WHITE);
		frame.footer.addView(chatInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The footer stays hidden until refresh() decides whether the session is still open.
        frame.footer.setVisibility(View.GONE);
                
        // Inserts the picked emoji at the caret and moves the caret past it; for example, a
        // two-character code inserted at index 3 leaves the caret at 5. If there is no caret,
        // getSelectionStart() gives -1, insert throws, and the catch leaves the text as it was.
        emojiSelector = new EmojiSelectorLayout(upLayout, new Storage.StringRunnable() {
			public void run(String rtn) {
				try {
					final int index = chatInputer.input.input.getSelectionStart();
					final Editable editable = chatInputer.input.input.getText();
					editable.insert(index, rtn);
					chatInputer.input.input.setText(editable);
					chatInputer.input.input.setSelection(index + rtn.length());
				} catch (Exception e) { }
			}
		});
		frame.buttons.addView(emojiSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.buttons.setVisibility(View.GONE);
        
        dialog = this;
        // Back/close handling, in priority order: an open emoji panel is closed first; a finished
        // session asks whether to delete it, and the second choice just closes and keeps it;
        // anything else simply dismisses.
        setDismissRunnable(new Runnable() {
			public void run() {
		        if (frame.buttons.getVisibility() == View.VISIBLE) {
					frame.buttons.setVisibility(View.GONE);
					chatInputer.input.smiley.setImageResource(R.drawable.chat_smiley_close);
					chatInputer.input.paint.setColor(Skin.COLOR_DARK);
				} else if (session.isFinished()) {
					Confirm.confirm(
							context,
							context.getString(R.string.chat_finish_hint),
							context.getString(R.string.delete),
							new Runnable() {
								public void run() {
									deleteClosedSession();
								}
							}, 
							context.getString(R.string.wait_a_moment),
							new Runnable() {
								public void run() {
									dismiss();
								}
							});
				} else {
					dismiss();
				}
			}
		});
        // Records an analytics event each time the chat dialog opens.
        MobclickAgent.onEvent(getContext(), "dialog_chat");
        // Clearing Chat.dialog here is what lets the next start() build a fresh dialog. The avatar
        // bitmap and every still-live GIF decoder are released, and then notices and the share
        // receiver are refreshed for the user.
        super.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				Chat.dialog = null;
				if (null!=myPhoto && !myPhoto.isRecycled()) {
					myPhoto.recycle();
					myPhoto = null;
				}
				if (null!=decoders && decoders.size() > 0) {
					Iterator<String> iterator = decoders.keySet().iterator();
					while (iterator.hasNext()) {
						SoftReference<GifDecoder> sr = decoders.get(iterator.next());
						if (null != sr && null != sr.get()) {
							sr.get().destroy();
						}
					}
					decoders.clear();
				}
				upLayout.refreshNotice();
				ShareReceiver.refresh(user);
				System.gc();
			}	
        });
        // Gives outgoing rows an avatar until the real photo has been loaded.
        myPhoto = BitmapFactory.decodeResource(upLayout.getResources(), R.drawable.file_unknown);
        // The secure flag is only set for users without canManage.
        if (!upLayout.user.canManage) {
        	// Block screenshots of the conversation
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        ShareReceiver.refresh(user);
		// Deferred by 150 ms, after the dialog is up. It loads the session and own photo, sends
		// the ":start" control message only when the session holds no items yet, and asks the
		// server whether this user is blocked.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				refresh();
				loadMyPhoto();
				if (0==session.contents.size()) startSession();
				checkBlack();
			}	
		}, 150);
	}
	
	/**
	 * Looks up the counterpart's profile by id, showing a progress indicator until either callback
	 * hides it. A failure shows the server's text as an alert. On success the reply is parsed into
	 * a UserItem: without an id it only toasts, otherwise it opens the chat and then runs onStart,
	 * which may be null.
	 */
	public static void chat(final NozaLayout upLayout, String userid, final Runnable onStart) {
		Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
		final String url = "http://user.chatapp.example/profile.php?mode=chat&userid="+Uri.encode(userid)+"&"+upLayout.user.getUrlArgu();
		upLayout.getResult(url, new Storage.StringRunnable() {
			public void run(String rtn) {
				Progress.hide(upLayout.getContext());
				Alert.alert(upLayout.getContext(), rtn);
			}
		}, new Storage.StringRunnable() {
			public void run(String rtn) {
				UserItem userItem = new UserItem(rtn);
				Progress.hide(upLayout.getContext());
				if (null==userItem.id) {
					Alert.toast(upLayout.getContext(), "Null user item.");
				} else {
					start(upLayout, userItem.id, userItem.domain, userItem.sex);
					if (null!=onStart) onStart.run();
				}
			}
		});
	}
	
	/**
	 * A counterpart flagged isBlack() in the friend list never gets a chat. If a chat is already
	 * open, only its session and summary are replaced, so the existing views, decoder cache and
	 * avatar bitmap carry over.
	 */
	public static void start(final NozaLayout upLayout, final String userid, final String userdomain, final int usersex) {
		final Friend friend = upLayout.findFriend(userid);
		if (null!=friend && friend.isBlack()) {
			Alert.alert(upLayout.context, R.string.black_me);
		} else if (null==dialog) {
			new Chat(upLayout, userid, userdomain, usersex);
		} else {
			dialog.session = new Session(userid, userdomain, usersex);
			dialog.summary = dialog.session.createSummary(upLayout);
			dialog.refresh();
		}
	}
	
	/**
	 * Does nothing for users without a photo. Otherwise the photo is fetched into the cache,
	 * decoded inside the completion callback, and then handed to the UI thread, where the field is
	 * set and the rows are redrawn.
	 */
	private void loadMyPhoto() {
		if (upLayout.user.hasPhoto()) {
			final String cache = Storage.getCachePath(upLayout.user.photo, upLayout.user.id);
			new CachableImage(context, upLayout.user.id).run(upLayout.user.photo, cache, new Runnable() {
				public void run() {
					// The previous bitmap may still be drawn by visible rows; leave it to the GC
					final Bitmap photo = Drawables.createBitmapByOrientation(cache, 96);
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							myPhoto = photo;
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}
		
	/**
	 * Server errors are ignored. Only a reply of "true" (any case) counts: it shows an alert and,
	 * when that alert is closed, removes the session and closes the chat.
	 */
	private void checkBlack() {
		final String url = "http://friend.chatapp.example/checkBlack.php?"+upLayout.user.getUrlArgu()+"&friend_id="+Uri.encode(session.counterpartId);
		upLayout.getResult(url, new Storage.StringRunnable() {
			public void run(String input) { }
		}, new Storage.StringRunnable() {
			public void run(String input) {
				if ("true".equalsIgnoreCase(input)) {
					Alert.alert(context, context.getString(R.string.black_ta), new Runnable() {
						public void run() {
							deleteClosedSession();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Sends the ":start" control message. The completion callback does not append the returned
	 * content; it reloads the whole session through refresh(), so the message shows up there.
	 */
	private void startSession() {
		ChatContent rtn = new ChatContent(upLayout.user);
		rtn.fromId = upLayout.user.id;
		rtn.fromDomain = upLayout.user.domain;
		rtn.fromSex = upLayout.user.sex;
		rtn.toId = session.counterpartId;
		rtn.toDomain = session.counterpartDomain;
		rtn.toSex = session.counterpartSex;
		rtn.message = ":start";
		rtn.send(new ChatContent.OnShare() {
			public void run(ChatContent rtnContent) {
				chatInputer.input.input.setText("");
				refresh();
			}
		});
	}
	
	/**
	 * Sends ":finish" to the counterpart, then removes the returned content item and deletes the
	 * whole session locally, which also closes the dialog.
	 */
	private void closeSession() {
		final ChatContent rtn = getChatContent();
		if (null!=rtn) {
			rtn.message = ":finish";
			rtn.send(new ChatContent.OnShare() {
				public void run(ChatContent rtnContent) {
					rtnContent.remove();
					deleteClosedSession();
				}
			});
		}
	}
	
	/**
	 * Posted to the UI thread because it is also called from send and server-result callbacks and
	 * it dismisses the dialog. Unread marks for the counterpart are cleared before the session is
	 * removed, and any exception is ignored.
	 */
	private void deleteClosedSession() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				try {
					user.removeUnRead(session.counterpartId);
					session.remove();
					dismiss();
				} catch (Exception e) { }
			}
		});
	}
	
	/**
	 * Loads the session again and marks it read: the unread entry for this counterpart is removed
	 * and saved, and the notification is hidden once the user has no unread items left. The footer
	 * shows only for an open session. Any failure becomes a toast with the exception message.
	 */
	public void refresh() {
		try {
			final Friend friend = upLayout.findFriend(session.counterpartId);
			// A counterpart missing from the friend list is titled as a random chat with their sex
			// name; a friend is titled by nickname.
			if (null==friend) {
				frame.title.setText(context.getString(R.string.randomchat) +"("+ Profile.getSexName(context, session.counterpartSex) +")");
			} else {
				frame.title.setText(friend.nickname);
			}
			session.refresh(user);
			user.removeUnRead(session.counterpartId);
			user.save();
			if (!upLayout.user.hasUnRead()) ChatContent.hideNotification(context);
			if (session.isFinished()) {
				frame.footer.setVisibility(View.GONE);
			} else {
				frame.footer.setVisibility(View.VISIBLE);
			}
			summary = session.createSummary(upLayout);
			adapter.notifyDataSetChanged();
			// Scrolling waits 150 ms so the list has taken in the new item count; an empty session
			// is not scrolled.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (session.contents.size() > 0) listView.setSelection(session.contents.size()-1);
				}
			}, 150);
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Null-safe: a null id never matches.
	 */
	public boolean isTa(String userid) {
		return (null != userid && userid.equals(session.counterpartId));
	}
	
	/**
	 * Each path is sent as its own message, in list order. The early return would stop at the
	 * first null content and leave the remaining paths unsent.
	 */
	private void share(ArrayList<String> arr) {
		for (int i = 0; i < arr.size(); i++) {
			String path = arr.get(i);
			ChatContent content = getChatContent();
			if (null == content) {
				Alert.toast(upLayout.context, "Null content.");
				return;
			} else {
				content.addFile(path);
				content.setImageSize(path);
				executeShare(content);
			}
		}
	}
	
	/**
	 * A new, non-null message addressed from the user to the counterpart, with sex and domain on
	 * both ends. Callers then add a message text, a file, or both.
	 */
	private ChatContent getChatContent() {
		ChatContent rtn = new ChatContent(upLayout.user);
		rtn.fromId = upLayout.user.id;
		rtn.fromDomain = upLayout.user.domain;
		rtn.fromSex = upLayout.user.sex;
		rtn.toId = session.counterpartId;
		rtn.toDomain = session.counterpartDomain;
		rtn.toSex = session.counterpartSex;
		return rtn;
	}
		
	/**
	 * Sending is refused with a toast once the session is finished. On success the content
	 * returned by send() is appended and the text field is cleared, even when the item sent was a
	 * file, so any typed text is dropped. Scrolling to the end waits 150 ms so the adapter has
	 * taken in the new count.
	 */
	private void executeShare(ChatContent content) {
		if (null != content) {
			if (session.isFinished()) {
				Alert.toast(upLayout.context, R.string.session_finish_error);
			} else {
				content.send(new ChatContent.OnShare() {
					public void run(ChatContent rtnContent) {
						session.contents.add(rtnContent);
						adapter.notifyDataSetChanged();
						chatInputer.input.input.setText("");
						new Handler().postDelayed(new Runnable() {
							public void run() {
								listView.setSelection(adapter.getCount() - 1);
							}
						}, 150);
					}
				});
			}
		}
	}
	
	/**
	 * Returns null for a path that fails Storage.isFileOk. Otherwise a live cached decoder is
	 * reused; a missing or cleared reference means the file is parsed again and stored under the
	 * same path.
	 */
	private GifDecoder getDecoder(String path) {
		GifDecoder dec;
		if (!Storage.isFileOk(path)) {
			dec = null;
		} else if (decoders.containsKey(path)) {
			SoftReference<GifDecoder> sr = (SoftReference<GifDecoder>) decoders.get(path);
			if ((null == sr) || (null == sr.get())) {
				decoders.remove(path);
				dec = new GifDecoder();
				dec.parse(path);
				decoders.put(path, new SoftReference<GifDecoder>(dec));
			} else {
				dec = (GifDecoder) sr.get();
			}
		} else {
			dec = new GifDecoder();
			dec.parse(path);
			decoders.put(path, new SoftReference<GifDecoder>(dec));
		}
		return dec;
	}
	
	/**
	 * Press-and-hold recorder button. ACTION_DOWN vibrates for 25 ms, creates a time-stamped mp3
	 * path in the user's audio cache and opens an AudioMaker. ACTION_UP asks the recorder to
	 * finish, and ACTION_CANCEL throws the recording away.
	 */
	private class AudioButton extends CnTextView {
		
		/**
		 * The recorder dialog that is active between press and release; null when idle.
		 */
		Dialog photoDialog = null;
		private final Paint paint;
		public boolean pressed = false;
		
		@SuppressLint("ClickableViewAccessibility") 
		public AudioButton() {
			super(Chat.this.context);
			setBackgroundColor(android.graphics.Color.TRANSPARENT);
			setTextColor(android.graphics.Color.GRAY);
			setTextSize(14f);
			setGravity(Gravity.CENTER);
			setPadding(Noza.scale(40), Noza.scale(10), Noza.scale(40), Noza.scale(10));
			setText(R.string.share_audio);
			
			paint = new Paint();
			paint.setColor(android.graphics.Color.GRAY);
			paint.setStrokeWidth(2f);
			
			// The touch listener returns false, so the view's own touch handling still runs. Being
			// clickable makes that handling claim ACTION_DOWN, which is what keeps the later MOVE,
			// UP and CANCEL events coming to this view.
			setClickable(true);
			setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						((Vibrator) Chat.this.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
						final String audioPath = Storage.getAudioCacheDir(upLayout.user.id)+"/"+Storage.getTimeString()+".mp3";
						pressed = true;
						setTextColor(android.graphics.Color.WHITE);
						postInvalidate();
						// The recorder hands back the clip length as a string. The file and its
						// length go out as one message, and only after that is the recorder
						// dismissed and released.
						photoDialog = new AudioMaker(upLayout, audioPath, new Storage.StringRunnable() {
							public void run(String rtn) {
								ChatContent chatContent = getChatContent();
								if (null == chatContent) {
									Alert.toast(upLayout.context, "Null content.");
									return;
								} else {
									chatContent.addFile(audioPath);
									chatContent.setAudioLength(rtn);
									executeShare(chatContent);
									photoDialog.dismiss();
									photoDialog = null;
								}
							}
						});
					} else if (action == MotionEvent.ACTION_MOVE) {
						
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						// UP on an active recording asks it to finish, which can lead to the send
						// callback above; CANCEL, such as a drag taken over by the list, closes
						// the recorder without sending.
						if (null != photoDialog) {
							if (action == MotionEvent.ACTION_UP) {
								((AudioMaker) photoDialog).finish();
							} else {
								photoDialog.dismiss();
								photoDialog = null;
							}
						}
						pressed = false;
						setTextColor(android.graphics.Color.GRAY);
						postInvalidate();
					}
					return false;
				}
			});
		}
		
		/**
		 * The rounded outline is inset by the same 40 scaled px as the horizontal padding, so it
		 * frames the text area only. It is filled while pressed, when the text is also switched to
		 * white, and drawn before super.onDraw so the text stays on top.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			final RectF dst = new RectF(Noza.scale(40), 1, getWidth()-Noza.scale(40), getHeight()-1);
			if (pressed) {
				paint.setStyle(Style.FILL_AND_STROKE);
			} else {
				paint.setStyle(Style.STROKE);
			}
			canvas.drawRoundRect(dst, 5, 5, paint);
			super.onDraw(canvas);
		}
	}
	
	/**
	 * Footer row: a mode switch, then either the emoji text field or the hold-to-record button
	 * (both weight 1, one visible at a time), then either the attachment button or the send
	 * button. The text watcher keeps exactly one of add and send visible according to whether any
	 * text is present.
	 */
	private class InputBar extends LinearLayout {
		
		public final EmojiInputer input;
		public final AudioButton audio;
		public final ImageButton add, switchButton;
		public final ResourceButton.ConfirmButton send;
		
		public InputBar() {
			super(Chat.this.context);
			final int padding = Noza.scale(10);
			setBackgroundColor(Color.WHITE);
			setPadding(padding/2, padding+1, padding/2, padding);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			
			input = new EmojiInputer(context, new TextWatcher() {
				public void afterTextChanged(Editable arg0) {
					if (input.input.getText().toString().length() > 0) {
						add.setVisibility(View.GONE);
						send.setVisibility(View.VISIBLE);
					} else {
						send.setVisibility(View.GONE);
						add.setVisibility(View.VISIBLE);
					}
				}
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
			}, new Runnable() {
				public void run() {
					frame.buttons.setVisibility(View.GONE);
					input.smiley.setImageResource(R.drawable.chat_smiley_close);
					input.paint.setColor(Skin.COLOR_DARK);
				}
			}, new Runnable() {
				public void run() {
					if (frame.buttons.getVisibility() == View.GONE) {
						input.requestFocus();
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								frame.buttons.setVisibility(View.VISIBLE);
								input.smiley.setImageResource(R.drawable.chat_smiley_open);
								input.paint.setColor(Skin.SMILEY_LINE);
							}
						}, 150);
					} else {
						frame.buttons.setVisibility(View.GONE);
						input.smiley.setImageResource(R.drawable.chat_smiley_close);
						input.paint.setColor(Skin.COLOR_DARK);
					}
				}
			});
			
			audio = new AudioButton();
			audio.setVisibility(View.GONE);
			
			// Attachment menu. Image, finger drawing and file are always listed; alarm appears
			// only for users with canManage, and the friend-request entry only when the
			// counterpart is not yet a friend. Each entry hides the menu before opening its
			// picker.
			add = new ImageButton(context, R.drawable.chat_attachment, new Runnable() {
				public void run() {
					MenuList menu = new MenuList(context);
					menu.addLine(R.string.image, new Runnable() {
						public void run() {
							Menu.hide(context);
							new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
								public void run(ArrayList<String> files) {
									share(files);
								}
							});
						}
					});
					menu.addLine(R.string.fingerdrawing, new Runnable() {
						public void run() {
							Menu.hide(context);
							new FingerDrawing(upLayout, new Storage.StringRunnable() {
								public void run(String rtn) {
									final ArrayList<String> files = new ArrayList<String>();
									files.add(rtn);
									share(files);
								}
							});
						}
					});
					menu.addLine(R.string.file, new Runnable() {
						public void run() {
							Menu.hide(context);
							new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null, new FileManager.OnFilesSelected() {
								public void run(ArrayList<String> files) {
									share(files);
								}
							});
						}
					});
					if (upLayout.user.canManage) {
						menu.addLine(R.string.alarm, new Runnable() {
							public void run() {
								Menu.hide(context);
								new AlarmCreator(upLayout, new Alarm.OnAlarmReady() {
									public void run(Alarm alarm) {
										final ChatContent chatContent = getChatContent();
										if (null == chatContent) {
											Alert.toast(upLayout.context, "Null content.");
											return;
										} else {
											// An alarm message carries the tone as its file and
											// the encoded alarm text as its message; rows parse it
											// back with Alarm.parse.
											chatContent.addFile(alarm.tone);
											chatContent.message = Storage.encode(alarm.toString());
											executeShare(chatContent);
										}
									}
								});
							}
						});
					}
					final Friend friend = upLayout.findFriend(session.counterpartId);
					if (null==friend) {
						menu.addLine(R.string.session_command_friend, new Runnable() {
							public void run() {
								Menu.hide(context);
								new Prompt(
										upLayout.context, 
										upLayout.context.getString(R.string.hint_addfriendnickname), 
										null, 
										"", 
										new Storage.StringRunnable() {
											public void run(String nickname) {
												ChatContent chatContent = getChatContent();
												if (null == chatContent) {
													Alert.toast(upLayout.context, "Null content.");
													return;
												} else {
													// The request marker followed by the encoded
													// nickname. shouldShowButton() checks the part after
													// the marker against ":processed:".
													chatContent.message = ":newfriendrequest:"+Storage.encode(nickname);
													executeShare(chatContent);
												}
											}
										});
							}
						});
					}
					Menu.show(menu);
				}
			});
			
			// Switching to voice mode hides the text field and send, forces add visible, closes
			// the emoji panel and hides the keyboard. Switching back restores add or send from the
			// current text: with "hi" typed, send shows and add hides.
			switchButton = new ImageButton(context, R.drawable.chat_audio, new Runnable() {
				public void run() {
					if (audio.getVisibility()==View.GONE) {
						input.setVisibility(View.GONE);
						send.setVisibility(View.GONE);
						add.setVisibility(View.VISIBLE);
						
						audio.setVisibility(View.VISIBLE);
						switchButton.setImageResource(R.drawable.chat_text);
						frame.buttons.setVisibility(View.GONE);
						chatInputer.input.smiley.setImageResource(R.drawable.chat_smiley_close);
						chatInputer.input.paint.setColor(Skin.COLOR_DARK);
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
					} else {
						audio.setVisibility(View.GONE);
						input.setVisibility(View.VISIBLE);
						final int l = input.input.getText().toString().length();
						send.setVisibility(l>0?View.VISIBLE:View.GONE);
						add.setVisibility(l>0?View.GONE:View.VISIBLE);
						
						switchButton.setImageResource(R.drawable.chat_audio);
					}
				}
			});
			
			send = new ResourceButton.ConfirmButton(context, new Runnable() {
				public void run() {
					// The text is trimmed, so whitespace-only input such as "   " sends nothing.
					String text = input.input.getText().toString().trim();
					if (text.length() > 0) {
						ChatContent chatContent = getChatContent();
						if (null == chatContent) {
							Alert.toast(upLayout.context, "Null content.");
							return;
						} else {
							chatContent.message = text;
							executeShare(chatContent);
						}
					}
				}
			});
			send.setVisibility(View.GONE);
			
			final int iconSize = Noza.scale(54);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					iconSize, iconSize);
			this.addView(switchButton, params);
			this.addView(new Blank(context, Noza.scale(5), 10, 0));
			this.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			this.addView(audio, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iconSize, 1));
			this.addView(new Blank(context, Noza.scale(5), 10, 0));
			this.addView(add, params);
			this.addView(send, params);
		}
	}
		
	/**
	 * One list row: left avatar, a column holding the bubble and its time, then right avatar.
	 * set() picks the layout by sender. The unused avatar is made INVISIBLE rather than GONE, so
	 * it still reserves its 56 scaled px and bubbles never reach the screen edge.
	 */
	private class ChatItemView extends LinearLayout {
		public final ChatItemBody body;
		public final CnTextView time;
		private final ImageButton leftIcon, rightIcon;
		public final LinearLayout container;
		
		public ChatItemView() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.TOP);
			final int padding = Noza.scale(10);
			setPadding(padding, padding, padding, padding);
			
			leftIcon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), new Runnable() {
				public void run() {
					
				}
			});
			rightIcon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), new Runnable() {
				public void run() {
					
				}
			});
			leftIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			rightIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			body = new ChatItemBody();
			
			time = new CnTextView(context);
			time.setTextColor(Skin.COLOR_DARK);
			time.setTextSize(10f);
			
			container = new LinearLayout(context);
			container.setBackgroundColor(Color.TRANSPARENT);
			container.setOrientation(VERTICAL);
			container.setPadding(padding, 0, padding, 0);
			container.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			container.addView(time, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			addView(leftIcon, new LinearLayout.LayoutParams(Noza.scale(56), Noza.scale(56)));
			addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(rightIcon, new LinearLayout.LayoutParams(Noza.scale(56), Noza.scale(56)));
			
			setClickable(true);
			// Returning true consumes touches that reach the row itself, not its children, so taps
			// on empty row space do nothing.
			setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		
		/**
		 * Rows are recycled, so every branch sets the visibility, gravity and avatar state it
		 * needs. The time is shown relative to now from fromDate. Any Error or exception stops the
		 * update part-way, leaving the row only partly refreshed.
		 */
		public void set(ChatContent content, boolean isWaiting) {
			try {
				time.setText(Storage.string2Before(context, Storage.getStandardTime(content.fromDate)));
				
				body.setContent(content, isWaiting);
				
				// Notices such as ":start" and ":finish" are centred with both avatars hidden.
				if (content.isNotice()) {
					leftIcon.setVisibility(View.INVISIBLE);
					rightIcon.setVisibility(View.INVISIBLE);
					container.setGravity(Gravity.CENTER);
					ChatItemView.this.setGravity(Gravity.CENTER);
				} else if (content.fromId.equals(content.user.id)) {
					leftIcon.setVisibility(View.INVISIBLE);
					if (null != myPhoto) {
						rightIcon.setImageBitmap(myPhoto);
						// Tapping your own avatar opens settings when a photo exists. Otherwise it
						// opens the photo picker, which reloads the avatar when done.
						rightIcon.setClickRunnable(new Runnable() {
							public void run() {
								if (upLayout.user.hasPhoto()) {
									MySettings.open(upLayout, null);
								} else {
									MyPhotos.open(upLayout, new Runnable() {
										public void run() {
											loadMyPhoto();
										}
									});
								}
							}
						});
					}
					rightIcon.setVisibility(View.VISIBLE);
					container.setGravity(Gravity.RIGHT);
					ChatItemView.this.setGravity(Gravity.RIGHT);
				} else {
					rightIcon.setVisibility(View.INVISIBLE);
					// Incoming rows take the counterpart's image and profile link from the current
					// summary; without a summary the left avatar keeps whatever it last showed.
					if (null!=summary) {
						summary.setImage(leftIcon);
						leftIcon.setClickRunnable(new Runnable() {
							public void run() {
								UserProfile.open(upLayout, summary.counterpartId);
							}
						});
					}
					leftIcon.setVisibility(View.VISIBLE);
					container.setGravity(Gravity.LEFT);
					ChatItemView.this.setGravity(Gravity.LEFT);
				}
			} catch (Error e) {
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Message bubble. It holds a text area with optional accept/refuse buttons, then an image
	 * view, a GIF view and an icon-with-text row for audio and alarms. setContent() leaves at most
	 * one of those three visible, and onDraw paints a rounded fill in the colour chosen by
	 * setBg().
	 */
	private class ChatItemBody extends LinearLayout {
		private final int radius = 5;
		private final Paint paint;
		private final CnTextView text;		
		private final LinearLayout buttonLayout;
		private ChatContent content = null;
		private final TextButton acceptNewFriend;
		private final TextButton refuseNewFriend;
		
		private final ImageButton jpg;
		private final GifView gif;
		private final IconText attach;
		
		public ChatItemBody() {
			super(context);
			final int mPadding2 = Noza.scale(2);
			paint = new Paint();
			paint.setStyle(Style.FILL);
			paint.setColor(android.graphics.Color.WHITE);
			
			// A ViewGroup skips its own onDraw unless it has a background, so setting even a
			// transparent one is what makes the rounded fill in onDraw appear.
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(VERTICAL);
			final int mPadding = Noza.scale(10);
			setPadding(mPadding, mPadding, mPadding, mPadding);
			
			text = new CnTextView(context);
			text.setTextColor(Skin.COLOR);
			text.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			text.setTextSize(15f);
			// 15 is the sum of the Linkify web, email, phone and map flags (1+2+4+8), so all four
			// kinds of link are detected.
			text.setAutoLinkMask(15);
			
			acceptNewFriend = new TextButton(Chat.this.context, Chat.this.context.getString(R.string.accept), 13, Color.BLACK, Color.WHITE, Color.LTGRAY, new Runnable() {
				public void run() {
					if (null != content) {
						// Both buttons act on the content this recycled bubble currently holds and
						// reload the chat when the server step completes.
						content.acceptFriendRequest(Chat.this, new Runnable() {
							public void run() {
								refresh();
							}
						});
					}
				}
			});
			acceptNewFriend.setPadding(mPadding, mPadding2, mPadding, mPadding2);
			refuseNewFriend = new TextButton(Chat.this.context, Chat.this.context.getString(R.string.refuse), 13, Color.BLACK, Color.WHITE, Color.LTGRAY, new Runnable() {
				public void run() {
					if (null != content) {
						content.refuseFriendRequest(upLayout, new Runnable() {
							public void run() {
								refresh();
							}
						});
					}
				}
			});
			refuseNewFriend.setPadding(mPadding, mPadding2, mPadding, mPadding2);
			
			buttonLayout = new LinearLayout(context);
			buttonLayout.setPadding(0, mPadding, 0, mPadding);
			buttonLayout.setOrientation(HORIZONTAL);
			buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
			buttonLayout.addView(acceptNewFriend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			buttonLayout.addView(new Blank(context, mPadding, mPadding, 0));
			buttonLayout.addView(refuseNewFriend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			buttonLayout.setVisibility(View.GONE);
			
			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setOrientation(VERTICAL);
			textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			textLayout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textLayout.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			jpg = new ImageButton(context, R.drawable.sign_blank, null);
			jpg.setBackgroundColor(Skin.BG);
			jpg.setRoundRect(Noza.scale(6));
			jpg.setScaleType(ScaleType.CENTER_CROP);
			gif = new GifView(context);
			gif.setBackgroundColor(Color.TRANSPARENT);
			attach = new IconText(context);
			
			addView(textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(jpg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(gif, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(attach, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * The content is stored first so the friend-request buttons act on this row's current item
		 * rather than one from an earlier use of the recycled view. Background, buttons, text and
		 * attachment are then set in that order.
		 */
		public void setContent(ChatContent content, boolean isWaiting) {
			try {
				this.content = content;
				setBg(content);
				buttonLayout.setVisibility(shouldShowButton(content)?View.VISIBLE:View.GONE);
				setText(content);
				setAttach(content, isWaiting);
			} catch (Error e) {
			} catch (Exception e) {
			}
		}	
		
		/**
		 * Dispatch order matters: audio and alarm are checked before the file-extension checks, so
		 * their files show as an icon row. Images and GIFs get previews, and any other file gets a
		 * type icon. A null path hides all three attachment views.
		 */
		private void setAttach(final ChatContent content, boolean isWaiting) {
			try {
				final String path = content.getPath();
				if (null == path) {
					jpg.setVisibility(View.GONE);
					gif.setVisibility(View.GONE);
					attach.setVisibility(View.GONE);
				} else if (content.isAudio()) {
					final long length = content.getAudioLength();
					// The length is in milliseconds, and integer division drops the fraction: 2500
					// shows as 2'.
					attach.set(R.drawable.message_audio, "  "+length/1000+"'  ");
					attach.setOnTouchListener(new TouchListener(attach, new Runnable() {
						public void run() {
							Storage.saveCacheAndRun(ChatItemBody.this.getContext(), path, new Storage.StringRunnable() {
								public void run(String cache) {
									new AudioPlayerDialog(upLayout.context, false, length, cache);
								}
							}, upLayout.user.id);
						}
					}, null));
					jpg.setVisibility(View.GONE);
					gif.setVisibility(View.GONE);
					attach.setVisibility(View.VISIBLE);
				} else if (content.isAlarm()) {
	        		final Alarm a = new Alarm();
	        		final Alarm alarm = a.parse(content);
	        		// The alarm time is shown only to its sender or when the alarm allows preview;
	        		// everyone else sees the secret label.
	        		if (upLayout.user.id.equals(alarm.fromid) || alarm.preview) {
	        			attach.set(R.drawable.message_alarm, alarm.time);
	        		} else {
	        			attach.set(R.drawable.message_alarm, context.getString(R.string.alarmsecret));
	        		}
	        		attach.setOnTouchListener(new TouchListener(attach, new Runnable() {
						public void run() {
							// The runnable handed to AlarmViewer deletes the alarm locally and
							// sends the counterpart a reply naming the refused alarm and its time.
							AlarmViewer.open(upLayout, alarm, new Runnable() {
								public void run() {
									AlarmDB.remove(user, alarm);
									// This is a new reply to the counterpart, separate from the
									// row's own content.
									final ChatContent content = getChatContent();
									content.message =context.getString(R.string.hint_alarm_refuse_message);
									content.message += "\n["+context.getString(alarm.preview?R.string.alarm:R.string.alarmsecret)+": ";
									content.message += alarm.time;
									content.message += "]";
									executeShare(content);
								}
							});
			        		
						}
					}, null));
	        		jpg.setVisibility(View.GONE);
					gif.setVisibility(View.GONE);
					attach.setVisibility(View.VISIBLE);
				} else if (Storage.isJpgOrPng(path)) {
					attach.setVisibility(View.GONE);
					gif.setVisibility(View.GONE);
					
					setJpgOrPng(path, isWaiting);
					
					jpg.setClickRunnable(new Runnable() {
						public void run() {
							Storage.saveCacheAndRun(upLayout.context, path, new Storage.StringRunnable() {
								public void run(String photoPath) {
									// Your own images open in ImageViewer by path; received ones
									// are decoded in full here and shown in ImageViewerS, with a
									// toast when decoding fails.
									if (upLayout.user.id.equals(content.fromId)) {
										ImageViewer.view(upLayout, photoPath);
									} else {
										Bitmap bmp = BitmapFactory.decodeFile(Uri.parse(photoPath).getPath());
										if (bmp == null) {
											Alert.toast(upLayout.context, "Null bitmap.");
										} else {
											new ImageViewerS(upLayout, bmp);
										}
									}
								}
							}, upLayout.user.id);
						}
					});
					jpg.setVisibility(View.VISIBLE);
				} else if (Storage.isGif(path)) {
					attach.setVisibility(View.GONE);
					jpg.setVisibility(View.GONE);
					
					setGif(path, isWaiting);

					gif.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Storage.saveCacheAndRun(upLayout.context, path, new Storage.StringRunnable() {
								public void run(String photoPath) {
									FileListeners.popup(upLayout, photoPath);
								}
							}, upLayout.user.id);
						}
					});
					gif.setVisibility(View.VISIBLE);
				} else {
					attach.setVisibility(View.GONE);
					gif.setVisibility(View.GONE);
					
					// Any other file type shows a fixed 96 scaled px type icon that pops up the
					// file's actions.
					jpg.setImageResource(FileListeners.getFileIconRes(path));
					jpg.setLayoutParams(new LinearLayout.LayoutParams(Noza.scale(96), Noza.scale(96)));
					jpg.setClickRunnable(new Runnable() {
						public void run() {
							FileListeners.popup(upLayout, path);
						}
					});
					jpg.setVisibility(View.VISIBLE);
				}
			} catch (Error e) {
			} catch (Exception e) {
			}
		}
		
		/**
		 * During a fling the view is cleared and given a square placeholder size. A cached file
		 * gets its real proportions and a decoder straight away. Otherwise the file is downloaded
		 * first, and the size and decoder are applied on the UI thread when it arrives.
		 */
		private void setGif(final String path, boolean isWaiting) {
			try {
				if (isWaiting) {
					gif.destroy();
					gif.setLayoutParams(new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
				} else {
					final String cache = Storage.getCachePath(path, upLayout.user.id);
					if (Storage.isFileOk(cache)) {
						gif.setLayoutParams(getImageLayoutParams(cache));
						gif.setGif(getDecoder(cache));
					} else {
						gif.destroy();
						new CachableImage(upLayout.context, upLayout.user.id).run(path, cache, new Runnable() {
							public void run() {
								((Activity)upLayout.context).runOnUiThread(new Runnable() {
									public void run() {
										gif.setLayoutParams(getImageLayoutParams(cache));
										gif.setGif(getDecoder(cache));
									}
								});
							}
						});
					}
				}
			} catch (Error e) {
			} catch (Exception e) {
			}
		}
		
		/**
		 * Same three cases as setGif. While waiting for a download, a blank image sits in a box
		 * sized from the expected dimensions. The bitmap is bounded to IMAGE_SIZE before it is
		 * shown, and a failed decode leaves the blank in place.
		 */
		private void setJpgOrPng(final String path, boolean isWaiting) {
			try {
				if (isWaiting) {
					jpg.setLayoutParams(new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
					jpg.setImageResource(R.drawable.sign_blank);
				} else {
					final String cache = Storage.getCachePath(path, upLayout.user.id);
					if (Storage.isFileOk(cache)) {
						jpg.setLayoutParams(getImageLayoutParams(cache));
						jpg.setImageBitmap(Drawables.getBoundedBitmap(cache, IMAGE_SIZE));
					} else {
						jpg.setLayoutParams(getImageLayoutParams(cache));
						jpg.setImageResource(R.drawable.sign_blank);
						new CachableImage(upLayout.context, upLayout.user.id).run(path, cache, new Runnable() {
							public void run() {
								final Bitmap b = Drawables.getBoundedBitmap(cache, IMAGE_SIZE);
								if (b!=null) {
									((Activity)upLayout.context).runOnUiThread(new Runnable() {
										public void run() {
											jpg.setLayoutParams(getImageLayoutParams(cache));
											jpg.setImageBitmap(b);
										}
									});
								}
							}
						});
					}
				}
			} catch (Error e) {
			} catch (Exception e) {
			}
		}
		
		/**
		 * Fits the picture into an IMAGE_SIZE square while keeping its proportions. It uses the
		 * cached file's real dimensions, or the size stored on the content when the file is not
		 * cached yet. With IMAGE_SIZE 180: 400x200 gives 180x90, 300x600 gives 90x180, and a
		 * square gives 180x180. Any failure yields the full square.
		 */
		private LinearLayout.LayoutParams getImageLayoutParams(String cache) {
			try {
				float w, h;
				if (Storage.isFileOk(cache)) {
					Rect rect = Drawables.getImageRect(cache);
					w = rect.width();
					h = rect.height();
				} else {
					Point size = content.getImageSize(IMAGE_SIZE);
					w = size.x;
					h = size.y;
				}
				// Only a strictly wider picture is fitted by width; ties take the height branch,
				// which gives the same square.
				boolean imageByWidth = (w>h);
				int width, height;
				if (imageByWidth) {
					width = IMAGE_SIZE;
					height = (int) (IMAGE_SIZE * h / w);
				} else {
					height = IMAGE_SIZE;
					width = (int) (IMAGE_SIZE * w / h);
				}
				return new LinearLayout.LayoutParams(width, height);
			} catch (Error e) {
				return new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
			} catch (Exception e) {
				return new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
			}
		}
		
		/**
		 * Control messages become fixed strings, with separate wording for sent and received. The
		 * friend-request marker matches as a prefix because it carries a nickname; the others must
		 * match exactly, ignoring case. ":start" and ":finish" use smaller, darker text. Any other
		 * message hides the text view when it is blank.
		 */
		private void setText(ChatContent content) {
			try {
				if (null != content.message && content.message.startsWith(":newfriendrequest:")) {
					text.setTextSize(15f);
					text.setTextColor(Skin.COLOR);
					if (content.fromId.equals(content.user.id)) {
						text.setText(R.string.session_newfriend_send);
					} else {
						text.setText(R.string.session_newfriend_receive);
					}
					text.setVisibility(VISIBLE);
				} else if (null != content.message && content.message.equalsIgnoreCase(":newfriendaccept")) {
					text.setTextSize(15f);
					text.setTextColor(Skin.COLOR);
					if (content.fromId.equals(content.user.id)) {
						text.setText(R.string.session_newfriend_accept_send);
					} else {
						text.setText(R.string.session_newfriend_accept_receive);
					}
					text.setVisibility(VISIBLE);
				} else if (null != content.message && content.message.equalsIgnoreCase(":newfriendrefuse")) {
					text.setTextSize(15f);
					text.setTextColor(Skin.COLOR);
					if (content.fromId.equals(content.user.id)) {
						text.setText(R.string.session_newfriend_refuse_send);
					} else {
						text.setText(R.string.session_newfriend_refuse_receive);
					}
					text.setVisibility(VISIBLE);
				} else if (null != content.message && content.message.equalsIgnoreCase(":finish")) {
					text.setTextSize(13f);
					text.setTextColor(Skin.COLOR_DARK);
					if (content.fromId.equals(content.user.id)) {
						text.setText(R.string.session_finish_hint);
					} else {
						text.setText(R.string.session_finish_message);
					}
					text.setVisibility(VISIBLE);
				} else if (null != content.message && content.message.equalsIgnoreCase(":start")) {
					text.setTextSize(13f);
					text.setTextColor(Skin.COLOR_DARK);
					text.setText(R.string.session_start_hint);
					text.setVisibility(VISIBLE);
				} else {
					String message = content.getMessage();
					if (null == message || message.trim().length() <= 0) {
						text.setVisibility(View.GONE);
					} else {
						text.setTextSize(15f);
						text.setTextColor(Skin.COLOR);
						text.setAutoLinkMask(15);
						text.setEmojiText(message);
						text.setClickMethod(upLayout);
			       		text.setVisibility(VISIBLE);
					}
				}
			} catch (Error e) {
			} catch (Exception e) {
			}
		}
		
		/**
		 * Accept/refuse shows only for a request received from the counterpart that is not yet
		 * processed. For example, a received message of ":newfriendrequest::processed:" has the
		 * suffix ":processed:", so its buttons stay hidden, and your own sent requests never show
		 * them.
		 */
		private boolean shouldShowButton(ChatContent content) {
			return !content.fromId.equals(content.user.id) && 
					null != content.message && 
					content.message.startsWith(":newfriendrequest:") && 
					!content.message.substring(":newfriendrequest:".length()).equalsIgnoreCase(":processed:");
		}
		
		/**
		 * Picks the bubble fill. Friend-request messages use the chat colour. ":start" and
		 * ":finish" notices, images, GIFs and plain files are transparent with no padding, so the
		 * content stands on its own. Audio, alarms and text are white when sent by you and use the
		 * chat colour when received.
		 */
		private void setBg(ChatContent content) {
			int color = Color.WHITE;
			try {
				final int mPadding = Noza.scale(10);
				if (null != content.message && content.message.startsWith(":newfriendrequest:")) {
					color = Skin.CHAT_BG;
					setPadding(mPadding, mPadding, mPadding, mPadding);
				} else if (null != content.message && content.message.equalsIgnoreCase(":newfriendaccept")) {
					color = Skin.CHAT_BG;
					setPadding(mPadding, mPadding, mPadding, mPadding);
				} else if (null != content.message && content.message.equalsIgnoreCase(":newfriendrefuse")) {
					color = Skin.CHAT_BG;
					setPadding(mPadding, mPadding, mPadding, mPadding);
				} else if (null != content.message && content.message.equalsIgnoreCase(":finish")) {
					color = Color.TRANSPARENT;
					setPadding(0, 0, 0, 0);
				} else if (null != content.message && content.message.equalsIgnoreCase(":start")) {
					color = Color.TRANSPARENT;
					setPadding(0, 0, 0, 0);
				} else {
					if (null != content.getPath()) {
						if (content.isAudio() || content.isAlarm()) {
							if (!content.fromId.equals(content.user.id)) color = Skin.CHAT_BG;
							setPadding(mPadding, mPadding, mPadding, mPadding);
						} else {
			       			color = Color.TRANSPARENT;
			       			setPadding(0, 0, 0, 0);
						}
					} else {
						if (!content.fromId.equals(content.user.id)) color = Skin.CHAT_BG;
						setPadding(mPadding, mPadding, mPadding, mPadding);
					}
				}
				paint.setColor(color);
			} catch (Error e) {
			} catch (Exception e) {
			}
		}
		
		/**
		 * The rounded fill is drawn under the children before super.onDraw; the corner radius is 5
		 * scaled px.
		 */
		@Override
		protected void onDraw(Canvas canvas) {	
			final int r = Noza.scale(radius);
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			canvas.drawRoundRect(dst, r, r, paint);
			
			super.onDraw(canvas);
		}
	}
	
}
