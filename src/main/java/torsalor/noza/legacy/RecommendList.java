/*
 * Shows a pull-to-refresh list of user entries fetched from the server, filtered by sex and
 * location choices saved on the user. Like the question finder, every reload path goes through
 * loadMore, which replaces the shared friends list or appends a page. Paging follows the last
 * entry's match value instead of an id. An empty failed load puts the server's message, read as
 * HTML, into a tappable footer that opens the question mode dialog and reloads when it completes.
 */
package torsalor.noza.legacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.dialog.QuestionModeDialog;
import torsalor.up.sns.Friend;
import torsalor.up.sns.UserInfoDialog;
import torsalor.up.sns.UserList;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.list.LoadMore;
import torsalor.up.standard.layout.list.PulldownRefreshXListView;

public class RecommendList extends PulldownRefreshXListView {
	
	public final ArrayList<Friend> friends = new ArrayList<Friend>();
	
	private final Context context;
	private final LoadMore loadMore;
	private final BaseAdapter adapter;
	private final NozaLayout upLayout;
	private final BorderText textHelp;
	
	public RecommendList (final NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		
		this.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
		this.setBackgroundColor(Skin.BG);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setFadingEdgeLength(0);
		this.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadMore(2, true);
			}
		});
		
		Filter filter = new Filter(upLayout, new Storage.IntRunnable() {
			@Override
			public void run(int i) {
				// Saved on the user first, because loadMore builds its request from these fields.
				upLayout.user.chemicalSex = i;
				upLayout.user.save();
				loadMore(0, true);
			}
		}, new Storage.IntRunnable() {
			@Override
			public void run(int i) {
				upLayout.user.chemicalLocation = i;
				upLayout.user.save();
				loadMore(0, true);
			}
		});
		filter.setByRecommend();
		this.addHeaderView(filter);
		
		loadMore = new LoadMore(context, new Runnable() {
			@Override
			public void run() {
				loadMore(3, false);
			}
		});
		
		textHelp = new BorderText(context);
		textHelp.setClickable(true);
		// Tapping the help text opens the question mode dialog; its completion callback triggers a
		// full reload.
		textHelp.setOnTouchListener(new TouchListener(textHelp, new Runnable() {
			public void run() {
				QuestionModeDialog.open(upLayout, 0, null, new Runnable() {
					public void run() {
						loadMore(0, true);
					}
				});
			}
		}, null).setBg(Skin.TITLE_BG, Skin.TITLE_BG_PRESSED));
		textHelp.setVisibility(View.GONE);
		LinearLayout footerLayout = new LinearLayout(context);
		footerLayout.setOrientation(LinearLayout.VERTICAL);
		footerLayout.setBackgroundColor(Color.TRANSPARENT);
		footerLayout.addView(textHelp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footerLayout.addView(loadMore, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.addFooterView(footerLayout);
		
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View view, ViewGroup viewGroup) {
				if (view == null) view = new UserList.UserItemView(context);
				try {
					final UserList.UserItemView itemView = (UserList.UserItemView)view;
					final Friend friend = friends.get(position);
					
					// The item view's fields are reused: the sex slot shows the chemical hint,
					// login shows the match value and distance shows the nickname.
					itemView.sex.setText(friend.getChemicalHint());
					itemView.login.setText(friend.match.chemical + "");
					itemView.distance.setText(friend.nickname);
					// The id is the tag, compared with equals in the photo callback so a late
					// photo is not drawn on a view rebound to another entry.
					itemView.setTag(friend.id);
					friend.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
						@Override
						public void run(Bitmap bitmap) {
							if (friend.id.equals(itemView.getTag())) {
								itemView.setBitmap(bitmap);
							}
						}
					}, 240, false, R.drawable.file_broken);
					// No second handler is passed, so entries offer only the tap that opens user
					// info.
					itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
						@Override
						public void run() {
							UserInfoDialog.open(upLayout, friend.id);
						}
					}, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
				} catch (Exception e) { Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return view;
			}
			@Override
			public int getCount() {
				return friends.size();
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		this.setAdapter(adapter);
	}
	
	/**
	 * Same timing as the question finder: reset when empty, silent reload after 7200 seconds,
	 * otherwise nothing.
	 */
	public void refresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (friends.size() == 0) {
					loadMore(0, true);
				} else if (getSecondSinceLastUpdate() > 7200L) {
					// reload when the list is older than two hours
					loadMore(1, true);
				}
			}
		}, 300L);
	}
	
	// refreshMode: 0 reset, 1 automatic refresh, 2 pull-down, 3 next page; 1 and 2 show no progress dialog
	public void loadMore(int refreshMode, final boolean getNewest) {
		if (refreshMode == 0) {
			Progress.show(context, context.getString(R.string.waiting));
		} else if (refreshMode != 1 && refreshMode != 2) {
			Progress.show(context, context.getString(R.string.waiting));
		}
		String address = "http://chemical.appserver.example/list.php?";
		address += upLayout.user.getUrlArgu();
		address += "&csex=" + upLayout.user.chemicalSex;
		address += "&clocation=" + upLayout.user.chemicalLocation;
		if (!getNewest && friends.size() > 0) {
			// Unlike the finder, the cursor is the last entry's match value, not its id.
			address += "&lastid=" + friends.get(friends.size()-1).match.chemical;
		}
		upLayout.getLines(address,
			new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					Progress.hide(context);
					hideRefresh();
					if (getNewest) friends.clear();
					// When no entries remain, the server message replaces the help text and is
					// shown in the footer; otherwise it appears as an alert and the list is kept.
					if (friends.size() == 0) {
						adapter.notifyDataSetChanged();
						textHelp.setText(Html.fromHtml(rtn));
						textHelp.setVisibility(View.VISIBLE);
					} else {
						Alert.alert(context, rtn);
					}
				}
			},
			new Storage.StringListRunnable () {
				@Override
				public void run(ArrayList<String> lines) {
					if (getNewest) {
						friends.clear();
						setLastUpdate();
					}
					for (int i=0; i<lines.size(); i++) {
						Friend friend = new Friend(lines.get(i));
						if (friend.id != null) friends.add(friend);
					}
					Progress.hide(context);
					hideRefresh();
					adapter.notifyDataSetChanged();
					if (getNewest) setSelection(0);
					// A successful load hides the help text even when it adds no entries.
					textHelp.setVisibility(View.GONE);
				}
			});
	}
	
}
