package com.quanetix.android.savables;

/**
 * A screen that lists saved items, told when the page shown beside the lists changed them.
 */
public interface DataChangedListener {

	void notifyFavoritesChanged();

	void notifyNotesChanged();

	/** Tells the host that its favorites changed, when it is such a screen. */
	static void favoritesChanged(android.app.Activity host) {
		if (host instanceof DataChangedListener)
			((DataChangedListener) host).notifyFavoritesChanged();
	}
}
