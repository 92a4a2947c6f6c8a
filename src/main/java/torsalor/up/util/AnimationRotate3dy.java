package torsalor.up.util;

import android.graphics.Camera;

/**
 * Turns a view about the Y axis between two angles in degrees while moving it along the camera's
 * Z axis, around a pivot resolved in initialize.
 */
public class AnimationRotate3dy extends AnimationRotate3dx {

	public AnimationRotate3dy(float fromDegrees, float toDegrees, float depthZ, 
			boolean reverse, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		super(fromDegrees, toDegrees, depthZ, reverse, pivotXType, pivotXValue, pivotYType, pivotYValue);
	}

	@Override
	protected void rotate(Camera camera, float degrees) {
		camera.rotateY(degrees);
	}

}
