package com.quanetix.android.savables;

/**
 * A screen that lists saved items, told when a screen part of it changed them.
 */
public interface DataChangedListener {

	void notifyFavoritesChanged();

	void notifyNotesChanged();
}
