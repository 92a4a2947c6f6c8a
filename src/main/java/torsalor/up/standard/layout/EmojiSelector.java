/*
 * Dialog for composing a string of emoji. A six-column grid lists every entry of Emoji.LIST. Each
 * tap appends that entry to the input field and redraws the header text, and the clear button
 * empties both. OK rejects blank input with a toast; otherwise it dismisses the dialog, then hands
 * the accumulated string to onSelected. Scrolling past the first rows shows a go-top button that
 * jumps the grid back to its first item.
 */
package torsalor.up.standard.layout;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Emoji;
import torsalor.up.standard.clazz.TouchListener;

public class EmojiSelector extends UpDialog {
	
	public EmojiSelector(final NozaLayout upLayout, final Storage.StringRunnable onSelected) {
		super(upLayout, false);
		
		this.frame.title.setText(R.string.emoji);
		
		final CnTextView inputer = new CnTextView(context);
		inputer.setPadding(0, 0, Noza.scale(20), 0);
		inputer.setGravity(Gravity.CENTER_VERTICAL);
		inputer.setMinimumHeight(Noza.scale(48));
		inputer.setHintTextColor(Skin.COLOR_DARK);
		inputer.setHint(R.string.emoji_input_hint);
		final ImageButton clear = new ImageButton(context, R.drawable.web_delete, new Runnable() {
			@Override
			public void run() {
				// Both the string and the displayed text are reset so they stay in step.
				input = "";
				inputer.setText("");
			}
		});
		
		final LinearLayout inputerLayout = new LinearLayout(context);
		inputerLayout.setOrientation(LinearLayout.HORIZONTAL);
		inputerLayout.setGravity(Gravity.CENTER_VERTICAL);
		inputerLayout.setPadding(Noza.scale(20), Noza.scale(15), Noza.scale(20), Noza.scale(15));
		inputerLayout.addView(inputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		inputerLayout.addView(clear, Noza.scale(28), Noza.scale(28));
		
		this.frame.header.setBackgroundColor(Skin.BG);
		this.frame.header.setOrientation(LinearLayout.VERTICAL);
		this.frame.header.addView(inputerLayout);
		this.frame.header.addView(new Line(context));
		
		this.grid = new GridView(context);
		this.grid.setBackgroundColor(Skin.BG);
		this.grid.setCacheColorHint(Color.TRANSPARENT);
		this.grid.setFadingEdgeLength(0);
        this.grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        this.grid.setNumColumns(6);
        this.grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(
					AbsListView view,
					int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount) {
				// With six columns the first visible item is the first of a row (0, 6, 12…), so
				// this triggers once two rows have scrolled off the top.
				if (firstVisibleItem > 6) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(
							R.drawable.button_top,
							R.drawable.button_top_pressed),
						new Runnable() {
							public void run() {
								grid.setSelection(0);
							}
					});
				} else frame.surprise.hideGoTop();
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
        this.adapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Recycled views are rebound with set(position) so icon and label match the new
				// cell.
				if (convertView == null) convertView = new EmojiGridItemView();
				final EmojiGridItemView itemView = (EmojiGridItemView)convertView;
				itemView.set(position);
				
				if (onSelected != null) {
					// A fresh listener is attached on every bind, replacing the old one, so a
					// recycled view appends the emoji for its current position, not its previous
					// one.
					itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
						public void run() {
							// Appends to the dialog-wide field, so taps build up one string until
							// cleared or confirmed.
							input += Emoji.LIST[position];
							inputer.setEmojiText(input);
						}
					},null).setBg(Skin.BG, Skin.BG_PRESSED));
				}
				return convertView;
			}
			@Override
			public int getCount() {
				return Emoji.LIST.length;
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
        this.grid.setAdapter(this.adapter);
		
        this.frame.content.setBackgroundColor(Skin.BG);
		this.frame.content.addView(this.grid);
		
		this.setOk(new Runnable() {
			@Override
			public void run() {
				// Whitespace-only input is treated as empty and keeps the dialog open.
				if (input == null || input.trim().length() == 0) {
					Alert.toast(context, R.string.emoji_input_hint);
				} else {
					// The dialog is dismissed before the callback runs, so the callback sees it
					// already closed.
					dismiss();
					onSelected.run(input);
				}
			}
		});
	}
	
	/**
	 * The initializer runs right after the super constructor returns, before the rest of the
	 * constructor body, so input is already "" whenever a listener uses it.
	 */
	private String input = "";
	
	private class EmojiGridItemView extends Border {
		
		final ImageView icon;
		final CnTextView text;
		final Paint paint;
		
		public EmojiGridItemView() {
			super(context, Skin.COLOR_DARK);
			
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER);
			this.setBackgroundColor(Skin.BG);
			final int padding = Noza.scale(10);
			this.setPadding(padding, padding, padding, padding);
			
			this.icon = new ImageView(context);
			this.text = new CnTextView(context);
			this.text.setTextColor(Skin.COLOR_DARK);
			this.text.setTextSize(10);
			this.text.setSingleLine();
			this.text.setPadding(0, padding, 0, 0);
			
			this.paint = new Paint();
			this.paint.setColor(Skin.COLOR_DARK);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(1);
			
			this.addView(this.icon, Noza.scale(42), Noza.scale(42));
			this.addView(this.text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		public void set(int index) {
			// index must be valid for Emoji.LIST; the drawable is looked up by the name emoji_
			// followed by the same index.
			this.icon.setImageDrawable(Drawables.getDrawable(context, "resource://emoji_" + index));
			this.text.setText(Emoji.LIST[index]);
		}
		
	}
	
	private final GridView grid;
	private final BaseAdapter adapter;
}
