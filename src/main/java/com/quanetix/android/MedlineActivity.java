package com.quanetix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlProfileFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.NotesActivity;

/**
 * The Medline screen. Its extras: category (the MedlineCategory), record (a Citation, shown in
 * MedlCitationFrag in the mode of the extra MedlCitationFrag.PARAM_UI_MODE_ORD, or a SearchData,
 * whose results MedlResultsFrag shows, from the feed of the extra url when given); with neither,
 * the search form. Started with the action MenuType.profile, it shows the profile screen.
 */
public class MedlineActivity extends UBActivity {

	private static final String FRAG_TAG = "medl_frag";

	protected MedlineCategory medlCat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medl_activity_fl);
		Intent i = getIntent();
		medlCat = i.getParcelableExtra(IntentExtraField.category.name());
		if (medlCat == null)
			medlCat = new MedlineCategory(this);
		boolean profile = MenuType.profile.name().equals(i.getAction());
		setTitle(profile ? getResources().getStringArray(R.array.menu_type_titles)[MenuType.profile.ordinal()]
				: getString(R.string.medline_title));
		if (savedInstanceState != null)
			return;
		Fragment f = profile ? new MedlProfileFrag()
				: newFragment(medlCat, i.getParcelableExtra(IntentExtraField.record.name()),
						i.getIntExtra(MedlCitationFrag.PARAM_UI_MODE_ORD, 0), i.getStringExtra(IntentExtraField.url.name()));
		getSupportFragmentManager().beginTransaction().replace(R.id.medl_frag_fl, f, FRAG_TAG).commit();
	}

	/** The fragment that shows the savable (a citation in that mode, or a search), or the search form. */
	static Fragment newFragment(MedlineCategory medlCat, MedlineDBSavable savable, int uiModeOrd, String feedUrl) {
		Bundle args = new Bundle();
		args.putParcelable(MedlCitationFrag.PARAM_MEDL_CAT, medlCat);
		Fragment f;
		if (savable instanceof Citation) {
			f = new MedlCitationFrag();
			args.putParcelable(MedlCitationFrag.PARAM_CITATION, savable);
			args.putInt(MedlCitationFrag.PARAM_UI_MODE_ORD, uiModeOrd);
		} else if (savable instanceof SearchData) {
			f = new MedlResultsFrag();
			args.putParcelable(MedlResultsFrag.PARAM_SEARCH_DATA, savable);
			args.putString(MedlResultsFrag.PARAM_FEED_URL, feedUrl);
		} else {
			f = new MedlSearchFrag();
		}
		f.setArguments(args);
		return f;
	}

	/** The fragment shown now. */
	protected Fragment getCurFrag() {
		return getSupportFragmentManager().findFragmentById(R.id.medl_frag_fl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the notes screen (NOTES_LIST_REQUEST_CODE) may have changed the citation's notes
		Fragment f = getCurFrag();
		if (requestCode == NotesActivity.NOTES_LIST_REQUEST_CODE && f instanceof MedlCitationFrag)
			((MedlCitationFrag) f).updateNotes();
	}

	/** A selection in a citation's page gets the citation's selection actions. */
	@Override
	public void onActionModeStarted(android.view.ActionMode mode) {
		if (getCurFrag() instanceof MedlCitationFrag)
			RecordActivity.actionModeStarted(this, mode, false);
		super.onActionModeStarted(mode);
	}

	/** A selection action tapped in a citation's page goes to the citation. */
	@Override
	public void onContextualMenuItemClicked(android.view.MenuItem item) {
		Fragment f = getCurFrag();
		if (f instanceof MedlCitationFrag)
			((MedlCitationFrag) f).onContextualMenuItemClicked(item);
		else
			super.onContextualMenuItemClicked(item);
	}

	/** The category's help page (page: its path under the Medline base URL) in a web dialog. */
	public static void showTipsDialog(Activity activity, MedlineCategory medlCat, String title, String page) {
		showWebDialog(activity, medlCat.getBaseUrl() + page, null, true, title, false, true, null);
	}
}
