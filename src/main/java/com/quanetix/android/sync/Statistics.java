package com.quanetix.android.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Media statistics kept on the device: how often each image, PDF or media file of a record was
 * viewed. Database statistics.db: media_stats(cat, ver, rec, type, name, count), one row a file.
 */
public class Statistics {

	public enum MediaType { image, pdf, audio, video }

	/** Counts one view of the named media file of record rec of category cat, version ver. */
	public void incrementMediaStat(Context context, int cat, int ver, int rec, String type, String name) {
		File file = context.getDatabasePath("statistics.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS media_stats (cat INTEGER, ver INTEGER, rec INTEGER, "
					+ "type TEXT, name TEXT, count INTEGER, PRIMARY KEY (cat, ver, rec, type, name))");
			Object[] key = { cat, ver, rec, type, name };
			db.execSQL("INSERT OR IGNORE INTO media_stats VALUES (?, ?, ?, ?, ?, 0)", key);
			db.execSQL("UPDATE media_stats SET count = count + 1 WHERE cat=? AND ver=? AND rec=? AND type=? AND name=?", key);
		} finally {
			db.close();
		}
	}
}
