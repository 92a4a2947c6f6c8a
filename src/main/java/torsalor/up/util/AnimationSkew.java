/*
 * Animation that interpolates a view's skew between two pairs of values while moving it along the
 * camera Z axis, all around a pivot point. The framework calls initialize first, which turns the
 * pivot into pixels and creates the Camera. applyTransformation then builds each frame's matrix
 * from that shared center and camera.
 */
package torsalor.up.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationSkew extends Animation {
	private final float mStartSkewX, mStartSkewY, mEndSkewX, mEndSkewY;
	private final boolean mReverse;
	private float mCenterX, mCenterY;
    private final float mDepthZ;
    private Camera mCamera;
    
    private int mPivotXType = ABSOLUTE;
    private int mPivotYType = ABSOLUTE;
    private float mPivotXValue = 0.0f;
    private float mPivotYValue = 0.0f;

	public AnimationSkew(float startSkewX, float endSkewX, float startSkewY, float endSkewY, float depthZ, 
			boolean reverse, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		mStartSkewX = startSkewX;
		mStartSkewY = startSkewY;

		mEndSkewX = endSkewX;
		mEndSkewY = endSkewY;

		mDepthZ = depthZ;
		mReverse = reverse;
		
		mPivotXValue = pivotXValue;
        mPivotXType = pivotXType;
        mPivotYValue = pivotYValue;
        mPivotYType = pivotYType;
	}

	@Override public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
        // Pivot values are resolved against the view's own size or its parent's size; with
        // RELATIVE_TO_SELF and 0.5 on a 200 px wide view the center is 100.
        mCenterX = resolveSize(mPivotXType, mPivotXValue, width, parentWidth);
        mCenterY = resolveSize(mPivotYType, mPivotYValue, height, parentHeight);
        this.mCamera = new Camera();
	}
	
	@Override protected void applyTransformation(float ratio, Transformation t) {
		// Interpolate the skewX and skewY values
		float skewX = mStartSkewX + ((mEndSkewX - mStartSkewX) * ratio);
		float skewY = mStartSkewY + ((mEndSkewY - mStartSkewY) * ratio);
		
		final float centerX = this.mCenterX;
		final float centerY = this.mCenterY;

		final Camera camera = mCamera;
		final Matrix matrix = t.getMatrix();

		camera.save();
		
		// With reverse the depth grows from 0 to mDepthZ; otherwise it falls from mDepthZ to 0, so
		// depth 100 at ratio 0.25 gives 25 or 75.
		if (mReverse) camera.translate(0.0f, 0.0f, mDepthZ * ratio);
		else camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - ratio));
		
		camera.getMatrix(matrix);
		camera.restore();

		matrix.postSkew(skewX, skewY);

		// Shifting the pivot to the origin before the camera and skew and back afterwards makes
		// the view skew about the center rather than its top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

}
