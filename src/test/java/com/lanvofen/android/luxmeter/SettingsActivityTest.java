/*
 * Robolectric tests that drive SettingsActivity through its preference list and check the stored
 * preferences and the unit, multiplier and range summaries. Each test builds the activity, taps a
 * dialog preference's row, then picks a list item, drags the seek bar or presses a button in the
 * dialog. The setup adds a light sensor with a 10000 lx range and keeps the sensor manager and
 * default preferences, which the helpers and assertions share. Every helper that causes UI work
 * idles the main looper, so posted work finishes before anything is checked.
 */
package com.lanvofen.android.luxmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Objects;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Sensor sensor;
	private SensorManager sensorManager;
	private SharedPreferences prefs;

	@Before
	public void addLightSensor() {
		// The range summaries below follow this sensor's 10000 lx maximum range, so the sensor is
		// added before any activity is set up.
		sensor = StartSettings.addLightSensor();
		sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Preference find(SettingsActivity activity, String key) {
		return activity.getPreferenceScreen().findPreference(key);
	}

	// A tap on the preference's row in the settings list; returns the dialog it opens.
	private static AlertDialog tap(SettingsActivity activity, String key) {
		DialogPreference preference = (DialogPreference) find(activity, key);
		// The preference's order is used as its list position, so this only taps the right row
		// while order and position agree.
		activity.getListView().performItemClick(null, preference.getOrder(), 0);
		idle();
		// The dialog is only read after the looper has idled, because showing it runs through
		// posted work.
		return (AlertDialog) preference.getDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static void pick(AlertDialog dialog, int index) {
		// The index is passed as both position and id.
		dialog.getListView().performItemClick(null, index, index);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(AlertDialog dialog, int value) {
		SeekBar bar = dialog.findViewById(R.id.multiplierBar);
		// Calling the listener with fromUser true takes the same path as a real drag, and it does
		// not set the bar's progress itself. Any progress change seen afterwards, such as 0
		// becoming 1, comes from the activity's listener. No idle is needed because nothing is
		// posted.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void read(float lux) {
		// The one-value event goes to every listener registered with the sensor manager, and none
		// is delivered once they have unregistered.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {lux}).build());
	}

	private static void assertSummaries(SettingsActivity activity, String unit, String multiplier, String range) {
		// An unknown unit gives a null summary, and Objects.toString keeps it null rather than
		// failing on toString.
		assertEquals(unit, Objects.toString(find(activity, SettingsActivity.KEY_UNIT_PREFERENCE).getSummary(), null));
		assertEquals(multiplier, find(activity, SettingsActivity.KEY_CALIBRATE_PREFERENCE).getSummary().toString());
		assertEquals(range, find(activity, SettingsActivity.KEY_MAXRANGE_PREFERENCE).getSummary().toString());
	}

	@Test
	public void opensWithUnitMultiplierAndRange() {
		assertSummaries(Robolectric.setupActivity(SettingsActivity.class), "Lux", "1.0", "10000 lx");
	}

	@Test
	public void unknownStoredUnitLeavesSummaryEmptyAndCountsAsLux() {
		// "7" matches no unit, yet the range still reads 10000 lx, so the activity works in lux.
		prefs.edit().putString(SettingsActivity.KEY_UNIT_PREFERENCE, "7").commit();
		assertSummaries(Robolectric.setupActivity(SettingsActivity.class), null, "1.0", "10000 lx");
	}

	@Test
	public void choosingTheUnitStoresItAndTurnsTheRange() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		// Row 1 is foot-candles, stored as the string "1", and the 10000 lx range then shows as
		// 930 fc.
		pick(tap(activity, SettingsActivity.KEY_UNIT_PREFERENCE), 1);
		assertEquals("1", prefs.getString(SettingsActivity.KEY_UNIT_PREFERENCE, null));
		assertSummaries(activity, "Foot-candles", "1.0", "930 fc");

		pick(tap(activity, SettingsActivity.KEY_UNIT_PREFERENCE), 0);
		assertSummaries(activity, "Lux", "1.0", "10000 lx");
	}

	@Test
	public void calibrateStoresEachDragAndOkKeepsIt() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		AlertDialog dialog = tap(activity, SettingsActivity.KEY_CALIBRATE_PREFERENCE);
		SeekBar bar = dialog.findViewById(R.id.multiplierBar);
		// A maximum of 200 with a midpoint of 100 shown as "1.0" means the multiplier is the
		// progress divided by 100, from 0.01 to 2.0.
		assertEquals(100, bar.getProgress());
		assertEquals(200, bar.getMax());
		assertEquals("1.0", text(dialog, R.id.multiplierValue));

		// A drag to 0 is raised to 1 and stored as 1, so the multiplier never reaches zero.
		drag(dialog, 0);
		assertEquals(1, bar.getProgress());
		assertEquals(1, prefs.getInt(SettingsActivity.KEY_CALIBRATE_PREFERENCE, -1));

		// Each drag is stored at once without OK, so 150 already gives a 1.5 summary and a 15000
		// lx range.
		drag(dialog, 150);
		assertEquals(150, prefs.getInt(SettingsActivity.KEY_CALIBRATE_PREFERENCE, -1));
		assertEquals("1.5", text(dialog, R.id.multiplierValue));
		assertSummaries(activity, "Lux", "1.5", "15000 lx");

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertSummaries(Robolectric.setupActivity(SettingsActivity.class), "Lux", "1.5", "15000 lx");
	}

	@Test
	public void resetStoresOneHundredAndCloses() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		AlertDialog dialog = tap(activity, SettingsActivity.KEY_CALIBRATE_PREFERENCE);
		drag(dialog, 150);
		// The negative button resets the multiplier to 100 and closes the dialog, replacing the
		// dragged 150.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(100, prefs.getInt(SettingsActivity.KEY_CALIBRATE_PREFERENCE, -1));
		assertSummaries(activity, "Lux", "1.0", "10000 lx");
		SeekBar bar = tap(activity, SettingsActivity.KEY_CALIBRATE_PREFERENCE).findViewById(R.id.multiplierBar);
		assertEquals(100, bar.getProgress());
	}

	@Test
	public void readingsShowBeforeAndAfterCalibrationWhileTheDialogShows() {
		// The controller is kept so that the activity can be paused at the end.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		AlertDialog dialog = tap(controller.get(), SettingsActivity.KEY_CALIBRATE_PREFERENCE);
		drag(dialog, 150);
		// 400 lx times 1.5 gives 600 after calibration.
		read(400);
		assertEquals("400", text(dialog, R.id.preLuxValue));
		assertEquals("600", text(dialog, R.id.afterLuxValue));

		// The unit is written straight to preferences, and the next reading uses it while the
		// dialog is still open: 400 lx shows as 37 and 600 as 56 foot-candles.
		prefs.edit().putString(SettingsActivity.KEY_UNIT_PREFERENCE, "1").commit();
		read(400);
		assertEquals("37", text(dialog, R.id.preLuxValue));
		assertEquals("56", text(dialog, R.id.afterLuxValue));

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Once the dialog has closed, new readings no longer change its text.
		read(1000);
		assertEquals("37", text(dialog, R.id.preLuxValue));

		// Pausing leaves no sensor listener registered.
		controller.pause();
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}
}
