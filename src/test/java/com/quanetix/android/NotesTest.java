package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Note store(int code, String title) {
		Note n = new Note();
		n.setCatcode(7);
		n.setCode(code);
		n.setTitle(title);
		NotesDB.getInstance(app).addNote(n);
		return n;
	}

	private static int columns(GridView gv) {
		gv.measure(1000, 1000);
		return gv.getNumColumns();
	}

	@Test
	public void notesOfARecordAreListedAndOneIsRemovedThroughTheDialog() {
		Note first = store(12, "Heart failure");
		store(12, "Heart failure");
		store(12, "Heart failure");
		store(13, "Anatomy");
		Intent i = new Intent(app, NotesActivity.class).putExtra(UBActivity.IntentExtraField.notes_list.name(), "")
				.putExtra(UBActivity.IntentExtraField.notes_record.name(), "12");
		NotesActivity na = Robolectric.buildActivity(NotesActivity.class, i).setup().get();
		GridView gv = na.findViewById(R.id.note_gv);
		ListAdapter adapter = gv.getAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals(3, columns(gv)); // three notes or more: three columns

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
}
