package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Takes what a record or citation page reports through alert(): "ubcopy:" + JSON text and
 * "ubglimpse:" + the selection's JSON go to their handler, or without one to the clipboard;
 * "ubnote:" + the selection's JSON opens a new note on it; "fts:" and "medlsearch:" + the selected
 * text go to the full-text and Medline search handlers. Other alerts show as usual. (No caller
 * gives a progress handler; it is not used.)
 */
public class RecordWebChromeClient extends WebChromeClient {

	private static final String TAG = "ub-RecordWebChromeClient";

	private final Activity activity;
	private final Handler copyHandler, glimpseHandler, notesHandler, ftsHandler, medlSearchHandler;

	public RecordWebChromeClient(Activity activity, Handler copyHandler, Handler glimpseHandler, Handler notesHandler,
			Handler progressHandler, Handler ftsHandler, Handler medlSearchHandler) {
		this.activity = activity;
		this.copyHandler = copyHandler;
		this.glimpseHandler = glimpseHandler;
		this.notesHandler = notesHandler;
		this.ftsHandler = ftsHandler;
		this.medlSearchHandler = medlSearchHandler;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		if (message == null || !handleAlert(message))
			return false;
		result.confirm();
		return true;
	}

	/** Acts on a prefixed alert message; false when it has none of the prefixes. */
	private boolean handleAlert(String message) {
		try {
			if (message.startsWith("ubcopy:")) {
				Object text = new JSONTokener(message.substring("ubcopy:".length())).nextValue();
				toHandlerOrClipboard(copyHandler, String.valueOf(text));
			} else if (message.startsWith("ubglimpse:")) {
				JSONObject sel = new JSONObject(message.substring("ubglimpse:".length()));
				if (glimpseHandler != null)
					glimpseHandler.sendMessage(Message.obtain(glimpseHandler, 0, sel));
				else
					toHandlerOrClipboard(null, sel.optString("text"));
			} else if (message.startsWith("ubnote:")) {
				openNote(new JSONObject(message.substring("ubnote:".length())));
			} else if (message.startsWith("fts:")) {
				send(ftsHandler, message.substring("fts:".length()));
			} else if (message.startsWith("medlsearch:")) {
				send(medlSearchHandler, message.substring("medlsearch:".length()));
			} else {
				return false;
			}
		} catch (JSONException e) {
			Logr.e(TAG, "bad page message " + message + ": " + e);
		}
		return true;
	}

	/** A new note on the selection ({start, length, text}) in the note editor, which tells notesHandler. */
	private void openNote(JSONObject selection) {
		if (notesHandler == null || selection.optInt("length") <= 0)
			return;
		Note note = new Note();
		note.setTitle(selection.optString("text"));
		note.setLocation(selection.optString("start"), selection.optInt("length"));
		NotesView nv = new NotesView(activity, notesHandler, note, -1, false);
		nv.showNotesDialog(nv);
	}

	private static void send(Handler handler, String text) {
		if (handler != null && !text.trim().isEmpty())
			handler.sendMessage(Message.obtain(handler, 0, text.trim()));
	}

	private void toHandlerOrClipboard(Handler handler, String text) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, 0, text));
			return;
		}
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
		Toast.makeText(activity, "Copied.", Toast.LENGTH_SHORT).show();
	}
}
