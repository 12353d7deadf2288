/*
 * Calls Scheduler.scheduleAll and then starts MainActivity with a "boot" start reason, each in its
 * own try so that a failure in one step never skips the other.
 */
package ru.meldario.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Scheduler.scheduleAll(context);
        } catch (Exception ignored) {
        }
        try {
            Intent launch = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so NEW_TASK is required to start one.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.putExtra("start_reason", "boot");
            context.startActivity(launch);
        } catch (Exception ignored) {
        }
    }
}
