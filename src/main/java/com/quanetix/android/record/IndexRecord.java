package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A record opened from a link, the search or its category's index, with its HTML read on demand.
 */
public class IndexRecord extends Record {

	/** The record a link names; title may be null (it is read with the HTML). */
	public IndexRecord(RecordUrl url, String title) {
		super(url.getCatCode(), url.getId(), title);
	}

	protected IndexRecord(Parcel in) {
		super(in);
	}

	/** Drops what was read, so that processHTML reads the record again. */
	public void reset() {
		html = null;
		type = -1;
	}

	/** Reads the record's title, type and HTML from its category, unless read already. */
	public void processHTML(Context context) {
		if (html == null)
			readRow(context);
	}

	/** The HTML read by processHTML; null when the record is missing. */
	public String getHTML() {
		return html;
	}

	public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
		public IndexRecord createFromParcel(Parcel in) {
			return new IndexRecord(in);
		}

		public IndexRecord[] newArray(int size) {
			return new IndexRecord[size];
		}
	};
}
