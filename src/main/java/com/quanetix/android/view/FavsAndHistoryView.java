package com.quanetix.android.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.Updatable;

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

	/**
	 * Fills the panel anew after its items changed: a saved-item list fragment's panel reloads
	 * the list, a notes grid redraws. done (null from its callers) is not used.
	 */
	public void initialize(UBActivity activity, Handler done, boolean scrollToTop) {
		Fragment list = null;
		try {
			list = FragmentManager.findFragment(this);
		} catch (IllegalStateException notInAFragment) {
		}
		if (list instanceof Updatable)
			((Updatable) list).update(scrollToTop);
		else
			refreshNotes();
	}
}
