/*
 * Stores the strokes of a finger drawing with undo and redo. units holds the visible strokes in
 * drawing order, and cancelUnits acts as a redo stack whose last entry comes back first. addUnit
 * starts a stroke with the current paint and must come before addPoint. goBack and goForward move
 * one stroke between the two lists, while clear and recover move them all. Each change asks the
 * view to redraw, and draw paints units in order.
 */
package torsalor.up.util.finger;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

import torsalor.up.util.UpLayout;

public class Drawings {
    
    public String DEFAULT_COLOR = "#03AEDA";
    public int DEFAULT_WIDTH = UpLayout.scale(10);
    
    private final ArrayList<DrawingUnit> units = new ArrayList<DrawingUnit>();
    private final ArrayList<DrawingUnit> cancelUnits = new ArrayList<DrawingUnit>();
    /**
     * Null until addUnit runs, and again after removeCurrentUnit; addPoint in that state throws
     * NullPointerException.
     */
    private DrawingUnit currentUnit = null;
    
    private final Paint paint = new Paint();
    
    private final FingerDrawingView view;
    
    public Drawings(FingerDrawingView view) {
        this.view = view;
        paint.setColor(Color.parseColor(DEFAULT_COLOR));
        paint.setStrokeWidth(DEFAULT_WIDTH);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
    
    public void addUnit() {
        currentUnit = new DrawingUnit(paint);
        units.add(currentUnit);
        // Starting a new stroke discards the redo history.
        cancelUnits.clear();
    }
    
    public void removeCurrentUnit() {
        // The removed stroke is not pushed to cancelUnits, so it cannot be redone.
        units.remove(currentUnit);
        currentUnit = null;
        view.postInvalidate();
    }
    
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
        // Pushes in reverse so redo restores the original order: units [A, B, C] becomes
        // cancelUnits [..., C, B, A], and goForward then returns A, then B, then C.
        for (int i = units.size() - 1; i >= 0; i--) {
            cancelUnits.add(units.get(i));
        }
        units.clear();
        view.postInvalidate();
    }
    
    public void goBack() {
        if (units.size() == 0) return;
        DrawingUnit unit = units.get(units.size() - 1);
        units.remove(units.size() - 1);
        cancelUnits.add(unit);
        view.postInvalidate();
    }
    
    public void goForward() {
        if (cancelUnits.size() == 0) return;
        DrawingUnit unit = cancelUnits.get(cancelUnits.size() - 1);
        cancelUnits.remove(cancelUnits.size() - 1);
        units.add(unit);
        view.postInvalidate();
    }
    
    public void recover() {
        if (cancelUnits.size() == 0) return;
        // Walking from the end undoes the reversal from clear: [C, B, A] is appended back as A, B,
        // C.
        for (int i = cancelUnits.size() - 1; i >= 0; i--) {
            units.add(cancelUnits.get(i));
        }
        cancelUnits.clear();
        view.postInvalidate();
    }
    
    public void draw(Canvas canvas) {
        if (units.size() > 0) {
            for (int i = 0; i < units.size(); i++) {
                units.get(i).draw(canvas);
            }
        }
    }

}
