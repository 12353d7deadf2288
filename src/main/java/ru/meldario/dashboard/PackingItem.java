/*
 * Holds one checklist row. id, label and custom are fixed, while checked is mutable and is
 * rewritten by PackingListModel.toggle from the persisted set.
 */
package ru.meldario.dashboard;

/** One row of the checklist shown to the user. */
public final class PackingItem {
    public final String id;
    public final String label;
    public final boolean custom;
    public boolean checked;

    public PackingItem(String id, String label, boolean custom, boolean checked) {
        this.id = id;
        this.label = label;
        this.custom = custom;
        this.checked = checked;
    }
}
