/*
 * Shows the app-wide search fragment in a portrait-only screen with an Up button that closes it.
 * The application object creates the fragment in onStart, seeded with an optional search string
 * from the intent, and onStop saves the fragment's state back to the application object for the
 * next start.
 */
package com.quanetix.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.search.SearchFragment;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;

public class SearchActivity extends UBActivity {
	
	private SearchFragment sf = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    	setContentView(R.layout.search_fragment_fl);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(this, findViewById(R.id.fl), true, false);

    	ActionBar ab = getSupportActionBar();
    	ab.setDisplayHomeAsUpEnabled(true);
    	ab.setTitle(R.string.search);

	}
		
	@Override
	public void onStart() {
		super.onStart();
		Bundle bundle = getIntent().getExtras();
		String search = null;
		if (bundle != null)
			search = bundle.getString(IntentExtraField.search_data.name(), null);
		// Runs on every onStart, so the fragment is added again each time the activity returns
		// from being stopped.
		sf = ((UBAndroid) getApplication()).addSearchFragment(R.id.fl, getSupportFragmentManager(), search);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment gets first chance at each result; unhandled results whose extras carry
		// goto_search are dropped without calling super.
		if (sf == null || !sf.doActivityResult(requestCode, resultCode, data)) {
			Bundle bundle = (data != null) ? data.getExtras():null;
			if (bundle != null) {
				if (bundle.getString(IntentExtraField.goto_search.name()) != null)
					return;
			}
			super.onActivityResult(requestCode, resultCode, data);
		} 
	}	
	
	@Override
	public void onStop() {
		if (sf != null) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment.SavedState saved = fm.saveFragmentInstanceState(sf);
			((UBAndroid) getApplication()).setSearchFragSavedState(saved);
		}
		super.onStop();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		 	case android.R.id.home:
		 		// Up finishes this activity rather than navigating to a parent.
		 		finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
	    }		
	}	

}
