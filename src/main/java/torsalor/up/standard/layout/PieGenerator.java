/*
 * Renders a ring chart into a square bitmap. set stores the item list; getBitmap then builds a
 * Wedges object, which turns each item with a positive rate into a wedge with start angle, sweep
 * and rounded percent. It then draws the border, the filled arcs, each wedge's icon and percent
 * bubble, and finally a white center disc. The Paint objects are shared by all drawing helpers and
 * retuned per call. getSexBitmap is a separate static helper that draws a small round text label
 * the same size as a wedge icon.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.up.sns.user.Profile;

public class PieGenerator {
	
	private ArrayList<PieItem> items = null;
	
	private final static int indexSize = Noza.scale(16);
	private final static int padding = Noza.scale(60);
	private final static int textSize = Noza.scale(20);
	/**
	 * Square bitmap side: screen width less 120 scaled pixels, fixed per instance.
	 */
	private final int size = Noza.screenWidth - Noza.scale(120);
	private final Paint paint;
	private final Paint linePaint;
	private final Paint textPaint;
	private final Paint whitePaint;
	
	public PieGenerator() {
		paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.STROKE);
        
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(Noza.scale(16));
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Keeps the list itself and returns this for chaining, e.g. new
	 * PieGenerator().set(list).getBitmap().
	 */
	public PieGenerator set(ArrayList<PieItem> array) {
		items = array;
		return this;
	}
	
	/**
	 * Returns null when there are no items; the list is read when Wedges is built, so later
	 * changes only affect later calls.
	 */
	public Bitmap getBitmap() {
		Bitmap rtn = null;
		if ((items != null) && (items.size() != 0)) {
			rtn = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rtn);
			Wedges wedges = new Wedges();
			wedges.draw(canvas);
		}
		return rtn;
	}
	
	/**
	 * Percent bubble: a disc in the wedge's color with centered white text, smaller for 100 or
	 * more. It changes the shared paint color and textPaint size.
	 */
	private Bitmap getRateBitmap(int color, int rate) {
		Bitmap bitmap = Bitmap.createBitmap(textSize * 2, textSize * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(color);
        canvas.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        if (rate >= 100) textPaint.setTextSize(Noza.scale(12));
        else textPaint.setTextSize(Noza.scale(14));
        // The baseline sits 5 scaled pixels below the center, bringing the text near the vertical
        // middle.
        canvas.drawText(rate + "%", bitmap.getWidth()/2, bitmap.getHeight()/2 + Noza.scale(5), textPaint);
		return bitmap;
	}
	
	/**
	 * Polar to canvas coordinates. With y pointing down, angles grow clockwise from 3 o'clock, the
	 * same convention drawArc uses; degree 90 at length 100 from (200,200) gives (200,300).
	 */
	private Point getPosition(int cx, int cy, int length, float degree) {
		double angle = (degree)*Math.PI/180d;
		int x = (int)Math.round(Math.cos(angle)*length);
		int y = (int)Math.round(Math.sin(angle)*length);
		return new Point(cx + x, cy + y);
	}
	
	public static Bitmap getSexBitmap(Context context, int sex) {
		Bitmap rtn = Bitmap.createBitmap(indexSize * 2, indexSize * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rtn);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);
		canvas.drawCircle(indexSize, indexSize, indexSize, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		p.setColor(Color.GRAY);
		canvas.drawCircle(indexSize, indexSize, indexSize, p);
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.FILL);
		p.setTextAlign(Paint.Align.CENTER);
		// Text size is about 36% of the disc diameter; the baseline is lowered by textSize/2.5 to
		// place the glyphs near the vertical center.
		final int textSize = (int)(indexSize * 2 / 2.75f);
        p.setTextSize(textSize);
        String text = Profile.getSexName(context, sex);
        // Names longer than two characters lose their first character.
        if (text.length() > 2) text = text.substring(1);
        canvas.drawText(text, indexSize,  indexSize + (int)(textSize/2.5), p);
		return rtn;
	}
	
	public static class PieItem {
		/**
		 * A fraction of the whole: 0.25 becomes a 90-degree wedge labeled 25%; zero or negative
		 * rates are skipped.
		 */
		public float rate = 0;
		public int color = Color.WHITE;
		/**
		 * drawSign calls get() with no null check and recycles the result, so each drawn item
		 * needs a getter that returns a new bitmap on every call.
		 */
		public CartoonView.BitmapGetter bitmapGetter = null;
		public PieItem() {}
	}
	
	private class Wedges {
		
		private final ArrayList<Wedge> wedges = new ArrayList<Wedge>();
		
		public Wedges() {
			// Wedges are laid back to back from angle 0. Rates 0.25 and 0.75 give start 0, sweep
			// 90, center 45, then start 90, sweep 270, center 225. Sweeps are rounded to whole
			// degrees, so their total can differ slightly from 360.
			float start = 0;
			for (int i = 0; i < items.size(); i++) {
				PieItem item = items.get(i);
				if (item.rate <= 0) continue;
				Wedge w = new Wedge();
				w.start = start;
    			w.sweep = Math.round(item.rate * 360);
    			w.center = w.start + w.sweep/2;
    			w.rate = Math.round(item.rate * 100);
    			w.color = item.color;
    			w.getter = item.bitmapGetter;
    			wedges.add(w);
    			start += w.sweep;
			}
		}
		
		public void draw(Canvas canvas) {
			final int width = size;
	        final int height = size;
			canvas.drawLine(0, 0, width, 0, linePaint);
		    canvas.drawLine(0, 0, 0, height, linePaint);
		    canvas.drawLine(width, height, width, 0, linePaint);
		    canvas.drawLine(width, height, 0, height, linePaint);
		    final int cx = width/2;
		    final int cy = height/2;
		    // Equals the half-size of the arc rectangle, since both remove padding from each side.
		    final int radius = (Math.min(width, height) - padding * 2) / 2;
		    final RectF rect = new RectF(padding, padding, width - padding, height - padding);
		    int i;
    		// All arcs are drawn before any labels, so no arc covers a label reaching into its
    		// area.
    		for (i = 0; i < wedges.size(); i++) {
    			wedges.get(i).drawArc(canvas, rect);
    		}
    		for (i = 0; i < wedges.size(); i++) {
    			wedges.get(i).drawSign(canvas, cx, cy, radius);
    		}
    		// A white disc of radius padding over the center turns the pie into a ring.
    		canvas.drawOval(new RectF(cx - padding, cy - padding, padding + cx, padding + cy), whitePaint);
		}
		
		private class Wedge {
			public float start;
			public float sweep;
			public float center;
			public int rate;
			public int color;
			public CartoonView.BitmapGetter getter;
			public void drawArc(Canvas canvas, RectF rect) {
				paint.setColor(color);
		        canvas.drawArc(rect, start, sweep, true, paint);
			}
			public void drawSign(Canvas canvas, int cx, int cy, int radius) {
				Bitmap indexBitmap = getter.get();
				// The icon center lies midway between the white disc edge (padding) and the outer
				// edge (radius).
				Point indexPoint = getPosition(cx, cy, radius/2 + padding /2, center);
				canvas.drawBitmap(indexBitmap, 
						new Rect(0, 0, indexBitmap.getWidth(), indexBitmap.getHeight()), 
						new Rect(indexPoint.x - indexSize, indexPoint.y - indexSize,
								indexPoint.x + indexSize, indexPoint.y + indexSize), 
						null);
		        indexBitmap.recycle();
		        
		        Bitmap rateBitmap = getRateBitmap(color, rate);
				// The bubble center lies outside the pie: radius plus the bubble half-size
				// textSize plus a 5 scaled-pixel gap, so the bubble clears the edge.
				Point ratePoint = getPosition(cx, cy, radius + textSize + Noza.scale(5), center);
				canvas.drawBitmap(rateBitmap, 
						new Rect(0, 0, rateBitmap.getWidth(), rateBitmap.getHeight()), 
						new Rect(ratePoint.x - textSize, ratePoint.y - textSize,
								ratePoint.x + textSize, ratePoint.y + textSize), 
						null);
				rateBitmap.recycle();
			}
		}
		
	}
}
