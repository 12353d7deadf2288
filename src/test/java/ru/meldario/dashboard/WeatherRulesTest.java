package ru.meldario.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WeatherData's two parsers and its storage round trip, and ClothingAdvisor's branches. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

    @Test
    public void openMeteoParse() throws Exception {
        WeatherData d = WeatherData.parse(new JSONObject("{\"current\":{\"temperature_2m\":3.5,"
                + "\"apparent_temperature\":1,\"relative_humidity_2m\":80,\"weather_code\":61,\"wind_speed_10m\":36},"
                + "\"daily\":{\"temperature_2m_max\":[5],\"temperature_2m_min\":[-1],"
                + "\"sunrise\":[\"2026-12-18T08:58\"],\"sunset\":[\"2026-12-18T15:57\"]}}"));
        assertEquals(10.0, d.windMs, 1e-9);
        assertEquals("08:58", d.sunrise);
        assertEquals("15:57", d.sunset);
        assertTrue(d.isDay);
        assertEquals(0.0, d.precipProb, 0);
        assertEquals("Небольшой дождь", d.condition());
        assertThrows(Exception.class, () -> WeatherData.parse(new JSONObject("{\"daily\":{}}")));
    }

    @Test
    public void wttrParse() throws Exception {
        WeatherData d = WeatherData.parseWttr(new JSONObject("{\"current_condition\":[{\"temp_C\":\"-2\","
                + "\"windspeedKmph\":\"18\",\"weatherCode\":\"338\"}],\"weather\":[{\"mintempC\":\"-5\",\"maxtempC\":\"x\","
                + "\"astronomy\":[{\"sunrise\":\"07:16 AM\",\"sunset\":\"04:05 PM\"}],\"hourly\":["
                + "{\"chanceofrain\":\"30\",\"chanceofsnow\":\"0\",\"chanceofthunder\":\"10\"},"
                + "{\"chanceofrain\":\"20\",\"chanceofsnow\":\"60\",\"chanceofthunder\":\"0\"}]}],"
                + "\"nearest_area\":[{\"areaName\":[{\"value\":\" Тверь \"}]}]}"));
        assertEquals(75, d.code);
        assertEquals(5.0, d.windMs, 1e-9);
        assertEquals(0.0, d.tmax, 0);
        assertEquals("07:16", d.sunrise);
        assertEquals("16:05", d.sunset);
        assertEquals(60.0, d.precipProb, 0);
        assertEquals("Тверь", d.city);
        assertEquals(0, WeatherData.parseWttr(new JSONObject(
                "{\"current_condition\":[{}],\"weather\":[{\"astronomy\":[{}]}]}")).code);
        assertThrows(Exception.class, () -> WeatherData.parseWttr(new JSONObject("{\"current_condition\":[{}]}")));
    }

    @Test
    public void storageRoundTripAndRejects() {
        WeatherData d = new WeatherData();
        d.fetchedAt = 123L;
        d.temp = -3.5;
        d.code = 71;
        d.isDay = false;
        d.sunset = "16:01";
        d.city = "Псков";
        WeatherData back = WeatherData.fromStorageJson(d.toStorageJson());
        assertEquals(d.toStorageJson(), back.toStorageJson());
        assertNull(WeatherData.fromStorageJson(null));
        assertNull(WeatherData.fromStorageJson("{not json"));
        assertNull(WeatherData.fromStorageJson("{\"fetchedAt\":0,\"temp\":5}"));
    }

    private static String[] advise(double feels, double windMs, double precip, int code) {
        WeatherData d = new WeatherData();
        d.feels = feels;
        d.windMs = windMs;
        d.precipProb = precip;
        d.code = code;
        return ClothingAdvisor.advise(d);
    }

    @Test
    public void clothingBranches() {
        assertArrayEquals(new String[]{"Футболка, шорты или лёгкие брюки", "Не нужна", "Не нужен",
                "Кроссовки или сандалии", "Без лишнего"}, advise(26, 2, 10, 0));
        assertArrayEquals(new String[]{"Свитер или худи, джинсы", "Куртка", "Да, возьмите зонт",
                "Водонепроницаемая обувь", "Влажные салфетки для обуви"}, advise(14, 3, 50, 63));
        assertArrayEquals(new String[]{"Свитер, утеплённые брюки", "Тёплая куртка", "Возможен, лучше взять",
                "Закрытые кроссовки или ботинки", "Шарф, ветрозащита"}, advise(6, 8, 25, 3));
        assertArrayEquals(new String[]{"Термобельё, свитер, тёплые брюки", "Зимняя куртка или пуховик",
                "Возможен, лучше взять", "Тёплые ботинки, нескользящая подошва", "Без лишнего"}, advise(2, 1, 30, 73));
        assertArrayEquals(new String[]{"Термобельё, флис, пуховый свитер", "Пуховик, капюшон", "Да, или капюшон",
                "Тёплые ботинки, нескользящая подошва", "Шапка и перчатки"}, advise(-11, 7, 40, 75));
    }
}
