package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * What SyncFavorites and SyncNotes share: the exchange runs on a thread and done is messaged when
 * it is over, whatever the outcome; the items go to the server as JSON with the customer key.
 */
abstract class SavedItemsSync {

	protected final Context appContext;
	private final String tag;

	SavedItemsSync(Context context, String tag) {
		appContext = context.getApplicationContext();
		this.tag = tag;
	}

	/** Sends the items on a thread; with merge, the server's items missing here are added. */
	public void sync(final boolean merge, final Handler done) {
		new Thread(() -> {
			try {
				exchange(merge);
			} catch (Exception e) {
				Logr.w(tag, "not synced: " + e);
			}
			done.sendEmptyMessage(0);
		}).start();
	}

	protected abstract void exchange(boolean merge) throws Exception;

	/** POSTs ck and the items (under field) to {base}{servlet}/{endpoint}; the server's items, null without a reply. */
	protected JSONArray post(String ck, String endpoint, String field, JSONArray items) throws Exception {
		ArrayList<String> names = new ArrayList<>(), values = new ArrayList<>();
		HttpConn.addNV(names, values, "ck", ck);
		HttpConn.addNV(names, values, field, items.toString());
		String reply = HttpConn.httpPost(PropsLoader.getProperties(appContext).getBaseUrl(appContext)
				+ UBActivity.getMainServletName() + "/" + endpoint, names, values, true, ck, null, null, null, null);
		return reply == null ? null : new JSONArray(reply);
	}
}
