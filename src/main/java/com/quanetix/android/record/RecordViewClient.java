package com.quanetix.android.record;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView;

import java.net.URISyntaxException;
import java.text.ParseException;

/**
 * Where the links of a record's HTML go: intent: links to the app they name, mail and phone links
 * to those apps, web links where UBUrl.webLaunch sends them (web: to the device's browser, others
 * to WebActivity; PDF links to UBUrl.launchIfPDF's viewer), image links to ImageActivity, a note's
 * highlight to the note editor (with a notes handler), Medline links as the in-app web view's
 * (medlineLaunch), the app's own links (records, search) to their screens
 * (NotifActivity.handleCustomUri).
 */
public class RecordViewClient extends WebViewClient {

	private static final String TAG = "UB_RecordViewClient";

	private final Activity activity;
	private final Record record;
	private final Handler notesHandler;

	/**
	 * The client of a view showing record (whose images count their views under it); a tapped
	 * note opens in the note editor, which answers notesHandler, when there is one.
	 */
	public RecordViewClient(Activity activity, Record record, Handler notesHandler) {
		this.activity = activity;
		this.record = record;
		this.notesHandler = notesHandler;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		String url = request.getUrl().toString();
		if (checkIntentUrl(view, url))
			return true;
		Bundle bundle = new Bundle();
		if (hitTest(activity, view, url, bundle, true, false) == 1) {
			String s;
			String[] imageLinkInfo = bundle.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
			if ((s = bundle.getString(RecordView.BundleKey.MAILTO.name())) != null) {
				UBActivity.emailLaunch(s, activity);
			} else if ((s = bundle.getString(RecordView.BundleKey.PHONE.name())) != null) {
				UBActivity.phoneLaunch(s, activity);
			} else if (bundle.getString(RecordView.BundleKey.WEB_LINK.name()) != null) {
				if (!UBUrl.launchIfPDF(activity, url, false))
					UBUrl.webLaunch(url, activity, null);
			} else if (imageLinkInfo != null) {
				Intent intent = new Intent(activity, ImageActivity.class);
				intent.putExtra(UBActivity.IntentExtraField.image_link_info.name(), imageLinkInfo);
				intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
				activity.startActivity(intent);
			}
			return true;
		}
		if (notesHandler != null && Note.isNoteUrl(url)) {
			Note note = NotesDB.getInstance(activity).getNoteById(Integer.parseInt(request.getUrl().getQueryParameter("noteid")));
			NotesView nv = new NotesView(activity, notesHandler, note, -1, true);
			nv.showNotesDialog(nv);
			return true;
		}
		if (medlineLaunch(activity, url, bundle))
			return true;
		StringBuilder err = new StringBuilder();
		Intent intent = NotifActivity.handleCustomUri(url, activity, err, -1);
		if (intent != null)
			activity.startActivityForResult(intent, 0);
		else if (err.length() > 0)
			UBActivity.showMessageDialog(activity, err.toString(), null, null);
		else
			Logr.w(TAG, "link not followed: " + url);
		return true;
	}

	/**
	 * Starts the app an intent: link names (or loads its browser_fallback_url when there is none);
	 * true when the url was such a link.
	 */
	public static boolean checkIntentUrl(WebView view, String url) {
		if (url == null || !url.startsWith("intent:"))
			return false;
		try {
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			try {
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				String fallback = intent.getStringExtra("browser_fallback_url");
				if (fallback != null)
					view.loadUrl(fallback);
			}
		} catch (URISyntaxException e) {
			Logr.w(TAG, "bad intent link " + url + ": " + e);
		}
		return true;
	}

	/**
	 * Finds what a link is. Returns 1 and puts in out: MAILTO (mailto:), PHONE (tel:), WEB_LINK
	 * (http:, https:, web:, svc: links; with internalLinks those but web: go under
	 * INTERNAL_WEB_LINK, as do links to the app's own server from a page of that server, which the
	 * web views showing its pages open in place), and with images IMAGE_LINK_INFO (img:, cat: and
	 * plain image links, as BundleImage.processImageUrl parts). Returns 0 for any other link.
	 */
	public static int hitTest(Activity activity, WebView view, String url, Bundle out, boolean images, boolean internalLinks) {
		if (url == null)
			return 0;
		String lower = url.toLowerCase();
		String[] image = images ? BundleImage.processImageUrl(url) : null;
		if (lower.startsWith("mailto:")) {
			out.putString(RecordView.BundleKey.MAILTO.name(), url);
		} else if (lower.startsWith("tel:")) {
			out.putString(RecordView.BundleKey.PHONE.name(), url);
		} else if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("web:")
				|| lower.startsWith("svc:")) {
			String base = PropsLoader.getProperties(activity).getBaseUrl(activity);
			String page = view == null ? null : view.getUrl();
			boolean internal = (internalLinks && !lower.startsWith("web:"))
					|| (url.startsWith(base) && page != null && page.startsWith(base));
			out.putString((internal ? RecordView.BundleKey.INTERNAL_WEB_LINK : RecordView.BundleKey.WEB_LINK).name(),
					url.replaceFirst("^(web|svc):", ""));
		} else if (image != null
				&& (lower.startsWith("img:") || lower.startsWith("cat:") || BundleImage.isProperImageUrl(url))) {
			out.putStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name(), image);
		} else {
			return 0;
		}
		return 1;
	}

	/**
	 * Opens a Medline link: viewdb://medline (when Medline is enabled) and citation links on the
	 * citation, searchdb:// links on their search; false for any other link. bun takes the
	 * citation's link.
	 */
	public static boolean medlineLaunch(final Activity activity, String urlString, final Bundle bun) {
		final MedlineCategory mc = new MedlineCategory(activity);

		// viewdb://medline links open the citation in a MedlineActivity.
		if (mc.getMedlineEnabled() && urlString.startsWith("viewdb://medline")) {
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					String linkString = bun.getString(RecordView.BundleKey.MEDLINE_LINK.name());
					if (linkString != null) {
						try {
							// Launch new MedlineActivity
							UBActivity.openMedlineActivity(activity, mc, new Citation(linkString));
						}
						catch (ParseException e) {e.printStackTrace();}
					}
					return false;
				}
			});
			MedlCitationFrag.handleViewdbMedlineLink(activity, urlString, mc, bun, handler);
			return true;
		}

		if (Citation.isCitationUrl(urlString)) {
			UBUrl.pmidLaunch(urlString, activity, mc);
			return true;
		}
		if (urlString.startsWith("searchdb://")) {
			UBUrl.searchDBLaunch(urlString, activity, mc, null);
			return true;
		}
		return false;
	}
}
