package com.quanetix.android.medline;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONException;
import org.json.JSONObject;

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

	/** Posts the share text to the handler (obj), or null when the title cannot be had. */
	public void getShareLinkASync(final Handler handler) {
		String ck = PropsLoader.getProperties(activity).getCustomerKey();
		String url = medlCat.getBaseUrl() + "tapi/" + pmid + "?ck=" + ck + "&ln=" + activity.getString(R.string.country_code);
		HttpConn.getWebDataInThread(url, new Handler(msg -> {
			String text = null;
			if (msg.obj != null) {
				try {
					text = new JSONObject((String) msg.obj).getString(Citation.FieldName.TITLE.name()) + "\n"
							+ "https://www." + MedlineCategory.PMID_PREFIX_2 + pmid
							+ (hasPDF ? "\n" + activity.getString(R.string.medl_share_has_pdf) : "");
				} catch (JSONException e) {
					text = null;
				}
			}
			handler.sendMessage(Message.obtain(handler, 0, text));
			return true;
		}), true, ck, UBActivity.getDeviceID(activity), UBActivity.getPlatform(activity),
				PropsLoader.getCreatorId(activity), UBActivity.getPartnerId(activity));
	}
}
