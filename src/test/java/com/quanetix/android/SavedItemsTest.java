/*
 * Robolectric tests for the saved-items screens for favorites, recent and notes. Items are written
 * straight into FavoritesDB, HistoryDB or NotesDB, and the screen is opened for one SavedItemType.
 * Its RecyclerView is then measured and laid out by hand so that rows exist to read and click.
 * Tablet tests use the xlarge-port qualifier to get SavedItemTabletActivity's two panes, where an
 * item opens beside the list and the list slides away. Tests that need the network start a
 * StandInServer on the temporary folder, stop it in finally, and poll with ContentFixture.waitFor
 * for background work.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.SavedItemActivity.SavedItemType;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordFrag;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.savables.FavoritesOnlyFilterFragment;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SavedItemsTest {

	/**
	 * A new folder for each test holds the server's files and the citations JSON; JUnit deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Record heart = new Record(7, 12, "Heart failure"), anatomy = new Record(7, 13, "Anatomy");

	/**
	 * Builds the screen through its full setup with the type extra, which selects the favorites,
	 * recent or notes list.
	 */
	private static <T extends UBActivity> T open(Class<T> screen, SavedItemType type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(SavedItemActivity.SAVED_ITEM_TYPE_ARG, type);
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** The list's rows, laid out. */
	private static RecyclerView list(UBActivity a) {
		// Pending main-thread work runs first, so adapter changes posted by a load are in place
		// before layout.
		ShadowLooper.idleMainLooper();
		RecyclerView rv = a.findViewById(R.id.saved_items_rv);
		// RecyclerView makes view holders only during layout; an exact 1000 by 2000 size gives the
		// rows that findViewHolderForAdapterPosition returns.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1000, 2000);
		return rv;
	}

	private static View row(RecyclerView rv, int i) {
		// Throws NullPointerException when position i has no laid-out holder, e.g. past the last
		// item.
		return rv.findViewHolderForAdapterPosition(i).itemView;
	}

	private static String title(RecyclerView rv, int i) {
		return ((TextView) row(rv, i).findViewById(R.id.title_tv)).getText().toString();
	}

	@Test
	public void aStoredFavoriteIsListedPinnedAndOpened() {
		ContentFixture.install(app).close();
		FavoritesDB db = FavoritesDB.getInstance(app);
		// Heart failure is added before Anatomy, so Anatomy, added last, is row 0.
		db.addSavable(heart, false);
		db.addSavable(anatomy, false);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// clickMenuItem takes the item id, which for the favorites entry is its MenuType ordinal.
		shadowOf(home).clickMenuItem(UBActivity.MenuType.favorites.ordinal());
		Intent menu = shadowOf(home).getNextStartedActivity();
		assertEquals(SavedItemActivity.class.getName(), menu.getComponent().getClassName());

		SavedItemActivity a = Robolectric.buildActivity(SavedItemActivity.class, menu).setup().get();
		RecyclerView rv = list(a);
		assertEquals(2, rv.getAdapter().getItemCount());
		assertEquals("Anatomy", title(rv, 0)); // the latest first
		// Row 1 is Heart failure; its pin button adds PIN_TAG to that favorite in the database.
		row(rv, 1).findViewById(R.id.pin_b).performClick();
		assertTrue(db.getTagsForSavable(heart).contains(FavoritesDB.PIN_TAG));
		// The list is laid out again so the re-sorted rows are bound before they are read.
		rv = list(a);
		assertEquals("Heart failure", title(rv, 0)); // the pinned first
		assertEquals("Unpin", ((Button) row(rv, 0).findViewById(R.id.pin_b)).getText().toString());

		row(rv, 0).performClick();
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), opened.getComponent().getClassName());
		// The Record parcelled in the intent carries the id of the clicked row.
		assertEquals(12, opened.<Record>getParcelableExtra(UBActivity.IntentExtraField.record.name()).id);
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void onATabletTheItemOpensOnTheRightAndTheListSlidesAway() {
		ContentFixture.install(app).close();
		FavoritesDB.getInstance(app).addSavable(heart, false);
		SavedItemTabletActivity t = open(SavedItemTabletActivity.class, SavedItemType.favorites);
		row(list(t), 0).performClick();
		// Runs the fragment transaction so that the right pane holds the RecordFrag.
		ShadowLooper.idleMainLooper();
		Fragment right = t.getSupportFragmentManager().findFragmentById(R.id.record_layout);
		assertTrue(right instanceof RecordFrag);
		assertEquals(12, right.requireArguments().<Record>getParcelable("record").id);
		assertTrue(HistoryDB.getInstance(app).containsSavable(heart)); // viewed: in the recent list
		// Advancing the main looper 400 ms lets the slide finish, so the final translation is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		View left = t.findViewById(R.id.favorites_fragment_container);
		int width = t.findViewById(R.id.saved_item_frag_fl).getWidth();
		assertTrue(width > 0);
		// The list container is shifted left by exactly the frame's width, off screen; 0.5f
		// absorbs float rounding.
		assertEquals(-width, left.getTranslationX(), 0.5f);

		// android.R.id.home is the Up button.
		t.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		assertEquals(0f, left.getTranslationX(), 0.5f); // up brings the list back
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void backOnTheTabletFromAnExamItsListShowsTheDatabase() {
		ContentFixture.install(app).execSQL("UPDATE records SET type = 2 WHERE id = 12"); // an exam
		FavoritesDB.getInstance(app).addSavable(heart, false);
		Intent i = new Intent(app, SavedItemTabletActivity.class).putExtra(SavedItemActivity.SAVED_ITEM_TYPE_ARG, SavedItemType.favorites);
		// The controller is kept so that the activity can be stopped and restarted later.
		ActivityController<SavedItemTabletActivity> c = Robolectric.buildActivity(SavedItemTabletActivity.class, i).setup();
		row(list(c.get()), 0).performClick();
		// An exam opens as its own activity rather than in the right pane.
		assertEquals(ExamActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// The favorite is removed while the screen is stopped, so the empty list after resume
		// proves that the list is reloaded from the database.
		c.pause().stop();
		FavoritesDB.getInstance(app).removeSavable(heart); // its Favorite button, tapped in the exam
		c.restart().resume();
		assertEquals(0, list(c.get()).getAdapter().getItemCount());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void onATabletAStarBesideTheListChangesTheFavoritesList() throws Exception {
		File citations = tmp.newFile("citations.json");
		// One citation whose PMID 101 matches the favorite saved below, so its star shows it as
		// saved.
		Files.write(citations.toPath(), "[{\"PMID\":\"101\",\"TITLE\":\"Lead in water\",\"YEAR\":2019}]".getBytes("UTF-8"));
		StandInServer server = ContentFixture.startServer(app, tmp.getRoot()).medline(citations);
		try {
			FavoritesDB.getInstance(app).addSavable(new Citation(101, "Lead in water"), false);
			// The search is saved last, so it is row 0 and the citation is row 1.
			FavoritesDB.getInstance(app).addSavable(new SearchData("term=lead"), false);
			SavedItemTabletActivity t = open(SavedItemTabletActivity.class, SavedItemType.favorites);
			row(list(t), 0).performClick(); // the saved search: its results beside the list
			ShadowLooper.idleMainLooper();
			ListView lv = t.findViewById(R.id.medl_results_lv);
			// Polls until the results arrive from the server; assertTrue makes a timeout fail the
			// test.
			assertTrue(ContentFixture.waitFor(() -> lv.getAdapter().getCount() == 1));
			// getView builds row 0; its star removes the already saved citation 101, so the
			// favorites list drops from 2 items to 1.
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.medl_item_fav_iv).performClick();
			assertEquals(1, list(t).getAdapter().getItemCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theFilterPanelIsAddedOnceRemovedOnBackAndItsChoiceFilters() {
		FavoritesDB.getInstance(app).addSavable(heart, false);
		FavoritesDB.getInstance(app).addSavable(new Citation(31415, "Aspirin trial"), false);
		SavedItemActivity a = open(SavedItemActivity.class, SavedItemType.favorites);
		FragmentManager fm = a.getSupportFragmentManager();
		// The second call must not add a second panel, hence one back-stack entry; each call is
		// idled so its commit runs.
		a.onFilterClick();
		ShadowLooper.idleMainLooper();
		a.onFilterClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, fm.getBackStackEntryCount());
		assertNotNull(fm.findFragmentByTag(FavoritesOnlyFilterFragment.class.getName()));
		// true means the back key was consumed by popping the panel.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ShadowLooper.idleMainLooper();
		assertNull(fm.findFragmentByTag(FavoritesOnlyFilterFragment.class.getName()));
		assertEquals(0, fm.getBackStackEntryCount());

		a.onFilterClick();
		ShadowLooper.idleMainLooper();
		RecyclerView choices = fm.findFragmentByTag(FavoritesOnlyFilterFragment.class.getName()).requireView().findViewById(R.id.filter_rv);
		// A measure spec of 0 is UNSPECIFIED, so the filter list sizes itself to its rows before
		// layout.
		choices.measure(0, 0);
		choices.layout(0, 0, 1000, 2000);
		// The filter rows follow FilterType order, so a choice's ordinal is its row.
		choices.findViewHolderForAdapterPosition(FilterType.citations.ordinal()).itemView.performClick();
		ShadowLooper.idleMainLooper();
		assertNull(fm.findFragmentByTag(FavoritesOnlyFilterFragment.class.getName()));
		RecyclerView rv = list(a);
		assertEquals(1, rv.getAdapter().getItemCount());
		assertEquals("Aspirin trial", title(rv, 0));
		// The chosen filter is also stored as the sticky favorites filter in the properties.
		assertEquals(FilterType.citations, PropsLoader.getProperties(app).getFavoritesStickyFilter());
	}

	@Test
	public void aPullMergesTheServersFavorites() throws Exception {
		StandInServer server = ContentFixture.startServer(app, tmp.getRoot());
		try {
			// The customer key K1 names the account whose favorites the server keeps; merge seeds
			// it with Anatomy, tagged pin.
			PropsLoader.getProperties(app).setProperty(PropsLoader.Property.customer_key, "K1");
			server.merge("syncfavorites", "K1", new JSONArray("[{\"type\":\"record\",\"id\":\""
					+ anatomy.getSavableId() + "\",\"title\":\"Anatomy\",\"tags\":[\"pin\"]}]"));
			FavoritesDB.getInstance(app).addSavable(heart, true);
			SavedItemActivity a = open(SavedItemActivity.class, SavedItemType.favorites);
			// SwipeRefreshLayout keeps its listener in the private field mListener; reflection
			// reads it so that onRefresh can be called as a pull would.
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(a.swipeLayout)).onRefresh();
			// The result is not checked here; the next line fails if refreshing never ended.
			ContentFixture.waitFor(() -> !a.isRefreshing);
			assertFalse(a.isRefreshing);
			RecyclerView rv = list(a);
			assertEquals(2, rv.getAdapter().getItemCount());
			assertEquals("Anatomy", title(rv, 0)); // the server's, pinned there
			// Merging an empty list returns the server's whole list, whose two items show that the
			// local Heart failure was uploaded.
			assertEquals(2, server.merge("syncfavorites", "K1", new JSONArray()).length()); // ours went up
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPullOnRecentLeavesNoSpinnerTurning() {
		HistoryDB.getInstance(app).addSavable(heart, false);
		SavedItemActivity a = open(SavedItemActivity.class, SavedItemType.recent);
		// A vertical drag at x 50 from y 10 to y 600, in four events like a real pull; afterwards
		// the spinner must not be left refreshing.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 },
				{ MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } })
			a.swipeLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		ShadowLooper.idleMainLooper();
		assertFalse(a.swipeLayout.isRefreshing());
	}

	@Test
	public void aNotesTapOpensItsRecordAtTheNote() {
		ContentFixture.install(app).close();
		Note note = new Note();
		note.setCatcode(7);
		note.setCode(12);
		note.setTitle("Failing heart");
		// The note is tied to category 7 and record 12, so a tap opens that record.
		note.setLocation("0", 7);
		NotesDB.getInstance(app).addNote(note);
		SavedItemActivity a = open(SavedItemActivity.class, SavedItemType.notes);
		row(list(a), 0).performClick();
		Intent opened = shadowOf(a).getNextStartedActivity();
		Record r = opened.getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals(12, r.id);
		// The anchor is "note-" followed by the note's database id, e.g. id 5 gives note-5.
		assertEquals("note-" + note.getDBID(), r.getAnchor());

		RecordActivity ra = Robolectric.buildActivity(RecordActivity.class, opened).setup().get();
		assertTrue(HistoryDB.getInstance(app).containsSavable(r)); // viewed: in the recent list
		String page = shadowOf(ContentFixture.recordView(ra)).getLastLoadDataWithBaseURL().data;
		// The page scrolls to the note by setting location.hash to that anchor.
		assertTrue(page.contains("location.hash = 'note-" + note.getDBID() + "'"));
	}

	@Test
	public void theClearHistoryDialogEmptiesRecent() {
		HistoryDB.getInstance(app).addSavable(heart, false);
		SavedItemActivity a = open(SavedItemActivity.class, SavedItemType.recent);
		assertEquals(1, list(a).getAdapter().getItemCount());
		// The clear button only opens a confirmation dialog; the list empties once its positive
		// button is clicked.
		a.findViewById(R.id.clear_b).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, list(a).getAdapter().getItemCount());
		assertFalse(HistoryDB.getInstance(app).containsSavable(heart));
	}
}
