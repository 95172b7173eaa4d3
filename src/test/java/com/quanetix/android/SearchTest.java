/*
 * Robolectric test of SearchActivity, which takes its search text from the search_data extra and
 * lists matching records from the installed fixture. The activity is stopped and restarted with a
 * replaced intent to check which text the restarted screen searches and shows in its box. When the
 * intent carries no text, a newly made fragment searches the text saved at stop.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetix.android.record.Record;
import com.quanetix.android.search.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static ListView results(SearchActivity sa) {
		// Runs the main looper until idle so that posted results reach the adapter before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return sa.findViewById(R.id.results_lv);
	}

	@Test
	public void searchFindsRecordsByAllWordsOpensOneAndKeepsItsStateOverStop() {
		ContentFixture.install(app).close();
		Intent i = new Intent(app, SearchActivity.class).putExtra(UBActivity.IntentExtraField.search_data.name(), "heart");
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, i).setup();
		ListView lv = results(c.get());
		assertEquals(2, lv.getAdapter().getCount()); // one by its title and text, one by its text

		// The intent is replaced before the restart, so the resume path reads the new text.
		c.get().setIntent(new Intent(app, SearchActivity.class).putExtra(UBActivity.IntentExtraField.search_data.name(), "HEART failure"));
		c.pause().stop().restart().resume();
		lv = results(c.get());
		// Matching ignores case and needs every word, so "HEART failure" leaves only Heart
		// failure.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Heart failure", lv.getAdapter().getItem(0));
		// the box shows the text listed, not the one it held at stop
		assertEquals("HEART failure", ((EditText) c.get().findViewById(R.id.search_et)).getText().toString());

		lv.performItemClick(null, 0, 0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), opened.getComponent().getClassName());
		Record r = opened.getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals(7, r.getCatCode());
		assertEquals(12, r.id);

		// without search text, the fragment made again at start searches the text saved at stop
		c.get().setIntent(new Intent(app, SearchActivity.class));
		SearchFragment before = (SearchFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.fl);
		c.pause().stop().restart().resume();
		lv = results(c.get());
		// assertNotSame shows that the fragment was replaced, not reused, after the restart.
		assertNotSame(before, c.get().getSupportFragmentManager().findFragmentById(R.id.fl));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Heart failure", lv.getAdapter().getItem(0));
	}
}
