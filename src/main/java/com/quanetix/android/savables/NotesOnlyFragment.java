/*
 * Lists every note from NotesDB, narrowed by NoteFilter. setFilterType stores the choice and calls
 * update(true), and load reads it. Each row shows the note's title and a colour swatch. The
 * search, clear, pin, tag and delete controls are hidden.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;

import java.util.ArrayList;

/**
 * The notes list, oldest first, each row in its note's colour; narrowed by the filter (notes
 * on records or on citations).
 */
public class NotesOnlyFragment extends SavedItemListFragment {

	private NoteFilter filter = NoteFilter.all;

	public static NotesOnlyFragment newInstance() {
		return new NotesOnlyFragment();
	}

	public void setFilterType(NoteFilter filter) {
		this.filter = filter;
		update(true);
	}

	@Override
	protected ArrayList<Note> load(Context context) {
		ArrayList<Note> notes = new ArrayList<>();
		for (Note note : NotesDB.getInstance(context).getAllNotes())
			if (filter == NoteFilter.all
					|| (filter == NoteFilter.medline) == (note.toFavMedRec(context).getMedlineSavable() != null))
				notes.add(note);
		return notes;
	}

	@Override
	protected void setUpBar(View root) {
		root.findViewById(R.id.search_et).setVisibility(View.GONE);
		root.findViewById(R.id.clear_b).setVisibility(View.GONE);
		root.findViewById(R.id.filter_b).setOnClickListener(v -> ((SavedItemFragmentListener) getActivity()).onFilterClick());
	}

	@Override
	protected void bindRow(View row, SavedItem item) {
		Note note = (Note) item;
		((TextView) row.findViewById(R.id.title_tv)).setText(note.getTitle());
		View color = row.findViewById(R.id.color_v);
		color.setVisibility(View.VISIBLE);
		// The note's RGB string is parsed by Color.parseColor.
		color.setBackgroundColor(Color.parseColor(note.getColorInfo().getColorRGB()));
		row.findViewById(R.id.pin_b).setVisibility(View.GONE);
		row.findViewById(R.id.tag_b).setVisibility(View.GONE);
		row.findViewById(R.id.delete_b).setVisibility(View.GONE);
	}
}
