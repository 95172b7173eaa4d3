package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;

/**
 * A saved item as the saved-item lists and the tag editor handle it: a content record, or a
 * Medline citation or search.
 */
public class FavMedRecord {

	private final Record record;
	private final MedlineDBSavable medlineSavable;

	public FavMedRecord(Context context, Record record) {
		this.record = record;
		this.medlineSavable = null;
	}

	public FavMedRecord(Context context, MedlineDBSavable medlineSavable) {
		this.record = null;
		this.medlineSavable = medlineSavable;
	}

	/** The place to open a citation at (a note's anchor, "note-ID"). */
	public void setAnchor(String anchor) {
		if (medlineSavable instanceof Citation)
			((Citation) medlineSavable).setAnchor(anchor);
	}

	/** The citation or search; null for a record. */
	public MedlineDBSavable getMedlineSavable() {
		return medlineSavable;
	}

	/** The record; null for a Medline item. */
	public Record getRecord() {
		return record;
	}

	public Savable getSavable() {
		return record != null ? record : medlineSavable;
	}

	public String getTitle() {
		return getSavable().getTitle();
	}
}
