package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.SearchData;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * What FavoritesDB and HistoryDB have in common: a table of saved items, each keyed by its
 * Savable type and id, with its title; the latest saved last. Table (in each database):
 * items(type TEXT, sid TEXT, title TEXT, pending INTEGER, PRIMARY KEY(type, sid)), pending being 1
 * when the user's change is still to be sent with the next sync.
 */
public abstract class SavableDB extends SQLiteOpenHelper {

	protected static final String ITEMS = "items";

	protected final Context appContext;

	protected SavableDB(Context context, String dbName) {
		super(context.getApplicationContext(), dbName, null, 1);
		appContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ITEMS + " (type TEXT, sid TEXT, title TEXT, pending INTEGER, "
				+ "PRIMARY KEY(type, sid))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Saves the item (again: it then counts as the latest); pending marks it for the next sync. */
	public void addSavable(Savable savable, boolean pending) {
		ContentValues cv = new ContentValues();
		cv.put("type", savable.getSavableType());
		cv.put("sid", savable.getSavableId());
		cv.put("title", savable.getTitle());
		cv.put("pending", pending ? 1 : 0);
		getWritableDatabase().insertWithOnConflict(ITEMS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeSavable(Savable savable) {
		getWritableDatabase().delete(ITEMS, "type=? AND sid=?", key(savable));
	}

	public boolean containsSavable(Savable savable) {
		try (Cursor c = getReadableDatabase().query(ITEMS, new String[] { "sid" }, "type=? AND sid=?",
				key(savable), null, null, null)) {
			return c.moveToFirst();
		}
	}

	/** The saved items, the latest first. */
	public ArrayList<FavMedRecord> getSavedItems() {
		ArrayList<FavMedRecord> items = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query(ITEMS, new String[] { "type", "sid", "title" }, null, null,
				null, null, "rowid DESC")) {
			while (c.moveToNext()) {
				FavMedRecord item = makeItem(c.getString(0), c.getString(1), c.getString(2));
				if (item != null)
					items.add(item);
			}
		}
		return items;
	}

	/** The item again from its type, id and title; null when they no longer make one. */
	private FavMedRecord makeItem(String type, String sid, String title) {
		if (Record.SAVABLE_TYPE.equals(type)) {
			// An IndexRecord, as the screens it opens (ExamActivity) take it.
			return new FavMedRecord(appContext, new IndexRecord(new RecordUrl(sid), title));
		} else if (Citation.SAVABLE_TYPE.equals(type)) {
			return new FavMedRecord(appContext, new Citation(sid, title));
		} else if (SearchData.SAVABLE_TYPE.equals(type)) {
			try {
				return new FavMedRecord(appContext, new SearchData(sid));
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}

	protected static String[] key(Savable savable) {
		return new String[] { savable.getSavableType(), savable.getSavableId() };
	}
}
