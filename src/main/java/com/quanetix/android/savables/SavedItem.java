package com.quanetix.android.savables;

/**
 * An entry of the saved-item lists: a favorite or recent item (FavMedRecord) or a note (Note).
 */
public interface SavedItem {
}
