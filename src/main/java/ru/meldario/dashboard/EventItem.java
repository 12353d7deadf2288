/*
 * Mutable holder for one calendar occurrence: title, description, begin and end in epoch
 * milliseconds, and an all-day flag.
 */
package ru.meldario.dashboard;

public final class EventItem {
    public String title;
    public String description;
    public long begin;
    public long end;
    public boolean allDay;

    public EventItem(String title, String description, long begin, long end, boolean allDay) {
        this.title = title;
        this.description = description;
        this.begin = begin;
        this.end = end;
        this.allDay = allDay;
    }
}
