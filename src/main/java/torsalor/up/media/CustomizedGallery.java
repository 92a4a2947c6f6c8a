/*
 * A Gallery that lets a pluggable listener set a 3D matrix transform on each child as it is drawn,
 * giving a cover-flow look. Enabling static transformations makes the framework call
 * getChildStaticTransformation for each child. That method measures how far the child's centre
 * lies from the gallery's centre, in child widths, and passes this to the listener. The default
 * listener reads zoom and rotation settings from the StyleSheet in the gallery's own ViewTag and
 * turns them into Camera moves.
 */
package torsalor.up.media;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import java.util.ArrayList;

import torsalor.up.standard.clazz.Utilities;

public class CustomizedGallery extends Gallery {
	
	public static abstract class OnTransformListener {
		public abstract boolean run(View child, Transformation transformation, float transformation_parameter);
	}
	
	/**
	 * Per-view record tying an id, type and StyleSheet to a View, with parent and child ids. The
	 * default transform listener reads only its style.
	 */
	public static class ViewTag {
		public final String type;
		public final String id;
		public final int uid;
		public final StyleSheet style;
		public final View view;
		public final boolean canHaveChild;
		public String parentId = null;
		public ArrayList<String> childIds = new ArrayList<String>();
		public boolean touchEvent = false;
		public Runnable resumeRunnable = null;
		public ViewTag(Context context, String id, int uid, String type, View view, boolean canHaveChild) {
			this.type = type;
			this.id = id;
			this.uid = uid;
			this.style = new StyleSheet(context);
			this.view = view;
			this.canHaveChild = canHaveChild;
		}
	}

	private OnTransformListener mListener = null;
	
	public CustomizedGallery(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
		setDefaultTransformListener();
	}
	
	/**
	 * The returned flag tells the framework whether t holds a transform to apply. With no
	 * listener, the child draws untransformed.
	 */
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		
		boolean flag = false;
		
		if (mListener != null) {
			int childCenter = 0;
			int childWidth = 0;

			// 计算 transformation_parameter 的值
			childCenter = getCenterOfView(child);
			childWidth = child.getWidth();
			// The int difference is cast to float before dividing, so the result keeps its
			// fraction. For example, a 600-wide gallery with no padding has centre 300. A 200-wide
			// child at left 400 has centre 500, giving (300-500)/200 = -1.0. A centred child gives
			// 0.
			float transformation_parameter = (float) (getCenterOfCoverflow() - childCenter) / childWidth;

			flag = mListener.run(child, t, transformation_parameter);
		}
		
		return flag;
	}
	
	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}
	
	public void setTransformListener(OnTransformListener listener) {
		this.mListener = listener;
	}
	
	public void setDefaultTransformListener() {
		OnTransformListener listener = new OnTransformListener() {
			
			private final Camera mCamera = new Camera();
			
			public boolean run(View child, Transformation transformation, float transformation_parameter) {
				// getTag here returns the gallery's tag, not the child's, so every child uses the
				// same style. Without a ViewTag the child is left untransformed.
				ViewTag tag = (ViewTag) getTag();
				if (tag == null) return false;
				
				// transformation_parameter out of range fix
				if (transformation_parameter > 1.0f) transformation_parameter = 1.0f;
				if (transformation_parameter < -1.0f) transformation_parameter = -1.0f;
				
				mCamera.save();
				final Matrix imageMatrix = transformation.getMatrix();
						
				// Any zoom_reverse other than "false" counts as true. Reverse scales by 1-|p|,
				// which is symmetric about the centre, and otherwise by 1-p. With zoom 100 and
				// p=-0.5 that gives 50 versus 150. The value moves the camera along z, and 0 skips
				// the move.
				boolean zoomReverse = (tag.style.zoom_reverse.equalsIgnoreCase("false")) ? false : true;
				float zoom = (zoomReverse) ?
					Utilities.getInt(tag.style.zoom, 0)*(1-Math.abs(transformation_parameter)) :
					Utilities.getInt(tag.style.zoom, 0)*(1-transformation_parameter);
				if (zoom != 0) mCamera.translate(0, 0, zoom);
				
				// rotation holds one or three space-separated angles, and a single value drives
				// only the Y axis. rotation_reverse holds either one flag for all axes or one flag
				// per axis.
				String[] rotation = tag.style.rotation.split("\\ ");
				String[] rotationReverse = tag.style.rotation_reverse.split("\\ ");
				
				boolean rotationReverseX, rotationReverseY, rotationReverseZ;
				if (rotationReverse.length == 3) {
					rotationReverseX = rotationReverse[0].equalsIgnoreCase("true");
					rotationReverseY = rotationReverse[1].equalsIgnoreCase("true");
					rotationReverseZ = rotationReverse[2].equalsIgnoreCase("true");
				} else {
					rotationReverseX = rotationReverse[0].equalsIgnoreCase("true");
					rotationReverseY = rotationReverseX;
					rotationReverseZ = rotationReverseX;
				}
				int valueX, valueY, valueZ;
				if (rotation.length == 3) {
					// Reverse uses |p| so children on both sides turn the same way; otherwise the
					// sign follows the side. The int cast truncates toward zero, so angle 45 at
					// p=-0.5 gives -22. The Y angle passes 60 to getInt as its fallback, the
					// others 0.
					valueX = (rotationReverseX) ? 
							(int) (Utilities.getInt(rotation[0], 0) * Math.abs(transformation_parameter)) :
							(int) (Utilities.getInt(rotation[0], 0) * transformation_parameter);
					valueY = (rotationReverseY) ? 
							(int) (Utilities.getInt(rotation[1], 60) * Math.abs(transformation_parameter)) : 
							(int) (Utilities.getInt(rotation[1], 60) * transformation_parameter);
					valueZ = (rotationReverseZ) ? 
							(int) (Utilities.getInt(rotation[2], 0) * Math.abs(transformation_parameter)) : 
							(int) (Utilities.getInt(rotation[2], 0) * transformation_parameter);
				} else {
					valueX = 0;
					valueY = (rotationReverseY) ? 
							(int) (Utilities.getInt(rotation[0], 60) * Math.abs(transformation_parameter)) : 
							(int) (Utilities.getInt(rotation[0], 60) * transformation_parameter);
					valueZ = 0;
				}
				if (valueX != 0) mCamera.rotateX(valueX);
				if (valueY != 0) mCamera.rotateY(valueY);
				if (valueZ != 0) mCamera.rotateZ(valueZ);
				
				// 计算中心点
				mCamera.getMatrix(imageMatrix);
				int imageHeight = child.getLayoutParams().height;
				int imageWidth = child.getLayoutParams().width;
				
				// Translating by minus half the layout size before the camera matrix, and by plus
				// half after it, moves the pivot from the top-left corner to the child's centre.
				imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight /  2));
				imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
				
				// restore undoes the save above, so camera moves do not build up from one child to
				// the next.
				mCamera.restore();
				return true;
			}
		};
		setTransformListener(listener);
	}
}
