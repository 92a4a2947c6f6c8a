/*
 * Lists the users who voted on a content; tapping one opens SingleChoiceByUser with that user's
 * answers. loadItems copies the voter ids from the content into ids. getItemView resolves each id
 * to a UserItem, either from the map cache or by an asynchronous retrieve. rowIds remembers which
 * id each recycled row was last bound to, so a retrieve that finishes late does not overwrite a
 * row now showing someone else.
 */
package torsalor.noza.column.content;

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
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;

public class SingleChoiceUsers extends UpListDialog {

	private final Content doc;
	private final ArrayList<String> ids;

	public SingleChoiceUsers(UpLayout upLayout, Content theDoc) {
		super(upLayout, R.string.nouser, false, false, false);

		doc = theDoc;
		ids = new ArrayList<String>();

		frame.title.setText(R.string.choosemembersforvote);

		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_singlechoice_users");
	}

	@Override
	protected int getItemCount() {
		return ids.size();
	}

	private final HashMap<String, UserItem> map = new HashMap<String, UserItem>();
	/**
	 * Keyed by row view, so each recycled view holds only its latest user id.
	 */
	private final HashMap<View, String> rowIds = new HashMap<View, String>();

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ListItemView(upLayout);
		}
		final ListItemView itemView = (ListItemView) convertView;

		final String userid = ids.get(position);
		rowIds.put(itemView, userid);
		if (map.containsKey(userid)) {
			final UserItem userItem = map.get(userid);
			itemView.setUserItem(userItem);
			itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
				public void run() {
					new SingleChoiceByUser(upLayout, doc, userItem);
				}
			}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		} else {
			UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
				public void run(final UserItem userItem) {
					// The user is cached before the staleness check, so a discarded result still
					// saves a request the next time this id is bound.
					map.put(userid, userItem);
					if (!userid.equals(rowIds.get(itemView))) {
						return;
					}

					itemView.setUserItem(userItem);
					itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
						public void run() {
							new SingleChoiceByUser(upLayout, doc, userItem);
						}
					}, null).setBg(Skin.BG, Skin.BG_PRESSED));
				}
			});
		}

		itemView.selector.setVisibility(View.GONE);

		return convertView;
	}

	@Override
	protected final void loadItems(int loadMode) {
		doc.retrieveVoteUserIds(new torsalor.up.util.Utils.StringListRunnable() {
			public void run(ArrayList<String> idList) {
				// Each load replaces ids entirely and returns to the top of the list.
				ids.clear();
				for (int i = 0; i < idList.size(); i++) {
					ids.add(idList.get(i));
				}
				list.refreshList();
				list.setHeaderLastUpdate();
				list.setSelection(0);
			}
		});
	}

}
