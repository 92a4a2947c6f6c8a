/*
 * Abstract base for a user-owned document. Subclasses fill the shared metadata fields and supply
 * URLs, text and server calls through the abstract methods. The class turns the moderation state
 * into a status icon and hint text. It fetches per-item choice and action counts on background
 * threads and keeps them in maps, each guarded by its own lock and a generation counter, so
 * results from an older fetch are dropped once a newer fetch starts. It also builds the share
 * menu, which sends a link to a friend or column chat or out to WeChat or SMS. mix must be set
 * before retrieveChoices or retrieveActions runs, since both read its items.
 */
package torsalor.up.doc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnChat;
import torsalor.noza.column.ColumnSelectorFollowed;
import torsalor.noza.wxapi.WXEntryActivity;
import torsalor.up.mix.Item;
import torsalor.up.mix.ItemLink;
import torsalor.up.mix.Mix;
import torsalor.up.mix.choice.ChoiceData;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.sns.Friend;
import torsalor.up.sns.FriendList;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.chat.ChatContent;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.MenuList;

/**
 * Every getter below is final, so subclasses can set the protected fields directly but cannot
 * change how they are read.
 */
public abstract class Doc {
    public final User user;

    public Doc(User user) {
        this.user = user;
    }

    protected String id = null;

    public final String getId() {
        return id;
    }

    protected String userId = null;

    public final String getUserId() {
        return userId;
    }

    protected int userSex = 2;

    public final int getUserSex() {
        return userSex;
    }

    protected String userDomain = null;

    public final String getUserDomain() {
        return userDomain;
    }

    protected String createDate = null;

    public final String getCreateDate() {
        return createDate;
    }

    protected boolean isPrivate = false;

    public final boolean isPrivate() {
        return isPrivate;
    }

    protected Mix mix = null;

    public final Mix getMix() {
        return mix;
    }

    protected int priority = 0;

    public final int getPriority() {
        return priority;
    }

    /**
     * Checks run in a fixed order and the first match wins. A private document shows the private
     * sign even when pending or denied. A recommendation sign appears only for an approved or
     * unknown state with priority above 0. -1 means no sign.
     */
    public final int getSign() {
        return isPrivate() ? R.drawable.sign_status_private :
                (disabled == DISABLE_PENDING ? R.drawable.sign_status_pending :
                        (disabled == DISABLE_DENYED ? R.drawable.sign_status_deny :
                                (priority > 0 ? R.drawable.sign_recommendation : -1)));
    }

    /**
     * Moderation states held in disabled. A new document starts as approved (0).
     */
    public static final int DISABLE_APPROVED = 0;
    public static final int DISABLE_PENDING = 1;
    public static final int DISABLE_DENYED = -1;

    /**
     * Public and mutable, so any code can change the state that getSign, getHint and share read.
     */
    public int disabled = DISABLE_APPROVED;
    protected String denyReason = null;

    /**
     * Returns null for approved documents. The text is HTML-style markup. The deny reason is
     * wrapped in &lt; &gt; entities so its brackets show as text, and it is left out when blank or
     * whitespace only.
     */
    public String getHint() {
        String hint = null;
        if (disabled == DISABLE_PENDING) {
            hint = "<B>" + user.context.getString(R.string.pending) + "</B>";
        } else if (disabled == DISABLE_DENYED) {
            // For example, a denyReason of "spam" yields the bold denied label followed by "
            // &lt;spam&gt;".
            hint = "<B>" + user.context.getString(R.string.denyed) + "</B>";
            if (denyReason != null && denyReason.trim().length() > 0) {
                hint += " &lt;" + denyReason + "&gt;";
            }
        }
        return hint;
    }

    /* Mix, Labels, Vote Users */

    public static abstract class OnDocReady {
        /**
         * Callback for one document, used by asynchronous loaders that hand back a single Doc.
         */
        public abstract void run(Doc doc);
    }

    /**
     * Callback for a list of documents, as used by retrieveRecommends.
     */
    public static abstract class OnDocsReady {
        public abstract void run(ArrayList<Doc> docs);
    }

    public abstract void retrieveRecommends(OnDocsReady onDocsReady);

    public abstract void loadMix(Runnable onReady);

    public abstract String getTitleOrSummary();

    public abstract String getSummary();

    public abstract String getCommentsLoadUrl();

    public abstract void retrieveLabels(Utils.StringListRunnable onReady);

    public abstract void addLabel(String labelName, Utils.StringListRunnable onReady);

    public abstract void removeLabel(String labelId, Utils.StringListRunnable onReady);

    public abstract void retrieveVoteUserIds(Utils.StringListRunnable onReady);

    public abstract void remove(ArrayList<Doc> docs, Runnable onReady);

    public abstract void setPriority(Runnable onReady);

    public abstract void approve(Runnable onReady);

    public abstract void deny(Runnable onReady);

    public abstract boolean canManage();

    /* Comments */

    public abstract ArrayList<Comment> parseCommentLines(ArrayList<String> commentLines);

    public abstract void submitComment(Comment comment, String prevId, Runnable onReady);

    public abstract void removeComment(Comment comment, Runnable onReady);

    /* Choices & Actions */

    protected final HashMap<String, ChoiceData> choiceMap = new HashMap<String, ChoiceData>();
    /**
     * Raised under choiceMap's lock at each retrieveChoices start. Worker threads compare their
     * captured value with it and store results only while it still matches.
     */
    private int choiceGeneration = 0;
    /**
     * Item id mapped to the chosen index as a string. Replaced whole by retrieveMyChoices and
     * added to locally by addMyChoice.
     */
    protected HashMap<String, String> myChoices = new HashMap<String, String>();

    protected final void retrieveMyChoices(String url, final Runnable onReady) {
        // The first callback does nothing. onReady is run only from the second callback, so it is
        // not called when that path is not taken.
        Network.getResult(user, url, new Utils.StringRunnable() {
            @Override
            public void run(String line) {
            }
        }, new Utils.StringRunnable() {
            @Override
            public void run(String line) {
                // The arguments give ';' as the separator between entries and '=' as the separator
                // between key and value.
                myChoices = Utils.string2map(line, ";", "=", false);
                // A null parse result becomes an empty map, so getMyChoice can always call
                // containsKey.
                if (myChoices == null) myChoices = new HashMap<String, String>();
                if (onReady != null) onReady.run();
            }
        });
    }

    /**
     * Looks up the item's own id first, then a "null_item" entry, and returns -1 when neither is
     * present. For example, with {"null_item"="2"} and an unlisted item, it returns 2. -1 is also
     * the default handed to Utils.getInt.
     */
    public final int getMyChoice(ItemSingleChoice itemSingleChoice) {
        if (itemSingleChoice == null) return -1;
        if (myChoices.containsKey(itemSingleChoice.getId())) {
            return Utils.getInt(myChoices.get(itemSingleChoice.getId()), -1);
        } else if (myChoices.containsKey("null_item")) {
            return Utils.getInt(myChoices.get("null_item"), -1);
        } else {
            return -1;
        }
    }

    /**
     * Updates only the local map, so getMyChoice shows a new pick at once without a refetch. A
     * null item id is stored under the key null.
     */
    public final void addMyChoice(ItemSingleChoice itemSingleChoice, int choice) {
        myChoices.put(itemSingleChoice.getId(), String.valueOf(choice));
    }

    public abstract boolean isChoicesClearable();

    public abstract void retrieveMyChoices(Runnable onReady);

    protected final void retrieveChoices(final String url, final Runnable onReady) {
        ArrayList<Item> singleChoiceItems = mix.getItems("singlechoice");
        // With no single-choice items it returns early and onReady is never called, so callers
        // must not wait on it in that case.
        if (singleChoiceItems == null || singleChoiceItems.size() == 0) return;
        final int generation;
        // Clearing and bumping the generation together means readers see an empty map until fresh
        // results arrive. Any thread still running from an earlier call can no longer write.
        synchronized (choiceMap) {
            choiceMap.clear();
            generation = ++choiceGeneration;
        }
        final Context context = user.context;
        final ArrayList<Item> items = singleChoiceItems;
        // Items are fetched one after another on this thread, each with its own blocking request.
        new Thread() {
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    // A failure on one item is swallowed and the loop moves on to the next item.
                    try {
                        ItemSingleChoice item = (ItemSingleChoice) items.get(i);
                        // A null id is mapped to "", the same key that getChoiceData looks up.
                        String id = item.getId() == null ? "" : item.getId();
                        String choiceUrl = url + "&mixitem=" + id;
                        String line = Network.getContent(context, choiceUrl);
                        if (line != null) {
                            ChoiceData data = new ChoiceData(line);
                            // Results with a total of 0 are not stored, so getChoiceData returns
                            // null for such items.
                            if (data.total > 0) {
                                synchronized (choiceMap) {
                                    if (generation == choiceGeneration) choiceMap.put(id, data);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Posted to the UI thread, which requires user.context to be an Activity. It still
                // runs when this fetch has been superseded.
                if (onReady != null) ((Activity) context).runOnUiThread(onReady);
            }
        }.start();
    }

    /**
     * Returns null until the item's counts arrive, or when its total was 0.
     */
    public final ChoiceData getChoiceData(ItemSingleChoice item) {
        String id = item.getId() == null ? "" : item.getId();
        synchronized (choiceMap) {
            return choiceMap.get(id);
        }
    }

    public abstract boolean hasChoices();

    public abstract void retrieveChoices(Runnable onReady);

    public abstract void submitChoice(ItemSingleChoice item, int choice, String action, boolean allowCancel, Runnable onReady);

    public abstract void clearChoices(Runnable onReady);

    /**
     * Action counterparts of choiceMap, choiceGeneration and myChoices, used for alarm and button
     * items.
     */
    private final HashMap<String, ChoiceData> actionMap = new HashMap<String, ChoiceData>();
    private int actionGeneration = 0;
    private HashMap<String, String> myActions = new HashMap<String, String>();

    protected final void retrieveMyActions(String url, final Runnable onReady) {
        Network.getResult(user, url, new Utils.StringRunnable() {
            @Override
            public void run(String line) {
            }
        }, new Utils.StringRunnable() {
            @Override
            public void run(String line) {
                myActions = Utils.string2map(line, ";", "=", false);
                if (myActions == null) myActions = new HashMap<String, String>();
                if (onReady != null) onReady.run();
            }
        });
    }

    /**
     * Uses the same lookup order as getMyChoice: the item id, then "null_item", then -1.
     */
    public final int getMyAction(Item item) {
        if (item == null) return -1;
        if (myActions.containsKey(item.getId())) {
            return Utils.getInt(myActions.get(item.getId()), -1);
        } else if (myActions.containsKey("null_item")) {
            return Utils.getInt(myActions.get("null_item"), -1);
        } else {
            return -1;
        }
    }

    public final void addMyAction(Item item, int action) {
        myActions.put(item.getId(), String.valueOf(action));
    }

    /**
     * Collects alarm items first and then button items into one list, then fetches counts per item
     * exactly as retrieveChoices does.
     */
    protected final void retrieveActions(final String url, final Runnable onReady) {
        ArrayList<Item> alarmItems = mix.getItems("alarm");
        ArrayList<Item> buttonItems = mix.getItems("buttons");
        final ArrayList<Item> items = new ArrayList<Item>();
        if (alarmItems.size() > 0) {
            for (int i = 0; i < alarmItems.size(); i++) {
                items.add(alarmItems.get(i));
            }
        }
        if (buttonItems.size() > 0) {
            for (int i = 0; i < buttonItems.size(); i++) {
                items.add(buttonItems.get(i));
            }
        }
        // Returns without calling onReady when neither kind of item exists.
        if (items.size() == 0) return;
        final int generation;
        synchronized (actionMap) {
            actionMap.clear();
            generation = ++actionGeneration;
        }
        final Context context = user.context;
        new Thread() {
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    try {
                        Item item = items.get(i);
                        String id = item.getId() == null ? "" : item.getId();
                        String actionUrl = url + "&mixitem=" + id;
                        String line = Network.getContent(context, actionUrl);
                        if (line != null) {
                            ChoiceData data = new ChoiceData(line);
                            if (data.total > 0) {
                                synchronized (actionMap) {
                                    if (generation == actionGeneration) actionMap.put(id, data);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                if (onReady != null) ((Activity) context).runOnUiThread(onReady);
            }
        }.start();
    }

    public final ChoiceData getActionData(Item item) {
        synchronized (actionMap) {
            // A null id is read as "" to match the key written by the worker thread.
            return actionMap.get(item.getId() == null ? "" : item.getId());
        }
    }

    /* Share */

    public abstract String getFavoriteIcon();

    public abstract String getAppUrl();

    public abstract String getWebUrl();

    public abstract Bitmap getShareIcon();

    public abstract boolean isCached();

    /**
     * Pending or denied documents get an alert and no menu. Otherwise the friend and column
     * entries are always added, and the WeChat and SMS entries only when allowOutShare is true.
     */
    public final void share(final UpLayout upLayout, final boolean allowOutShare) {
        if (disabled == DISABLE_PENDING) {
            Alert.alert(user.context, user.context.getString(R.string.share_pending));
            return;
        } else if (disabled == DISABLE_DENYED) {
            Alert.alert(user.context, user.context.getString(R.string.share_denyed));
            return;
        }
        // Taken once and reused by every menu entry.
        final Bitmap thumb = getShareIcon();
        MenuList menuList = new MenuList(user.context);
        menuList.addLine(R.drawable.icon_user, R.string.friend, new Runnable() {
            @Override
            public void run() {
                Menu.hide(user.context);
                FriendList.open(upLayout, new Friend.OnFriendsSelected() {
                    @Override
                    public void run(ArrayList<Friend> checkedFriends) {
                        // Only the first selected friend gets the link.
                        if (checkedFriends == null || checkedFriends.size() == 0) return;
                        Friend friend = checkedFriends.get(0);
                        if (friend == null) return;
                        // A timestamped name under the user's cache folder keeps shares from
                        // overwriting each other. The saved file becomes the link's icon.
                        final String imagePath = Utils.getCacheDir(upLayout.user.id) + "/share_" + System.currentTimeMillis() + ".png";
                        ImageViewer.saveBitmap(thumb, imagePath);
                        // The runnable runs once the chat is ready. It then reads the static
                        // Chat.dialog to fill and send the message.
                        Chat.chat(upLayout, friend.id, new Runnable() {
                            @Override
                            public void run() {
                                ItemLink link = new ItemLink(upLayout.user);
                                link.icon = imagePath;
                                link.link = getAppUrl();
                                link.text = getTitleOrSummary();
                                ChatContent chatContent = Chat.dialog.chatContentGetter.get();
                                if (chatContent == null) {
                                    Alert.toast(upLayout.context, "Null content.");
                                } else {
                                    // The link is sent as "link:" plus its XML form, passed
                                    // through Encode.encode.
                                    chatContent.message = Encode.encode("link:" + link.toXML());
                                    ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
                                    contents.add(chatContent);
                                    Chat.dialog.onSend.run(contents);
                                }
                            }
                        });
                    }
                });
            }
        });
        menuList.addLine(R.drawable.icon_column, R.string.column, new Runnable() {
            @Override
            public void run() {
                Menu.hide(user.context);
                // Same flow as the friend entry, but it sends into a chosen followed column
                // through ColumnChat.
                new ColumnSelectorFollowed(upLayout, user.context.getString(R.string.choosecolumn), new Column.OnColumnReady() {
                    @Override
                    public void run(Column column) {
                        final String imagePath = Utils.getCacheDir(upLayout.user.id) + "/share_" + System.currentTimeMillis() + ".png";
                        ImageViewer.saveBitmap(thumb, imagePath);
                        new ColumnChat(upLayout, column, new Runnable() {
                            @Override
                            public void run() {
                                ItemLink link = new ItemLink(upLayout.user);
                                link.icon = imagePath;
                                link.link = getAppUrl();
                                link.text = getTitleOrSummary();
                                ChatContent chatContent = ColumnChat.dialog.chatContentGetter.get();
                                if (chatContent == null) {
                                    Alert.toast(upLayout.context, "Null content.");
                                } else {
                                    chatContent.message = Encode.encode("link:" + link.toXML());
                                    ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
                                    contents.add(chatContent);
                                    ColumnChat.dialog.onSend.run(contents);
                                }
                            }
                        }, null);
                    }
                });
            }
        });
        if (allowOutShare) {
            // The boolean passed to sendWebpage is true for the timeline entry and false for the
            // session entry below.
            menuList.addLine(R.drawable.share_wx_timeline, R.string.share_wechat_timeline, new Runnable() {
                @Override
                public void run() {
                    Menu.hide(user.context);
                    WXEntryActivity.sendWebpage(user.context, true, getWebUrl(), thumb, getTitleOrSummary(), getSummary());
                }
            });
            menuList.addLine(R.drawable.share_wx_session, R.string.share_wechat_session, new Runnable() {
                @Override
                public void run() {
                    Menu.hide(user.context);
                    WXEntryActivity.sendWebpage(user.context, false, getWebUrl(), thumb, getTitleOrSummary(), getSummary());
                }
            });
            menuList.addLine(R.drawable.share_sms, R.string.share_sms, new Runnable() {
                @Override
                public void run() {
                    Menu.hide(user.context);
                    String title = getTitleOrSummary();
                    String summary = getSummary();
                    String bodyText = getWebUrl();
                    try {
                        Intent it = new Intent(Intent.ACTION_SENDTO);
                        it.setData(Uri.parse("smsto:"));
                        // NEW_TASK lets startActivity work when user.context is not an Activity.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // For example, a title "Trip" and summary "Notes" give "<Trip> Notes" then
                        // a newline and the web URL.
                        String smsbody = "<" + title + "> " + summary + "\n" + bodyText;
                        it.putExtra("sms_body", smsbody);
                        user.context.startActivity(it);
                    } catch (Exception ex) {
                        Alert.toast(user.context, ex.getLocalizedMessage());
                    }
                    // Recorded after the try block, so the event is logged even when the launch
                    // failed.
                    MobclickAgent.onEvent(user.context, "share_sms");
                }
            });
        }
        Menu.show(menuList);
    }
}
