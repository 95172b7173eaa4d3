/*
 * Builds the tablet screen's saved-item area: a row of tabs over a ViewPager inside a
 * SwipeRefreshLayout, with the favorites, notes and recent lists as pages in SavedItemType's
 * ordinal order. The host activity forwards its list callbacks here. Each callback reaches the
 * fragment of the current or named type through the lists array, which instantiateItem fills. A
 * pull syncs the current favorites or notes with the server and then reloads that list. The chosen
 * filters are kept here so the filter panel opens with them.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.SavedItemActivity.SavedItemType;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

/**
 * The saved-item lists of the tablet screen: tabs over a pager of the favorites, notes and recent
 * lists (one SavedItemType each, in its order), pulled down to sync the list shown. The host
 * activity implements the lists' listeners and hands their calls on to this.
 */
public class SavedItemLists {

	private final UBActivity activity;
	private final View root;
	private final ViewPager pager;
	private final SwipeRefreshLayout swipe;
	/**
	 * Indexed by SavedItemType ordinal; an entry stays null until the pager instantiates that
	 * page, and update skips it until then.
	 */
	private final Fragment[] lists = new Fragment[SavedItemType.values().length];

	/**
	 * Starts as the stored sticky favorites filter. Like the tag and note filter below, it is
	 * handed to the filter panel on each onFilterClick.
	 */
	private FavoritesFilterRecyclerAdapter.FilterType activeFavsFilter;
	private String activeFavsTag = "";
	private NoteFilter activeNoteFilter = null;
	/**
	 * Set while a sync runs, so that a second pull does not start another one.
	 */
	private boolean isRefreshing = false;

	/** activity: the host, a SavedItemFragmentListener. The lists sync when pulled; syncOnOpen (false from the tablet screen) is not acted on. */
	public SavedItemLists(UBActivity activity, boolean syncOnOpen) {
		this.activity = activity;
		activeFavsFilter = PropsLoader.getProperties(activity).getFavoritesStickyFilter();
		root = activity.getLayoutInflater().inflate(R.layout.saved_item_lists_fl, null);
		pager = root.findViewById(R.id.saved_item_vp);
		// With this behavior only the shown page is resumed, so SavedItemListFragment.onResume
		// reloads a list whenever its tab becomes current.
		pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public Fragment getItem(int position) {
				switch (SavedItemType.values()[position]) {
				case favorites:
					return FavoritesOnlyFragment.newInstance();
				case notes:
					return NotesOnlyFragment.newInstance();
				default:
					return RecentsOnlyFragment.newInstance();
				}
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// super may return a fragment the fragment manager already holds, such as one
				// restored after a configuration change, so the array is filled here rather than
				// in getItem.
				return lists[position] = (Fragment) super.instantiateItem(container, position);
			}

			@Override
			public int getCount() {
				return lists.length;
			}
		});
		// Keeps every page other than the shown one alive (two pages with three types), so the
		// fragments in lists keep their views.
		pager.setOffscreenPageLimit(lists.length - 1);

		final LinearLayout tabs = root.findViewById(R.id.tabs_ll);
		// The array must hold at least one title per SavedItemType, in the same order.
		String[] titles = activity.getResources().getStringArray(R.array.menu_type_titles);
		for (int i = 0; i < lists.length; i++) {
			TextView tab = new TextView(activity);
			tab.setText(titles[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(Color.WHITE);
			final int page = i;
			tab.setOnClickListener(v -> pager.setCurrentItem(page));
			tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabs.getChildCount(); i++)
					tabs.getChildAt(i).setBackgroundColor(i == position ? Color.parseColor("#0277BD") : Color.TRANSPARENT);
			}
		});
		// onPageSelected is not called for the first page, so its tab is highlighted here.
		tabs.getChildAt(0).setBackgroundColor(Color.parseColor("#0277BD"));

		swipe = root.findViewById(R.id.lists_swipe_layout);
		swipe.setOnRefreshListener(() -> ((SavedItemFragmentListener) activity).onRefreshed());
		// The pull gesture starts only when the current list is scrolled to its top. When there is
		// no list view yet, the callback returns false and the pull is allowed.
		swipe.setOnChildScrollUpCallback((parent, child) -> {
			Fragment cur = lists[pager.getCurrentItem()];
			View list = cur == null || cur.getView() == null ? null : cur.getView().findViewById(R.id.saved_items_rv);
			return list != null && list.canScrollVertically(-1);
		});
	}

	private SavedItemType curType() {
		return SavedItemType.values()[pager.getCurrentItem()];
	}

	private void update(SavedItemType type, boolean scrollToTop) {
		if (lists[type.ordinal()] != null)
			((Updatable) lists[type.ordinal()]).update(scrollToTop);
	}

	public void setCurItem(SavedItemType type) {
		pager.setCurrentItem(type.ordinal(), false);
	}

	/** Puts the lists in the container (after they left their last one). */
	public void addViewPagerToContainer(FrameLayout container) {
		container.addView(root);
	}

	/** Back closes the filter panel when it is up; false when there is nothing to go back from. */
	public boolean goBack() {
		return SavedItemActivity.removeFilterFragment(activity, curType());
	}

	/** The filter panel's fragment class (its tag) for the list shown; null for recent. */
	public String getFilterFragmentClassName() {
		return SavedItemActivity.getFilterFragmentClassName(curType());
	}

	public void removeFilterFragment() {
		SavedItemActivity.removeFilterFragment(activity, curType());
	}

	public void longClickNotes(Activity activity, SavedItem note) {
		SavedItemActivity.savedItemLongClick(activity, note, lists[SavedItemType.notes.ordinal()]);
	}

	/** A favorite's option: 0 pins or unpins it (by isPinned), 1 edits its tags, 2 removes it. */
	public void doFavListItemOption(Activity activity, int which, FavMedRecord fmr, boolean isPinned) {
		FavoritesDB db = FavoritesDB.getInstance(activity);
		ArrayList<String> pin = new ArrayList<>();
		pin.add(FavoritesDB.PIN_TAG);
		// For which, 0 toggles the PIN_TAG tag and 2 deletes the record; any other value only
		// reloads the favorites.
		switch (which) {
		case 0:
			if (isPinned)
				db.removeRecFromSpecificTags(fmr.getSavable(), pin, true);
			else
				db.addTagsToDB(fmr.getSavable(), pin, true);
			break;
		case 1:
			// The list reloads when the dialog messages this handler, so the method returns here
			// instead of reloading at once.
			new TagDialogView(activity, fmr).show(activity, new Handler(m -> {
				notifyFavoritesChanged();
				return false;
			}));
			return;
		case 2:
			db.removeSavable(fmr.getSavable());
			break;
		}
		notifyFavoritesChanged();
	}

	public void notifyFavoritesChanged() {
		update(SavedItemType.favorites, false);
	}

	public void notifyNotesChanged() {
		update(SavedItemType.notes, false);
	}

	public void refreshRecents() {
		update(SavedItemType.recent, false);
	}

	public void onFilterClick() {
		SavedItemActivity.filterClick(activity, curType(), activeFavsFilter, activeFavsTag, activeNoteFilter,
				R.id.saved_item_lists_fl);
	}

	public void onSearched(String term) {
		((FavoritesOnlyFragment) lists[SavedItemType.favorites.ordinal()]).setSearchString(term);
	}

	/** The list was pulled: favorites or notes sync with the server, then reload; recent only stops. */
	public void onRefreshed() {
		// The type is taken now so that the reload at the end of the sync goes to the list that
		// was pulled, even if the user has changed tabs since.
		final SavedItemType type = curType();
		if (type == SavedItemType.recent || isRefreshing) {
			// setRefreshing(isRefreshing) stops the spinner for a pull on recent, and leaves it
			// running when a sync is already under way.
			swipe.setRefreshing(isRefreshing);
			return;
		}
		isRefreshing = true;
		// Bound to the looper of the calling thread. When the sync ends, it reloads the pulled
		// list scrolled to the top and clears the guard so the next pull can sync.
		Handler done = new Handler(m -> {
			update(type, true);
			swipe.setRefreshing(false);
			isRefreshing = false;
			return true;
		});
		if (type == SavedItemType.favorites)
			SyncFavorites.getSyncFavorites(activity).sync(true, done);
		else
			SyncNotes.getSyncNotes(activity).sync(true, done);
	}

	public void handleFilterSelection(Object selectedItem, String tag) {
		// A NoteFilter goes to the notes list and a FilterType, with its tag, goes to the
		// favorites list; any other object only closes the panel.
		if (selectedItem instanceof NoteFilter) {
			activeNoteFilter = (NoteFilter) selectedItem;
			((NotesOnlyFragment) lists[SavedItemType.notes.ordinal()]).setFilterType(activeNoteFilter);
		} else if (selectedItem instanceof FavoritesFilterRecyclerAdapter.FilterType) {
			activeFavsFilter = (FavoritesFilterRecyclerAdapter.FilterType) selectedItem;
			activeFavsTag = tag;
			((FavoritesOnlyFragment) lists[SavedItemType.favorites.ordinal()]).setFilterType(activeFavsFilter, tag);
		}
		removeFilterFragment();
	}
}
