/*
 * Loads events through CalendarStub, a content provider registered under the calendar authority,
 * which reads event lines from a temporary file. The test runs CalendarRepository.loadToday once
 * without READ_CALENDAR, expecting nothing, and once with it. From sixteen lines it expects a
 * blank-title event and a line marked 1 in its first field to be absent, and only the first twelve
 * lessons to be kept.
 */
package ru.meldario.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.CalendarContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import ru.meldario.dashboard.stubs.CalendarStub;

/** CalendarRepository's filtering and cap. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRepositoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void skipsBlankTitlesCleansDescriptionsAndKeepsTwelve() throws Exception {
        // The second line carries 1 in its first field and is titled "Завтра", and it is expected
        // not to appear in today's list.
        StringBuilder lines = new StringBuilder("0 | 01:00-01:30 |   | blank title\n1 | 09:00-10:00 | Завтра |\n");
        // Fourteen lessons, hours 2 to 15. Only twelve are expected back, ending at "Урок 13".
        for (int hour = 2; hour <= 15; hour++) {
            lines.append("0 | ").append(String.format("%02d:00-%02d:30", hour, hour)).append(" | Урок ").append(hour)
                    .append(" | \\n строка\\nвторая \n");
        }
        File events = folder.newFile("events.txt");
        Files.write(events.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set before the provider is registered, so the stub knows which file to
        // read.
        System.setProperty(CalendarStub.FILE_PROPERTY, events.getPath());
        Robolectric.setupContentProvider(CalendarStub.class, CalendarContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(CalendarRepository.loadToday(app).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        List<EventItem> today = CalendarRepository.loadToday(app);
        assertEquals(12, today.size());
        assertEquals("Урок 2", today.get(0).title);
        assertEquals("Урок 13", today.get(11).title);
        // The file holds literal backslash-n sequences with padding. The expected description has
        // them turned into single spaces and trimmed.
        assertEquals("строка вторая", today.get(0).description);
    }
}
