package com.quanetix.android.view;

import android.app.Activity;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;

import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.Logr;

import java.io.IOException;
import java.io.InputStream;

/**
 * The WebView that shows a record; its links go through RecordViewClient.
 */
public class RecordView extends WebView {

	/** Keys of the link details a tap on a record's link yields (RecordViewClient.hitTest). */
	public enum BundleKey {
		MAILTO, PHONE, WEB_LINK, INTERNAL_WEB_LINK, MEDLINE_LINK, IMAGE_LINK_INFO, AUDIO_MEDIA_URL, VIDEO_MEDIA_URL
	}

	private final Activity activity;
	private Handler notesHandler;

	public RecordView(Activity activity) {
		super(activity);
		this.activity = activity;
		getSettings().setAllowFileAccess(true);
	}

	/** Where the note editor, opened by a tap on a note's highlight, sends its answer. */
	public void setNotesHandler(Handler notesHandler) {
		this.notesHandler = notesHandler;
	}

	/** Shows the record, or a short page saying it is not available; returns the record as read. */
	public IndexRecord showRecord(Record r) {
		IndexRecord record = r instanceof IndexRecord ? (IndexRecord) r : new IndexRecord(new RecordUrl(r.getSavableId()), null);
		record.setAnchor(r.getAnchor());
		setWebViewClient(new RecordViewClient(activity, record, notesHandler));
		record.processHTML(activity);
		String html = record.getHTML();
		if (html == null)
			html = "<html><body><h3>This record is not available.</h3></body></html>";
		else
			html += pageScripts(record);
		loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		return record;
	}

	// --- notes on the page, opened at an anchor ---
	private static final String[] PAGE_SCRIPTS = { "notes_an.js", "notes.js", "jquery-3.4.1.min.js", "highlight.js" };

	/** The script elements of PAGE_SCRIPTS, read from the assets once, when the first record is shown. */
	private static String scriptElements;

	/**
	 * The page's scripts (as MedlCitationFrag injects them: notes, selection), the record's notes
	 * highlighted, and a scroll to its anchor ("note-ID": that note's highlight) when it has one.
	 */
	private String pageScripts(Record record) {
		getSettings().setJavaScriptEnabled(true);
		if (scriptElements == null) {
			StringBuilder s = new StringBuilder();
			for (String name : PAGE_SCRIPTS) {
				try (InputStream in = activity.getAssets().open(name)) {
					s.append("<script>eval(atob('").append(Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP))
							.append("'));</script>");
				} catch (IOException e) {
					Logr.w("UB_RecordView", "no " + name + ": " + e);
				}
			}
			scriptElements = s.toString();
		}
		StringBuilder s = new StringBuilder(scriptElements);
		s.append("<script>listNotes(JSON.stringify(")
				.append(NotesDB.getInstance(activity).getNotesByCode(activity, record.id)).append("));");
		if (!record.getAnchor().isEmpty())
			s.append("location.hash = '").append(record.getAnchor()).append("'; pageScrollListener();");
		return s.append("</script>").toString();
	}
}
