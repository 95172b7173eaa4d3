package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.PropsLoader;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Installs a content category (id 7, version 3) with the schema ContentCategory documents; and
 * what the tests share: the stand-in server, the bound UpdateService, waiting, a tap, the record's view.
 */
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

	/** Starts the stand-in server on the content of dir and points base_url at it. */
	public static StandInServer startServer(Context context, File dir) throws IOException {
		StandInServer server = new StandInServer(dir);
		PropsLoader.getProperties(context).setProperty(PropsLoader.Property.base_url, server.baseUrl());
		return server;
	}

	/** A real UpdateService, given to whoever binds it (as SyncActivity does). */
	public static void bindUpdateService(Application app) {
		UpdateService service = Robolectric.setupService(UpdateService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class), service.onBind(null));
	}

	/** Runs the main looper until done holds, for at most about 10 s; whether it holds. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		return done.getAsBoolean();
	}

	/** The RecordView a RecordActivity shows: its content's view. */
	public static WebView recordView(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
