/*
 * Handles the alarms armed by Scheduler and chooses by the "mode" extra. "packing" opens
 * MainActivity with scheduled_packing except on Saturday. "day" briefly wakes the screen and opens
 * it with force_mode day. Any other or missing mode opens it with force_mode night. Every path
 * ends by calling Scheduler.scheduleAll, because the alarms are one-shot and the next day's chain
 * continues only from here.
 */
package ru.meldario.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

/**
 * Будильник -> открываем основную Activity в нужном режиме.
 */
public class ScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String mode = (intent != null) ? intent.getStringExtra("mode") : null;

        if ("packing".equals(mode)) {
            // В субботу напоминание о сборах не показываем
            boolean isSaturday = Calendar.getInstance(TimeUtil.ZONE).get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
            // The weekday comes from TimeUtil.ZONE, the same zone used to set the alarm time.
            if (!isSaturday) {
                try {
                    Intent i = new Intent(ctx, MainActivity.class);
                    // NEW_TASK is needed to start an activity from a receiver context, and
                    // CLEAR_TOP with SINGLE_TOP lets an existing instance take the intent instead
                    // of stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("scheduled_packing", true);
                    ctx.startActivity(i);
                } catch (Exception ignored) {}
            } else {
                Log.i("SmartDashboard", "packing alarm on Saturday skipped");
            }
            try { Scheduler.scheduleAll(ctx); } catch (Exception ignored) {}
            // Returning here keeps the packing alarm from also falling through to the night path.
            return;
        }

        boolean day = "day".equals(mode);

        if (day) {
            // Коротко «разбудить» экран, чтобы Activity точно отрисовалась
            try {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "dashboard:wake");
                    // The timeout releases the lock by itself after 15 s, so no release call is
                    // needed.
                    wl.acquire(15_000);
                }
            } catch (Exception ignored) {}
        }

        try {
            Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("force_mode", day ? "day" : "night");
            ctx.startActivity(i);
        } catch (Exception ignored) {}

        // Сразу перепланируем следующий день
        try { Scheduler.scheduleAll(ctx); } catch (Exception ignored) {}
    }
}
