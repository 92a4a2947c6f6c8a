package torsalor.up.util.finger;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Keeps the images of a FingerDrawingView in paint order, where later entries are drawn on top.
 * Selection, removal and reordering search from the end, so the topmost image wins.
 */
public class Images {
	
	private final ArrayList<ImageUnit> images = new ArrayList<ImageUnit>();
	private final FingerDrawingView view;
	public Images(FingerDrawingView view) {
		this.view = view;
	}
	
	/**
	 * The image is fitted to the view's current size, so this must be called after layout.
	 */
	public void addImage(String path) {
		final ImageUnit unit = new ImageUnit(path, view.getWidth(), view.getHeight());
		images.add(unit);
		view.postInvalidate();
	}
	
	public boolean hasSelectedImage() {
		for (int i = 0; i < images.size(); i++) {
			if (images.get(i).selected) return true;
		}
		return false;
	}
	
	public void clearSelectedImage() {
		for (int i = 0; i < images.size(); i++) {
			images.get(i).selected = false;
		}
	}
	
	public ImageUnit getSelectedImage() {
		for (int i = images.size() - 1; i >= 0; i--) {
			final ImageUnit tmp = images.get(i);
			if (tmp.selected) return tmp;
		}
		return null;
	}
	
	/**
	 * Clears every selection, then selects only the topmost image under the point.
	 */
	public boolean findSelectedImage(PointF p) {
		if (images.size() == 0) return false;
		clearSelectedImage();
		
		for (int i = images.size() - 1; i >= 0; i--) {
			if (images.get(i).setSelect(p)) return true;
		}
		return false;
	}
	
	public void remove() {
		if (images.size() == 0) return;
		for (int i = images.size() - 1; i >= 0; i--) {
			final ImageUnit tmp = images.get(i);
			if (tmp.selected) {
				images.remove(tmp);
				return;
			}
		}
	}
	
	/**
	 * Moves the selected image one layer up and wraps the top layer to the bottom. Example: with
	 * [A,B,C], selecting B gives [A,C,B], and selecting C gives [C,A,B].
	 */
	public void order() {
		if (images.size() == 0) return;
		ImageUnit u = null;
		int order = -1;
		for (int i = images.size() - 1; i >= 0; i--) {
			final ImageUnit tmp = images.get((i));
			if (tmp.selected) {
				u = tmp;
				order = i;
				break;
			}
		}
		if (u == null) return;
		
		if (order == images.size() -1) order = 0;
		else order++;
		
		images.remove(u);
		images.add(order, u);
		view.postInvalidate();
	}
	
	public void draw(Canvas canvas) {
		if (images.size() <= 0) return;
		for (int i = 0; i < images.size(); i++) {
			final ImageUnit unit = images.get(i);
			unit.draw(canvas);
		}
	}
}
