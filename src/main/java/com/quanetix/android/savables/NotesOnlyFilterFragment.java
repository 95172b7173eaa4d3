/*
 * Shows the note filter panel as a single-choice list of titles from note_filter_titles. It checks
 * the row of the active NoteFilter passed through newInstance. A tap is handed to the host
 * activity's handleFilterSelection with a null tag. Row position and NoteFilter ordinal are used
 * as one, so the titles array must follow the enum's order.
 */
package com.quanetix.android.savables;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.notes.NoteFilter;

/**
 * The notes filter panel: one row per NoteFilter, the active one checked; a tap hands the choice
 * to the host (SavedItemFragmentListener.handleFilterSelection).
 */
public class NotesOnlyFilterFragment extends Fragment {

	private static final String ARG_FILTER = "noteFilter";

	public static NotesOnlyFilterFragment newInstance(NoteFilter activeFilter) {
		NotesOnlyFilterFragment f = new NotesOnlyFilterFragment();
		Bundle args = new Bundle();
		// Null is stored as all, so onCreateView's cast and its ordinal call always get a filter.
		args.putSerializable(ARG_FILTER, activeFilter == null ? NoteFilter.all : activeFilter);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.saved_items_filter_ll, container, false);
		ListView lv = new ListView(getContext());
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.note_filter_titles)));
		lv.setItemChecked(((NoteFilter) requireArguments().getSerializable(ARG_FILTER)).ordinal(), true);
		// The tapped position indexes NoteFilter.values(), so position 0 hands back the first
		// filter in the enum.
		lv.setOnItemClickListener((parent, view, position, id) ->
				((SavedItemFragmentListener) requireActivity()).handleFilterSelection(NoteFilter.values()[position], null));
		vg.addView(lv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return vg;
	}
}
