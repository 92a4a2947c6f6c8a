/*
 * Builds the management dialog for one column, a vertical list of rows whose Runnables open other
 * screens or start column operations. Which rows appear is fixed at construction: phases, tasks,
 * group messages and records only when the column is not of the fans type; notice cancelling only
 * when a notice exists; stop-join, assistants and disabling only for the coach. The members and
 * stopJoin rows are kept as fields so refresh() can redraw their pending badge and label after
 * member management or the stop-join toggle finishes. The pull-and-join row goes through a friend
 * or company-user picker into pullAndJoin, which posts the chosen users and then opens the member
 * list. Dismissing the dialog runs the caller's onRefresh.
 */
package torsalor.noza.column;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.content.ContentPushHistory;
import torsalor.noza.column.content.DocumentList;
import torsalor.noza.column.content.RecordPagerByColumn;
import torsalor.noza.column.content.RecordPagerByUserAndColumn;
import torsalor.noza.column.content.TaskList;
import torsalor.noza.column.phase.PhaseList;
import torsalor.up.sns.Friend;
import torsalor.up.sns.FriendList;
import torsalor.up.sns.UserList;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CartoonView;
import torsalor.up.util.layout.LayoutList;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;

/**
 * Every row is added in the constructor, so a column whose type or notice changes while the dialog
 * is open keeps its original set of rows; only the two field rows are updated later.
 */
public class CoachMenu extends UpDialog {
    /**
     * Read by every row callback and by refresh(); the same instance is passed to the child
     * screens, so changes they make (pending count, stop-join flag) are visible here.
     */
    private final Column column;
    /**
     * Member-management row; refresh() puts a red numbered badge on it while follow requests are
     * pending.
     */
    private final LayoutList.LayoutListLine members;
    /**
     * Stop-join toggle row; it is created with an empty label because refresh() sets its text and
     * colour from the column's current state.
     */
    private final LayoutList.LayoutListLine stopJoin;

    public CoachMenu(final UpLayout upLayout, final Column column, final Runnable onRefresh) {
        super(upLayout, true);
        this.column = column;

        members = new LayoutList.LayoutListLine(context, null, context.getString(R.string.manage_members), R.drawable.next, new Runnable() {
            @Override
            public void run() {
                // Opens straight into the pending list when requests are waiting
                // (current_follow_pending of 3 gives MODE_PENDING, 0 gives MODE_OK). When that
                // screen closes, the pending count is reloaded on a new thread and refresh() then
                // posts the badge update back to the UI thread.
                ColumnMembers.open(upLayout, column, null, column.current_follow_pending > 0 ? ColumnMembers.MODE_PENDING : ColumnMembers.MODE_OK, new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                column.refreshPending();
                                refresh();
                            }
                        }.start();
                    }
                });
            }
        });

        stopJoin = new LayoutList.LayoutListLine(context, null, "", R.drawable.next, new Runnable() {
            @Override
            public void run() {
                // After the toggle completes, refresh() swaps the row's label and colour to match
                // the new state.
                column.toggleStopJoin(upLayout, new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        });

        frame.title.setText(column.name);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        // One scaled gap height is reused for every spacer, so the row groups stay evenly
        // separated on any screen density.
        final int blank = UpLayout.scale(20);
        frame.content.addView(new Blank(context, blank));
        frame.content.addView(new Line(context));
        frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.view_detail), R.drawable.next, new Runnable() {
            @Override
            public void run() {
                ColumnViewer.open(upLayout, column.id, null);
            }
        }));
        // Phases and tasks are hidden for fans-type columns; the same test gates the messaging and
        // record rows further down.
        if (!column.isTypeFans()) {
            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.phase), R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    new PhaseList(upLayout, null, column);
                }
            }));
            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.view_task), R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    new TaskList(upLayout, column, 0);
                }
            }));
        }
        frame.content.addView(new Line(context));
        frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.view_document), R.drawable.next, new Runnable() {
            @Override
            public void run() {
                new DocumentList(upLayout, column, 0, null);
            }
        }));
        frame.content.addView(new Line(context));
        frame.content.addView(new Blank(context, blank));
        if (!column.isTypeFans()) {
            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.send_message_to_column), R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    // Multiple selection of members is followed by a prompt for text and images;
                    // the message is then sent only to the selected follows.
                    ColumnMembers.select(upLayout, column, null, new Follow.OnFollowsReady() {
                        @Override
                        public boolean isMultipleSelection() {
                            return true;
                        }

                        @Override
                        public void run(final ArrayList<Follow> follows) {
                            new PromptImagesAndEmoji(upLayout, context.getString(R.string.hint_content),
                                    true, false, true, false, new PromptImagesAndEmoji.OnImagesAndEmojiReady() {
                                @Override
                                public void run(ArrayList<String> images, String text) {
                                    column.sendToGroup(upLayout, follows, images, text);
                                }
                            });
                        }
                    }, true);
                }
            }));
        }
        frame.content.addView(new Line(context));
        frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.column_editnotice), R.drawable.next, new Runnable() {
            @Override
            public void run() {
                // A null callback is passed, so nothing here is refreshed after the notice is
                // edited.
                column.setNotice(upLayout, null);
            }
        }));
        // The cancel row appears only when the notice has non-whitespace text, so a notice
        // consisting only of spaces counts as absent.
        if (column.notice_text != null && column.notice_text.trim().length() > 0) {
            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.column_cancelnotice), R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    column.clearNotice(upLayout, null);
                }
            }));
        }
        frame.content.addView(new Line(context));
        frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.view_pushhistory), R.drawable.next, new Runnable() {
            @Override
            public void run() {
                new ContentPushHistory(upLayout, column);
            }
        }));
        if (!column.isTypeFans()) {
            frame.content.addView(new Line(context));
            frame.content.addView(new Blank(context, blank));

            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.managerview_record_all), R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    new RecordPagerByColumn(upLayout, column);
                }
            }));
            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.managerview_record_byuser),
                    R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    // Single selection here: the callback gets one UserItem, and that user's
                    // records for this column are shown.
                    ColumnMembers.select(upLayout, column, null, new UserItem.OnUserItemReady() {
                        @Override
                        public void run(UserItem userItem) {
                            new RecordPagerByUserAndColumn(upLayout, column, userItem, 0);
                        }
                    }, false);
                }
            }));

            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.exporeallrecords),
                    R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    // Passing null instead of a user id is what separates this export from the
                    // per-user export below, which passes the selected user's id.
                    column.exportRecords(upLayout, null);
                }
            }));

            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.exporeuserrecords),
                    R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    ColumnMembers.select(upLayout, column, null, new UserItem.OnUserItemReady() {
                        @Override
                        public void run(UserItem userItem) {
                            column.exportRecords(upLayout, userItem.id);
                        }
                    }, false);
                }
            }));

        }

        frame.content.addView(new Line(context));
        frame.content.addView(new Blank(context, blank));

        frame.content.addView(new Line(context));
        frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.pullandjoin), R.drawable.next, new Runnable() {
            @Override
            public void run() {
                // With no company, or a blank one, the friend picker opens directly; otherwise a
                // small menu offers friends or company users, and each choice hides the menu
                // before opening its picker.
                if (column.company == null || column.company.trim().length() <= 0) {
                    pullFriend();
                } else {
                    MenuList menu = new MenuList(context);
                    menu.addLine(R.string.friend, new Runnable() {
                        @Override
                        public void run() {
                            Menu.hide(context);
                            pullFriend();
                        }
                    });
                    menu.addLine(R.string.companyuser, new Runnable() {
                        @Override
                        public void run() {
                            Menu.hide(context);
                            pullCompanyUser();
                        }
                    });
                    Menu.show(menu);
                }
            }
        }));
        frame.content.addView(new Line(context));
        frame.content.addView(members);
        // Gated by isCoach rather than isCoachOrAssistant, so assistants see neither the stop-join
        // toggle, assistant management nor disabling; refresh() still updates stopJoin for them,
        // but it is never shown.
        if (column.isCoach()) {
            frame.content.addView(new Line(context));
            frame.content.addView(stopJoin);
            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.manage_assistantcoach), R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    new ColumnAssistants(upLayout, column);
                }
            }));
            frame.content.addView(new Line(context));
            frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.hint_column_deny), R.drawable.next, new Runnable() {
                @Override
                public void run() {
                    // Disabling runs only after the confirmation is accepted; the null fourth
                    // argument means declining does nothing.
                    Confirm.confirm(context, context.getString(R.string.hint_column_deny_cfm), new Runnable() {
                        @Override
                        public void run() {
                            column.disable(upLayout, "", null);
                        }
                    }, null);
                }
            }));
        }
        frame.content.addView(new Line(context));
        frame.content.addView(new Blank(context, blank));

        MobclickAgent.onEvent(getContext(), "dialog_coach_menu");
        // onRefresh runs on every dismissal, whether or not anything was changed, so the caller
        // can reload the column.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (onRefresh != null) onRefresh.run();
                System.gc();
            }
        });
        // Gives the stopJoin row its first label and the members row its badge, since both were
        // created without them.
        refresh();
    }

    /**
     * Fetches the companies in the column's company group as one comma-separated string. A failure
     * is shown as a toast of the returned text. An empty reply falls back to the column's own
     * company. Otherwise each company gets a menu row, so a reply of "A,B" produces two rows, each
     * opening the user picker for that company.
     */
    private void pullCompanyUser() {
        Progress.show(context, context.getString(R.string.waiting));
        Network.getResult(upLayout.user, "http://column.app.example/companies_by_group.php?group=" + Encode.encode(column.company), new Utils.StringRunnable() {
            @Override
            public void run(String rtn) {
                Progress.hide(context);
                Alert.toast(context, rtn);
            }
        }, new Utils.StringRunnable() {
            @Override
            public void run(String rtn) {
                Progress.hide(context);
                if (rtn == null || rtn.trim().length() == 0) {
                    pullSpecificCompanyUser(column.company);
                    return;
                }
                final String[] companyList = rtn.split(",");
                MenuList menu = new MenuList(context);
                for (int i = 0; i < companyList.length; i++) {
                    // A final copy per iteration lets each menu row's Runnable capture its own
                    // company name.
                    final String theCompany = companyList[i];
                    menu.addLine(theCompany, new Runnable() {
                        @Override
                        public void run() {
                            Menu.hide(context);
                            pullSpecificCompanyUser(theCompany);
                        }
                    });
                }
                Menu.show(menu);
            }
        });
    }

    /**
     * Opens a company-mode user picker and turns the selection into one "id,domain,sex" line per
     * user joined with CRLF, for example "id1,dom1,sex1\r\nid2,dom2,sex2". Null entries and
     * entries without an id are skipped, and an empty selection sends nothing.
     */
    private void pullSpecificCompanyUser(String company) {
        new UserList(upLayout, UserList.MODE_COMPANY, company, true, new UserItem.OnUserItemsReady() {
            @Override
            public void run(ArrayList<UserItem> userItems) {
                if (userItems == null || userItems.size() == 0) return;
                String result = "";
                for (int i = 0; i < userItems.size(); i++) {
                    UserItem f = userItems.get(i);
                    if (f == null || f.id == null) continue;
                    // The separator is added only once at least one line exists, so the text never
                    // starts with CRLF.
                    if (result.length() > 0) result += "\r\n";
                    result += f.id;
                    result += "," + f.domain;
                    result += "," + f.profile.sex;
                }
                // Company users are pulled with notice set to false, which adds "&notice=false" to
                // the request; friends are pulled with true, which leaves the parameter out.
                pullAndJoin(result, false);
            }
        });
    }

    /**
     * Same line format as the company path, built from the multiple-selection friend picker; sex
     * comes straight from the Friend object here instead of from a profile.
     */
    private void pullFriend() {
        FriendList.open(upLayout, new Friend.OnFriendsSelected() {
            @Override
            public boolean isMultipleSelection() {
                return true;
            }

            @Override
            public void run(ArrayList<Friend> friends) {
                if (friends == null || friends.size() == 0) return;
                String result = "";
                for (int i = 0; i < friends.size(); i++) {
                    Friend f = friends.get(i);
                    if (f == null || f.id == null) continue;
                    if (result.length() > 0) result += "\r\n";
                    result += f.id;
                    result += "," + f.domain;
                    result += "," + f.sex;
                }
                pullAndJoin(result, true);
            }
        });
    }

    /**
     * Identifies the column in the query string, with only the column name URL-encoded, and posts
     * the user lines under the key "friends". When the uploader reports back, the progress dialog
     * is hidden and the member list opens in OK mode whatever text was returned.
     */
    private void pullAndJoin(String users, boolean notice) {
        String url = "http://follow.app.example/pull.php?" + upLayout.user.getUrlArgu();
        url += "&column_id=" + column.id;
        url += "&column_name=" + Uri.encode(column.name);
        url += "&column_domain=" + column.domain;
        url += "&column_user=" + column.getUserId();
        url += "&column_type=" + column.type;
        if (!notice) {
            url += "&notice=false";
        }
        Progress.show(context, context.getString(R.string.waiting));
        Uploader uploader = Uploader.getBasicUploader(context, new Utils.StringRunnable() {
            @Override
            public void run(String input) {
                Progress.hide(context);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ColumnMembers.open(upLayout, column, null, ColumnMembers.MODE_OK, null);
                    }
                });
            }
        });
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("friends", Encode.encode(users));
        uploader.start(post, url, true);
    }

    /**
     * Safe to call from worker threads, as the members callback does, because all view changes are
     * posted to the UI thread. Nothing changes unless the user is coach or assistant.
     */
    public void refresh() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (column.isCoachOrAssistant()) {
                    if (column.current_follow_pending <= 0) {
                        members.valueView.clearSign();
                    } else {
                        // The getter reads the count again each time a bitmap is needed and
                        // returns null once it has dropped to zero, so a stale badge is not drawn.
                        members.valueView.setSign(new CartoonView.BitmapGetter() {
                            @Override
                            public Bitmap get() {
                                if (column.current_follow_pending <= 0) return null;
                                return Drawables.getNumberRoundRedBitmap(column.current_follow_pending);
                            }
                        });
                    }
                    // The label names the action the toggle will perform: while joining is stopped
                    // it shows the start title in red, otherwise the stop title in the skin
                    // colour.
                    stopJoin.valueView.setText(column.isStopJoin() ? R.string.column_start_join_title : R.string.column_stop_join_title);
                    stopJoin.valueView.setTextColor(column.isStopJoin() ? Color.RED : Skin.COLOR);
                }
            }
        });
    }

}
