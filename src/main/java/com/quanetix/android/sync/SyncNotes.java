package com.quanetix.android.sync;

import android.content.Context;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;

/**
 * Exchanges the notes with the server, for the customer key: POST {base}{servlet}syncnotes with ck
 * and notes, a JSON array of {catcode, code, start, length, title, type, color}; a note is known by
 * its page (catcode, code) and its place (start, length). The server keeps the union of what it is
 * sent for the key and answers with it, in the same form.
 */
public class SyncNotes extends SavedItemsSync {

	private static SyncNotes instance;

	private SyncNotes(Context context) {
		super(context, "UB_SyncNotes");
	}

	public static synchronized SyncNotes getSyncNotes(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new SyncNotes(context);
		return instance;
	}

	@Override
	protected void exchange(boolean merge) throws Exception {
		String ck = PropsLoader.getProperties(appContext).getCustomerKey();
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
		JSONArray server = post(ck, "syncnotes", "notes", notes);
		if (server == null || !merge)
			return;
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
