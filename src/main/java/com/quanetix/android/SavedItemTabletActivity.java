/*
 * Shows saved items on a tablet as two panes: a pager of saved-item lists on the left and a detail
 * fragment on the right. List clicks arrive through the listener callbacks and become a record,
 * Medline results or Medline citation fragment that replaces the one in the right pane; in tab
 * mode, type 2 records start ExamActivity instead. In portrait the left pane slides off-screen
 * when an item opens and slides back through the Up button, while landscape keeps both panes in
 * view. List actions, filtering and search are forwarded to the shared SavedItemLists, and
 * contextual action modes are routed to the right-hand fragment.
 */
package com.quanetix.android;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordFrag;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.savables.OnSavedItemClickListener;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.savables.SavedItemFragmentListener;
import com.quanetix.android.savables.SavedItemLists;

public class SavedItemTabletActivity extends UBActivity implements SavedItemFragmentListener, OnSavedItemClickListener, DataChangedListener {
	/**
	 * Selects which fragment setUpFragOnTheRight creates: record, Medline results or Medline
	 * citation.
	 */
	private enum CurFragType {rf, mrf, mcf};
	
	private SavedItemLists savedItemLists = null;
	private FrameLayout vpfl = null;
	/**
	 * True only after collapseLeftFrag has moved the left pane off-screen in portrait;
	 * initActivity resets it on every layout rebuild.
	 */
	private boolean vpflCollapsed = false;
	
	/**
	 * Set together with fragOnRightClassName in setUpFragOnTheRight; the name is also the fragment
	 * tag and is compared before fragOnTheRight is cast.
	 */
	private Fragment fragOnTheRight = null;
	private RelativeLayout recordLayoutRL = null;
	private FrameLayout recordLayoutFL = null;
	
	private String fragOnRightClassName = null;
	
	/**
	 * Holds the action mode the right fragment took over; while it is non-null, later modes are
	 * left to the default handling until onActionModeFinished clears it.
	 */
	private ActionMode curActionMode = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    ActionBar ab = getSupportActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
	    //remove shadow
	    ab.setElevation(0.0f);
	    
	    getSupportActionBar().setTitle(getResources().getString(R.string.app_title));			    
	    
		// getExtras() must be non-null here; a missing type falls back to favorites.
		SavedItemActivity.SavedItemType type = (SavedItemActivity.SavedItemType) getIntent().getExtras().get(SavedItemActivity.SAVED_ITEM_TYPE_ARG);
		if (type == null) type = SavedItemActivity.SavedItemType.favorites;
		savedItemLists = new SavedItemLists(this, false);
		savedItemLists.setCurItem(type);
	    // Inflated only once and kept across layout rebuilds, so the right pane's container view
	    // survives a rotation; initActivity moves it into each new layout.
	    recordLayoutRL = (RelativeLayout) getLayoutInflater().inflate(R.layout.record_layout_rl, null);		
		
	    initActivity();
	}
	
	/**
	 * Rebuilds the content view for the current orientation and reattaches the long-lived pager
	 * and record layout; it runs from onCreate and again on each configuration change.
	 */
	private void initActivity() {
		int orientation = getResources().getConfiguration().orientation;
        Log.i(SavedItemActivity.TAG, "initActivity orientation: " + orientation);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.saved_item_tab_land_rl);
		else 
			setContentView(R.layout.saved_item_tab_rl);
			
	    // Emptying the old container detaches the pager before it is added to the container of the
	    // new layout.
	    if (vpfl != null) {
	    	vpfl.removeAllViews();
	    	vpfl = null;
	    }
	    vpfl = findViewById(R.id.saved_item_frag_fl); 
	    savedItemLists.addViewPagerToContainer(vpfl);
		getSupportActionBar().setHomeAsUpIndicator(null);
		vpflCollapsed = false;
		// The shadow view exists only in some layouts; touching it collapses the left pane, and
		// returning false leaves the touch to other handlers.
		FrameLayout flShadow = findViewById(R.id.favs_frag_right_shadow);
		if (flShadow != null) {
			flShadow.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					collapseLeftFrag();
					return false;
				}
			});
		}
	    
	    // recordLayoutRL must leave its old container first, because addView throws
	    // IllegalStateException for a view that still has a parent.
	    if (recordLayoutFL != null) {
	    	recordLayoutFL.removeAllViews();
	    	recordLayoutFL = null;
	    }
	    recordLayoutFL = findViewById(R.id.record_layout_fl);
	    recordLayoutFL.addView(recordLayoutRL);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initActivity();	
	}
		
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // SavedItemLists gets first chance to step back within its own navigation; the default
	    // back handling runs only when it returns false.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (savedItemLists.goBack())
            	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.home_button).setVisible(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
		// Up is resolved in order: close an open filter fragment, else refresh a RecordFrag that
		// is showing its find bar, else expand a collapsed left pane, else go home.
		if (itemId == android.R.id.home) { 
			
			if (getSupportFragmentManager().findFragmentByTag(savedItemLists.getFilterFragmentClassName()) != null) {
				savedItemLists.removeFilterFragment();
			} else {
				if (fragOnRightClassName != null && fragOnRightClassName.equals(RecordFrag.class.getName()) && ((RecordFrag) fragOnTheRight).getShowingFind()) {
					((RecordFrag) fragOnTheRight).refreshActionBar();
				} else if (getVPFLIsCollapsed()) {
					expandLeftFrag();
				} else {
					goHome(this);
					
				}
			}
		} else if (itemId == R.id.home_button) {
			goHome(this);
	        
	    }
	    // Reached in every case, including after the Up button was handled above.
	    return super.onOptionsItemSelected(item);
	}	
		
	/**
	 * Portrait only: shifts the left container left by its full width, for example by -600 for a
	 * 600-pixel pane.
	 */
	private void collapseLeftFrag() {
		if (!UBActivity.isLandscape(this) && !vpflCollapsed) {
			animateLeftFrag(-vpfl.getWidth());
			vpflCollapsed = true;
		}
	}
	
	private void expandLeftFrag() {
		if (!UBActivity.isLandscape(this) && vpflCollapsed) {
			animateLeftFrag(0.0f);
			vpflCollapsed = false;
		}
	}
	
	/**
	 * Landscape always reports expanded, whatever the flag holds.
	 */
	private boolean getVPFLIsCollapsed() {
		return !UBActivity.isLandscape(this) && vpflCollapsed;
	}
	
	/**
	 * Animates translationX over 300 ms and, after the same delay, swaps the Up indicator: a
	 * negative target (pane hidden) shows the toggle drawable, while 0 restores the default arrow.
	 */
	private void animateLeftFrag(float target) {
		long duration = 300;
		ObjectAnimator collapseAnimator = ObjectAnimator.ofFloat(findViewById(R.id.favorites_fragment_container), "translationX", target);
		collapseAnimator.setDuration(duration);
        collapseAnimator.start();
        
        final float targetVal = target;
        Handler handler = new Handler(new android.os.Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				ActionBar ab = getSupportActionBar();
		    	if (targetVal < 0.0f) {
		    		ab.setHomeAsUpIndicator(R.drawable.action_bar_toggle);
		    	} else {
		    		ab.setHomeAsUpIndicator(null);
		    	}
				return false;
			}
        });
        handler.sendEmptyMessageDelayed(0, duration);
	}
	
	@Override
	public void onSavedItemClick(SavedItem savedItem) {
		//collapse fragment
		collapseLeftFrag();
		
		// A note is opened as a FavMedRecord whose anchor is "note-" plus the note's database id,
		// for example "note-42".
		if (savedItem instanceof Note) {
			Note note = (Note) savedItem;
			savedItem = note.toFavMedRec(this);
			((FavMedRecord) savedItem).setAnchor("note-" + note.getDBID());
		}
			
		if (savedItem instanceof FavMedRecord) {
			FavMedRecord  favMrec = (FavMedRecord) savedItem;
			// A SearchData savable opens a results fragment, and any other Medline savable opens a
			// citation fragment in citation view; both carry the savedItemTabletAct flag.
			if (favMrec.getMedlineSavable() != null) {
				MedlineDBSavable mdb = favMrec.getMedlineSavable();
				if (mdb instanceof SearchData) {
					Bundle newArgs = new Bundle();
					newArgs.putParcelable("medlCat", new MedlineCategory(this));
					newArgs.putParcelable("searchData", mdb);
					newArgs.putBoolean("savedItemTabletAct", true);
					
					String feedUrl = ForuProfile.getInstance(this).getSavedSearchFeedUrl(this,(SearchData) mdb);
					// feedUrl is added only when the profile returns one for this search.
					if (feedUrl != null) newArgs.putString("feedUrl", feedUrl);
					setUpFragOnTheRight(CurFragType.mrf, newArgs);
				} else {
					Bundle args = new Bundle();
					args.putParcelable("medlCat", new MedlineCategory(this));
					args.putParcelable("citation", mdb);
					args.putInt("uiModeOrd", MedlCitationFrag.UIMode.citation_view.ordinal());
					args.putBoolean("savedItemTabletAct", true);
					setUpFragOnTheRight(CurFragType.mcf, args);
				}
			} else if (favMrec.getRecord() != null) {
				Record record = favMrec.getRecord();
				if (record != null) {
					// exam records open in their own activity
					if (getTabMode() && record.getType(this) == 2) {
						Intent i = new Intent();
						i.setClass(this, ExamActivity.class);
						i.putExtra(IntentExtraField.record.name(), favMrec.getRecord());
						startActivityForResult(i, 0);					
					} else {
						Bundle newArgs = new Bundle();
						newArgs.putParcelable("record", record);
						setUpFragOnTheRight(CurFragType.rf, newArgs);
					}
				}
			}
		}
	}
	
	@Override
	public void onSavedItemLongClick(SavedItem savedItem) {
		// Notes use SavedItemLists' own long-click handling; any other item is treated as a
		// FavMedRecord and offered a three-entry menu whose positions 0 (pin or unpin), 1 (tag)
		// and 2 (remove) match the option codes used by onSavedItemPin, onSavedItemTag and
		// onSavedItemDelete.
		if (savedItem instanceof Note) {
			savedItemLists.longClickNotes(this, savedItem);
		} else {
			final FavMedRecord fmr = (FavMedRecord) savedItem;
			if (fmr != null && fmr.getSavable() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SavedItemTabletActivity.this);
				// Pinned state is read once when the menu opens; it chooses the first label and is
				// passed unchanged to the chosen option.
				final boolean isPinned = FavoritesDB.getInstance(SavedItemTabletActivity.this).getTagsForSavable(fmr.getSavable()).contains(FavoritesDB.PIN_TAG);
				
				String[] popupItems = new String[] {isPinned ? getString(R.string.unpin_favorite):getString(R.string.pin_favorite), getString(R.string.tag_favorite), getString(R.string.remove_favorite)};
				builder.setItems(popupItems, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				    	   savedItemLists.doFavListItemOption(SavedItemTabletActivity.this, which, fmr, isPinned);			    	   
				       }
				   });
				builder.create().show();
			}
		}
	}
	
	@Override
	public void onSavedItemPin(SavedItem savedItem) {
		if (!(savedItem instanceof Note)) {
			FavMedRecord fmr = (FavMedRecord) savedItem;
			if (fmr != null && fmr.getSavable() != null) {
				boolean isPinned = FavoritesDB.getInstance(this).getTagsForSavable(fmr.getSavable()).contains(FavoritesDB.PIN_TAG);
				// Option 0 toggles the pin and needs the current pinned state read just above.
				savedItemLists.doFavListItemOption(this, 0, fmr, isPinned);
			}
		}		
	}

	@Override
	public void onSavedItemTag(SavedItem savedItem) {
		if (!(savedItem instanceof Note)) {
			FavMedRecord fmr = (FavMedRecord) savedItem;
			if (fmr != null && fmr.getSavable() != null) {
				// Option 1 is the tag entry of the long-click menu.
				savedItemLists.doFavListItemOption(this, 1, fmr, false);
			}
		}	
	}
	
	@Override
	public void onSavedItemDelete(SavedItem savedItem) {
		if (!(savedItem instanceof Note)) {
			FavMedRecord fmr = (FavMedRecord) savedItem;
			if (fmr != null && fmr.getSavable() != null) {
				// Option 2 is the remove entry of the long-click menu.
				savedItemLists.doFavListItemOption(this, 2, fmr, false);
			}
		}	
	}
	
	@Override
	public void notifyFavoritesChanged() {
		savedItemLists.notifyFavoritesChanged();
	}

	@Override
	public void notifyNotesChanged() {
		savedItemLists.notifyNotesChanged(); 
	}
	
	/**
	 * A new fragment is built on every call and replaces whatever is in R.id.record_layout, tagged
	 * with its class name so findFragmentByTag-style lookups and the name checks in this class
	 * agree.
	 */
	private void setUpFragOnTheRight(CurFragType type, Bundle newArgs) {	
		switch (type) {
		case rf:
			fragOnTheRight = RecordFrag.newInstance();
			fragOnRightClassName = RecordFrag.class.getName();
			break;
		case mrf:
			fragOnTheRight = new MedlResultsFrag();
			fragOnRightClassName = MedlResultsFrag.class.getName();
			break;
		case mcf:
			fragOnTheRight = new MedlCitationFrag();
			fragOnRightClassName = MedlCitationFrag.class.getName();		
			break;
		}
		
		if (fragOnTheRight != null) {
			fragOnTheRight.setArguments(newArgs);
			getSupportFragmentManager().beginTransaction().replace(R.id.record_layout, fragOnTheRight, fragOnRightClassName).commit();
		}
	}	
	
	/**
	 * Only the first action mode is taken over: RecordFrag supplies its own handling, and a
	 * citation fragment uses RecordActivity's handling, after which the content rect is
	 * invalidated.
	 */
	@Override
	public void onActionModeStarted(ActionMode mode) {
		//catch context menu and handle if we are a record fragment or a medl citation fragment
		if (curActionMode == null && fragOnRightClassName != null) {
			if (fragOnRightClassName.equals(RecordFrag.class.getName())) {
				curActionMode = ((RecordFrag) fragOnTheRight).actionModeStarted(this, mode);
			} else if (fragOnRightClassName.equals(MedlCitationFrag.class.getName())) {
				curActionMode = RecordActivity.actionModeStarted(this, mode, false);	
				if (curActionMode != null)
					curActionMode.invalidateContentRect();
			}
		}		
		
		super.onActionModeStarted(mode);
	}
	
	/**
	 * Forwards the item to whichever right-hand fragment is shown, then finishes the current
	 * action mode 50 ms later; curActionMode is checked when the delay ends, so a mode already
	 * finished by then is skipped.
	 */
	public void onContextualMenuItemClicked(MenuItem item) {
		//forward the selected item to the fragment on the right
		if (fragOnTheRight != null) {
			if (fragOnTheRight instanceof MedlCitationFrag)
				((MedlCitationFrag) fragOnTheRight).onContextualMenuItemClicked(item);
			else if (fragOnTheRight instanceof RecordFrag) 
				((RecordFrag) fragOnTheRight).onContextualMenuItemClicked(item);
		}
		//delay clearing action item that popped up
		android.os.Handler h = new android.os.Handler(new android.os.Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (curActionMode != null) {
					curActionMode.finish();
				}
				return false;
		}});
		h.sendEmptyMessageDelayed(0, 50);
	}
	
	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Clearing it lets the next onActionModeStarted be taken over again.
		curActionMode = null;
		super.onActionModeFinished(mode);
	}	
	
	/**
	 * This and the methods below forward straight to SavedItemLists.
	 */
	public void refreshRecents() {
		savedItemLists.refreshRecents();
	}
	
	@Override 
	public void onFilterClick() {
		savedItemLists.onFilterClick();
	}
	
	@Override
	public void onSearched(String term) {
		savedItemLists.onSearched(term);
	}
	
	@Override
	public void onRefreshed() {
		savedItemLists.onRefreshed();
	}
	
	@Override
	public void handleFilterSelection(Object selectedItem, String tag) {
		savedItemLists.handleFilterSelection(selectedItem, tag);
	}
	
}
