/*
 * Checks under Robolectric that the home screen lists an installed content category first, then
 * the built-in Medline entry, and hides its empty-list text.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void homeScreenListsInstalledCategories() {
		CategoriesDB.getCategoriesDB(RuntimeEnvironment.getApplication())
				.putSQLiteRec(new SQLiteRec(7, "Cardiology", SQLiteRec.KIND_CONTENT, 3, "cat7.db"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = activity.findViewById(R.id.categories_lv);
		// Two rows: the one category stored in the categories database and the Medline entry,
		// which needs no install.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Cardiology", lv.getAdapter().getItem(0));
		assertEquals(activity.getString(R.string.medline_title), lv.getAdapter().getItem(1)); // shipped on
		// With rows present, the empty text is GONE.
		assertEquals(View.GONE, activity.findViewById(R.id.empty_tv).getVisibility());
	}
}
