/*
 * Starts MainActivity under Robolectric against a local WeatherStub serving recorded readings. It
 * reads the screen as the ordered list of texts from TestSupport.texts. Each test steers the
 * weather sources through the two base-address system properties. setUp sends wttr to a path the
 * stub does not serve, so only Open-Meteo can answer unless a test changes that, and tearDown
 * clears both properties. One test runs a JDK HttpServer with a fixed wttr-shaped body to exercise
 * the fallback.
 */
package ru.meldario.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import ru.meldario.dashboard.stubs.CalendarStub;
import ru.meldario.dashboard.stubs.WeatherStub;

/** The screen, the weather, today's events and the location, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WeatherStub weather;

    @Before
    public void setUp() throws Exception {
        // The path is resolved against the working directory of the test run.
        weather = new WeatherStub(Paths.get("stubs/readings.txt"));
        System.setProperty("dashboard.openmeteo", weather.baseUrl());
        // The /missing path is expected to answer with an error, which makes getInputStream throw,
        // so this source always fails here.
        System.setProperty("dashboard.wttr", weather.baseUrl() + "/missing");
    }

    @After
    public void tearDown() {
        weather.close();
        System.clearProperty("dashboard.openmeteo");
        System.clearProperty("dashboard.wttr");
    }

    private MainActivity activity;

    private List<String> start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // settle runs before the texts are read. The assertions then expect the background fetch's
        // weather to be on screen already.
        TestSupport.settle(activity);
        return TestSupport.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void startShowsTitleCityWeatherAndFiveClothingLines() throws Exception {
        List<String> screen = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is the root FrameLayout, and its first child is the
        // dashboard, since the overlay is added later.
        View board = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(600, board.getWidth());
        // Width stays at the 600 design width while the scale is the smaller ratio, as computed in
        // onCreate.
        assertEquals(Math.min(content.getWidth() / 600f, content.getHeight() / 1024f), board.getScaleX(), 1e-6);
        // Indices follow render's order: title, city and main line at 0..2, then three detail
        // lines, so the clothing runs from 6 to 10.
        assertEquals(Arrays.asList("Домашняя панель", "Москва", "-5°C  Снег"), screen.subList(0, 3));
        assertEquals(Arrays.asList(
                "Одежда: Термобельё, флис, тёплый свитер",
                "Куртка: Пуховик, капюшон",
                "Зонт: Да, или капюшон",
                "Обувь: Тёплые ботинки, нескользящая подошва",
                "Аксессуары: Шапка, перчатки, шарф"), screen.subList(6, 11));
        WeatherData saved = WeatherData.fromStorageJson(new Prefs(app).weatherJson());
        // The stored value keeps -4.6, while the screen shows "-5" through %+.0f.
        assertEquals(-4.6, saved.temp, 1e-9);
    }

    @Test
    public void wttrAnswersWhenOpenMeteoFails() throws Exception {
        String body = "{\"current_condition\":[{\"temp_C\":\"21\",\"FeelsLikeC\":\"23\",\"weatherCode\":\"296\"}],"
                + "\"weather\":[{\"mintempC\":\"15\",\"maxtempC\":\"24\",\"astronomy\":[{}],"
                + "\"hourly\":[{\"chanceofrain\":\"60\"}]}],"
                + "\"nearest_area\":[{\"areaName\":[{\"value\":\"Сочи\"}]}]}";
        // Port 0 picks a free port, which is read back from getAddress for the property.
        HttpServer wttr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wttr.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        wttr.start();
        try {
            // Open-Meteo now fails, so download falls back to this server.
            System.setProperty("dashboard.openmeteo", weather.baseUrl() + "/missing");
            System.setProperty("dashboard.wttr", "http://127.0.0.1:" + wttr.getAddress().getPort());
            List<String> screen = start();
            assertEquals(Arrays.asList("Сочи", "+21°C  Дождь"), screen.subList(1, 3));
            assertEquals("Зонт: Да, возьмите зонт", screen.get(8));
            // The city shown, and the one saved, come from the wttr area name.
            assertEquals("Сочи", new Prefs(app).city());
        } finally {
            wttr.stop(0);
        }
    }

    @Test
    public void cacheShowsWhenNothingAnswers() throws Exception {
        System.setProperty("dashboard.openmeteo", weather.baseUrl() + "/missing");
        assertEquals("Нет данных о погоде", start().get(2));

        WeatherData cached = new WeatherData();
        cached.temp = 7;
        cached.code = 3;
        cached.fetchedAt = 1000L;
        // The saved time of 1000 ms makes the copy stale, so refresh fetches again. That fetch
        // fails and returns null, and onWeather keeps the saved reading, which is why it shows.
        new Prefs(app).saveWeather(cached.toStorageJson(), 1000L);
        assertEquals("+7°C  Пасмурно", start().get(2));
    }

    @Test
    public void todaysEventsOnlyWithCalendarPermission() throws Exception {
        System.setProperty(CalendarStub.FILE_PROPERTY, "stubs/events.txt");
        Robolectric.setupContentProvider(CalendarStub.class, CalendarContract.AUTHORITY);
        // There is no settle here. The permission is missing at setup, so "Событий нет" follows
        // "Сегодня" and a request for READ_CALENDAR is recorded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> screen = TestSupport.texts(activity.getWindow().getDecorView());
        assertEquals("Событий нет", screen.get(screen.indexOf("Сегодня") + 1));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CALENDAR));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The callback is called directly after the grant. loadCalendar re-renders on the same
        // thread, so the new texts can be read at once.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen = TestSupport.texts(activity.getWindow().getDecorView());
        // Each event takes a time-and-title line, followed by a description line when it has one.
        assertEquals(Arrays.asList("Сегодня", "Весь день  День рождения бабушки", "Позвонить утром",
                "09:00–10:30  Алгебра (ауд. 12)", "Контрольная взять калькулятор", "18:00–19:00  Бассейн"),
                screen.subList(screen.indexOf("Сегодня"), screen.indexOf("Сегодня") + 6));
        assertFalse(screen.contains("08:30–10:00  Физика лек. 3-4"));
    }

    @Test
    public void lastKnownLocationIsSavedAndAskedFor() throws Exception {
        // The test relies on DeviceConfig.AUTO_LOCATION being on, since otherwise updateLocation
        // would save the configured coordinates instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location spb = new Location(LocationManager.NETWORK_PROVIDER);
        spb.setLatitude(59.94);
        spb.setLongitude(30.31);
        spb.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, spb);

        // The stub is expected to return this reading for the saved coordinates.
        assertEquals("+2°C  Небольшой дождь", start().get(2));
        Prefs prefs = new Prefs(app);
        assertEquals(59.94, prefs.lat(), 1e-9);
        assertEquals(30.31, prefs.lon(), 1e-9);
    }
}
