/*
 * Holds the pictures placed on a FingerDrawingView as a list whose order is the stacking order.
 * draw paints from the start, so later entries cover earlier ones, and selection lookups walk from
 * the end, so the topmost picture is found first.
 */
package torsalor.up.media.finger;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;

public class Images {
	
private final ArrayList<ImageUnit> images = new ArrayList<ImageUnit>();
	
	private final FingerDrawingView view;
	
	public Images(FingerDrawingView view) {
		this.view = view;
	}
	
	public void addImage(String path) {
		// Sized from the view's current width and height, so the view should already be laid out.
		final ImageUnit unit = new ImageUnit(path, view.getWidth(), view.getHeight());
		images.add(unit);
		view.postInvalidate();
	}
	
	public boolean hasSelectedImage() {
		for (int i = 0; i < images.size(); i ++) {
			if (images.get(i).selected) return true;
		}
		return false;
	}
	
	public void clearSelectedImage() {
		for (int i = 0; i < images.size(); i ++) {
			images.get(i).selected = false;
		}
	}
	
	public ImageUnit getSelectedImage() {
		for(int i = images.size() - 1; i >= 0; i--) {
    		final ImageUnit u = images.get(i);
    		if (u.selected) return u;
    	}
		return null;
	}
	
	public boolean findSelectedImage(PointF p) {
		if (images.size() == 0) return false;
		// Clears every selection first, so at most the topmost picture under the point ends up
		// selected.
		clearSelectedImage();
		for(int i = images.size() - 1; i >= 0; i--) {
    		if (images.get(i).setSelect(p)) {
    			return true;
    		}
    	}
		return false;
	}
	
	public void remove() {
		if (images.size() == 0) return;
		for(int i = images.size() - 1; i >= 0; i--) {
    		final ImageUnit u = images.get(i);
    		if (u.selected) {
    			images.remove(u);
    			return;
    		}
    	}
	}
	
	public void order() {
		if (images.size() == 0) return;
		ImageUnit u = null;
		int order = -1;
		for(int i = images.size() - 1; i >= 0; i--) {
    		final ImageUnit tmp = images.get(i);
    		if (tmp.selected) {
    			order = i;
    			u = tmp;
    			break;
    		}
    	}
		if (u != null) {
			// Moves the selected picture one layer up; the top one wraps to the bottom. With three
			// pictures, index 1 moves to 2, and index 2 moves to 0.
			if (order == images.size() - 1) order = 0;
			else order = order + 1;
			images.remove(u);
			images.add(order, u);
			view.postInvalidate();
		}
	}
	
	public void draw(Canvas canvas) {
    	if (images.size() <= 0) return;
    	for (int i = 0; i < images.size(); i ++) {
			final ImageUnit unit = images.get(i);
			unit.draw(canvas);
    	}
    }
	
}
