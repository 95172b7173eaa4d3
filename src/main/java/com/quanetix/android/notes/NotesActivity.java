/*
 * Shows a notes screen in one of two modes, picked by which intent extras are present: a grid of
 * notes chosen by a numeric code, or an editor for a new note. In list mode the adapter gets a
 * handler that re-runs the grid's column rule on the NotesListView kept in nlv. On finish the soft
 * keyboard is hidden and a fixed result code is returned. A static factory builds a handler that
 * asks for confirmation before deleting a note passed in a message, then refreshes a favourites
 * view.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesActivity extends UBActivity
{
	public final static int NOTES_LIST_REQUEST_CODE = 7;
	/**
	 * Set only from whether the matching extra key is present; the extra's value is never read.
	 */
	private boolean notesList = false;
	private boolean notesEdit = false;
	private NotesListView nlv;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setupActionBar();
    	// The screen is locked to portrait only outside tab mode.
    	if(!UBActivity.getTabMode())
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
	        notesList = extras.get(IntentExtraField.notes_list.name()) != null;
	        notesEdit = extras.get(IntentExtraField.notes_edit.name()) != null;
		}
    	// With no extras both flags stay false, so no content view is set at all.
    	if(notesList)
    	{
    		// The record extra must be a String holding an integer: "12" gives code 12, while a
    		// missing extra or another type fails here.
    		int noteCode = Integer.parseInt((String)extras.get(IntentExtraField.notes_record.name()));
    		NotesDB db = new NotesDB(this);
    		NotesListAdapter adapter = new NotesListAdapter(this,db.getNotesListByCode(noteCode)
    		,refreshNotesListView);
    		// nlv must be assigned here, because refreshNotesListView dereferences it when the
    		// adapter posts to it.
    		setContentView(nlv = new NotesListView(this,this,adapter));
    		EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(this,findViewById(R.id.note_list_rl), true, false);
    	}
    	else if(notesEdit)
    	{
    		this.setContentView(new NotesView(this,new Handler(), new Note(), -1, true));
    	}
    }

	@Override
	public void onStart ()
	{
		super.onStart();
		((UBAndroid)getApplication()).logFirebaseAnalyticsEvent
		(UBAndroid.AnalyticsView.notes_view,null,"displayed",getClass().getSimpleName(),"");
	}
    
    @Override
	public void finish()
	{		
    	// The caller receives 7, the value of the request-code constant, as the result code.
    	setResult(NOTES_LIST_REQUEST_CODE);
        // The keyboard is dismissed through the root view's window token before the activity
        // closes.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(),0);
        super.finish();
	}
    
    private void setupActionBar()
    {
    	getSupportActionBar().setIcon(R.drawable.notes_category_icon);
    	getSupportActionBar().setTitle(R.string.notes_category_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		// Returning true with no items added still lets the (empty) options menu be shown.
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * The list adapter posts to this handler, which recomputes the grid's column count because
     * that count depends on how many notes the adapter currently holds.
     */
    Handler refreshNotesListView = new Handler(
			new Handler.Callback(){

				@Override
				public boolean handleMessage(Message msg) {
					nlv.setColumns();
					return true;					
				}
				
	
	});

    public static Handler getNotesPopupDialogHandler(final Activity activity, 
    		final FavsAndHistoryView fahfv, Handler hand)
    {
    	return new Handler(
			new Handler.Callback(){

				@Override
				public boolean handleMessage(Message msg) {
					// A message without a Note object is ignored; the prompt is built from two
					// string resources placed around the note's title.
					final Note n = (Note)msg.obj;
					if(n != null)
					{			
						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						adb.setMessage(activity.getString(R.string.remove_note_msg_1)+n.getTitle()
						+activity.getString(R.string.remove_note_msg_2_default));
						adb.setPositiveButton(activity.getString(R.string.yes)
						, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(n != null)
								{
									NotesDB ndb = new NotesDB(activity);
									// The note is removed only after the user confirms, and fahfv
									// is refreshed afterwards so it stops showing the deleted
									// note.
									ndb.removeNote(n);
									fahfv.refreshNotes();
								}																					
							}
						});
						adb.setNegativeButton(activity.getString(R.string.no)
						, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						adb.create().show();
					}
					// Returning false means the Handler's own handleMessage also runs after this
					// callback.
					return false;
				}
	    	
	    	});
    }        
}
