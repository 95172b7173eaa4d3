package com.quanetix.android.notes;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.view.FavsAndHistoryView;

import java.util.ArrayList;

/**
 * The cells of a notes grid: one a note, its title on the note's colour. A long press on a cell
 * asks whether to remove the note (NotesActivity's remove dialog, refreshing the panel the grid is
 * in). A change of the number of notes messages countChanged.
 */
public class NotesListAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<Note> notes;
	private final Handler countChanged;

	public NotesListAdapter(Activity activity, ArrayList<Note> notes, Handler countChanged) {
		this.activity = activity;
		this.notes = notes;
		this.countChanged = countChanged;
	}

	public void addNote(Note note) {
		notes.add(note);
		notifyDataSetChanged();
	}

	/** Drops the stored notes that were removed from NotesDB, then redraws. */
	@Override
	public void notifyDataSetChanged() {
		int count = notes.size();
		NotesDB db = NotesDB.getInstance(activity);
		for (int i = notes.size() - 1; i >= 0; i--)
			if (notes.get(i).getDBID() != -1 && db.getNoteById(notes.get(i).getDBID()) == null)
				notes.remove(i);
		super.notifyDataSetChanged();
		if (countChanged != null && count != notes.size())
			countChanged.sendEmptyMessage(0);
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return notes.get(position).getDBID();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
		final Note note = notes.get(position);
		tv.setText(note.getTitle());
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundColor(Color.parseColor(note.getColorInfo().getColorRGB()));
		tv.setGravity(Gravity.CENTER);
		tv.setMinHeight((int) (96 * activity.getResources().getDisplayMetrics().density));
		tv.setOnLongClickListener(v -> {
			FavsAndHistoryView panel = panelOf(parent);
			if (panel == null)
				return false;
			Message m = Message.obtain();
			m.obj = note;
			NotesActivity.getNotesPopupDialogHandler(activity, panel, countChanged).sendMessage(m);
			return true;
		});
		return tv;
	}

	private static FavsAndHistoryView panelOf(ViewParent v) {
		while (v != null && !(v instanceof FavsAndHistoryView))
			v = v.getParent();
		return (FavsAndHistoryView) v;
	}
}
