/*
 * Keeps the strokes of a FingerDrawingView with undo and redo. units holds the visible strokes in
 * drawing order, and cancelUnits is a stack of removed ones. A stroke starts with addUnit, grows
 * with addPoint and is painted by draw, and changes to the visible strokes ask the view to redraw
 * through postInvalidate.
 */
package torsalor.up.media.finger;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

import torsalor.noza.Noza;

public class Drawings {
	
	private final FingerDrawingView view;
	
	public static String DEFAULT_COLOR = "#03AEDA";
	public static int DEFAULT_WIDTH = Noza.scale(10.0F);
	
	public Drawings(FingerDrawingView view) {
		this.view = view;
		paint.setColor(Color.parseColor(DEFAULT_COLOR));
		paint.setStrokeWidth(DEFAULT_WIDTH);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	private final ArrayList<DrawingUnit> units = new ArrayList<DrawingUnit>();
	private final ArrayList<DrawingUnit> cancelUnits = new ArrayList<DrawingUnit>();
	private DrawingUnit currentUnit = null;
	private final Paint paint = new Paint();
	
	/**
	 * Snapshots the current color and width into a new stroke and empties the redo stack, so a new
	 * stroke ends any redo history.
	 */
	public void addUnit() {
		currentUnit = new DrawingUnit(paint);
		units.add(currentUnit);
		cancelUnits.clear();
	}
	
	public void removeCurrentUnit() {
		units.remove(currentUnit);
		currentUnit = null;
		view.postInvalidate();
	}
	
	/**
	 * Needs a prior addUnit; after removeCurrentUnit, currentUnit is null and this call throws.
	 */
	public void addPoint(PointF point) {
		currentUnit.addPoint(point);
		view.postInvalidate();
	}
	
	public void setLineColor(int color) {
		paint.setColor(color);
	}
	
	public void setLineWidth(int width) {
		paint.setStrokeWidth(width);
	}
	
	public int getLineColor() {
		return paint.getColor();
	}
	
	public float getLineWidth() {
		return paint.getStrokeWidth();
	}
	
	public void clear() {
		if (units.size() == 0) return;
		// Pushes strokes newest first, so the oldest ends on top and goForward restores them in
		// their original order.
		for (int i = units.size() - 1; i >= 0; i--) {
			cancelUnits.add(units.get(i));
		}
		units.clear();
		view.postInvalidate();
	}
	
	public void goBack() {
		if (units.size() == 0) return;
		final DrawingUnit unit = units.get(units.size() - 1);
		units.remove(units.size() - 1);
		cancelUnits.add(unit);
		view.postInvalidate();
	}
	
	public void goForward() {
		if (cancelUnits.size() == 0) return;
		final DrawingUnit unit = cancelUnits.get(cancelUnits.size() - 1);
		cancelUnits.remove(cancelUnits.size() - 1);
		units.add(unit);
		view.postInvalidate();
	}
	
	public void recover() {
		if (cancelUnits.size() == 0) return;
		// Walking the stack from the top down re-adds strokes in their original order: after clear
		// on [A, B, C] the stack is [C, B, A], and this loop rebuilds [A, B, C].
		for (int i = cancelUnits.size() - 1; i >= 0; i--) {
			units.add(cancelUnits.get(i));
		}
		cancelUnits.clear();
		view.postInvalidate();
	}
	
	public void draw(Canvas canvas) {
		if (units.size() <= 0) return;
		for (int i = 0; i < units.size(); i++) {
			units.get(i).draw(canvas);
		}
	}

}
