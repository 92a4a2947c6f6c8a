/*
 * Draws each child of a Gallery through its own 3D matrix, chosen by where the child sits relative
 * to the gallery's center. The constructor turns on static transformations and installs the
 * default listener. For every child, getChildStaticTransformation measures the child's offset from
 * center in child widths and passes it to the current OnTransformListener. The default listener
 * uses a Camera to translate and rotate by amounts scaled from the shared Anim config, then
 * re-centers the matrix on the child.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class CustomizedGallery extends Gallery {
	/**
	 * When null, getChildStaticTransformation returns false and children are drawn untransformed.
	 */
	private OnTransformListener mListener = null;
	/**
	 * Per-unit-offset amounts: zoom is a camera Z translation and the rotations are degrees. A
	 * reverse flag makes that effect use the absolute offset, so children on both sides get the
	 * same value.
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
	private final Anim anim;
	
	public CustomizedGallery(Context context, Anim config) {
		super(context);
		this.anim = config;
		// Without this, Gallery never calls getChildStaticTransformation and no listener runs.
		this.setStaticTransformationsEnabled(true);
		this.setDefaultTransformListener();
	}
	
	@Override
	protected boolean getChildStaticTransformation(
			View child,
			Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if (mListener != null) {
			// Offset of the child's center from the gallery's center, in child widths
			final int galleryCenter = (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 2 + this.getPaddingLeft();
			// E.g. gallery width 600 with no padding gives center 300. A child at left 400 with
			// width 200 has center 500, so offset is (300-500)/200 = -1.
			final int childCenter = child.getLeft() + child.getWidth() / 2;
			final float offset = ((float)(galleryCenter - childCenter)) / ((float)child.getWidth());
			return mListener.run(child, t, offset);
		} else return false;
	}
	
	public void setTransformListener(OnTransformListener listener) {
		mListener = listener;
	}
	
	public void setDefaultTransformListener() {
		final OnTransformListener transformListener = new OnTransformListener() {
			// One Camera is reused for every child; save/restore around each call keeps one
			// child's moves out of the next child's matrix.
			private final Camera mCamera = new Camera();
			@Override
			public boolean run(View child, Transformation t, float offset) {
				if (offset > 1.f) offset = 1.f;
				if (offset < -1.f) offset = -1.f;
				mCamera.save();
				Matrix imageMatrix = t.getMatrix();
				// With zoom 100 and no reverse, a centered child gets 100, offset -1 gets 200 and
				// offset 1 gets 0. Reversed, the centered child gets 100 and both offset ±1
				// children get 0.
				final float zoom = (anim.zoomReverse) ? (1.f - Math.abs(offset)) * anim.zoom : (1.f - offset) * anim.zoom;
				if (zoom != 0) mCamera.translate(0.0f, 0.0f, zoom);
				// Truncated to whole degrees: rotationX 45 at offset 0.5 gives 22.
				final int rotationX = (int)((anim.rotationXReverse) ? (Math.abs(offset) * anim.rotationX) : (offset * anim.rotationX));
				final int rotationY = (int)((anim.rotationYReverse) ? (Math.abs(offset) * anim.rotationY) : (offset * anim.rotationY));
				final int rotationZ = (int)((anim.rotationZReverse) ? (Math.abs(offset) * anim.rotationZ) : (offset * anim.rotationZ));
				if (rotationX != 0) mCamera.rotateX(rotationX);
				if (rotationY != 0) mCamera.rotateY(rotationY);
				if (rotationZ != 0) mCamera.rotateZ(rotationZ);
				mCamera.getMatrix(imageMatrix);
				// Uses declared layout sizes rather than measured ones, so children need explicit
				// pixel sizes for the pivot to land on their center.
				final int imageHeight = child.getLayoutParams().height;
				final int imageWidth = child.getLayoutParams().width;
				// Moves the child's center to the origin before the camera transform and back
				// after, so rotation and zoom pivot on the center.
				imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
				imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
				mCamera.restore();
				return true;
			}
		};
		this.setTransformListener(transformListener);
	}
	
	public static abstract class OnTransformListener {
		public abstract boolean run(View child, Transformation transformation, float progress);
	}
}
