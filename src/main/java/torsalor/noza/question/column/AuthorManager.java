/*
 * Lists the users whose column-author applications are in one status (pending, approved or denied)
 * and lets a reviewer act on each one. loadMore fills the shared items list from the server in
 * pages. It replaces the list on first load and on pull-to-refresh, and appends after the last id
 * when the footer asks for more. The adapter renders the items and builds a menu for each row to
 * call, approve, deny or view columns; approve posts a decision and drops the row locally. Closing
 * the dialog rechecks for unread system notices and refreshes the notice indicator.
 */
package torsalor.noza.question.column;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileListeners;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.ListItemView;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class AuthorManager extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:authormanager";
	
	/**
	 * The status code sent as the mode parameter and used to pick the title. The constructor
	 * always overwrites this default.
	 */
	private int mode = AuthorApplication.AUTHOR_PENDING;
	
	/**
	 * Callers pass one of the AuthorApplication status codes. Any other mode gets the "Illegal
	 * mode" title but is still sent to the server.
	 */
	public static void open(NozaLayout upLayout, int mode) {
		new AuthorManager(upLayout, mode);
	}
	
	/**
	 * The rows currently shown, in server order. loadMore uses the last element's id as the paging
	 * cursor, and approve removes entries by identity.
	 */
	private final ArrayList<UserItem> items;
	private final PulldownRefreshListView listView;
	private final ListLoadMore loadMore;
	private NothingHint noHistory;
	
	private final BaseAdapter adapter;
	
	private AuthorManager(final NozaLayout upLayout, int mode) {
		super(upLayout, false);
		
		this.mode = mode;
		
		items = new ArrayList<UserItem>();
		
		if (mode == AuthorApplication.AUTHOR_PENDING) { frame.title.setText(R.string.author_manager_pending); }
		else if (mode == AuthorApplication.AUTHOR_APPROVED) { frame.title.setText(R.string.author_manager_approved); }
		else if (mode == AuthorApplication.AUTHOR_DENY) { frame.title.setText(R.string.author_manager_deny); }
		else { frame.title.setText("Illegal mode"); }
		
		// The empty-list hint sits in the frame header, which loadMore shows only while items is
		// empty.
		noHistory = new NothingHint(context, R.string.nouser);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.header.setVisibility(View.GONE);
		
		listView = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// The go-top button appears once the first visible position exceeds 1 and hides
				// again at 0 or 1; pressing it jumps to position 0.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							listView.setSelection(0);
						} }
					);
				} else { frame.surprise.hideGoTop(); }
			} };		
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
		listView.setDividerHeight(1);		
		listView.setFadingEdgeLength(0);
		
		loadMore = new ListLoadMore(context, new Runnable() {
			@Override
			public void run() {
				loadMore(false, true);
			} }
		);
		listView.addFooterView(loadMore);
		
		adapter = new BaseAdapter() {						
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: a ListItemView is created only when none is passed in, and
				// setAuthor rebinds every callback to the current item each time.
				if (convertView == null) { convertView = new ListItemView(upLayout); }
				final UserItem item = items.get(position);
				
				((ListItemView)convertView).setAuthor(item, new Runnable() {
					@Override
					public void run() {
						// Opens the item's real_id, the photo address stored when the user
						// applied.
						FileListeners.popup(upLayout, item.profile.real_id);
					} },
					new Runnable() {
						@Override
						public void run() {
							UserProfile.open(upLayout, item.id);
						} },
						new Storage.OnMotionEvent() {
							@Override
							public void run(MotionEvent event) {
								// Menu lines depend on the item's status. Approve appears for
								// pending or denied users and deny for pending or approved users,
								// so a user with status 0 or any other value gets only the call
								// line and the two column views.
								MenuList menu = new MenuList(context);
								menu.addLine(R.string.makecall, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										FileListeners.popup(upLayout, "tel:" + item.profile.phone_number);
									} }
								);
								if (item.profile.column_author == AuthorApplication.AUTHOR_PENDING || item.profile.column_author == AuthorApplication.AUTHOR_DENY) {
									menu.addLine(R.string.approve, new Runnable() {
										@Override
										public void run() {
											Menu.hide(context);
											approve(item, true, null);
										} }
									);
								}
								if (item.profile.column_author == AuthorApplication.AUTHOR_PENDING || item.profile.column_author == AuthorApplication.AUTHOR_APPROVED) {
									menu.addLine(R.string.deny, new Runnable() {
										@Override
										public void run() {
											Menu.hide(context);
											// Denying first asks for a reason through Prompt; the
											// entered text reaches approve with approve set to
											// false.
											new Prompt(context, context.getString(R.string.hint_inputdenyreason), null, "", new Storage.StringRunnable() {
												@Override
												public void run(String input) {
													approve(item, false, input);
												} }
											);
										} }
									);
								}
								menu.addLine(R.string.taownedcolumn, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										ColumnsDialog.open(upLayout, ColumnsDialog.MODE_OWNED, item.id, null);
									} }
								);
								menu.addLine(R.string.taorderedcolumn, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										ColumnsDialog.open(upLayout, ColumnsDialog.MODE_FOLLOW, item.id, null);
									} }
								);
								Menu.show(menu);
							} }
				);
				
				return convertView;
			}
			
			@Override
			public int getCount() { return items.size(); }
			
			@Override
			public Object getItem(int position) { return position; }
			
			@Override
			public long getItemId(int position) { return position; }
			
		};
		listView.setAdapter(adapter);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(listView);
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadMore(true, false);
			} }
		);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The reply is parsed as an int with a default of 0, and only exactly 1 sets
				// signSystemNotice. The flag is then saved before the notice display is refreshed.
				upLayout.getResult("http://feedback.example/notice/hasunread.php?" + upLayout.user.getUrlArgu(), null, new Storage.StringRunnable() {
					@Override
					public void run(String rtn) {
						if (Utilities.getInt(rtn, 0) == 1) { upLayout.user.signSystemNotice = true; }
						else { upLayout.user.signSystemNotice = false; }
						upLayout.user.save();
						upLayout.refreshNotice();
					} }
				);
			} }
		);
		
		// The first load runs 150 ms later, replacing the list and showing the footer spinner.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMore(true, true);
			} }, 150
		);
	}
		
	/**
	 * Sends approve=1 or approve=-1 with the item id. A reason is added only when denying and
	 * non-null, so an empty reason is still sent. On completion the row is removed from this list
	 * whatever the mode.
	 */
	private void approve(final UserItem item, boolean approve, String reason) {
		String url = "http://user.example/authorApprove.php?" + upLayout.user.getUrlArgu();
		url += "&item=" + item.id;
		url += "&approve=" + (approve ? 1 : -1);
		if (!approve && reason != null) {
			url += "&reason=" + Uri.encode(reason);
		}
		Progress.show(context, context.getString(R.string.waiting));
		upLayout.exec(url, new Runnable() {
			@Override
			public void run() {
				Progress.hide(context);
				Alert.toast(context, R.string.submit_ok);
				items.remove(item);
				adapter.notifyDataSetChanged();
			} }
		);
	}
	
	/**
	 * There are three call patterns: (true, true) is the first load with the footer spinner,
	 * (true, false) is pull-to-refresh using the list's refresh header, and (false, true) is a
	 * footer load-more. The flags choose which indicator is shown and later hidden, and whether an
	 * error becomes a toast or a footer error.
	 */
	private void loadMore(final boolean getNewest, final boolean showLoadMoreProgress) {
		if (!getNewest || showLoadMoreProgress) {
			loadMore.showProgress();
		}
		String url = "http://user.example/authors.php?" + upLayout.user.getUrlArgu() + "&mode=" + mode;
		// Example: with 20 rows, loading more sends the id of row 20 as lastid. A refresh, or a
		// load-more on an empty list, sends no lastid and gets the first page.
		if (!getNewest && items.size() > 0) {
			url += "&lastid=" + items.get(items.size() - 1).id;
		}
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				if (getNewest && !showLoadMoreProgress) {
					listView.hideRefresh();
					Alert.toast(context, rtn);
				} else {
					loadMore.showError(rtn);
					loadMore.setVisibility(View.VISIBLE);
				}
			} }, new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> items) {
					try {
						// A refresh clears the old rows only after a successful reply, so a
						// failure keeps them. Lines that give a UserItem with a null id are
						// skipped.
						if (getNewest) { AuthorManager.this.items.clear(); }
						for (int i = 0; i < items.size(); i++) {
							UserItem item;
							item = new UserItem(items.get(i));
							if (item.id != null) { AuthorManager.this.items.add(item); }
						}
						if (getNewest && !showLoadMoreProgress) { listView.hideRefresh(); } else { loadMore.hideProgress(); }
						// An empty result shows the header hint and hides the footer; any rows do
						// the reverse.
						frame.header.setVisibility(AuthorManager.this.items.size() == 0 ? View.VISIBLE : View.GONE);
						loadMore.setVisibility(AuthorManager.this.items.size() == 0 ? View.GONE : View.VISIBLE);						
						adapter.notifyDataSetChanged();
						if (getNewest) { listView.setSelection(0); }
					} catch (Error e) { ; } catch (Exception e) { ; }
				} }
		);
	}
}
