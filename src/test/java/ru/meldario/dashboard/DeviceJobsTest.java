/*
 * Drives the device-level jobs through Robolectric with the weather kept offline by
 * TestSupport.offline. It checks the boot broadcast arming three alarms and starting the
 * dashboard, and night and day alarms reaching a running activity through onNewIntent. It also
 * checks the accelerometer turning the root view with the turn kept for the next start, and the
 * three sound streams being muted. tearDown clears both weather base-address properties so later
 * tests start without them.
 */
package ru.meldario.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** Day and night, upside-down, alarms and boot, sound, through the app as joined. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() throws Exception {
        TestSupport.offline();
    }

    @After
    public void tearDown() {
        System.clearProperty("dashboard.openmeteo");
        System.clearProperty("dashboard.wttr");
    }

    private static float rotation(MainActivity activity) {
        // Reads the rotation of the root FrameLayout, which is what onUpsideDownChanged turns.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getRotation();
    }

    private void fire(String mode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires every armed alarm whose saved intent has this mode, then idles the main looper
            // so the broadcast reaches the receiver.
            if (mode.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("mode"))) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootArmsThreeAlarmsAndStartsDashboard() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, alarms.getScheduledAlarms().size());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The started intent must name MainActivity and carry the boot reason.
        assertEquals("boot", started.getStringExtra("start_reason"));
    }

    @Test
    public void nightAndDayAlarmsReachRunningDashboard() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WindowManager.LayoutParams window = controller.get().getWindow().getAttributes();
        // FLAG_KEEP_SCREEN_ON is added in onCreate.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        fire("night");
        // The intent the receiver started goes to controller.newIntent, which leads to onNewIntent
        // and applyMode with the forced mode.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        // Compared with zero tolerance, since applyMode copies the configured value unchanged.
        assertEquals(DeviceConfig.NIGHT_BRIGHTNESS, controller.get().getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(new Prefs(app).isNight());

        fire("day");
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(DeviceConfig.DAY_BRIGHTNESS, controller.get().getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(new Prefs(app).isNight());
    }

    @Test
    public void sensorTurnsDashboardAndTheTurnIsRestored() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The sensor is added before the activity starts, so the watcher can find it.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0f, rotation(activity), 0f);

        // Four upside-down readings 300 ms apart are fed before the turn is expected, so the test
        // does not rely on a single reading.
        for (int i = 0; i < 4; i++) {
            shadowSensors.sendSensorEventToListeners(TestSupport.tilt(-9.8f));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertEquals(180f, rotation(activity), 0f);
        assertTrue(new Prefs(app).isUpsideDown());

        // A fresh activity must start turned, from the flag saved in prefs.
        assertEquals(180f, rotation(Robolectric.buildActivity(MainActivity.class).setup().get()), 0f);
    }

    @Test
    public void startMutesMusicNotificationAndSystem() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int[] streams = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};
        // Volumes are raised first, so zeros after start show the muting happened. This relies on
        // DeviceConfig.MUTE_SOUND being on.
        for (int stream : streams) audio.setStreamVolume(stream, 5, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int stream : streams) assertEquals(0, audio.getStreamVolume(stream));
    }
}
