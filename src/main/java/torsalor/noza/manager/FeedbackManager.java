/*
 * Shows a dialog listing feedback and complaint entries from a server, either open ones or
 * finished ones depending on mode. The constructor builds a pull-to-refresh list with a load-more
 * footer and an adapter over the shared items list, then schedules the first fetch. loadMore
 * builds a request URL and parses each returned line into a FeedbackItem, dropping lines that
 * carry no id. Each row's tap action depends on mode and item type. In new mode, feedback opens a
 * reply prompt and complaints offer a menu. In finished mode, a complaint opens the question it
 * refers to. A submitted reply is sent through replyFeedback with a callback that removes the item
 * locally.
 */
package torsalor.noza.manager;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.dialog.QuestionDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.RoundRectText;

public class FeedbackManager extends UpDialog {
	
	/**
	 * Type codes, compared against FeedbackItem.type when drawing the badge and choosing the tap
	 * action, and sent as the type parameter by addFeedback.
	 */
	public static final int TYPE_FEEDBACK = 0;
	public static final int TYPE_COMPLAIN = 1;
	
	/**
	 * The mode picks the title, is sent to the server as the mode parameter, and decides whether
	 * rows show the finish footer and which tap actions they get.
	 */
	public static final int MODE_NEW = 0;
	public static final int MODE_FINISHED = 1;
	
	private final int mode;
	
	/**
	 * Shared by the adapter (reads), loadMore (clears and appends) and the reply callback in
	 * process (removes); the adapter must be notified after each change.
	 */
	private final ArrayList<FeedbackItem> items;
	private final PulldownRefreshListView listView;
	private final ListLoadMore loadMore;
	private final BaseAdapter adapter;
	
	public static final String SHORTCUT = "feedback:";
	/**
	 * Creating the instance is all a caller needs; the constructor builds the list and schedules
	 * the first load itself.
	 */
	public static void open(NozaLayout upLayout, int mode) {
		new FeedbackManager(upLayout, mode);
	}
	private FeedbackManager(final NozaLayout upLayout, int mode) {
		super(upLayout, false);
		this.mode = mode;
		items = new ArrayList<FeedbackItem>();
		//Title------------------------------------
		if (mode == MODE_NEW) frame.title.setText(context.getString(R.string.feedback_new));
		else frame.title.setText(context.getString(R.string.feedback_finished));
		//Content-----------------------------------------------------------------------------
		listView  = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Once the first visible position is 2 or more, a go-top button is shown that
				// jumps back to position 0; scrolling back near the top hides it.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						public void run() {listView.setSelection(0);}
					});
				} else frame.surprise.hideGoTop();
			}
		};
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		listView.setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(5), Noza.scale(5));
		//Load more-----------------------------------------------------------
		loadMore = new ListLoadMore(context, new Runnable() {
			// Tapping the footer appends older entries: getNewest is false, so the last item's id
			// is sent as lastid.
			public void run() {loadMore(false, true);};
		});
		listView.addFooterView(loadMore);
		//Data-----------------------------------------------------------------------------------
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, which is fine because set rebinds every field, including
				// visibility and the tap action, so no stale data survives.
				if (convertView == null) convertView = new FeedbackItemView();
				// A bad position or bind error shows a toast instead of crashing the list.
				try {
					final FeedbackManager.FeedbackItem item = items.get(position);
					((FeedbackManager.FeedbackItemView)convertView).set(item);
				} catch (Exception e) {Alert.toast(upLayout.context, e.getLocalizedMessage());}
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
		//Initialize-------------------------------------------------------------------------------------------------
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			public void onRefresh() {loadMore(true, false);}
		});
		// The first load is posted 150 ms later; it replaces the list but reports progress through
		// the footer spinner.
		new Handler().postDelayed(new Runnable() {
			public void run() {loadMore(true, true);}
		}, 150L);
	}
	/**
	 * Flag combinations in use: (true, false) is pull-to-refresh, (true, true) is the first load,
	 * (false, true) is the footer. Only pull-to-refresh skips the footer spinner.
	 */
	private void loadMore(final boolean getNewest, final boolean showLoadMoreProgress) {
		if (!getNewest || showLoadMoreProgress) loadMore.showProgress();
		String url = "https://feedback.example/list.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&mode=" + mode;
		// Paging happens only when appending to a non-empty list. For example, with 20 items whose
		// last id is "57", "&lastid=57" is added. A refresh or an empty list sends no lastid.
		if (!getNewest && items.size() > 0) {
			url += "&lastid=" + items.get(items.size() - 1).id;
		}
		upLayout.getLines(url,
			new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					// On failure, pull-to-refresh closes its header and toasts the message. The
					// other two cases show the message in the footer.
					if (getNewest && !showLoadMoreProgress) {//Get newest item
						listView.hideRefresh();
						Alert.toast(context, rtn);
					} else {//Load more
						loadMore.showError(rtn);
					}
				}
			},
			new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					// A refresh discards all current items before adding the new ones; an append
					// keeps them.
					if (getNewest) items.clear();
					for (int i = 0; i < lines.size(); i++) {
						final FeedbackItem item = new FeedbackItem(lines.get(i));
						// Lines without an "id" key, blank lines included, are skipped, so every
						// stored item has a non-null id.
						if (item.id != null) items.add(item);
					}
					if (getNewest && !showLoadMoreProgress) listView.hideRefresh();
					else loadMore.hideProgress();
					adapter.notifyDataSetChanged();
					// After a refresh the list jumps back to the top so the newest entries are
					// visible.
					if (getNewest) listView.setSelection(0);
				}
			}
		);
	}
	
	/**
	 * Asks for reply text, then sends it. The callback passed to replyFeedback removes this item
	 * from the local list without reloading from the server.
	 */
	private void process(final FeedbackManager.FeedbackItem item) {
		new Prompt(context, context.getString(R.string.hint_replyfeedback), null, "", InputType.TYPE_CLASS_TEXT, true, true, new Storage.StringRunnable() {
			@Override
			public void run(String input) {
				replyFeedback(upLayout, item.id, input, new Runnable() {
					public void run() {
						items.remove(item);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}
	/**
	 * The message is URI-encoded so spaces, '&' or '=' in the text cannot break the query string;
	 * type is appended as a plain int.
	 */
	public static void addFeedback(NozaLayout upLayout, int type, String message, Runnable onSubmit) {
		String url = "https://feedback.example/add.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&type=" + type;
		url += "&message=" + Uri.encode(message);
		upLayout.exec(url, onSubmit);
	}
	public static void replyFeedback(NozaLayout upLayout, String feedbackId, String message, Runnable onSubmit) {
		String url = "https://feedback.example/reply.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&feedback=" + feedbackId;
		url += "&message=" + Uri.encode(message);
		upLayout.exec(url, onSubmit);
	}
	public class FeedbackItem {
		public String id = null;
		public int type = 0;
		public String userId = null;
		public String createDate = null;
		public String message = null;
		public String finishUser = null;
		public String finishDate = null;
		public String finishMessage = null;
		/**
		 * Parses one server line of the form "key=value;key=value". Unknown keys are ignored and
		 * missing keys keep their defaults. If string2map returns null, id stays null and loadMore
		 * discards the item. Only message and finish_message are URI-decoded.
		 */
		public FeedbackItem(String line) {
			HashMap<String, String> map = Utilities.string2map(line, ";", "=", false);
			if (map != null) {
				if (map.containsKey("id")) id = map.get("id");
				// A missing or non-numeric type falls back to 0, which is TYPE_FEEDBACK.
				if (map.containsKey("type")) type = Utilities.getInt(map.get("type"), 0);
				if (map.containsKey("user_id")) userId = map.get("user_id");
				if (map.containsKey("create_date")) createDate = map.get("create_date");
				if (map.containsKey("message")) message = Uri.decode(map.get("message"));
				if (map.containsKey("finish_user")) finishUser = map.get("finish_user");
				if (map.containsKey("finish_date")) finishDate = map.get("finish_date");
				if (map.containsKey("finish_message")) finishMessage = Uri.decode(map.get("finish_message"));
			}
		}
	}
	public class FeedbackItemView extends LinearLayout {
		
		private final RoundRectText hint;
		private final CnTextView title;
		private final CnTextView content;
		public final CnTextView footer;
		
		/**
		 * Tap action assigned by set. The touch listener reads it at tap time, so rebinding a
		 * recycled row takes effect; null makes the tap do nothing.
		 */
		private Runnable runnable = null;
		
		public FeedbackItemView() {
			super(context);
			final int padding = Noza.scale(5);
			final int innerPadding = Noza.scale(10);
			this.setPadding(padding, padding, padding, padding);
			Border container = new Border(context, Skin.LINE);
			container.setOrientation(VERTICAL);
			container.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
			container.setBackgroundColor(Color.WHITE);
			LinearLayout firstLine = new LinearLayout(context);
			firstLine.setBackgroundColor(Color.TRANSPARENT);
			firstLine.setOrientation(HORIZONTAL);
			firstLine.setGravity(Gravity.CENTER_VERTICAL);
			hint = new RoundRectText(context);
			firstLine.addView(hint, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(11f);
			title.setTextColor(Skin.COLOR_DARK);
			title.setSingleLine(false);
			title.setPadding(padding, 0, 0, 0);
			firstLine.addView(title, new LayoutParams(LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			container.addView(firstLine, new LayoutParams(LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			content = new CnTextView(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(13f);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine(false);
			container.addView(content, new LayoutParams(LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			footer = new CnTextView(context);
			footer.setBackgroundColor(Skin.BG);
			footer.setTextSize(11f);
			footer.setTextColor(Skin.COLOR);
			footer.setSingleLine(false);
			final int fPadding = Noza.scale(10);
			footer.setPadding(fPadding, fPadding, fPadding, fPadding);
			container.addView(footer, new LayoutParams(LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			container.setClickable(true);
			// The row's container is clickable and forwards taps to whatever runnable is current.
			container.setOnTouchListener((new TouchListener(container, new Runnable() {
				public void run() {
					if (runnable != null) runnable.run();
				}
			}, null)).setBg(Color.WHITE, Skin.BG));
			this.addView(container, new LayoutParams(LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		private void set(final FeedbackItem item) {
			// Types other than 0 and 1 hide the badge entirely.
			if (item.type == TYPE_FEEDBACK) {
				hint.paint.setColor(Skin.COLORFUL);
				hint.setText("feedback");
				hint.setVisibility(VISIBLE);
			} else if (item.type == TYPE_COMPLAIN) {
				hint.paint.setColor(Skin.ORANGE);
				hint.setText("complain");
				hint.setVisibility(VISIBLE);
			} else {
				hint.setVisibility(GONE);
			}
			// Builds a header such as "<u1>2020-01-01"; a missing field prints as "null" through
			// string concatenation.
			title.setText("<" + item.userId + ">" + item.createDate);
			content.setText(item.message);
			// The footer is shown only for finished entries, as "<finishUser><finishDate>"
			// followed by the finish message.
			if (mode == MODE_FINISHED) {
				String footerStr = "<" + item.finishUser + ">";
				footerStr += "<" + item.finishDate + ">";
				footerStr += item.finishMessage;
				footer.setText(footerStr);
				footer.setVisibility(VISIBLE);
			} else {
				footer.setVisibility(GONE);
			}
			// In finished mode feedback has no action and a complaint opens its question. In new
			// mode feedback goes straight to the reply prompt and a complaint offers a two-entry
			// menu.
			if (mode == MODE_FINISHED) {
				if (item.type == FeedbackManager.TYPE_FEEDBACK) {
					runnable = null;
				} else if (item.type == FeedbackManager.TYPE_COMPLAIN) {
					runnable = new Runnable() {
						public void run() {
							// With message "[345]bad answer", split on "]" yields "[345";
							// substring(1) gives "345", so "question:345" is opened. A null
							// message throws and the catch makes the tap a no-op.
							try{
								// A complaint message starts with the question id in brackets
								String qid = item.message.split("\\]")[0].substring(1);
								QuestionDialog.open(upLayout, "question:" + qid);
							} catch (Exception e) {}
						}
					};
				} else {
					runnable = null;
				}
			} else {
				if (item.type == FeedbackManager.TYPE_FEEDBACK) {
					runnable = new Runnable() {
						public void run() {process(item);}
					};
				} else if (item.type == FeedbackManager.TYPE_COMPLAIN) {
					runnable = new Runnable() {
						public void run() {
							// Each menu entry hides the menu before acting: one opens the
							// referenced question, the other opens the reply prompt.
							MenuList menu = new MenuList(context);
							menu.addLine(R.string.feedback_check, new Runnable() {
								public void run() {
									Menu.hide(context);
									try{
										String qid = item.message.split("\\]")[0].substring(1);
										QuestionDialog.open(upLayout, "question:" + qid);
									} catch (Exception e) {}
								}
							});
							menu.addLine(R.string.feedback_process, new Runnable() {
								public void run() {
									Menu.hide(context);
									process(item);
								}
							});
							Menu.show(menu);
						}
					};
				} else {
					runnable = null;
				}
			}
		}
	}
}
