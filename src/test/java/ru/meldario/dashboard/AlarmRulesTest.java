/*
 * Checks Scheduler.scheduleAll and ScheduleReceiver through Robolectric's shadow alarm manager.
 * Each test swaps the static TimeUtil.ZONE for a zone from TestSupport.zoneAt, and the original
 * zone is put back after each test. The scheduler is expected to arm three alarms keyed by their
 * "mode" extra. The receiver is expected to rearm them and start the dashboard with the extra for
 * that mode.
 */
package ru.meldario.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** Scheduler's past-time-to-tomorrow rule and ScheduleReceiver's modes. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private static final long MINUTE = 60_000L;
    /**
     * Captured when the instance is built, before any test swaps the zone.
     */
    private final TimeZone zone = TimeUtil.ZONE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void restoreZone() {
        TimeUtil.ZONE = zone;
    }

    private Map<String, Long> minutesAhead() {
        Map<String, Long> out = new HashMap<>();
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String mode = shadowOf(alarm.operation).getSavedIntent().getStringExtra("mode");
            // Minutes ahead, rounded up by adding MINUTE-1 before dividing, so an alarm 29 min
            // 59.5 s away counts as 30. Two alarms with the same mode would collapse into one
            // entry.
            out.put(mode, (alarm.triggerAtTime - now + MINUTE - 1) / MINUTE);
        }
        return out;
    }

    @Test
    public void passedTimesMoveToTomorrow() {
        TimeUtil.ZONE = TestSupport.zoneAt(Calendar.FRIDAY, 20);
        Scheduler.scheduleAll(app);
        Map<String, Long> ahead = minutesAhead();
        assertEquals(3, ahead.size());
        assertEquals(30L, (long) ahead.get("night"));
        // Day and packing are expected to have passed already in this zone, so both land on the
        // next day. Packing, half an hour past, comes out 23 h 30 ahead.
        assertEquals(11 * 60L + 30L, (long) ahead.get("day"));
        assertEquals(23 * 60L + 30L, (long) ahead.get("packing"));
    }

    private Intent receive(String mode) {
        new ScheduleReceiver().onReceive(app, new Intent().putExtra("mode", mode));
        // Every delivery, whatever its mode, must leave exactly three alarms armed.
        assertEquals(3, alarms.getScheduledAlarms().size());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void receiverModes() {
        TimeUtil.ZONE = TestSupport.zoneAt(Calendar.FRIDAY, 8);
        assertEquals("day", receive("day").getStringExtra("force_mode"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // An intent without a mode is expected to force night.
        assertEquals("night", receive(null).getStringExtra("force_mode"));
        assertTrue(receive("packing").getBooleanExtra("scheduled_packing", false));

        TimeUtil.ZONE = TestSupport.zoneAt(Calendar.SATURDAY, 20);
        // On a Saturday evening the packing alarm is expected to start nothing.
        assertNull(receive("packing"));
    }
}
