package com.quanetix.android.view;

import android.app.Activity;
import android.webkit.WebView;

import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;

/**
 * The WebView that shows a record; its links go through RecordViewClient.
 */
public class RecordView extends WebView {

	/** Keys of the link details a tap on a record's link yields (RecordViewClient.hitTest). */
	public enum BundleKey {
		MAILTO, PHONE, WEB_LINK, INTERNAL_WEB_LINK, MEDLINE_LINK, IMAGE_LINK_INFO, AUDIO_MEDIA_URL, VIDEO_MEDIA_URL
	}

	private final Activity activity;

	public RecordView(Activity activity) {
		super(activity);
		this.activity = activity;
		getSettings().setAllowFileAccess(true);
	}

	/** Shows the record, or a short page saying it is not available; returns the record as read. */
	public IndexRecord showRecord(Record r) {
		IndexRecord record = r instanceof IndexRecord ? (IndexRecord) r : new IndexRecord(new RecordUrl(r.getSavableId()), null);
		setWebViewClient(new RecordViewClient(activity, record));
		record.processHTML(activity);
		String html = record.getHTML();
		if (html == null)
			html = "<html><body><h3>This record is not available.</h3></body></html>";
		loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		return record;
	}
}
