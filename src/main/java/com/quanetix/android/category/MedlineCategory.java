package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Medline category: the Medline part of the server ({base URL}{servlet}/medline/) and
 * whether Medline is on (setting medline_enabled). Its links: viewdb://medline?id=PMID (a
 * citation), viewdb://grapherence?id=PMID (its graph) and PubMed page links (PMID_PREFIX_2 PMID).
 */
public class MedlineCategory implements Parcelable {

	public static final String PMID_PREFIX_2 = "ncbi.nlm.nih.gov/pubmed/";

	private static final Pattern ID_PARAM = Pattern.compile("[?&]id=(\\d+)");
	private static final Pattern PREFIX_2_PMID = Pattern.compile(Pattern.quote(PMID_PREFIX_2) + "(\\d+)");

	private final String baseUrl;
	private final boolean medlineEnabled;

	public MedlineCategory(Context context) {
		PropsLoader props = PropsLoader.getProperties(context);
		baseUrl = props.getBaseUrl(context) + UBActivity.getMainServletName() + "/medline/";
		medlineEnabled = Boolean.parseBoolean(props.getProperty(PropsLoader.Property.medline_enabled, "false"));
	}

	private MedlineCategory(Parcel in) {
		baseUrl = in.readString();
		medlineEnabled = in.readInt() == 1;
	}

	/** The Medline server's base URL, ending in "/". */
	public String getBaseUrl() {
		return baseUrl;
	}

	public boolean getMedlineEnabled() {
		return medlineEnabled;
	}

	public static boolean isMedlineUrl(String url) {
		return getPMIDFromUrl(url) != null;
	}

	/** The PMID of a viewdb://medline, viewdb://grapherence or PubMed link; null for other links. */
	public static String getPMIDFromUrl(String url) {
		if (url == null)
			return null;
		Matcher m;
		if (url.startsWith("viewdb://medline") || url.startsWith("viewdb://grapherence"))
			m = ID_PARAM.matcher(url);
		else
			m = PREFIX_2_PMID.matcher(url);
		return m.find() ? m.group(1) : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(baseUrl);
		dest.writeInt(medlineEnabled ? 1 : 0);
	}

	public static final Creator<MedlineCategory> CREATOR = new Creator<MedlineCategory>() {
		@Override
		public MedlineCategory createFromParcel(Parcel in) {
			return new MedlineCategory(in);
		}

		@Override
		public MedlineCategory[] newArray(int size) {
			return new MedlineCategory[size];
		}
	};
}
