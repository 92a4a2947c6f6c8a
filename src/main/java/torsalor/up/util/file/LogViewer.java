/*
 * Shows the entries of one day's log file, as written by LogList.log, in a list. loadItems reads
 * the whole file, splits it into entries at each newline followed by "[", and getItemView hands
 * each entry to a recycled LogItemView. Its set method splits an entry into time, type badge, url
 * and message, and makes the row copy the message on tap.
 */
package torsalor.up.util.file;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.RoundRectText;

public class LogViewer extends UpListDialog {

	private final ArrayList<String> items = new ArrayList<String>();
	/**
	 * URI of the day file; also feeds the dialog title through LogList.getLogDate.
	 */
	private final String logfile;

	public LogViewer(UpLayout upLayout, String logfile) {
		super(upLayout, R.string.nocontent, false, false, false);
		this.logfile = logfile;
		frame.title.setText(LogList.getLogDate(context, logfile));
		list.refreshData(150);
	}

	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(int index, View itemView, ViewGroup parent) {
		if (itemView == null) {
			itemView = new LogItemView(context);
		}
		((LogItemView) itemView).set(items.get(index));
		return itemView;
	}

	@Override
	protected void loadItems(int mode) {
		items.clear();
		byte[] content = Utils.getFileContent(logfile);
		if (content != null) {
			// Carriage returns are removed first so "\r\n" files split the same way. Splitting
			// consumes the "[" that opened each entry, so it is restored below; the empty piece
			// before a file's leading newline is skipped.
			String[] array = new String(content).replace("\r", "").split("\n\\[");
			for (int i = 0; i < array.length; i++) {
				if ((array[i] == null) || (array[i].trim().equals(""))) {
					continue;
				} else {
					// Only a first piece, from a file not starting with a newline, still has its
					// own "[".
					if (array[i].startsWith("[")) {
						items.add(array[i]);
					} else {
						items.add("[" + array[i]);
					}
				}
			}
		}
		list.refreshList();
		list.setHeaderLastUpdate();
		// Unlike LogList, the view starts at the first row, the oldest entry of the day.
		list.setSelection(0);
	}

	/**
	 * Row layout: a horizontal line with the coloured type badge and the time, then the message,
	 * then the url in a smaller footer, on white with 10 scaled pixels of padding.
	 */
	public static class LogItemView extends LinearLayout {

		public final RoundRectText hint;
		public final CnTextView title;
		public final CnTextView content;
		public final CnTextView footer;

		public LogItemView(Context context) {
			super(context);
			final int scaledLeftMargin = UpLayout.scale(5);
			final int scaledInnerPadding = UpLayout.scale(10);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(scaledInnerPadding, scaledInnerPadding, scaledInnerPadding, scaledInnerPadding);
			setBackgroundColor(Color.WHITE);

			LinearLayout titleLine = new LinearLayout(context);
			titleLine.setBackgroundColor(Color.TRANSPARENT);
			titleLine.setOrientation(LinearLayout.HORIZONTAL);
			titleLine.setGravity(Gravity.CENTER_VERTICAL);

			hint = new RoundRectText(context);
			titleLine.addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(13);
			title.setTextColor(Skin.COLOR_DARK);
			title.setSingleLine(false);
			title.setPadding(scaledLeftMargin, 0, 0, 0);
			titleLine.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(titleLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			content = new CnTextView(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(13);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine(false);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			footer = new CnTextView(context);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(12);
			footer.setTextColor(Skin.COLOR_DARK);
			footer.setSingleLine(false);
			addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Parses "[time][Type][url]message": time goes to title, Type to hint, url to footer and
		 * the rest to content. Each "+ 2" skips the "][" between fields. A malformed entry shows
		 * and copies the whole entry as its content, with the other texts cleared.
		 */
		private void set(final String message) {
			try {
				String str = message;
				// Example: "[10:20:30][Message][u]hi" gives title "10:20:30", hint "Message",
				// footer "u" and content "hi".
				str = str.substring(1);
				final String titleStr = str.substring(0, str.indexOf("]"));
				str = str.substring(str.indexOf("]") + 2);
				final String hintStr = str.substring(0, str.indexOf("]"));
				str = str.substring(str.indexOf("]") + 2);
				final String footerStr = str.substring(0, str.indexOf("]"));
				// Only "+ 1" here, because the message follows the url's closing "]" directly.
				final String content = str.substring(str.indexOf("]") + 1);
				// Message and Unknown types stay blue; the type match ignores case.
				int hintColor = Skin.SIGN_BLUE;
				if (hintStr.equalsIgnoreCase("Exception")) {
					hintColor = Skin.SIGN_RED;
				} else if (hintStr.equalsIgnoreCase("Error")) {
					hintColor = Skin.SIGN_ORANGE;
				}
				hint.setText(hintStr);
				hint.paint.setColor(hintColor);
				title.setText(titleStr);
				this.content.setText(content);
				footer.setText(footerStr);
				// The listener is replaced on every call so a recycled row copies its current
				// entry.
				setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						Utils.copyText(getContext(), content);
					}
				}, null).setBg(Color.WHITE, Skin.BG));
			} catch (Exception ex) {
				hint.setText("");
				title.setText("");
				this.content.setText(message);
				footer.setText("");
				setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						Utils.copyText(getContext(), message);
					}
				}, null).setBg(Color.WHITE, Skin.BG));
			}
		}

	}

}
