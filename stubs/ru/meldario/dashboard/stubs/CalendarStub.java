/*
 * Stand-in for the system calendar provider, for tests and the start command: a ContentProvider
 * for CalendarContract.AUTHORITY that answers Instances queries (.../instances/when/<begin>/<end>)
 * from events in the text file named by the system property stub.events, read at each query. It
 * gives only the events inside the window that the URI's path gives, sorted by begin, in the asked
 * projection. Days and times are local to the default time zone.
 *
 * An event is one line of '|'-separated fields ('#' starts a comment line):
 *   day offset from today | HH:mm-HH:mm or "all day" | title | description (\n for a line break)
 */
package ru.meldario.dashboard.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CalendarStub extends ContentProvider {
    public static final String FILE_PROPERTY = "stub.events";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        long windowBegin = Long.parseLong(path.get(path.size() - 2));
        long windowEnd = Long.parseLong(path.get(path.size() - 1));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> event : events()) {
            long begin = (Long) event.get(CalendarContract.Instances.BEGIN);
            long end = (Long) event.get(CalendarContract.Instances.END);
            if (begin < windowEnd && end > windowBegin) rows.add(event);
        }
        rows.sort((a, b) -> Long.compare((Long) a.get(CalendarContract.Instances.BEGIN),
                (Long) b.get(CalendarContract.Instances.BEGIN)));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static List<Map<String, Object>> events() {
        List<Map<String, Object>> out = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(System.getProperty(FILE_PROPERTY)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ZoneId zone = ZoneId.systemDefault();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            LocalDate day = LocalDate.now(zone).plusDays(Long.parseLong(f[0].trim()));
            String span = f[1].trim();
            boolean allDay = span.equalsIgnoreCase("all day");
            long begin;
            long end;
            if (allDay) {
                begin = day.atStartOfDay(zone).toInstant().toEpochMilli();
                end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
            } else {
                String[] t = span.split("-");
                begin = day.atTime(LocalTime.parse(t[0].trim())).atZone(zone).toInstant().toEpochMilli();
                end = day.atTime(LocalTime.parse(t[1].trim())).atZone(zone).toInstant().toEpochMilli();
            }
            Map<String, Object> event = new HashMap<>();
            event.put(CalendarContract.Instances.TITLE, f[2]);
            event.put(CalendarContract.Instances.DESCRIPTION, f.length > 3 ? f[3].replace("\\n", "\n") : "");
            event.put(CalendarContract.Instances.BEGIN, begin);
            event.put(CalendarContract.Instances.END, end);
            event.put(CalendarContract.Instances.ALL_DAY, allDay ? 1 : 0);
            event.put(CalendarContract.Instances.EVENT_LOCATION, "");
            out.add(event);
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
