package com.quanetix.android.record;

import android.net.Uri;

/**
 * A record link, quanetix://record?cat=CAT&amp;id=ID: the record's category and id, each -1 when
 * the link does not give it as a number.
 */
public class RecordUrl {

	private final String link;
	private final int catCode;
	private final int id;

	public RecordUrl(String link) {
		this.link = link;
		Uri uri = Uri.parse(link);
		catCode = number(uri, "cat");
		id = number(uri, "id");
	}

	private static int number(Uri uri, String name) {
		try {
			return Integer.parseInt(uri.getQueryParameter(name));
		} catch (NumberFormatException | UnsupportedOperationException e) {
			return -1;
		}
	}

	public int getCatCode() {
		return catCode;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return link;
	}
}
