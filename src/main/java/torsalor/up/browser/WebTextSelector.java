/*
 * Lists text blocks in a dialog with a check icon on each row, and tapping a row toggles its text
 * in the selections list. The adapter rebinds recycled TextSelectorItem rows through set, which
 * reads selections to draw the check state, so that list alone decides what is shown as picked. OK
 * joins the chosen texts in tap order, each preceded by CRLF, and passes the result to the
 * callback before closing.
 */
package torsalor.up.browser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.Skin;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.TouchListener;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ResourceButton;

public class WebTextSelector extends UpDialog {
	
	/**
	 * Chosen texts in tap order; identical strings share one entry because membership is checked
	 * with contains.
	 */
	private final ArrayList<String> selections = new ArrayList<String>();
	
	private final ListView listView;
	
	public WebTextSelector(final NozaLayout upLayout, final ArrayList<String> strings, final Utils.StringRunnable onSelected) {
		super(upLayout, false);
		frame.title.setText(R.string.choosetext);
		listView = new ListView(context);
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Color.LTGRAY));
		listView.setDividerHeight(Noza.scale(1));
		listView.setFadingEdgeLength(0);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The go-to-top button appears once the first visible row index exceeds 1.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(
						new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed),
						new Runnable() {
							@Override
							public void run() {
								listView.setSelection(0);
							}
						}
					);
				} else { frame.surprise.hideGoTop(); }
			}
		});
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
                // strings must not be null; an empty list just shows no rows.
                return strings.size();
            }
			@Override
			public Object getItem(int position) {
                return position;
            }
			@Override
			public long getItemId(int position) {
                return position;
            }
			@Override
			public View getView(int position, View convertedView, ViewGroup parent) {
				if (convertedView == null) {
					// A new row is built only when no recycled view is offered.
					convertedView = new TextSelectorItem();
				}
				// Each binding rewrites the text, the check icon and the touch handler, since a
				// recycled row may have shown another string.
				try {
					((TextSelectorItem)convertedView).set(strings.get(position));
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertedView;
			}
        };
		listView.setAdapter(adapter);
		frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setOk(new Runnable() {
			@Override
			public void run() {
				// With nothing selected the callback gets an empty string; picking A then B gives
				// CRLF, A, CRLF, B.
				String rtn = "";
				for (int i = 0; i < selections.size(); i++) {
					rtn += "\r\n" + selections.get(i);
				}
				onSelected.run(rtn);
				dismiss();
			}
		});
		MobclickAgent.onEvent(getContext(), "feature_navigation_textselector");
	}
	
	/**
	 * A row with a 48-unit check icon on the left and multiline text filling the rest; as an inner
	 * class it shares the dialog's selections and context.
	 */
	public class TextSelectorItem extends LinearLayout {
		private final CnTextView title;
		private final ImageView selector;
		public TextSelectorItem() {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.TOP);
			setBackgroundColor(Color.TRANSPARENT);
			final int padding = Noza.scale(10);
			setPadding(padding, padding, padding, padding);
			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(15);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine(false);
			// Placeholder text shown until set binds a real string.
			title.setText(R.string.waiting);
			selector = new ImageView(context);
			selector.setImageResource(R.drawable.check_off);
			addView(selector, new LinearLayout.LayoutParams(Noza.scale(48), Noza.scale(48)));
			addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			setClickable(true);
		}
		/**
		 * Replaces the touch listener on every call so the handler toggles the current text and
		 * not one from an earlier binding; setBg is given transparent and light gray.
		 */
		public void set(final String text) {
			title.setText(text);
			selector.setImageResource(selections.contains(text) ? R.drawable.check_on : R.drawable.check_off);
			setOnTouchListener(
				new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						if (selections.contains(text)) {
							selections.remove(text);
							selector.setImageResource(R.drawable.check_off);
						} else {
							selections.add(text);
							selector.setImageResource(R.drawable.check_on);
						}
					}
				}, null).setBg(Color.TRANSPARENT, Color.LTGRAY)
			);
		}
	}
}
