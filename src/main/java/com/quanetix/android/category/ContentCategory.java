package com.quanetix.android.category;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.Logr;

/**
 * An installed content category: its records and images, kept in one SQLite database per category,
 * the file SQLiteRec.getDBName() in UBActivity.getDataDir(). Schema of that database:
 * <pre>
 * records(id INTEGER PRIMARY KEY, title TEXT, html TEXT, type INTEGER)  -- type 1 a record, 2 an exam's intro
 * dt(name TEXT PRIMARY KEY, data BLOB)                                 -- the images, read by SQLStyleImage
 * </pre>
 * Record links in the HTML are the app's own URIs, quanetix://record?cat=CAT&amp;id=ID (see
 * NotifActivity); image links are img:CAT/TYPE/NAME (see BundleImage).
 */
public class ContentCategory {

	private static final String TAG = "UB_ContentCategory";

	private final SQLiteRec rec;

	public ContentCategory(SQLiteRec rec) {
		this.rec = rec;
	}

	public int getId() {
		return rec.getId();
	}

	public String getName() {
		return rec.getName();
	}

	public int getVersion() {
		return rec.getVersion();
	}

	/** Opens the category's database read-only; null when it cannot be opened. The caller closes it. */
	public SQLiteDatabase openDatabase(Context context) {
		String path = UBActivity.getDataDir(context) + rec.getDBName();
		try {
			return SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			Logr.e(TAG, "cannot open " + path + ": " + e);
			return null;
		}
	}
}
