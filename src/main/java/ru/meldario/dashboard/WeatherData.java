/*
 * Holds one weather snapshot filled from either of two sources, Open-Meteo JSON via parse or
 * wttr.in JSON via parseWttr, normalized to one shape: Celsius values, wind in m/s, a WMO-style
 * code and "HH:mm" sun times. For wttr, the code is mapped through wwoToWmo and isDay is computed
 * locally from sunrise and sunset. toStorageJson and fromStorageJson round-trip every field
 * through a flat JSON string for caching, and describe, hasPrecipitation and isSnow interpret the
 * code.
 */
package ru.meldario.dashboard;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherData {

    public double temp;            // температура сейчас
    public double feels;           // ощущается
    public double tmin, tmax;      // мин/макс за день
    /** Скорость ветра, м/с */
    public double windMs;
    public double humidity;
    /**
     * The day's maximum precipitation probability; it stays 0 when the source gives none.
     */
    public double precipProb;
    public int    code;            // WMO weather code
    public boolean isDay;
    public String sunrise = "";    // "HH:MM" — время восхода
    public String sunset  = "";    // "HH:MM" — время заката
    /** Город, по которому пришли погода+восход/закат. */
    public String city = "";
    /**
     * Wall-clock milliseconds at parse time; a stored value of 0 or less makes fromStorageJson
     * reject the cache.
     */
    public long   fetchedAt;

    /**
     * Разбор ответа Open-Meteo (current, daily.temperature_2m_max/min, sunrise, sunset и др.).
     */
    public static WeatherData parse(JSONObject j) throws Exception {
        WeatherData d = new WeatherData();

        // The required fields are read with get*, which throws on absence, so a response missing
        // any of them fails the whole parse; only is_day and precipitation_probability_max are
        // optional.
        JSONObject c = j.getJSONObject("current");
        d.temp     = c.getDouble("temperature_2m");
        d.feels    = c.getDouble("apparent_temperature");
        d.humidity = c.getDouble("relative_humidity_2m");
        d.code     = c.getInt("weather_code");
        d.windMs   = c.getDouble("wind_speed_10m") / 3.6;   // км/ч -> м/с
        // A missing is_day counts as day.
        d.isDay    = c.optInt("is_day", 1) == 1;

        JSONObject daily = j.getJSONObject("daily");
        JSONArray tmax = daily.getJSONArray("temperature_2m_max");
        JSONArray tmin = daily.getJSONArray("temperature_2m_min");
        JSONArray sr   = daily.getJSONArray("sunrise");
        JSONArray ss   = daily.getJSONArray("sunset");
        JSONArray pp   = daily.optJSONArray("precipitation_probability_max");

        // The first entry of each daily array is used, and an empty array leaves the field at 0 or
        // "".
        if (tmax.length() > 0) d.tmax = tmax.getDouble(0);
        if (tmin.length() > 0) d.tmin = tmin.getDouble(0);
        if (sr.length() > 0) d.sunrise = hhmm(sr.getString(0));
        if (ss.length() > 0) d.sunset  = hhmm(ss.getString(0));
        if (pp != null && pp.length() > 0) d.precipProb = pp.getDouble(0);

        d.fetchedAt = System.currentTimeMillis();
        return d;
    }

    /** ISO "yyyy-MM-ddTHH:mm" -> "HH:mm". */
    private static String hhmm(String iso) {
        int t = iso.indexOf('T');
        // Takes the five characters after 'T', e.g. "...T06:42" gives "06:42". With no 'T', or
        // fewer than five characters after it, the input comes back unchanged.
        if (t >= 0 && iso.length() >= t + 6) return iso.substring(t + 1, t + 6);
        return iso;
    }

    /**
     * Разбор JSON-ответа wttr.in:
     *   current_condition.temp_C / FeelsLikeC / humidity / windspeedKmph / weatherCode
     *   weather[0].mintempC / maxtempC
     *   weather[0].astronomy[0].sunrise / sunset  (напр. "07:16 AM")
     *   weather[0].hourly[].chanceofrain / chanceofsnow / chanceofthunder
     */
    public static WeatherData parseWttr(JSONObject j) throws Exception {
        WeatherData d = new WeatherData();

        // Numeric values arrive as strings and go through num(), so a missing or bad value becomes
        // 0. The current_condition, weather and astronomy arrays are required, though, and their
        // absence throws. A missing weatherCode defaults to 113, which maps to code 0.
        JSONArray cc = j.getJSONArray("current_condition");
        JSONObject c = cc.getJSONObject(0);
        d.temp     = num(c.optString("temp_C", "0"));
        d.feels    = num(c.optString("FeelsLikeC", "0"));
        d.humidity = num(c.optString("humidity", "0"));
        d.windMs   = num(c.optString("windspeedKmph", "0")) / 3.6;   // км/ч -> м/с
        // wttr даёт WWO-коды (113..395); переводим в наши WMO-подобные (0..99)
        d.code = wwoToWmo((int) num(c.optString("weatherCode", "113")));

        JSONArray weather = j.getJSONArray("weather");
        JSONObject today = weather.getJSONObject(0);
        d.tmin = num(today.optString("mintempC", "0"));
        d.tmax = num(today.optString("maxtempC", "0"));

        JSONObject astro = today.getJSONArray("astronomy").getJSONObject(0);
        d.sunrise = ampm24(astro.optString("sunrise", ""));   // "07:16 AM" -> "07:16"
        d.sunset  = ampm24(astro.optString("sunset", ""));

        // День ли сейчас: по восходу/закату, а если их нет — 6:00–21:00.
        d.isDay = isDayNow(d.sunrise, d.sunset);

        // ближайший город из ответа (справочно)
        try {
            // Best-effort: any failure here is swallowed and city stays "".
            JSONArray na = j.optJSONArray("nearest_area");
            if (na != null && na.length() > 0) {
                JSONObject a = na.getJSONObject(0);
                JSONArray an = a.optJSONArray("areaName");
                if (an != null && an.length() > 0) {
                    d.city = an.getJSONObject(0).optString("value", "").trim();
                }
            }
        } catch (Exception ignored) {}

        // Макс вероятность осадков за день — по часовым данным
        double precip = 0;
        // Takes, for each hour, the largest of the rain, snow and thunder chances, then the
        // largest over all hours; e.g. hours (30, 0, 10) and (20, 60, 0) give 60.
        JSONArray hourly = today.optJSONArray("hourly");
        if (hourly != null) {
            for (int i = 0; i < hourly.length(); i++) {
                JSONObject h = hourly.getJSONObject(i);
                double p = Math.max(num(h.optString("chanceofrain", "0")),
                        num(h.optString("chanceofsnow", "0")));
                double thunder = num(h.optString("chanceofthunder", "0"));
                if (thunder > p) p = thunder;
                if (p > precip) precip = p;
            }
        }
        d.precipProb = precip;

        d.fetchedAt = System.currentTimeMillis();
        return d;
    }

    /** isDay по часу: между восходом и закатом => день. Если данных нет — считаем 06:00–21:00. */
    private static boolean isDayNow(String sunriseHHMM, String sunsetHHMM) {
        int sr = minutes(sunriseHHMM);   // восход, минуты с полуночи
        int ss = minutes(sunsetHHMM);    // закат
        java.util.Calendar now = java.util.Calendar.getInstance(TimeUtil.ZONE);
        // Current minutes since midnight in TimeUtil.ZONE, compared against sunrise and sunset in
        // the same unit.
        int cur = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);

        if (sr < 0 || ss < 0 || ss == sr) {     // данных нет -> консервативная прикидка
            int defSr = 6 * 60, defSs = 21 * 60;
            return cur >= defSr && cur < defSs;
        }
        // Sunrise is inclusive and sunset exclusive: with sunrise 07:16 (436) and sunset 19:16
        // (1156), 19:16 itself counts as night.
        return cur >= sr && cur < ss;
    }

    private static int minutes(String hhmm) {   // "HH:MM" -> минуты с полуночи; -1 если не спарсилось
        if (hhmm == null) return -1;
        int c = hhmm.indexOf(':');
        if (c <= 0) return -1;
        try {
            int h = Integer.parseInt(hhmm.substring(0, c));
            // The minute part is at most two characters after the colon, so "6:05:30" gives 365. A
            // colon at index 0 or a non-numeric part gives -1.
            int m = Integer.parseInt(hhmm.substring(c + 1, Math.min(c + 3, hhmm.length())));
            return h * 60 + m;
        } catch (Exception e) { return -1; }
    }

    private static double num(String s) {
        if (s == null) return 0;
        // Any unparsable text becomes 0, so one bad field cannot fail the whole parse.
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }

    /** "07:16 AM"/"07:16 PM" -> "07:16"/"19:16". */
    private static String ampm24(String s) {
        if (s == null) return "";
        s = s.trim();
        try {
            boolean pm = s.toUpperCase().endsWith("PM");
            boolean am = s.toUpperCase().endsWith("AM");
            // The suffix is detected case-insensitively, then upper- and lower-case forms are
            // stripped. E.g. "07:16 PM" gives "19:16", "12:05 AM" gives "00:05", "12:30 PM" stays
            // 12:30, and "7:05" without a suffix becomes "07:05".
            String core = s.replace("AM","").replace("PM","").replace("am","").replace("pm","").trim();
            int c = core.indexOf(':');
            if (c <= 0) return s;
            int h = Integer.parseInt(core.substring(0, c));
            String m = core.substring(c + 1).trim();
            if (m.length() > 2) m = m.substring(0, 2);
            if (pm && h < 12) h += 12;
            if (am && h == 12) h = 0;
            return String.format(java.util.Locale.US, "%02d:%s", h, m);
        } catch (Exception e) { return s; }
    }

    public String condition() { return describe(code); }

    /** Рекомендации по одежде. */
    public String[] clothing() { return ClothingAdvisor.advise(this); }

    public boolean hasPrecipitation() {
        // Counts codes 51 through 99, so any code in that range is precipitation,
        // whether describe lists it or not.
        return code >= 51 && code <= 99;
    }

    public boolean isSnow() {
        return code == 71 || code == 73 || code == 75 || code == 77
                || code == 85 || code == 86;
    }

    /* ---- сериализация для кэша ---- */

    public String toStorageJson() {
        // Returns null if a put throws, as org.json does for NaN or infinite doubles.
        try {
            JSONObject o = new JSONObject();
            o.put("fetchedAt", fetchedAt);
            o.put("temp", temp);
            o.put("feels", feels);
            o.put("tmin", tmin);
            o.put("tmax", tmax);
            o.put("windMs", windMs);
            o.put("humidity", humidity);
            o.put("precipProb", precipProb);
            o.put("code", code);
            o.put("isDay", isDay);
            o.put("sunrise", sunrise);
            o.put("sunset", sunset);
            o.put("city", city);
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static WeatherData fromStorageJson(String s) {
        // Null input, malformed JSON and a missing or non-positive fetchedAt all give null, so
        // callers see a single no-cache result. Other missing fields take defaults, with isDay
        // defaulting to true.
        if (s == null) return null;
        try {
            JSONObject o = new JSONObject(s);
            WeatherData d = new WeatherData();
            d.fetchedAt = o.optLong("fetchedAt", 0);
            d.temp = o.optDouble("temp", 0);
            d.feels = o.optDouble("feels", 0);
            d.tmin = o.optDouble("tmin", 0);
            d.tmax = o.optDouble("tmax", 0);
            d.windMs = o.optDouble("windMs", 0);
            d.humidity = o.optDouble("humidity", 0);
            d.precipProb = o.optDouble("precipProb", 0);
            d.code = o.optInt("code", 0);
            d.isDay = o.optBoolean("isDay", true);
            d.sunrise = o.optString("sunrise", "");
            d.sunset = o.optString("sunset", "");
            d.city = o.optString("city", "");
            return d.fetchedAt > 0 ? d : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** WMO weather interpretation codes. */
    public static String describe(int code) {
        // Codes without a case fall to the generic default label.
        switch (code) {
            case 0: return "Ясно";
            case 1: return "Преимущественно ясно";
            case 2: return "Переменная облачность";
            case 3: return "Пасмурно";
            case 45: case 48: return "Туман";
            case 51: return "Слабая морось";
            case 53: return "Морось";
            case 55: return "Сильная морось";
            case 56: case 57: return "Ледяная морось";
            case 61: return "Небольшой дождь";
            case 63: return "Дождь";
            case 65: return "Сильный дождь";
            case 66: case 67: return "Ледяной дождь";
            case 71: return "Небольшой снег";
            case 73: return "Снег";
            case 75: return "Сильный снег";
            case 77: return "Снежные зёрна";
            case 80: return "Небольшой ливень";
            case 81: return "Ливень";
            case 82: return "Сильный ливень";
            case 85: return "Небольшой снегопад";
            case 86: return "Сильный снегопад";
            case 95: return "Гроза";
            case 96: case 99: return "Гроза с градом";
            default: return "Погода";
        }
    }

    /** WWO (wttr.in) -> WMO (для нашей describe/иконок). */
    private static int wwoToWmo(int w) {
        // Several WWO codes collapse onto one WMO-style value, e.g. 296 gives 63. Any code not
        // listed becomes 3, which describe shows with its case-3 label.
        switch (w) {
            case 113: return 0;          // ясно
            case 116: return 2;          // переменно
            case 143: case 248: case 260: return 45; // туман
            case 176: case 263: case 266: case 281: case 284: return 61; // морось/дождь
            case 293: case 296: case 299: case 302: return 63;
            case 305: case 308: return 65;
            case 311: case 314: case 317: case 320: return 66;
            case 179: case 182: case 323: case 326: case 368: return 71; // снег
            case 329: case 332: case 371: return 73;
            case 335: case 338: case 227: case 230: return 75;
            case 350: case 374: case 377: return 77;
            case 353: case 356: case 359: return 80; // ливень
            case 200: case 386: case 389: case 392: case 395: return 95; // гроза
            case 185: case 362: case 365: return 66;
            default: return 3;
        }
    }
}
