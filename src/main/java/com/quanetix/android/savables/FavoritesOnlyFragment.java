/*
 * Lists favorites from FavoritesDB, filtered by kind or tag and by title text, with the pinned
 * ones first. setSearchString and setFilterType store their value and call update(true), and load
 * reads those fields to build the list. load also refills pinnedItems, which bindRow reads to
 * label each pin button, so the labels follow the last load.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The favorites list: the pinned first, then the latest saved; narrowed by the filter (a kind, the
 * pinned, or a tag) and by the search text. Each row has pin, tag and remove buttons.
 */
public class FavoritesOnlyFragment extends SavedItemListFragment {

	/**
	 * Null until onCreate fills it from the stored sticky filter, unless setFilterType ran first;
	 * passes switches on it.
	 */
	private FavoritesFilterRecyclerAdapter.FilterType filterType;
	private String filterTag = "";
	private String searchString = "";
	/** The pinned of the entries last loaded. */
	private final HashSet<FavMedRecord> pinnedItems = new HashSet<>();

	public static FavoritesOnlyFragment newInstance() {
		return new FavoritesOnlyFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check keeps a filter that setFilterType set before onCreate ran.
		if (filterType == null)
			filterType = PropsLoader.getProperties(requireContext()).getFavoritesStickyFilter();
	}

	/** Shows the favorites whose title holds the text (any case); "" shows all. */
	public void setSearchString(String query) {
		searchString = query == null ? "" : query;
		update(true);
	}

	/** Shows the favorites of that filter; tag is the tag's name for FilterType.tag. Kept as the sticky filter but a tag. */
	public void setFilterType(FavoritesFilterRecyclerAdapter.FilterType type, String tag) {
		filterType = type;
		filterTag = tag == null ? "" : tag;
		// Tag filters are not stored, so the sticky filter stays the last non-tag choice.
		if (type != FavoritesFilterRecyclerAdapter.FilterType.tag) {
			PropsLoader props = PropsLoader.getProperties(requireContext());
			props.setProperty(PropsLoader.Property.favorites_sticky_filter, type.name());
			props.save(requireContext());
		}
		update(true);
	}

	@Override
	protected ArrayList<FavMedRecord> load(Context context) {
		FavoritesDB db = FavoritesDB.getInstance(context);
		ArrayList<FavMedRecord> pinned = new ArrayList<>(), others = new ArrayList<>();
		// The search text and each title are lower-cased the same way, so matching ignores case;
		// an empty query is contained in every title, so every item passes.
		String query = searchString.toLowerCase(Locale.ROOT);
		for (FavMedRecord fmr : db.getSavedItems()) {
			ArrayList<String> tags = db.getTagsForSavable(fmr.getSavable());
			boolean isPinned = tags.contains(FavoritesDB.PIN_TAG);
			// Items come latest first, and splitting them keeps that order within each group. For
			// example, saved A, then B, then C, with B pinned, arrive as C, B, A and are returned
			// as B, C, A.
			if (!passes(fmr, tags, isPinned) || !fmr.getTitle().toLowerCase(Locale.ROOT).contains(query))
				continue;
			(isPinned ? pinned : others).add(fmr);
		}
		// Replaced on every load so the pin labels match the rows just built.
		pinnedItems.clear();
		pinnedItems.addAll(pinned);
		pinned.addAll(others);
		return pinned;
	}

	private boolean passes(FavMedRecord fmr, ArrayList<String> tags, boolean isPinned) {
		switch (filterType) {
		case pinned:
			return isPinned;
		case content:
			return fmr.getRecord() != null;
		case citations:
			// Saved searches are Medline savables too, so they are excluded here to leave only
			// citations.
			return fmr.getMedlineSavable() != null && !(fmr.getMedlineSavable() instanceof SearchData);
		case searches:
			return fmr.getMedlineSavable() instanceof SearchData;
		case tag:
			return tags.contains(filterTag);
		// Reached for all, which keeps every item.
		default:
			return true;
		}
	}

	@Override
	protected void setUpBar(View root) {
		// The clear button is hidden; the filter button asks the host to show the filter panel.
		root.findViewById(R.id.clear_b).setVisibility(View.GONE);
		root.findViewById(R.id.filter_b).setOnClickListener(v -> ((SavedItemFragmentListener) getActivity()).onFilterClick());
		TextView search = root.findViewById(R.id.search_et);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Each edit hands the whole text to the host rather than filtering here.
			@Override
			public void afterTextChanged(Editable s) {
				((SavedItemFragmentListener) getActivity()).onSearched(s.toString());
			}
		});
	}

	@Override
	protected void bindRow(View row, final SavedItem item) {
		FavMedRecord fmr = (FavMedRecord) item;
		((TextView) row.findViewById(R.id.title_tv)).setText(fmr.getTitle());
		Button pin = row.findViewById(R.id.pin_b);
		// The label shows unpin for items found in the pinned set from the last load, and pin for
		// the rest.
		pin.setText(pinnedItems.contains(fmr) ? R.string.unpin_favorite : R.string.pin_favorite);
		pin.setOnClickListener(v -> host().onSavedItemPin(item));
		row.findViewById(R.id.tag_b).setOnClickListener(v -> host().onSavedItemTag(item));
		row.findViewById(R.id.delete_b).setOnClickListener(v -> host().onSavedItemDelete(item));
	}
}
