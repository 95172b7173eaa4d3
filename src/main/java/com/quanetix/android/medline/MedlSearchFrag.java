/*
 * Turns typed words into a Medline search and opens its results. The search button and the
 * keyboard's search action both call search. search takes the category from the arguments, or
 * makes a new one when there is none. open builds SearchData from "term=" plus the words. The
 * words "a&b" become "term=a b", so an '&' cannot start another parameter. Blank words make
 * SearchData throw ParseException, which is only logged, so nothing opens.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.Logr;

import java.text.ParseException;

/**
 * The Medline search form (argument medlCat): the words typed open their search's results.
 */
public class MedlSearchFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.medl_search_frag, container, false);
		final EditText et = v.findViewById(R.id.medl_search_et);
		v.findViewById(R.id.medl_search_b).setOnClickListener(b -> search(et.getText().toString()));
		et.setOnEditorActionListener((tv, actionId, event) -> {
			// Other editor actions return false and are left to the EditText's own handling.
			if (actionId != EditorInfo.IME_ACTION_SEARCH)
				return false;
			search(et.getText().toString());
			return true;
		});
		// The action bar is shown each time the form's view is made, since the host may have
		// hidden it.
		ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
		if (ab != null)
			ab.show();
		return v;
	}

	private void search(String words) {
		MedlineCategory medlCat = getArguments() == null ? null : getArguments().getParcelable(MedlCitationFrag.PARAM_MEDL_CAT);
		open(requireActivity(), medlCat == null ? new MedlineCategory(requireActivity()) : medlCat, words);
	}

	/** Opens the Medline results of the words (text selected in a page, say). */
	public static void openMedlActivityWithSearchStr(Activity activity, String searchStr) {
		open(activity, new MedlineCategory(activity), searchStr);
	}

	private static void open(Activity activity, MedlineCategory medlCat, String words) {
		try {
			UBActivity.openMedlineActivity(activity, medlCat, new SearchData("term=" + words.replace('&', ' ')));
		} catch (ParseException e) {
			Logr.i("ub-MedlSearchFrag", "nothing to search: " + e.getMessage());
		}
	}
}
