package com.quanetix.android.sync;

import android.content.Context;

import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Savable;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Exchanges the favorites with the server, for the customer key: POST {base}{servlet}syncfavorites
 * with ck and favorites, a JSON array of {type, id, title, tags}; the server keeps the union of
 * what it is sent for the key and answers with it, in the same form. A merge adds the server's
 * favorites missing here, and their tags to all.
 */
public class SyncFavorites extends SavedItemsSync {

	private static SyncFavorites instance;

	private SyncFavorites(Context context) {
		super(context, "UB_SyncFavs");
	}

	public static synchronized SyncFavorites getSyncFavorites(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new SyncFavorites(context);
		return instance;
	}

	@Override
	protected void exchange(boolean merge) throws Exception {
		String ck = PropsLoader.getProperties(appContext).getCustomerKey();
		if (ck.isEmpty())
			return;
		FavoritesDB db = FavoritesDB.getInstance(appContext);
		JSONArray items = new JSONArray();
		for (FavMedRecord fmr : db.getSavedItems()) {
			Savable s = fmr.getSavable();
			items.put(new JSONObject().put("type", s.getSavableType()).put("id", s.getSavableId())
					.put("title", s.getTitle()).put("tags", new JSONArray(db.getTagsForSavable(s))));
		}
		JSONArray server = post(ck, "syncfavorites", "favorites", items);
		if (server == null || !merge)
			return;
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
