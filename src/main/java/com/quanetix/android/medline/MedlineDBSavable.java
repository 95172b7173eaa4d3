package com.quanetix.android.medline;

import android.os.Parcelable;

import com.quanetix.android.record.Savable;

/**
 * A Medline item that can be saved and handed to a Medline screen: a Citation or a SearchData.
 */
public interface MedlineDBSavable extends Parcelable, Savable {
}
