/*
 * Reads the step-counter sensor once and hands the count to a callback, by registering a listener
 * that unregisters itself after its first event. Below API 19 it only shows an alert, and without
 * the sensor it only shows a toast. Any Error or Exception is swallowed, so onRead then never
 * runs.
 */
package torsalor.up.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import torsalor.up.util.dialog.Alert;

public class StepCounter {
	
	/**
	 * Holds the most recently registered listener. A second read replaces it, and a finished
	 * listener clears it only if it is still the one stored.
	 */
	public static SensorEventListener stepCountListener = null;
	
	@SuppressLint("InlinedApi")
	@TargetApi(19)
	public static void read(final Context context, final Utils.IntRunnable onRead) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Alert.alert(context, "SDK version is too low:" + Build.VERSION.SDK_INT);
		} else {
			try {
				try {
					final SensorManager manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
					final Sensor sensorListener = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
					if (sensorListener != null) {
						// Reports the first reading only, then unregisters itself
						stepCountListener = new SensorEventListener() {
							@Override
							public void onAccuracyChanged(Sensor sensor, int accuracy) { }
							@Override
							public void onSensorChanged(SensorEvent event) {
								onRead.run((int)event.values[0]);
								manager.unregisterListener(this);
								if (stepCountListener == this) stepCountListener = null;
							}
						};
						// The last argument is the maximum report latency in microseconds: 60 *
						// 1,000,000 is 60 seconds, so the reading may arrive up to a minute late.
						manager.registerListener(stepCountListener, sensorListener, SensorManager.SENSOR_DELAY_NORMAL, 60*1000000);
					} else {
						Alert.toast(context, "Step Counter is not available.");
					}
				} catch (Error e) {
					
				}
			} catch (Exception e) {
				
			}
		}
	}

}
