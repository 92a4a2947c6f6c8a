package torsalor.up.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the X axis between two angles in degrees while moving it along the camera's
 * Z axis, around a pivot resolved in initialize.
 */
public class AnimationRotate3dx extends Animation {
	private final float mFromDegrees, mToDegrees;
	private final boolean mReverse;
	private float mCenterX, mCenterY;
    private final float mDepthZ;
    private Camera mCamera;
    
    private int mPivotXType = ABSOLUTE;
    private int mPivotYType = ABSOLUTE;
    private float mPivotXValue = 0.0f;
    private float mPivotYValue = 0.0f;

	public AnimationRotate3dx(float fromDegrees, float toDegrees, float depthZ, 
			boolean reverse, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;

		mDepthZ = depthZ;
		mReverse = reverse;
		
		mPivotXValue = pivotXValue;
        mPivotXType = pivotXType;
        mPivotYValue = pivotYValue;
        mPivotYType = pivotYType;
	}

	@Override public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
        mCenterX = resolveSize(mPivotXType, mPivotXValue, width, parentWidth);
        mCenterY = resolveSize(mPivotYType, mPivotYValue, height, parentHeight);
        this.mCamera = new Camera();
	}
	
	@Override protected void applyTransformation(float ratio, Transformation t) {
		final float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * ratio);
		
		final Matrix matrix = t.getMatrix();

		mCamera.save();
		
		// As in AnimationSkew: reverse moves away from Z 0, otherwise it closes in on 0.
		if (mReverse) mCamera.translate(0.0f, 0.0f, mDepthZ * ratio);
		else mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - ratio));
		
		rotate(mCamera, degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// The turn acts around the pivot rather than the top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}

	protected void rotate(Camera camera, float degrees) {
		camera.rotateX(degrees);
	}

}
