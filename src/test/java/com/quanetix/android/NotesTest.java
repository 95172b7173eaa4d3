/*
 * Exercises notes under Robolectric: listing and removing a record's notes in NotesActivity, and
 * creating, editing and deleting a note from a record page. store writes notes straight into
 * NotesDB. The second test installs the content fixture, opens record 12 through its custom URI,
 * and stands in for the page by feeding the WebView's clients the alert and link taps its scripts
 * would send.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every stored note gets category 7; code is the record id, so notes on 12 and 13 belong to
	 * different records.
	 */
	private Note store(int code, String title) {
		Note n = new Note();
		n.setCatcode(7);
		n.setCode(code);
		n.setTitle(title);
		NotesDB.getInstance(app).addNote(n);
		return n;
	}

	private static int columns(GridView gv) {
		// The column count is set during measuring; 1000 carries no mode bits, so it reads as an
		// unspecified spec of size 1000.
		gv.measure(1000, 1000);
		return gv.getNumColumns();
	}

	@Test
	public void notesOfARecordAreListedAndOneIsRemovedThroughTheDialog() {
		Note first = store(12, "Heart failure");
		store(12, "Heart failure");
		store(12, "Heart failure");
		store(13, "Anatomy");
		// The notes_record extra "12" limits the list to record 12, so three of the four stored
		// notes are shown.
		Intent i = new Intent(app, NotesActivity.class).putExtra(UBActivity.IntentExtraField.notes_list.name(), "")
				.putExtra(UBActivity.IntentExtraField.notes_record.name(), "12");
		NotesActivity na = Robolectric.buildActivity(NotesActivity.class, i).setup().get();
		GridView gv = na.findViewById(R.id.note_gv);
		ListAdapter adapter = gv.getAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals(3, columns(gv)); // three notes or more: three columns

		// A long click on the first note opens the removal dialog; its positive button deletes
		// that note.
		adapter.getView(0, null, gv).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Remove the note on \"Heart failure\"?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(NotesDB.getInstance(app).getNoteById(first.getDBID()));
		assertEquals(2, NotesDB.getInstance(app).getNotesListByCode(12).size());
		assertEquals(2, adapter.getCount());
		assertEquals(2, columns(gv)); // fewer than three: two columns
	}

	/** Taps the button labelled label in the note editor's dialog. */
	private static void tapNoteButton(String label) {
		// Finds views by their visible text, so the label must match the button's text; the first
		// match is tapped.
		ArrayList<View> found = new ArrayList<>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noteMadeOnAPhoneRecordIsStoredAndItsHighlightEditsAndRemovesIt() {
		// Only the installed category and its database file are needed, so the returned connection
		// is closed.
		ContentFixture.install(app).close();
		Intent open = NotifActivity.handleCustomUri("quanetix://record?cat=7&id=12", app, null, -1);
		RecordActivity ra = Robolectric.buildActivity(RecordActivity.class, open).setup().get();
		WebView rv = ContentFixture.recordView(ra);

		// a text selection offers the selection actions; Note asks the page for the selection
		ActionMode mode = rv.startActionMode(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
			public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
			public void onDestroyActionMode(ActionMode m) { }
		});
		for (int id : new int[] { R.id.action_copy, R.id.action_glimpse, R.id.action_fts, R.id.action_medlsearch })
			assertNotNull(mode.getMenu().findItem(id));
		mode.getMenu().performIdentifierAction(R.id.action_note, 0);
		// Note does not read the selection natively: it runs script that raises an alert prefixed
		// with ubnote:.
		assertTrue(shadowOf(rv).getLastLoadedUrl().startsWith("javascript: alert('ubnote:'"));
		// the page answers with the selection, the editor opens, Save stores the note on this record
		shadowOf(rv).getWebChromeClient().onJsAlert(rv, null, "ubnote:{\"start\":\"8\",\"length\":5,\"text\":\"heart\"}",
				new JsResult(r -> { }));
		tapNoteButton("Save");
		Note note = NotesDB.getInstance(app).getNotesListByCode(12).get(0);
		// The stored note is on category 7 with the record's title, starting at 8 for 5
		// characters.
		assertEquals("7 Heart failure 8 5", note.getCatcode() + " " + note.getTitle() + " " + note.getStartLocation() + " " + note.getLength());
		assertTrue(shadowOf(rv).getLastLoadedUrl().startsWith("javascript: androidHighlight(" + note.getDBID() + ", '8', 5"));

		// a tap on its highlight opens it in the editor: Save keeps the colour chosen, Delete removes it
		String link = "ubnote://?noteid=" + note.getDBID();
		// The ubnote link is consumed by the client instead of being loaded, and opens the editor
		// on that note.
		assertTrue(shadowOf(rv).getWebViewClient().shouldOverrideUrlLoading(rv, ContentFixture.tap(link)));
		tapNoteButton("Save");
		assertTrue(shadowOf(rv).getLastLoadedUrl().startsWith("javascript: androidChangeColor(" + note.getDBID()));
		shadowOf(rv).getWebViewClient().shouldOverrideUrlLoading(rv, ContentFixture.tap(link));
		tapNoteButton("Delete");
		assertNull(NotesDB.getInstance(app).getNoteById(note.getDBID()));
	}
}
