package ru.meldario.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The evening packing checklist, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PackingTest {
    private static final String TITLE = "Собрать на завтра";
    private final TimeZone zone = TimeUtil.ZONE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.offline();
    }

    @After
    public void tearDown() {
        TimeUtil.ZONE = zone;
        System.clearProperty("dashboard.openmeteo");
        System.clearProperty("dashboard.wttr");
    }

    private static View screen(ActivityController<MainActivity> controller) {
        return controller.get().getWindow().getDecorView();
    }

    private static void add(View screen, String label) {
        ((EditText) TestSupport.viewWithText(screen, "Что ещё взять")).setText(label);
        TestSupport.viewWithText(screen, "Добавить").performClick();
    }

    @Test
    public void packingAlarmShowsListThatClosesOnceAllIsPacked() {
        TimeUtil.ZONE = TestSupport.zoneAt(Calendar.FRIDAY, 10);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(TestSupport.texts(screen(controller)).contains(TITLE));

        new ScheduleReceiver().onReceive(app, new Intent().putExtra("mode", "packing"));
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        View screen = screen(controller);
        assertTrue(TestSupport.texts(screen).contains(TITLE));

        add(screen, "Пенал");
        add(screen, "Сменка");
        add(screen, "Зонт");
        TestSupport.viewWithText(screen, "☐ Зонт").performLongClick();
        assertFalse(TestSupport.texts(screen).contains("☐ Зонт"));
        TestSupport.viewWithText(screen, "☐ Пенал").performClick();
        assertTrue(TestSupport.texts(screen).contains("☑ Пенал"));
        TestSupport.viewWithText(screen, "☐ Сменка").performClick();

        assertEquals("Всё собрано!", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.texts(screen).contains(TITLE));
        assertTrue(PackingListModel.build(app, 1).isDone());
        TimeUtil.ZONE = new SimpleTimeZone(TimeUtil.ZONE.getRawOffset() + 24 * 60 * 60 * 1000, "next day");
        assertTrue(PackingListModel.build(app, 0).isDone());
    }

    @Test
    public void shownAtStartOnceAfterPackingHourAndNotOnSaturday() {
        TimeUtil.ZONE = TestSupport.zoneAt(Calendar.SATURDAY, DeviceConfig.PACKING_HOUR);
        ActivityController<MainActivity> saturday = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(TestSupport.texts(screen(saturday)).contains(TITLE));

        TimeUtil.ZONE = TestSupport.zoneAt(Calendar.FRIDAY, DeviceConfig.PACKING_HOUR - 1);
        assertFalse(TestSupport.texts(screen(Robolectric.buildActivity(MainActivity.class).setup())).contains(TITLE));

        TimeUtil.ZONE = TestSupport.zoneAt(Calendar.FRIDAY, DeviceConfig.PACKING_HOUR);
        View first = screen(Robolectric.buildActivity(MainActivity.class).setup());
        assertTrue(TestSupport.texts(first).contains(TITLE));
        TestSupport.viewWithText(first, "Закрыть").performClick();
        assertFalse(TestSupport.texts(first).contains(TITLE));
        assertFalse(TestSupport.texts(screen(Robolectric.buildActivity(MainActivity.class).setup())).contains(TITLE));
    }

    private static List<String> labels(PackingListModel model) {
        List<String> out = new ArrayList<>();
        for (PackingItem item : model.items()) out.add(item.label + (item.checked ? "+" : ""));
        return out;
    }

    @Test
    public void blankLabelsRemovalAndEmptyList() {
        PackingListModel model = PackingListModel.build(app, 1);
        assertFalse(model.allChecked());
        model.addCustom("   ");
        model.addCustom(" Пенал ");
        model.addCustom("Сменка");
        model.toggle(PackingListModel.PREFIX_CUSTOM + "Пенал");
        assertEquals(Arrays.asList("Пенал+", "Сменка"), labels(model));

        model.removeCustom("Пенал");
        assertEquals(Arrays.asList("Сменка"), labels(PackingListModel.build(app, 1)));
        model.addCustom("Пенал");
        assertEquals(Arrays.asList("Сменка", "Пенал"), labels(model));
    }

    @Test
    public void subjectsFromEventTitles() {
        assertEquals("Физика", PackingListModel.cleanSubject("Физика лек. 3-4"));
        assertEquals("Химия", PackingListModel.cleanSubject("Химия [лаб] (ауд. 5) 12"));
        assertEquals("Теория вероятностей", PackingListModel.cleanSubject("Пр. Теория вероятностей:"));
        List<EventItem> events = Arrays.asList(new EventItem("Физика лек", "", 0, 1, false),
                new EventItem("Химия", "", 0, 1, false), new EventItem("Сем. Физика", "", 0, 1, false),
                new EventItem("(ауд. 3)", "", 0, 1, false));
        assertEquals(Arrays.asList("Физика", "Химия"), PackingListModel.extractSubjects(events));
    }
}
