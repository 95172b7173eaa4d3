package com.quanetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.Logr;

/**
 * Opens the screen an app link names (from a notification, a web page or another app) and
 * finishes. The app's links:
 * quanetix://record?cat=CAT&amp;id=ID (a record), quanetix://search?q=TEXT (the search),
 * quanetix://home (the home screen), quanetix://iap[/...db?PRODUCT_ID] (the store's action for
 * that product, or its first one, started from the home screen).
 */
public class NotifActivity extends Activity {

	private static final String TAG = "UB_NotifActivity";
	private static final String SCHEME = "quanetix";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder err = new StringBuilder();
		Intent intent = handleCustomUri(getIntent().getDataString(), this, err, -1);
		if (intent != null)
			startActivity(intent);
		else
			Logr.w(TAG, "cannot open " + getIntent().getDataString() + ": " + err);
		finish();
	}

	/**
	 * The intent for the screen an app link names; null for other URIs. A malformed app link
	 * (an unknown screen, a record link without numeric cat and id) appends its error to err.
	 * flags, unless -1, are added to the intent's flags.
	 */
	public static Intent handleCustomUri(String uri, Context context, StringBuilder err, int flags) {
		if (uri == null || !uri.startsWith(SCHEME + "://"))
			return null;
		Uri parsed = Uri.parse(uri);
		String screen = parsed.getHost() == null ? "" : parsed.getHost();
		Intent intent = new Intent();
		switch (screen) {
		case "record":
			RecordUrl url = new RecordUrl(uri);
			if (url.getCatCode() == -1 || url.getId() == -1) {
				if (err != null)
					err.append("Malformed record link: ").append(uri);
				return null;
			}
			IndexRecord record = new IndexRecord(url, null);
			// An exam's intro (type 2) opens the exam.
			if (record.getType(context) == 2)
				intent.setClass(context, ExamActivity.class);
			else
				intent.setClass(context, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
			intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
			break;
		case "search":
			intent.setClass(context, SearchActivity.class);
			intent.putExtra(UBActivity.IntentExtraField.search_data.name(), parsed.getQueryParameter("q"));
			break;
		case "iap":
			intent.putExtra(UBActivity.IntentExtraField.url.name(), uri);
			// fall through: the purchase starts from the home screen
		case "home":
			intent.setClass(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			break;
		default:
			if (err != null)
				err.append("Unknown link: ").append(uri);
			return null;
		}
		if (flags != -1)
			intent.addFlags(flags);
		return intent;
	}
}
