package com.quanetix.android.savables;

/**
 * A screen that lists saved items, told when the page shown beside the lists changed them.
 */
public interface DataChangedListener {

	void notifyFavoritesChanged();

	void notifyNotesChanged();
}
