/*
 * Hosts the six main screens (three question lists, a user list, chat sessions and the profile) as
 * a swipeable pager whose adapter hands out views built once in the constructor instead of
 * creating one per page. The owner calls refresh() after a page change: it reloads the current
 * list only when that list is empty or stale, and it logs an analytics event for the page.
 * refreshSign and refreshUserList let the owner push badge and list updates without changing
 * pages.
 */
package torsalor.noza;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.QList;
import torsalor.up.sns.SessionList;
import torsalor.up.sns.UserList;
import torsalor.up.sns.user.LayoutMe;

public class MainPager extends ViewPager {

	private final QList questionWork;
	private final QList questionLife;
	private final QList questionRumor;
	private final UserList userList;
	public final SessionList chat;
	private final LayoutMe me;

	/**
	 * Age in seconds after which a question list reloads on refresh(); 7200 s is two hours. The
	 * user list uses its own limit of 30 * 60 = 1800 s.
	 */
	public static final int REFRESH_SECONDS = 7200;

	public MainPager(final NozaLayout upLayout) {
		super(upLayout.context);
		setBackgroundColor(Skin.BG);

		// One callback is shared by all three question lists and passes the question and answer on
		// to the owning layout's showAnswerRecommend.
		final QuestionUtil.AnswerRunnable onLastAnswerReady = new QuestionUtil.AnswerRunnable() {
			@Override
			public void run(final Question question, final Answer answer) {
				upLayout.showAnswerRecommend(question, answer);
			}
		};
		questionWork = new QList(upLayout, 8, null, onLastAnswerReady);
		questionLife = new QList(upLayout, 9, null, onLastAnswerReady);
		questionRumor = new QList(upLayout, 10, null, onLastAnswerReady);
		userList = new UserList(upLayout);
		chat = new SessionList(upLayout);
		me = new LayoutMe(upLayout);

		setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				// Must match the indices getView tells apart: 0–4 each map to a list, and any
				// other value falls through to me.
				return 6;// questionWork,questionLife,questionRumor,user,chat,me
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(getView(position));
			}

			@Override
			public void finishUpdate(View container) {
			}

			@Override
			public Object instantiateItem(View container, int position) {
				final View view = getView(position);
				((ViewPager) container).addView(view, 0);
				return view;
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				// Returning null means the adapter saves no state, so restoreState has nothing to
				// rebuild.
				return null;
			}

			@Override
			public void startUpdate(android.view.View container) {
			}
		});

	}

	public void refresh() {
		final int position = getCurrentItem();
		// Pages 0–2 are question lists and page 3 is the user list. For example, on page 3 a list
		// last updated 2000 s ago exceeds 1800 s and reloads; the chat and me pages only log an
		// event.
		if (position == 0) {
			if (questionWork.questions.size() == 0 || questionWork.getSecondSinceLastUpdate() > REFRESH_SECONDS) {
				questionWork.refresh();
			}
			MobclickAgent.onEvent(getContext(), "main_category_work");
		} else if (position == 1) {
			if (questionLife.questions.size() == 0 || questionLife.getSecondSinceLastUpdate() > REFRESH_SECONDS) {
				questionLife.refresh();
			}
			MobclickAgent.onEvent(getContext(), "main_category_life");
		} else if (position == 2) {
			if (questionRumor.questions.size() == 0 || questionRumor.getSecondSinceLastUpdate() > REFRESH_SECONDS) {
				questionRumor.refresh();
			}
			MobclickAgent.onEvent(getContext(), "main_category_rumor");
		} else if (position == 3) {
			if (userList.users.size() == 0 || userList.getSecondSinceLastUpdate() > 30 * 60) {
				userList.refresh();
			}
			MobclickAgent.onEvent(getContext(), "main_list_latest");
		} else if (position == 4) {
			MobclickAgent.onEvent(getContext(), "main_chat");
		} else if (position == 5) {
			MobclickAgent.onEvent(getContext(), "main_me");
		}
	}

	public void refreshSign() {
		chat.refresh();
		me.refreshSign();
	}

	/**
	 * Reloads every time, unlike refresh(), whatever the current page or the list's age.
	 */
	public void refreshUserList() {
		userList.refresh();
		MobclickAgent.onEvent(getContext(), "main_list_latest");
	}

	private View getView(final int index) {
		// Indices above 4 and below 0 all resolve to me.
		return index == 0 ? questionWork : index == 1 ? questionLife : index == 2 ? questionRumor : index == 3 ? userList
				: index == 4 ? chat : me;
	}
}
