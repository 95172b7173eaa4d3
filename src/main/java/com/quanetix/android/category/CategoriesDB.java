package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanetix.android.sync.SQLiteRec;

import java.util.ArrayList;

/**
 * The installed categories. Schema (database categories.db):
 * categories(id INTEGER PRIMARY KEY, name TEXT, kind TEXT, version INTEGER, db_name TEXT),
 * kind being content, medline or grasp and db_name the content database's file in the data dir.
 * The content download fills it; the home screen lists it.
 */
public class CategoriesDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "categories.db";
	private static final String TABLE = "categories";

	private static CategoriesDB instance;
	private final Context appContext;

	private CategoriesDB(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, 1);
		appContext = context.getApplicationContext();
	}

	/** The database of the running application (opened anew for a new application object). */
	public static synchronized CategoriesDB getCategoriesDB(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new CategoriesDB(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, name TEXT, kind TEXT, "
				+ "version INTEGER, db_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Adds the category, or replaces the one with its id. */
	public void putSQLiteRec(SQLiteRec rec) {
		ContentValues cv = new ContentValues();
		cv.put("id", rec.getId());
		cv.put("name", rec.getName());
		cv.put("kind", rec.getKind());
		cv.put("version", rec.getVersion());
		cv.put("db_name", rec.getDBName());
		getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The category with that id, null when it is not installed. */
	public SQLiteRec getSQLiteRec(int catId) {
		ArrayList<SQLiteRec> recs = query("id=?", new String[] { String.valueOf(catId) });
		return recs.isEmpty() ? null : recs.get(0);
	}

	/** Forgets all installed categories. */
	public void clear() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	/** The installed categories, by name. */
	public ArrayList<SQLiteRec> getCategories() {
		return query(null, null);
	}

	private ArrayList<SQLiteRec> query(String where, String[] args) {
		ArrayList<SQLiteRec> recs = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query(TABLE,
				new String[] { "id", "name", "kind", "version", "db_name" }, where, args, null, null, "name")) {
			while (c.moveToNext())
				recs.add(new SQLiteRec(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4)));
		}
		return recs;
	}
}
