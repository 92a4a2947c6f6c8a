/*
 * Lists past pushes in an UpListDialog, fetched as lines from the push history service and parsed
 * into the PushItems kept in items. loadItems either replaces the list with the newest page or
 * appends the next page after the last id it holds, and it drops lines without an id. PushItemView
 * shows a push's title, message and date and opens its URL on tap; Push also uses it for its
 * preview.
 */
package torsalor.noza.manager;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;

/**
 * The pushes sent to all users (manager), newest first. PushItem and PushItemView also serve the
 * push history of a column (ContentPushHistory).
 */
public class PushHistory extends UpListDialog {
	
	/**
	 * Kept in the order the server sends; the last element's id is the cursor for the next page.
	 */
	private final ArrayList<PushItem> items = new ArrayList<PushItem>();
	
	public PushHistory(UpLayout upLayout) {
		super(upLayout, R.string.nocontent, false, false, true);
		frame.title.setText(R.string.pushhistory);
		// Triggers the first load as soon as the dialog opens.
		list.refreshData(150);
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	protected View getItemView(int position, View view, ViewGroup group) {
		// Views are recycled: a new PushItemView is created only when the list offers none.
		if (view == null) view = new PushItemView(upLayout);
		((PushItemView) view).set(items.get(position));
		return view;
	}
	
	@Override
	protected void loadItems(int loadMode) {
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://push.service.example/reminder/history.php?" + upLayout.user.getUrlArgu();
		// lastid is sent only when older items are requested and some are already held; a first
		// load or a refresh fetches from the top.
		if (getNewest == false && items.size() > 0) {
			url += ("&lastid=" + items.get(items.size() - 1).id);
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				Progress.hide(context);
				try {
					// A refresh clears the list only after a reply arrives, so a failed refresh
					// keeps the old items.
					if (getNewest) items.clear();
					for (int i = 0; i < lines.size(); i++) {
						PushItem item = new PushItem(lines.get(i));
						if (item.id != null) items.add(item);
					}
					list.refreshList();
					// After a refresh the header time is updated and the list scrolls to the top;
					// appended pages keep the current position.
					if (getNewest) {
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
				} catch (Exception e) {
					list.showError(e.toString());
				} catch (Error e) {
					list.showError(e.toString());
				}
			}
		});
	}
	
	/**
	 * One line "id=;title=;message=;url=;create_date=" (text values Encode-encoded).
	 */
	public static class PushItem {
		/**
		 * Stays null when the line has no id key, and loadItems drops such items.
		 */
		public String id = null;
		public String title = null;
		public String message = null;
		public String url = null;
		public String date = null;
		public PushItem(String line) {
			final HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (map != null) {
				// id and create_date are taken raw; only the text fields are decoded.
				if (map.containsKey("id")) id = map.get("id");
				if (map.containsKey("title")) title = Encode.decode(map.get("title"));
				if (map.containsKey("message")) message = Encode.decode(map.get("message"));
				if (map.containsKey("url")) url = Encode.decode(map.get("url"));
				if (map.containsKey("create_date")) date = map.get("create_date");
			}
		}
	}
	
	public static class PushItemView extends LinearLayout {
		
		private final UpLayout upLayout;
		private final CnTextView title, message, date;
		
		public PushItemView(UpLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
			final int padding = UpLayout.scale(15);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(padding, padding, padding, padding);
			setBackgroundColor(Skin.BG);
			
			title = new CnTextView(upLayout.context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(16);
			title.setTextColor(Skin.COLOR);
			title.setBold(true);
			addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			message = new CnTextView(upLayout.context);
			message.setBackgroundColor(Color.TRANSPARENT);
			message.setTextSize(14);
			message.setTextColor(Skin.COLOR);
			message.setSingleLine(false);
			addView(message, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			date = new CnTextView(upLayout.context);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(11);
			date.setTextColor(Skin.COLOR_DARK);
			date.setSingleLine(true);
			addView(date, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			setClickable(true);
		}
		
		/**
		 * Each call replaces the touch listener, so a recycled view opens the URL of the item it
		 * now shows.
		 */
		public void set(final PushItem item) {
			title.setText(item.title);
			message.setText(item.message);
			date.setText(item.date);
			setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					// A null or blank URL makes the tap do nothing beyond the pressed background.
					if (item.url != null && item.url.trim().length() > 0) Url.open(upLayout, item.url);
				}
			}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		}
		
	}
	
}
