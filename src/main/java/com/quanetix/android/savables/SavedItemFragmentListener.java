package com.quanetix.android.savables;

/**
 * The host of the saved-item lists: what the user does to a list as a whole.
 */
public interface SavedItemFragmentListener {

	/** The favorites search text changed. */
	void onSearched(String query);

	/** The user pulled the list to refresh it. */
	void onRefreshed();

	/** The filter button was tapped: the host shows the filter panel. */
	void onFilterClick();

	/**
	 * A filter was chosen in the panel: a NoteFilter, or a FavoritesFilterRecyclerAdapter.FilterType
	 * with the chosen tag (for FilterType.tag).
	 */
	void handleFilterSelection(Object selectedItem, String tag);
}
