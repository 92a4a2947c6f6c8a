/*
 * Shows a one-to-one chat session as a dialog: a scrolling list of messages, an input bar for text
 * and voice, and a panel for smileys and files. The static chat() method fetches the counterpart's
 * profile and passes it to start(). start() either builds the single ChatDialog, which the static
 * dialog field holds until dismissal, or points the open one at a new Session and calls refresh().
 * Outgoing messages are built by getShareContent(), sent by executeShare() and appended to
 * session.contents. The list adapter renders each ChatContent through ChatItemView and
 * ChatItemBody, which choose layout, background and attachment view from the message text. Control
 * messages such as ":start", ":finish" and ":newfriendrequest:" drive session opening, closing and
 * friend requests.
 */
package torsalor.up.sns;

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
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.Storage.OnLog;
import torsalor.noza.Storage.StringRunnable;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.file.GifDecoder;
import torsalor.up.file.GifView;
import torsalor.up.file.ImageViewer;
import torsalor.up.file.ImageViewerS;
import torsalor.up.media.CachableImage;
import torsalor.up.media.Drawables;
import torsalor.up.media.util.AudioMaker;
import torsalor.up.media.util.AudioPlayerDialog;
import torsalor.up.media.util.VideoPlayerDialog;
import torsalor.up.media.util.VideoPlayerDialog.OnPlayedFinished;
import torsalor.up.service.ShareReceiver;
import torsalor.up.sns.ChatContent.OnShare;
import torsalor.up.sns.SmileyLayout.SmileyDrawableGetter;
import torsalor.up.sns.user.MyProfile;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Custom;
import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.MenuDialog.Command;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.FrameButton;
import torsalor.up.standard.layout.IconText;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.LineInput;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.TextButton;

public class ChatDialog extends UpDialog {

    /**
     * Bound for the longer side of image and GIF attachments, and the side of the grey square
     * shown while an image is not yet available; scaled through Noza.scale like the other sizes
     * here.
     */
    public static final int IMAGE_SIZE = Noza.scale(180);

    /**
     * The chat dialog currently open, or null. The constructor sets it and the dismiss listener
     * clears it, so start() can retarget an open dialog instead of creating a second one.
     */
    public static ChatDialog dialog = null;

    /**
     * Shows a progress indicator, then asks the profile service in chat mode for the given user,
     * appending the current user's URL arguments. The first callback handles failure by hiding
     * progress and showing the returned text as an alert. The second parses the reply into a
     * UserItem and opens the chat. When the parsed item has no id, only a toast appears and
     * onStart is not run. onStart runs only after start() has been called.
     */
    public static void chat(final NozaLayout upLayout, final String userid,
            final Runnable onStart) {
        Progress.show(upLayout.getContext(), upLayout.getContext().getString(
                R.string.waiting));
        String url = "http://user.chatapp.example/profile.php?mode=chat&userid="
                + userid + "&" + upLayout.user.getUrlArgu();
        upLayout.getResult(url, new StringRunnable() {
            @Override
            public void run(final String rtn) {
                Progress.hide(upLayout.getContext());
                Alert.alert(upLayout.getContext(), rtn);
            }
        }, new StringRunnable() {
            @Override
            public void run(final String rtn) {
                final UserItem userItem = new UserItem(rtn);
                Progress.hide(upLayout.getContext());
                if (null == userItem.id) {
                    Alert.toast(upLayout.getContext(), "Null user item.");
                } else {
                    ChatDialog.start(upLayout, userItem.id, userItem.domain,
                            userItem.sex);
                    if (null != onStart) {
                        onStart.run();
                    }
                }
            }
        });
    }

    /**
     * Opens a chat unless the counterpart is a known friend flagged by isBlack(), in which case an
     * alert is shown and nothing opens. Without an open dialog a new one is built; its constructor
     * registers itself in the static field. Otherwise the open dialog gets a fresh Session and
     * SessionSummary before refresh(). This order matters because refresh() reads both to set the
     * title, the footer and the list.
     */
    public static void start(final NozaLayout upLayout, final String userid,
            final String userdomain, final int usersex) {
        final Friend f = upLayout.findFriend(userid);
        if (null != f) {
            if (f.isBlack()) {
                Alert.alert(upLayout.context, R.string.black_me);
                return;
            }
        }
        if (null == dialog) {
            new ChatDialog(upLayout, userid, userdomain, usersex);
        } else {
            dialog.session = new Session(userid, userdomain, usersex);
            dialog.summary = SessionSummary.create(upLayout, dialog.session);
            dialog.refresh();
        }
    }

    /**
     * The signed-in user taken from the layout at construction. The dismiss listener and refresh()
     * use it for unread counts and the share receiver.
     */
    public final User user;

    /**
     * The constructor wires the title menu, message list, input footer and attachment panel, then
     * registers the dialog and its dismiss handling. decoders and session are created first
     * because the adapter and the summary read them. The first refresh is posted for later rather
     * than run here.
     */
    private ChatDialog(final NozaLayout upLayout, final String userid,
            final String userdomain, final int usersex) {
        super(upLayout.context, upLayout, false, true, false);
        this.user = upLayout.user;
        this.decoders = new HashMap<String, SoftReference<GifDecoder>>();
        this.session = new Session(userid, userdomain, usersex);
        this.summary = SessionSummary.create(upLayout, this.session);

        // Frame.
        this.frame.content.setBackgroundColor(Skin.BG);

        // Title.
        this.frame.title.setText(R.string.friend);
        // The command list is rebuilt each time the menu opens, so it reflects the current friend
        // state and whether the session has finished.
        this.frame.titleLayout.setMenu(new Runnable() {
            @Override
            public void run() {
                final Friend f = upLayout.findFriend(session.counterpartId);
                final ArrayList<Command> commands = new ArrayList<Command>();
                // Adding a friend is offered only while the session is still open and the
                // counterpart is not already in the friend list.
                if (!session.isFinished() && null == f) {
                    commands.add(new Command(R.drawable.web_addfriend,
                            context.getString(R.string.session_command_friend),
                            new Runnable() {
                                @Override
                                public void run() {
                                    Confirm.confirm(context, context
                                            .getString(R.string.session_newfriend_request_confirm),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    new Prompt(
                                                            upLayout.context,
                                                            R.string.hint_addfriendnickname,
                                                            "",
                                                            new StringRunnable() {
                                                                @Override
                                                                public void run(
                                                                        final String nickname) {
                                                                    final ChatContent rtn = new ChatContent(
                                                                            upLayout.user);
                                                                    rtn.fromId = upLayout.user.id;
                                                                    rtn.fromDomain = upLayout.user.domain;
                                                                    rtn.fromSex = upLayout.user.sex;
                                                                    rtn.toId = session.counterpartId;
                                                                    rtn.toDomain = session.counterpartDomain;
                                                                    rtn.toSex = session.counterpartSex;
                                                                    // A friend request is an ordinary chat message: the
                                                                    // ":newfriendrequest:" prefix followed by the
                                                                    // encoded nickname the sender chose. The receiving
                                                                    // side shows accept and refuse buttons for it (see
                                                                    // shouldShowButton).
                                                                    rtn.message = ":newfriendrequest:"
                                                                            + Storage
                                                                                    .encode(nickname);
                                                                    // After the request is sent, refresh() reloads the
                                                                    // session so the request notice appears in the list.
                                                                    rtn.send(new OnShare() {
                                                                        @Override
                                                                        public void run(
                                                                                final ChatContent rtnContent) {
                                                                            refresh();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                }
                                            }, null);

                                }
                            }));
                }
                commands.add(new Command(R.drawable.web_delete, context
                        .getString(R.string.session_finish), new Runnable() {
                    @Override
                    public void run() {
                        // There are three ways to finish. An already finished session is deleted
                        // locally at once. A stranger chat asks for confirmation, and its second
                        // choice opens a Matcher instead of closing. A friend chat asks for a
                        // plain confirmation before closeSession().
                        if (session.isFinished()) {
                            deleteClosedSession();
                        } else if (null == f) {
                            Confirm.confirm(context, context
                                    .getString(R.string.randomchat_close_hint),
                                    context.getString(R.string.finish),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            closeSession();
                                        }
                                    }, context.getString(R.string.settings),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            new Matcher(upLayout);
                                        }
                                    });
                        } else {
                            Confirm.confirm(context,
                                    R.string.session_finish_confirm,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            closeSession();
                                        }
                                    }, null);
                        }
                    }
                }));
                // The menu is positioned using the title bar's height, so it opens just below the
                // title.
                new MenuDialog(upLayout, commands, frame.titleLayout
                        .getHeight());
            }
        });

        // List.
        this.listView = new ListView(context);
        this.listView.setBackgroundColor(Skin.BG);
        this.listView.setDividerHeight(0);
        this.listView.setCacheColorHint(Color.TRANSPARENT);
        // Tracks the previous and current scroll states. When a fling comes to rest,
        // notifyDataSetChanged() rebinds the visible rows so that the attachments skipped during
        // the fling get loaded.
        this.listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view,
                    final int scrollState) {
                preStat = stat;
                stat = scrollState;
                if (stat == OnScrollListener.SCROLL_STATE_IDLE
                        && preStat == OnScrollListener.SCROLL_STATE_FLING) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(final AbsListView view,
                    final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {
            }
        });
        this.frame.content.addView(this.listView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The adapter reads session.contents directly, without a copy. Because start() can replace
        // session, each call sees the current conversation, and getCount() changes as soon as
        // executeShare() appends.
        this.adapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView,
                    final ViewGroup parent) {
                if (null == convertView) {
                    convertView = new ChatItemView();
                }
                // A null entry leaves a recycled row showing whatever it was last bound to.
                final ChatContent content = session.contents.get(position);
                if (null != content) {
                    // Attachments are not loaded while the list is flinging.
                    ((ChatItemView) convertView).set(content,
                            (stat == OnScrollListener.SCROLL_STATE_FLING));
                }
                return convertView;
            }

            @Override
            public int getCount() {
                return session.contents.size();
            }

            // getItem and getItemId both return the position itself. Rows get their data from
            // session.contents inside getView, not through these methods.
            @Override
            public Object getItem(final int position) {
                return position;
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }
        };
        this.listView.setAdapter(this.adapter);

        // Chat input.
        this.chatInputer = new InputBar();
        this.frame.footer.setOrientation(LinearLayout.VERTICAL);
        this.frame.footer.addView(new Line(context));
        this.frame.footer.setBackgroundColor(Skin.BLOCK_BG);
        this.frame.footer.addView(this.chatInputer, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The footer stays hidden until refresh() finds the session unfinished. This keeps input
        // away from closed sessions.
        this.frame.footer.setVisibility(View.GONE);

        // More.
        this.chatMore = new ChatMore(upLayout, new StringRunnable() {
            @Override
            public void run(final String smiley) {
                try {
                    final int start = chatInputer.input.getSelectionStart();
                    final Editable editable = chatInputer.input.getText();
                    // The smiley becomes an img tag that SmileyDrawableGetter turns into a
                    // drawable span. Any exception is swallowed, so a failed insertion only leaves
                    // the input as it was at that point.
                    final CharSequence cs = Html.fromHtml("<img src='" + smiley
                            + "'/>", new SmileyDrawableGetter(context), null);
                    editable.insert(start, cs);
                    chatInputer.input.setText(editable);
                    // The caret moves past the inserted span. For example, with the caret at 4 and
                    // an image span one character long, the selection becomes 5.
                    chatInputer.input.setSelection(start + cs.length());
                } catch (final Exception e) {
                }
            }
        }, new StringRunnable() {
            @Override
            public void run(final String str) {
                // Replaces everything typed so far with the given HTML, rendering any smiley tags
                // in it.
                chatInputer.input.setText(Html.fromHtml(str,
                        new SmileyDrawableGetter(context), null));
            }
        }, new FileManager.OnFilesSelected() {
            @Override
            public void run(final ArrayList<String> arr) {
                // Each selected file goes out as its own message. A null content stops the loop,
                // so later files are not sent.
                for (int i = 0; i < arr.size(); i++) {
                    final String file = arr.get(i);
                    final ChatContent content = getShareContent();
                    if (null == content) {
                        Alert.toast(upLayout.context, "Null content.");
                        break;
                    }
                    content.fileList = new ArrayList<String>();
                    content.fileList.add(file);
                    // Images carry their pixel size in the message, for example "image:800x600".
                    // Receivers read it back in getImageLayoutParams to size the placeholder
                    // before the file is downloaded.
                    if (Storage.isImage(file)) {
                        final Rect rect = Storage.getImageRect(file);
                        content.message = "image:" + rect.width() + "x"
                                + rect.height();
                    }
                    executeShare(content);
                }
            }
        });
        // The attachment panel lives in frame.buttons and stays hidden until the attachment button
        // in InputBar opens it.
        this.frame.buttons.addView(chatMore, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.frame.buttons.setVisibility(View.GONE);

        // Configuration.
        dialog = this;
        // Used when the dialog is asked to close. An open attachment panel is closed first. A
        // finished session offers to delete it or just leave; the second choice only dismisses and
        // keeps the stored session. An active session simply dismisses.
        setDismissRunnable(new Runnable() {
            @Override
            public void run() {
                if (frame.buttons.getVisibility() == View.VISIBLE) {
                    frame.buttons.setVisibility(View.GONE);
                } else {
                    if (session.isFinished()) {
                        Confirm.confirm(context, context
                                .getString(R.string.chat_finish_hint), context
                                .getString(R.string.delete), new Runnable() {
                            @Override
                            public void run() {
                                deleteClosedSession();
                            }
                        }, context.getString(R.string.wait_a_moment),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();
                                    }
                                });
                    } else {
                        dismiss();
                    }
                }
            }
        });
        // Records an analytics event each time a chat dialog is built.
        MobclickAgent.onEvent(getContext(), "dialog_chat");
        // Cleanup on dismissal. It clears the static reference so start() builds a fresh dialog,
        // frees the own-photo bitmap, and destroys every GIF decoder still reachable through its
        // soft reference. It then updates notices and the share receiver before requesting garbage
        // collection.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                dialog = null;
                if (null != myPhoto && !myPhoto.isRecycled()) {
                    myPhoto.recycle();
                    myPhoto = null;
                }
                if (null != decoders && decoders.size() > 0) {
                    for (final String key : decoders.keySet()) {
                        final SoftReference<GifDecoder> sr = decoders.get(key);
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

        // Templates.
        this.myPhoto = BitmapFactory.decodeResource(upLayout.getResources(),
                R.drawable.file_unknown);

        // Forbiddon screenshot.
        if (!upLayout.user.canManage) {
            // For users who cannot manage, the window is marked secure, which keeps its content
            // out of screenshots and recent-app thumbnails.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Refresh.
        ShareReceiver.refresh(user);
        // The first load runs 150 ms later, after the dialog has been laid out. It refreshes the
        // list, loads the user's photo, and checks the block state. An empty session gets a
        // ":start" message so the conversation is opened on the server.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
                loadMyPhoto();
                if (session.contents.size() == 0) {
                    startSession();
                }
                checkBlack();
            }
        }, 150);
    }

    // / Sessions.
    private SessionSummary summary = null;
    /**
     * The conversation being shown. start() replaces it when the open dialog is pointed at another
     * user, and the adapter, menu and send paths all read it at call time.
     */
    private Session session;
    private final ListView listView;
    private final BaseAdapter adapter;
    public final InputBar chatInputer;
    public final ChatMore chatMore;
    private Bitmap myPhoto = null;
    /**
     * preStat and stat hold the previous and current list scroll states. They let the scroll
     * listener detect the step from fling to idle, and let getView defer attachments while stat is
     * FLING.
     */
    private int preStat = OnScrollListener.SCROLL_STATE_IDLE;
    private int stat = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * GIF decoders keyed by cache path and held through soft references, so memory pressure can
     * reclaim them. getDecoder() parses again whenever a reference has been cleared.
     */
    private final HashMap<String, SoftReference<GifDecoder>> decoders;

    /**
     * Does nothing if the user has no photo. Otherwise it fetches the photo into the per-user
     * cache through CachableImage and decodes it with orientation applied at size 96 inside the
     * completion callback. The bitmap is then swapped in on the UI thread, followed by a rebind so
     * every own message shows it.
     */
    private void loadMyPhoto() {
        if (!upLayout.user.hasPhoto()) {
            return;
        }
        final String cache = Storage.getCachePath(upLayout.user.photo,
                upLayout.user.id);
        new CachableImage(context, upLayout.user.id).run(upLayout.user.photo,
                cache, new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap photo = Drawables.createBitmapByOrientation(
                                cache, 96);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myPhoto = photo;
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    /**
     * Asks the friend service whether the counterpart has blocked this user. Only a reply of
     * "true", ignoring case, matters: an alert is shown, and dismissing it deletes the session and
     * closes the dialog. Failures and any other reply are ignored.
     */
    private void checkBlack() {
        final String url = "http://friend.chatapp.example/checkBlack.php?"
                + upLayout.user.getUrlArgu() + "&friend_id="
                + session.counterpartId;
        upLayout.getResult(url, new StringRunnable() {
            @Override
            public void run(final String input) {
            }
        }, new StringRunnable() {
            @Override
            public void run(final String input) {
                if ("true".equalsIgnoreCase(input)) {
                    Alert.alert(context, context.getString(R.string.black_ta),
                            new Runnable() {
                                @Override
                                public void run() {
                                    deleteClosedSession();
                                }
                            });
                }
            }
        });
    }

    /**
     * Sends the ":start" control message built from the same fields as getShareContent(). It skips
     * executeShare(), so the finished-session check does not apply. The reply is not appended
     * locally; the UI thread clears the input and refresh() reloads the session so the start
     * notice appears from storage.
     */
    private void startSession() {
        final ChatContent rtn = new ChatContent(upLayout.user);
        rtn.fromId = upLayout.user.id;
        rtn.fromDomain = upLayout.user.domain;
        rtn.fromSex = upLayout.user.sex;
        rtn.toId = session.counterpartId;
        rtn.toDomain = session.counterpartDomain;
        rtn.toSex = session.counterpartSex;
        rtn.message = ":start";
        rtn.send(new OnShare() {
            @Override
            public void run(final ChatContent rtnContent) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatInputer.input.setText("");
                        refresh();
                    }
                });
            }
        });
    }

    /**
     * Sends ":finish" to the counterpart. Once it is sent, the returned message is removed and the
     * whole local session deleted, which also dismisses the dialog. A null content from
     * getShareContent() makes this do nothing.
     */
    private void closeSession() {
        final ChatContent rtn = getShareContent();
        if (null != rtn) {
            rtn.message = ":finish";
            rtn.send(new OnShare() {
                @Override
                public void run(final ChatContent rtnContent) {
                    rtnContent.remove();
                    deleteClosedSession();
                }
            });
        }
    }

    /**
     * Runs on the UI thread because it is called from network callbacks as well as from menus.
     * Unread marks are cleared before the session is removed and the dialog dismissed. An
     * exception at any step is swallowed, which leaves the dialog open.
     */
    private void deleteClosedSession() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    user.removeUnRead(session.counterpartId);
                    session.remove();
                    dismiss();
                } catch (final Exception e) {
                }
            }
        });
    }

    /**
     * Sets the title to the friend's nickname, or to the random-chat label with the counterpart's
     * sex for a stranger. It reloads the session for the user, clears and saves its unread marks,
     * and hides the chat notification once nothing is unread anywhere. It shows the input only for
     * an active session, rebuilds the avatar summary and rebinds the list. Any exception becomes a
     * toast.
     */
    public void refresh() {
        try {
            final Friend f = upLayout.findFriend(session.counterpartId);
            if (null == f) {
                frame.title
                        .setText(context.getString(R.string.randomchat)
                                + "("
                                + Profile.getSexName(context,
                                        session.counterpartSex) + ")");
            } else {
                frame.title.setText(f.nickname);
            }

            session.refresh(user);
            user.removeUnRead(session.counterpartId);
            user.save();
            if (!upLayout.user.hasUnRead()) {
                ChatContent.hideNotification(context);
            }
            if (session.isFinished()) {
                frame.footer.setVisibility(View.GONE);
            } else {
                frame.footer.setVisibility(View.VISIBLE);
            }
            summary = SessionSummary.create(upLayout, session);
            adapter.notifyDataSetChanged();
            // Scrolling waits 150 ms so the list has taken the new count before jumping to the
            // last message. An empty session does not scroll.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (session.contents.size() > 0) {
                        listView.setSelection(session.contents.size() - 1);
                    }
                }
            }, 150);
        } catch (final Exception e) {
            Alert.toast(upLayout.context, e.getLocalizedMessage());
        }
    }

    /**
     * True only for a non-null id equal to the current counterpart's id, so callers can tell
     * whether an incoming message belongs to this open chat.
     */
    public boolean isTa(String userid) {
        return null != userid && userid.equals(session.counterpartId);
    }

    /**
     * Builds an outgoing message addressed from the signed-in user to the session's counterpart.
     * The message text and attachments are left for the caller to fill in before send.
     */
    private ChatContent getShareContent() {
        final ChatContent rtn = new ChatContent(this.upLayout.user);
        rtn.fromId = this.upLayout.user.id;
        rtn.fromDomain = this.upLayout.user.domain;
        rtn.fromSex = this.upLayout.user.sex;
        rtn.toId = this.session.counterpartId;
        rtn.toDomain = this.session.counterpartDomain;
        rtn.toSex = this.session.counterpartSex;
        return rtn;
    }

    /**
     * Ignores null content and refuses, with a toast, to send into a finished session. When send
     * reports back, the returned ChatContent is appended to session.contents. The list is rebound
     * and the input cleared, and 150 ms later the list scrolls to the new last row once it has
     * grown.
     */
    private void executeShare(final ChatContent content) {
        if (null != content) {
            if (this.session.isFinished()) {
                Alert.toast(this.upLayout.context,
                        R.string.session_finish_error);
            } else {
                content.send(new OnShare() {
                    @Override
                    public void run(final ChatContent rtnContent) {
                        session.contents.add(rtnContent);
                        adapter.notifyDataSetChanged();
                        chatInputer.input.setText("");
                        new Handler().postDelayed(new Runnable() {
                            @Override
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
     * Returns null for a missing or unusable file. Otherwise it reuses the decoder cached for that
     * path. A cleared soft reference causes a fresh parse, which replaces the map entry, for
     * example after the system reclaimed memory. Parsing runs on the calling thread, which here is
     * the UI thread.
     */
    private GifDecoder getDecoder(String path) {
        GifDecoder rtn;
        if (!Storage.isFileOk(path)) {
            return null;
        }
        if (this.decoders.containsKey(path)) {
            final SoftReference<GifDecoder> decoder = this.decoders.get(path);
            if (null == decoder || null == decoder.get()) {
                this.decoders.remove(path);
                rtn = new GifDecoder();
                rtn.parse(path);
                this.decoders.put(path,
                        new SoftReference<GifDecoder>(rtn));
            } else {
                rtn = decoder.get();
            }
        } else {
            rtn = new GifDecoder();
            rtn.parse(path);
            this.decoders.put(path, new SoftReference<GifDecoder>(
                    rtn));
        }
        return rtn;
    }

    // / ChatItemView
    private class ChatItemView extends LinearLayout {

        /**
         * Only one icon is visible per row: the left one for the counterpart, the right one for
         * the user. The other is INVISIBLE rather than GONE, so both sides keep their space and
         * bubbles keep the same indent.
         */
        private final ImageButton leftIcon;
        private final ImageButton rightIcon;
        public final ChatItemBody body;
        public final TextView time;
        public final LinearLayout container;

        /**
         * The row is laid out horizontally as left icon, then a vertical container with the bubble
         * and its time, then right icon. The icons start with empty click handlers; set() installs
         * the real ones only when it has an image to show.
         */
        public ChatItemView() {
            super(context);
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.TOP);
            final int padding = Noza.scale(10);
            this.setPadding(padding, padding, padding, padding);

            this.leftIcon = new ImageButton(context, new ColorDrawable(
                    Color.LTGRAY), new Runnable() {
                @Override
                public void run() {
                }
            });
            this.rightIcon = new ImageButton(context, new ColorDrawable(
                    Color.LTGRAY), new Runnable() {
                @Override
                public void run() {
                }
            });
            this.leftIcon.setScaleType(ScaleType.CENTER_CROP);
            this.rightIcon.setScaleType(ScaleType.CENTER_CROP);
            this.body = new ChatItemBody();
            this.time = new TextView(context);
            this.time.setTextColor(Skin.COLOR_DARK);
            this.time.setTextSize(10);
            this.container = new LinearLayout(context);
            this.container.setBackgroundColor(Color.TRANSPARENT);
            this.container.setOrientation(LinearLayout.VERTICAL);
            this.container.setPadding(padding, 0, padding, 0);
            this.container.addView(this.body, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.container.addView(this.time, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.addView(this.leftIcon, new LayoutParams(Noza.scale(56),
                    Noza.scale(56)));
            this.addView(this.container, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.addView(this.rightIcon, new LayoutParams(Noza.scale(56),
                    Noza.scale(56)));

            this.setClickable(true);
            // Returning true consumes every touch that reaches the row itself and is not taken by
            // a child. Taps on the space around bubbles therefore go no further to the list.
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    return true;
                }
            });
        }

        /**
         * Binds one message. Notices are centred with both icons hidden; own messages align right
         * with myPhoto; others align left with the summary's avatar. Errors, including
         * out-of-memory errors, as well as exceptions are swallowed. A failure midway leaves the
         * row partly rebound.
         */
        public void set(final ChatContent content, final boolean isWaiting) {
            try {
                // The time line shows the send time as a relative "before" string computed from
                // fromDate.
                this.time.setText(Storage.string2Before(context,
                        Storage.getStandardTime(content.fromDate)));
                this.body.setContent(content, isWaiting);
                if (content.isNotice()) {
                    this.leftIcon.setVisibility(View.INVISIBLE);
                    this.rightIcon.setVisibility(View.INVISIBLE);
                    this.container.setGravity(Gravity.CENTER);
                    this.setGravity(Gravity.CENTER);
                } else if (content.fromId.equals(content.user.id)) {
                    this.leftIcon.setVisibility(View.INVISIBLE);
                    // When myPhoto is null the right icon keeps its previous image and click
                    // handler. Tapping one's own avatar opens the profile if a photo exists.
                    // Otherwise it opens the photo list, whose completion reloads the photo.
                    if (null != myPhoto) {
                        this.rightIcon.setImageBitmap(myPhoto);
                        rightIcon.setClickRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (upLayout.user.hasPhoto()) {
                                    MyProfile.open(upLayout);
                                } else {
                                    new PhotoListDialog(upLayout,
                                            upLayout.user.id, null,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadMyPhoto();
                                                }
                                            });
                                }
                            }
                        });
                    }
                    this.rightIcon.setVisibility(View.VISIBLE);
                    this.container.setGravity(Gravity.RIGHT);
                    this.setGravity(Gravity.RIGHT);
                } else {
                    this.rightIcon.setVisibility(View.INVISIBLE);
                    // The counterpart avatar comes from the session summary. With no summary the
                    // left icon keeps whatever image and click action it had before.
                    if (null != summary) {
                        summary.setImage(leftIcon);
                        leftIcon.setClickRunnable(new Runnable() {
                            @Override
                            public void run() {
                                UserInfoDialog.open(upLayout,
                                        summary.counterpartId);
                            }
                        });
                    }
                    this.leftIcon.setVisibility(View.VISIBLE);
                    this.container.setGravity(Gravity.LEFT);
                    this.setGravity(Gravity.LEFT);
                }
            } catch (final Error e) {
            } catch (final Exception e) {
            }
        }

    }

    /**
     * Draws the message bubble: onDraw paints a rounded rectangle in the colour setBg chose, then
     * the children on top. Inside are a text block with friend-request buttons, an image view also
     * used for file icons, a GIF view and an icon-with-text for audio and video. setAttach leaves
     * at most one attachment view visible.
     */
    private class ChatItemBody extends LinearLayout {

        /**
         * The corner radius is in unscaled units; onDraw converts it with Noza.scale on each draw.
         */
        private final int radius = 5;
        private final Paint paint;
        private final TextView text;
        private final TextButton acceptNewFriend;
        private final TextButton refuseNewFriend;
        private final LinearLayout buttonLayout;
        private final ImageButton jpg;
        private final GifView gif;
        private final IconText attach;

        /**
         * The content last bound to this view. The accept and refuse handlers and
         * getImageLayoutParams read it when they run, so a recycled view acts on the message it
         * shows now.
         */
        private ChatContent content = null;

        public ChatItemBody() {
            super(context);
            final int smallPadding = Noza.scale(2);

            this.paint = new Paint();
            this.paint.setStyle(Style.FILL);
            this.paint.setColor(Skin.BLOCK_BG);

            this.setBackgroundColor(Color.TRANSPARENT);
            this.setOrientation(LinearLayout.VERTICAL);
            final int padding = Noza.scale(10);
            this.setPadding(padding, padding, padding, padding);

            this.text = new TextView(context);
            this.text.setTextColor(Skin.COLOR);
            this.text.setBackgroundColor(Color.TRANSPARENT);
            this.text.setTextSize(15);
            this.text.setAutoLinkMask(Linkify.ALL);

            this.acceptNewFriend = new TextButton(context,
                    context.getString(R.string.accept), 13, Color.BLACK,
                    Color.WHITE, Color.LTGRAY, new Runnable() {
                        @Override
                        public void run() {
                            if (null != content) {
                                // Accepting passes the dialog itself, while refusing passes only
                                // the layout. Both refresh the list once the action completes.
                                content.acceptFriendRequest(ChatDialog.this,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                refresh();
                                            }
                                        });
                            }
                        }
                    });
            this.acceptNewFriend.setPadding(padding, smallPadding, padding,
                    smallPadding);

            this.refuseNewFriend = new TextButton(context,
                    context.getString(R.string.refuse), 13, Color.BLACK,
                    Color.WHITE, Color.LTGRAY, new Runnable() {
                        @Override
                        public void run() {
                            if (null != content) {
                                content.refuseFriendRequest(upLayout,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                refresh();
                                            }
                                        });
                            }
                        }
                    });
            this.refuseNewFriend.setPadding(padding, smallPadding, padding,
                    smallPadding);

            this.buttonLayout = new LinearLayout(context);
            this.buttonLayout.setPadding(0, padding, 0, padding);
            this.buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            this.buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
            this.buttonLayout.addView(this.acceptNewFriend, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.buttonLayout.addView(new Blank(context, padding, padding,
                    Color.TRANSPARENT));
            this.buttonLayout.addView(this.refuseNewFriend, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // The request buttons start hidden. setContent shows them only for an unprocessed
            // request received from the counterpart.
            this.buttonLayout.setVisibility(View.GONE);

            final LinearLayout textLayout = new LinearLayout(context);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            textLayout.addView(this.text, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            textLayout.addView(buttonLayout, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // This view shows JPG and PNG thumbnails, and also the icon for any other file type.
            this.jpg = new ImageButton(context, new ColorDrawable(Color.LTGRAY),
                    null);
            this.jpg.setBackgroundColor(Skin.BG);
            this.jpg.setRoundRect(Noza.scale(6));
            this.jpg.setScaleType(ScaleType.CENTER_CROP);

            this.gif = new GifView(context);
            this.gif.setBackgroundColor(Color.TRANSPARENT);

            this.attach = new IconText(context);

            this.addView(textLayout, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.addView(this.jpg, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            this.addView(this.gif, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            this.addView(attach, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }

        /**
         * The content is stored first because the button handlers and getImageLayoutParams read
         * this.content. The bubble is then styled, the buttons toggled, the text set and the
         * attachment chosen. Errors and exceptions are swallowed.
         */
        public void setContent(final ChatContent content,
                final boolean isWaiting) {
            try {
                this.content = content;
                setBg(content);
                this.buttonLayout
                        .setVisibility((shouldShowButton(content)) ? View.VISIBLE
                                : View.GONE);
                setText(content);
                setAttach(content, isWaiting);
            } catch (final Error e) {
            } catch (final Exception e) {
            }
        }

        /**
         * Picks the attachment view. No path hides all three. Audio and video are recognised by
         * their message prefix; any other path is checked for JPG or PNG, then GIF, and anything
         * else shows a file icon. The length after the prefix is read as milliseconds, so
         * "audio:65000" shows "  65'  ". An unparsable length falls back to -1 and shows "  0'  "
         * through integer division.
         */
        private void setAttach(final ChatContent content,
                final boolean isWaiting) {
            try {
                final String path = content.getPath();
                if (null == path) {
                    this.jpg.setVisibility(View.GONE);
                    this.gif.setVisibility(View.GONE);
                    this.attach.setVisibility(View.GONE);
                } else if (content.message.startsWith("audio:")) {
                    final long length = Utilities.getLong(
                            content.message.substring("audio:".length()), -1);
                    this.attach.set(R.drawable.message_audio, "  "
                            + (length / 1000) + "'  ");
                    // A tap first makes sure the file is in the per-user cache, then plays the
                    // cached copy in an audio dialog with the parsed length.
                    this.attach.setOnTouchListener(new TouchListener(
                            this.attach, new Runnable() {
                                @Override
                                public void run() {
                                    Storage.saveCacheAndRun(getContext(), path,
                                            new StringRunnable() {
                                                @Override
                                                public void run(
                                                        final String cache) {
                                                    new AudioPlayerDialog(
                                                            upLayout.context,
                                                            false, length, cache);
                                                }
                                            }, upLayout.user.id);
                                }
                            }, null));
                    this.jpg.setVisibility(View.GONE);
                    this.gif.setVisibility(View.GONE);
                    this.attach.setVisibility(View.VISIBLE);
                } else if (content.message.startsWith("video:")) {
                    final long length = Utilities.getLong(
                            content.message.substring("video:".length()), -1);
                    this.attach.set(R.drawable.message_video, "  "
                            + (length / 1000) + "'  ");
                    this.attach.setOnTouchListener(new TouchListener(
                            this.attach, new Runnable() {
                                @Override
                                public void run() {
                                    Storage.saveCacheAndRun(getContext(), path,
                                            new StringRunnable() {
                                                @Override
                                                public void run(
                                                        final String cache) {
                                                    // The video plays looped, with its log and finish
                                                    // callbacks doing nothing. It keeps playing until
                                                    // the player dialog itself is closed.
                                                    final VideoPlayerDialog playerPannel = new VideoPlayerDialog(
                                                            upLayout.context,
                                                            null, new OnLog() {
                                                                @Override
                                                                public void run(
                                                                        final Context context,
                                                                        final int type,
                                                                        final String message) {
                                                                }
                                                            });
                                                    playerPannel.videoPlayer.isLooping = true;
                                                    playerPannel.play(
                                                            Uri.parse(cache),
                                                            new OnPlayedFinished() {
                                                                @Override
                                                                public void run(
                                                                        final VideoPlayerDialog player) {
                                                                }
                                                            });
                                                }
                                            }, upLayout.user.id);
                                }
                            }, null));
                    this.jpg.setVisibility(View.GONE);
                    this.gif.setVisibility(View.GONE);
                    this.attach.setVisibility(View.VISIBLE);
                } else if (Storage.isJpgOrPng(path)) {
                    this.attach.setVisibility(View.GONE);
                    this.gif.setVisibility(View.GONE);
                    setJpgOrPng(path, isWaiting);
                    this.jpg.setClickRunnable(new Runnable() {
                        @Override
                        public void run() {
                            Storage.saveCacheAndRun(upLayout.context, path,
                                    new StringRunnable() {
                                        @Override
                                        public void run(final String path) {
                                            if (upLayout.user.id
                                                    .equals(content.fromId)) {
                                                ImageViewer.view(upLayout, path);
                                            } else {
                                                final Bitmap bitmap = BitmapFactory
                                                        .decodeFile(Uri
                                                                .parse(path)
                                                                .getPath());
                                                if (null == bitmap) {
                                                    Alert.toast(upLayout.context,
                                                            "Null bitmap.");
                                                } else {
                                                    new ImageViewerS(upLayout,
                                                            bitmap);
                                                }
                                            }
                                        }
                                    }, upLayout.user.id);
                        }
                    });
                    this.jpg.setVisibility(View.VISIBLE);
                } else if (Storage.isGif(path)) {
                    this.attach.setVisibility(View.GONE);
                    this.jpg.setVisibility(View.GONE);
                    setGif(path, isWaiting);
                    this.gif.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Storage.saveCacheAndRun(upLayout.context, path,
                                    new StringRunnable() {
                                        @Override
                                        public void run(final String photoPath) {
                                            FileListeners.popup(upLayout, photoPath);
                                        }
                                    }, upLayout.user.id);
                        }
                    });
                    this.gif.setVisibility(View.VISIBLE);
                } else {
                    this.attach.setVisibility(View.GONE);
                    this.gif.setVisibility(View.GONE);
                    this.jpg.setImageResource(FileListeners
                            .getFileIconRes(path));
                    this.jpg.setLayoutParams(new LayoutParams(Noza.scale(96),
                            Noza.scale(96)));
                    this.jpg.setClickRunnable(new Runnable() {
                        @Override
                        public void run() {
                            FileListeners.popup(upLayout, path);
                        }
                    });
                    this.jpg.setVisibility(View.VISIBLE);
                }
            } catch (final Error e) {
            } catch (final Exception e) {
            }
        }

        /**
         * While the list is flinging, the old animation is destroyed and an IMAGE_SIZE square is
         * reserved. Otherwise a cached file is sized and animated at once. A missing cache is
         * downloaded first, and sizing and decoding happen on the UI thread once it arrives.
         * Errors and exceptions are swallowed.
         */
        private void setGif(final String path, final boolean isWaiting) {
            try {
                if (isWaiting) {
                    this.gif.destroy();
                    this.gif.setLayoutParams(new LayoutParams(IMAGE_SIZE,
                            IMAGE_SIZE));
                } else {
                    final String cache = Storage.getCachePath(path,
                            upLayout.user.id);
                    if (!Storage.isFileOk(cache)) {
                        this.gif.destroy();
                        new CachableImage(upLayout.context, upLayout.user.id)
                                .run(path, cache, new Runnable() {
                                    @Override
                                    public void run() {
                                        ((Activity) upLayout.context)
                                                .runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        gif.setLayoutParams(getImageLayoutParams(cache));
                                                        gif.setGif(getDecoder(cache));
                                                    }
                                                });
                                    }
                                });
                    } else {
                        this.gif.setLayoutParams(getImageLayoutParams(cache));
                        this.gif.setGif(getDecoder(cache));
                    }
                }
            } catch (final Error e) {
            } catch (final Exception e) {
            }
        }

        /**
         * While the list is flinging, a grey IMAGE_SIZE square is shown. Otherwise a missing cache
         * gets a grey placeholder sized from the "image:WxH" message, and the download callback
         * decodes a bitmap bounded by IMAGE_SIZE. An existing cache is decoded directly on the UI
         * thread.
         */
        private void setJpgOrPng(final String path, final boolean isWaiting) {
            try {
                if (isWaiting) {
                    this.jpg.setLayoutParams(new LayoutParams(IMAGE_SIZE,
                            IMAGE_SIZE));
                    this.jpg.setImageDrawable(new ColorDrawable(Color.LTGRAY));
                } else {
                    final String cache = Storage.getCachePath(path,
                            upLayout.user.id);
                    if (!Storage.isFileOk(cache)) {
                        this.jpg.setLayoutParams(getImageLayoutParams(cache));
                        this.jpg.setImageDrawable(new ColorDrawable(
                                Color.LTGRAY));
                        new CachableImage(upLayout.context, upLayout.user.id)
                                .run(path, cache, new Runnable() {
                                    @Override
                                    public void run() {
                                        final Bitmap b = Drawables
                                                .getBoundedBitmap(cache,
                                                        IMAGE_SIZE);
                                        // If decoding the downloaded file yields no bitmap, the
                                        // grey placeholder stays.
                                        if (null != b) {
                                            ((Activity) upLayout.context)
                                                    .runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            jpg.setLayoutParams(getImageLayoutParams(cache));
                                                            jpg.setImageBitmap(b);
                                                        }
                                                    });
                                        }
                                    }
                                });
                    } else {
                        this.jpg.setLayoutParams(getImageLayoutParams(cache));
                        this.jpg.setImageBitmap(Drawables.getBoundedBitmap(
                                cache, IMAGE_SIZE));
                    }
                }
            } catch (final Error e) {
            } catch (final Exception e) {
            }
        }

        /**
         * Scales the picture so its longer side equals IMAGE_SIZE and keeps the aspect ratio.
         * Taking IMAGE_SIZE as 180, 800x600 gives width 180 and height (int)(180*600/800) = 135,
         * and 600x800 gives 135x180. A square goes through the else branch and gives 180x180. Any
         * error falls back to an IMAGE_SIZE square.
         */
        private LayoutParams getImageLayoutParams(final String cache) {
            try {
                final float w, h;
                // Real dimensions from the cached file take priority over those the sender wrote
                // into the message.
                if (Storage.isFileOk(cache)) {
                    final RectF rect = Storage.getImageSize(cache);
                    w = rect.width();
                    h = rect.height();
                } else {
                    // "image:800x600" splits on "x" into "800" and "600". A side that fails to
                    // parse takes IMAGE_SIZE as the fallback value, and anything other than two
                    // parts gives a square.
                    final String[] sizes = content.message.substring(
                            "image:".length()).split("x");
                    if (sizes.length == 2) {
                        w = Utilities.getInt(sizes[0], IMAGE_SIZE);
                        h = Utilities.getInt(sizes[1], IMAGE_SIZE);
                    } else {
                        w = IMAGE_SIZE;
                        h = IMAGE_SIZE;
                    }
                }
                final boolean imageByWidth = w > h;
                final int width, height;
                if (imageByWidth) {
                    width = IMAGE_SIZE;
                    height = (int) (IMAGE_SIZE * h / w);
                } else {
                    height = IMAGE_SIZE;
                    width = (int) (IMAGE_SIZE * w / h);
                }
                return new LayoutParams(width, height);
            } catch (final Error e) {
            } catch (final Exception e) {
            }
            return new LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
        }

        /**
         * Control messages map to fixed strings, picked by whether the signed-in user sent them.
         * The friend request is matched by prefix because a nickname follows it; the other control
         * messages must match the whole text, ignoring case. Start and finish notices use smaller,
         * darker text. Anything else is rendered as HTML with smileys, and a blank message hides
         * the text view.
         */
        private void setText(final ChatContent content) {
            try {
                if (null != content.message
                        && content.message.startsWith(":newfriendrequest:")) {
                    this.text.setTextSize(15);
                    this.text.setTextColor(Skin.COLOR);
                    this.text
                            .setText((content.fromId
                                    .equals(content.user.id) ? R.string.session_newfriend_send
                                    : R.string.session_newfriend_receive));
                    this.text.setVisibility(View.VISIBLE);
                } else if (null != content.message
                        && content.message.equalsIgnoreCase(":newfriendaccept")) {
                    this.text.setTextSize(15);
                    this.text.setTextColor(Skin.COLOR);
                    this.text
                            .setText((content.fromId
                                    .equals(content.user.id) ? R.string.session_newfriend_accept_send
                                    : R.string.session_newfriend_accept_receive));
                    this.text.setVisibility(View.VISIBLE);
                } else if (null != content.message
                        && content.message.equalsIgnoreCase(":newfriendrefuse")) {
                    this.text.setTextSize(15);
                    this.text.setTextColor(Skin.COLOR);
                    this.text
                            .setText((content.fromId
                                    .equals(content.user.id) ? R.string.session_newfriend_refuse_send
                                    : R.string.session_newfriend_refuse_receive));
                    this.text.setVisibility(View.VISIBLE);
                } else if (null != content.message
                        && content.message.equalsIgnoreCase(":finish")) {
                    this.text.setTextSize(13);
                    this.text.setTextColor(Skin.COLOR_DARK);
                    this.text
                            .setText((content.fromId
                                    .equals(content.user.id) ? R.string.session_finish_hint
                                    : R.string.session_finish_message));
                    this.text.setVisibility(View.VISIBLE);
                } else if (null != content.message
                        && content.message.equalsIgnoreCase(":start")) {
                    this.text.setTextSize(13);
                    this.text.setTextColor(Skin.COLOR_DARK);
                    this.text.setText(R.string.session_start_hint);
                    this.text.setVisibility(View.VISIBLE);
                } else {
                    // Ordinary text is read through getMessage(), not the raw message field.
                    final String message = content.getMessage();
                    if (null == message || message.trim().length() <= 0) {
                        this.text.setLongClickable(false);
                        this.text.setVisibility(View.GONE);
                    } else {
                        this.text.setTextSize(15);
                        this.text.setTextColor(Skin.COLOR);
                        this.text.setAutoLinkMask(Linkify.ALL);
                        this.text.setText(Html.fromHtml(message,
                                new SmileyDrawableGetter(context), null));
                        // Long-pressing a normal message offers to save its HTML as a custom
                        // phrase in the ChatMore panel. Returning false leaves the long click
                        // unconsumed.
                        Storage.setClickMethod(upLayout, this.text);
                        this.text.setVisibility(View.VISIBLE);
                        this.text.setLongClickable(true);
                        this.text.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(final View v) {
                                final MenuList menu = new MenuList(context);
                                menu.addLine(R.string.pre_add, new Runnable() {
                                    @Override
                                    public void run() {
                                        Custom.hide(context);
                                        chatMore.addCustom(message);
                                    }
                                });
                                Custom.show(menu);
                                return false;
                            }
                        });
                    }
                }
            } catch (final Error e) {
            } catch (final Exception e) {
            }
        }

        /**
         * True only for a request received from the counterpart whose text after the prefix is not
         * ":processed:", ignoring case. For example, ":newfriendrequest::processed:" hides the
         * buttons, while a request carrying a nickname shows them.
         */
        private boolean shouldShowButton(final ChatContent content) {
            return !content.fromId.equals(content.user.id)
                    && null != content.message
                    && content.message.startsWith(":newfriendrequest:")
                    && !content.message.substring(":newfriendrequest:".length())
                            .equalsIgnoreCase(":processed:");
        }

        /**
         * Friend-request notices get CHAT_BG with padding. Start and finish notices are
         * transparent with no padding, so they read as plain centred text. Audio and video
         * bubbles, like plain text, are BLOCK_BG for the user's own messages and CHAT_BG for
         * others. Image and file attachments sit on a transparent, unpadded bubble. Only the paint
         * colour changes; onDraw applies it.
         */
        private void setBg(final ChatContent content) {
            try {
                int bgColor = Color.TRANSPARENT;
                final int padding = Noza.scale(10);
                if (null != content.message
                        && content.message.startsWith(":newfriendrequest:")) {
                    bgColor = Skin.CHAT_BG;
                    this.setPadding(padding, padding, padding, padding);
                } else if (null != content.message
                        && content.message.equalsIgnoreCase(":newfriendaccept")) {
                    bgColor = Skin.CHAT_BG;
                    this.setPadding(padding, padding, padding, padding);
                } else if (null != content.message
                        && content.message.equalsIgnoreCase(":newfriendrefuse")) {
                    bgColor = Skin.CHAT_BG;
                    this.setPadding(padding, padding, padding, padding);
                } else if (null != content.message
                        && content.message.equalsIgnoreCase(":finish")) {
                    bgColor = Color.TRANSPARENT;
                    this.setPadding(0, 0, 0, 0);
                } else if (null != content.message
                        && content.message.equalsIgnoreCase(":start")) {
                    bgColor = Color.TRANSPARENT;
                    this.setPadding(0, 0, 0, 0);
                } else if (null != content.getPath()) {
                    if (content.message.startsWith("audio:")
                            || content.message.startsWith("video:")) {
                        bgColor = content.fromId.equals(content.user.id) ? Skin.BLOCK_BG
                                : Skin.CHAT_BG;
                        this.setPadding(padding, padding, padding, padding);
                    } else {
                        bgColor = Color.TRANSPARENT;
                        this.setPadding(0, 0, 0, 0);
                    }
                } else {
                    bgColor = content.fromId.equals(content.user.id) ? Skin.BLOCK_BG
                            : Skin.CHAT_BG;
                    this.setPadding(padding, padding, padding, padding);
                }

                this.paint.setColor(bgColor);
            } catch (final Error e) {
            } catch (final Exception e) {
            }
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            // The constructor's setBackgroundColor, even though transparent, gives this
            // LinearLayout a background, so this onDraw runs. The rounded rectangle is drawn
            // before the children so that text and images sit on top of it.
            final int r = Noza.scale(this.radius);
            final RectF rect = new RectF(0, 0, (float) getWidth(),
                    (float) getHeight());
            canvas.drawRoundRect(rect, r, r, this.paint);
            super.onDraw(canvas);
        }
    }

    // / InputBar.
    private class InputBar extends LinearLayout {

        public final LineInput input;
        public final AudioButton audio;
        public final ImageButton add;
        public final ImageButton switchButton;
        public final ResourceButton.ConfirmButton send;

        /**
         * The bar holds, from left to right: mode switch, attachment button, spacer, text input,
         * hidden voice button, spacer, send. The input and the voice button share the remaining
         * width through weight 1, and only one of them is visible at a time.
         */
        public InputBar() {
            super(context);
            final int padding = Noza.scale(10);
            this.setBackgroundColor(Skin.BLOCK_BG);
            this.setPadding(padding / 2, padding + 1, padding / 2, padding);
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.CENTER_VERTICAL);

            this.input = new LineInput(context);
            this.input.setTextSize(15);
            this.input.setTextColor(Skin.COLOR);
            this.input.setSingleLine(false);
            this.input.setSelectAllOnFocus(true);
            this.input.setMaxLines(5);
            // Releasing a touch on the input closes the attachment panel so the keyboard can take
            // its place. Returning false lets the text field still handle the touch.
            this.input.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        frame.buttons.setVisibility(View.GONE);
                    }
                    return false;
                }
            });

            this.audio = new AudioButton();
            this.audio.setVisibility(View.GONE);

            // Toggles the attachment panel. To open it, the input is focused and the keyboard
            // hidden, and the panel appears 150 ms later, after the keyboard has had time to go.
            this.add = new ImageButton(context, R.drawable.chat_attachment,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (frame.buttons.getVisibility() == View.GONE) {
                                input.requestFocus();
                                final InputMethodManager imm = (InputMethodManager) getContext()
                                        .getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        frame.buttons
                                                .setVisibility(View.VISIBLE);
                                    }
                                }, 150);
                            } else {
                                frame.buttons.setVisibility(View.GONE);
                            }
                        }
                    });
            // Switches between text mode (input, attachment and send) and voice mode
            // (press-to-talk only). The icon always shows the mode that a tap will switch to.
            this.switchButton = new ImageButton(context, R.drawable.chat_audio,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (audio.getVisibility() == View.GONE) {
                                input.setVisibility(View.GONE);
                                send.setVisibility(View.GONE);
                                add.setVisibility(View.GONE);
                                audio.setVisibility(View.VISIBLE);
                                switchButton.setImageResource(R.drawable.chat_text);
                            } else {
                                audio.setVisibility(View.GONE);
                                input.setVisibility(View.VISIBLE);
                                send.setVisibility(View.VISIBLE);
                                add.setVisibility(View.VISIBLE);
                                switchButton.setImageResource(R.drawable.chat_audio);
                            }
                        }
                    });
            this.send = new ResourceButton.ConfirmButton(context,
                    new Runnable() {
                        @Override
                        public void run() {
                            // The typed text is converted to HTML with quotes and carriage returns
                            // stripped. Line breaks are turned into newlines and back, so one pass
                            // of pair collapsing applies. For example "a<br><br>b" becomes
                            // "a<br>b", and three breaks in a row become two. Only a non-empty
                            // result is sent.
                            String html = Html.toHtml(input.getText());
                            html = html.replace("'", "").replace("\"", "")
                                    .replace("\r", "").replace("<br>", "\n")
                                    .replace("\n\n", "\n").replace("\n", "<br>");
                            if (html.length() > 0) {
                                final ChatContent content = getShareContent();
                                if (null == content) {
                                    Alert.toast(upLayout.context,
                                            "Null content.");
                                } else {
                                    content.message = html;
                                    executeShare(content);
                                }
                            }
                        }
                    });

            // The switch, attachment and send buttons share one 54-unit square layout; the voice
            // button is as tall as they are.
            final int iconSize = Noza.scale(54);
            final LayoutParams params = new LayoutParams(iconSize, iconSize);
            this.addView(this.switchButton, params);
            this.addView(this.add, params);
            this.addView(new Blank(context, Noza.scale(5), 10,
                    Color.TRANSPARENT));
            this.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1f));
            this.addView(audio, new LayoutParams(LayoutParams.MATCH_PARENT,
                    iconSize, 1f));
            this.addView(new Blank(context, Noza.scale(5), 10,
                    Color.TRANSPARENT));
            this.addView(this.send, params);
        }
    }

    /**
     * A press-to-talk button. Pressing down vibrates briefly and starts an AudioMaker recording
     * into a new file. Release asks the recorder to finish, which triggers the send callback. A
     * cancelled gesture dismisses the recorder without sending.
     */
    private class AudioButton extends FrameButton {

        /**
         * The recorder dialog for the press in progress, or null when no recording is active.
         */
        Dialog photoDialog = null;

        public AudioButton() {
            super(context, context.getString(R.string.share_audio),
                    Color.GRAY, Color.WHITE, 0.5f, null);
            this.setClickable(true);
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        final Vibrator vibrator = (Vibrator) context
                                .getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(25);
                        // Each recording gets its own file in the user's audio folder, named by
                        // the current time string with an .mp3 extension.
                        final String audioPath = Storage.getAudioDir(upLayout.user.id)
                                + "/" + Storage.getTimeString() + ".mp3";
                        pressed = true;
                        setTextColor(Color.WHITE);
                        postInvalidate();
                        photoDialog = new AudioMaker(upLayout, audioPath,
                                new StringRunnable() {
                                    @Override
                                    public void run(final String rtn) {
                                        // The recorder's result follows "audio:" in the message.
                                        // setAttach later reads that value as milliseconds to show
                                        // the length in seconds.
                                        final ChatContent content = getShareContent();
                                        if (null == content) {
                                            Alert.toast(upLayout.context,
                                                    "Null content.");
                                        } else {
                                            content.fileList.add(audioPath);
                                            content.message = "audio:" + rtn;
                                            executeShare(content);
                                            photoDialog.dismiss();
                                            photoDialog = null;
                                        }
                                    }
                                });
                    } else if (action == MotionEvent.ACTION_MOVE) {
                    } else if (action == MotionEvent.ACTION_UP) {
                        // Release only asks the recorder to finish. Sending and dismissal happen
                        // in the callback above once recording completes.
                        if (null != photoDialog) {
                            ((AudioMaker) photoDialog).finish();
                        }
                        pressed = false;
                        setTextColor(Color.GRAY);
                        postInvalidate();
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture, for example when the list takes over the touch,
                        // throws the recording away without sending.
                        if (null != photoDialog) {
                            photoDialog.dismiss();
                            photoDialog = null;
                        }
                        pressed = false;
                        setTextColor(Color.GRAY);
                        postInvalidate();
                    }
                    // Returning false leaves the touch unconsumed by this listener after the
                    // recording state has been updated.
                    return false;
                }
            });
        }

    }

}
