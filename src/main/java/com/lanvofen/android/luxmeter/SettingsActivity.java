package com.lanvofen.android.luxmeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Shows the unit, calibration and sensor range settings, and feeds live light readings into the
 * calibration dialog.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public final static String KEY_UNIT_PREFERENCE = "unit_pref";
	public final static String KEY_CALIBRATE_PREFERENCE = "calibrate_pref";
	public static final String KEY_MAXRANGE_PREFERENCE = "maxrange_pref";

	public static final int MODE_LUX = 0;
	public static final int MODE_FC = 1;
	/**
	 * Scales lux to foot-candles when the mode is MODE_FC.
	 */
	public static final float LUXTOFC = 0.093f;

	private SensorManager sensorManager = null;
	private Sensor lightSensor = null;
	private ListPreference mUnitPreference;
	private EditTextPreference mMaxRangePreference;
	private CalibratePreference mCalibratePreference;
	private int mode;
	private float multiplier;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get the light sensor
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// getMaxSensorRange reads this sensor's range, so it must not be null.
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// This runs after onCreate and before onResume, so the preference fields exist by the time
		// onResume uses them.
		setupSimplePreferencesScreen();
	}

	/**
	 * Loads the preferences from XML and looks up the preferences used by
	 * this activity.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		addPreferencesFromResource(R.xml.prefs);
		mUnitPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_UNIT_PREFERENCE);
		mMaxRangePreference = (EditTextPreference) getPreferenceScreen().findPreference(KEY_MAXRANGE_PREFERENCE);
		mCalibratePreference = (CalibratePreference) getPreferenceScreen().findPreference(KEY_CALIBRATE_PREFERENCE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterListener in onPause, so readings arrive only while the screen is
		// in the foreground.
		sensorManager.registerListener(listener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String unit = prefs.getString(KEY_UNIT_PREFERENCE, "0");
		// Mode is the entry index, so the unit list must keep lux at 0 and foot-candles at 1. An
		// unknown value gives -1, which counts as lux.
		int index = mUnitPreference.findIndexOfValue(unit);
		// 	Set ListPreference summary to display the entries of the selected index
		mUnitPreference.setSummary(index >= 0 ? mUnitPreference.getEntries()[index] : null);
		// save the mode
		mode = index;
		
		int multiplierValue = prefs.getInt(KEY_CALIBRATE_PREFERENCE, 100);
		multiplier = multiplierValue / 100f;
		mCalibratePreference.setMultiplierSummary(multiplier);
		
		// Update the max range preference summary
		mMaxRangePreference.setSummary(getMaxSensorRange());
		
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(listener);
		// Stop listening for preference changes
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals(KEY_UNIT_PREFERENCE)){
			// Get the new string value from the preference
			String unit = sharedPreferences.getString(key, "0");
			// Find the index of the string in the entry values array
			int index = mUnitPreference.findIndexOfValue(unit);
			// 	Set ListPreference summary to display the entries of the selected index
			mUnitPreference.setSummary(index >= 0 ? mUnitPreference.getEntries()[index] : null);
			// set the mode
			mode = index;
			
			// Update the max range preference summary
			mMaxRangePreference.setSummary(getMaxSensorRange());
			
		} else if (key.equals(KEY_CALIBRATE_PREFERENCE)){
			// Because the dialog persists every drag step, this runs while the user drags, and the
			// summaries follow live.
			int value = sharedPreferences.getInt(key, 100);
			multiplier = value / 100f;
			mCalibratePreference.setSummary(Float.toString(multiplier));
			
			// Update the max range summary
			mMaxRangePreference.setSummary(getMaxSensorRange());
		}
	}
	
	private SensorEventListener listener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Feed light readings to the calibration dialog while it is open
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				float lux = event.values[0];
				// getDialog is null until the dialog is first shown, and the dialog's views are
				// needed by setCalibrationValues.
				if (mCalibratePreference != null && mCalibratePreference.getDialog() != null && mCalibratePreference.getDialog().isShowing()){
					mCalibratePreference.setCalibrationValues(mode, lux);
				}
			}
		}
	};
	
	/**
	 * For example, a range of 10000 lux in MODE_FC with multiplier 1.5 gives 930 and then "1395
	 * fc".
	 */
	private String getMaxSensorRange(){
		String unit;
		float range = lightSensor.getMaximumRange();
		// Update the max range preference summary
		if (mode == SettingsActivity.MODE_FC) {
			range = range * SettingsActivity.LUXTOFC;
			unit = " fc";
		} else {
			unit = " lx";
		}
		// do the calculation with multiplier
		range = range * multiplier;
		
		return Integer.toString(Math.round(range)) + unit;
		
	}
}
