package com.quanetix.android;

import android.app.Application;

import com.quanetix.android.utility.Logr;

/**
 * The application object: app-wide state the screens share, and the analytics log.
 */
public class UBAndroid extends Application {

	private static final String TAG = "UB_Analytics";

	/** The screens and features analytics events are recorded for. */
	public enum AnalyticsView {
		image_expand, notes_view, iap_view, in_app_billing, in_app_webview, medline_share, note_created, record_icons
	}

	@Override
	public void onCreate() {
		super.onCreate();
		UBActivity.updateTabMode(getResources().getConfiguration());
	}

	/** Records one analytics event. No analytics service is linked: the event goes to the log. */
	public void logFirebaseAnalyticsEvent(AnalyticsView view, String type, String action, String calledBy, String detail) {
		Logr.i(TAG, "view=" + view + " type=" + type + " action=" + action + " calledBy=" + calledBy + " detail=" + detail);
	}

	// --- search ---
	private androidx.fragment.app.Fragment.SavedState searchFragSavedState;

	/**
	 * Puts a new SearchFragment in the container (replacing what is there), with the state saved at
	 * the last stop and, when not null, the text to search for.
	 */
	public com.quanetix.android.search.SearchFragment addSearchFragment(int containerId,
			androidx.fragment.app.FragmentManager fm, String searchText) {
		com.quanetix.android.search.SearchFragment sf = new com.quanetix.android.search.SearchFragment();
		sf.setInitialSavedState(searchFragSavedState);
		if (searchText != null) {
			android.os.Bundle args = new android.os.Bundle();
			args.putString(UBActivity.IntentExtraField.search_data.name(), searchText);
			sf.setArguments(args);
		}
		fm.beginTransaction().replace(containerId, sf).commit();
		return sf;
	}

	/** Keeps the search fragment's state for the next addSearchFragment. */
	public void setSearchFragSavedState(androidx.fragment.app.Fragment.SavedState state) {
		searchFragSavedState = state;
	}

	// --- in-app web view ---
	/** Records one named analytics event with its parameters (JSON): to the log, like the others. */
	public void logFirebaseAnalyticsCustomEvent(String viewName, String name, String paramsJson, String calledBy, String detail) {
		Logr.i(TAG, "view=" + viewName + " event=" + name + " params=" + paramsJson + " calledBy=" + calledBy + " detail=" + detail);
	}
}
