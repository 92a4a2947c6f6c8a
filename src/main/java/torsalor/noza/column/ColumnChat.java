/*
 * Shows one column's group chat as a list dialog. The static entry points take a shortcut URL,
 * read its id argument, and either reload the chat that is already open for that column or fetch
 * the Column and build a new dialog. The constructor records itself in the static dialog field and
 * defers init by 150 ms. init wires the title menu, the notice header and the ChatInputer footer,
 * then waits another 150 ms to check the user's follow status before showing the notice and doing
 * the first load. Messages are kept in contents, oldest first, and loadItems fills it from the
 * server in three modes. getItemView renders it with a blank row after the last message, and each
 * successful load rescans it for system messages that remove or blacklist the current user.
 */
package torsalor.noza.column;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.content.DocumentList;
import torsalor.noza.column.content.RecordPagerByColumn;
import torsalor.noza.column.content.RecordPagerByUserAndColumn;
import torsalor.up.mix.Item;
import torsalor.up.sns.chat.ChatContent;
import torsalor.up.sns.chat.ChatInputer;
import torsalor.up.sns.chat.ChatItemView;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Function;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.layout.CnListView;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.TextBorderLink;

/**
 * The static dialog field points to the most recently constructed instance until that instance is
 * dismissed, so the shortcut handlers can reach a chat that is already showing.
 */
public class ColumnChat extends UpListDialog {
    
    /**
     * The two prefixes differ right after "torsalor:col" ('u' against 'c'), so a given URL can
     * match at most one of open and refreshOrSign.
     */
    public static final String SHORTCUT = "torsalor:columnchat";
    public static final String SHORTCUT_REFRESH = "torsalor:colchat";
    
    /**
     * Assigned in the constructor and reset to null in the dismiss listener; while non-null, a
     * shortcut URL for the same column reloads this instance instead of opening a second one.
     */
    public static ColumnChat dialog = null;
    
    /**
     * URLs without the SHORTCUT prefix are ignored without any message. A missing id argument only
     * raises a toast. For an id matching the open chat, only messages newer than the last one held
     * are fetched (LOAD_PULLUP). Otherwise the Column is retrieved asynchronously and a new
     * ColumnChat is built in its callback.
     */
    public static void open(final UpLayout upLayout, final String url) {
        if (url.startsWith(SHORTCUT)) {
            HashMap<String, String> argu = Network.getUrlArguments(url);
            if (argu!=null&&argu.containsKey("id")) {
                final String columnId = argu.get("id");
                if (dialog!=null&&dialog.isTa(columnId)) {
                    dialog.loadItems(CnListView.LOAD_PULLUP);
                } else {
                    Column.retrieve(upLayout.user, columnId, new Column.OnColumnReady() {
                        @Override
                        public void run(final Column column) {
                            new ColumnChat(upLayout, column);
                        }
                    });
                }
            } else {
                Alert.toast(upLayout.context, "Illegal url arguments.");
            }
        }
    }
    /**
     * Same URL handling as open, except that when no chat for that column is open it does not open
     * one and only asks upLayout to refresh its pending state.
     */
    public static void refreshOrSign(final UpLayout upLayout, final String url) {
        if (url.startsWith(SHORTCUT_REFRESH)) {
            HashMap<String, String> argu = Network.getUrlArguments(url);
            if (argu!=null&&argu.containsKey("id")) {
                final String columnId = argu.get("id");
                if (dialog!=null&&dialog.isTa(columnId)) {
                    dialog.loadItems(CnListView.LOAD_PULLUP);
                } else {
                    upLayout.refreshPending();
                }
            } else {
                Alert.toast(upLayout.context, "Illegal url arguments.");
            }
        }
    }
    
    /**
     * Messages in display order, oldest at index 0: LOAD_PULLDOWN inserts at the front and
     * LOAD_PULLUP appends at the end. getItemCount reports one more row than this list holds, for
     * the trailing blank row.
     */
    private final ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
    
    private Column column;
    private TextBorderLink notice;
    private ChatInputer chatInputer;
    
    /**
     * Caller's hook that runs once after the first load finishes or fails; every path that runs it
     * sets the field to null, so later loads skip it.
     */
    private Runnable onStart = null;
    
    /**
     * The dismiss listener clears the static dialog field, destroys the list, refreshes the main
     * and pending views and then runs the caller's onDismiss. init runs 150 ms later on the list
     * handler, so notice, chatInputer and the title menu do not exist until that delay has passed.
     */
    public ColumnChat(final UpLayout upLayout, final Column column, final Runnable onStart, final Runnable onDismiss) {
        super(upLayout, R.string.nocontent, false, true, false);
        this.onStart = onStart;
        frame.title.setText(column.name);
        this.column = column;
        MobclickAgent.onEvent(getContext(), "dialog_column_chat");
        dialog = this;
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface d) {
                dialog = null;
                list.destroy();
                upLayout.refreshMain();
                upLayout.refreshPending();
                if (onDismiss!=null) onDismiss.run();
                System.gc();
            }
        });
        list.handler.postDelayed(new Runnable() { @Override
        public void run() { init(); }}, 150);
    }
    public ColumnChat(final UpLayout upLayout, final Column column) {
        this(upLayout, column, null, null);
    }
    /**
     * The dismiss runnable saves the column first. When chatInputer.closeMore() returns true, the
     * dialog stays open, so a back press first closes the inputer's extra panel and only a later
     * one dismisses. Users without canManage keep the screen on while the chat is open.
     */
    private void init() {
        this.setDismissRunnable(new Runnable() { @Override
        public void run() {
            Column.save(upLayout.user, column);
            if (!chatInputer.closeMore()) dismiss();
        }});
        if (!upLayout.user.canManage) getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The command list is rebuilt on every menu tap, so the entries and their sign flags
        // reflect the column's current type, role and unread or pending counts.
        frame.titleLayout.setMenu(new Runnable() { @Override
        public void run() {
            final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
            commands.add(new Dropdown.Command(R.drawable.web_info, context.getString(R.string.column) + context.getString(R.string.detail), new Runnable() { @Override
            public void run() {
                Menu.hide(context);
                ColumnViewer.open(upLayout, column.id, new Runnable() { @Override
                public void run() {
                    if (!column.isFollowOk()) dismiss();
                }});
            }}));
            // The last constructor argument flags this entry when there are unread documents.
            // After the document list closes, the pending counts are reloaded off the UI thread
            // and refreshSign then posts the badge update back to the UI thread.
            commands.add(new Dropdown.Command(
                R.drawable.web_document,
                context.getString(R.string.column) + context.getString(R.string.document),
                new Runnable() { @Override
                public void run() {
                    new DocumentList(upLayout, column, 0, new Runnable() { @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                column.refreshPending();
                                refreshSign();
                            }
                        }.start();
                    }});
                }},
                column.current_document_unread>0
            ));
            // Record entries appear only for columns whose type is not fans. Within them, "all
            // records" shows an alert instead of the pager when the column's records are secret.
            if (!column.isTypeFans()) {
                commands.add(new Dropdown.Command(R.drawable.web_list_me, context.getString(R.string.myrecord), new Runnable() { @Override
                public void run() { RecordPagerByUserAndColumn.open(upLayout, column, 0); }}));
                commands.add(new Dropdown.Command(R.drawable.web_list_all, context.getString(R.string.allrecord), new Runnable() { @Override
                public void run() {
                    if (column.isRecordSecret()) {
                        Alert.alert(context, R.string.task_column_secret_task);
                    } else new RecordPagerByColumn(upLayout, column);
                }}));
            }
            // The coach entry is only for coaches or assistants and is flagged when follow
            // requests are pending. When the CoachMenu closes, the notice is redrawn and the
            // pending counts are reloaded in the background, followed by a badge refresh.
            if (column.isCoachOrAssistant()) {
                commands.add(new Dropdown.Command(R.drawable.web_coach, context.getString(R.string.coach), new Runnable() { @Override
                public void run() { new CoachMenu(upLayout, column, new Runnable() { @Override
                public void run() {
                    setNotice();
                    new Thread() {
                        @Override
                        public void run() {
                            column.refreshPending();
                            refreshSign();
                        }
                    }.start();
                }}); }}, column.current_follow_pending>0));
            }
            // The dropdown is offset by the title bar's height so that it opens below the title.
            new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
        }});
        
        // The notice header stays hidden until setNotice finds non-blank notice text; maxLines is
        // set to 100 so long notices are not cut to a single line.
        notice = new TextBorderLink(context, Color.TRANSPARENT, 0);
        notice.setBackgroundColor(Color.WHITE);
        notice.textView.setMaxLines(100);
        notice.setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
        notice.setVisibility(View.GONE);
        frame.header.setOrientation(LinearLayout.VERTICAL);
        frame.header.setBackgroundColor(Skin.BG);
        frame.header.addView(notice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frame.header.addView(new Line(context));
        
        // The anonymous ChatInputer sends every outgoing batch through onSend. It builds each new
        // message from chatContentGetter, so each one is addressed from the current user to this
        // column. It picks @-mentions from the column's members.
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
                ColumnMembers.select(upLayout, column, null, onUserItemReady, true);
            }
            @Override
            protected ArrayList<Function> getFunctions(final FileManager.OnFilesSelected onFilesSelected) {
                // Shared by the location, mp3 and mp4 functions: only the first returned item is
                // used, and its XML is prefixed with "map:" and encoded into the message. A null
                // prepared content shows a toast and nothing is sent.
                final Item.OnItemsReady onImageLinkReady = new Item.OnItemsReady() {
                    @Override
                    public void run(final ArrayList<Item> items) {
                        final Item item = items.get(0);
                        ChatContent chatContent = prepareContent();
                        if (chatContent == null) {
                            Alert.toast(upLayout.context, "Null content.");
                        } else {
                            chatContent.message = Encode.encode("map:"+item.toXML());
                            ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
                            contents.add(chatContent);
                            sendContents(contents);
                        }
                    }
                };
                
                final ArrayList<Function> functions = new ArrayList<Function>();
                
                // Image and file picks go back to ChatInputer through onFilesSelected rather than
                // through the item callbacks below.
                functions.add(new Function.FunctionImage(upLayout, onFilesSelected));
                // Same flow as onImageLinkReady but with the "link:" prefix, so links are told
                // apart from the map-style items when the message is decoded.
                functions.add(new Function.FunctionLink(upLayout, new Item.OnItemsReady() {
                    @Override
                    public void run(final ArrayList<Item> items) {
                        final Item item = items.get(0);
                        ChatContent chatContent = prepareContent();
                        if (chatContent == null) {
                            Alert.toast(upLayout.context, "Null content.");
                        } else {
                            chatContent.message = Encode.encode("link:"+item.toXML());
                            ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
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
                // -1 is the position this class passes whenever it wants the list scrolled to its
                // end; compare the scrollToEnd callback in getItemView.
                list.refreshListSlowly(-1);
            }
        };
        frame.footer.setOrientation(LinearLayout.VERTICAL);
        frame.footer.addView(new Line(context));
        frame.footer.setBackgroundColor(Color.WHITE);
        frame.footer.addView(chatInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The footer stays hidden until the delayed step below, so the inputer only appears once
        // the follow check is about to run.
        frame.footer.setVisibility(View.GONE);
        
        list.setDividerHeight(0);
        list.setCover(null);
        // The list starts invisible, and loadItems treats an invisible list as one that must be
        // scrolled to its end after a load.
        list.setVisibility(View.INVISIBLE);
        
        // Sets the menu badge from the column's current counts before any network load has been
        // done.
        refreshSign();
        
        // A second 150 ms delay. If checkFollow rejects the user, its alert dismisses the dialog
        // and onReady never runs, so neither the notice nor the first LOAD_REFRESH happens.
        list.handler.postDelayed(new Runnable() { @Override
        public void run() {
            frame.footer.setVisibility(View.VISIBLE);
            checkFollow(new Runnable() { @Override
            public void run() {
                setNotice();
                loadItems(CnListView.LOAD_REFRESH);
            }});
        }}, 150);
    }
    /**
     * Posts to the UI thread because the menu callbacks call it from background threads. The badge
     * shows when there are unread documents, or when the user is a coach or assistant with pending
     * follows. Example: 0 unread and 3 pending for a plain member gives no badge.
     */
    private void refreshSign() {
        ((Activity) context).runOnUiThread(new Runnable() { @Override
        public void run() {
            if (column.current_document_unread>0||((column.isCoachOrAssistant())&&(column.current_follow_pending>0))) {
                frame.titleLayout.menu.icon.setSign();
            } else {
                frame.titleLayout.menu.icon.clearSign();
            }
        }});
    }
    /**
     * Users with canManage skip the check entirely. For everyone else, a pending follow alerts and
     * dismisses. Being blacklisted or not following alerts, drops the cached column from the task
     * and column caches, refreshes the main view and dismisses. An accepted follow runs onReady on
     * the UI thread. checkDeleteOrBlackInMessage passes null, so in that case only the rejection
     * paths have any effect.
     */
    private void checkFollow(final Runnable onReady) {
        if (upLayout.user.canManage) {
            if (onReady!=null) onReady.run();
        } else {
            column.retrieveFollowStatus(upLayout, new Follow.OnFollowReady() {
                @Override
                public void run(final Follow follow) {
                    if (column.isFollowed()) {
                        if (column.isFollowPending()) {
                            Alert.alert(context, R.string.follow_pending, new Runnable() { @Override
                            public void run() {
                                dismiss();
                            }});
                        } else if (column.isFollowBlack()) {
                            Alert.alert(context, R.string.follow_black, new Runnable() { @Override
                            public void run() {
                                Column c = upLayout.user.columnCache.findById(column.id);
                                if (c!=null) {
                                    upLayout.user.taskCache.removeColumn(c);
                                    upLayout.user.columnCache.remove(c);
                                    upLayout.refreshMain();
                                }
                                dismiss();
                            }});
                        } else {
                            Column c = upLayout.user.columnCache.findById(column.id);
                            // The server reports the follow as accepted but the cached copy does
                            // not, so a sync is started to bring the local cache up to date.
                            if (c!=null&&!c.isFollowOk()) upLayout.sync();
                            if (onReady!=null) ((Activity) context).runOnUiThread(onReady);
                        }
                    } else {
                        Alert.alert(context, R.string.follow_not, new Runnable() { @Override
                        public void run() {
                            Column c = upLayout.user.columnCache.findById(column.id);
                            if (c!=null) {
                                upLayout.user.taskCache.removeColumn(c);
                                upLayout.user.columnCache.remove(c);
                                upLayout.refreshMain();
                            }
                            dismiss();
                        }});
                    }
                }
            });
        }
    }
    
    /**
     * Builds a blank outgoing message addressed from the current user (id, domain, sex) to this
     * column (id, domain, Column.SEX). ChatInputer, the media functions, the item views and the
     * coach actions all use it.
     */
    public final ChatContent.ChatContentGetter chatContentGetter = new ChatContent.ChatContentGetter() {
        @Override
        public ChatContent get() {
            ChatContent rtn = new ChatContent(upLayout.user);
            rtn.fromId = upLayout.user.id;
            rtn.fromDomain = upLayout.user.domain;
            rtn.fromSex = upLayout.user.profile.sex;
            rtn.toId = column.id;
            rtn.toDomain = column.domain;
            rtn.toSex = Column.SEX;
            return rtn;
        }
    };
    
    /**
     * Messages from forbidden users and null batches are dropped without notice. The first
     * callback appends each content returned by the server and scrolls to the end. The second
     * runnable then clears the input and pulls any newer messages from the server with
     * LOAD_PULLUP.
     */
    public final ChatContent.OnChatContentsReady onSend = new ChatContent.OnChatContentsReady() {
        @Override
        public void run(final ArrayList<ChatContent> contentsToSend) {
            if (upLayout.user.isForbidden()) return;
            if (contentsToSend == null) return;
            ChatContent.sendToColumn(upLayout.user, contentsToSend, new ChatContent.OnChatContentReady() {
                @Override
                public void run(final ChatContent rtnContent) {
                    try {
                        contents.add(rtnContent);
                        list.refreshList(-1);
                    } catch (Error e) { } catch (Exception e) { }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    chatInputer.clearInput();
                    loadItems(CnListView.LOAD_PULLUP);
                }
            });
        }
    };
    
    /**
     * A copy of contents is scanned on a worker thread so the UI thread can keep changing the real
     * list. The scan runs from newest to oldest and takes the text after the last '/' as a user
     * id. Example: ":columnuserblack:name/123" splits into "...name" and "123", giving id "123".
     * The first match for the current user re-runs checkFollow on the UI thread and ends the scan.
     */
    private void checkDeleteOrBlackInMessage() {
        final ArrayList<ChatContent> snapshot = new ArrayList<ChatContent>(contents);
        new Thread() { @Override
        public void run() {
            for (int i=snapshot.size()-1; i>=0; i--) {
                final ChatContent content = snapshot.get(i);
                if(content.message!=null&&(
                    content.message.startsWith(":columnuserdelete:")||
                    content.message.startsWith(":columnuserblack:"))
                ) {
                    final String[] tmp = content.message.split("/");
                    final String userid = tmp[tmp.length - 1].trim();
                    if(upLayout.user.id.equals(userid)) {
                        ((Activity) context).runOnUiThread(new Runnable() { @Override
                        public void run() { checkFollow(null); }});
                        return;
                    }
                }
            }
        }}.start();
    }
    
    /**
     * Reloads the list data and scrolls to the end; any Error or Exception from the list is
     * ignored here.
     */
    public void refresh() {
        try {
            list.refreshData(-1);
        } catch (Error e) { } catch (Exception e) { }
    }
    
    /**
     * The extra row is the blank item drawn after the last message.
     */
    @Override protected final int getItemCount() { return contents.size() + 1; }
    
    /**
     * A ChatItemView is created only when no recycled view is offered. Its callback reloads data
     * and scrolls to the end when scrollToEnd is true, and otherwise just redraws the list.
     */
    @Override
    protected final View getItemView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) convertView = new ChatItemView(upLayout, true, list.gifCache, chatContentGetter, onSend, new Utils.BooleanRunnable() { @Override public void run(final boolean scrollToEnd) {
            if (scrollToEnd) {
                list.refreshData(-1);
            } else {
                list.refreshList();
            }
        }});
        final ChatItemView itemView = (ChatItemView) convertView;
        // The position equal to contents.size() is the trailing blank row; every other row is
        // bound to the message at the same index.
        if (position==contents.size()) {
            itemView.setAsBlank(true);
        } else {
            itemView.setAsBlank(false);
            final ChatContent content = contents.get(position);
            if (content != null) {
                final String message = content.getMeaningMessage();
                final Runnable onLongPress;
                // Coaches, assistants and a message's own author get a long-press menu with copy
                // (only when the message has text) and delete. Other users get only copy, and no
                // long-press action at all when getMeaningMessage returns null.
                if (column.isCoachOrAssistant() || upLayout.user.id.equals(content.fromId)) {
                    onLongPress = new Runnable() { @Override
                    public void run() {
                        final MenuList menu = new MenuList(context);
                        if (message != null) menu.addLine(R.string.copy, new Runnable() {
                            @Override
                            public void run() {
                                Menu.hide(context);
                                Utils.copyText(context, message);
                            }
                        });
                        menu.addLine(R.string.session_column_deletemessage, new Runnable() {
                            @Override
                            public void run() {
                                Menu.hide(context);
                                Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
                                    @Override
                                    public void run() {
                                        // The request host is built by replacing "domain" in the
                                        // template with column.domain, then adding the user's URL
                                        // arguments, the column id and the message's share id. On
                                        // success, the message is removed locally and the list is
                                        // redrawn without scrolling.
                                        String url = "http://domain.noza.cn/share/remove.php".replace("domain", column.domain);
                                        url += "?" + upLayout.user.getUrlArgu();
                                        url += "&column=" + column.id;
                                        url += "&share_id=" + content.id;
                                        Progress.show(context, context.getString(R.string.waiting));
                                        Network.exec(upLayout.user, url, new Runnable() {
                                            @Override
                                            public void run() {
                                                contents.remove(content);
                                                list.refreshList();
                                            }
                                        });
                                    }
                                }, null);
                            }
                        });
                        // Remove and blacklist are offered only to coaches or assistants, and only
                        // on other people's messages. Each first changes the follow on the server
                        // and then posts a system message into the chat.
                        if (column.isCoachOrAssistant() && !upLayout.user.id.equals(content.fromId)) {
                            menu.addLine(R.string.session_column_deleteuser, new Runnable() {
                                @Override
                                public void run() {
                                    Menu.hide(context);
                                    UserItem.retrieve(upLayout.user, content.fromId, new UserItem.OnUserItemReady() {
                                        @Override
                                        public void run(final UserItem userItem) {
                                            column.removeFollow(upLayout, userItem.id, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Format ":columnuserdelete:<display name>/<user
                                                    // id>". When the affected user's chat loads this
                                                    // message, checkDeleteOrBlackInMessage reads the id
                                                    // after the last '/' and re-checks that user's
                                                    // follow.
                                                    String message = ":columnuserdelete:";
                                                    message += userItem.profile.getUserName(context);
                                                    message += "/" + userItem.id;
                                                    final ChatContent content = chatContentGetter.get();
                                                    content.message = message;
                                                    final ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
                                                    contents.add(content);
                                                    onSend.run(contents);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            menu.addLine(R.string.session_column_blackuser, new Runnable() {
                                @Override
                                public void run() {
                                    Menu.hide(context);
                                    UserItem.retrieve(upLayout.user, content.fromId, new UserItem.OnUserItemReady() {
                                        @Override
                                        public void run(final UserItem userItem) {
                                            column.denyFollow(upLayout, userItem.id, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Same format with the blacklist prefix;
                                                    // checkDeleteOrBlackInMessage recognises both
                                                    // prefixes.
                                                    String message = ":columnuserblack:";
                                                    message += userItem.profile.getUserName(context);
                                                    message += "/" + userItem.id;
                                                    final ChatContent content = chatContentGetter.get();
                                                    content.message = message;
                                                    final ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
                                                    contents.add(content);
                                                    onSend.run(contents);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                        Menu.show(menu);
                    }};
                } else {
                    if (message != null) {
                        onLongPress = new Runnable() { @Override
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
                        }};
                    } else {
                        onLongPress = null;
                    }
                }
                // Tapping a user in the row inserts them as an @-mention in the input. The
                // scrolling state is passed along with the row's content, the coach flag and the
                // long-press action.
                itemView.set(content, column.isCoachOrAssistant(), new UserItem.OnUserItemReady() {
                    @Override
                    public void run(final UserItem userItem) {
                        chatInputer.insertAtUsers(userItem);
                    }
                }, onLongPress, list.isScrolling());
                // For rows the user may manage, a TouchListener with a no-op tap, an empty motion
                // handler and transparent colours for both background states is attached to the
                // row view.
                if (column.isCoachOrAssistant() || upLayout.user.id.equals(content.fromId)) {
                    itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() { @Override public void run() {}}, new Utils.OnMotionEvent() {
                        @Override
                        public void run(final MotionEvent event) {
                            
                        }
                    }).setBg(Color.TRANSPARENT, Color.TRANSPARENT));
                }
            }
        }
        return convertView;
    }
    
    /**
     * LOAD_PULLDOWN sends the oldest held id as lastid, and LOAD_PULLUP sends the newest held id
     * as firstid. With an empty list, neither parameter is added. Only LOAD_REFRESH shows the
     * title progress indicator.
     */
    @Override
    protected final void loadItems(final int loadMode) {
        String url = "http://domain.noza.cn/share/get.php".replace("domain", column.domain);
        url += "?" + upLayout.user.getUrlArgu();
        url += "&column=" + column.id;
        if (loadMode == CnListView.LOAD_PULLDOWN&&contents.size()>0) url += "&lastid=" + contents.get(0).id;
        if (loadMode == CnListView.LOAD_PULLUP&&contents.size()>0) url += "&firstid=" + contents.get(contents.size() - 1).id;
        if (loadMode == CnListView.LOAD_REFRESH) {
            frame.titleLayout.progress.setVisibility(View.VISIBLE);
        }
        Network.getLines(upLayout.user, url, new Utils.StringRunnable(){ @Override
        public void run(final String error) {
            list.showError(error);
            if (onStart!=null) { onStart.run(); onStart = null; }
        }}, new Utils.StringListRunnable() { @Override
        public void run(final ArrayList<String> lines) {
            try {
                // Replaces everything held, dropping lines whose parsed id is null. The current
                // scroll position is kept only when the list is visible, not at its bottom and the
                // keyboard is hidden; in every other case the list scrolls to the end.
                if (loadMode == CnListView.LOAD_REFRESH) {
                    contents.clear();
                    for (int i=0; i<lines.size(); i++) {
                        final ChatContent content = new ChatContent(upLayout.user).parse(lines.get(i));
                        if (content.id!=null) contents.add(content);
                    }
                    list.setFooterLastUpdate();
                    if(list.getVisibility()==View.VISIBLE&&!list.isInBottom()&&isKeyboardHidden) {
                        list.refreshList();
                    } else {
                        list.refreshList(-1);
                    }
                } else if (loadMode == CnListView.LOAD_PULLDOWN) {
                    int index = 0;
                    for (int i=0; i<lines.size(); i++) {
                        final ChatContent content = new ChatContent(upLayout.user).parse(lines.get(i));
                        if (content.id!=null) {
                            contents.add(index, content);
                            index++;
                        }
                    }
                    list.setHeaderLastUpdate();
                    list.setVisibility(View.INVISIBLE);
                    list.refreshList(index);
                } else if (loadMode == CnListView.LOAD_PULLUP) {
                    for (int i=0; i<lines.size(); i++) {
                        final ChatContent content = new ChatContent(upLayout.user).parse(lines.get(i));
                        if (content.id!=null) contents.add(content);
                    }
                    list.setFooterLastUpdate();
                    if(list.getVisibility()==View.VISIBLE&&!list.isInBottom()&&isKeyboardHidden) {
                        list.refreshList();
                    } else {
                        list.refreshList(-1);
                    }
                }
                frame.titleLayout.progress.setVisibility(View.GONE);
                // onStart is cleared before it runs, so a load started from inside the hook cannot
                // run it a second time.
                if (onStart!=null) { final Runnable r = onStart; onStart = null; r.run(); }
                // Runs after every successful load, so a removal or blacklist notice that arrives
                // in any mode is seen.
                checkDeleteOrBlackInMessage();
            } catch (Error e) { onLinesFailed(e); } catch (Exception e) { onLinesFailed(e); }
        }});
    }
    
    /**
     * Handles a failure while parsing or drawing: hides the spinner, shows the error text in the
     * list and runs onStart once in the same way as the success path.
     */
    private void onLinesFailed(final Throwable e) {
        frame.titleLayout.progress.setVisibility(View.GONE);
        list.showError(e.toString());
        final Runnable r = onStart;
        onStart = null;
        if (r!=null) r.run();
    }
    
    /**
     * Starts true and is updated only in onConfigurationChanged; loadItems reads it to decide
     * whether to keep the scroll position.
     */
    private boolean isKeyboardHidden = true;
    
    /**
     * When the configuration reports the keyboard as not hidden, the list jumps to the end so the
     * newest messages stay above the input.
     */
    @Override public void onConfigurationChanged(final Configuration newConfig) {
        isKeyboardHidden = newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES;
        if (!isKeyboardHidden) list.refreshList(-1);
    }
    
    /**
     * Compares by column id; open and refreshOrSign use it to decide whether the open chat is the
     * target of a URL.
     */
    private boolean isTa(final String id) { return column.id.equals(id); }
    
    /**
     * Runs on the UI thread. Null or blank notice text hides the header. The icon is notice_icon
     * when set, otherwise the photo of the user returned by column.getUserId(). The header opens
     * notice_url only when that URL is non-blank; otherwise its touch listener is cleared, so a
     * URL from an earlier notice is not kept.
     */
    private void setNotice() {
        ((Activity) context).runOnUiThread(new Runnable() { @Override
        public void run() {
            if (column.notice_text == null || column.notice_text.trim().length() == 0) {
                notice.setVisibility(View.GONE);
            } else {
                notice.textView.setEmojiText(column.notice_text);
                if (column.notice_icon == null || column.notice_icon.trim().length() == 0) {
                    UserItem.retrieve(upLayout.user, column.getUserId(), new UserItem.OnUserItemReady() {
                        @Override
                        public void run(final UserItem userItem) {
                            Cacher.setRectIcon(upLayout.user, notice.iconView, userItem.profile.photo);
                        }
                    });
                } else {
                    Cacher.setRectIcon(upLayout.user, notice.iconView, column.notice_icon);
                }
                if (column.notice_url != null && column.notice_url.trim().length() != 0) {
                    notice.setOnTouchListener(new TouchListener(notice, new Runnable() { @Override
                    public void run() {
                        Url.open(upLayout, column.notice_url);
                    }}, null).setBg(Color.WHITE, Skin.BG_PRESSED));
                } else {
                    notice.setOnTouchListener(null);
                }
                notice.setVisibility(View.VISIBLE);
            }
        }});
    }
    
}
