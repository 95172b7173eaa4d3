package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The user's favorites (database favorites.db, see SavableDB) and their tags:
 * tags(type TEXT, sid TEXT, tag TEXT, PRIMARY KEY(type, sid, tag)), keyed like the favorites. A
 * pinned favorite carries the tag PIN_TAG.
 */
public class FavoritesDB extends SavableDB {

	public static final String PIN_TAG = "pin";
	private static final String TAGS = "tags";

	private static FavoritesDB instance;

	private FavoritesDB(Context context) {
		super(context, "favorites.db");
	}

	/** The favorites of the running application (opened anew for a new application object). */
	public static synchronized FavoritesDB getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new FavoritesDB(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		db.execSQL("CREATE TABLE " + TAGS + " (type TEXT, sid TEXT, tag TEXT, PRIMARY KEY(type, sid, tag))");
	}

	/** Removes the favorite and its tags. */
	@Override
	public void removeSavable(Savable savable) {
		super.removeSavable(savable);
		removeRecFromAllTags(savable);
	}

	public void removeRecord(FavMedRecord favMedRecord) {
		removeSavable(favMedRecord.getSavable());
	}

	public ArrayList<String> getTagsForSavable(Savable savable) {
		return queryTags("type=? AND sid=?", key(savable));
	}

	/** Every tag in use but the pin. */
	public ArrayList<String> getAllTags() {
		return queryTags("tag<>?", new String[] { PIN_TAG });
	}

	/** Whether the item has a tag of the user's own (the pin is not one). */
	public boolean hasUserTags(Savable savable) {
		return !queryTags("type=? AND sid=? AND tag<>?",
				new String[] { savable.getSavableType(), savable.getSavableId(), PIN_TAG }).isEmpty();
	}

	public void addTagsToDB(Savable savable, ArrayList<String> tags, boolean pending) {
		SQLiteDatabase db = getWritableDatabase();
		for (String tag : tags) {
			ContentValues cv = new ContentValues();
			cv.put("type", savable.getSavableType());
			cv.put("sid", savable.getSavableId());
			cv.put("tag", tag);
			db.insertWithOnConflict(TAGS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		markPending(savable, pending);
	}

	public void removeRecFromSpecificTags(Savable savable, ArrayList<String> tags, boolean pending) {
		SQLiteDatabase db = getWritableDatabase();
		for (String tag : tags)
			db.delete(TAGS, "type=? AND sid=? AND tag=?",
					new String[] { savable.getSavableType(), savable.getSavableId(), tag });
		markPending(savable, pending);
	}

	public void removeRecFromAllTags(Savable savable) {
		getWritableDatabase().delete(TAGS, "type=? AND sid=?", key(savable));
	}

	private void markPending(Savable savable, boolean pending) {
		if (!pending)
			return;
		ContentValues cv = new ContentValues();
		cv.put("pending", 1);
		getWritableDatabase().update(ITEMS, cv, "type=? AND sid=?", key(savable));
	}

	private ArrayList<String> queryTags(String where, String[] args) {
		ArrayList<String> tags = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query(true, TAGS, new String[] { "tag" }, where, args,
				null, null, "tag", null)) {
			while (c.moveToNext())
				tags.add(c.getString(0));
		}
		return tags;
	}
}
