package com.quanetix.android;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.medline.MedlineDBSavable;

/**
 * The Medline screen in tab mode: what it opens (UBActivity.openMedlineActivity from within it)
 * goes on its own stack of fragments; back and goBack() return through them.
 */
public class MedlineTabActivity extends MedlineActivity {

	/** Shows the savable (see MedlineActivity.newFragment) over the current fragment. */
	void open(MedlineDBSavable savable, int uiModeOrd, String feedUrl) {
		Fragment f = newFragment(medlCat, savable, uiModeOrd, feedUrl);
		getSupportFragmentManager().beginTransaction().replace(R.id.medl_frag_fl, f).addToBackStack(null).commit();
	}

	/** Back to the previous fragment; with none, the screen closes. */
	public void goBack() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0)
			fm.popBackStack();
		else
			finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
}
