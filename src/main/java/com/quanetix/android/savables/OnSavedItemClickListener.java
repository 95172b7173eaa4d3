package com.quanetix.android.savables;

/**
 * The host of the saved-item lists: what the user does to an entry.
 */
public interface OnSavedItemClickListener {

	void onSavedItemClick(SavedItem savedItem);

	void onSavedItemLongClick(SavedItem savedItem);

	void onSavedItemPin(SavedItem savedItem);

	void onSavedItemTag(SavedItem savedItem);

	void onSavedItemDelete(SavedItem savedItem);
}
