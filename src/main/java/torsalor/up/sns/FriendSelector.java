/*
 * Dialog listing the user's friends from upLayout.friendList; open builds it once that list has
 * been refreshed. Tapping an entry that is a friend closes the dialog and passes it to the
 * caller's selector. Tapping any other entry opens its profile and reloads the list when the
 * profile closes. The inner FriendList combines a pull-to-refresh list whose adapter reads
 * friendList directly, a letter index that jumps to entries, and a go-top button. Its refresh
 * reloads the list and reports the new count, so the dialog can show or hide its empty hint.
 */
package torsalor.up.sns;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.AlphaLayout;
import torsalor.up.standard.layout.ListItemView;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class FriendSelector extends UpDialog {

    /**
     * Used from callbacks inside FriendList, including the go-top action.
     */
    final FriendList layout;
    private final NothingHint noHistory;

    /**
     * The dialog is built inside refreshFriend's completion callback (called with true), so the
     * first header visibility and list rows use the refreshed list.
     */
    public static void open(final NozaLayout upLayout, final Friend.OnFriendSelected selector) {
        upLayout.refreshFriend(true, new Runnable() {
            @Override
            public void run() {
                new FriendSelector(upLayout, selector);
            }
        });
    }

    private FriendSelector(final NozaLayout upLayout, final Friend.OnFriendSelected selector) {
        super(upLayout, false);
        frame.title.setText(R.string.friend);

        // The text button opens the blacklist dialog.
        setTextButton(R.string.blacklist, new Runnable() {
            @Override
            public final void run() {
                new ListOfBlack(upLayout);
            }
        });

        noHistory = new NothingHint(context, R.string.nofriend);
        frame.header.addView(noHistory, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The no-friend hint is visible only while friendList is empty; onLoad updates it after
        // each later refresh.
        frame.header.setVisibility(upLayout.friendList.size() == 0 ? View.VISIBLE : View.GONE);

        this.layout = new FriendList(new Friend.OnFriendSelected() {
            @Override
            public void run(Friend friend) {
                // isFriend decides what a tap does. A friend closes the dialog and goes to the
                // caller; a null selector just closes it. Any other entry opens its profile and
                // reloads the list when the profile closes.
                if (friend.isFriend()) {
                    dismiss();
                    if (selector != null) {
                        selector.run(friend);
                    }
                } else {
                    UserProfile.open(upLayout, friend.id, new Runnable() {
                        @Override
                        public final void run() {
                            layout.refresh();
                        }
                    });
                }
            }
        }, new Storage.IntRunnable() {
            @Override
            public final void run(int rtn) {
                frame.header.setVisibility(rtn == 0 ? View.VISIBLE : View.GONE);
            }
        });
        frame.content.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * FrameLayout stacking the list and the letter index. Both fill the parent, and the index is
     * added second, so it draws above the list.
     */
    private class FriendList extends FrameLayout {

        private BaseAdapter mAdapter;
        public PulldownRefreshListView listView;
        private final AlphaLayout sort;
        /**
         * Previous and current scroll states, kept so the end of a fling shows up as a change away
         * from SCROLL_STATE_FLING.
         */
        private int preStat = 0;
        private int stat = 0;

        private final Storage.IntRunnable onLoad;

        public FriendList(final Friend.OnFriendSelected onClick, final Storage.IntRunnable onLoad) {
            super(context);
            this.onLoad = onLoad;
            setBackgroundColor(Skin.BG);
            listView = new PulldownRefreshListView(context) {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    // The go-top button appears once the first visible row index is above 1, that
                    // is from the third row, and jumps back to row 0.
                    if (firstVisibleItem > 1) {
                        frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
                            @Override
                            public final void run() {
                                FriendSelector.this.layout.listView.setSelection(0);
                            }
                        });
                    } else {
                        frame.surprise.hideGoTop();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    preStat = stat;
                    stat = i;
                    // Redraw the rows once a fling has ended.
                    if (preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
            // Transparent cache hint, background and selector, no fading edge, and a 1-pixel dark
            // divider between rows.
            listView.setCacheColorHint(Color.TRANSPARENT);
            listView.setFadingEdgeLength(0);
            listView.setBackgroundColor(Color.TRANSPARENT);
            listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
            listView.setDividerHeight(1);
            listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

            mAdapter = new BaseAdapter() {
                @Override
                public final View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are recycled: a new ListItemView is made only when no convertView is
                    // passed, then bound to the friend at position.
                    if (convertView == null) {
                        convertView = new ListItemView(upLayout);
                    }
                    final ListItemView item = (ListItemView) convertView;
                    final Friend friend = upLayout.friendList.get(position);
                    // setFriend gets three actions. The first runnable and the motion-event
                    // handler both open the friend's profile and refresh the list afterwards. The
                    // middle one forwards the tap to onClick and is null when onClick is null.
                    item.setFriend(friend, new Runnable() {
                        @Override
                        public final void run() {
                            UserProfile.open(upLayout, friend.id, new Runnable() {
                                @Override
                                public final void run() {
                                    FriendList.this.refresh();
                                }
                            });
                        }
                    }, onClick == null ? null : new Runnable() {
                        @Override
                        public void run() {
                            onClick.run(friend);
                        }
                    }, new Storage.OnMotionEvent() {
                        @Override
                        public void run(MotionEvent event) {
                            UserProfile.open(upLayout, friend.id, new Runnable() {
                                @Override
                                public final void run() {
                                    FriendList.this.refresh();
                                }
                            });
                        }
                    });
                    return item;
                }

                @Override
                public final int getCount() {
                    // The count is read live from friendList, so any change to that list must be
                    // followed by notifyDataSetChanged.
                    return upLayout.friendList.size();
                }

                @Override
                public final Object getItem(int position) {
                    // Returns the position itself, not the Friend.
                    return position;
                }

                @Override
                public final long getItemId(int position) {
                    return position;
                }

            };
            listView.setAdapter(mAdapter);

            this.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Letter index. Its first callback does nothing. The second scrolls to the first
            // friend whose firstLetter matches the letter, ignoring case, and leaves the list
            // where it is when none match.
            sort = new AlphaLayout(context, new Storage.StringRunnable() {
                @Override
                public final void run(String rtn) {
                }
            }, new Storage.StringRunnable() {
                @Override
                public final void run(String rtn) {
                    for (int i = 0; i < upLayout.friendList.size(); i++) {
                        final Friend friend = upLayout.friendList.get(i);
                        if (rtn.equalsIgnoreCase(friend.firstLetter)) {
                            listView.setSelection(i);
                            break;
                        }
                    }
                }
            });
            this.addView(sort, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Pulling the list down runs refresh.
            listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        /**
         * Reloads friends with refreshFriend(false). When done, it hides the pull indicator,
         * redraws the rows, stamps the update time, scrolls to the top and passes the new count to
         * onLoad.
         */
        public void refresh() {
            upLayout.refreshFriend(false, new Runnable() {
                @Override
                public void run() {
                    listView.hideRefresh();
                    mAdapter.notifyDataSetChanged();
                    listView.setLastUpdate();
                    listView.setSelection(0);
                    if (onLoad != null) {
                        onLoad.run(upLayout.friendList.size());
                    }
                }
            });
        }

    }

}
