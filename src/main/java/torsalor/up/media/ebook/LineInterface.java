/*
 * Contract for one line of page content, letting Page measure it, draw it, paginate by it and
 * search it.
 */
package torsalor.up.media.ebook;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface LineInterface {
	public abstract boolean isNull();
	public abstract void draw(Canvas canvas, Rect rect);
	public abstract int getHeight();
	public abstract boolean isPageBreak();
	public abstract String getText();
	public abstract String getIndexTitle();
}
