/*
 * Shows one mix item in a single reusable frame that holds one child view per item kind plus an
 * edit and delete overlay. set picks the child for the item's type, hides the other four, fills
 * the chosen one, and attaches a tap handler only to image and link items that are not waiting.
 * setEdit decides whether the overlay and each of its buttons show. ShowItemListeners lets callers
 * run keyed hooks on the shown view each time set runs.
 */
package torsalor.up.mix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.mix.buttons.ItemButtonsView;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.mix.choice.ItemSingleChoiceView;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ResourceButton;

public class MixItemView extends FrameLayout {
	
	private final UpLayout upLayout;
	private final Context context;
	
	private final CnTextView textView;
	private final ItemLinkView linkView;
	private final ItemImageView imageView;
	private final ItemSingleChoiceView singleChoiceView;
	private final ItemButtonsView buttonsView;
	private final ResourceButton edit, remove;
	/**
	 * Added last, so the frame draws it above the content views; it starts GONE until setEdit
	 * gives it a callback.
	 */
	private final LinearLayout cover;
	
	public MixItemView(UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		setBackgroundColor(Skin.BG);
		setPadding(
			UpLayout.scale(35), UpLayout.scale(10), 
			UpLayout.scale(35), UpLayout.scale(10));
		
		textView = new CnTextView(context);
		textView.setTextSelectable(true);
		linkView = new ItemLinkView(context);		
		imageView = new ItemImageView(context);
		singleChoiceView = new ItemSingleChoiceView(context);
		buttonsView = new ItemButtonsView(upLayout);
		addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(linkView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(singleChoiceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(buttonsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		edit = new ResourceButton(context, 
			new ResourceButton.ButtonResource(R.drawable.button_edit, R.drawable.button_edit_pressed), 
			null);
		remove = new ResourceButton(context, 
			new ResourceButton.ButtonResource(R.drawable.button_delete, R.drawable.button_delete_pressed), 
			null);
		
		cover = new LinearLayout(context);
		cover.setOrientation(LinearLayout.HORIZONTAL);
		cover.setGravity(Gravity.RIGHT | Gravity.TOP);
		final int size = UpLayout.scale(36);
		cover.addView(remove, size, size);
		cover.addView(edit, size, size);
		cover.setVisibility(View.GONE);
		addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * The overlay shows if at least one callback is given, and each button shows only when its own
	 * callback is non-null. Any Error or Exception here is caught and dropped without a log.
	 */
	public void setEdit(final Runnable onEdit, final Runnable onDelete) {
		try {
			edit.setClickRunnable(onEdit);
			edit.setVisibility(onEdit == null ? View.GONE : View.VISIBLE);
			remove.setClickRunnable(onDelete);
			remove.setVisibility(onDelete == null ? View.GONE : View.VISIBLE);
			cover.setVisibility((onEdit == null && onDelete == null) ? View.GONE : View.VISIBLE);
		} catch (final Error e) {
		} catch (final Exception e) {}
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	public void set(final Item item, final boolean showDateOnAlarm, final boolean isWaiting, final ShowItemListeners onShow, final Runnable onRefresh) {
		// Any Error or Exception is logged and not rethrown, so a failure part way through leaves the view
		// partly updated. For example, Color.parseColor throws on a colour string it cannot read.
		try {
			// The instanceof checks run in this order, so an item matching an earlier type never
			// reaches a later branch. An item of none of these types changes nothing and leaves
			// the previous content in place.
			if (item instanceof ItemImage) {
				linkView.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				singleChoiceView.setVisibility(GONE);
				buttonsView.setVisibility(View.GONE);
				final ItemImage itemImage = (ItemImage)item;
				// While waiting, the handler is removed so taps do nothing; otherwise the whole
				// frame reacts and shows the pressed background.
				setOnTouchListener(isWaiting ? null : 
					new TouchListener(MixItemView.this, new Runnable() {
						@Override
						public void run() {
							// A link that is only spaces, such as "  ", trims to empty and opens
							// the image viewer instead.
							if (itemImage.link != null && itemImage.link.trim().length() > 0) {
								Url.open(upLayout, itemImage.link);
							} else {
								ImageViewer.view(upLayout, itemImage.icon, onRefresh);
							}
						}
					}, null).setBg(Skin.BG, Skin.BG_PRESSED));
				imageView.setVisibility(View.VISIBLE);
				imageView.set(upLayout, itemImage, isWaiting);
				if (onShow != null) onShow.run(this, imageView, item);
			} else if (item instanceof ItemLink) {
				textView.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				singleChoiceView.setVisibility(GONE);
				buttonsView.setVisibility(View.GONE);
				setOnTouchListener(isWaiting ? null : 
					new TouchListener(MixItemView.this, new Runnable() {
						@Override
						public void run() {
							Url.open(upLayout, ((ItemLink)item).link);
						}
					}, null).setBg(Skin.BG, Skin.BG_PRESSED));
				linkView.set(upLayout, (ItemLink)item, isWaiting);
				if (onShow != null) onShow.run(this, linkView, item);
				linkView.setVisibility(View.VISIBLE);
			} else if (item instanceof ItemText) {
				linkView.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				singleChoiceView.setVisibility(GONE);
				buttonsView.setVisibility(View.GONE);
				// Clears any tap handler left from an image or link item shown earlier in this
				// reused view.
				setOnTouchListener(null);

				final ItemText itemText = (ItemText)item;
				textView.setBackgroundColor(Color.parseColor(itemText.textBg));
				// The padding value is scaled before use, and the same result goes on all four
				// sides.
				final int padding = UpLayout.scale(itemText.padding);
				textView.setPadding(padding, padding, padding, padding);
				textView.setTextSize(itemText.textSize);
				textView.setTextColor(Color.parseColor(itemText.textColor));
				// The match ignores case, so "Right" aligns right, and any other value, null
				// included, falls to left alignment.
				if ("right".equalsIgnoreCase(itemText.gravity)) {
					textView.setGravity(Gravity.RIGHT);
				} else if ("center".equalsIgnoreCase(itemText.gravity)) {
					textView.setGravity(Gravity.CENTER);
				} else {
					textView.setGravity(Gravity.LEFT);
				}
				textView.setLineSpacing(UpLayout.scale(8), 1);
				textView.setBold(itemText.bold);
				textView.setEmojiText(itemText.text);
				textView.setTextSelectable(true);
				if (onShow != null) onShow.run(this, textView, item);
				textView.setVisibility(View.VISIBLE);
			} else if (item instanceof ItemSingleChoice) {
				textView.setVisibility(GONE);
				linkView.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				buttonsView.setVisibility(View.GONE);
				setOnTouchListener(null);
				singleChoiceView.setOptions(((ItemSingleChoice)item).options);
				if (onShow != null) onShow.run(this, singleChoiceView, item);
				singleChoiceView.refresh();
				singleChoiceView.setVisibility(VISIBLE);
			} else if (item instanceof ItemAlarm) {
				textView.setVisibility(View.GONE);
				linkView.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				singleChoiceView.setVisibility(GONE);
				setOnTouchListener(null);
				// Alarms and button groups share buttonsView and go through its matching set
				// overload with the same date flag.
				buttonsView.set((ItemAlarm)item, showDateOnAlarm);
				if (onShow != null) onShow.run(this, buttonsView, item);
				buttonsView.refresh();
				buttonsView.setVisibility(View.VISIBLE);
			} else if (item instanceof ItemButtons) {
				textView.setVisibility(View.GONE);
				linkView.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				singleChoiceView.setVisibility(GONE);
				setOnTouchListener(null);
				buttonsView.set((ItemButtons)item, showDateOnAlarm);
				if (onShow != null) onShow.run(this, buttonsView, item);
				buttonsView.refresh();
				buttonsView.setVisibility(View.VISIBLE);
			}
		} catch (final Error e) {
			Log.e("MixItemView", "Could not show item", e);
		} catch (final Exception e) {
			Log.e("MixItemView", "Could not show item", e);
		}
	}
	
	/**
	 * Returns the edit button's top-left corner in window coordinates, taken at the time of the
	 * call.
	 */
	public Point getEditIconPosition() {
		final int[] location = new int[2];
		edit.getLocationInWindow(location);
		return new Point(location[0], location[1]);
	}

	public static abstract class ShowItemListener {
		public abstract void run(MixItemView layout, View view, Item item);
	}

	public static class ShowItemListeners {
		
		/**
		 * Keyed by id, so each id holds at most one listener.
		 */
		private final HashMap<String, ShowItemListener> listeners = new HashMap<String, ShowItemListener>();
		
		/**
		 * Adding with an id already present replaces the earlier listener.
		 */
		public void add(final String id, final ShowItemListener listener) {
			listeners.remove(id);
			listeners.put(id, listener);
		}
		
		public void remove(final String id) {
			listeners.remove(id);
		}
		
		public int size() {
			return listeners.size();
		}
		
		public void clear() {
			listeners.clear();
		}
		
		/**
		 * Calls every stored listener with the same arguments; HashMap iteration gives no set
		 * order among them.
		 */
		public void run(final MixItemView layout, final View view, final Item item) {
			final Iterator<String> ids = listeners.keySet().iterator();
			while (ids.hasNext()) {
				final ShowItemListener listener = listeners.get(ids.next());
				if (listener != null) listener.run(layout, view, item);
			}
		}
		
	}

}
