package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The notes. Database notes.db: notes(id INTEGER PRIMARY KEY AUTOINCREMENT, catcode INTEGER,
 * code INTEGER, title TEXT, type TEXT, color TEXT, start TEXT, length INTEGER).
 */
public class NotesDB extends SQLiteOpenHelper {

	private static final String TABLE = "notes";
	private static final String[] COLUMNS = { "id", "catcode", "code", "title", "type", "color", "start", "length" };

	private static NotesDB instance;
	private final Context appContext;

	public NotesDB(Context context) {
		super(context.getApplicationContext(), "notes.db", null, 1);
		appContext = context.getApplicationContext();
	}

	/** The database of the running application (opened anew for a new application object). */
	public static synchronized NotesDB getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new NotesDB(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, catcode INTEGER, "
				+ "code INTEGER, title TEXT, type TEXT, color TEXT, start TEXT, length INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The notes of a page (a record's id or a citation's PMID), oldest first. */
	public ArrayList<Note> getNotesListByCode(int code) {
		return query("code=?", String.valueOf(code));
	}

	/** The note with that id, null when there is none. */
	public Note getNoteById(int id) {
		ArrayList<Note> notes = query("id=?", String.valueOf(id));
		return notes.isEmpty() ? null : notes.get(0);
	}

	/** Stores a new note and gives it its id, which is returned. */
	public int addNote(Note note) {
		note.dbId = (int) getWritableDatabase().insert(TABLE, null, values(note));
		return note.dbId;
	}

	public void updateNote(Note note) {
		getWritableDatabase().update(TABLE, values(note), "id=?", new String[] { String.valueOf(note.dbId) });
	}

	public void removeNote(Note note) {
		getWritableDatabase().delete(TABLE, "id=?", new String[] { String.valueOf(note.dbId) });
	}

	/** The notes of a page for its script: [{id, start, length, color}], color being the RGB value. */
	public JSONArray getNotesByCode(Context context, int code) {
		JSONArray array = new JSONArray();
		try {
			for (Note note : getNotesListByCode(code))
				array.put(new JSONObject().put("id", note.dbId).put("start", note.startLocation)
						.put("length", note.length).put("color", note.getColorInfo().getColorRGB()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return array;
	}

	private static ContentValues values(Note note) {
		ContentValues cv = new ContentValues();
		cv.put("catcode", note.catcode);
		cv.put("code", note.code);
		cv.put("title", note.title);
		cv.put("type", note.type == null ? null : note.type.name());
		cv.put("color", note.color.name());
		cv.put("start", note.startLocation);
		cv.put("length", note.length);
		return cv;
	}

	private ArrayList<Note> query(String where, String arg) {
		ArrayList<Note> notes = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, new String[] { arg }, null, null, "id")) {
			while (c.moveToNext()) {
				Note n = new Note();
				n.dbId = c.getInt(0);
				n.catcode = c.getInt(1);
				n.code = c.getInt(2);
				n.title = c.getString(3);
				n.type = c.isNull(4) ? null : Note.Type.valueOf(c.getString(4));
				n.color = Note.ColorEnum.valueOf(c.getString(5));
				n.startLocation = c.getString(6);
				n.length = c.getInt(7);
				notes.add(n);
			}
		}
		return notes;
	}
}
