/*
 * Reads event instances from the system calendar provider for a time window. It returns at most
 * twelve events with non-blank titles, ordered by start time. loadToday finds local midnight in
 * TimeUtil.ZONE and asks for the next 24 hours. loadRange runs the query and returns an empty
 * list, never null, when permission is missing, the cursor is null or the query throws.
 */
package ru.meldario.dashboard;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class CalendarRepository {
    public static final int MAX_EVENTS = 12;

    public static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static List<EventItem> loadToday(Context context) {
        Calendar day = Calendar.getInstance(TimeUtil.ZONE);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        // The span is a fixed 24 hours, so on a day with a daylight-saving shift the window ends
        // an hour away from the next midnight.
        return loadRange(context, start, start + 24L * 60L * 60L * 1000L);
    }

    public static List<EventItem> loadRange(Context context, long start, long end) {
        ArrayList<EventItem> events = new ArrayList<>();
        if (!hasPermission(context)) return events;
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and end millis as path segments, so recurring events come
        // back expanded into separate occurrences inside the window.
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);
        String[] projection = new String[]{
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION
        };
        Cursor c = null;
        try {
            c = context.getContentResolver().query(builder.build(), projection, null, null,
                    CalendarContract.Instances.BEGIN + " ASC");
            if (c == null) return events;
            // Reading stops once MAX_EVENTS items are collected; rows skipped for blank titles do
            // not count toward the cap.
            while (c.moveToNext() && events.size() < MAX_EVENTS) {
                String title = c.getString(0);
                if (title == null) title = "";
                title = title.trim();
                if (title.length() == 0) continue;
                String description = c.getString(1);
                long begin = c.getLong(2);
                long eventEnd = c.getLong(3);
                // ALL_DAY is stored as 1 or 0.
                boolean allDay = c.getInt(4) == 1;
                String cleanDescription = description == null ? "" : description;
                // Line breaks become spaces, e.g. "a\nb" yields "a b", and surrounding whitespace
                // is trimmed.
                cleanDescription = cleanDescription.replace('\n', ' ').replace('\r', ' ').trim();
                events.add(new EventItem(title, cleanDescription, begin, eventEnd, allDay));
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return events;
    }
}
