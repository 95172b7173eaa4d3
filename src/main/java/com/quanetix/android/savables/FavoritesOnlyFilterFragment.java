/*
 * Builds the favorites filter panel from the arguments set by newInstance. It reads every tag from
 * FavoritesDB and hands them, with the stored filter kind and tag, to a
 * FavoritesFilterRecyclerAdapter. It then adds that list to the inflated layout. The host activity
 * is cast to SavedItemFragmentListener, so it must implement that interface to receive the taps.
 */
package com.quanetix.android.savables;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;

/**
 * The favorites filter panel: the filter kinds, then the favorites' tags (the pin aside); a tap
 * hands the choice to the host (SavedItemFragmentListener.handleFilterSelection).
 */
public class FavoritesOnlyFilterFragment extends Fragment {

	private static final String ARG_TYPE = "filterType", ARG_TAG = "tag";

	/**
	 * Use this factory rather than the constructor, since onCreateView reads both arguments
	 * through requireArguments. A null activeFilter is stored as null, and the adapter then treats
	 * it as all.
	 */
	public static FavoritesOnlyFilterFragment newInstance(FavoritesFilterRecyclerAdapter.FilterType activeFilter, String tag) {
		FavoritesOnlyFilterFragment f = new FavoritesOnlyFilterFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_TYPE, activeFilter);
		args.putString(ARG_TAG, tag);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.saved_items_filter_ll, container, false);
		// Tags are read each time the view is created, so the panel lists the tags as they stand
		// when it opens.
		ArrayList<String> tags = FavoritesDB.getInstance(requireContext()).getAllTags();
		RecyclerView rv = new RecyclerView(requireContext());
		rv.setId(R.id.filter_rv);
		rv.setLayoutManager(new LinearLayoutManager(getContext()));
		rv.setAdapter(new FavoritesFilterRecyclerAdapter(tags,
				(FavoritesFilterRecyclerAdapter.FilterType) requireArguments().getSerializable(ARG_TYPE),
				requireArguments().getString(ARG_TAG), (SavedItemFragmentListener) requireActivity()));
		vg.addView(rv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return vg;
	}
}
