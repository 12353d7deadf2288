/*
 * The dashboard screen, built in code at DeviceConfig.DESIGN_WIDTH x DESIGN_HEIGHT and scaled to
 * the window: title, city, weather with five clothing lines and today's events, with the packing
 * checklist shown over it. The weather is fetched off the main thread from Open-Meteo, then from
 * wttr.in, and the saved copy shows when neither answers; the base addresses are the system
 * properties dashboard.openmeteo and dashboard.wttr. The screen also picks day or night, follows
 * the upside-down sensor, mutes the sound and arms the alarms.
 */
package ru.meldario.dashboard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity implements OrientationWatcher.Callback {
    /**
     * Thirty minutes in milliseconds (1,800,000). refresh fetches the weather only when the saved
     * copy is older than this, and the age is measured from the time kept in prefs, so it carries
     * across restarts.
     */
    private static final long WEATHER_MAX_AGE = 30L * 60L * 1000L;
    /**
     * Fifteen minutes (900,000 ms). The calendar is reread when the time saved by the last
     * loadCalendar is older than this.
     */
    private static final long CALENDAR_MAX_AGE = 15L * 60L * 1000L;
    /**
     * The tick calls refresh once a minute, and the two max ages decide whether a tick does any
     * work.
     */
    private static final long TICK_MS = 60L * 1000L;

    /**
     * Matched by index to the array from WeatherData.clothing(). render reads ADVICE_LABELS[i] for
     * each advice entry, so clothing() must return no more than these five entries.
     */
    private static final String[] ADVICE_LABELS = {
            "Одежда: ", "Куртка: ", "Зонт: ", "Обувь: ", "Аксессуары: "};

    /**
     * The day and night palettes: render picks the text and dim colours from the night flag. The
     * night background is Color.BLACK rather than a constant.
     */
    private static final int DAY_BACKGROUND = 0xFF102030;
    private static final int DAY_TEXT = 0xFFFFFFFF;
    private static final int DAY_DIM = 0xFFB0C4D8;
    private static final int NIGHT_TEXT = 0xFF707070;
    private static final int NIGHT_DIM = 0xFF484848;
    /**
     * The packing overlay uses these two colours. The top byte is alpha, so the dashboard stays
     * faintly visible under them.
     */
    private static final int PACKING_DIM = 0xCC000000;
    private static final int PACKING_PANEL = 0xF0263238;

    /**
     * Bound to the main looper, so anything the network thread posts here, such as onWeather,
     * touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** One fetch at a time, in order, so the last asked place is the one that shows. */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Reposts itself after each run, so one post in onResume keeps it repeating until onPause
     * removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The persistent state: location, city, saved weather and its time, calendar time, night and
     * upside-down. It is created first in onCreate because nearly every later step reads it.
     */
    private Prefs prefs;
    /**
     * The content view. The upside-down turn is applied to it, and the packing overlay is added to
     * it above the dashboard.
     */
    private FrameLayout root;
    /**
     * A fixed design-size column that render empties and rebuilds on every call.
     */
    private LinearLayout dashboard;
    /**
     * The overlay now shown, or null. closePacking uses null to know that nothing is open.
     */
    private View packingView;
    private OrientationWatcher watcher;
    /**
     * The last good reading, loaded from storage at start or set by onWeather. While it is null,
     * render shows the no-data line.
     */
    private WeatherData weather;
    /**
     * Starts empty so a render that runs before loadCalendar still has a list to walk.
     */
    private List<EventItem> events = new ArrayList<>();
    private boolean night;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        dashboard = new LinearLayout(this);
        dashboard.setOrientation(LinearLayout.VERTICAL);
        dashboard.setPadding(32, 32, 32, 32);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The smaller of the two ratios keeps the whole design inside the window at its own
        // aspect. With the 600x1024 design the tests use, a 1200x1600 window gives min(2.0,
        // 1.5625) = 1.5625.
        float scale = Math.min(dm.widthPixels / DeviceConfig.DESIGN_WIDTH,
                dm.heightPixels / DeviceConfig.DESIGN_HEIGHT);
        // The scale pivots on the view's centre by default, and the view is centred by
        // Gravity.CENTER, so the scaled board stays centred.
        dashboard.setScaleX(scale);
        dashboard.setScaleY(scale);
        // Layout stays at design size in pixels. Scaling changes only drawing, which is why
        // snapshot and the packing frame can reuse these sizes.
        root.addView(dashboard, new FrameLayout.LayoutParams((int) DeviceConfig.DESIGN_WIDTH,
                (int) DeviceConfig.DESIGN_HEIGHT, Gravity.CENTER));
        setContentView(root);

        watcher = new OrientationWatcher(this, this);
        // The saved turn is applied before any sensor reading, so a restart shows the last
        // orientation at once.
        watcher.applyImmediately(prefs.isUpsideDown());
        root.setRotation(prefs.isUpsideDown() ? 180f : 0f);

        // The order matters. Stored weather is loaded before applyMode, whose render then shows
        // it. updateLocation runs before refresh, so any fetch uses current coordinates.
        // loadCalendar stamps calendarTime first, so refresh fetches only weather that has gone
        // stale.
        if (DeviceConfig.MUTE_SOUND) muteSound();
        Scheduler.scheduleAll(this);
        updateLocation();
        weather = WeatherData.fromStorageJson(prefs.weatherJson());
        askPermissions();
        applyMode(getIntent());
        loadCalendar();
        refresh();
        // Opens the checklist when an alarm launched the screen for packing, or when the screen
        // starts after the packing hour and the list has not been shown yet.
        if (getIntent().getBooleanExtra("scheduled_packing", false) || packingDue()) showPacking();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so later getIntent calls see the alarm's extras rather than the
        // launch intent.
        setIntent(intent);
        applyMode(intent);
        // Only the alarm extra opens the list here, without packingDue, so bringing the screen
        // back does not reopen it.
        if (intent.getBooleanExtra("scheduled_packing", false)) showPacking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        watcher.start();
        // The first tick comes one minute after resume, since onCreate has already called refresh.
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    protected void onPause() {
        watcher.stop();
        // Removing the tick here pairs with the post in onResume, so a pause/resume cycle never
        // leaves two ticks running.
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the executor from taking new fetches.
        network.shutdown();
        super.onDestroy();
    }

    @Override
    public void onUpsideDownChanged(boolean upsideDown) {
        // Saved so the next onCreate restores the same turn.
        prefs.setUpsideDown(upsideDown);
        root.setRotation(upsideDown ? 180f : 0f);
    }

    /** Ночь вне DAY_START_HOUR..DAY_END_HOUR, если будильник не задал режим явно. */
    private void applyMode(Intent intent) {
        // force_mode comes from the alarm receiver. Any other value, or no intent, falls back to
        // the clock.
        String force = intent == null ? null : intent.getStringExtra("force_mode");
        if ("day".equals(force) || "night".equals(force)) {
            night = "night".equals(force);
        } else {
            int hour = Calendar.getInstance(TimeUtil.ZONE).get(Calendar.HOUR_OF_DAY);
            // For example, with a day of 7..22, hours 6 and 22 are night and hour 7 is day,
            // because the end hour is exclusive.
            night = hour < DeviceConfig.DAY_START_HOUR || hour >= DeviceConfig.DAY_END_HOUR;
        }
        prefs.setNight(night);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Brightness is a window attribute, so it applies only while this window is showing.
        lp.screenBrightness = night ? DeviceConfig.NIGHT_BRIGHTNESS : DeviceConfig.DAY_BRIGHTNESS;
        getWindow().setAttributes(lp);
        // Re-renders so the colours follow the new mode.
        render();
    }

    private void muteSound() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        for (int stream : new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_SYSTEM}) {
            // A failure on one stream is swallowed, so the remaining streams are still set to
            // zero.
            try { am.setStreamVolume(stream, 0, 0); } catch (Exception ignored) {}
        }
    }

    /**
     * Collects only the permissions not yet held, and asks for location only when AUTO_LOCATION is
     * on. Everything goes in one request with code 1.
     */
    private void askPermissions() {
        List<String> missing = new ArrayList<>();
        if (!CalendarRepository.hasPermission(this)) missing.add(Manifest.permission.READ_CALENDAR);
        if (DeviceConfig.AUTO_LOCATION && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Walks the shorter of the two arrays and reacts to each granted entry on its own. Any
        // grant other than the calendar is taken as location, which rereads the position and then
        // fetches weather for it.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) continue;
            if (Manifest.permission.READ_CALENDAR.equals(permissions[i])) {
                loadCalendar();
            } else {
                updateLocation();
                fetchWeather();
            }
        }
    }

    private void updateLocation() {
        // With auto location off, the configured coordinates and city are written on every call,
        // replacing what was saved.
        if (!DeviceConfig.AUTO_LOCATION) {
            prefs.setLocation(DeviceConfig.LATITUDE, DeviceConfig.LONGITUDE, DeviceConfig.CITY);
            return;
        }
        // Without the permission, a location service or any fix, the saved location is kept
        // unchanged.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) return;
        Location best = null;
        // Only enabled providers are asked. The fix with the latest time wins whichever provider
        // gave it.
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        // The saved city is kept here. The weather answer replaces it later in onWeather.
        if (best != null) prefs.setLocation(best.getLatitude(), best.getLongitude(), prefs.city());
    }

    /** Календарь раз в 15 минут, погода раз в 30 минут. */
    private void refresh() {
        long now = System.currentTimeMillis();
        if (now - prefs.calendarTime() > CALENDAR_MAX_AGE) loadCalendar();
        if (now - prefs.weatherTime() > WEATHER_MAX_AGE) fetchWeather();
    }

    private void loadCalendar() {
        // Runs on the main thread and stamps the time even when the list comes back empty, so an
        // empty day is not reread before 15 minutes have passed.
        events = CalendarRepository.loadToday(this);
        prefs.saveCalendarTime(System.currentTimeMillis());
        render();
    }

    private void fetchWeather() {
        // The single-thread executor queues the requests. Coordinates are read when the task runs,
        // not when it is queued.
        network.execute(() -> {
            WeatherData d = download(prefs.lat(), prefs.lon());
            handler.post(() -> onWeather(d));
        });
    }

    private void onWeather(WeatherData d) {
        // null means neither source answered. The previous reading stays, and the weather time is
        // not stamped, so the next tick tries again.
        if (d != null) {
            prefs.saveWeather(d.toStorageJson(), System.currentTimeMillis());
            prefs.setCity(d.city);
            weather = d;
        }
        render();
    }

    /** Open-Meteo, а если не ответил — wttr.in; null, когда не ответил никто. */
    private static WeatherData download(double lat, double lon) {
        // These properties let the tests point both sources at local servers. Without them the
        // public hosts are used.
        String openMeteo = System.getProperty("dashboard.openmeteo", "https://api.open-meteo.com");
        String wttr = System.getProperty("dashboard.wttr", "https://wttr.in");
        try {
            return WeatherData.parse(new JSONObject(httpGet(openMeteo + "/v1/forecast?latitude=" + lat
                    + "&longitude=" + lon
                    + "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,"
                    + "wind_speed_10m,is_day&daily=temperature_2m_max,temperature_2m_min,sunrise,sunset,"
                    + "precipitation_probability_max&timezone=auto&forecast_days=1")));
        } catch (Exception e) {
            Log.w("SmartDashboard", "Open-Meteo failed: " + e);
        }
        try {
            // format=j1 asks wttr.in for its JSON form.
            return WeatherData.parseWttr(new JSONObject(httpGet(wttr + "/" + lat + "," + lon + "?format=j1")));
        } catch (Exception e) {
            Log.w("SmartDashboard", "wttr.in failed: " + e);
            return null;
        }
    }

    private static String httpGet(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // Ten seconds each to connect and to wait for a read, so a silent server fails and the
        // next source gets its turn.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);
        // getInputStream throws for an HTTP error status, which is how a 404 from a wrong path
        // leads to the fallback.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // Decoded only after all bytes are in, so a multi-byte character split across two
            // reads still comes out whole.
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Rebuilds every child, and the order is fixed: title, city, main line, three detail lines,
     * the clothing lines, then "Сегодня" and the events. The tests index into this order.
     */
    private void render() {
        int fg = night ? NIGHT_TEXT : DAY_TEXT;
        int dim = night ? NIGHT_DIM : DAY_DIM;
        dashboard.removeAllViews();
        dashboard.setBackgroundColor(night ? Color.BLACK : DAY_BACKGROUND);
        dashboard.addView(text(getString(R.string.dashboard_title), 44, fg));
        String city = prefs.city();
        // An empty saved city falls back to the configured one. city() must not return null, since
        // its length is read.
        dashboard.addView(text(city.length() > 0 ? city : DeviceConfig.CITY, 30, dim));
        if (weather == null) {
            dashboard.addView(text("Нет данных о погоде", 28, fg));
        } else {
            WeatherData w = weather;
            // %+.0f rounds and always prints a sign: -4.6 shows as "-5" and 21 as "+21".
            dashboard.addView(text(String.format("%+.0f°C  %s", w.temp, w.condition()), 40, fg));
            dashboard.addView(text(String.format("Ощущается %+.0f°, днём от %+.0f° до %+.0f°",
                    w.feels, w.tmin, w.tmax), 22, dim));
            dashboard.addView(text(String.format("Ветер %.0f м/с, влажность %.0f%%, осадки %.0f%%",
                    w.windMs, w.humidity, w.precipProb), 22, dim));
            dashboard.addView(text("Восход " + w.sunrise + ", закат " + w.sunset, 22, dim));
            String[] advice = w.clothing();
            for (int i = 0; i < advice.length; i++) dashboard.addView(text(ADVICE_LABELS[i] + advice[i], 24, fg));
        }
        dashboard.addView(text("Сегодня", 30, fg));
        if (events.isEmpty()) dashboard.addView(text("Событий нет", 24, dim));
        // Built in TimeUtil.ZONE, so event times use the same zone as the day/night choice.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        hm.setTimeZone(TimeUtil.ZONE);
        for (EventItem e : events) {
            String when = e.allDay ? "Весь день"
                    : hm.format(new Date(e.begin)) + "–" + hm.format(new Date(e.end));
            dashboard.addView(text(when + "  " + e.title, 24, fg));
            // The description is read with length(), so it must be non-null. An empty one adds no
            // line.
            if (e.description.length() > 0) dashboard.addView(text(e.description, 20, dim));
        }
    }

    /**
     * Sizes are in raw pixels, so the text grows with the dashboard's scale rather than with
     * screen density.
     */
    private TextView text(String value, float sizePx, int color) {
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        tv.setTextColor(color);
        return tv;
    }

    /** С PACKING_HOUR, если список на завтра ещё не показывали и сборы не закончены. */
    private boolean packingDue() {
        Calendar now = Calendar.getInstance(TimeUtil.ZONE);
        if (now.get(Calendar.HOUR_OF_DAY) < DeviceConfig.PACKING_HOUR) return false;
        if (DeviceConfig.PACKING_SKIP_SATURDAY && now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) return false;
        PackingListModel model = PackingListModel.build(this, 1);
        return !model.wasShown() && !model.isDone();
    }

    private void showPacking() {
        // Closing first means a second call replaces the overlay instead of stacking another one.
        closePacking();
        final PackingListModel model = PackingListModel.build(this, 1);
        // Marked at once, so a later packingDue returns false even if the list is closed
        // unchecked.
        model.markShown();

        // Over a dim colour, in the dashboard's own size and scale: its blurred copy, then the list.
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(PACKING_DIM);
        // A clickable overlay takes every touch, so the dashboard under it receives none.
        overlay.setClickable(true);
        FrameLayout frame = new FrameLayout(this);
        // The frame copies the dashboard's scale and its centred design-size params, so the
        // blurred copy lies exactly over the board.
        frame.setScaleX(dashboard.getScaleX());
        frame.setScaleY(dashboard.getScaleY());
        overlay.addView(frame, new FrameLayout.LayoutParams((FrameLayout.LayoutParams) dashboard.getLayoutParams()));
        ImageView blurred = new ImageView(this);
        blurred.setScaleType(ImageView.ScaleType.FIT_XY);
        blurred.setImageBitmap(BlurUtil.blur(this, snapshot(), 12f));
        frame.addView(blurred);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(24, 24, 24, 24);
        panel.setBackgroundColor(PACKING_PANEL);
        panel.addView(text("Собрать на завтра", 36, DAY_TEXT));
        if (DeviceConfig.NOTEBOOK_FROM_CALENDAR) {
            panel.addView(text("Завтра: " + TextUtils.join(", ", model.subjectsForDay(1)), 24, DAY_DIM));
        }
        final LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        panel.addView(rows);
        final EditText field = new EditText(this);
        field.setHint("Что ещё взять");
        field.setTextColor(DAY_TEXT);
        field.setHintTextColor(DAY_DIM);
        panel.addView(field);
        Button add = new Button(this);
        add.setText("Добавить");
        // Adds the typed text, clears the field and redraws the rows from the model.
        add.setOnClickListener(v -> {
            model.addCustom(field.getText().toString());
            field.setText("");
            fillRows(rows, model);
        });
        panel.addView(add);
        Button close = new Button(this);
        close.setText("Закрыть");
        close.setOnClickListener(v -> closePacking());
        panel.addView(close);
        fillRows(rows, model);

        frame.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added last, so it draws above the dashboard. With no params given, a FrameLayout child
        // fills the parent.
        root.addView(overlay);
        packingView = overlay;
    }

    /**
     * Rebuilds the rows from the model each time. A toggle that returns true means everything is
     * packed, so the list shows a toast and closes. Otherwise the rows are redrawn to show the new
     * mark.
     */
    private void fillRows(final LinearLayout rows, final PackingListModel model) {
        rows.removeAllViews();
        for (final PackingItem item : model.items()) {
            TextView row = text((item.checked ? "☑ " : "☐ ") + item.label, 30, DAY_TEXT);
            row.setPadding(0, 12, 0, 12);
            row.setOnClickListener(v -> {
                if (model.toggle(item.id)) {
                    Toast.makeText(this, "Всё собрано!", Toast.LENGTH_LONG).show();
                    closePacking();
                } else {
                    fillRows(rows, model);
                }
            });
            // Only custom items can be removed, by a long press, and removal is by label.
            if (item.custom) {
                row.setOnLongClickListener(v -> {
                    model.removeCustom(item.label);
                    fillRows(rows, model);
                    return true;
                });
            }
            rows.addView(row);
        }
    }

    private void closePacking() {
        // The null guard lets closePacking be called when nothing is open.
        if (packingView == null) return;
        root.removeView(packingView);
        packingView = null;
    }

    /** The dashboard as drawn, laid out first when it is shown before the first layout pass. */
    private Bitmap snapshot() {
        int w = (int) DeviceConfig.DESIGN_WIDTH;
        int h = (int) DeviceConfig.DESIGN_HEIGHT;
        // A zero width means no layout pass has run yet, as when onCreate opens the list.
        // Measuring and laying out at the exact design size gives draw something to paint.
        if (dashboard.getWidth() == 0) {
            dashboard.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            dashboard.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The view's own scale is applied by its parent, so the bitmap comes out at design size,
        // unscaled.
        dashboard.draw(new Canvas(bmp));
        return bmp;
    }
}
