/*
 * Persists the dashboard's settings and caches in one private SharedPreferences file: location,
 * the last weather JSON with its save time, a calendar timestamp, display flags and packing-list
 * state. Coordinates are stored as strings and parsed back with DeviceConfig's defaults. Lists are
 * stored as newline-joined strings. Per-date packing state lives under a key prefix plus a
 * caller-supplied date key. Every write uses apply(), so later reads see it at once while the
 * disk write happens in the background.
 */
package ru.meldario.dashboard;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getSharedPreferences("dashboard", Context.MODE_PRIVATE);
    }

    public double lat() {
        double def = DeviceConfig.LATITUDE;
        // A missing key yields the default's own string, which parses back to the default. A
        // malformed string, or a non-string value under the key, lands in the catch and also
        // returns the default.
        try { return Double.parseDouble(sp.getString("lat", String.valueOf(def))); }
        catch (Exception e) { return def; }
    }

    public double lon() {
        double def = DeviceConfig.LONGITUDE;
        // Same rule as lat(): missing or unparsable values fall back to the default.
        try { return Double.parseDouble(sp.getString("lon", String.valueOf(def))); }
        catch (Exception e) { return def; }
    }

    public String city() {
        String s = sp.getString("city", null);
        // Null, empty and whitespace-only values all read as "", so callers never get null.
        return (s == null || s.trim().length() == 0) ? "" : s.trim();
    }

    public void setCity(String city) {
        // Null or blank input is ignored, so a stored city is never cleared here; setLocation is
        // the path that can write an empty city.
        if (city == null) return;
        String c = city.trim();
        if (c.length() == 0) return;
        sp.edit().putString("city", c).apply();
    }

    public void setLocation(double lat, double lon, String city) {
        // All three keys go in one edit so they change together, and String.valueOf keeps enough
        // digits for lat()/lon() to parse the same double back.
        sp.edit()
                .putString("lat", String.valueOf(lat))
                .putString("lon", String.valueOf(lon))
                .putString("city", city == null ? "" : city)
                .apply();
    }

    public String weatherJson() { return sp.getString("weather_json", null); }
    public long weatherTime() { return sp.getLong("weather_time", 0L); }

    public void saveWeather(String json, long now) {
        // The JSON and its timestamp are saved in one edit; weatherTime() returns 0 until the
        // first save.
        sp.edit().putString("weather_json", json).putLong("weather_time", now).apply();
    }

    public long calendarTime() { return sp.getLong("calendar_time", 0L); }
    public void saveCalendarTime(long now) { sp.edit().putLong("calendar_time", now).apply(); }

    public boolean isNight() { return sp.getBoolean("night", false); }
    public void setNight(boolean night) { sp.edit().putBoolean("night", night).apply(); }

    public boolean isUpsideDown() { return sp.getBoolean("upside_down", false); }
    public void setUpsideDown(boolean v) { sp.edit().putBoolean("upside_down", v).apply(); }

    /** Пользовательские позиции списка сборов (по одной на строку). */
    public java.util.LinkedHashSet<String> customPackingItems() {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<String>();
        String raw = sp.getString("packing_custom", "");
        // Lines are trimmed, blanks dropped and duplicates collapsed in first-seen order, e.g.
        // "a\n b \n\na" reads as [a, b].
        if (raw == null || raw.length() == 0) return out;
        for (String ln : raw.split("\n")) {
            if (ln == null) continue;
            String t = ln.trim();
            if (t.length() > 0) out.add(t);
        }
        return out;
    }

    public void setCustomPackingItems(java.util.Collection<String> items) {
        // Writes the inverse of customPackingItems(): trimmed non-blank items joined by newlines.
        // A null or empty collection stores "", which reads back as an empty set, and an item
        // containing a newline reads back as several items.
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String it : items) {
                if (it == null) continue;
                String v = it.trim();
                if (v.length() == 0) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(v);
            }
        }
        sp.edit().putString("packing_custom", sb.toString()).apply();
    }

    /** Отмеченные позиции, хранятся отдельно для каждой даты. */
    public java.util.LinkedHashSet<String> packingChecked(String dateKey) {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<String>();
        // The key is the prefix plus the date key, so each date's ticks are independent; string
        // concatenation turns a null date key into the text "null".
        String raw = sp.getString("packing_checked_" + dateKey, "");
        if (raw == null || raw.length() == 0) return out;
        for (String ln : raw.split("\n")) {
            if (ln == null) continue;
            String t = ln.trim();
            if (t.length() > 0) out.add(t);
        }
        return out;
    }

    public void setPackingChecked(String dateKey, java.util.Collection<String> items) {
        // Items are stored untrimmed, with only null or empty ones skipped, while packingChecked
        // trims on read, so " x " comes back as "x".
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String it : items) {
                if (it == null || it.length() == 0) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(it);
            }
        }
        sp.edit().putString("packing_checked_" + dateKey, sb.toString()).apply();
    }

    public boolean isPackingDone(String dateKey) {
        // False until setPackingDone stores a value for this date key; the shown flag below
        // follows the same per-date scheme.
        return sp.getBoolean("packing_done_" + dateKey, false);
    }

    public void setPackingDone(String dateKey, boolean done) {
        sp.edit().putBoolean("packing_done_" + dateKey, done).apply();
    }

    public boolean isPackingShown(String dateKey) {
        return sp.getBoolean("packing_shown_" + dateKey, false);
    }

    public void setPackingShown(String dateKey, boolean shown) {
        sp.edit().putBoolean("packing_shown_" + dateKey, shown).apply();
    }
}
