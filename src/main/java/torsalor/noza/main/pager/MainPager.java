/*
 * Hosts six full-screen pages in a swipeable pager: three question lists, a list of recently
 * active users, a chat session list and the user's own profile. All six views are built once in
 * the constructor and kept as fields. The adapter only attaches and detaches those same objects
 * through getView, which maps a page index to its view. Callers use refresh after the current page
 * changes, so that only the visible list reloads and an analytics event is logged for that page.
 */
package torsalor.noza.main.pager;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.NozaLayout;
import torsalor.noza.question.layout.QListFrame;
import torsalor.up.sns.ListOfLastLogin;
import torsalor.up.sns.SessionList;
import torsalor.up.sns.user.MyProfile;
import torsalor.up.standard.Skin;

public class MainPager extends ViewPager {

    /**
     * 60 * 60 * 2 = 7200 seconds, two hours; the user list in refresh uses a quarter of this, 1800
     * seconds.
     */
    public static final int REFRESH_SECONDS = 60 * 60 * 2;

    public final SessionList chat;
    private final QListFrame questionWork;
    private final QListFrame questionLife;
    private final QListFrame questionRumor;
    private final ListOfLastLogin.UserListFrame userList;
    private final MyProfile me;

    public MainPager(final NozaLayout upLayout) {
        super(upLayout.context);
        this.setBackgroundColor(Skin.BG);

        // The three question frames differ only in the number passed in; getView places them at
        // pages 0, 1 and 2.
        questionWork = new QListFrame(upLayout, 8);
        questionLife = new QListFrame(upLayout, 9);
        questionRumor = new QListFrame(upLayout, 10);
        userList = new ListOfLastLogin.UserListFrame(upLayout);
        chat = new SessionList(upLayout);
        me = new MyProfile(upLayout);

        // Pages are never rebuilt, so a page's content survives being paged out and back in.
        this.setAdapter(new PagerAdapter() {

            @Override
            public void startUpdate(View container) {
            }

            @Override
            public void finishUpdate(View container) {
            }

            @Override
            public int getCount() {
                // Must agree with getView, where any index above 4 falls through to the profile
                // page.
                return 6;
            }

            @Override
            public void destroyItem(View viewPager, int index, Object object) {
                ((ViewPager) viewPager).removeView(MainPager.this.getView(index));
            }

            @Override
            public Object instantiateItem(View viewPager, int index) {
                // The view itself is returned as the page key, which is what isViewFromObject
                // compares against.
                View view = MainPager.this.getView(index);
                ((ViewPager) viewPager).addView(view, 0);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Parcelable saveState() {
                // Nothing is saved because every page lives in a field of this pager.
                return null;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
            }

        });
    }

    /**
     * Reloads only the visible page, and only when its list is empty or older than its limit. For
     * example, with both lists last updated 2000 s ago, page 3 reloads (2000 > 1800) but page 0
     * does not (2000 < 7200). The chat and profile pages only log an event.
     */
    public void refresh() {
        int index = this.getCurrentItem();
        if (index == 0) {
            if (questionWork.list.questions.size() == 0 || questionWork.list.getSecondSinceLastUpdate() > REFRESH_SECONDS) {
                questionWork.list.refresh();
            }
            MobclickAgent.onEvent(this.getContext(), "main_category_work");
        } else if (index == 1) {
            if (questionLife.list.questions.size() == 0 || questionLife.list.getSecondSinceLastUpdate() > REFRESH_SECONDS) {
                questionLife.list.refresh();
            }
            MobclickAgent.onEvent(this.getContext(), "main_category_life");
        } else if (index == 2) {
            if (questionRumor.list.questions.size() == 0 || questionRumor.list.getSecondSinceLastUpdate() > REFRESH_SECONDS) {
                questionRumor.list.refresh();
            }
            MobclickAgent.onEvent(this.getContext(), "main_category_rumor");
        } else if (index == 3) {
            if (userList.list.users.size() == 0 || userList.list.getSecondSinceLastUpdate() > REFRESH_SECONDS / 4) {
                userList.list.refresh();
            }
            MobclickAgent.onEvent(this.getContext(), "main_list_latest");
        } else if (index == 4) {
            MobclickAgent.onEvent(this.getContext(), "main_chat");
        } else if (index == 5) {
            MobclickAgent.onEvent(this.getContext(), "main_me");
        }
    }

    /**
     * Redraws unread markers on the chat list and the profile page.
     */
    public void refreshSign() {
        chat.refresh();
        me.refreshSign();
    }

    /**
     * Forces a reload of the user list regardless of its age, unlike refresh.
     */
    public void refreshUserList() {
        userList.list.refresh();
        MobclickAgent.onEvent(this.getContext(), "main_list_latest");
    }

    /**
     * Nested ternaries map 0 to 4 onto the fields in order; every other index, including negative
     * ones, returns the profile view.
     */
    private View getView(int index) {
        return (index == 0 ? questionWork
                : (index == 1 ? questionLife
                        : (index == 2 ? questionRumor
                                : (index == 3 ? userList
                                        : (index == 4 ? (View) chat : me)))));
    }

}
