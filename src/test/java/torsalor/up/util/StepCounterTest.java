/*
 * Each test starts the manager screen and taps its StepCount entry. Two tests first add a
 * step-counter sensor to Robolectric's shadow SensorManager and then push one event through it.
 * The checks cover the static StepCounter.stepCountListener registration, the "StepCount:" text,
 * and the listener count after the reading. The third test adds no sensor and expects a toast
 * instead.
 */
package torsalor.up.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.manager.ManagerSteps;

/** Manage ▸ StepCount reads the step-counter sensor once. */
@RunWith(HostRunner.class)
public class StepCounterTest {

	@Test
	public void stepCountShowsTheSensorsFirstReadingOnce() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final SensorManager sensors = (SensorManager) noza.getSystemService(Context.SENSOR_SERVICE);
		final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sensors).addSensor(counter);
		ManagerSteps.manager(noza);
		DialogSteps.tap(noza, "StepCount");
		// The tap must register StepCounter's shared static listener for this sensor before any
		// event arrives.
		assertTrue("listening", shadowOf(sensors).hasListener(StepCounter.stepCountListener, counter));

		// Pushes one reading of 4321.9 to every registered listener.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {4321.9f}).build());
		// The shown count is the whole part of the reading: 4321.9 appears as "StepCount:4321".
		ManagerSteps.wait(noza, "StepCount:4321");
		// After the single reading the shadow manager holds no listeners, so the tap listens for
		// one event only.
		assertEquals("read once, then no longer listening", 0, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void stepCountTappedTwiceBeforeAReadingStopsListeningAfterIt() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final SensorManager sensors = (SensorManager) noza.getSystemService(Context.SENSOR_SERVICE);
		final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sensors).addSensor(counter);
		ManagerSteps.manager(noza);
		DialogSteps.tap(noza, "StepCount");
		// The second tap comes before any reading, so both taps are pending when the event is
		// sent.
		DialogSteps.tap(noza, "StepCount");

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {4321.9f}).build());
		ManagerSteps.wait(noza, "StepCount:4321");
		// One reading is enough to leave no listener behind, even after two taps.
		assertEquals("no longer listening", 0, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void withoutAStepSensorItSaysSo() throws Exception {
		// No sensor is added here, so the manager has no step counter to offer.
		final Noza noza = ManagerSteps.start(null);
		ManagerSteps.manager(noza);
		DialogSteps.tap(noza, "StepCount");
		assertTrue(Host.waitFor(() -> "Step Counter is not available.".equals(DialogSteps.toast()), 3000));
		// No count text may appear when the sensor is missing.
		assertFalse(ManagerSteps.shows(noza, "StepCount:"));
	}
}
