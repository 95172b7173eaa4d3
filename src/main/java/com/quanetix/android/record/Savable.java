package com.quanetix.android.record;

/**
 * What can be saved as a favorite or in the history: a record, a Medline citation or a saved
 * search. FavoritesDB and HistoryDB key an item by its type and id, and make it again from them.
 */
public interface Savable {

	/** The kind of item: record, citation or search. */
	String getSavableType();

	/** Identifies the item within its kind, enough to make it again. */
	String getSavableId();

	/** The title shown in the saved-item lists. */
	String getTitle();
}
