package com.quanetix.android.record;

import android.content.Context;

/**
 * The items the user has viewed (database history.db, see SavableDB).
 */
public class HistoryDB extends SavableDB {

	private static HistoryDB instance;

	private HistoryDB(Context context) {
		super(context, "history.db");
	}

	/** The history of the running application (opened anew for a new application object). */
	public static synchronized HistoryDB getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new HistoryDB(context);
		return instance;
	}

	public void removeAll() {
		getWritableDatabase().delete(ITEMS, null, null);
	}
}
