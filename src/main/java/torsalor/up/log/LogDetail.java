/*
 * Shows one log file as a scrolling list of cards inside an UpDialog, titled with the file's date.
 * LogList splits the file into entries. The anonymous adapter binds entry n to a recycled
 * LogItemView through set, which parses the entry into level badge, time, message and source.
 * Tapping a card passes the message it currently shows to Storage.copyText.
 */
package torsalor.up.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.RoundRectText;

public class LogDetail extends UpDialog {
	
	/**
	 * Loaded once in the constructor and read by position in the adapter, so the list reflects the
	 * file as it stood when the dialog opened.
	 */
	final LogList log;

	public LogDetail(NozaLayout upLayout, String logFile) {
		super(upLayout, false);
		
		frame.title.setText(Log.getLogDate(context, logFile));
		
		log = new LogList(context, logFile);
		ListView logView = new ListView(context);
		// A transparent background, cache colour hint and selector, with no dividers and no fading
		// edge, leave each card's own border and padding as the only separators.
		logView.setBackgroundColor(Color.TRANSPARENT);
		logView.setCacheColorHint(Color.TRANSPARENT);
		logView.setFadingEdgeLength(0);
		logView.setDividerHeight(0);
		logView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		logView.setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(5), Noza.scale(5));
		logView.setAdapter(new BaseAdapter() {

			public View getView(int position, View view, ViewGroup parent) {
				// Only a null convertView creates a new row. Recycled rows are rebound by set,
				// which replaces every text and the tap action, so no text from the previous entry
				// is left over.
				if (view == null) view = new LogItemView(context);
				((LogItemView) view).set(log.get(position));
				return view;
			}
			public int getCount() {
				return log.size();
			}
			public Object getItem(int position) {
				// getItem and getItemId both return the position, not the entry string.
				return position;
			}
			public long getItemId(int position) {
				return position;
			}
			
		});

		frame.content.addView(logView);

	}

	/**
	 * One card: a bordered block holding a row with the level badge (hint) and the time (title),
	 * followed by the message (content) and the source (footer).
	 */
	public static class LogItemView extends LinearLayout {
		/**
		 * Replaced on every set call and read at tap time, so a recycled view copies whichever
		 * entry it last showed.
		 */
		Runnable runnable = null;
		public final TextView title;
		public final TextView content;
		public final TextView footer;
		public final RoundRectText hint;
		
		final Storage.OnMotionEvent longPressRunnable = null;
		
		public LogItemView(Context context) {
			super(context);
			int space = Noza.scale(5);
			int spaceLarge = Noza.scale(10);
			setPadding(space, space, space, space);
		
			Border linear = new Border(context, Skin.BLOCK_LINE);
			linear.setOrientation(LinearLayout.VERTICAL);
			linear.setPadding(spaceLarge, spaceLarge, spaceLarge, spaceLarge);
			linear.setBackgroundColor(Skin.BLOCK_BG);
			
			LinearLayout titleLine = new LinearLayout(context);
			titleLine.setBackgroundColor(Color.TRANSPARENT);
			titleLine.setOrientation(LinearLayout.HORIZONTAL);
			titleLine.setGravity(Gravity.CENTER_VERTICAL);
			
			hint = new RoundRectText(context);
			titleLine.addView(hint, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			title = new TextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(13);
			title.setTextColor(Skin.COLOR_DARK);
			title.setSingleLine(false);
			title.setPadding(space, 0, 0, 0);
			titleLine.addView(title, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			linear.addView(titleLine, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			content = new TextView(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(13);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine(false);
			linear.addView(content, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			footer = new TextView(context);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(12);
			footer.setTextColor(Skin.COLOR_DARK);
			footer.setSingleLine(false);
			linear.addView(footer, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			linear.setClickable(true);
			// The tap callback reads runnable when it fires rather than capturing it here, which
			// lets set swap the action after construction.
			linear.setOnTouchListener(new TouchListener(linear,
				new Runnable() { public void run() { if (runnable != null) runnable.run(); } },
				new Storage.OnMotionEvent() { public void run(MotionEvent event) { if (longPressRunnable != null) longPressRunnable.run(event); } }
			).setBg(Color.WHITE, Skin.BG));
			
			addView(linear, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * Parses "[time][level][source]message". For "[12:00][Error][Main] boom": t="12:00",
		 * l="Error", src="Main", msg=" boom", so msg keeps the character after the third ']'. Each
		 * "+2" skips the "][" between fields. A line lacking three bracketed fields shows and
		 * copies the whole line as its message, with the other texts cleared.
		 */
		private void set(final String message) {
			try {
				// substring(1) drops the first character without checking it. LogList prefixes '['
				// to any entry lacking one, so this character is the opening bracket.
				String _message = message.substring(1);
				
				String t = _message.substring(0,_message.indexOf("]"));
				String tmp = _message.substring(_message.indexOf("]")+2);
				
				String l = tmp.substring(0, tmp.indexOf("]"));
				tmp = tmp.substring(tmp.indexOf("]")+2);
				
				String src = tmp.substring(0,tmp.indexOf("]"));
				
				final String msg = tmp.substring(tmp.indexOf("]")+1);
				
				// Level names are compared case-insensitively. Exception, Error and every other
				// level each get their own badge colour.
				int color;
				if (l.equalsIgnoreCase("Exception")) {
					color = Color.parseColor("#F82525");
				} else if (l.equalsIgnoreCase("Error")) {
					color = Color.parseColor("#FF8040");
				} else {
					color = Color.parseColor("#0098C4");
				}

				this.hint.setText(l);
				this.hint.paint.setColor(color);
				this.title.setText(t);
				this.content.setText(msg);
				this.footer.setText(src);
				
				runnable = new Runnable() {
					public void run() {
						Storage.copyText(getContext(), msg);
					}
				};
			} catch (Exception e) {
				this.hint.setText("");
				this.title.setText("");
				this.content.setText(message);
				this.footer.setText("");
				runnable = new Runnable() {
					public void run() {
						Storage.copyText(getContext(), message);
					}
				};
			}
		}	
	}

}
