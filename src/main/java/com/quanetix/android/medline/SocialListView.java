package com.quanetix.android.medline;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.quanetix.android.R;
import com.quanetix.android.category.MedlineCategory;

/**
 * What a citation is shared as: its title (from the Medline server), its public PubMed link and,
 * when the citation has a free PDF, a word that it has.
 */
public class SocialListView {

	private final Activity activity;
	private final String pmid;
	private final boolean hasPDF;
	private final MedlineCategory medlCat;

	public SocialListView(Activity activity, String pmid, boolean hasPDF, MedlineCategory medlCat) {
		this.activity = activity;
		this.pmid = pmid;
		this.hasPDF = hasPDF;
		this.medlCat = medlCat;
	}

	/**
	 * Posts the share text to the handler (obj), or null when the server's answer has no title (or
	 * an empty one); nothing when there is no answer (see MedlCitationFrag.getCitationTitleFromJSONGivenPMID).
	 */
	public void getShareLinkASync(final Handler handler) {
		MedlCitationFrag.getCitationTitleFromJSONGivenPMID(activity, medlCat, pmid, new Handler(msg -> {
			String title = (String) msg.obj;
			String text = title.isEmpty() ? null : title + "\n"
					+ "https://www." + MedlineCategory.PMID_PREFIX_2 + pmid
					+ (hasPDF ? "\n" + activity.getString(R.string.medl_share_has_pdf) : "");
			handler.sendMessage(Message.obtain(handler, 0, text));
			return true;
		}));
	}
}
