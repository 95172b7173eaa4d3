package com.quanetix.android.model;

import android.content.Context;

import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.SavableDB;

/**
 * The records of a saved-item list (the favorites or the history): whether one is in it, adding
 * and removing one. A favorite's change is marked for the next sync, and a removed favorite
 * loses its tags.
 */
public class RecordDBListModel {

	private final SavableDB db;

	public RecordDBListModel(Context context, SavableDB db) {
		this.db = db;
	}

	public boolean containsRecord(Record record) {
		return db.containsSavable(record);
	}

	public void addRecord(Record record) {
		db.addSavable(record, db instanceof FavoritesDB);
	}

	public void remove(Record record) {
		db.removeSavable(record);
	}
}
