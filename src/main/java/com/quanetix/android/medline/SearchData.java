package com.quanetix.android.medline;

import android.os.Parcel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;

/**
 * A Medline search, as the query of a searchdb:// link gives it (decoded, as Uri.getQuery returns
 * it): "term=WORDS" or the bare words searches the citations; "id=PMID" lists the citations
 * related to that one; "TITLE=..." (always last, taken as it is) names the search. The query
 * itself is the search's id among the saved items.
 */
public class SearchData implements MedlineDBSavable {

	public static final String SAVABLE_TYPE = "search";

	private final String query;
	private String pmid;
	private String terms;
	private String title;

	public SearchData(String query) throws ParseException {
		if (query == null)
			throw new ParseException("no query", 0);
		this.query = query;
		String params = query;
		int t = query.indexOf(Citation.FieldName.TITLE.name() + "=");
		if (t == 0 || t > 0 && query.charAt(t - 1) == '&') {
			title = query.substring(t + Citation.FieldName.TITLE.name().length() + 1);
			params = query.substring(0, t);
		}
		for (String pair : params.split("&")) {
			if (pair.startsWith("id="))
				pmid = pair.substring(3);
			else if (pair.startsWith("term="))
				terms = pair.substring(5).replace('+', ' ').trim();
			else if (!pair.contains("=") && !pair.trim().isEmpty() && terms == null)
				terms = pair.replace('+', ' ').trim();
		}
		if (pmid != null && !pmid.matches("\\d+"))
			throw new ParseException("bad PMID in " + query, 0);
		if (pmid == null && (terms == null || terms.isEmpty()))
			throw new ParseException("no search terms in " + query, 0);
	}

	/** The search's parameters for the Medline server's search: "term=..." and/or "id=...", encoded. */
	public String toUrlParams() {
		try {
			String params = terms == null ? "" : "term=" + URLEncoder.encode(terms, "UTF-8");
			if (pmid != null)
				params += (params.isEmpty() ? "" : "&") + "id=" + pmid;
			return params;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getTitle() {
		if (title != null && !title.isEmpty())
			return title;
		return terms != null ? terms : "PMID " + pmid;
	}

	@Override
	public String getSavableType() {
		return SAVABLE_TYPE;
	}

	@Override
	public String getSavableId() {
		return query;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(query);
	}

	public static final Creator<SearchData> CREATOR = new Creator<SearchData>() {
		@Override
		public SearchData createFromParcel(Parcel in) {
			try {
				return new SearchData(in.readString());
			} catch (ParseException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public SearchData[] newArray(int size) {
			return new SearchData[size];
		}
	};
}
