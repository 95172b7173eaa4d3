package com.quanetix.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The terms searched for. Database search_history.db: terms(term TEXT PRIMARY KEY, last_used INTEGER),
 * last_used in milliseconds.
 */
public class SearchHistoryDB extends SQLiteOpenHelper {

	private static SearchHistoryDB instance;
	private final Context appContext;

	private SearchHistoryDB(Context context) {
		super(context.getApplicationContext(), "search_history.db", null, 1);
		appContext = context.getApplicationContext();
	}

	/** The database of the running application (opened anew for a new application object). */
	public static synchronized SearchHistoryDB getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new SearchHistoryDB(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE terms (term TEXT PRIMARY KEY, last_used INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Records a search for term (again: its time is renewed). */
	public void addSearchTerm(String term) {
		ContentValues cv = new ContentValues();
		cv.put("term", term);
		cv.put("last_used", System.currentTimeMillis());
		getWritableDatabase().insertWithOnConflict("terms", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
