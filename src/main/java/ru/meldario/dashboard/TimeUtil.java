/*
 * Resolves the time zone for scheduling and day/night checks once, at class load: a non-empty
 * override names a zone, otherwise the device default is captured.
 */
package ru.meldario.dashboard;

import java.util.TimeZone;

public final class TimeUtil {

    private TimeUtil() {}

    /**
     * Timezone ID for all schedule and sunrise/sunset times, from DeviceConfig.TIME_ZONE; empty
     * there means the phone's own timezone.
     */
    private static final String ZONE_OVERRIDE = DeviceConfig.TIME_ZONE;

    public static TimeZone ZONE;
    public static String ZONE_ID;

    static {
        if (ZONE_OVERRIDE.length() > 0) {
            ZONE = TimeZone.getTimeZone(ZONE_OVERRIDE);
            ZONE_ID = ZONE_OVERRIDE;
        } else {
            ZONE = TimeZone.getDefault(); // phone's timezone when no override is set
            ZONE_ID = ZONE.getID();
        }
    }
}
