/*
 * Hosts one saved-item list (favorites, notes or recent history), chosen by an intent extra and
 * shown as a single fragment in one container. User actions on list rows come back through the
 * listener callbacks and end in FavoritesDB or NotesDB changes, after which the visible fragment
 * is told to update. A filter panel can be slid over the list. It is tracked by a fragment tag
 * equal to its class name, and the back key, the up button and a filter choice all close it. The
 * static helpers take the activity or fragment as arguments, so other screens can reuse the same
 * click, long-click, filter and confirmation-dialog logic.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.Savable;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.savables.FavoritesOnlyFilterFragment;
import com.quanetix.android.savables.FavoritesOnlyFragment;
import com.quanetix.android.savables.NotesOnlyFilterFragment;
import com.quanetix.android.savables.NotesOnlyFragment;
import com.quanetix.android.savables.OnSavedItemClickListener;
import com.quanetix.android.savables.RecentsOnlyFragment;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.savables.SavedItemFragmentListener;
import com.quanetix.android.savables.Updatable;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryFullView;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.ArrayList;

/**
 * Only the fragment field matching siType is set in onCreate, so the callbacks below assume the
 * list type they act on is the one being shown.
 */
public class SavedItemActivity extends UBActivity
    implements SavedItemFragmentListener, OnSavedItemClickListener {

  /**
   * Selects which list the activity shows and which filter panel, if any, goes with it. Only
   * favorites and notes have a filter panel.
   */
  public enum SavedItemType {
    favorites,
    notes,
    recent
  };

  /**
   * Intent extra key holding a SavedItemType. onCreate reads it back with Bundle.get and a cast.
   */
  public static final String SAVED_ITEM_TYPE_ARG = "SAVED_ITEM_TYPE_ARG";
  protected static final String TAG = "FAVS_NEW";
  /**
   * Set once in onCreate and never changed afterwards. Filtering, back handling, result handling
   * and refresh all branch on it.
   */
  protected SavedItemType siType;



  /**
   * Only created in favorites mode. It stays null for the other types.
   */
  protected FavoritesOnlyFragment favoritesOnlyFragment = null;
  /**
   * Last favorites filter chosen. It is seeded from the stored sticky filter and passed to a newly
   * built filter panel so the panel opens on the current choice.
   */
  protected FavoritesFilterRecyclerAdapter.FilterType activeFavsFilter = null;
  /**
   * Tag that goes with activeFavsFilter when a favorites filter is chosen. It is only assigned in
   * the favorites branch of onCreate and in handleFilterSelection.
   */
  protected String activeFavsTag;

  protected NotesOnlyFragment notesOnlyFragment = null;
  /**
   * Last note filter chosen. It stays null until the user picks one, and it is handed to a new
   * notes filter panel.
   */
  protected NoteFilter activeNoteFilter = null;

  protected RecentsOnlyFragment recentsOnlyFragment = null;

  /**
   * Guards onRefresh against starting a second sync while one is in flight. The sync completion
   * callbacks clear it again.
   */
  protected boolean isRefreshing = false;

  /**
   * Reads the requested list type and adds the one fragment for it to
   * favorites_fragment_container. The container ID is also where filter panels are later stacked.
   */
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setElevation(0);
    getSupportActionBar().setTitle(getResources().getString(R.string.app_title));

    setContentView(R.layout.favorites_only_cl);

    EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(this,
        findViewById(R.id.favorites_fragment_container), true, false);

    Bundle bundle = getIntent().getExtras();


    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft;

    // A missing extra gives null here, which the next test treats as favorites.
    siType = (SavedItemType) bundle.get(SAVED_ITEM_TYPE_ARG);

    // Null is folded into favorites, so later switch statements on siType always see a real value.
    if (siType == null || siType == SavedItemType.favorites) {
      siType = SavedItemType.favorites;


      // On a fresh activity this field is always null, because fields start null. The fragment is
      // therefore added on each onCreate.
      if (favoritesOnlyFragment == null) {
        favoritesOnlyFragment = FavoritesOnlyFragment.newInstance();
        ft = fm.beginTransaction();
        ft.add(R.id.favorites_fragment_container, favoritesOnlyFragment);
        ft.commit();

        // Restores the favorites filter saved in properties, so the list and its filter panel
        // agree from the first display.
        activeFavsFilter = PropsLoader.getProperties(this).getFavoritesStickyFilter();


        activeFavsTag = "";
      }
    } else if (siType == SavedItemType.notes) {
      notesOnlyFragment = NotesOnlyFragment.newInstance();
      ft = fm.beginTransaction();
      ft.add(R.id.favorites_fragment_container, notesOnlyFragment);
      ft.commit();
    } else if (siType == SavedItemType.recent) {
      // Recents are local only: no pull-to-refresh.
      swipeLayout.setEnabled(false);
      recentsOnlyFragment = RecentsOnlyFragment.newInstance();
      ft = fm.beginTransaction();
      ft.add(R.id.favorites_fragment_container, recentsOnlyFragment);
      ft.commit();
    }
  }

  /**
   * Forwards search text to the favorites list only. The notes and recent lists do not receive it.
   */
  @Override
  public void onSearched(String query) {
    favoritesOnlyFragment.setSearchString(query);
  }

  /**
   * Opens the filter panel for the current list with the filter state this activity has
   * remembered.
   */
  public void onFilterClick() {
    filterClick(this, siType, activeFavsFilter, activeFavsTag, activeNoteFilter, R.id.favorites_fragment_container);
  }

  /**
   * Adds the filter panel for siType on top of the list, unless one with the same tag is already
   * present. The recent type has no case in the switch, so it leaves fragmentClass null and
   * nothing happens.
   */
  public static void filterClick(AppCompatActivity activity, SavedItemType siType,
                                 FavoritesFilterRecyclerAdapter.FilterType activeFavsFilter, String activeFavsTag,
                                 NoteFilter activeNoteFilter, int fragmentContainerViewID) {
    FragmentManager fm = activity.getSupportFragmentManager();
    Fragment filterFrag = null;

    String fragmentClass = null;

    switch (siType) {
      case favorites:
        filterFrag = fm.findFragmentByTag(FavoritesOnlyFilterFragment.class.getName());
        // An existing panel leaves fragmentClass null, so a second tap does not stack a duplicate
        // panel.
        if (filterFrag == null) {
          filterFrag = FavoritesOnlyFilterFragment.newInstance(activeFavsFilter, activeFavsTag);
          fragmentClass = FavoritesOnlyFilterFragment.class.getName();
        }
        break;
      case notes:
        filterFrag = fm.findFragmentByTag(NotesOnlyFilterFragment.class.getName());
        if (filterFrag == null) {
          filterFrag = NotesOnlyFilterFragment.newInstance(activeNoteFilter);
          fragmentClass = NotesOnlyFilterFragment.class.getName();
        }
        break;
    }

    // fragmentClass is only non-null when a new panel was built above. This makes it both the
    // "needs adding" flag and the tag.
    if (fragmentClass != null) {
      final String fragTag = fragmentClass;
      FragmentTransaction ft = fm.beginTransaction();

      // Animate on entering and on popping
      ft.setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast,
          R.anim.slideupinfast, R.anim.slidedownoutfast);

      // The tag must match getFilterFragmentClassName(siType), because removeFilterFragment and
      // the back and up handlers look the panel up by that name.
      ft.add(fragmentContainerViewID, filterFrag, fragTag);

      // The back-stack entry gets the same name, so removeFilterFragment can pop exactly this
      // entry by name.
      ft.addToBackStack(fragTag);

      ft.commit();
    }
  }

  /**
   * Called by a filter panel with the chosen filter. The runtime type of selectedItem decides
   * whether the notes list or the favorites list is re-filtered. The filter is stored first so a
   * reopened panel shows it, and then the panel is closed. Any other object type is ignored and
   * leaves the panel open.
   */
  public void handleFilterSelection(Object selectedItem, String tag) {
    if (selectedItem instanceof NoteFilter) {
      NoteFilter filter = (NoteFilter) selectedItem;
      activeNoteFilter = filter;
      notesOnlyFragment.setFilterType(filter);
      removeFilterFragment(this, siType);

    } else if (selectedItem instanceof FavoritesFilterRecyclerAdapter.FilterType) {
      FavoritesFilterRecyclerAdapter.FilterType filter = (FavoritesFilterRecyclerAdapter.FilterType) selectedItem;
      activeFavsFilter = filter;
      activeFavsTag = tag;
      favoritesOnlyFragment.setFilterType(filter, tag);

      removeFilterFragment(this, siType);
    }
  }

  /**
   * Static so the tablet's lists (SavedItemLists) close the same panel. Returns whether it was up.
   */
  public static boolean removeFilterFragment(AppCompatActivity activity, SavedItemType siType) {

    // Looks the panel up by its class-name tag, removes it with the slide-down animation, and pops
    // its named back-stack entry.
    FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction ft;

    String fragmentClass = getFilterFragmentClassName(siType);
    Fragment filterFrag = fm.findFragmentByTag(fragmentClass);
    // isAdded() skips a fragment that is found by tag but no longer attached. In that case false
    // is returned and nothing is committed.
    if (filterFrag != null && filterFrag.isAdded()) {
      ft = fm.beginTransaction();

      // Animate on entering and on popping
      ft.setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast,
          R.anim.slideupinfast, R.anim.slidedownoutfast);

      ft.remove(filterFrag);
      ft.commit();

      // POP_BACK_STACK_INCLUSIVE removes the entry named fragmentClass as well as anything pushed
      // after it, so no stale entry for the panel is left on the back stack.
      fm.popBackStack(fragmentClass, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      return true;
    }
    return false;
  }

  /**
   * Maps a list type to the tag its filter panel uses. For recent there is no case, so the result
   * is null, which callers treat as "no panel".
   */
  public static String getFilterFragmentClassName(SavedItemType siType) {
    String fragmentClass = null;
    switch (siType) {
      case favorites:
        fragmentClass = FavoritesOnlyFilterFragment.class.getName();
        break;
      case notes:
        fragmentClass = NotesOnlyFilterFragment.class.getName();
        break;
    }
    return fragmentClass;
  }

  public void onStart() {
    super.onStart();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Whatever the request or result code, the visible list is reloaded from storage after a
   * launched screen returns. A record opened from savedItemClick uses startActivityForResult and
   * ends up here.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    switch (siType) {
      case favorites:
        favoritesOnlyFragment.update(true);
        break;
      case notes:
        notesOnlyFragment.update(true);
        break;
      case recent:
        recentsOnlyFragment.update(true);
        break;
    }
  }

  /**
   * While a filter panel is attached, the back key only closes the panel and consumes the event.
   * Otherwise the key goes to the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      FragmentManager fm = getSupportFragmentManager();
      String filterFragClassName = getFilterFragmentClassName(siType);
      if (filterFragClassName != null) {
        Fragment frag = fm.findFragmentByTag(filterFragClassName);
        if (frag != null && frag.isAdded()) {
          removeFilterFragment(this, siType);
          return true;
        }
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * The up button closes an open filter panel if one is found by tag, and otherwise calls goHome.
   * In both cases the event still reaches super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    if (id == android.R.id.home) {

      // First, check to see if the filter fragment is up right now... meaning this click as
      // up button intended to close it.  If not, just close the SavedItemActivity as intended.
      FragmentManager fm = getSupportFragmentManager();
      String filterFragClassName = getFilterFragmentClassName(siType);
      Fragment f = fm.findFragmentByTag(filterFragClassName);
      // Unlike onKeyDown, this test does not check isAdded(). Any fragment found by the tag makes
      // up call removeFilterFragment instead of goHome.
      if (f != null) {
        removeFilterFragment(this, siType);
      } else {
        goHome(this);
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Ignores null items and opens the item directly, without a dialog handler.
   */
  public void onSavedItemClick(SavedItem savedItem) {
    if (savedItem == null) {
      return;
    }

    savedItemClick(this, savedItem, null);
  }

  //
  // will be looking for favorites and notes.
  //

  public static void savedItemClick(Activity activity, SavedItem savedItem, Handler favDialogHandler) {
    // Opens a saved item. With a non-null favDialogHandler, the item is sent to that handler as
    // Message.obj instead of being opened. A Note is first turned into a FavMedRecord, so notes
    // open through the same favorite paths.
    if (savedItem instanceof Note) {
      Note note = (Note)savedItem;
      FavMedRecord favMedRec = note.toFavMedRec(activity);
      // The anchor is built from the note's database ID. For example, ID 42 gives "note-42".
      favMedRec.setAnchor("note-" + note.getDBID());

      savedItem = favMedRec;
    }

    // Items that are neither Note nor FavMedRecord fall through and nothing is done.
    if (savedItem instanceof FavMedRecord) {
      FavMedRecord favMedRec = (FavMedRecord) savedItem;

      // A Medline savable takes priority. The record branch below is only reached when
      // getMedlineSavable() is null.
      if (favMedRec.getMedlineSavable() != null) {
        MedlineDBSavable mds = favMedRec.getMedlineSavable();

        // saved searches with a feed url open directly on that feed
        if (mds instanceof SearchData) {
          SearchData sd = (SearchData) mds;
          ForuProfile forum = ForuProfile.getInstance(activity);
          String feedUrl = forum.getSavedSearchFeedUrl(activity, sd);


          // Only a saved search that has a feed URL opens on the feed and returns early. Other
          // savables, and searches without a URL, take the plain openMedlineActivity path below.
          if (feedUrl != null) {
            // With a handler, the MedlineDBSavable itself is put in the message, not the
            // FavMedRecord.
            if (favDialogHandler != null) {
              Message m = new Message();
              m.obj = mds;

              favDialogHandler.sendMessage(m);

            } else {



              UBActivity.openMedlineActivity(activity,
                  new MedlineCategory(activity),
                  mds, false, false, null, null, feedUrl);
            }
            return;
          }
        }

        // The same handler-or-open choice as above, without a feed URL.
        if (favDialogHandler != null) {
          Message m = new Message();
          m.obj = mds;

          favDialogHandler.sendMessage(m);
        } else {
          UBActivity.openMedlineActivity(activity,
              new MedlineCategory(activity),
              mds);
        }

      } else if (favMedRec.getRecord() != null) {
        // go get the record, launch
        Record rec = favMedRec.getRecord();

        // For records, the whole FavMedRecord goes in the message, which getFavPopupDialogHandler
        // casts back to FavMedRecord.
        if (favDialogHandler != null) {
          Message m = new Message();
          m.obj = favMedRec;

          favDialogHandler.sendMessage(m);

        } else {
          Intent intent = new Intent();

          // record type 2 opens in the exam view
          if (getTabMode() == false) {
            // The record type picks the screen. A type of 2 opens ExamActivity, and any other type
            // opens RecordActivity here, or IndexAndRecActivity in tab mode.
            intent
                .setClass(
                    activity,
                    rec.getType(activity) == 2 ? ExamActivity.class
                        : RecordActivity.class);
          } else {
            intent
                .setClass(
                    activity,
                    rec.getType(activity) == 2 ? ExamActivity.class
                        : IndexAndRecActivity.class);
          }

          // The record travels under the extra named after IntentExtraField.record.
          intent.putExtra(UBActivity.IntentExtraField.record.name(), rec);

          // Request code 0. The result comes back to the caller's onActivityResult, which for this
          // activity reloads the list.
          activity.startActivityForResult(intent, 0);
        }
      }
    }

  }

  /**
   * Uses the favorites fragment if there is one, and otherwise the notes fragment. In recent mode
   * both are null, so a long click does nothing.
   */
  public void onSavedItemLongClick(SavedItem savedItem) {
    if (savedItem == null) {
      return;
    }

    Fragment parentFragment = favoritesOnlyFragment;
    if (parentFragment == null) {
      parentFragment = notesOnlyFragment;
    }
    if (parentFragment != null) {
      savedItemLongClick(this, savedItem, parentFragment);
    }

  }

  /**
   * Toggles the pin tag on a favorite and refreshes the list without a full reload. Notes are
   * ignored.
   */
  @Override
  public void onSavedItemPin(SavedItem savedItem) {
    if (savedItem instanceof Note) {
      // no can do
    } else {
      // A null item is not a Note, so it reaches this cast as null and returns at the following
      // check.
      FavMedRecord favMedRec = (FavMedRecord) savedItem;
      if (favMedRec == null || favMedRec.getSavable() == null) {
        return;
      }

      FavoritesDB favDb = FavoritesDB.getInstance(this);
      // Pinning is stored as membership in PIN_TAG among the savable's tags.
      boolean isPinned = favDb.getTagsForSavable(favMedRec.getSavable()).contains(FavoritesDB.PIN_TAG);
      Savable savable = favMedRec.getSavable();

      if (savable != null) {
        ArrayList<String> pinList = new ArrayList<String>();
        pinList.add(FavoritesDB.PIN_TAG);

        // The same one-item tag list is used either to remove or to add the pin, depending on the
        // current state.
        if (isPinned) {
          favDb.removeRecFromSpecificTags(savable, pinList, true);
        } else {
          favDb.addTagsToDB(savable, pinList, true);
        }
        favoritesOnlyFragment.update(false);
      }
    }
  }

  /**
   * Opens the tag editor for a favorite. The editor's handler refreshes the favorites list once
   * tagging is done.
   */
  @Override
  public void onSavedItemTag(SavedItem savedItem) {
    if (savedItem instanceof Note) {
      // no can do
    } else {
      FavMedRecord favMedRec = (FavMedRecord) savedItem;
      if (favMedRec == null || favMedRec.getSavable() == null) {
        return;
      }

      TagDialogView tagView = new TagDialogView(this, favMedRec);
      tagView.show(this, new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
              // This callback runs later, so the fragment is checked for null here, whereas the
              // pin and delete paths call it directly.
              if (favoritesOnlyFragment != null) {
                favoritesOnlyFragment.update(false);
              }
              return false;
            }
          }
      ));
    }
  }

  /**
   * Removes a favorite at once, with no confirmation, both from the saved items and from every tag
   * list. It then refreshes the favorites list.
   */
  @Override
  public void onSavedItemDelete(SavedItem savedItem) {
    if (savedItem instanceof Note) {
      // no can do
    } else {
      FavMedRecord favMedRec = (FavMedRecord) savedItem;
      if (favMedRec == null || favMedRec.getSavable() == null) {
        return;
      }

      Savable savable = favMedRec.getSavable();
      FavoritesDB.getInstance(this).removeSavable(savable);
      FavoritesDB.getInstance(this).removeRecFromAllTags(savable);

      favoritesOnlyFragment.update(false);
    }
  }

  //
  // to handle both Favorite and Note operations.
  //

  public static void savedItemLongClick(Activity activity, SavedItem savedItem, Fragment frag) {

    // The notes path is only taken when the item is a Note and the fragment is a
    // NotesOnlyFragment. Every other combination goes to the favorites menu and casts the item to
    // FavMedRecord.
    if (savedItem instanceof Note && frag instanceof NotesOnlyFragment) {
      Note note = (Note)savedItem;

      if (note == null) {
        return;
      }

      // The confirmation text is made of two string resources with the note title between them.
      AlertDialog.Builder alert = new AlertDialog.Builder(activity);
      alert.setMessage(activity
          .getString(R.string.remove_note_msg_1)
          + note.getTitle()
          + activity
          .getString(R.string.remove_note_msg_2_default));

      alert.setPositiveButton(
          activity.getString(R.string.yes),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The note is deleted only when "yes" is tapped. The notes fragment is then fully
              // reloaded with update(true).
              NotesDB nDB = new NotesDB(activity);
              nDB.removeNote(note);

              NotesOnlyFragment notesFrag = (NotesOnlyFragment) frag;
              notesFrag.update(true);
            }
          });

      alert.setNegativeButton(
          activity.getString(R.string.no),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });

      alert.create().show();
    } else {
      // A null item, or one with no savable, returns before any dialog is built.
      FavMedRecord favMedRec = (FavMedRecord) savedItem;
      if (favMedRec == null || favMedRec.getSavable() == null) {
        return;
      }

      Savable savable = favMedRec.getSavable();

      AlertDialog.Builder alert = new AlertDialog.Builder(activity);
      FavoritesDB favDb = FavoritesDB.getInstance(activity);
      // The pinned state is read once, when the menu is built. The first option's label and its
      // action both use this value, so they always agree.
      boolean pinned = favDb.getTagsForSavable(favMedRec.getSavable()).contains(FavoritesDB.PIN_TAG);

      // The order of the options fixes the indexes in the switch below: 0 is pin or unpin, 1 is
      // tag, and 2 is remove.
      final String[] options = new String[] {
          pinned ? activity.getString(R.string.unpin_favorite) : activity.getString(R.string.pin_favorite),
          activity.getString(R.string.tag_favorite),
          activity.getString(R.string.remove_favorite),
      };

      alert.setItems(options, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // which is the index of the tapped option in the options array.
          switch (which) {
            case 0:
              if (savable != null) {
                ArrayList<String> pinList = new ArrayList<String>();
                pinList.add(FavoritesDB.PIN_TAG);

                if (pinned) { // we want to unpin it then
                  FavoritesDB.getInstance(activity).removeRecFromSpecificTags(savable, pinList, true);
                } else {
                  FavoritesDB.getInstance(activity).addTagsToDB(savable, pinList, true);
                }

                FavoritesOnlyFragment favFrag = (FavoritesOnlyFragment) frag;
                favFrag.update(false);
              }
              break;
            case 1:
              // The tag dialog's completion handler refreshes the favorites fragment that was
              // passed in.
              TagDialogView tagView = new TagDialogView(activity, favMedRec);
              tagView.show(activity, new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message message) {
                      FavoritesOnlyFragment favFrag = (FavoritesOnlyFragment) frag;
                      favFrag.update(false);
                      return false;
                    }
                  }
                  ));
              break;
            // Remove works like onSavedItemDelete: the item comes out of the saved items and out
            // of all tags, with no second confirmation.
            case 2:
              FavoritesDB.getInstance(activity).removeSavable(savable);
              FavoritesDB.getInstance(activity).removeRecFromAllTags(savable);

              FavoritesOnlyFragment favFrag = (FavoritesOnlyFragment) frag;
              favFrag.update(false);
              break;
          }

        }
      });

      alert.create().show();
    }

  }

  /**
   * Builds a handler that, for each message, shows a "remove favorite?" dialog for the
   * FavMedRecord in Message.obj. On "yes", it removes the record and its tags and then updates the
   * given list.
   */
  public static Handler getFavPopupDialogHandler(
      final UBActivity activity,
      final Updatable favsOnlyFragment) {
    return new Handler(new Handler.Callback() {

          @Override
          public boolean handleMessage(Message m) {
            // The cast expects a FavMedRecord in Message.obj, which is what savedItemClick sends
            // in its record branch.
            final FavMedRecord fmr = (FavMedRecord) m.obj;
            Log.i(TAG, "" + fmr);

            Record rec = fmr.getRecord();
            final MedlineDBSavable medSave = fmr.getMedlineSavable();

            // A record with neither a Record nor a Medline savable shows no dialog.
            if (rec == null && medSave == null) {
              ; // nada
            } else {
              AlertDialog.Builder alert = new AlertDialog.Builder(activity);
              // The second part of the message is picked by comparing the creator ID from
              // PropsLoader with a fixed string. The record title goes between the two parts.
              alert.setMessage(activity
                  .getString(R.string.remove_favorite_msg_1)
                  + fmr.getTitle()
                  + activity
                  .getString(PropsLoader.getCreatorId(activity).equals(
                      "CQfd") ? R.string.remove_favorite_msg_2_cqfd
                      : R.string.remove_favorite_msg_2_default));

              alert.setPositiveButton(
                  activity.getString(R.string.yes),
                  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // This removes the record with removeRecord, while onSavedItemDelete calls
                      // removeSavable on the savable.
                      FavoritesDB.getInstance(activity).removeRecord(fmr);
                      FavoritesDB.getInstance(activity).removeRecFromAllTags(fmr.getSavable());
                      favsOnlyFragment.update(false);
                    }
                  });

              alert.setNegativeButton(
                  activity.getString(R.string.no),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  });

              alert.create().show();
            }

            // Returning false means the message is not reported as handled by this callback.
            return false;
          }
        });
  }

  /**
   * Same confirmation flow as the overload above. On "yes", the given FavsAndHistoryView is
   * re-initialized instead of an Updatable being updated.
   */
  public static Handler getFavPopupDialogHandler(
      final UBActivity activity,
      final FavsAndHistoryView fahfv,
      final Handler postHandler) {
    return new Handler(new Handler.Callback() {

          @Override
          public boolean handleMessage(Message m) {
            final FavMedRecord fmr = (FavMedRecord) m.obj;
            Log.i(TAG, "" + fmr);

            Record rec = fmr.getRecord();
            final MedlineDBSavable medSave = fmr.getMedlineSavable();

            if (rec == null && medSave == null) {
              ; // nada
            } else {
              AlertDialog.Builder alert = new AlertDialog.Builder(activity);
              alert.setMessage(activity
                  .getString(R.string.remove_favorite_msg_1)
                  + fmr.getTitle()
                  + activity
                  .getString(PropsLoader.getCreatorId(activity).equals(
                      "CQfd") ? R.string.remove_favorite_msg_2_cqfd
                      : R.string.remove_favorite_msg_2_default));

              alert.setPositiveButton(
                  activity.getString(R.string.yes),
                  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      FavoritesDB.getInstance(activity).removeRecord(fmr);
                      FavoritesDB.getInstance(activity).removeRecFromAllTags(fmr.getSavable());
                      fahfv.initialize(activity, null, true);
                    }
                  });

              alert.setNegativeButton(
                  activity.getString(R.string.no),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  });

              alert.create().show();
            }

            return false;
          }
        });
  }

  /**
   * Builds a handler that, for any message, asks whether to clear all history. On "yes", it
   * empties HistoryDB, re-initializes the view if one was given, and notifies postHandler if one
   * was given.
   */
  public static Handler getClearHistoryDialogHandler(
      final UBActivity activity,
      final FavsAndHistoryFullView fahfv,
      final Handler postHandler) {

    return new Handler(new Handler.Callback() {
          @Override
          public boolean handleMessage(Message msg) {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setMessage(activity
                .getString(R.string.remove_history_msg));

            alert.setPositiveButton(
                activity.getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // removeAll clears every history entry, not just the entries currently shown.
                    HistoryDB.getInstance(activity).removeAll();
                    if (fahfv != null) {
                      fahfv.initialize(activity, null, true);
                    }

                    // The empty message has what equal to 0. It lets the caller react after the
                    // history is cleared.
                    if (postHandler != null) {
                      postHandler.sendEmptyMessage(0);
                    }
                  }
                });

            alert.setNegativeButton(
                activity.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                });

            alert.create().show();

            return false;
          }
        });
  }

  /**
   * Pull-to-refresh starts a sync for favorites or notes. When the sync reports back, its handler
   * reloads the list, stops the spinner and clears isRefreshing.
   */
  public void onRefresh() {
    Log.i("UB_SyncFavs", "SavedItemActivity, onRefresh()");

    // Recent items are not synced, which is why onCreate also disables the swipe layout for this
    // type.
    if (siType == SavedItemType.recent) {
      return; // never need to refresh
    }

    // A refresh that arrives while a sync is running does not start another sync.
    if (isRefreshing == false) {

      if (siType == SavedItemType.favorites) {
        SyncFavorites sf = SyncFavorites.getSyncFavorites(this);
        // The first argument to sync is true, and the handler runs when that sync reports
        // completion.
        sf.sync(true, new Handler(new Handler.Callback() {

          @Override
          public boolean handleMessage(Message message) {
            favoritesOnlyFragment.update(true);
            if (swipeLayout != null) {
              swipeLayout.setRefreshing(false);
            }
            // Clearing the flag here allows the next pull-to-refresh to start a new sync.
            isRefreshing = false;

            return false;
          }
        }));
      } else if (siType == SavedItemType.notes) {
        SyncNotes sn = SyncNotes.getSyncNotes(this);
        sn.sync(true, new Handler(new Handler.Callback() {

          @Override
          public boolean handleMessage(Message message) {
            notesOnlyFragment.update(true);
            if (swipeLayout != null) {
              swipeLayout.setRefreshing(false);
            }
            isRefreshing = false;

            return false;
          }
        }));
      }

    }

    // The flag is set after the sync call, and on every path except recent, so repeated refreshes
    // are blocked until a completion callback clears it.
    isRefreshing = true;
  }

  /**
   * Left empty, so this callback has no effect in this activity.
   */
  @Override
  public void onRefreshed() {
  }

}
