/*
 * Registers a light sensor with Robolectric's SensorManager, starts SettingsActivity, and prints
 * its title and each top-level preference's title and summary. The same sensor helper also runs
 * before every test in SettingsActivityTest.
 */
package com.lanvofen.android.luxmeter;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app here: Robolectric hosts SettingsActivity as Android starts it, and a light sensor
 * added to Robolectric's SensorManager stands in for the phone's. Prints the screen's settings with
 * their summaries. Run it with: mvn -q test -Dtest=StartSettings
 */
@RunWith(RobolectricTestRunner.class)
public class StartSettings {

	/** The stand-in for the phone's light sensor, with a maximum range of 10000 lx. */
	static Sensor addLightSensor() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensor).setMaximumRange(10000);
		// The sensor has to be registered before the activity is set up, because the range summary
		// is based on its maximum range.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(sensor);
		return sensor;
	}

	@Test
	public void start() {
		addLightSensor();
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		System.out.println(activity.getTitle());
		PreferenceScreen screen = activity.getPreferenceScreen();
		// Only the screen's direct children are listed, so preferences nested inside a group are
		// not printed.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			// String concatenation prints a null summary, such as the one for an unknown unit, as
			// "null".
			System.out.println("  " + preference.getTitle() + ": " + preference.getSummary());
		}
	}
}
