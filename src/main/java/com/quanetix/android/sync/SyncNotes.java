package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Exchanges the notes with the server, for the customer key: POST {base}{servlet}syncnotes with ck
 * and notes, a JSON array of {catcode, code, start, length, title, type, color}; a note is known by
 * its page (catcode, code) and its place (start, length). The server keeps the union of what it is
 * sent for the key and answers with it, in the same form.
 */
public class SyncNotes {

	private static final String TAG = "UB_SyncNotes";
	private static SyncNotes instance;
	private final Context appContext;

	private SyncNotes(Context context) {
		appContext = context.getApplicationContext();
	}

	public static synchronized SyncNotes getSyncNotes(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new SyncNotes(context);
		return instance;
	}

	/**
	 * Sends the notes on a thread; with merge, the server's notes missing here are added. done is
	 * messaged when it is over, whatever the outcome (no key, no connection).
	 */
	public void sync(final boolean merge, final Handler done) {
		new Thread(() -> {
			try {
				exchange(merge);
			} catch (Exception e) {
				Logr.w(TAG, "notes not synced: " + e);
			}
			done.sendEmptyMessage(0);
		}).start();
	}

	private void exchange(boolean merge) throws Exception {
		PropsLoader props = PropsLoader.getProperties(appContext);
		String ck = props.getCustomerKey();
		if (ck.isEmpty())
			return;
		NotesDB db = NotesDB.getInstance(appContext);
		JSONArray notes = new JSONArray();
		HashSet<String> here = new HashSet<>();
		for (Note n : db.getAllNotes()) {
			JSONObject o = new JSONObject().put("catcode", n.getCatcode()).put("code", n.getCode())
					.put("start", n.getStartLocation()).put("length", n.getLength()).put("title", n.getTitle())
					.put("type", n.getType() == null ? "" : n.getType().name())
					.put("color", n.getColorInfo().getColorEnum().name());
			notes.put(o);
			here.add(key(o));
		}
		ArrayList<String> names = new ArrayList<>(), values = new ArrayList<>();
		HttpConn.addNV(names, values, "ck", ck);
		HttpConn.addNV(names, values, "notes", notes.toString());
		String reply = HttpConn.httpPost(props.getBaseUrl(appContext) + UBActivity.getMainServletName() + "/syncnotes",
				names, values, true, ck, null, null, null, null);
		if (reply == null || !merge)
			return;
		JSONArray server = new JSONArray(reply);
		for (int i = 0; i < server.length(); i++) {
			JSONObject o = server.getJSONObject(i);
			if (!here.add(key(o)))
				continue;
			Note n = new Note();
			n.setCatcode(o.getInt("catcode"));
			n.setCode(o.getInt("code"));
			n.setLocation(o.getString("start"), o.getInt("length"));
			n.setTitle(o.optString("title"));
			if (!o.optString("type").isEmpty())
				n.setType(Note.Type.valueOf(o.getString("type")));
			n.setColor(Note.ColorEnum.valueOf(o.getString("color")));
			db.addNote(n);
		}
	}

	private static String key(JSONObject note) {
		return note.optInt("catcode") + "/" + note.optInt("code") + "/" + note.optString("start") + "/" + note.optInt("length");
	}
}
