package com.quanetix.android.medline;

import android.content.Context;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

/**
 * The user's Medline profile: the feeds of the saved searches. A saved search by words has a feed,
 * its newest citations first, from the Medline server's search; a list of related citations has
 * none.
 */
public class ForuProfile {

	private static ForuProfile instance;

	public static synchronized ForuProfile getInstance(Context context) {
		if (instance == null)
			instance = new ForuProfile();
		return instance;
	}

	/** The feed of a saved search, null when it has none. */
	public String getSavedSearchFeedUrl(Context context, SearchData searchData) {
		String params = searchData.toUrlParams();
		if (!params.startsWith("term="))
			return null;
		return new MedlineCategory(context).getBaseUrl() + "search?" + params + "&sort=date&ck="
				+ PropsLoader.getProperties(context).getCustomerKey();
	}
}
