/*
 * Robolectric tests that drive the record screens the way a user would. Content is installed
 * through ContentFixture before any screen is built, and each activity is built by hand from the
 * intent the previous screen started. Assertions read the HTML that a WebView was last given. The
 * tests cover opening a record from the home screen, and an image link whose stored bytes are
 * written to a file and counted in statistics.db. They also cover an image of over two million
 * bytes, the error page for bad links, and how image link strings are parsed.
 */
package com.quanetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.ListView;

import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.resource.ResourceBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * The Robolectric application; the activity starts read by nextStarted are recorded on it, and
	 * the databases live under it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Removes and returns the oldest recorded activity start, or null when none is queued, so each
	 * call consumes one start.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Returns only what was passed to loadDataWithBaseURL; a page loaded by plain URL is not seen
	 * here.
	 */
	private static String shownHtml(WebView wv) {
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void homeScreenOpensACategoryAndItsRecord() {
		// Only the installed database file matters here, so the returned handle is closed at once.
		ContentFixture.install(app).close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView categories = main.findViewById(R.id.categories_lv);
		// Position 0 is the first category; Robolectric only records the start, so the next screen
		// is built from that intent below.
		categories.performItemClick(null, 0, 0);

		Intent index = nextStarted();
		assertEquals(IndexAndRecActivity.class.getName(), index.getComponent().getClassName());
		IndexAndRecActivity iar = Robolectric.buildActivity(IndexAndRecActivity.class, index).setup().get();
		ListView records = iar.findViewById(R.id.index_lv);
		// Anatomy is listed before Heart failure, so the click on position 1 below opens Heart
		// failure.
		assertEquals("Anatomy", records.getAdapter().getItem(0));
		assertEquals("Heart failure", records.getAdapter().getItem(1));
		records.performItemClick(null, 1, 0);

		Intent rec = nextStarted();
		assertEquals(RecordActivity.class.getName(), rec.getComponent().getClassName());
		RecordActivity ra = Robolectric.buildActivity(RecordActivity.class, rec).setup().get();
		assertEquals("Heart failure", ra.getTitle().toString());
		assertTrue(shownHtml(ContentFixture.recordView(ra)).contains("Failing heart"));
		// Opening a record puts it in the history; the check uses the Record parcelled in the
		// starting intent.
		assertTrue(HistoryDB.getInstance(app).containsSavable(rec.getParcelableExtra(UBActivity.IntentExtraField.record.name())));

		// a web link of the record, here to the app's own server (base_url), opens in the in-app browser
		WebView rv = ContentFixture.recordView(ra);
		// The WebViewClient is called directly with the link, as the WebView would call it on a
		// tap.
		shadowOf(rv).getWebViewClient().shouldOverrideUrlLoading(rv, ContentFixture.tap("https://example.com/a"));
		assertEquals(WebActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Installs the content with an image named name in its dt table. */
	private void installWithImage(String name, byte[] data) {
		// install returns an open database, so the image row goes into the same file before it is
		// closed.
		SQLiteDatabase db = ContentFixture.install(app);
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("data", data);
		db.insert("dt", null, cv);
		db.close();
	}

	@Test
	public void imageLinkOfARecordShowsTheStoredImageAndCountsIt() throws Exception {
		// Only these bytes matter: they are compared with the file that the image screen points
		// to, so they need not form a whole image.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		installWithImage("heart.png", png);

		// A record link for category 7 and record 12 becomes the intent that opens RecordActivity;
		// no error builder is passed here.
		Intent open = NotifActivity.handleCustomUri("quanetix://record?cat=7&id=12", app, null, -1);
		RecordActivity ra = Robolectric.buildActivity(RecordActivity.class, open).setup().get();
		WebView rv = ContentFixture.recordView(ra);
		// In img:7/1/heart.png the parts are category 7, then 1, then the file name; true means
		// the client took the link itself and started the image screen.
		assertTrue(shadowOf(rv).getWebViewClient().shouldOverrideUrlLoading(rv, ContentFixture.tap("img:7/1/heart.png")));

		Intent img = nextStarted();
		assertEquals(ImageActivity.class.getName(), img.getComponent().getClassName());
		ImageActivity ia = Robolectric.buildActivity(ImageActivity.class, img).setup().get();
		String html = shownHtml(ia.findViewById(R.id.wv));
		String src = html.replaceAll(".*src=\"file://([^\"]*)\".*", "$1");
		assertArrayEquals(png, Files.readAllBytes(new File(src).toPath()));

		// Flag 0 is SQLiteDatabase.OPEN_READWRITE; try-with-resources closes the cursor, then the
		// database.
		try (SQLiteDatabase stats = SQLiteDatabase.openDatabase(app.getDatabasePath("statistics.db").getPath(), null, 0);
				Cursor c = stats.rawQuery("SELECT cat, ver, rec, type, name, count FROM media_stats", null)) {
			assertTrue(c.moveToFirst());
			// Joining all six columns gives a single failure message; the name is stored without
			// its .png extension and the count is 1 after one view.
			assertEquals("7 3 12 image heart 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " "
					+ c.getString(3) + " " + c.getString(4) + " " + c.getInt(5));
		}
	}

	@Test
	public void imageLargerThanOneChunkIsReadWhole() throws Exception {
		// One byte past two million, filled by a Random with a fixed seed so every run gets the
		// same data.
		byte[] big = new byte[2_000_001];
		new Random(5).nextBytes(big);
		installWithImage("big.png", big);

		// The bundle is called directly with the three parts that processImageUrl returns for
		// img:7/1/big.png.
		ContentImage img = ResourceBundle.getResourceBundle(app, 1).createImage(app, "7", "1", "big.png", new StringBuilder());
		assertArrayEquals(big, Files.readAllBytes(new File(img.getFullFileName(app).substring("file://".length())).toPath()));
	}

	@Test
	public void malformedOrMissingImageShowsTheErrorPage() {
		ContentFixture.install(app).close();
		// Three bad links: a category that is not a number, a file missing from dt, and a category
		// other than the installed 7.
		for (String[] link : new String[][] { { "x", "1", "a.png" }, { "7", "1", "none.png" }, { "9", "1", "a.png" } }) {
			Intent i = new Intent(app, ImageActivity.class).putExtra(UBActivity.IntentExtraField.image_link_info.name(), link);
			ImageActivity ia = Robolectric.buildActivity(ImageActivity.class, i).setup().get();
			// The error page is recognised by its base URL img:notfound.
			assertEquals("img:notfound", shadowOf((WebView) ia.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().baseUrl);
			assertTrue(shownHtml(ia.findViewById(R.id.wv)).contains("cannot be shown"));
		}
		// Since no image was shown, no statistics database may be created.
		assertFalse(app.getDatabasePath("statistics.db").exists());

		StringBuilder err = new StringBuilder();
		// A record id that is not a number gives a null intent and writes the error into the
		// builder.
		assertNull(NotifActivity.handleCustomUri("quanetix://record?cat=7&id=x", app, err, -1));
		assertTrue(err.toString().startsWith("Malformed record link"));
		err.setLength(0);
		// A link outside the app's scheme is not handled: it gives null and leaves the builder
		// empty.
		assertNull(NotifActivity.handleCustomUri("http://example.org/", app, err, -1));
		assertEquals("", err.toString());
	}

	@Test
	public void imageLinksParse() {
		// The path after category and version may contain slashes, and the cat: prefix is accepted
		// as well as img:.
		assertArrayEquals(new String[] { "7", "1", "heart.png" }, BundleImage.processImageUrl("img:7/1/heart.png"));
		assertArrayEquals(new String[] { "7", "2", "a/b.jpg" }, BundleImage.processImageUrl("cat:7/2/a/b.jpg"));
		// Only two segments, or an empty middle segment, give null.
		assertNull(BundleImage.processImageUrl("img:7/heart.png"));
		assertNull(BundleImage.processImageUrl("img:7//heart.png"));
		// An upper-case PNG extension passes, while .html is refused.
		assertTrue(BundleImage.isProperImageUrl("7/1/heart.PNG"));
		assertFalse(BundleImage.isProperImageUrl("7/1/heart.html"));
	}
}
