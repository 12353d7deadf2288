package ru.meldario.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Helpers shared by the tests and the start glue. */
final class TestSupport {
    private TestSupport() {}

    /** view and every view under it, in drawing order. */
    private static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i)));
        }
        return out;
    }

    /** The texts of every TextView under view, in drawing order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (View v : views(view)) {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The first view under root whose text or hint is the given one, or null. */
    static View viewWithText(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && (((TextView) v).getText().toString().equals(text)
                    || text.equals(String.valueOf(((TextView) v).getHint())))) return v;
        }
        return null;
    }

    /** Points both weather services at a port of this machine where nothing listens. */
    static void offline() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("dashboard.openmeteo", "http://127.0.0.1:" + port);
        System.setProperty("dashboard.wttr", "http://127.0.0.1:" + port);
    }

    /** An accelerometer reading with the given Y. */
    static SensorEvent tilt(float y) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, y, 0f}).build();
    }

    /** Waits for the weather fetches asked for so far, then runs what they posted. */
    static void settle(MainActivity activity) throws Exception {
        activity.network.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A zone in which it is now the given weekday, at hour:30:00. */
    static TimeZone zoneAt(int dayOfWeek, int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = utc.getTimeInMillis();
        utc.set(Calendar.HOUR_OF_DAY, hour);
        utc.set(Calendar.MINUTE, 30);
        utc.set(Calendar.SECOND, 0);
        utc.set(Calendar.MILLISECOND, 0);
        utc.add(Calendar.DAY_OF_YEAR, (dayOfWeek - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        return new SimpleTimeZone((int) (utc.getTimeInMillis() - now), "test");
    }
}
