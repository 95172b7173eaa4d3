package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Savable;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Exchanges the favorites with the server, for the customer key: POST {base}{servlet}syncfavorites
 * with ck and favorites, a JSON array of {type, id, title, tags}; the server keeps the union of
 * what it is sent for the key and answers with it, in the same form.
 */
public class SyncFavorites {

	private static final String TAG = "UB_SyncFavs";
	private static SyncFavorites instance;
	private final Context appContext;

	private SyncFavorites(Context context) {
		appContext = context.getApplicationContext();
	}

	public static synchronized SyncFavorites getSyncFavorites(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new SyncFavorites(context);
		return instance;
	}

	/**
	 * Sends the favorites on a thread; with merge, the server's favorites missing here are added,
	 * and their tags to all. done is messaged when it is over, whatever the outcome (no key, no
	 * connection).
	 */
	public void sync(final boolean merge, final Handler done) {
		new Thread(() -> {
			try {
				exchange(merge);
			} catch (Exception e) {
				Logr.w(TAG, "favorites not synced: " + e);
			}
			done.sendEmptyMessage(0);
		}).start();
	}

	private void exchange(boolean merge) throws Exception {
		PropsLoader props = PropsLoader.getProperties(appContext);
		String ck = props.getCustomerKey();
		if (ck.isEmpty())
			return;
		FavoritesDB db = FavoritesDB.getInstance(appContext);
		JSONArray items = new JSONArray();
		for (FavMedRecord fmr : db.getSavedItems()) {
			Savable s = fmr.getSavable();
			items.put(new JSONObject().put("type", s.getSavableType()).put("id", s.getSavableId())
					.put("title", s.getTitle()).put("tags", new JSONArray(db.getTagsForSavable(s))));
		}
		ArrayList<String> names = new ArrayList<>(), values = new ArrayList<>();
		HttpConn.addNV(names, values, "ck", ck);
		HttpConn.addNV(names, values, "favorites", items.toString());
		String reply = HttpConn.httpPost(props.getBaseUrl(appContext) + UBActivity.getMainServletName() + "/syncfavorites",
				names, values, true, ck, null, null, null, null);
		if (reply == null || !merge)
			return;
		JSONArray server = new JSONArray(reply);
		for (int i = 0; i < server.length(); i++) {
			JSONObject o = server.getJSONObject(i);
			Savable s = savable(o.getString("type"), o.getString("id"), o.optString("title"));
			if (!db.containsSavable(s))
				db.addSavable(s, false);
			JSONArray tags = o.optJSONArray("tags");
			ArrayList<String> tagList = new ArrayList<>();
			for (int t = 0; tags != null && t < tags.length(); t++)
				tagList.add(tags.getString(t));
			db.addTagsToDB(s, tagList, false);
		}
	}

	/** The key and title of a favorite, which is all FavoritesDB keeps of it. */
	private static Savable savable(final String type, final String id, final String title) {
		return new Savable() {
			public String getSavableType() {
				return type;
			}

			public String getSavableId() {
				return id;
			}

			public String getTitle() {
				return title;
			}
		};
	}
}
