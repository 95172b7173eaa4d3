package com.quanetix.android.savables;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * The rows of the favorites filter panel: each FilterType but tag, then one row per tag of the
 * favorites. The active choice is checked; a tap hands the choice to the listener.
 */
public class FavoritesFilterRecyclerAdapter extends RecyclerView.Adapter<FavoritesFilterRecyclerAdapter.Holder> {

	/** What the favorites list shows: all, the pinned ones, records, citations, saved searches, or one tag's. */
	public enum FilterType {
		all, pinned, content, citations, searches, tag
	}

	private static final int FIXED_ROWS = FilterType.values().length - 1;

	private final ArrayList<String> tags;
	private final FilterType activeType;
	private final String activeTag;
	private final SavedItemFragmentListener listener;

	public FavoritesFilterRecyclerAdapter(ArrayList<String> tags, FilterType activeType, String activeTag,
			SavedItemFragmentListener listener) {
		this.tags = tags;
		this.activeType = activeType == null ? FilterType.all : activeType;
		this.activeTag = activeTag;
		this.listener = listener;
	}

	static class Holder extends RecyclerView.ViewHolder {
		final CheckedTextView tv;

		Holder(View v) {
			super(v);
			tv = (CheckedTextView) v;
		}
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(parent.getContext())
				.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		final FilterType type = position < FIXED_ROWS ? FilterType.values()[position] : FilterType.tag;
		final String tag = type == FilterType.tag ? tags.get(position - FIXED_ROWS) : "";
		if (type == FilterType.tag) {
			holder.tv.setText(tag);
			holder.tv.setChecked(activeType == FilterType.tag && tag.equals(activeTag));
		} else {
			holder.tv.setText(holder.tv.getResources().getStringArray(R.array.favorites_filter_titles)[position]);
			holder.tv.setChecked(activeType == type);
		}
		holder.tv.setOnClickListener(v -> listener.handleFilterSelection(type, tag));
	}

	@Override
	public int getItemCount() {
		return FIXED_ROWS + tags.size();
	}
}
