package com.quanetix.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.util.Collections;
import java.util.Map;

/** Installs a content category (id 7, version 3) with the schema ContentCategory documents. */
public class ContentFixture {

	public static SQLiteDatabase install(Context context) {
		CategoriesDB.getCategoriesDB(context).putSQLiteRec(new SQLiteRec(7, "Cardiology", SQLiteRec.KIND_CONTENT, 3, "cat7.db"));
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(UBActivity.getDataDir(context) + "cat7.db", null);
		db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY, title TEXT, html TEXT, type INTEGER)");
		db.execSQL("CREATE TABLE dt (name TEXT PRIMARY KEY, data BLOB)");
		db.execSQL("INSERT INTO records VALUES (12, 'Heart failure', '<p>Failing heart <a href=\"img:7/1/heart.png\">image</a></p>', 1)");
		db.execSQL("INSERT INTO records VALUES (13, 'Anatomy', '<p>The heart has four chambers.</p>', 1)");
		return db;
	}

	/** A tap on a link, as the WebView hands it to its client. */
	public static WebResourceRequest tap(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
