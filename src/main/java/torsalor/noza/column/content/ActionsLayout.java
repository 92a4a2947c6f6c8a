/*
 * Vertical section listing up to 20 user actions on one content item. refresh fetches the actions
 * and rebuilds the list, then refreshLayout rebuilds the views. Those views are a splitter
 * followed by either an empty hint, or one ActionItemView per action with lines between them and a
 * "more" button. Each row is filled later, once its author's profile has been retrieved. The task
 * stored by refresh is also what the more button opens.
 */
package torsalor.noza.column.content;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.mix.Item;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.FrameButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.NothingHint;
import torsalor.up.util.layout.Splitter;

public class ActionsLayout extends LinearLayout {
	
	private final UpLayout upLayout;
	private final Context context;
	private final Splitter splitter;
	private final FrameButton more;
	private final NothingHint noComment;
	private Column column = null;
	private Content task = null;
	protected final HashMap<String, UserItem> friends = new HashMap<String, UserItem>(); 
	private ArrayList<ActionItem> actions = null;
	
	public ActionsLayout(final UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		actions = new ArrayList<ActionItem>();
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		final int padding = UpLayout.scale(15);
		splitter = new Splitter(context, R.string.app_name, Color.GRAY);
		splitter.setPadding(padding, padding, padding, padding);
		// Reads the task stored by the latest refresh, loads its column, then opens the record
		// pager for that task.
		more = new FrameButton(context, context.getString(R.string.moreactions), Skin.COLOR_DARK, Skin.BG, 0.5f, new Runnable() {
			public void run() {
				Column.retrieve(upLayout.user, task.columnId, new Column.OnColumnReady() {
					public void run(Column column) {
						RecordPagerByMixItem.open(upLayout, task);
					}
				});
			}
		});
		noComment = new NothingHint(context, R.string.noaction);
		noComment.setPadding(0, UpLayout.scale(5), 0, UpLayout.scale(40));
	}
	/**
	 * Stores the column and task for the rows and the more button, and limits the request to 20
	 * actions.
	 */
	public final void refresh(final Column column, final Content task, final Item item) {
		this.column = column;
		this.task = task;
		String url = "http://domain.noza.cn/content/alarmaction_users.php".replace("domain", task.columnDomain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&content_id=" + task.getId();
		url += "&max=20";
		// The mixitem filter is added only when the item has an id.
		if (item.getId() != null) {
			url += "&mixitem=" + item.getId();
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			public void run(final String rtn) {
				Alert.toast(upLayout.context, rtn);
			}
		},new Utils.StringListRunnable() {
			public void run(final ArrayList<String> lines) {
				// Each response replaces the list rather than appending to it, and lines without
				// an id are dropped.
				actions.clear();
				for (int i = 0; i < lines.size(); i ++) {
					final ActionItem item = new ActionItem(lines.get(i));
					if (item.id != null) {
						actions.add(item);
					}
				}
				// Hides any progress dialog still showing before the rebuild.
				Progress.hide(context);
				refreshLayout();
			}
		});
	}
	private final void refreshLayout() {
		// Everything is removed first, so that repeated refreshes do not stack rows.
		this.removeAllViews();
		this.addView(splitter, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// With no actions, only the splitter and the empty hint are shown, and the more button is
		// left out.
		if ((actions == null) || (actions.size() == 0)) {
			this.addView(noComment, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			return;
		}
		for (int i = 0; i < actions.size(); i ++) {
			final ActionItemView view = new ActionItemView(upLayout, column, task);
			final ActionItem action = actions.get(i);
			this.addView(view, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// Lines go only between rows; for example, three actions get two lines.
			if (i != actions.size() - 1) {
				this.addView(new Line(context));
			}
			// Rows are added before their authors are looked up, so on-screen order follows the
			// list even if lookups return out of order.
			UserItem.retrieve(upLayout.user, action.user_id, new UserItem.OnUserItemReady() {
				public void run(final UserItem userItem) {
					view.set(action, userItem.profile.photo, new Runnable() {
						public void run() {
							UserProfile.open(upLayout, action.user_id);
						}
					}, userItem.getShownName(upLayout.user), new Runnable() {
						public void run() {
							UserProfile.open(upLayout, action.user_id);
						}
					}, false);
				}
			});
		}
		this.addView(new Blank(context, UpLayout.scale(15)));
		this.addView(more, new LinearLayout.LayoutParams(UpLayout.scale(150), UpLayout.scale(56)));
		this.addView(new Blank(context, UpLayout.scale(20)));
	}
	
}
