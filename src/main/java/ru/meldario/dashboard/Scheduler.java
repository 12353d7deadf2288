/*
 * Arms three one-shot RTC_WAKEUP alarms that broadcast to ScheduleReceiver with a mode extra: day
 * at the next 08:00, packing at 20:00 and night at 21:00, all in TimeUtil.ZONE. Each slot has its
 * own request code, so re-arming replaces that slot's PendingIntent instead of adding another, and
 * FLAG_UPDATE_CURRENT refreshes its extra.
 */
package ru.meldario.dashboard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Авто-переключение день/ночь и напоминание о сборах через AlarmManager.
 */
public final class Scheduler {

    /**
     * These codes must stay distinct, because two slots sharing one would share a PendingIntent
     * and the later schedule would replace the earlier.
     */
    public static final int REQ_MORNING = 1001;
    public static final int REQ_NIGHT   = 1002;

    /** Напоминание о сборке вещей. */
    public static final int REQ_PACKING = 1004;

    private Scheduler() {}

    /** Тестовый будильник через seconds — чтобы проверить, что AlarmManager работает. */
    public static void scheduleTest(Context ctx, int seconds, String mode) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, ScheduleReceiver.class);
        i.putExtra("mode", mode);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 9999, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // The 1000L makes the product a long, and the fixed request code 9999 means a repeated
        // test replaces the pending one.
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pi);
    }

    /** Переставить будильники на следующие 08:00/20:00/21:00. */
    public static void scheduleAll(Context ctx) {
        schedule(ctx, DeviceConfig.DAY_START_HOUR, 0, "day", REQ_MORNING);
        schedule(ctx, DeviceConfig.PACKING_HOUR, 0, "packing", REQ_PACKING);
        schedule(ctx, DeviceConfig.DAY_END_HOUR, 0, "night", REQ_NIGHT);
    }

    private static void schedule(Context ctx, int hour, int min, String mode, int reqCode) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Calendar cal = Calendar.getInstance(TimeUtil.ZONE);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time equal to or before now moves to tomorrow; e.g. at 20:30 the 08:00 alarm goes to
        // the next day while 21:00 stays today.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);           // уже прошло — на завтра
        }

        Intent i = new Intent(ctx, ScheduleReceiver.class);
        i.putExtra("mode", mode);
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // This variant can fire while the device idles in Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } catch (Exception e) {
            // Запасной вариант, если точный будильник не разрешён
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }
    }
}
