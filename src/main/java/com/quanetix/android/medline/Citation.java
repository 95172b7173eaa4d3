package com.quanetix.android.medline;

import android.content.Context;
import android.os.Parcel;

import com.quanetix.android.record.FavoritesDB;

import java.text.ParseException;

/**
 * A Medline citation: its PMID and title, and the anchor to open its page at. Citation links
 * read "viewcit://?id=PMID&title=TITLE", the title (the rest of the link) as it is, not encoded.
 */
public class Citation implements MedlineDBSavable {

	public static final String SAVABLE_TYPE = "citation";

	/** The fields of a citation in the Medline server's JSON. */
	public enum FieldName { PMID, TITLE, AUTHORS, SOURCE }

	private final String pmid;
	private final String title;
	private String anchor = "";

	public Citation(int pmid, String title) {
		this(String.valueOf(pmid), title);
	}

	public Citation(String pmid, String title) {
		this.pmid = pmid;
		this.title = title == null ? "" : title;
	}

	public Citation(String viewcitLink) throws ParseException {
		if (viewcitLink == null || !viewcitLink.startsWith("viewcit:"))
			throw new ParseException("not a citation link: " + viewcitLink, 0);
		int q = viewcitLink.indexOf('?');
		int t = viewcitLink.indexOf("title=", q);
		String params = q < 0 ? "" : viewcitLink.substring(q + 1, t < 0 ? viewcitLink.length() : t);
		String id = null;
		for (String pair : params.split("&")) {
			if (pair.startsWith("id="))
				id = pair.substring(3);
		}
		if (id == null || !id.matches("\\d+"))
			throw new ParseException("no PMID in " + viewcitLink, q < 0 ? 0 : q);
		pmid = id;
		title = t < 0 ? "" : viewcitLink.substring(t + "title=".length());
	}

	private Citation(Parcel in) {
		pmid = in.readString();
		title = in.readString();
		anchor = in.readString();
	}

	public String getPMID() {
		return pmid;
	}

	/** The PMID as a number, -1 when there is none. */
	public int getPMIDInt() {
		try {
			return Integer.parseInt(pmid);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	/** The anchor in the page to open at, "" when none. */
	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor == null ? "" : anchor;
	}

	public boolean isFavorited(Context context) {
		return FavoritesDB.getInstance(context).containsSavable(this);
	}

	/** Tagged with a tag of the user's own (the pin is not one). */
	public boolean isTagged(Context context) {
		return FavoritesDB.getInstance(context).hasUserTags(this);
	}

	/** A citation page of the Medline server ({base}ncapi/PMID) or a citation link with an id. */
	public static boolean isCitationUrl(String url) {
		if (url == null)
			return false;
		return url.matches("^\\w+://.*/ncapi/\\d+([?#].*)?$")
				|| url.startsWith("viewcit:") && url.matches(".*[?&]id=\\d+.*");
	}

	@Override
	public String getSavableType() {
		return SAVABLE_TYPE;
	}

	@Override
	public String getSavableId() {
		return pmid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pmid);
		dest.writeString(title);
		dest.writeString(anchor);
	}

	public static final Creator<Citation> CREATOR = new Creator<Citation>() {
		@Override
		public Citation createFromParcel(Parcel in) {
			return new Citation(in);
		}

		@Override
		public Citation[] newArray(int size) {
			return new Citation[size];
		}
	};
}
