/*
 * Shows a promotion panel downloaded as XML. load(String) fetches and parses the document on a
 * background thread, then hands the resulting Promotion to the private load on the UI thread.
 * Items among the first six positions that carry a column id or an icon become picture tiles,
 * arranged in a grid chosen by their count. All other items become text rows with a separator
 * between rows. Tiles and rows are kept in the blocks and lines lists and rebuilt only when the
 * item count changes; otherwise the existing views are refilled in place.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnViewer;
import torsalor.up.sns.user.User;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.Xml;
import torsalor.up.util.Xml.XmlElement;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.layout.PromotionLayout.Promotion.PromotionItem;

public class PromotionLayout extends LinearLayout {
	
	/**
	 * Taken from upLayout so that inner views and UI-thread posts share one context; the casts to
	 * Activity in this class require it to be an Activity.
	 */
	private final Context context;
	private final UpLayout upLayout;
	
	/**
	 * Added before lineLayout in the constructor, so picture tiles always appear above the text
	 * rows.
	 */
	private final LinearLayout blockLayout;
	private final LinearLayout lineLayout;
	
	/**
	 * Mirror the tile and row views currently attached; their sizes are compared with the incoming
	 * item counts to decide whether to rebuild.
	 */
	private final ArrayList<PromotionItemBlock> blocks = new ArrayList<PromotionItemBlock>();
	private final ArrayList<PromotionItemLine> lines = new ArrayList<PromotionItemLine>();
	
	public PromotionLayout(final UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(VERTICAL);
		blockLayout = new LinearLayout(context);
		blockLayout.setBackgroundColor(Color.TRANSPARENT);
		blockLayout.setOrientation(VERTICAL);
		lineLayout = new LinearLayout(context);
		lineLayout.setBackgroundColor(Color.TRANSPARENT);
		lineLayout.setOrientation(VERTICAL);
		this.addView(blockLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(lineLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Builds one of six fixed grid arrangements from the number of picture items, then fills each
	 * tile. Sizes derive from UpLayout.SCREEN_WIDTH, with each tile half as high as it is wide.
	 * For example, at a width of 1080 one item gives a 1080x540 tile, and two items give two
	 * 540x270 tiles side by side. The constructor argument is the title text size, so larger tiles
	 * get larger text.
	 */
	private void setBlocks(ArrayList<PromotionItem> itemsWithPic) {
		// With the same count as before, the existing tiles are kept and only refilled by the loop
		// at the end. A different count discards every tile along with the nested row and column
		// layouts.
		if (itemsWithPic.size() != blocks.size()) {
			blockLayout.removeAllViews();
			blocks.clear();
			if (itemsWithPic.size() == 0) {
				// No picture items: nothing to lay out
			}else if (itemsWithPic.size() == 1) {
				blocks.add(new PromotionItemBlock(18));
				blockLayout.setOrientation(VERTICAL);
				blockLayout.addView(blocks.get(0), new LayoutParams(UpLayout.SCREEN_WIDTH, UpLayout.SCREEN_WIDTH / 2));
			}else if (itemsWithPic.size() == 2) {
				blocks.add(new PromotionItemBlock(16));
				blocks.add(new PromotionItemBlock(16));
				blockLayout.setOrientation(HORIZONTAL);
				blockLayout.addView(blocks.get(0), new LayoutParams(UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4));
				blockLayout.addView(blocks.get(1), new LayoutParams(UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4));
			}else if (itemsWithPic.size() == 3) {
				// Three items: a large tile two thirds wide, beside a column of two small stacked
				// tiles. At width 1080 that is 720x360 next to two 360x180 tiles, so both sides
				// are 360 high.
				blocks.add(new PromotionItemBlock(17));
				blocks.add(new PromotionItemBlock(14));
				blocks.add(new PromotionItemBlock(14));
				LinearLayout v = new LinearLayout(context);
				v.setBackgroundColor(Color.TRANSPARENT);
				v.setOrientation(VERTICAL);
				v.addView(blocks.get(1), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				v.addView(blocks.get(2), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				blockLayout.setOrientation(HORIZONTAL);
				blockLayout.addView(blocks.get(0), new LayoutParams(UpLayout.SCREEN_WIDTH * 2 / 3, UpLayout.SCREEN_WIDTH / 3));
				blockLayout.addView(v, new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 3));
			} else if (itemsWithPic.size() == 4) {
				blocks.add(new PromotionItemBlock(16));
				blocks.add(new PromotionItemBlock(16));
				blocks.add(new PromotionItemBlock(16));
				blocks.add(new PromotionItemBlock(16));
				LinearLayout h1 = new LinearLayout(context);
				h1.setBackgroundColor(Color.TRANSPARENT);
				h1.setOrientation(HORIZONTAL);
				LinearLayout h2 = new LinearLayout(context);
				h2.setBackgroundColor(Color.TRANSPARENT);
				h2.setOrientation(HORIZONTAL);	
				h1.addView(blocks.get(0), new LayoutParams(UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4));
				h1.addView(blocks.get(1), new LayoutParams(UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4));
				h2.addView(blocks.get(2), new LayoutParams(UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4));
				h2.addView(blocks.get(3), new LayoutParams(UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4));
				blockLayout.setOrientation(VERTICAL);
				blockLayout.addView(h1, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				blockLayout.addView(h2, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}else if (itemsWithPic.size() == 5) {
				blocks.add(new PromotionItemBlock(16));
				blocks.add(new PromotionItemBlock(16));
				blocks.add(new PromotionItemBlock(14));
				blocks.add(new PromotionItemBlock(14));
				blocks.add(new PromotionItemBlock(14));
				LinearLayout h1 = new LinearLayout(context);
				h1.setBackgroundColor(Color.TRANSPARENT);
				h1.setOrientation(HORIZONTAL);
				LinearLayout h2 = new LinearLayout(context);
				h2.setBackgroundColor(Color.TRANSPARENT);
				h2.setOrientation(HORIZONTAL);
				h1.addView(blocks.get(0), new LayoutParams(UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4));
				h1.addView(blocks.get(1), new LayoutParams(UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4));
				h2.addView(blocks.get(2), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				h2.addView(blocks.get(3), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				h2.addView(blocks.get(4), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				blockLayout.setOrientation(VERTICAL);
				blockLayout.addView(h1, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				blockLayout.addView(h2, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}else {
				// load never passes more than six picture items, so this branch handles exactly
				// six. It uses the three-item arrangement as the top row, with a row of three
				// small tiles below.
				blocks.add(new PromotionItemBlock(17));
				blocks.add(new PromotionItemBlock(14));
				blocks.add(new PromotionItemBlock(14));
				blocks.add(new PromotionItemBlock(14));
				blocks.add(new PromotionItemBlock(14));
				blocks.add(new PromotionItemBlock(14));
				LinearLayout h1 = new LinearLayout(context);
				h1.setBackgroundColor(Color.TRANSPARENT);
				h1.setOrientation(HORIZONTAL);
				LinearLayout v = new LinearLayout(context);
				v.setBackgroundColor(Color.TRANSPARENT);
				v.setOrientation(VERTICAL);
				LinearLayout h2 = new LinearLayout(context);
				h2.setBackgroundColor(Color.TRANSPARENT);
				h2.setOrientation(HORIZONTAL);
				h1.addView(blocks.get(0), new LayoutParams(UpLayout.SCREEN_WIDTH * 2 / 3, UpLayout.SCREEN_WIDTH / 3));
				v.addView(blocks.get(1), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				v.addView(blocks.get(2), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				h1.addView(v, new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 3));
				h2.addView(blocks.get(3), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				h2.addView(blocks.get(4), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				h2.addView(blocks.get(5), new LayoutParams(UpLayout.SCREEN_WIDTH / 3, UpLayout.SCREEN_WIDTH / 6));
				blockLayout.setOrientation(VERTICAL);
				blockLayout.addView(h1, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				blockLayout.addView(h2, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
		// Requires no more items than tiles; every branch above creates exactly as many tiles as
		// items, for counts up to six.
		for (int i = 0; i < itemsWithPic.size(); i ++) blocks.get(i).set(itemsWithPic.get(i));
	}
	
	/**
	 * Creates one row per item without a picture, with a Line separator between consecutive rows
	 * and none after the last. Like setBlocks, it rebuilds only when the count changes and
	 * otherwise refills the existing rows.
	 */
	private void setLines(ArrayList<PromotionItem> itemsNoPic) {
		if (itemsNoPic.size() != lines.size()) {
			lineLayout.removeAllViews();
			lines.clear();
			for (int i = 0; i < itemsNoPic.size(); i ++) {
				PromotionItemLine line = new PromotionItemLine();
				lineLayout.addView(line, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				lines.add(line);
				if (i < itemsNoPic.size() - 1){
					Line l = new Line(context);
					lineLayout.addView(l);
				}
			}
		}
		for (int i = 0; i < itemsNoPic.size(); i ++) lines.get(i).set(itemsNoPic.get(i));
	}
	
	/**
	 * Splits items by position as well as content. Only the first six positions can become tiles,
	 * so an item at position seven with an icon still becomes a text row. An item among the first
	 * six with neither a column nor an icon also becomes a row. For example, items [pic, text,
	 * pic] give two tiles and one row.
	 */
	private void load(Promotion promotion) {
		ArrayList<PromotionItem> itemsWithPic = new ArrayList<PromotionItem>();
		ArrayList<PromotionItem> itemsNoPic = new ArrayList<PromotionItem>();
		// With nothing to show, only bottom padding is kept. The empty lists passed below still
		// clear any tiles and rows left from an earlier load.
		if ((promotion == null) || (promotion.items.size() == 0)){
			this.setPadding(0, 0, 0, UpLayout.scale(30));
		} else {
			for (int i = 0; i < promotion.items.size(); i ++) {
				final PromotionItem item = promotion.items.get(i);
				if ((i < 6) && ((item.columnId != null) || (item.icon != null))) {
					itemsWithPic.add(item);
				} else {
					itemsNoPic.add(item);
				}
			}
			this.setPadding(0, UpLayout.scale(30), 0, UpLayout.scale(30));
		}
		setBlocks(itemsWithPic);
		setLines(itemsNoPic);
	}
	
	/**
	 * The network call runs on a new thread, and only the view update is posted back with
	 * runOnUiThread. A null response shows the refresh error. A body that does not start with the
	 * root tag is shown as a toast exactly as received.
	 */
	public void load(final String xmlUrl) {
		new Thread() {
			@Override
			public void run() {
				final String xml = Network.getContent(context, xmlUrl);
				if (xml == null) {
					Alert.toast(context, R.string.error_refresh);
				} else if (!xml.trim().startsWith("<" + Promotion.TAG_ROOT)) {
					Alert.toast(context, xml);
				} else {
					// parse returns null when the root is missing or parsing throws, and the
					// private load treats null like an empty promotion.
					final Promotion promotion = new Promotion(upLayout.user).parse(xml);
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Failures while building the views are reported as a toast rather
							// than thrown out of the UI-thread runnable.
							try {
								load(promotion);
							} catch (Error e) {
								Alert.toast(context, "Promotion Load Error:" + e.getLocalizedMessage());
							} catch (Exception e) {
								Alert.toast(context, "Promotion Load Exception:" + e.getLocalizedMessage());
							}
						}
					});
				}
			}
		}.start();
	}

//	Promotion
	
	public static class Promotion {
		
		/**
		 * Expected root tag; load(String) also checks the raw response against it before parsing.
		 */
		public static final String TAG_ROOT = "promotion";
		public static final String TAG_ITEM = "item";
		
		public static class PromotionItem {
			public static final String ATTR_COLUMN = "column";
			public static final String ATTR_ICON = "icon";
			public static final String ATTR_TITLE = "title";
			public static final String ATTR_URL = "url";
			
			public String columnId = null;
			public String icon = null;
			public String title = null;
			public String url = null;
			
			/**
			 * Reads the four attributes and turns blank column and icon values into null, so later
			 * checks need only test for null. The method returns null, and the caller drops the
			 * item, unless it names a column or has both a title and a url. For example, a title
			 * with no url and no column is rejected.
			 */
			public PromotionItem parse(XmlElement element) {
				columnId = element.attributes.get(ATTR_COLUMN);
				if ((columnId != null) && (columnId.trim().length() == 0)) columnId = null;
				icon = element.attributes.get(ATTR_ICON);
				if ((icon != null) && (icon.trim().length() == 0)) icon = null;
				title = element.attributes.get(ATTR_TITLE);
				url = element.attributes.get(ATTR_URL);
				if ((columnId == null) && ((title == null) || (url == null))) return null;
				return this;
			}
		}
		
		public final User user;
		public final ArrayList<PromotionItem> items = new ArrayList<PromotionItem>();
		
		public Promotion(User user) {
			this.user = user;
		}
		
		/**
		 * Appends each valid item and returns this. It returns null if the root element is missing
		 * or parsing throws. Null children and tags other than item (matched ignoring case) are
		 * reported by toast and skipped, without stopping the parse.
		 */
		public Promotion parse(String mXmlContent) {
			try {
				// The empty callback discards whatever string the converter reports.
				XmlElement window = Xml.string2XmlElement(mXmlContent, TAG_ROOT, new StringRunnable(){@Override public void run(String rtn){}});
				if (window == null) return null;
				for (int i = 0; i < window.childs.size(); i ++) {
					XmlElement child = window.childs.get(i);
					if (child == null) {
						Alert.toast(user.context, "Null child element.");
					} else if (child.tagName.equalsIgnoreCase(TAG_ITEM)) {
						PromotionItem item = new PromotionItem().parse(child);
						if (item != null) this.items.add(item);
					} else {
						Alert.toast(user.context, "Error tag name: " + child.tagName);
					}
				}
			} catch (Error e) {
				Alert.toast(user.context, "Promotion Parse Error:" + e.getLocalizedMessage());
				return null;
			} catch (Exception e) {
				Alert.toast(user.context, "Promotion Parse Exception:" + e.getLocalizedMessage());
				return null;
			}
			return this;
		}
		
	}
	
//	Block item
	
	private class PromotionItemBlock extends FrameLayout {
		/**
		 * The title layer sits over the full-size image button, and the button is the click
		 * target.
		 */
		private final CnTextView titleView;
		private final ImageButton icon;
		/**
		 * The text size also sets the padding around the title, so a size-18 tile gets scale(18)
		 * padding on each side. The title is limited to two lines.
		 */
		public PromotionItemBlock(int textSize) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			icon = new ImageButton(context, R.drawable.sign_blank, null);
			icon.setScaleType(ScaleType.CENTER_CROP);
			titleView = new CnTextView(context);
			titleView.setTextColor(Color.WHITE);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setTextSize(textSize);
			titleView.setGravity(Gravity.CENTER);
			titleView.setShadow();
			titleView.setBold(true);
			titleView.setMaxLines(2);
			LinearLayout titleLayout = new LinearLayout(context);
			titleLayout.setBackgroundColor(Color.TRANSPARENT);
			titleLayout.setGravity(Gravity.CENTER);
			int padding = UpLayout.scale(textSize);
			titleLayout.setPadding(padding, padding, padding, padding);
			titleLayout.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			this.addView(icon, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			this.addView(titleLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		/**
		 * For a column item, the title, image and click action all come from the column once
		 * retrieveColumn delivers it; until then, the tile keeps whatever it showed before.
		 * Otherwise the item's own title and icon are used, with the blank sign when there is no
		 * icon, and a click opens item.url.
		 */
		public void set(final PromotionItem item) {
			if (item.columnId != null) {
				Column.retrieveColumn(upLayout.user, item.columnId, new Column.OnColumnReady(){
					@Override
					public void run(final Column column) {
						titleView.setText(column.name);
						// Cacher is given a per-user cache path. Its callback decodes the cached
						// file bounded by the tile's width at that moment and posts the bitmap to
						// the UI thread. A null bitmap leaves the current image in place.
						final String cache = Utils.getCachePath(column.icon, upLayout.user.id);
						new Cacher(upLayout.user.context).run(column.icon, cache, new Runnable(){
							@Override
							public void run() {
								final Bitmap b = Drawables.getBoundedBitmap(cache, PromotionItemBlock.this.getWidth());
								if (b != null) {
									((Activity)context).runOnUiThread(new Runnable(){
										@Override
										public void run() {
											icon.setImageBitmap(b);
										}
									});
								}
							}
						});
						icon.setClickRunnable(new Runnable(){
							@Override
							public void run() {
								ColumnViewer.open(upLayout, column, null);
							}
						});
					}
				});
			} else {
				if ((item.icon != null) && (item.icon.trim().length() != 0)) {
					final String cache = Utils.getCachePath(item.icon, upLayout.user.id);
					new Cacher(upLayout.user.context).run(item.icon, cache, new Runnable(){
						@Override
						public void run() {
							final Bitmap b = Drawables.getBoundedBitmap(cache, PromotionItemBlock.this.getWidth());
							if (b != null) {
								((Activity)context).runOnUiThread(new Runnable(){
									@Override
									public void run() {
										icon.setImageBitmap(b);
									}
								});
							}
						}
					});
				} else {
					icon.setImageResource(R.drawable.sign_blank);
				}
				titleView.setText(item.title);
				icon.setClickRunnable(new Runnable(){
					@Override
					public void run() {
						Url.open(upLayout, item.url);
					}
				});
			}
		}
	}
	
//	Line item
	
	private class PromotionItemLine extends LinearLayout {
		
		private final ImageView icon;
		private final CnTextView titleView;
		
		/**
		 * The whole row is the touch target. It has a scaled 24x24 icon followed by a single-line
		 * title that is cut off with an ellipsis at the end.
		 */
		public PromotionItemLine() {
			super(context);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(Skin.BG);
			int padding = UpLayout.scale(12);
			this.setPadding(padding, padding, padding, padding);
			icon = new ImageView(context);
			titleView = new CnTextView(context);
			titleView.setTextColor(Skin.COLOR);
			titleView.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setSingleLine();
			titleView.setTextSize(14);
			titleView.setEllipsize(TruncateAt.END);
			this.addView(icon, UpLayout.scale(24), UpLayout.scale(24));
			this.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		/**
		 * Works like PromotionItemBlock.set, but icons go through Cacher.setRectIcon and the
		 * fallback icon is emoji_317. For column items, the touch listener is attached only when
		 * the column arrives, so until then the row keeps its earlier listener, or has none if it
		 * is new. The background switches between Skin.BG and Skin.BG_PRESSED while pressed.
		 */
		public void set(final PromotionItem item) {
			if (item.columnId != null) {
				Column.retrieveColumn(upLayout.user, item.columnId, new Column.OnColumnReady(){
					@Override
					public void run(final Column column) {
						titleView.setText(column.name);
						Cacher.setRectIcon(upLayout.user, icon, column.icon);
						PromotionItemLine.this.setOnTouchListener(new TouchListener(PromotionItemLine.this, new Runnable(){
							@Override
							public void run() {
								ColumnViewer.open(upLayout, column, null);
							}
						}, null).setBg(Skin.BG, Skin.BG_PRESSED));
					}
				});
			} else {
				if ((item.icon != null) && (item.icon.trim().length() != 0)) {
					Cacher.setRectIcon(upLayout.user, icon, item.icon);
				} else {
					icon.setImageResource(R.drawable.emoji_317);
				}
				titleView.setText(item.title);
				this.setOnTouchListener(new TouchListener(this, new Runnable(){
					@Override
					public void run() {
						Url.open(upLayout, item.url);
					}
				}, null).setBg(Skin.BG, Skin.BG_PRESSED));
			}
		}
		
	}
	
}
