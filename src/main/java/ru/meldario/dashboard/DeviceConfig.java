/*
 * Holds fixed settings in a class that cannot be instantiated: coordinates and city, the packing
 * reminder hour, a day window with day and night brightness levels, sound and calendar flags, and
 * a layout size.
 */
package ru.meldario.dashboard;

public final class DeviceConfig {
    private DeviceConfig() {}

    public static final float DESIGN_WIDTH = 600f;
    public static final float DESIGN_HEIGHT = 1024f;

    public static final double LATITUDE = 55.7558;
    public static final double LONGITUDE = 37.6173;
    public static final String CITY = "Москва";
    public static final String TIME_ZONE = "";
    public static final boolean AUTO_LOCATION = true;

    public static final int PACKING_HOUR = 20;
    public static final boolean PACKING_SKIP_SATURDAY = true;
    /**
     * A zero-length array rather than null, so loops over it simply run no iterations.
     */
    public static final String[] DEFAULT_PACKING_ITEMS = new String[0];

    public static final boolean MUTE_SOUND = true;
    public static final boolean NOTEBOOK_FROM_CALENDAR = false;
    public static final int DAY_START_HOUR = 8;
    public static final int DAY_END_HOUR = 21;
    public static final float DAY_BRIGHTNESS = 0.62f;
    public static final float NIGHT_BRIGHTNESS = 0.020f;
}
