/*
 * Builds the checklist from configured default labels followed by the user's custom labels, and
 * marks each row from a persisted set of checked ids. Instances come only from build, which runs
 * fill after the constructor loads that set. toggle, addCustom and removeCustom write back through
 * Prefs and keep the rows' checked flags in step. subjectsForDay and extractSubjects separately
 * turn calendar event titles into cleaned subject names.
 */
package ru.meldario.dashboard;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Packing checklist = default items from DeviceConfig.DEFAULT_PACKING_ITEMS + custom items.
 * Check-state and the done flag are persisted per date key, so a new date starts with every
 * item unchecked.
 */
public final class PackingListModel {
    /**
     * An id is its prefix plus the label, so a default and a custom item with the same text keep
     * separate check states.
     */
    public static final String PREFIX_CUSTOM = "custom:";

    private static final String PREFIX_DEFAULT = "default:";

    private final Context context;
    private final Prefs prefs;
    public final int dayOffset;
    public final String dateKey;
    private final List<PackingItem> items = new ArrayList<>();
    private final LinkedHashSet<String> checked;

    private PackingListModel(Context context, int dayOffset) {
        this.context = context;
        this.prefs = new Prefs(context);
        this.dayOffset = dayOffset;
        this.dateKey = dateKeyForOffset(dayOffset);
        this.checked = prefs.packingChecked(dateKey);
    }

    public static PackingListModel build(Context context, int dayOffset) {
        PackingListModel model = new PackingListModel(context, dayOffset);
        model.fill();
        return model;
    }

    /**
     * Shifts today in TimeUtil.ZONE by dayOffset days and formats it as yyyy-MM-dd; an offset of 1
     * gives tomorrow's date.
     */
    public static String dateKeyForOffset(int dayOffset) {
        Calendar cal = Calendar.getInstance(TimeUtil.ZONE);
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeUtil.ZONE);
        return format.format(cal.getTime());
    }

    private void fill() {
        items.clear();
        // Null and blank defaults are skipped. A repeated default label yields two rows sharing
        // one id, and those rows toggle together.
        for (String raw : DeviceConfig.DEFAULT_PACKING_ITEMS) {
            if (raw == null) continue;
            String label = raw.trim();
            if (label.length() == 0) continue;
            add(PREFIX_DEFAULT + label, label);
        }
        for (String label : prefs.customPackingItems()) {
            String id = PREFIX_CUSTOM + label;
            items.add(new PackingItem(id, label, true, checked.contains(id)));
        }
    }

    private void add(String id, String label) {
        items.add(new PackingItem(id, label, false, checked.contains(id)));
    }

    /** Clean, de-duplicated subject names taken from the timetable titles of the given day. */
    public List<String> subjectsForDay(int dayOffset) {
        Calendar cal = Calendar.getInstance(TimeUtil.ZONE);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Start is today's midnight plus dayOffset fixed 24-hour spans, and the range passed to
        // loadRange is exactly 24 hours long.
        long start = cal.getTimeInMillis() + dayOffset * 24L * 60L * 60L * 1000L;
        return extractSubjects(CalendarRepository.loadRange(context, start, start + 24L * 60L * 60L * 1000L));
    }

    public static List<String> extractSubjects(List<EventItem> events) {
        // The set drops repeated subjects but keeps first-seen order. A null list gives an empty
        // result.
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        if (events != null) {
            for (EventItem event : events) {
                String subject = cleanSubject(event.title);
                if (subject.length() > 0) out.add(subject);
            }
        }
        return new ArrayList<String>(out);
    }

    static String cleanSubject(String title) {
        if (title == null) return "";
        // Parenthesised and bracketed parts become spaces. A word is then dropped if it is on the
        // fixed skip list (compared lowercased, without dots and commas) or if it is a number or
        // range such as 3-4. Kept words keep their original case. Example: 'Physics (room 12) 3-4'
        // becomes 'Physics'.
        String s = title.replaceAll("\\([^)]*\\)", " ").replaceAll("\\[[^\\]]*\\]", " ").trim();
        StringBuilder out = new StringBuilder();
        for (String raw : s.split("\\s+")) {
            String w = raw.toLowerCase(Locale.ROOT).replace(".", "").replace(",", "").trim();
            if (w.equals("лек") || w.equals("лб") || w.equals("пр") || w.equals("сем")
                    || w.equals("лаб") || w.equals("практика") || w.equals("зачет")
                    || w.equals("экзамен") || w.equals("кр")) continue;
            if (raw.matches("\\d+([-–/]\\d+)?")) continue;
            out.append(raw).append(' ');
        }
        String value = out.toString().trim();
        // Strips trailing commas, semicolons or colons left at the end after words are removed.
        return value.replaceAll("[,;:]+$", "").trim();
    }

    public List<PackingItem> items() {
        return items;
    }

    public boolean isChecked(String id) {
        return checked.contains(id);
    }

    public boolean toggle(String id) {
        // Saves the whole set, refreshes every row's flag and recomputes done. Checking the last
        // unchecked item therefore marks the date done, and unchecking any item clears it.
        if (checked.contains(id)) checked.remove(id); else checked.add(id);
        prefs.setPackingChecked(dateKey, checked);
        for (PackingItem it : items) it.checked = checked.contains(it.id);
        boolean done = allChecked();
        prefs.setPackingDone(dateKey, done);
        return done;
    }

    public boolean allChecked() {
        // An empty list never counts as complete.
        if (items.isEmpty()) return false;
        for (PackingItem it : items) {
            if (!checked.contains(it.id)) return false;
        }
        return true;
    }

    public boolean isDone() {
        return prefs.isPackingDone(dateKey);
    }

    public void markDone(boolean done) {
        prefs.setPackingDone(dateKey, done);
    }

    public boolean wasShown() {
        return prefs.isPackingShown(dateKey);
    }

    public void markShown() {
        prefs.setPackingShown(dateKey, true);
    }

    public void addCustom(String label) {
        if (label == null) return;
        String clean = label.trim();
        if (clean.length() == 0) return;
        // The label is stored trimmed, and fill then rebuilds the rows. Adding a label that is
        // already stored changes nothing.
        LinkedHashSet<String> custom = prefs.customPackingItems();
        custom.add(clean);
        prefs.setCustomPackingItems(custom);
        fill();
    }

    public void removeCustom(String label) {
        LinkedHashSet<String> custom = prefs.customPackingItems();
        custom.remove(label);
        prefs.setCustomPackingItems(custom);
        // Dropping and saving the label's check means that adding the same label again later
        // starts it unchecked.
        checked.remove(PREFIX_CUSTOM + label);
        prefs.setPackingChecked(dateKey, checked);
        items.clear();
        fill();
    }
}
