/*
 * The start command's host part: runs MainActivity under Robolectric with the weather stand-in
 * serving the readings file named by -Dstub.readings and the calendar stand-in serving the events
 * file named by -Dstub.events, READ_CALENDAR granted; once the weather has been fetched it prints
 * the texts on the screen and writes the screen to target/dashboard.png.
 */
package ru.meldario.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import ru.meldario.dashboard.stubs.CalendarStub;
import ru.meldario.dashboard.stubs.WeatherStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp")
public class Start {
    @Test
    public void start() throws Exception {
        try (WeatherStub weather = new WeatherStub(Paths.get(System.getProperty("stub.readings")))) {
            System.setProperty("dashboard.openmeteo", weather.baseUrl());
            Robolectric.setupContentProvider(CalendarStub.class, CalendarContract.AUTHORITY);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.settle(activity);

            View screen = activity.getWindow().getDecorView();
            for (String line : TestSupport.texts(screen)) System.out.println(line);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/dashboard.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to target/dashboard.png");
        }
    }
}
