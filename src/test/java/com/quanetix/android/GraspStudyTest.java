package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView.BundleKey;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GraspStudyTest {

	@Rule
	public TemporaryFolder serverDir = new TemporaryFolder();
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the test that uses the server, so it stays null elsewhere and stopServer checks
	 * for that.
	 */
	private StandInServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** A grasp category's database (id 90) with deck 5 and a card for each question, its answer record 10+i of category 3. */
	private static void makeDeckDb(File f, int version, String... questions) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		// The installed copy gets version 1 and the served copy version 2, which gives the first
		// test an update to wait for.
		db.execSQL("PRAGMA application_id=90");
		db.setVersion(version);
		db.execSQL("CREATE TABLE category (name TEXT, kind TEXT)");
		db.execSQL("INSERT INTO category VALUES ('Flashcards', 'grasp')");
		db.execSQL("CREATE TABLE decks (id INTEGER PRIMARY KEY, name TEXT, is_public INTEGER, share_url TEXT, created_by_me INTEGER)");
		db.execSQL("INSERT INTO decks VALUES (5, 'Heart', 1, 'deck/5', 1)");
		db.execSQL("CREATE TABLE cards (id INTEGER PRIMARY KEY, deck_id INTEGER, question TEXT, answer_cat INTEGER, answer_rec INTEGER)");
		// Card ids run from 1; for example, questions "Q1" and "Q2" give cards 1 and 2 with answer
		// records 11 and 12 of category 3.
		for (int i = 1; i <= questions.length; i++)
			db.execSQL("INSERT INTO cards VALUES (?, 5, ?, 3, ?)", new Object[] { i, questions[i - 1], 10 + i });
		db.close();
	}

	/** Deck 5 installed with the given questions. */
	private void installDeck(String... questions) {
		// The file name matches the one the SQLiteRec registers, so the category points at this
		// database in the app's data directory.
		makeDeckDb(new File(UBActivity.getDataDir(ctx), "grasp90.db"), 1, questions);
		CategoriesDB.getCategoriesDB(ctx).putSQLiteRec(new SQLiteRec(90, "Flashcards", SQLiteRec.KIND_GRASP, 1, "grasp90.db"));
	}

	private GraspStudyActivity openDeck() {
		Intent intent = new Intent(ctx, GraspStudyActivity.class);
		// The category comes from record 90 in the categories database, so installDeck must run
		// before this.
		intent.putExtra(UBActivity.IntentExtraField.deck_id.name(), 5);
		intent.putExtra(UBActivity.IntentExtraField.category.name(),
				new GraspCategory(ctx, CategoriesDB.getCategoriesDB(ctx).getSQLiteRec(90)));
		GraspStudyActivity g = Robolectric.buildActivity(GraspStudyActivity.class, intent).setup().get();
		// Runs the posted work so the first card is on screen before the test reads it.
		idle();
		return g;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(GraspStudyActivity g, int id) {
		g.findViewById(id).performClick();
		// Idling after the click lets the handler work the click posts finish before the next
		// assertion.
		idle();
	}

	private static String question(GraspStudyActivity g) {
		return ((TextView) g.findViewById(R.id.question_tv)).getText().toString();
	}

	@Test
	public void deckFromTheHomeScreenIsUpdatedAndStudiedToItsEnd() throws Exception {
		installDeck("Q1");
		server = ContentFixture.startServer(ctx, serverDir.getRoot());
		makeDeckDb(new File(serverDir.getRoot(), "grasp90.db"), 2, "Q1", "Q2");
		// The server hands grasp90.db to requests carrying key ck1, which is stored next so the
		// update uses it.
		server.allow("ck1", "grasp90.db");
		SyncActivity.loadCustomerKeyIfNeeded(ctx, "ck1");
		// Without a bound UpdateService the download started from the home screen would not run.
		ContentFixture.bindUpdateService((Application) ctx);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The deck's category is the first row, and tapping it starts the update this line waits
		// for.
		shadowOf((ListView) main.findViewById(R.id.categories_lv)).performItemClick(0);
		ContentFixture.waitFor(() -> CategoriesDB.getCategoriesDB(ctx).getSQLiteRec(90).getVersion() >= 2);
		// Picks the first entry of the dialog the tap opened, which starts the study activity for
		// deck 5.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		GraspStudyActivity g = Robolectric.buildActivity(GraspStudyActivity.class, intent).setup().get();
		idle();

		// Trace: Q1 answered again moves behind Q2; the first answer already sets result code 1
		// with deck 5; knowing Q2 brings Q1 back, and knowing Q1 finishes the deck.
		assertEquals("Q1", question(g));
		click(g, R.id.show_answer_b);
		click(g, R.id.again_b);
		assertEquals("Q2", question(g));
		assertEquals(1, shadowOf(g).getResultCode());
		assertEquals(5, shadowOf(g).getResultIntent().getIntExtra(UBActivity.IntentExtraField.deck_id.name(), -1));
		click(g, R.id.show_answer_b);
		click(g, R.id.knew_b);
		assertEquals("Q1", question(g));
		click(g, R.id.show_answer_b);
		click(g, R.id.knew_b);
		// back from the finished deck's info
		g.onBackPressed();
		idle();
		assertTrue(g.isFinishing());
		// Leaving the finished deck turns the result into RESULT_OK with the finished flag.
		assertEquals(GraspStudyActivity.RESULT_OK, shadowOf(g).getResultCode());
		Intent result = shadowOf(g).getResultIntent();
		assertEquals(5, result.getIntExtra(UBActivity.IntentExtraField.deck_id.name(), -1));
		assertTrue(result.getBooleanExtra(GraspStudyActivity.EXTRA_FINISHED, false));
	}

	@Test
	public void onlyAPublicDeckIsSharedAndAPrivateOneSaysWhy() {
		installDeck("Q1");
		GraspStudyActivity g = openDeck();
		// Deck 6 is private and created by me, deck 7 private and subscribed; each gets its own
		// message and neither starts a share.
		g.onShareClick(new Deck(6, "Mine", false, "deck/6", true));
		assertEquals(g.getString(R.string.grasp_share_require_public_message_created_deck),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		g.onShareClick(new Deck(7, "Theirs", false, "deck/7", false));
		assertEquals(g.getString(R.string.grasp_share_require_public_message_subscribed_deck),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(g).getNextStartedActivity());

		// The info screen shares the shown deck 5, which makeDeckDb made public.
		g.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
		idle();
		click(g, R.id.share_b);
		Intent chooser = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertNotNull(chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String base = PropsLoader.getProperties(ctx).getBaseUrl(ctx);
		// The shared text ends with the base URL, then "grasp/", then the deck's share_url
		// "deck/5".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(base + "grasp/deck/5"));
	}

	@Test
	public void aFinishedDeckReopensToItsInfoWhereResetRestartsIt() {
		installDeck("Q1");
		GraspStudyActivity g = openDeck();
		RoboMenuItem info = new RoboMenuItem(R.id.action_info);
		// The info item toggles: the first selection replaces the card with the deck info, the
		// second brings the card back.
		g.onOptionsItemSelected(info);
		idle();
		assertNull(g.findViewById(R.id.question_tv));
		g.onOptionsItemSelected(info);
		idle();
		assertNull(g.findViewById(R.id.deck_progress_tv));
		click(g, R.id.show_answer_b);
		click(g, R.id.knew_b);
		// Knowing the only card finishes the deck, with one known card.
		assertEquals(1, GraspDatabaseHelper.getInstance(ctx).getKnownCount(5));

		// reopened, the finished deck shows its info
		g = openDeck();
		// A finished deck opens on its info, whose progress text starts with the finished label.
		assertTrue(((TextView) g.findViewById(R.id.deck_progress_tv)).getText().toString()
				.startsWith(g.getString(R.string.grasp_finished)));
		// Reset clears the known count and returns to the first card.
		click(g, R.id.reset_b);
		assertEquals(0, GraspDatabaseHelper.getInstance(ctx).getKnownCount(5));
		assertNull(g.findViewById(R.id.deck_progress_tv));
		assertEquals("Q1", question(g));
	}

	@Test
	public void answerLinksGoInTheNavigationOrder() throws Exception {
		installDeck("Q1");
		GraspStudyActivity g = openDeck();
		// Reads the activity's private handler by reflection so link messages can be sent to it
		// directly.
		Field f = GraspStudyActivity.class.getDeclaredField("navigationHandler");
		f.setAccessible(true);
		Handler nav = (Handler) f.get(g);
		Bundle data = new Bundle();
		data.putStringArray(BundleKey.IMAGE_LINK_INFO.name(), new String[] { "3", "1", "a.png" });
		data.putString(BundleKey.WEB_LINK.name(), "https://example.org/");
		data.putString(BundleKey.MAILTO.name(), "mailto:a@example.org");
		data.putString(BundleKey.PHONE.name(), "tel:123");
		// After each message the key just handled is removed, so the next one in priority is
		// tried: image, web link, mail, phone, and with none left the record in the message
		// itself.
		String[] expected = { ImageActivity.class.getName(), Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_DIAL,
				RecordActivity.class.getName() };
		BundleKey[] handled = { BundleKey.IMAGE_LINK_INFO, BundleKey.WEB_LINK, BundleKey.MAILTO, BundleKey.PHONE };
		Intent next = null;
		for (int i = 0; i < expected.length; i++) {
			// Record 11 of category 3 is the target of the last round, checked after the loop.
			Message msg = Message.obtain(nav, 0, new Record(3, 11, "A"));
			// Each message gets a copy, so removing keys between rounds leaves the bundle already
			// sent unchanged.
			msg.setData(new Bundle(data));
			msg.sendToTarget();
			idle();
			next = shadowOf(g).getNextStartedActivity();
			assertEquals(expected[i], next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
			if (i < handled.length)
				data.remove(handled[i].name());
		}
		assertEquals(11, ((Record) next.getParcelableExtra(UBActivity.IntentExtraField.record.name())).id);

		// taps in the answer: audio plays in a dialog, video opens VideoActivity, a record link its record
		click(g, R.id.show_answer_b);
		// The answer's WebView is the first child of answer_fl once the answer is shown.
		WebView rv = (WebView) ((ViewGroup) g.findViewById(R.id.answer_fl)).getChildAt(0);
		WebViewClient client = shadowOf(rv).getWebViewClient();
		// An .mp3 link is handled in place and shows a dialog; an .mp4 starts VideoActivity with
		// the URL; a quanetix record link opens that record.
		assertTrue(client.shouldOverrideUrlLoading(rv, ContentFixture.tap("https://example.org/beat.mp3")));
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.shouldOverrideUrlLoading(rv, ContentFixture.tap("https://example.org/echo.mp4"));
		idle();
		next = shadowOf(g).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("https://example.org/echo.mp4", next.getStringExtra(UBActivity.IntentExtraField.url.name()));
		client.shouldOverrideUrlLoading(rv, ContentFixture.tap("quanetix://record?cat=3&id=12"));
		idle();
		next = shadowOf(g).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(12, ((Record) next.getParcelableExtra(UBActivity.IntentExtraField.record.name())).id);
	}

}
