/*
 * Turns an XML description of line charts into categories of chart units, draws each unit onto a
 * bitmap, and shows the charts as a column of cards. PolyLines.parse walks the tree root, then
 * category, then polyline, then axisx/axisy/line, then point, building plain objects. addPolyLines
 * takes one parsed category and adds a PolyLineLayout card for each non-null unit. Each card's
 * PolyLineView repaints through a PolyLineGenerator, which draws axes, ticks, labels and lines
 * onto a new bitmap whose height is 0.618 of its width. Touching a card renders a copy into a
 * per-user cache file once, then opens that file in the image viewer.
 */
package torsalor.up.util.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Xml;
import torsalor.up.util.Xml.XmlElement;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CartoonView;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.TextViewBorderLeft;

public class LineChart {
	
	/**
	 * Builds the cache path for a chart image from its id, keeping the file directly inside dir.
	 * The path is accepted only if the canonical parent of dir/linechart_<id>.jpg is the canonical
	 * dir itself. An id with separators that moves the file elsewhere, or any IOException while
	 * resolving, falls back to an MD5-based name instead.
	 */
	private static String chartCacheFile(String dir, String id) {
		String name = "linechart_" + id + ".jpg";
		try {
			File base = new File(dir).getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			if (base.equals(file.getParentFile())) return dir + "/" + name;
		} catch (IOException e) {}
		return dir + "/linechart_" + Encode.md5(id, true) + ".jpg";
	}
	
	/**
	 * Styles the container and adds the category summary (rendered as HTML) only when it has
	 * non-blank text. It then appends one tappable chart card per unit, skipping null entries. The
	 * context must be an Activity, because the touch handler casts it to post work back to the UI
	 * thread.
	 */
	public static void addPolyLines(final UpLayout upLayout, LinearLayout layout, PolyLines.PolyLineCategory category) {
		final Context context = upLayout.context;
		int padding = UpLayout.scale(15);
		layout.setBackgroundColor(Skin.BG); layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(padding, padding, padding, padding);
		if (category.summary != null && category.summary.trim().length() > 0) {
			TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
			textHelp.setText(Html.fromHtml(category.summary));
			layout.addView(textHelp,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(new Blank(context, UpLayout.scale(15)));
		}
		for (int i = 0; i < category.items.size(); i++) {
			final PolyLines.PolyLineUnit unit = category.items.get(i);
			if (unit != null) {
				final PolyLineLayout layout1 = new PolyLineLayout(context);
				layout1.set(unit, UpLayout.SCREEN_WIDTH);
				layout1.setOnTouchListener(new TouchListener(layout1, new Runnable() { @Override public void run() {
						// Render the chart to a cached image once, then open it in the image viewer
						final String cache = chartCacheFile(Utils.getCacheDir(upLayout.user.id), unit.id);
						// A cached image from an earlier tap is reused, so the chart is rendered
						// at most once per cache path.
						if (FileInfo.isFileOk(cache)) {
							ImageViewer.view(upLayout, cache);
						} else {
							Progress.show(context, context.getString(R.string.waiting));
							new Thread() { public void run() {
								// Renders off the UI thread with the screen height as the bitmap
								// width, so the viewer gets a wider image than the card shows. For
								// example, 1920 gives 1920 by 1186.
								Bitmap bitmap = layout1.lineView.getBitmap(UpLayout.SCREEN_HEIGHT);
								ImageViewer.saveBitmap(bitmap, cache);
								bitmap.recycle();
								Progress.hide(context);
								((Activity) context).runOnUiThread(new Runnable() { @Override public void run() {
									ImageViewer.view(upLayout, cache);
								}});
							}}.start();
						}
					}}, null).setBg(Skin.BG, Skin.BG_PRESSED));
				layout.addView(layout1,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}
	}
	
	/**
	 * Draws one chart unit onto a bitmap. Paddings, steps and paints are fields that change on
	 * every getBitmap call, so one generator should not be used by two threads at once.
	 */
	public static class PolyLineGenerator {
		private int padding = UpLayout.scale(40), paddingX = UpLayout.scale(60), paddingY = UpLayout.scale(80);
		private final int dotlineWidth = UpLayout.scale(1);
		private int lineWidth = UpLayout.scale(2);
		private final int axisWidth = UpLayout.scale(5);
		private final int axisTextSizeX = UpLayout.scale(14);
		private final int axisTextSizeY = UpLayout.scale(12);
		/**
		 * stepX and stepY keep their values between calls. A unit with no X labels reuses the
		 * previous call's stepX, which is zero on a fresh generator and then suppresses all lines.
		 */
		private int w = 0, h = 0, stepX = 0, stepY = 0;
		private PolyLines.PolyLineUnit polyLineUnit = null;
		private final Paint paint, pointPaint, textPaint;
		public PolyLineGenerator() { paint = new Paint(); paint.setAntiAlias(true); pointPaint = new Paint(); pointPaint.setAntiAlias(true); textPaint = new Paint(); textPaint.setAntiAlias(true); }
		public PolyLineGenerator set(PolyLines.PolyLineUnit polyLineUnit) { this.polyLineUnit = polyLineUnit; return this; }
		/**
		 * With showAxis on, the plot box and arrows leave room for labels. With it off, the chart
		 * shrinks to a thumbnail with 5-unit margins and thinner strokes. An Error or Exception in
		 * any drawing stage is swallowed, and the partly drawn bitmap is still returned.
		 */
		public Bitmap getBitmap(int width, int bg, boolean showAxis) {
			if (showAxis) {
				padding = UpLayout.scale(40); paddingX = UpLayout.scale(60); paddingY = UpLayout.scale(80); lineWidth = UpLayout.scale(2);
			} else {
				padding = UpLayout.scale(5); paddingX = UpLayout.scale(5); paddingY = UpLayout.scale(5); lineWidth = UpLayout.scale(1);
			}
			// For example, a width of 1000 gives a height of 618.
			w = width; h = (int) ((double) w * 0.618); 
			final Bitmap rtn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); final Canvas cvs = new Canvas(rtn);
			try {
				cvs.drawColor(bg); paint.setStyle(Style.STROKE); paint.setStrokeJoin(Join.ROUND); paint.setStrokeCap(Cap.ROUND);
				paint.setColor(Color.GRAY); paint.setStrokeWidth(dotlineWidth);
				// The gray frame around the whole bitmap appears only in the labelled form.
				if (showAxis) cvs.drawRect(new Rect(0, 0, w, h), paint);
				paint.setColor(polyLineUnit.color); paint.setStrokeWidth(lineWidth);
				// The Y axis runs from the top margin down to the baseline at h minus paddingY.
				// The X axis runs along that baseline to w minus padding.
				cvs.drawLine(paddingX, padding, paddingX, h - paddingY, paint);
				cvs.drawLine(paddingX, h - paddingY, w - padding, h - paddingY, paint);
				pointPaint.setColor(polyLineUnit.color); pointPaint.setStyle(Style.FILL);
				// Arrow heads at the ends of the Y and X axes
				Path path = new Path(); path.moveTo(paddingX, padding); 
				path.lineTo(paddingX + lineWidth * 3, padding + lineWidth * 5);
				path.lineTo(paddingX - lineWidth * 3, padding + lineWidth * 5);
				path.close(); cvs.drawPath(path, pointPaint);
				path.reset(); path.moveTo(w - padding, h - paddingY); 
				path.lineTo(w - padding - lineWidth * 5, h - paddingY - lineWidth * 3);
				path.lineTo(w - padding - lineWidth * 5, h - paddingY + lineWidth * 3);
				path.close(); cvs.drawPath(path, pointPaint);
			} catch (Error error) {} catch (Exception e) {}
			if (polyLineUnit != null) {
				if (polyLineUnit.axiseX.size() > 0) try {
					// Integer division splits the X span evenly. With scale 1, width 1000 and four
					// labels: (1000 - 40 - 60) / 4 = 225, so ticks fall at x = 60, 285, 510 and
					// 735.
					stepX = (w - padding - paddingX) / polyLineUnit.axiseX.size(); int stepXStart = paddingX;
					Path path = new Path();
					for(int i=0; i<polyLineUnit.axiseX.size(); i++) {
						PolyLines.AxisX axisX = polyLineUnit.axiseX.get(i);
						paint.setColor(axisX.color); paint.setStrokeWidth(lineWidth);
						if (showAxis) cvs.drawLine(stepXStart, h - paddingY, stepXStart, h - paddingY + axisWidth, paint);
						if (i>0) {
							// Grid lines are skipped for the first step because it coincides with
							// the Y axis. They are drawn in the background skin colour as thin
							// separators.
							paint.setColor(Skin.BG); paint.setStrokeWidth(dotlineWidth);
							if (showAxis) cvs.drawLine(stepXStart, padding, stepXStart, h - paddingY, paint);
						}
						if (axisX.text != null && axisX.text.trim().length() > 0) {
							textPaint.setTextSize(axisTextSizeY); textPaint.setColor(axisX.color); textPaint.setTextAlign(Align.LEFT);
							// Each label is drawn along a slanted path that starts under its tick
							// and drops to the bottom edge, which lets long labels share narrow
							// steps.
							path.reset(); path.moveTo(stepXStart, h - paddingY + axisTextSizeY); path.lineTo(paddingX + stepXStart, h);
							if (showAxis) cvs.drawTextOnPath(axisX.text, path, 0.0f, 0.0f, textPaint);
						}
						stepXStart += stepX;
					}
				} catch (Error error) {} catch (Exception e) {}
				if (polyLineUnit.axiseY.size() > 0) try {
					// Y steps start at the baseline and move upward. With scale 1, height 618 and
					// five labels: (618 - 40 - 80) / 5 = 99 after truncation, so ticks sit at y =
					// 538, 439, 340, 241 and 142.
					stepY = (h - padding - paddingY) / polyLineUnit.axiseY.size(); int stepYStart = h - paddingY;
					for(int i=0; i<polyLineUnit.axiseY.size(); i++) {
						PolyLines.AxisY axisY = polyLineUnit.axiseY.get(i);
						paint.setColor(axisY.color); paint.setStrokeWidth(lineWidth);
						if (showAxis) cvs.drawLine(paddingX - axisWidth, stepYStart, paddingX, stepYStart, paint);
						if (i>0) {
							paint.setColor(Skin.BG); paint.setStrokeWidth(dotlineWidth);
							if (showAxis) cvs.drawLine(paddingX, stepYStart, w - paddingX, stepYStart, paint);
						}
						if (axisY.text != null && axisY.text.trim().length() > 0) {
							textPaint.setTextSize(axisTextSizeX); textPaint.setColor(axisY.color); textPaint.setTextAlign(Align.RIGHT);
							// The bold typeface stays on the shared textPaint, so X labels on
							// later calls with the same generator are also bold.
							textPaint.setTypeface(Typeface.DEFAULT_BOLD);
							// Right-aligned just left of the axis, and shifted down by half the
							// text size so the text lines up roughly with its tick.
							if (showAxis) cvs.drawText(axisY.text, paddingX - axisTextSizeX, stepYStart + axisTextSizeX / 2, textPaint);
						}
						stepYStart -= stepY;
					}
				} catch (Error error) {} catch (Exception e) {}
				// Lines are drawn last so they sit on top of the grid, and only when some X step
				// has been computed.
				if (stepX > 0 && polyLineUnit.lines.size() > 0) {
					for(int i=0; i<polyLineUnit.lines.size(); i++) drawLine(cvs, polyLineUnit.lines.get(i), showAxis);
				}
			}
			return rtn;
		}
		/**
		 * Marks each point with a filled dot and joins it to the previous one. An empty or null
		 * line draws nothing.
		 */
		private void drawLine(Canvas cvs, PolyLines.PolyLine polyLine, boolean showAxis) {
			if (polyLine == null || polyLine.points.size() == 0) return;
			PointF pointF = null;
			try {
				paint.setStrokeWidth(showAxis ? lineWidth * 2 : lineWidth); paint.setColor(polyLine.color);
				pointPaint.setColor(polyLine.color); pointPaint.setStyle(Style.FILL);
				for(int i=0; i<polyLine.points.size(); i++) {
					PolyLines.PolyLinePoint polyLinePoint = polyLine.points.get(i);
					// Point i sits on the i-th X step; its value is measured in Y steps
					float pX = paddingX + stepX * i; 
					// A point value counts whole Y steps. With stepY 99, baseline 538 and value
					// 2.5, pY = 538 - 247.5 = 290.5. Because points with negative values are
					// dropped during parsing, later points move one X step to the left.
					float pY = h - paddingY - polyLinePoint.value * stepY;
					cvs.drawCircle(pX, pY, showAxis ? lineWidth * 3 : lineWidth*2, pointPaint);
					if (i != 0 && pointF != null) cvs.drawLine(pointF.x, pointF.y, pX, pY, paint);
					pointF = new PointF(pX, pY);
				}	
			} catch (Error error) {} catch (Exception e) {}
		}
	}
	
	/**
	 * Shows a chart by rebuilding its bitmap on every draw and stretching it to the view's actual
	 * size.
	 */
	public static class PolyLineView extends View {
		private PolyLines.PolyLineUnit unit = null;
		private int width = 0, bg = Color.WHITE;
		private boolean showAxis = true;
		private final PolyLineGenerator generator;
		public PolyLineView(Context context) { this(context, Color.WHITE, true); }
		public PolyLineView(Context context, int bg, boolean showAxis) { super(context); this.setBackgroundColor(bg); this.bg = bg; this.showAxis = showAxis; generator = new PolyLineGenerator(); }
		/**
		 * postInvalidate queues a redraw, so this can be called from any thread.
		 */
		public void set(PolyLines.PolyLineUnit unit, int width) { this.unit = unit; this.width = width; postInvalidate(); }
		/**
		 * Uses its own generator, so a background export does not disturb the field state of the
		 * generator onDraw relies on.
		 */
		public Bitmap getBitmap(int width) { return new PolyLineGenerator().set(unit).getBitmap(width, bg, showAxis); }
		@Override protected void onDraw(Canvas cvs) { super.onDraw(cvs);
			try {
				// The bitmap is rendered at the width passed to set and then scaled into the
				// view's bounds. It is recycled right after drawing, so nothing is kept between
				// frames.
				Bitmap bitmap = generator.set(unit).getBitmap(width, bg, showAxis);
				if (bitmap != null) {
					cvs.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, this.getWidth(), this.getHeight()), null);
					bitmap.recycle();
				}
			} catch (Exception e) {
			} catch (Error error) {
			}
		}
	}
	
	/**
	 * A card holding a bold title, a smaller grey hint and the chart view.
	 */
	public static class PolyLineLayout extends LinearLayout {
		public final CnTextView title, hint;
		public final PolyLineView lineView;
		public PolyLineLayout(Context context) { super(context);
			this.setBackgroundColor(Skin.BG); this.setOrientation(LinearLayout.VERTICAL);
			int padding = UpLayout.scale(15); this.setPadding(padding, padding, padding, padding); 
			title = new CnTextView(context); title.setTextColor(Color.DKGRAY); title.setTextSize(15); title.setBold(true);
			title.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
			this.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.addView(new Blank(context, UpLayout.scale(5)));
			hint = new CnTextView(context); hint.setTextColor(Color.GRAY); hint.setTextSize(12); 
			hint.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
			this.addView(hint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.addView(new Blank(context, UpLayout.scale(10)));
			lineView = new PolyLineView(context);
			// The chart box is the screen width minus both paddings, at the same 0.618 ratio the
			// generator uses. For example, 1080 minus 30 gives 1050 by 648.
			int width = UpLayout.SCREEN_WIDTH - padding * 2;
			int height = (int) ((double) width * 0.618);
			this.addView(lineView, width, height);
		}
		public void set(PolyLines.PolyLineUnit unit, int width) { 
			try {
				// Parsed units always have a non-null title and summary, possibly empty, so for
				// them both views stay visible. Only units built by hand can hide them.
				if (unit.title != null) {
					title.setText(unit.title); title.setVisibility(VISIBLE);
				} else title.setVisibility(GONE);
				if (unit.summary != null) {
					hint.setText(unit.summary); hint.setVisibility(VISIBLE);
				} else hint.setVisibility(GONE);
				lineView.set(unit, width);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Tag and attribute names below define the XML format. Tags are matched without regard to
	 * case.
	 */
	public static class PolyLines {
		public final static String TAG_ROOT = "polylines";
		public final static String TAG_CATEGORY = "category";
		public final static String TAG_POLYLINE = "polyline";
		public final static String TAG_AXISX = "axisx";
		public final static String TAG_AXISY = "axisy";
		public final static String TAG_LINE = "line";
		public final static String TAG_POINT = "point";
		
		public final static String ATTR_ID = "id";
		public final static String ATTR_TITLE = "title";
		public final static String ATTR_SUMMARY = "summary";
		public final static String ATTR_VALUE = "value";
		public final static String ATTR_COLOR = "color";
		public final static String ATTR_TEXT = "text";
		public final static String ATTR_ICON = "icon";
		public final static String ATTR_DATE = "date";
		
		public String id = null, title = null;
		public ArrayList<PolyLineCategory> categories = new ArrayList<PolyLineCategory>();
		
		public final User user;
		public PolyLines(User user) { this.user = user; }
		
		/**
		 * Fills this object from the XML text. Null input leaves it unchanged and returns it. A
		 * root that cannot be parsed shows a toast and returns null.
		 */
		public PolyLines parse(String mXmlContent) {
			if (mXmlContent == null) return this;
			final XmlElement rootXml = Xml.string2XmlElement(mXmlContent, TAG_ROOT, new Utils.StringRunnable() { @Override public void run(String rtn) { Alert.toast(user.context, rtn); }});
			if (rootXml == null) { Alert.toast(user.context, "Null xmlElement.");  return null; }
			if (rootXml.attributes != null) {
				id = rootXml.attributes.get(ATTR_ID);
				title = rootXml.attributes.get(ATTR_TITLE);
			}
			// Only category children are accepted at the root. Null children and any other tag
			// each raise a toast and are skipped.
			for(int i=0; i<rootXml.childs.size(); i++) { XmlElement element = rootXml.childs.get(i);
				if (element == null) { Alert.toast(user.context, "Null child element."); continue; }
				if (element.tagName.equalsIgnoreCase(TAG_CATEGORY)) {
					PolyLineCategory category = new PolyLineCategory().parse(element);
					if (category != null) categories.add(category);
				} else Alert.toast(user.context, "Error tag name: " + element.tagName);
			}
			return this;
		}
		
		public static class PolyLinePoint {
			public CartoonView.BitmapGetter bitmapGetter = null;
			public float value = 0;
			public String icon = null, text = null;
			public PolyLinePoint parse(XmlElement element) {
				if (element == null || element.attributes == null) return null;
				// A missing or unreadable value falls back to -1, and such points are rejected
				// below.
				this.value = Utils.getFloat(element.attributes.get(ATTR_VALUE), -1);
				this.icon = element.attributes.get(ATTR_ICON);
				this.text = element.attributes.get(ATTR_TEXT);
				// Negative values are refused so every kept point sits at or above the baseline.
				if (this.value >= 0) return this;
				return null;
			}
		}
		
		/**
		 * An ordered series of points. List order sets each point's X step.
		 */
		public static class PolyLine {
			public ArrayList<PolyLinePoint> points = new ArrayList<PolyLinePoint>();
			public int color = Color.BLACK;
			public String text = null;
			public PolyLine parse(XmlElement element) {
				if (element == null || element.attributes == null) return null;
				String colorStr = element.attributes.get(ATTR_COLOR);
				// A colour string that Color.parseColor cannot read throws
				// IllegalArgumentException, which is not caught anywhere in the parse chain.
				color = (colorStr == null) ? Color.BLACK : Color.parseColor(colorStr);
				text = element.attributes.get(ATTR_TEXT);
				if (element.childs != null && element.childs.size() > 0) {
					for(int i=0; i<element.childs.size(); i++) { XmlElement child = element.childs.get(i);
						if (child == null) continue;
						if (child.tagName.equalsIgnoreCase(TAG_POINT)) { 
							PolyLinePoint point = new PolyLinePoint().parse(child);
							if (point != null) points.add(point);
						}
					}
				}
				return this;
			}
		}
		
		/**
		 * Label and tick colour for one X step. Its position in the list sets its step.
		 */
		public static class AxisX {
			public int color = Color.BLACK;
			public String text;
			public AxisX parse(XmlElement element) {
				if (element == null || element.attributes == null) return null;
				String colorStr = element.attributes.get(ATTR_COLOR);
				this.color = (colorStr == null) ? Color.BLACK : Color.parseColor(colorStr);
				this.text = element.attributes.get(ATTR_TEXT);
				return this;
			}
		}
		
		/**
		 * Label and tick colour for one Y step, counted upward from the baseline.
		 */
		public static class AxisY {
			public int color = Color.BLACK;
			public String text;
			public AxisY parse(XmlElement element) {
				if (element == null || element.attributes == null) return null;
				String colorStr = element.attributes.get(ATTR_COLOR);
				this.color = (colorStr == null) ? Color.BLACK : Color.parseColor(colorStr);
				this.text = element.attributes.get(ATTR_TEXT);
				return this;
			}
		}
		
		/**
		 * One chart: its axis labels, its lines, and the colour used for its axes and arrows.
		 */
		public static class PolyLineUnit {
			public String id = null, title = null, summary = null;
			public int color = Color.BLACK;
			public ArrayList<AxisX> axiseX = new ArrayList<AxisX>();
			public ArrayList<AxisY> axiseY = new ArrayList<AxisY>();
			public ArrayList<PolyLine> lines = new ArrayList<PolyLine>();
			public PolyLineUnit parse(XmlElement element) {
				// The element must not be null, because only attributes are checked.
				// PolyLineCategory.parse skips null children before calling this.
				if (element.attributes == null) return null;
				id = element.attributes.get(ATTR_ID);
				title = element.attributes.get(ATTR_TITLE);
				if (title == null) title = "";
				summary = element.attributes.get(ATTR_SUMMARY);
				if (summary == null) summary = "";
				String colorStr = element.attributes.get(ATTR_COLOR);
				color = (colorStr == null) ? Color.BLACK : Color.parseColor(colorStr);
				// Without an id, one is made from the current time and the summary hash, so each
				// parse yields a new id and a new cache file name.
				if (id == null) id = "ID_" + System.currentTimeMillis() + "_" + Encode.md5(summary, true);
				if (element.childs != null && element.childs.size() > 0) {
					for(int i=0; i<element.childs.size(); i++) { XmlElement child = element.childs.get(i);
						if (child == null) continue;
						if (child.tagName.equalsIgnoreCase(TAG_AXISX)) { 
							AxisX axisX = new AxisX().parse(child);
							if (axisX != null) axiseX.add(axisX);
						} else if (child.tagName.equalsIgnoreCase(TAG_AXISY)) { 
							AxisY axisY = new AxisY().parse(child);
							if (axisY != null) axiseY.add(axisY);
						} else if (child.tagName.equalsIgnoreCase(TAG_LINE)) { 
							PolyLine polyLine = new PolyLine().parse(child);
							if (polyLine != null) lines.add(polyLine);
						}
					}
				}
				return this;
			}
			/**
			 * Returns the length of the longest line, or 0 when there are no lines.
			 */
			public int getMaxPoints() { int max = 0;
				for(int i=0; i<lines.size(); i++) { PolyLine polyLine = lines.get(i);
					max = Math.max(max, polyLine.points.size());
				}
				return max;
			}
		}
		
		/**
		 * A titled group of chart units that addPolyLines shows together.
		 */
		public static class PolyLineCategory {
			public String title = null, summary = null;
			public ArrayList<PolyLineUnit> items = new ArrayList<PolyLineUnit>();
			public PolyLineCategory parse(XmlElement element) { 
				if (element.attributes == null) return null;
				title = element.attributes.get(ATTR_TITLE);
				if (title == null) title = "";
				summary = element.attributes.get(ATTR_SUMMARY);
				if (summary == null) summary = "";
				if (element.childs != null && element.childs.size() > 0) {
					for (int i=0; i<element.childs.size(); i++) { XmlElement child = element.childs.get(i);
						if (child == null) continue;
						// Only polyline children count. Other tags are ignored silently, unlike at
						// the root, where they raise a toast.
						if (child.tagName.equalsIgnoreCase(TAG_POLYLINE)) {
							PolyLineUnit item = new PolyLineUnit().parse(child);
							if (item != null) items.add(item);
						}
					}
				}
				return this;
			}
		}
	}
}
