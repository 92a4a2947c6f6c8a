/*
 * Builds pie-chart views from an XML description. Pies parses root, category, pie and item
 * elements into PieCategory, Pie and PiePart objects. addPies adds one PieLayout for each pie in a
 * category that has parts. Each PieLayout turns its parts into PieItems and passes them to a
 * PieView. On each draw, PieView has its PieGenerator render a fresh square bitmap: wedges first,
 * then icon and percent badges, then a white centre disc. It scales that bitmap onto the view and
 * recycles it.
 */
package torsalor.up.util.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.up.sns.user.User;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.Xml;
import torsalor.up.util.Xml.XmlElement;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CartoonView.BitmapGetter;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.TextViewBorderLeft;

public class PieChart {
	
	/**
	 * Fills mLayout with the category summary, shown as HTML only when it is not blank, then one
	 * chart per pie. Null pies and pies with no parts are skipped, so no empty chart is added.
	 */
	public static void addPies(UpLayout upLayout, LinearLayout mLayout, Pies.PieCategory pieCategory) {
		final Context context = upLayout.context;
		// Chart edge is the layout width less 120 scaled units; each PieView is laid out as a
		// square of this size.
		final int size = upLayout.getWidth() - UpLayout.scale(120);
		final int padding = UpLayout.scale(15);
		mLayout.setBackgroundColor(Skin.BG);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mLayout.setPadding(padding, padding, padding, padding);
		
		if (pieCategory.summary != null && pieCategory.summary.trim().length() > 0) {
			final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
			textHelp.setText(Html.fromHtml(pieCategory.summary));
			mLayout.addView(textHelp, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mLayout.addView(new Blank(context, UpLayout.scale(15)));
		}
		
		for (int i=0; i<pieCategory.items.size(); i++) {
			final Pies.Pie pie = pieCategory.items.get(i);
			if (pie == null || pie.items == null || pie.items.size() == 0) continue;
			final PieLayout pieLayout = new PieLayout(context, size);
			pieLayout.set(pie);
			mLayout.addView(pieLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
	}
	
	public static class PieLayout extends LinearLayout {
		public final CnTextView title;
		public final CnTextView hint;
		public final PieView pieView;
		
		public PieLayout(final Context context, final int pieSize) {
			super(context);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.VERTICAL);
			final int padding = UpLayout.scale(15);
			setPadding(padding, padding, padding, padding);
			
			title = new CnTextView(context);
			title.setTextColor(Color.DKGRAY);
			title.setTextSize(15);
			title.setBold(true);
			title.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
			addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			addView(new Blank(context, UpLayout.scale(5)));
			
			hint = new CnTextView(context);
			hint.setTextColor(Color.GRAY);
			hint.setTextSize(12);
			hint.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
			addView(hint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			addView(new Blank(context, UpLayout.scale(10)));
			
			pieView = new PieView(context);
			final LinearLayout pieLine = new LinearLayout(context);
			pieLine.setBackgroundColor(Color.TRANSPARENT);
			pieLine.setGravity(Gravity.CENTER);
			pieLine.addView(pieView, new LinearLayout.LayoutParams(pieSize, pieSize));
			addView(pieLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * A null title or summary hides its view, but Pie.parse turns missing attributes into "",
		 * so parsed pies keep both views visible. Any exception is caught and ignored, so a
		 * failure leaves the steps before it applied.
		 */
		public void set(Pies.Pie pie) {
			try {
				if (pie.title != null) {
					title.setText(pie.title);
					title.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.GONE);
				}
				if (pie.summary != null) {
					hint.setText(pie.summary);
					hint.setVisibility(View.VISIBLE);
				} else {
					hint.setVisibility(View.GONE);
				}
				ArrayList<PieItem> pieItems = new ArrayList<PieItem>();
				for (int i=0; i<pie.items.size(); i++) {
					// Each part becomes a PieItem bound to this layout's context; its icon is not
					// loaded until the chart is drawn.
					pieItems.add(pie.items.get(i).getPieItem(getContext()));
				}
				pieView.set(pieItems);
			} catch (Exception e) {}
		}
	}
	
	public static class PieView extends View {
		private ArrayList<PieItem> items = null;
		private final PieGenerator generator;
		
		public PieView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			generator = new PieGenerator();
		}
		
		/**
		 * Keeps a reference to the list rather than a copy; postInvalidate queues a redraw and may
		 * be called off the UI thread.
		 */
		public void set(ArrayList<PieItem> items) {
			this.items = items;
			postInvalidate();
		}
		
		/**
		 * Returns a new bitmap that the caller owns, or null when there is nothing to draw.
		 */
		public Bitmap getBitmap() {
			if (items == null || items.size() == 0) return null;
			return generator.set(items).getBitmap();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (items == null || items.size() == 0) return;
			// A full bitmap is rendered on every draw and recycled once it has been copied. It is
			// stretched from its own size to the view's bounds.
			Bitmap bitmap = generator.set(items).getBitmap();
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), 
				new Rect(0, 0, getWidth(), getHeight()), null);
			bitmap.recycle();
		}
	}

	public static class PieGenerator {
		/**
		 * Half the edge of the square each wedge icon is drawn into.
		 */
		private final int indexSize = UpLayout.scale(16);
		/**
		 * Margin between the bitmap edge and the pie's bounding square; it is also the radius of
		 * the white centre disc.
		 */
		private final int padding = UpLayout.scale(60);
		/**
		 * Half the edge of each round percent badge.
		 */
		private final int textSize = UpLayout.scale(20);
		private ArrayList<PieItem> items = null;
		
		private final Paint paint;
		private final Paint linePaint;
		private final Paint textPaint;
		private final Paint whitePaint;
		
		public PieGenerator() {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);
			linePaint = new Paint();
			linePaint.setAntiAlias(true);
			linePaint.setColor(Color.GRAY);
			linePaint.setStrokeWidth(2);
			linePaint.setStyle(Style.STROKE);
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(UpLayout.scale(16));
			textPaint.setTextAlign(Paint.Align.CENTER);
			whitePaint = new Paint();
			whitePaint.setAntiAlias(true);
			whitePaint.setColor(Color.WHITE);
			whitePaint.setStyle(Paint.Style.FILL);
		}
		
		/**
		 * Bitmap edge comes from the screen width, not the view width; onDraw scales the result to
		 * fit the view.
		 */
		private final int size = UpLayout.SCREEN_WIDTH - UpLayout.scale(120);
		public PieGenerator set(ArrayList<PieItem> items) {
			this.items = items;
			return this;
		}
		
		/**
		 * Wedges are rebuilt from the current items on each call, so the latest set() is always
		 * reflected.
		 */
		public Bitmap getBitmap() {
			if (items == null || items.size() == 0) return null;
			final Bitmap rtn = Bitmap.createBitmap(size, size, Config.ARGB_8888);
			final Canvas canvas = new Canvas(rtn);
			final Wedges wedges = new Wedges();
			wedges.draw(canvas);
			return rtn;
		}
		
		/**
		 * Fills a circle of diameter 2*textSize with the wedge colour and writes the percent in
		 * white. A value of 100 gets smaller text so the three digits fit. This mutates the shared
		 * paint and textPaint; drawArc sets the colour again before use.
		 */
		private Bitmap getRateBitmap(int color, int rate) {
			final Bitmap bitmap = Bitmap.createBitmap(textSize * 2, textSize * 2, Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			paint.setColor(color);
			canvas.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
			if (rate >= 100) {
				textPaint.setTextSize(UpLayout.scale(12));
			} else {
				textPaint.setTextSize(UpLayout.scale(14));
			}
			// drawText takes a baseline y, so the scale(5) offset lowers the text to sit roughly
			// centred in the circle.
			canvas.drawText(rate+"%", bitmap.getWidth() / 2, bitmap.getHeight() / 2 + UpLayout.scale(5), textPaint);
			return bitmap;
		}

		// Point at the given distance from (cx, cy) in the direction of the given angle in degrees.
		private Point getPosition(int cx, int cy, int length, float degree) {
			// Degrees grow clockwise from the positive x axis because canvas y points down,
			// matching drawArc. For example, cx=100, cy=100, length=50 and degree=90 give
			// (100,150).
			final double angle = degree * Math.PI / 180;
			final int x = (int) Math.round(Math.cos(angle) * length);
			final int y = (int) Math.round(Math.sin(angle) * length);
			return new Point(cx + x, cy + y);
		}
		
		private class Wedges {
			private final ArrayList<Wedge> wedges  = new ArrayList<Wedge>();
			
			/**
			 * Lays wedges end to end from 0 degrees. Rates 0.4, 0.3, 0.2 and 0.1 give sweeps of
			 * 144, 108, 72 and 36, starts of 0, 144, 252 and 324, and centres of 72, 198, 288 and
			 * 342. Items with a zero rate are skipped. Sweeps are not normalised, so rates summing
			 * below 1 leave an empty gap.
			 */
			public Wedges() {
				float start = 0;
				for (int i=0; i<items.size(); i++) {
					final PieItem item = items.get(i);
					if (item.rate <= 0) continue;
					final Wedge w = new Wedge();
					w.start = start;
					// Each sweep is rounded to whole degrees on its own, so the total can drift a
					// degree or two from 360.
					w.sweep = Math.round(item.rate * 360);
					w.center = w.start + w.sweep / 2;
					w.rate = Math.round(item.rate * 100);
					w.color = item.color;
					w.getter = item.bitmapGetter;
					wedges.add(w);
					start = start + w.sweep;
				}
			}
			
			/**
			 * Draws a grey frame around the bitmap, then the pie inside the padded square. radius
			 * equals half that square's edge, so it matches the arc's outer edge.
			 */
			public void draw(Canvas canvas) {
				final int width = size;
				final int height = size;
				canvas.drawLine(0, 0, width, 0, linePaint);
				canvas.drawLine(0, 0, 0, height, linePaint);
				canvas.drawLine(width, height, width, 0, linePaint);
				canvas.drawLine(width, height, 0, height, linePaint);
				int cx = width / 2;
				int cy = height / 2;
				int radius = (Math.min(width, height) - padding * 2) / 2;
				RectF rect = new RectF(padding, padding, width - padding, height - padding);
				for (int i=0; i<wedges.size(); i++) wedges.get(i).drawArc(canvas, rect);
				// All arcs are drawn before any badge so that no later wedge paints over an
				// earlier wedge's icon or percent.
				for (int i=0; i<wedges.size(); i++) wedges.get(i).drawSign(canvas, cx, cy, radius);
				// The white disc of radius padding is drawn last, turning the pie into a ring over
				// the wedges' common centre.
				canvas.drawOval(new RectF(cx - padding, cy - padding, padding + cx, padding + cy), whitePaint);
			}
		}
		
		private class Wedge {
			public float start; //start degree.
			public float sweep; //sweep degree (clock-wise).

			public float center; //center degree.
			public int rate; //rate in percent.

			public int color;
			public BitmapGetter getter;

			public void drawArc(Canvas canvas, RectF rect) {
				paint.setColor(color);
				canvas.drawArc(rect, start, sweep, true, paint);
			}

			/**
			 * The icon is centred at (radius+padding)/2 from the centre, midway between the white
			 * disc and the outer edge. The percent badge sits radius+textSize+scale(5) out, so its
			 * inner edge clears the pie by scale(5). Both bitmaps are recycled after drawing, so
			 * the getter must return one not used elsewhere.
			 */
			public void drawSign(Canvas canvas, int cx, int cy, int radius) {
				final Bitmap indexBitmap = getter.get();
				final Point indexPoint = getPosition(cx, cy, radius / 2 + padding / 2, center);
				Paint p = new Paint();
				p.setColor(Skin.BG);
				p.setStyle(Paint.Style.FILL);
				RectF r = new RectF(indexPoint.x - indexSize, indexPoint.y - indexSize, 
					indexPoint.x + indexSize, indexPoint.y + indexSize);
				canvas.drawBitmap(indexBitmap, new Rect(0, 0, indexBitmap.getWidth(), indexBitmap.getHeight()), r, null);
				indexBitmap.recycle();
				final Bitmap rateBitmap = getRateBitmap(color, rate);
				final Point ratePoint = getPosition(cx, cy, radius + textSize + UpLayout.scale(5), center);
				canvas.drawBitmap(rateBitmap, new Rect(0, 0, rateBitmap.getWidth(), rateBitmap.getHeight()), 
					new Rect(ratePoint.x - textSize, ratePoint.y - textSize, ratePoint.x + textSize, ratePoint.y + textSize), null);
				rateBitmap.recycle();
			}
		}
	}
	
	/**
	 * Drawing input for one wedge: fill colour, a source for its icon, and its share of the
	 * circle.
	 */
	public static class PieItem {
		public int color = Color.WHITE;
		public BitmapGetter bitmapGetter = null;
		public float rate = 0; //0-1.
	}
	
	/**
	 * <pies id="" title="">
	 * <category title="" summary="">
	 * 	<pie title="" summary="">
	 * 		<item icon="" color="" rate="0.4"/>
	 * 		<item icon="" color="" rate="0.3"/>
	 * 		<item icon="" color="" rate="0.2"/>
	 * 		<item icon="" color="" rate="0.1"/>
	 * 	</pie>
	 * 	<pie title="" summary="">
	 * 		...
	 * 	</pie>
	 * 	...
	 * </category>
	 * <category title="" summary="">
	 * 	...
	 * </category>
	 * ...
	 * </pies>
	 */
	public static class Pies {
		public static final String TAG_ROOT = "pies";
		public static final String TAG_CATEGORY = "category";
		public static final String TAG_PIE = "pie";
		public static final String TAG_PIEITEM = "item";
		
		public static final String ATTR_ID = "id";
		public static final String ATTR_TITLE = "title";
		public static final String ATTR_SUMMARY = "summary";
		public static final String ATTR_ICON = "icon";
		public static final String ATTR_COLOR = "color";
		public static final String ATTR_RATE = "rate";

		public final User user;
		public String id = null;
		public String title = null;
		public ArrayList<PieCategory> categories = new ArrayList<PieCategory>();
		
		public Pies(User user) { this.user = user; }
		
		/**
		 * Returns this unchanged for null content, and null when the root element cannot be
		 * parsed. Errors are shown as toasts through user.context. Categories are appended, so
		 * parsing twice on one instance accumulates them.
		 */
		public Pies parse(String mXmlContent) {
			if (mXmlContent == null) return this;
			XmlElement root = Xml.string2XmlElement(mXmlContent, TAG_ROOT, new StringRunnable() {
				@Override
				public void run(String string) {
					Alert.toast(user.context, string);
				}
			});
			if (root == null) {
				Alert.toast(user.context, "Null xmlElement.");
				return null;
			} else {
				if (root.attributes != null) {
					id = root.attributes.get(ATTR_ID);
					title = root.attributes.get(ATTR_TITLE);
				}
				// Only category children are kept; null children and other tags are reported by
				// toast and skipped.
				for (int i=0; i<root.childs.size(); i++) {
					XmlElement child = root.childs.get(i);
					if (child == null) {
						Alert.toast(user.context, "Null child element.");
					} else if (child.tagName.equalsIgnoreCase(TAG_CATEGORY)) {
						PieCategory category = (new PieCategory()).parse(child);
						if (category != null) categories.add(category);
					} else {
						Alert.toast(user.context, "Error tag name: "+ child.tagName);
					}
				}
				return this;
			}
		}
		
		public static class PieCategory {
			public String title = null;
			public String summary = null;
			public ArrayList<Pie> items = new ArrayList<Pie>();
			
			/**
			 * Returns null when the element has no attributes, and the caller then drops it.
			 * Missing title or summary become "". Children other than pie are ignored silently,
			 * unlike at the root.
			 */
			public PieCategory parse(XmlElement element) {
				if (element.attributes == null) return null;
				
				title = element.attributes.get(ATTR_TITLE);
				if (title == null) title = "";
				summary = element.attributes.get(ATTR_SUMMARY);
				if (summary == null) summary = "";
				
				if (element.childs == null || element.childs.size() <= 0) return this;
				for (int i=0; i<element.childs.size(); i++) {
					XmlElement child = element.childs.get(i);
					if (child != null && child.tagName.equalsIgnoreCase(TAG_PIE)) {
						Pie pie = (new Pie()).parse(child);
						if (pie != null) items.add(pie);
					}
				}
				return this;
			}
		}
		
		public static class Pie {
			public String title = null;
			public String summary = null;
			public ArrayList<PiePart> items = new ArrayList<PiePart>();
			
			/**
			 * Same rules as PieCategory.parse, applied one level down to item children.
			 */
			public Pie parse(XmlElement element) {
				if (element.attributes == null) return null;
				
				title = element.attributes.get(ATTR_TITLE);
				if (title == null) title = "";
				summary = element.attributes.get(ATTR_SUMMARY);
				if (summary == null) summary = "";
				
				if (element.childs == null || element.childs.size() <= 0) return this;
				for (int i=0; i<element.childs.size(); i++) {
					XmlElement child = element.childs.get(i);
					if (child != null && child.tagName.equalsIgnoreCase(TAG_PIEITEM)) {
						PiePart item = (new PiePart()).parse(child);
						if (item != null) items.add(item);
					}
				}
				return this;
			}
		}
		
		public static class PiePart {
			public XmlElement me = null;
			public String icon = null;
			public int color = 0;
			public float rate = 0;
			
			public PiePart parse(XmlElement element) {
				if (element == null || element.attributes == null) return null;
				me = element;
				final String colorString = element.attributes.get(ATTR_COLOR);
				// A missing colour gives a transparent wedge; a string Color.parseColor cannot
				// read makes it throw, which ends parsing.
				color = colorString == null ? Color.TRANSPARENT : Color.parseColor(colorString);
				icon = element.attributes.get(ATTR_ICON);
				if (icon == null) icon = "resource://file_unknown";
				final String rateString = element.attributes.get(ATTR_RATE);
				// A blank or missing rate stays 0. Values are then clamped to 0..1; a zero-rate
				// part produces no wedge when drawn.
				if (rateString != null && rateString.trim().length() > 0) {
					rate = Utils.getFloat(rateString, 0);
				}
				if (rate < 0) rate = 0;
				if (rate > 1) rate = 1;
				return this;
			}
			
			public PieItem getPieItem(final Context context) {
				PieItem pieItem = new PieItem();
				pieItem.color = color;
				pieItem.rate = rate;
				// The icon is fetched again by each call, which happens once per wedge on every
				// render, because drawSign recycles the bitmap it gets.
				pieItem.bitmapGetter = new BitmapGetter() {
					@Override
					public Bitmap get() {
						return Drawables.getRoundBitmap(context, icon);
					}
				};
				return pieItem;
			}
		}
	}
}
