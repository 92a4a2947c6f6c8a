/*
 * Shows the user's system notices as a pull-to-refresh list with a load-more footer, plus buttons
 * to send feedback or mark every notice read. loadMore() is the single fetch path: its two flags
 * choose between replacing the list with the newest page and appending an older page, and which
 * spinner to show and stop. Server lines become NoticeItem objects in the shared items list, which
 * the adapter renders through recycled NoticeItemView rows. Tapping a row opens its URL and
 * reports it read. Dismissing the dialog asks the server whether unread notices remain and updates
 * the user's notice flag.
 */
package torsalor.up.sns;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.manager.FeedbackManager;
import torsalor.up.file.FileListeners;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageTitle;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.RoundRectText;
import torsalor.up.standard.layout.list.LoadMore;
import torsalor.up.standard.layout.list.PulldownRefreshListView;

public class NoticeManager extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:notice";
	
	/**
	 * The constructor is private, so this is the only way to open the dialog.
	 */
	public static void open(NozaLayout upLayout) {
		new NoticeManager(upLayout);
	}

	/**
	 * The single data source for the adapter. It is cleared only when the newest page is fetched,
	 * and appended to when older pages are loaded.
	 */
	private final ArrayList<NoticeItem> items = new ArrayList<NoticeItem>();
	private NothingHint noHistory;
	private final PulldownRefreshListView listView;
	private final LoadMore loadMore;
	private final BaseAdapter adapter;
	
	private NoticeManager(final NozaLayout upLayout) {
		super(upLayout, false);
		
		Storage.hideNotification(context, 40002);
		
		frame.title.setText(R.string.systemnotice);
		
		// The "no message" hint sits in the header, which starts hidden. loadMore() shows it only
		// while the list is empty.
		noHistory = new NothingHint(context, R.string.nomessage);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.header.setVisibility(View.GONE);
		
		listView = new PulldownRefreshListView(context);
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
		listView.setDividerHeight(1);
		listView.setFadingEdgeLength(0);
		loadMore = new LoadMore(context, new Runnable() {
			@Override
			public void run() {
				loadMore(false, true);
			}
		});
		listView.addFooterView(loadMore);
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so set() must reset every visible part and the touch handler
				// for the item at this position.
				if (convertView == null) convertView = new NoticeItemView();
				final NoticeItem item = items.get(position);
				((NoticeItemView)convertView).set(item);
				return convertView;
			}
			@Override
			public int getCount() {return items.size();}
			@Override
			public Object getItem(int position) {return position;}
			@Override
			public long getItemId(int position) {return position;}
		};
		listView.setAdapter(adapter);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(listView);
		
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {loadMore(true, false);}
		});
		
		final Prompt.YesNo yesno = new Prompt.YesNo(context, context.getString(R.string.feedback), new Runnable() {
			@Override
			public void run() {
				new Prompt(context, context.getString(R.string.hint_addfeedback), "", new Storage.StringRunnable() {
					@Override
					public void run(String input) {
						FeedbackManager.addFeedback(upLayout, FeedbackManager.TYPE_FEEDBACK, input, new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				});
			}
		}, context.getString(R.string.set_all_read), new Runnable() {
			@Override
			public void run() {
				Progress.show(context, context.getString(R.string.waiting));
				String url = "http://feedback.sns-app.example/notice/setread.php?mode=all&&" + upLayout.user.getUrlArgu();
				upLayout.exec(url, new Runnable() {
					@Override
					public void run() {
						Progress.hide(context);
						items.clear();
						// The list is cleared and reloaded so every row picks up the read state
						// the server now reports.
						loadMore(true, true);
					}
				});
			}
		}, true);
		yesno.paint.setStrokeWidth(0);
		frame.buttons.addView(yesno, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		MobclickAgent.onEvent(getContext(), "feature_notice");
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				upLayout.getResult("http://feedback.sns-app.example/notice/hasunread.php?" + upLayout.user.getUrlArgu(), null, new Storage.StringRunnable() {
					@Override
					public void run(String rtn) {
						// Only a reply read as exactly 1 sets the unread flag. Anything else,
						// including text that falls back to the 0 default, clears it. The flag is
						// saved and the notice indicator refreshed.
						if (Utilities.getInt(rtn, 0) == 1) {
							upLayout.user.signSystemNotice = true;
						} else {
							upLayout.user.signSystemNotice = false;
						}
						upLayout.user.save();
						upLayout.refreshNotice();
					}
				});
			}
		});
		
		// The first page is fetched 150 ms after construction rather than inline. It uses footer
		// progress and replaces the list.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMore(true, true);
			}
		}, 150);
	}
	
	/**
	 * Flag combinations used here are (true, true) for the first load and after marking all read,
	 * (true, false) for a pull refresh, and (false, true) for the footer's load more. The footer
	 * spinner shows unless this is a pull refresh, and the same condition later decides whether
	 * the pull spinner or the footer spinner is stopped.
	 */
	private void loadMore(boolean getNewest, final boolean showLoadMoreProgress) {
		if (!getNewest || showLoadMoreProgress) {
			loadMore.showProgress();
		}
		String url = "http://feedback.sns-app.example/notice/list.php?" + upLayout.user.getUrlArgu();
		// Paging sends the id of the last loaded item as lastid, so an older page continues after
		// it. With an empty list, load more falls back to the same request as a fresh load.
		if (!getNewest && items.size() > 0) {
			url = url + "&lastid=" + items.get(items.size() - 1).id;
		}
		upLayout.getLines(url,
			new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					// A failed pull refresh stops the pull spinner and toasts the message. Every
					// other failure is shown in the footer.
					if (getNewest && !showLoadMoreProgress) {
						listView.hideRefresh();
						Alert.toast(context, rtn);
					} else {
						loadMore.showError(rtn);
					}
				}
			}, new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					try {
					if (getNewest) items.clear();
					for (int i = 0; i < lines.size(); i++) {
						final NoticeItem item = new NoticeItem(lines.get(i));
						// Lines that yield no id are dropped, so malformed or blank lines never
						// reach the list.
						if (item.id != null) {
							items.add(item);
						}
					}
					if (getNewest && !showLoadMoreProgress) {
						listView.hideRefresh();
					} else {
						loadMore.hideProgress();
					}
					// The empty hint and the load-more footer are mutually exclusive: with no
					// items only the hint shows.
					frame.header.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
					loadMore.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
					adapter.notifyDataSetChanged();
					// After a replacement the list jumps back to the top, since earlier scroll
					// positions pointed into the old contents.
					if (getNewest) listView.setSelection(0);
					} catch(Error e) { } catch(Exception e) { }
				}
			}
		);
	}
	
	/**
	 * Holds one notice parsed from a line of semicolon-separated key=value pairs. For example,
	 * "id=7;user_id=-1;status=1" gives id "7", userId "-1" and status 1. Keys not present keep
	 * their null or 0 defaults, and text fields pass through Storage.decode.
	 */
	public class NoticeItem {
		
		public String id = null;
		public String userId = null;
		public String date = null;
		public String title = null;
		public String content = null;
		public String icon = null;
		public String url = null;
		public int status = 0;
		
		public NoticeItem(String data) {
			final HashMap<String, String> map = Utilities.string2map(data, ";", "=", false);
			if (map != null) {
				if (map.containsKey("id")) id = map.get("id");
				if (map.containsKey("user_id")) userId = map.get("user_id");
				if (map.containsKey("date")) date = map.get("date");
				if (map.containsKey("title")) title = Storage.decode(map.get("title"));
				if (map.containsKey("content")) content = Storage.decode(map.get("content"));
				if (map.containsKey("icon")) icon = Storage.decode(map.get("icon"));
				if (map.containsKey("url")) url = Storage.decode(map.get("url"));
				if (map.containsKey("status")) status = Utilities.getInt(map.get("status"), 0);
			}
		}
		
	}
	
	/**
	 * Acts only on notices addressed to the current user. The status is set and the list redrawn
	 * before the server is told, and the request's completion is ignored, so the badge turns to
	 * read immediately.
	 */
	private void reportRead(NoticeItem item) {
		if (upLayout.user.id.equals(item.userId)) {
			item.status = 1;
			adapter.notifyDataSetChanged();
			final String url = "http://feedback.sns-app.example/notice/setread.php?" + upLayout.user.getUrlArgu() + "&nid=" + item.id;
			upLayout.exec(url, new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
	
	private class NoticeItemView extends LinearLayout {
		private final ImageTitle imageTitle;
		private final TextView title;
		private final TextView content;
		private final RoundRectText sign;
		public final TextView date;
		public final TextView click;
		public final LinearLayout footer;
		public NoticeItemView() {
			super(context);
			final int margin = Noza.scale(5);
			final int padding = Noza.scale(15);
			setOrientation(VERTICAL);
			setPadding(padding, padding, padding, padding);
			setBackgroundColor(Skin.BG);
			setGravity(Gravity.CENTER);
			imageTitle = new ImageTitle(upLayout);
			// The header image fills the row width minus both margins and paddings, at half that
			// height. For example, on a 720-pixel screen with scaled margin 5 and padding 15, w is
			// 720 - 10 - 30 = 680 and h is 340.
			final int w = Noza.screenWidth - margin * 2 - padding * 2;
			final int h = (int)(w * 0.5);
			addView(imageTitle, w, h);
			title = new TextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(16);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine(false);
			title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			content = new TextView(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(14);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine(false);
			addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			sign = new RoundRectText(context);
			sign.setTextSize(9); sign.setPadding(Noza.scale(3), Noza.scale(0), Noza.scale(3), Noza.scale(1));
			date = new TextView(context);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(11);
			date.setTextColor(Skin.COLOR_DARK);
			date.setSingleLine(true);
			click = new TextView(context);
			click.setBackgroundColor(Color.TRANSPARENT);
			click.setTextSize(12);
			click.setSingleLine(true);
			click.setTextColor(Skin.COLORFUL);
			click.setText(R.string.click_for_detail);
			footer = new LinearLayout(context);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setGravity(Gravity.CENTER_VERTICAL);
			footer.addView(date, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			footer.addView(new Blank(context, Noza.scale(5), 10, 0));
			footer.addView(sign, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			footer.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
			footer.addView(click, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setClickable(true);
		}
		/**
		 * Rebinds a recycled row. Each branch sets visibility and padding explicitly so no state
		 * from a previously shown item survives.
		 */
		private void set(final NoticeItem item) { try {
			if (item.icon != null && (item.icon.trim().toLowerCase().startsWith("http://") || item.icon.trim().toLowerCase().startsWith("https://"))) {
				imageTitle.set(item.title, item.icon);
				imageTitle.setVisibility(VISIBLE);
				title.setVisibility(GONE);
				content.setPadding(0, Noza.scale(15), 0, Noza.scale(15));
			} else {
				imageTitle.setVisibility(GONE);
				if (item.title != null && item.title.length() > 0) {
					title.setText(item.title);
					title.setVisibility(VISIBLE);
					content.setPadding(0, Noza.scale(5), 0, Noza.scale(5));
				} else {
					title.setVisibility(GONE);
					// With neither image nor title the content gets no top padding, so the row
					// does not start with an empty gap.
					content.setPadding(0, 0, 0, Noza.scale(5));
				}
			}
			if (item.content != null && item.content.length() > 0) {
				content.setText(item.content);
				content.setVisibility(VISIBLE);
				footer.setPadding(0, 0, 0, 0);
			} else {
				content.setVisibility(GONE);
				// With no content, the footer gets the top spacing instead so the date does not
				// touch the title.
				footer.setPadding(0, Noza.scale(5), 0, 0);
			}
			date.setText(item.date);
			click.setVisibility(item.url == null || item.url.trim().length() <= 0 ? GONE : VISIBLE);
			// A userId that Utilities.getInt reads as negative, including the -1 default used
			// here, marks a system-wide notice. Such notices get the system badge regardless of
			// status, and they are never reported read because reportRead needs a matching user
			// id.
			if (Utilities.getInt(item.userId, -1) < 0) {
				sign.paint.setColor(Color.parseColor("#FBB533"));
				sign.setText(R.string.system);
			} else if (item.status <= 0) {
				sign.paint.setColor(Skin.COLORFUL);
				sign.setText(R.string.unread);
			} else {
				sign.paint.setColor(Color.LTGRAY);
				sign.setText(R.string.hasread);
			}
			// The listener is replaced on every bind so that it captures this row's current item
			// rather than the one the recycled view showed before.
			setOnTouchListener(
				new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						if (item.url != null && item.url.trim().length() > 0) {
							FileListeners.popup(upLayout, item.url);
						}
						// Tapping opens the URL if one exists. The read report is sent only once
						// per unread personal notice, because reportRead sets status to 1 and
						// later taps fail the status check.
						if (item.status <= 0 && upLayout.user.id.equals(item.userId)) {
							reportRead(item);
						}
					}
				}, null).setBg(Skin.BG, Skin.BG_PRESSED)
			);
			} catch(Error e) { } catch(Exception e) { }
		}
	}
	
}
