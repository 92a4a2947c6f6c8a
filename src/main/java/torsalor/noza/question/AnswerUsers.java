/*
 * Lists the users who voted on a question; tapping a row opens AnswerByUser for that user.
 * loadItems fetches the voter ids from the question, and each row turns its id into a UserItem.
 * The UserItem comes from the map cache when present, otherwise from an asynchronous retrieval.
 * boundIds records which id each reused row view is showing now, so a retrieval that finishes late
 * cannot fill a view that has moved on to another user.
 */
package torsalor.noza.question;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;

public class AnswerUsers extends UpListDialog {
	
	private final Question doc;
	
	private final ArrayList<String> ids;
	private final HashMap<String, UserItem> map = new HashMap<String, UserItem>();
	private final HashMap<View, String> boundIds = new HashMap<View, String>();
	
	public AnswerUsers(UpLayout upLayout, Question theDoc) {
		super(upLayout, R.string.nouser, false, false, false);
		this.doc = theDoc;
		this.ids = new ArrayList<String>();
		this.frame.title.setText(R.string.choosemembersforvote);
		list.refreshData(150);
		MobclickAgent.onEvent(this.getContext(), "dialog_question_answer_users");
	}
	
	@Override
	protected int getItemCount() {
		return ids.size();
	}
	
	@Override
	protected View getItemView(final int position, View view, ViewGroup parent) {
		if (view == null) view = new ListItemView(upLayout);
		final ListItemView itemView = (ListItemView)view;
		final String userid = ids.get(position);
		// The binding is recorded before any retrieval starts, so the callback can compare against
		// the row's latest id.
		boundIds.put(itemView, userid);
		// A cached user fills the row and its tap handler immediately, with no network call.
		if (map.containsKey(userid)) {
			final UserItem userItem = map.get(userid);
			itemView.setUserItem(userItem);
			itemView.setOnTouchListener((new TouchListener(itemView, new Runnable(){
				@Override
				public void run() {
					new AnswerByUser(upLayout, doc, userItem);
				}}, null)).setBg(Skin.BG, Skin.BG_PRESSED)
			);
		} else {
			UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
				@Override
				public void run(final UserItem userItem) {
					// Caches the user under userid so later rows skip the retrieval, then fills
					// the itemView captured for this position if it still shows this user.
					map.put(userid, userItem);
					if (!userid.equals(boundIds.get(itemView))) return;
					itemView.setUserItem(userItem);
					itemView.setOnTouchListener((new TouchListener(itemView, new Runnable(){
						@Override
						public void run() {
							new AnswerByUser(upLayout, doc, userItem);
						}}, null)).setBg(Skin.BG, Skin.BG_PRESSED)
					);
				}
			});
		}
		// The row's selector is hidden because this list only opens a user's answers and selects
		// nothing.
		itemView.selector.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	protected final void loadItems(int loadMode) {
		doc.retrieveVoteUserIds(new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> idList) {
				// The ids are replaced on every load, but the user cache is kept, so users fetched
				// before are not requested again.
				ids.clear();
				for (int i = 0; i < idList.size(); i++) ids.add(idList.get(i));
				list.refreshList();
				list.setHeaderLastUpdate();
				list.setSelection(0);
			}
		});
	}
	
}
