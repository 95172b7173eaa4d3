/*
 * Tests how content databases are downloaded from the server and installed. Each served file
 * carries its category id in the SQLite application_id and its version in user_version. One test
 * runs the whole path from SyncActivity and UpdateService to the category list in MainActivity.
 * The other calls SQLiteUpdatingDB directly and records the service messages to check that a newer
 * version replaces an older one. It also checks that a truncated download fails and leaves the
 * installed copy and no .part file behind.
 */
package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ListView;

import com.quanetix.android.ContentFixture;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {

	/**
	 * The server serves this folder, so a database made here is what the app downloads.
	 */
	@Rule
	public TemporaryFolder content = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = ContentFixture.startServer(app, content.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A content database as the server has it: its id and version in the SQLite header. */
	public static void makeContentDb(File f, int id, int version, String name) {
		// The old file is deleted first so that openOrCreateDatabase starts empty, not with the
		// tables of a previous version.
		f.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		db.execSQL("PRAGMA application_id=" + id);
		db.setVersion(version);
		db.execSQL("CREATE TABLE category(name TEXT, kind TEXT)");
		db.execSQL("INSERT INTO category VALUES(?, 'content')", new Object[] { name });
		db.close();
	}

	@Test
	public void downloadThroughSyncActivityListsTheCategory() throws Exception {
		makeContentDb(new File(content.getRoot(), "cat7.db"), 7, 1, "Cardiology");
		// The server hands cat7.db only to key K1, and the same key is loaded into the app below.
		server.allow("K1", "cat7.db");
		SyncActivity.loadCustomerKeyIfNeeded(app, "K1");
		ContentFixture.bindUpdateService(app);

		ActivityController<SyncActivity> sync = Robolectric.buildActivity(SyncActivity.class).setup();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The update service posts its notification while the download runs, so the test waits
		// until it appears.
		ContentFixture.waitFor(() -> shadowOf(nm).getNotification(UpdateService.NOTIFICATION_ID) != null);
		assertNotNull(shadowOf(nm).getNotification(UpdateService.NOTIFICATION_ID));
		// SyncActivity finishes and moves on to MainActivity once the update has started.
		assertTrue(sync.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(sync.get()).getNextStartedActivity().getComponent().getClassName());

		ListView lv = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.categories_lv);
		assertEquals("Cardiology", lv.getAdapter().getItem(0));
	}

	@Test
	public void newerVersionReplacesOlderAndFailedDownloadKeepsIt() throws Exception {
		File onServer = new File(content.getRoot(), "cat7.db");
		server.allow("K1", "cat7.db");
		UpdateService service = Robolectric.setupService(UpdateService.class);
		List<Integer> got = new ArrayList<>();
		UpdateStatus status = new UpdateStatus();
		// Each message is stored as what times 1000 plus arg1. For example, a progress message
		// with arg1 100 is stored as MSG_SET_PROGRESS times 1000 plus 100, and a fail message with
		// arg1 0 as MSG_FAIL times 1000.
		status.setClient(new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(m.what * 1000 + m.arg1))));
		SQLiteUpdatingDB updating = new SQLiteUpdatingDB(server.baseUrl(), UBActivity.getDataDir(app), "K1", "quanetix", service, status);

		makeContentDb(onServer, 7, 1, "Old");
		updating.syncSQLiteDBs();
		makeContentDb(onServer, 7, 2, "New");
		// The second sync sees version 2 on the server, above the installed 1, and replaces the
		// file.
		updating.syncSQLiteDBs();
		// The status messages reach the handler only when the main looper runs.
		ShadowLooper.idleMainLooper();
		SQLiteRec rec = CategoriesDB.getCategoriesDB(app).getSQLiteRec(7);
		assertEquals(2, rec.getVersion());
		assertEquals("New", rec.getName());
		assertTrue(got.contains(UpdateService.MSG_SET_PROGRESS * 1000 + 100));
		assertFalse(got.contains(UpdateService.MSG_FAIL * 1000));

		// version 3 arrives broken: only its header is whole
		makeContentDb(onServer, 7, 3, "Broken");
		try (RandomAccessFile f = new RandomAccessFile(onServer, "rw")) {
			// The SQLite header takes the first 100 bytes, so the version still reads as 3 but the
			// file has no usable pages.
			f.setLength(100);
		}
		got.clear();
		updating.syncSQLiteDBs();
		ShadowLooper.idleMainLooper();
		assertTrue(got.contains(UpdateService.MSG_FAIL * 1000));
		assertFalse(got.contains(UpdateService.MSG_SET_PROGRESS * 1000 + 100));
		// After the failure, the category record and the installed file both still report version
		// 2.
		assertEquals(2, CategoriesDB.getCategoriesDB(app).getSQLiteRec(7).getVersion());
		File installed = new File(UBActivity.getDataDir(app), "cat7.db");
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(installed.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(2, db.getVersion());
		}
		// The partial download must be removed and not left beside the installed file.
		assertFalse(new File(installed.getPath() + ".part").exists());
	}
}
