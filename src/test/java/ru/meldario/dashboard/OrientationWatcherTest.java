package ru.meldario.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** OrientationWatcher's hold time and its dead band. */
@RunWith(RobolectricTestRunner.class)
public class OrientationWatcherTest {
    private final List<Boolean> changes = new ArrayList<>();
    private final OrientationWatcher watcher = new OrientationWatcher(RuntimeEnvironment.getApplication(), changes::add);

    private void feed(float y, int times) {
        for (int i = 0; i < times; i++) {
            watcher.onSensorChanged(TestSupport.tilt(y));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void flipsOnlyAfterTheStateHoldsAndNotInsideTheDeadBand() {
        feed(-9.8f, 4);
        assertEquals(Arrays.asList(), changes);
        feed(-9.8f, 1);
        assertEquals(Arrays.asList(true), changes);

        feed(0f, 20);
        assertEquals(Arrays.asList(true), changes);
        feed(9.8f, 8);
        assertEquals(Arrays.asList(true, false), changes);
    }
}
