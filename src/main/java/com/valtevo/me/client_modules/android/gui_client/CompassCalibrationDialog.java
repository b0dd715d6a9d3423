/*
 * Shows a calibration prompt and listens to the orientation sensor from onStart to onStop. Sensor
 * readings and accuracy reports both go through accuracyKnown. The first accuracy above unreliable
 * hides the prompt, shows the done view and sets calibrated. That flag is then held, so
 * dialogResultOk() stays true after the dialog closes.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

/**
 * Asks the user to calibrate the compass and watches the orientation sensor's accuracy while it
 * is shown. Once the accuracy is better than unreliable, it shows that calibration is complete,
 * and dialogResultOk() is true.
 */
public class CompassCalibrationDialog extends Dialog implements SensorEventListener
{
	private final SensorManager sensorManager;
	private final View calibratePane;
	private final View calibrateDone;
	private boolean calibrated = false;

	public CompassCalibrationDialog(Activity a)
	{
		super(a);
		setTitle(ResourceTranslator.getStringId("calibrate_compass"));
		setContentView(ResourceTranslator.getLayoutId("aq_compass_dialog"));
		calibratePane = findViewById(ResourceTranslator.getWidgetId("calibrate_pane"));
		calibrateDone = findViewById(ResourceTranslator.getWidgetId("calibrate_done"));
		sensorManager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// On a device without an orientation sensor no listener is registered, so the done view
		// never appears and dialogResultOk() stays false.
		if (orientation != null)
		{
			sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop()
	{
		// The listener is unregistered before super.onStop so no callbacks arrive after the dialog
		// stops; calibrated keeps its value.
		sensorManager.unregisterListener(this);
		super.onStop();
	}

	public boolean dialogResultOk()
	{
		return calibrated;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		accuracyKnown(accuracy);
	}

	public void onSensorChanged(SensorEvent event)
	{
		accuracyKnown(event.accuracy);
	}

	private void accuracyKnown(int accuracy)
	{
		// The !calibrated check makes the views switch only once, and a later low-accuracy reading
		// never clears the flag.
		if (!calibrated && accuracy > SensorManager.SENSOR_STATUS_UNRELIABLE)
		{
			calibrated = true;
			calibratePane.setVisibility(View.GONE);
			calibrateDone.setVisibility(View.VISIBLE);
		}
	}
}
