/*
 * Shows a dialog in which the user builds a string by tapping emoji tiles and confirms it with OK.
 * The grid's adapter treats Emoji.LIST followed by Emoji.SMILEY as one index range. Each tap
 * appends the matching string to the stored input and redraws the header preview, and the clear
 * button empties both. OK closes the dialog and passes the built string to onSelected. Scrolling
 * past the first rows shows a go-to-top button on the dialog frame.
 */
package torsalor.up.util.layout;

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

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Emoji;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.ResourceButton.ButtonResource;

public class EmojiSelector extends UpDialog {

	private final GridView grid;
	private final BaseAdapter adapter;
	/**
	 * The accumulated selection. Every tap appends to it and the preview is redrawn from it, so it
	 * is the only source of the text.
	 */
	private String input = "";

	public EmojiSelector(UpLayout upLayout, final StringRunnable onSelected) {
		super(upLayout, false);

		frame.title.setText(R.string.emoji);

		final CnTextView inputer = new CnTextView(context);
		inputer.setPadding(0, 0, UpLayout.scale(20), 0);
		inputer.setGravity(Gravity.CENTER_VERTICAL);
		inputer.setMinimumHeight(UpLayout.scale(48));
		inputer.setHintTextColor(Skin.COLOR_DARK);
		inputer.setHint(R.string.emoji_input_hint);

		// Clears both the stored string and the preview, keeping the two in step.
		final ImageButton clear = new ImageButton(context, R.drawable.web_delete, new Runnable() {
			@Override
			public void run() {
				input = "";
				inputer.setText("");
			}
		});

		final LinearLayout inputerLayout = new LinearLayout(context);
		inputerLayout.setOrientation(LinearLayout.HORIZONTAL);
		inputerLayout.setGravity(Gravity.CENTER_VERTICAL);
		inputerLayout.setPadding(UpLayout.scale(20), UpLayout.scale(15), UpLayout.scale(20), UpLayout.scale(15));
		inputerLayout.addView(inputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		inputerLayout.addView(clear, UpLayout.scale(28), UpLayout.scale(28));

		frame.header.setBackgroundColor(Skin.BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(inputerLayout);
		frame.header.addView(new Line(context));

		// set grid view
		grid = new GridView(context);
		grid.setBackgroundColor(Skin.BG);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(6);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// In a six-column grid the first visible cell is a multiple of 6, so this fires
				// from 12 onward, once the first two rows have scrolled away. The button jumps
				// back to cell 0.
				if (firstVisibleItem > 6) {
					frame.surprise.showGoTop(new ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed),
							new Runnable() {
								@Override
								public void run() {
									grid.setSelection(0);
								}
							});
				} else {
					frame.surprise.hideGoTop();
				}
			}
		});
		adapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new EmojiGridItemView();
				}
				final EmojiGridItemView itemView = (EmojiGridItemView) convertView;
				itemView.set(position);
				if (onSelected != null) {
					itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
						@Override
						public void run() {
							// Positions past the end of Emoji.LIST index into Emoji.SMILEY: with a
							// LIST of length 10, position 12 appends SMILEY[2].
							if (position > Emoji.LIST.length - 1) {
								input += Emoji.SMILEY[position - Emoji.LIST.length];
							} else {
								input += Emoji.LIST[position];
							}
							inputer.setEmojiText(input);
						}
					}, null).setBg(Skin.BG, Skin.BG_PRESSED));
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				// One grid holds both arrays back to back, so the count is their combined length.
				return Emoji.LIST.length + Emoji.SMILEY.length;
			}
		};
		grid.setAdapter(adapter);

		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(grid);

		setOk(new Runnable() {
			@Override
			public void run() {
				// Empty or whitespace-only input shows a toast and keeps the dialog open. If
				// onSelected is null, no tile has a listener, so input stays empty and OK always
				// stops here.
				if ((input == null) || (input.trim().length() == 0)) {
					Alert.toast(context, R.string.emoji_input_hint);
					return;
				}
				// The dialog is dismissed before the callback runs.
				dismiss();
				onSelected.run(input);
			}
		});
	}

	/**
	 * Grid tile that shows an emoji image above its text label, inside a dark Border.
	 */
	private class EmojiGridItemView extends Border {

		final ImageView icon;
		final CnTextView text;
		final Paint paint;

		public EmojiGridItemView() {
			super(EmojiSelector.this.context, Skin.COLOR_DARK);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER);
			this.setBackgroundColor(Skin.BG);
			final int padding = UpLayout.scale(10);
			this.setPadding(padding, padding, padding, padding);
			icon = new ImageView(context);
			text = new CnTextView(context);
			text.setTextColor(Skin.COLOR_DARK);
			text.setTextSize(10);
			text.setSingleLine();
			text.setPadding(0, padding, 0, 0);

			paint = new Paint();
			paint.setColor(Skin.COLOR_DARK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);

			this.addView(icon, UpLayout.scale(42), UpLayout.scale(42));
			this.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Uses the same index split as the tap handler. Drawables are looked up by name:
		 * emoji_<position> for LIST entries, and smiley_<index> for SMILEY entries, with index
		 * counted from the start of SMILEY.
		 */
		public void set(int position) {
			if (position > Emoji.LIST.length - 1) {
				final int index = position - Emoji.LIST.length;
				icon.setImageDrawable(Drawables.getDrawable(context, "resource://smiley_" + index));
				text.setText(Emoji.SMILEY[index]);
			} else {
				icon.setImageDrawable(Drawables.getDrawable(context, "resource://emoji_" + position));
				text.setText(Emoji.LIST[position]);
			}
		}
	}
}
