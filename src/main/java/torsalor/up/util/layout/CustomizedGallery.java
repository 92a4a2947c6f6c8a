/*
 * Renders a Gallery whose children are drawn in 3D: each child gets a camera-based matrix that
 * depends on how far its center is from the gallery's center. For each child,
 * getChildStaticTransformation works out that offset in child widths and passes it to the current
 * OnTransformListener. The default listener, installed by the constructor, clamps the offset to
 * [-1, 1] and uses it to scale the Anim settings into a z-translation and rotations. A custom
 * listener can replace it through setTransformListener.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class CustomizedGallery extends Gallery {

	/**
	 * Settings read on every draw: zoom is the largest z-translation and each rotation is the
	 * largest angle in degrees, both reached at an offset of ±1.
	 */
	public static class Anim {
		public int zoom = 0;
		public int rotationX = 0;
		public int rotationY = 0;
		public int rotationZ = 0;
		public boolean zoomReverse = false;
		public boolean rotationXReverse = false;
		public boolean rotationYReverse = false;
		public boolean rotationZReverse = false;
	}

	public abstract static class OnTransformListener {
		/**
		 * Fills transformation for one child; returning false tells the gallery that no
		 * transformation applies.
		 */
		public abstract boolean run(View view, Transformation transformation, float offset);
	}

	private final Anim anim;
	private OnTransformListener mListener = null;

	public CustomizedGallery(Context context, Anim config) {
		super(context);
		anim = config;
		// Makes sure getChildStaticTransformation is called for every child when it is drawn.
		setStaticTransformationsEnabled(true);
		setDefaultTransformListener();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Clearing comes first because the Transformation is reused between children, so an
		// earlier matrix would otherwise remain.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if(mListener != null) {
			// offset of the child's center from the gallery's center, in child widths
			int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
			int childLeft = child.getLeft();
			int childWidth = child.getWidth();
			// Example: width 300 with no padding gives a center of 150; a child at left 200 and
			// width 100 has its center at 250, so the rate is -1.
			float rate = (float) (center - (childLeft + childWidth / 2)) / childWidth;
			return mListener.run(child, t, rate);
		} else {
			return false;
		}
	}

	public void setTransformListener(OnTransformListener listener) {
		mListener = listener;
	}

	public void setDefaultTransformListener() {// 旋转 左、右、和上下，同心
		OnTransformListener l = new OnTransformListener() {
			private final Camera mCamera = new Camera();
			@Override
			public boolean run(View view, Transformation transformation, float alpha) {
				if(alpha > 1) alpha = 1;
				if(alpha < -1) alpha = -1;
				mCamera.save();
				final Matrix matrix = transformation.getMatrix();
				// Without reverse, the offset from -1 to 1 maps to a z-translation from 2*zoom
				// down to 0; with reverse, the largest value is zoom at the center and it falls to
				// 0 at both edges.
				final float zoom = !anim.zoomReverse ? (1 - alpha) * anim.zoom : (1 - Math.abs(alpha)) * anim.zoom;
				if(zoom != 0) mCamera.translate(0, 0, zoom);
				// Reverse uses |alpha|, so both sides turn the same way; otherwise the sides
				// mirror. Example: rotationY 40 at alpha -0.5 gives -20, or 20 with reverse. The
				// result is truncated to whole degrees.
				final int rotationX = anim.rotationXReverse ? (int)(Math.abs(alpha) * anim.rotationX) : (int)(alpha * anim.rotationX);
				final int rotationY = anim.rotationYReverse ? (int)(Math.abs(alpha) * anim.rotationY) : (int)(alpha * anim.rotationY);
				final int rotationZ = anim.rotationZReverse ? (int)(Math.abs(alpha) * anim.rotationZ) : (int)(alpha * anim.rotationZ);
				if(rotationX != 0) mCamera.rotateX(rotationX);
				if(rotationY != 0) mCamera.rotateY(rotationY);
				if(rotationZ != 0) mCamera.rotateZ(rotationZ);
				mCamera.getMatrix(matrix);
				final int h = view.getLayoutParams().height;
				final int w = view.getLayoutParams().width;
				// Moves the pivot to the view's center, using its layout-param size and not its
				// measured size.
				matrix.preTranslate(-(w / 2), -(h / 2));
				matrix.postTranslate(w / 2, h / 2);
				// Restores the camera state saved above, so the shared Camera begins clean for the
				// next child.
				mCamera.restore();
				return true;
			}
		};
		setTransformListener(l);
	}

}
