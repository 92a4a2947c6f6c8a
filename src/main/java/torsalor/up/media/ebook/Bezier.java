/*
 * Groups four package-visible PointF fields, each created at (0,0), into one mutable holder.
 */
package torsalor.up.media.ebook;

import android.graphics.PointF;

public class Bezier
{
	PointF start = new PointF();
	PointF control = new PointF();
	PointF vertex = new PointF();
	PointF end = new PointF();
}
