package com.quanetix.android.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.utility.RecordWebChromeClient;
import com.quanetix.android.view.RecordView;

/**
 * A record (argument record) in a fragment: the tablet screens' right-hand side. Viewing it puts
 * it in the history; its Find item searches the page from a box in the action bar; a text
 * selection's actions (RecordActivity.actionModeStarted) work as on a citation's page, a new note
 * going on this record.
 */
public class RecordFrag extends Fragment {

	private Record record;
	private RecordView rv;
	private boolean showingFind = false;

	public static RecordFrag newInstance() {
		return new RecordFrag();
	}

	/** Shows record in a new RecordFrag in the activity's container; returns the fragment. */
	public static RecordFrag show(FragmentActivity activity, int containerId, Record record) {
		RecordFrag f = newInstance();
		Bundle args = new Bundle();
		args.putParcelable(UBActivity.IntentExtraField.record.name(), record);
		f.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().replace(containerId, f).commitNow();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		record = requireArguments().getParcelable(UBActivity.IntentExtraField.record.name());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rv = new RecordView(requireActivity());
		rv.setWebChromeClient(new RecordWebChromeClient(requireActivity(), null, null, notesHandler, null, ftsHandler,
				medlSearchHandler));
		rv.setNotesHandler(notesHandler);
		record = rv.showRecord(record);
		if (getActivity() instanceof RecordActivity)
			getActivity().setTitle(record.getTitle());
		HistoryDB.getInstance(requireContext()).addSavable(record, false);
		if (getActivity() instanceof SavedItemTabletActivity)
			((SavedItemTabletActivity) getActivity()).refreshRecents();
		return rv;
	}

	/**
	 * The note editor's answer, for a new note on this record or one tapped in its page: 1 saves
	 * it, 2 removes it; the page's highlights follow.
	 */
	private final Handler notesHandler = new Handler(msg -> {
		if (msg.what != 1 && msg.what != 2 || !(msg.obj instanceof Note))
			return true;
		Note note = (Note) msg.obj;
		NotesDB db = NotesDB.getInstance(requireContext());
		if (msg.what == 2) {
			db.removeNote(note);
			rv.loadUrl("javascript: androidUnHighlight(" + note.getDBID() + ")");
		} else if (note.getDBID() == -1) {
			note.setCatcode(record.getCatCode());
			note.setCode(record.id);
			note.setTitle(record.getTitle());
			db.addNote(note);
			rv.loadUrl("javascript: androidHighlight(" + note.getDBID() + ", '" + note.getStartLocation() + "', "
					+ note.getLength() + ", '" + note.getColorInfo().getColorRGB() + "')");
		} else {
			db.updateNote(note);
			rv.loadUrl("javascript: androidChangeColor(" + note.getDBID() + ", '" + note.getColorInfo().getColorRGB() + "')");
		}
		if (getActivity() instanceof DataChangedListener)
			((DataChangedListener) getActivity()).notifyNotesChanged();
		return true;
	});

	/** The selection searched in the content. */
	private final Handler ftsHandler = new Handler(msg -> {
		startActivity(new Intent(requireContext(), SearchActivity.class)
				.putExtra(UBActivity.IntentExtraField.search_data.name(), (String) msg.obj));
		return true;
	});

	/** The selection searched in Medline. */
	private final Handler medlSearchHandler = new Handler(msg -> {
		MedlSearchFrag.openMedlActivityWithSearchStr(requireActivity(), (String) msg.obj);
		return true;
	});

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, R.id.action_find, Menu.NONE, R.string.find);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.action_find)
			return super.onOptionsItemSelected(item);
		ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
		EditText find = new EditText(ab.getThemedContext());
		find.setHint(R.string.find);
		find.setSingleLine();
		find.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				rv.findAllAsync(s.toString());
			}
		});
		ab.setCustomView(find);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		find.requestFocus();
		showingFind = true;
		return true;
	}

	/** True while the Find box is in the action bar. */
	public boolean getShowingFind() {
		return showingFind;
	}

	/** Closes the Find box: the action bar shows its title again and the page no matches. */
	public void refreshActionBar() {
		ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
		ab.setDisplayShowCustomEnabled(false);
		ab.setCustomView(null);
		ab.setDisplayShowTitleEnabled(true);
		rv.clearMatches();
		showingFind = false;
	}

	public ActionMode actionModeStarted(UBActivity activity, ActionMode mode) {
		return RecordActivity.actionModeStarted(activity, mode, true);
	}

	/** A selection action: the page answers through its alert (RecordWebChromeClient). */
	public void onContextualMenuItemClicked(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_copy)
			rv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
		else if (id == R.id.action_glimpse)
			rv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
		else if (id == R.id.action_fts)
			rv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
		else if (id == R.id.action_medlsearch)
			rv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");
		else if (id == R.id.action_note)
			rv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
	}
}
