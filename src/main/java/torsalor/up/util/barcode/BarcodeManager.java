/*
 * Shows a per-user list of scanned barcodes, backed by a text file that holds one escaped
 * key=value record per line. The list gets its rows from getItemCount and getItemView and reloads
 * through loadItems, which rereads the file via BarcodeHistory. Each change (a new scan, a delete
 * or a clear) edits the in-memory history, writes the whole file back with save, and then
 * refreshes the list. BarcodeHistory re-sorts newest first after every read and update, so
 * position 0 holds the latest scan. Tapping a row opens its text unless its type is product or
 * text, and the touch listener's second callback opens a copy/delete menu.
 */
package torsalor.up.util.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.ResourceButton;
import torsalor.up.util.layout.RoundRectText;

public class BarcodeManager extends UpListDialog {

	public static final String SHORTCUT = "torsalor:barcode";
	
	/**
	 * Created once per dialog for the layout's user and shared by the list callbacks and the
	 * button actions.
	 */
	private final BarcodeHistory mHistory;
	
	public BarcodeManager(UpLayout layout) {
		super(layout, R.string.nobarcode, false, false, false);
		mHistory = new BarcodeHistory(upLayout.user);
		frame.title.setText(R.string.barcodemanager);
		// The bottom padding is 40 + 56 = 96 scaled units, against 40 at each side.
		frame.surprise.setPadding(
				UpLayout.scale(40), 0,
				UpLayout.scale(40), UpLayout.scale(40 + 56));
		setTextButton(R.string.clear, new Runnable() {
			@Override
			public void run() {
				// An empty history gets a notice instead of a confirm, so clearing never rewrites
				// an empty file.
				if (mHistory.size() == 0) {
					Alert.alert(context, R.string.cfm_clear_nothing);
				} else {
					Confirm.confirm(context, context.getString(R.string.cfm_clear), new Runnable() {
						@Override
						public void run() {
							// Cleared on the UI thread, where the list's adapter reads the history.
							mHistory.clear();
							mHistory.save();
							list.refreshData(-1);
						}
					}, null);
					
				}
				
			}
		});
		setRectButton(new ResourceButton.ButtonResource(R.drawable.button_scan, R.drawable.button_scan_pressed), new Runnable() {
			@Override
			public void run() {
				try {
					BarcodeCaptureDialog.OnScanSuccessed onScanSuccessed = new BarcodeCaptureDialog.OnScanSuccessed() {
						@Override
						public void run(Context context, 
								Bitmap bitmap, 
								String format, String text, String type,
								String metaData, String content) {
							// The scan is stored if any one of text, type or content is non-null;
							// a result with all three null is dropped and the file is left
							// untouched.
							if (text != null || type != null || content != null) {
								mHistory.update(text, format, type, metaData, content);
								mHistory.save();
								// The new item's date is the current time, so the sort in update
								// puts it at index 0 and selecting 0 shows the scan just made.
								list.refreshList();
								list.setSelection(0);
							}
						}
					};
					BarcodeCaptureDialog scanner = new BarcodeCaptureDialog(context, onScanSuccessed);
					scanner.startDialog();
				} catch (Exception error) {
					Alert.alert(context, error.getLocalizedMessage());
				}
			}
		});
		MobclickAgent.onEvent(getContext(), "feature_barcode");
		list.refreshData(150);
	}
	
	@Override
	protected int getItemCount() {
		return mHistory.size();
	}

	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are cast to BarcodeItemView below, so every view this adapter hands out
		// must be one.
		if (convertView == null) {
			convertView = new BarcodeItemView(context);
		}
		// Final so the tap and menu closures act on the item bound to this row.
		final BarcodeItem item = mHistory.get(position);
		
		String f = item.content;
		// Non-blank metaData is appended on a second line (history saved before joined its lines
		// with "<br>"). This assumes metaData is non-null, because trim() on null throws.
		if (!item.metaData.trim().equals("")) f += "\n" + item.metaData.replace("<br>", "\n");
		
		((BarcodeItemView)convertView).set(
				item.format + "/" + item.type,
				Utils.getStandardTime(item.date),
				item.text,
				f
			);
		((BarcodeItemView)convertView).setOnTouchListener(new TouchListener(convertView,
				new Runnable() {
					@Override
					public void run() {
						// The match ignores case and null-safe, so a null type goes to Url.open
						// and only product or text types get the alert.
						if ("product".equalsIgnoreCase(item.type) ||
								"text".equalsIgnoreCase(item.type)) {
							Alert.alert(context, context.getString(R.string.file_cant_open));
						} else {
							Url.open(upLayout, item.text);
						}
					}
				},
				new Utils.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						MenuList menu = new MenuList(context);
						menu.addLine(R.string.copy, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								Utils.copyText(context, item.text);
							}
						});
						menu.addLine(R.string.delete, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
									@Override
									public void run() {
										// Removes by the position captured when this row was
										// bound; the refresh that follows rebinds all rows with
										// fresh positions.
										mHistory.remove(position);
										mHistory.save();
										list.refreshData(-1);
									}
								}, null);
								
							}
						});
						Menu.show(menu);
					}
				}
			).setBg(Skin.BG, Skin.BG_PRESSED));
		return convertView;
	}
	
	/**
	 * loadMode is ignored: the whole file is always reread. Since every change saves at once,
	 * nothing unsaved is lost.
	 */
	protected void loadItems(int loadMode) {
		mHistory.read();
		list.setHeaderLastUpdate();
		list.refreshList();
	}
	
	/**
	 * One scan record, unchanged after construction; date orders the history.
	 */
	public static class BarcodeItem {
		public final String text;
		public final String format;
		public final String type;
		public final String metaData;
		public final String content;
		public final long date;
		public BarcodeItem(String text,
				String format,
				String type,
				String metaData,
				String content
		) {
			this.text = text;
			this.format = format;
			this.type = type;
			this.metaData = metaData;
			this.content = content;
			// Set at creation, so a new scan always sorts ahead of older ones.
			this.date = System.currentTimeMillis();
		}
		/**
		 * Parses one line written by toString: pairs are split on "&", each key from its value on
		 * "=", and each value is unescaped. A missing or bad date becomes 0, which sorts that item
		 * last.
		 */
		public BarcodeItem(String str) {
			final HashMap<String, String> map = Utils.string2map(str, "&", "=", true);
			text = Encode.unescape(map.get("text"));
			format = Encode.unescape(map.get("format"));
			type = Encode.unescape(map.get("type"));
			metaData = Encode.unescape(map.get("metadata"));
			content = Encode.unescape(map.get("content"));
			date = Utils.getLong(map.get("date"), 0);
		}
		/**
		 * Builds "text=…&format=…&type=…&metaData=…&content=…&date=<millis>" with each string
		 * passed through Encode.escape. Because read splits the file on newlines, the escaped form
		 * must contain none.
		 */
		public String toString() {
			String item = "";
			item += "text=" + Encode.escape(text);
			item += "&format=" + Encode.escape(format);
			item += "&type=" + Encode.escape(type);
			item += "&metaData=" + Encode.escape(metaData);
			item += "&content=" + Encode.escape(content);
			item += "&date=" + date;
			return item;
		}
	}
	
	/**
	 * Holds one user's scans in memory, sorted newest first after each read and update, and
	 * persisted whole by save.
	 */
	public static class BarcodeHistory {
		
		private final User user;
		public BarcodeHistory(User user) {
			this.user = user;
		}
		private final ArrayList<BarcodeItem> items = new ArrayList<BarcodeItem>();
		
		/**
		 * Clears first, so a missing user root, an unreadable file or blank content all leave an
		 * empty history.
		 */
		public void read() {
			items.clear();
			final String path = getBarcodeConfig(user.id);
			if (path == null) return;
			final byte[] bytes = Utils.getFileContent(path);
			if (bytes == null) return;
			// Uses the platform default charset, the same as getBytes in save, so a round trip
			// keeps the text intact.
			final String content = new String(bytes);
			if (content.trim().length() == 0) return;
			final String[] lines = content.split("\n");
			if (lines.length == 0) return;
			
			for (int i = 0; i < lines.length; i ++) {
				final BarcodeItem item = new BarcodeItem(lines[i]);
				items.add(item);
			}
			// Sorts after loading, so the order of lines in the file does not matter.
			Collections.sort(items, new CompratorForBarcodeItem());
		}
		
		/**
		 * Appends and re-sorts instead of inserting at 0, so order rests on dates alone.
		 */
		public void update(String text, String format, String type, String metaData, String content) {
			final BarcodeItem item = new BarcodeItem(text, format, type, metaData, content);
			items.add(item);
			Collections.sort(items, new CompratorForBarcodeItem());
		}
		
		/**
		 * Rewrites the whole file, joining records with "\n" and adding no trailing newline: two
		 * items give "a\nb". An empty history writes zero bytes, which read treats as empty; a
		 * null path writes nothing.
		 */
		public void save() {
			final String path = getBarcodeConfig(user.id);
			if (path == null) return;
			String rtn = "";
			for (int i = 0; i < items.size(); i ++) {
				final String str = items.get(i).toString();
				if (str == null) continue;
				if (!rtn.equals("")) rtn += "\n";
				rtn += str;
			}
			final byte[] bytes = rtn.getBytes();
			Utils.putFileContent(path, bytes);
		}
		
		public void clear() {
			items.clear();
		}
		
		public boolean isNull() {
			return items.size() == 0;
		}
		
		public int size() {
			return items.size();
		}
		
		public BarcodeItem get(int index) {
			return items.get(index);
		}
		
		public void remove(int index) {
			items.remove(index);
		}
		
	}
	
	/**
	 * Builds "<user root>/barcode.cfg", or returns null when the user has no root, which makes
	 * read and save do nothing.
	 */
	public static String getBarcodeConfig(String userid) {
		final String root = Utils.getUserRoot(userid);
		return root == null ? null : root + "/barcode.cfg";
	}
	
	/**
	 * Orders by date, newest first.
	 */
	public static class CompratorForBarcodeItem implements Comparator<BarcodeItem> {
		@Override
		public int compare(BarcodeItem f1, BarcodeItem f2) {
			// With f1.date 100 and f2.date 200, diff is 100 and the result is 1, so f1 goes after
			// f2. Returning the sign instead of casting diff to int avoids truncating a large long
			// difference.
			long diff = f2.date - f1.date;
			return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
		}
		@Override
		public boolean equals(Object obj) {
			return true;
		}
	}
	
	/**
	 * One row: the hint badge and title share a horizontal first line, and the content and footer
	 * stack below it.
	 */
	public class BarcodeItemView extends LinearLayout {
		public final RoundRectText hint;
		public final CnTextView title;
		public final CnTextView content;
		public final CnTextView footer;
		@SuppressWarnings("deprecation")
		public BarcodeItemView(Context context) {
			super(context);
			
			int p = UpLayout.scale(15);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(p, p, p, p);
			setBackgroundColor(Skin.BG);
			
			LinearLayout firstLine = new LinearLayout(context);
			firstLine.setBackgroundColor(Color.TRANSPARENT);
			firstLine.setOrientation(LinearLayout.HORIZONTAL);
			firstLine.setGravity(Gravity.CENTER_VERTICAL);
			hint = new RoundRectText(context);
			firstLine.addView(hint,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(13);
			title.setTextColor(Skin.COLOR_DARK);
			title.setSingleLine(false);
			// The 10-unit left padding separates the title from the hint badge.
			title.setPadding(UpLayout.scale(10), 0, 0, 0);
			firstLine.addView(title,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(firstLine,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
			
			content = new CnTextView(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(13);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine(false);
			addView(content, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			footer = new CnTextView(context);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(12);
			footer.setTextColor(Skin.COLOR_DARK);
			footer.setSingleLine(false);
			addView(footer, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		/**
		 * A null hint or title shows as empty text. A null content or footer sets its view to GONE
		 * so it takes no space, and non-null text sets it back to VISIBLE; recycled rows need that
		 * reset.
		 */
		public void set(String hineText, String titleText, String contentText, String footerText) {
			hint.setText(hineText == null ? "" : hineText);
			title.setText(titleText == null ? "" : titleText);
			if (contentText != null) {
				content.setText(contentText);
				content.setVisibility(View.VISIBLE);
			} else {
				content.setVisibility(View.GONE);
			}
			if (footerText != null) {
				footer.setText(footerText);
				footer.setVisibility(View.VISIBLE);
			} else {
				footer.setVisibility(View.GONE);
			}
		}
	}
	
}
