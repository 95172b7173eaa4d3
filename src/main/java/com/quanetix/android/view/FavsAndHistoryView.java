package com.quanetix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;

/**
 * The saved-items panel. Its notes show in a grid (note_gv) whose adapter is a NotesListAdapter;
 * the notes grid of NotesActivity (layout note_list_rl) is such a panel.
 */
public class FavsAndHistoryView extends RelativeLayout {

	public FavsAndHistoryView(Context context) {
		super(context);
	}

	public FavsAndHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Redraws the notes grid after a note was removed or changed. */
	public void refreshNotes() {
		GridView gv = findViewById(R.id.note_gv);
		if (gv != null && gv.getAdapter() instanceof BaseAdapter)
			((BaseAdapter) gv.getAdapter()).notifyDataSetChanged();
	}
}
