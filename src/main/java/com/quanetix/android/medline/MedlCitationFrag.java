/*
 * Shows one citation in a WebView, in one of two modes: a detail page with notes, favorite, tag
 * and share buttons, or a graph screen that switches between proximity and timeline SVG
 * renderings. onCreate reads the citation, category and mode from the arguments bundle.
 * onCreateView builds the layout for that mode and starts the first load through
 * processMedlineURL. The nested WebViewClient injects asset scripts after each page, replays
 * stored note highlights, and sends tapped links to email, phone, PDF, note, search or graph
 * handling. Handlers carry results from background threads and the chrome client back to the
 * thread that created them, and all paths share the citation, category, WebView and curUrl fields.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.RecordWebChromeClient;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.RecordView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that displays detail for a Medline citation.
 */
public class MedlCitationFrag extends Fragment {
	private static final String TAG = "ub-" + MedlCitationFrag.class.getSimpleName();
	/**
	 * Keys for the arguments bundle. PARAM_UI_MODE_ORD stores a UIMode ordinal, which onCreate
	 * decodes with values()[...], so reordering the enum constants changes what stored arguments
	 * mean.
	 */
	public static final String PARAM_CITATION = "citation", PARAM_UI_MODE_ORD = "uiModeOrd", PARAM_MEDL_CAT = "medlCat",
			PARAM_SAVED_ITEM_TABLET_ACTIVITY = "savedItemTabletAct";

	/**
	 * The ordinal of these constants also travels as Message.arg1 to resultsLinkHandler.
	 */
	public enum UIMode { citation_view, grapherence_view }

	/**
	 * unset is the starting value, so the first setGraphViewButtons call is never skipped as a
	 * repeat.
	 */
	public enum GrapherenceViewType { unset, proximity, timeline }

	private MedlineCategory mCat;
	private Citation citation;
	private UIMode uiMode;
	private WebView wv;
	private RelativeLayout pbrl;
	private ViewGroup recButtonsVG;
	private TextView timelineTV, proximityTV, headerTV = null;
	private GrapherenceViewType curGVT = GrapherenceViewType.unset;
	/**
	 * Set by the host. When resultsLinkHandler is null, graph navigation opens a new activity
	 * instead of posting a message.
	 */
	private Handler resultsLinkHandler = null, interceptRequestHandler = null;
	/**
	 * Non-null only while a load that this fragment started is in progress. onPageStarted shows
	 * the progress wheel only then, and onPageFinished replays notes only then.
	 */
	private String curUrl = null;
	private NotesDB ndb;
	private NotesListAdapter notesAdapter;
	/**
	 * -1 means there is no citation or no usable PMID, and notes lookups are skipped.
	 */
	private int pmidInt = -1;
	private boolean isSavedItemTabletActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All state comes from the arguments bundle. Without a bundle, every field keeps its
		// default.
		Bundle bun = getArguments();
		if (bun != null) {
			citation = bun.getParcelable(PARAM_CITATION);
			mCat = bun.getParcelable(PARAM_MEDL_CAT);
			// A missing mode key reads as 0, which is citation_view.
			uiMode = UIMode.values()[bun.getInt(PARAM_UI_MODE_ORD)];
			isSavedItemTabletActivity = bun.getBoolean(PARAM_SAVED_ITEM_TABLET_ACTIVITY, false);

			// ndb stays null when the notes resource is absent, and then notesHandler ignores
			// every message.
			if (UBActivity.hasNotesResource(getContext()))
				ndb = NotesDB.getInstance(getContext());
			ArrayList<Note> notes = new ArrayList<Note>();
			if (citation != null)
				pmidInt = citation.getPMIDInt();
			if (pmidInt != -1 && ndb != null) {
				notes = ndb.getNotesListByCode(pmidInt);
			}
			// The adapter starts with the notes stored for this PMID, or with an empty list.
			notesAdapter = new NotesListAdapter(getActivity(), notes, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be an AppCompatActivity, because its inflater and support action bar are
		// used.
		AppCompatActivity af = (AppCompatActivity) getActivity();
		LayoutInflater li = af.getLayoutInflater();
		ViewGroup vg;
		Citation c = citation;
		boolean inTabMode = UBActivity.getTabMode();
		if (uiMode == UIMode.grapherence_view) {
			vg = (ViewGroup) li.inflate(R.layout.medl_grapherence_web_view, null);
			wv = vg.findViewById(R.id.wv);
			RelativeLayout titleRL = (RelativeLayout) li.inflate(R.layout.medl_grapherence_title_rl, null);
			// Inside a MedlineTabActivity, back navigates within the tabs. Any other host activity
			// is finished.
			Button b = titleRL.findViewById(R.id.back_b);
			b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					if (activity != null && activity instanceof MedlineTabActivity) {
						((MedlineTabActivity) activity).goBack();
					} else if (activity != null) {
						activity.finish();
					}
				}
			});
			b = titleRL.findViewById(R.id.info_b);
			b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Help is shown only when a category is present, since the dialog needs it.
					if (mCat != null)
						MedlineActivity.showTipsDialog(getActivity(), mCat, "Grapherence\u2122 Help", "graph-help");
				}
			});

			headerTV = titleRL.findViewById(R.id.tv);
			Log.i("jjj", "c.getTitle(): " + c.getTitle());
			headerTV.setText(c.getTitle());
			// There is no record button bar in graph mode, so updateNotes,
			// updateFavoriteAndTagButtons and updateShareButton may only run in citation view.
			recButtonsVG = null;

			proximityTV = vg.findViewById(R.id.proximity_tv);
			proximityTV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setGraphViewButtons(MedlCitationFrag.GrapherenceViewType.proximity);
				}
			});
			timelineTV = vg.findViewById(R.id.timeline_tv);
			timelineTV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setGraphViewButtons(MedlCitationFrag.GrapherenceViewType.timeline);
				}
			});
			RelativeLayout toolbarRL = vg.findViewById(R.id.toolbar);
			toolbarRL.addView(titleRL);

			// Selects the proximity tab, which also loads the proximity SVG.
			setGraphViewButtons(GrapherenceViewType.proximity);

			// A scale of 1 combined with overview mode and a wide viewport opens the graph fully
			// zoomed out, so the whole SVG fits the screen width.
			wv.setInitialScale(1);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(true);
		} else {
			// In tab mode the tablet layout is used.
			vg = (ViewGroup) li.inflate(inTabMode ? R.layout.medl_web_view_tablet : R.layout.medl_web_view, null);
			wv = vg.findViewById(R.id.wv);
			Button b = vg.findViewById(R.id.home_b);
			if (b != null) {
				// The home button is wired only in tab mode outside the saved-item tablet
				// activity. Everywhere else it is hidden.
				if (inTabMode && !isSavedItemTabletActivity)
					b.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							UBActivity.goHome(getActivity());
						}
					});
				else
					b.setVisibility(View.GONE);
			}

			ImageView iv = vg.findViewById(R.id.back_button_iv);
			if (iv != null) {

				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity activity = getActivity();
						if (activity != null && activity instanceof MedlineTabActivity) {
							((MedlineTabActivity) activity).goBack();
						} else if (activity != null) {
							activity.finish();
						}
					}
				});
			}
			b = vg.findViewById(R.id.info_b);
			if (b != null) {
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MedlineActivity.showTipsDialog(af, mCat, "Key",
								UBActivity.appendUnboundParams(af, "citationkey?"));
					}
				});
			}

			recButtonsVG = vg.findViewById(R.id.rec_buttons_vg);
			timelineTV = proximityTV = null;

			// Fills the record buttons from the database and starts the PDF-info request before
			// the citation page loads.
			updateNotes();
			updateFavoriteAndTagButtons();
			updateShareButton();

			// The citation is added to history each time this view is created.
			HistoryDB.getInstance(getContext()).addSavable(c, false);

			// isInitial true loads the citation page into this WebView and sets curUrl.
			processMedlineURL(getCitationUrl(c), true);
		}
		ActionBar ab = af.getSupportActionBar();
		if (ab != null)
			ab.hide();

		pbrl = vg.findViewById(R.id.progress_wheel_rl);
		// The injected scripts and the javascript: calls made after each load need JavaScript and
		// DOM storage.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);

		wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
		wv.getSettings().setAllowFileAccessFromFileURLs(false);

		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);
		wv.getSettings().setAllowFileAccess(true);
		// The web client routes taps and replays notes. The chrome client receives the notes and
		// search handlers that page actions report to.
		wv.setWebViewClient(new CitationWebViewClient());
		wv.setWebChromeClient(
				new RecordWebChromeClient(getActivity(), null, null, notesHandler, null, fulltextSearchHandler,
						medlSearchHandler));
		wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// In tab mode the graph header title is shown only in landscape.
		if (inTabMode)
			showOrHideHeaderTitle(UBActivity.isLandscape(getActivity()));

		return vg;
	}

	/**
	 * For PMID 12345 this gives base + "ncapi/12345?ck=<customer key>".
	 */
	private String getCitationUrl(Citation c) {
		return mCat.getBaseUrl() + "ncapi/" + c.getPMID()
				+ "?ck=" + PropsLoader.getProperties(getContext()).getCustomerKey();
	}

	/**
	 * The proximity graph is "pmidgvo/12345.svg?ck=..." and the timeline graph is
	 * "pmidgvo/12345.svg?t=d&ck=...". The ".svg" part is what getIsGrapherenceUrl recognises.
	 */
	private String getGrapherenceUrl(Citation c, boolean isTL) {
		return mCat.getBaseUrl()
				+ "pmidgvo/" + c.getPMID() + ".svg?" + (isTL ? "t=d&" : "")
				+ "ck=" + PropsLoader.getProperties(getContext()).getCustomerKey();
	}

	/**
	 * Runs the HEAD probe on a new thread and posts the resulting link, or null, in Message.obj.
	 * The handler must belong to a thread with a Looper.
	 */
	private static void getPDFLink(final String urlString, final Handler postThreadHandler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String pdfLink = getPDFLink(urlString);
				Message m = new Message();
				m.obj = pdfLink;
				postThreadHandler.sendMessage(m);
			}
		});
		t.start();
	}

	/**
	 * Follows 301, 302 and 303 responses through their Location header recursively. It returns the
	 * final URL when its content type is application/pdf or missing, and null otherwise. A missing
	 * Location makes new URL throw MalformedURLException, which is an IOException, so the result
	 * is null.
	 */
	private static String getPDFLink(String urlString) {
		try {
			URL url = new URL(urlString);
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			huc.setRequestMethod("HEAD");
			if (isRedirect(huc.getResponseCode())) {
				return getPDFLink(huc.getHeaderField("Location"));
			} else {
				String contentType = huc.getContentType();
				return contentType == null || contentType.equals("application/pdf") ? urlString : null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only 301, 302 and 303 count as redirects. 200, 307, 308 and every other status return false.
	 */
	private static boolean isRedirect(int status) {
		if (status != HttpURLConnection.HTTP_OK) {
			if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_SEE_OTHER) {
				return true;
			}
		}
		return false;
	}

	private boolean processMedlineURL(String url, boolean isInitial) {
		Log.i(TAG, "MelCitationFrag, processMedlineURL, url: " + url);
		Activity activity = getActivity();
		if (activity == null)
			return false;
		if (Citation.isCitationUrl(url)) {
			HttpConn.loadUrlWithHeaders(activity, wv, url);
			// Recorded so that onPageStarted shows the progress wheel and onPageFinished replays
			// notes for this load.
			curUrl = url;
			return true;
		} else {
			if (url.startsWith("searchdb://")) {
				return UBUrl.searchDBLaunch(url, activity, mCat, resultsLinkHandler);
			} else if (getIsGrapherenceUrl(url)) {
				// isInitial separates the fragment's own SVG loads from graph links tapped in the
				// page.
				if (isInitial) {
					HttpConn.loadUrlWithHeaders(activity, wv, url);
					return true;
				}
				if (resultsLinkHandler != null) {
					Message msg = new Message();
					msg.obj = citation;
					msg.arg1 = UIMode.grapherence_view.ordinal();
					resultsLinkHandler.sendMessage(msg);
				} else
					UBActivity.openMedlineActivity(activity, mCat, citation, false, false, null,
							UIMode.grapherence_view, null);
				return true;
			} else {
				if (url.startsWith("web://opurl"))
					url = url.replace("web://opurl?", "");
				UBUrl.webLaunch(url, activity, null);
				return true;
			}
		}
	}

	/**
	 * Acts only in grapherence view, the only one whose header (headerTV) is set.
	 */
	public void showOrHideHeaderTitle(boolean isLandscape) {
		if (uiMode == UIMode.grapherence_view && headerTV != null)
			headerTV.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
	}

	public UIMode getUIMode() {
		return uiMode;
	}

	public void setResultsLinkHandler(Handler rlh) {
		resultsLinkHandler = rlh;
	}

	public void setInterceptRequestHandler(Handler iqh) {
		interceptRequestHandler = iqh;
	}

	/**
	 * Posts the citation in obj and the mode ordinal in arg1 when the host supplied a handler.
	 * Otherwise it opens a new activity in that mode.
	 */
	private void openGrapherenceLink(Citation aCitation, UIMode aUIMode) {
		if (resultsLinkHandler != null) {
			Message msg = new Message();
			msg.obj = aCitation;
			msg.arg1 = aUIMode.ordinal();
			resultsLinkHandler.sendMessage(msg);
		} else
			UBActivity.openMedlineActivity(getActivity(), mCat, aCitation, false, false, null,
					aUIMode, null);
	}

	public static String getPMID(String url) {
		Uri uri = Uri.parse(url);
		String queryStr = uri.getQuery();
		StringTokenizer st = new StringTokenizer(queryStr, "&");
		String nvPair, name;
		while (st.hasMoreTokens()) {
			nvPair = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(nvPair, "=");
			if (st2.countTokens() != 2)
				continue;
			name = st2.nextToken();
			if (name.equals("id"))
				return st2.nextToken();
		}
		return null;
	}

	private class CitationWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Only loads that the fragment started itself hide the page behind the progress wheel.
			// Loads driven by links stay visible.
			if (curUrl != null) {
				wv.setVisibility(View.GONE);
				if (pbrl != null)
					pbrl.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Nothing is done once the fragment is detached.
			Context ctx = getContext();
			if (ctx == null)
				return;

			// Every finished load counts as a document view, including SVG loads and anchor
			// reloads.
			UBActivity.incrementDocViewCount(ctx);

			// The scripts are injected into every finished page, before any of the javascript:
			// calls below run against it.
			injectJS("notes_an.js");
			injectJS("notes.js");
			injectJS("jquery-3.4.1.min.js");
			injectJS("highlight.js");

			// Stored notes are replayed only after the fragment's own loads, and only when the
			// notes resource exists.
			if (curUrl != null && UBActivity.hasNotesResource(ctx)) {
				String notes = getJSONForNoteHighlight();
				JSONArray jsarr = null;
				// Notes that fail to parse as JSON are treated as no notes.
				if (notes != null) {
					try {
						jsarr = new JSONArray(notes);
					} catch (JSONException e) {

					}
				}
				if (jsarr != null && jsarr.length() > 0) {
					Log.i(TAG, "getJSONFORNOTE: " + notes);
					// getJSONForNoteHighlight has already escaped the string so it can sit inside
					// this single-quoted literal.
					wv.loadUrl("javascript: listNotes('" + notes + "')");
					wv.loadUrl(
							"javascript: $(document).taphold(function(event) {alert(JSON.stringify(getHTMLOfSelection(50)));});");
					// After a 10 ms delay, a citation anchor is applied. With curUrl "u?ck=k#old"
					// and anchor "sec2", the page reloads as "u?ck=k#sec2". Without a '#', "#sec2"
					// is appended. Clearing curUrl afterwards stops the reload's own
					// onPageFinished from running this step again.
					Handler h = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							String anchor = citation.getAnchor();
							if (!anchor.equals("")) {
								if (curUrl.contains("#")) {
									String[] strAR = curUrl.split("#");
									curUrl = strAR[0] + "#" + anchor;
								} else {
									curUrl += "#" + anchor;
								}
								wv.loadUrl("javascript: pageScrollListener()");
								HttpConn.loadUrlWithHeaders(getActivity(), wv, curUrl);
								curUrl = null;
							} else
								wv.loadUrl("javascript: pageScrollListener()");
							return false;
						}
					});
					h.sendEmptyMessageDelayed(0, 10);
				} else {
					// With no notes, curUrl is cleared so later loads are not treated as the
					// fragment's own.
					curUrl = null;
				}
			}

			// The page is shown and the wheel hidden at the end of every load, whether or not
			// notes ran.
			wv.setVisibility(View.VISIBLE);
			if (pbrl != null)
				pbrl.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			final String url = request.getUrl().toString();
			Log.i("jjj", "citation frag url: " + url);
			final AppCompatActivity activity = (AppCompatActivity) getActivity();
			// first check URL with Intent to see if it can be handled by other apps/means
			if (RecordViewClient.checkIntentUrl(view, url))
				return true;
			Bundle bundle = new Bundle();
			// a graph node's PubMed link is no web link here: it opens its citation (below)
			boolean isGraphNodeLink = uiMode == UIMode.grapherence_view && url.contains(MedlineCategory.PMID_PREFIX_2);
			int response = isGraphNodeLink ? 0 : RecordViewClient.hitTest(activity, view, url, bundle, false, false);
			// Only a hitTest result of 1 reads the bundle. Email is tried first, then phone, then
			// PDF, then a plain web link.
			if (response == 1) {
				String mailTo = bundle.getString(RecordView.BundleKey.MAILTO.name());
				if (mailTo != null) {
					UBActivity.emailLaunch(mailTo, activity);
					return true;
				}
				String phone = bundle.getString(RecordView.BundleKey.PHONE.name());
				if (phone != null) {
					UBActivity.phoneLaunch(phone, activity);
					return true;
				}
				if (UBUrl.launchIfPDF(activity, url, false)) {
					return true;
				}
				if (bundle.getString(RecordView.BundleKey.WEB_LINK.name()) != null) {
					UBUrl.webLaunch(url, activity, null);
					return true;
				}
			}
			// The note id comes from the "noteid" query parameter. The dialog reports edits back
			// through notesHandler.
			if (Note.isNoteUrl(url)) {
				Uri uri = Uri.parse(url);
				int dbID = Integer.parseInt(uri.getQueryParameter("noteid"));
				Note curNote = new NotesDB(activity).getNoteById(dbID);
				NotesView nv = new NotesView(activity, notesHandler, curNote, -1, true);
				nv.showNotesDialog(nv);
				return true;
			}

			String pmid = null;
			if (url.matches("searchdb://medline.*")) {
				pmid = getPMID(url);
				if (pmid != null) {
					curUrl = url;
					getCitationTitleFromJSONGivenPMID(activity, mCat, pmid, new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							String curTitle = (String) message.obj;
							String newUrl = curUrl + (curTitle == null || curTitle.length() == 0 ? "" :
									"&" + Citation.FieldName.TITLE.name() + "=" + curTitle);
							processMedlineURL(newUrl, false);
							return false;
						}
					}));
					return true;
				}
			}
			boolean isGrapherenceLink = url.startsWith("viewdb://grapherence")
					|| isGraphNodeLink;
			if (isGrapherenceLink) {
				String curPMID = MedlineCategory.getPMIDFromUrl(url);
				if (curPMID != null) {
					final int finalPMID = Integer.parseInt(curPMID);
					final UIMode newUIMode =
							isGraphNodeLink ?
									UIMode.citation_view :
									UIMode.grapherence_view;
					getCitationTitleFromJSONGivenPMID(activity, mCat, curPMID, new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							String curTitle = (String) message.obj;
							Citation aCitation = new Citation(finalPMID, curTitle);
							openGrapherenceLink(aCitation, newUIMode);
							wv.reload();
							return false;
						}
					}));
				}
			} else {
				if (pmid == null) {
					Log.i("jjj", "citation frag, no pmid");
					getPDFLink(url, new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							String pdfLink = (String) message.obj;
							Log.i("jjj", "citation pdfLink: " + pdfLink);
							Activity activity = getActivity();
							if (pdfLink != null && activity != null) {
								UBUrl.launchIfPDF(activity, pdfLink, true);
								Statistics stats = new Statistics();
								String stripped;
								int index = pdfLink.lastIndexOf('.');
								if (index != -1)
									stripped = pdfLink.substring(0, index);
								else
									stripped = pdfLink;
								stats.incrementMediaStat(activity, 364, 0, pmidInt,
										Statistics.MediaType.pdf.name(), stripped);
							} else
								processMedlineURL(url, false);
							return false;
						}
					}));
				}
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String headers = InAppWebView.getRequestHeaders(request);
			if (interceptRequestHandler != null && headers.contains("X-Requested-With")) {
				Message m = new Message();
				m.obj = headers;
				interceptRequestHandler.sendMessage(m);
			}

			return super.shouldInterceptRequest(view, request);
		}
	}

	/**
	 * what 0 changes nothing. what 2 removes the highlight and deletes the note. what 1 saves the
	 * note: a note with DBID -1 is inserted and highlighted under the id returned by the database,
	 * and an existing note is recoloured and updated. For all three, the host is told if it
	 * listens for data changes. Any other code returns false without notifying, and a null ndb
	 * ignores every message.
	 */
	protected Handler notesHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (ndb == null)
				return false;

			Note note = (Note) message.obj;
			String eval;
			switch (message.what) {
				case 0:
					break;
				case 2:
					eval = "javascript: androidUnHighlight(" + note.getDBID() + ")";
					wv.loadUrl(eval);
					ndb.removeNote(note);
					updateNotes();
					break;
				case 1:
					// Blue notes are stored as type MBN and every other colour as MLU.
					if (note.getColorInfo().getColorEnum() == Note.ColorEnum.blue)
						note.setType(Note.Type.MBN);
					else
						note.setType(Note.Type.MLU);
					note.setCatcode(364);
					// The note is keyed by the numeric PMID, so the citation's PMID must parse as
					// an int.
					note.setCode(Integer.parseInt(citation.getPMID()));
					note.setTitle(citation.getTitle());

					if (note.getDBID() == -1) {
						int dbID = ndb.addNote(note);
						String rgbColorString = note.getColorInfo().getColorRGB();
						eval = "javascript: androidHighlight(" + dbID + ", '" + note.getStartLocation() + "', "
								+ note.getLength() + ", '" + rgbColorString + "')";
						wv.loadUrl(eval);
						notesAdapter.addNote(note);
						Activity activity = getActivity();
						if (activity != null)
							((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(
									UBAndroid.AnalyticsView.note_created, null, "add", activity.getClass().getSimpleName(), ""
							);
					} else {
						eval = "javascript: androidChangeColor(" + note.getDBID() + ", '"
								+ note.getColorInfo().getColorRGB() + "')";
						wv.loadUrl(eval);
						ndb.updateNote(note);
					}

					notesAdapter.notifyDataSetChanged();
					updateNotes();
					break;
				default:
					return false;
			}
			if (getActivity() instanceof DataChangedListener)
				((DataChangedListener) getActivity()).notifyNotesChanged();
			return true;
		}
	});

	/**
	 * Opens SearchActivity with the selected text and records the term in search history. It is
	 * started from the fragment, so the result returns to this fragment.
	 */
	private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			String searchStr = (String) message.obj;
			Intent i = new Intent();
			Activity activity = getActivity();
			if (activity != null) {
				i.setClass(activity, SearchActivity.class);
				i.putExtra(UBActivity.IntentExtraField.search_data.name(), searchStr);
				startActivityForResult(i, 0);
				SearchHistoryDB.getInstance(activity).addSearchTerm(searchStr);
			}
			return false;
		}
	});

	/**
	 * Opens a Medline search for the selected text, provided the fragment is still attached.
	 */
	protected Handler medlSearchHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			String searchStr = (String) message.obj;
			Activity activity = getActivity();
			if (activity != null)
				MedlSearchFrag.openMedlActivityWithSearchStr(activity, searchStr);
			return false;
		}
	});

	/**
	 * Requests base + "tapi/<pmid>?ck=<key>&ln=<country code>" on a worker thread. It posts the
	 * TITLE field, or "" when the JSON lacks it or cannot be parsed. A null or empty response
	 * posts nothing, so callers' callbacks never run when the fetch fails.
	 */
	public static void getCitationTitleFromJSONGivenPMID(Context c, MedlineCategory mCat,
	                                              String pmid, final Handler postHandler) {
		String url;
		String ck = PropsLoader.getProperties(c).getCustomerKey();
		String ln = c.getString(R.string.country_code);
		url = mCat.getBaseUrl() + "tapi/" + pmid + "?ck=" + ck + "&ln=" + ln;

		HttpConn.getWebDataInThread(url, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				String resultStr = (String) message.obj;
				if (resultStr != null && resultStr.length() > 0) {
					JSONObject citationObj;
					try {
						citationObj = new JSONObject(resultStr);
						String title = citationObj.getString("TITLE");
						Message m = new Message();
						m.obj = title;
						postHandler.sendMessage(m);
					} catch (JSONException e) {
						Message m = new Message();
						m.obj = "";
						postHandler.sendMessage(m);
					}
				}
				return false;
			}
		}), true, ck, UBActivity.getDeviceID(c), UBActivity.getPlatform(c),
				PropsLoader.getCreatorId(c), UBActivity.getPartnerId(c));
	}

	public static boolean handleViewdbMedlineLink(Context c, String medlineUrlStr,
	                                       MedlineCategory mCat, final Bundle bundle, final Handler navigationHandler) {
		final String pmid = MedlineCategory.getPMIDFromUrl(medlineUrlStr);
		if (pmid == null)
			return false;
		getCitationTitleFromJSONGivenPMID(c, mCat, pmid, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				String citationtitle = (String) message.obj;
				bundle.putString(RecordView.BundleKey.MEDLINE_LINK.name(),
						"viewcit://?id=" + pmid + "&title=" + citationtitle);
				if (navigationHandler != null) {
					Message m = new Message();
					m.setData(bundle);
					navigationHandler.sendMessage(m);
				}
				return false;
			}
		}));
		return true;
	}

	public static boolean getIsGrapherenceUrl(String url) {
		return url.contains(".svg") || url.startsWith("viewdb://grapherence");
	}

	/**
	 * Choosing the tab that is already selected does nothing, which avoids reloading the same
	 * graph. Both tabs are reset to the default colours, then the chosen one is inverted and its
	 * SVG is loaded in place, since isInitial is true.
	 */
	private void setGraphViewButtons(GrapherenceViewType gvt) {
		if (gvt == curGVT)
			return;

		curGVT = gvt;

		proximityTV.setBackgroundResource(R.color.medl_bg_color);
		proximityTV.setTextColor(Color.BLACK);
		timelineTV.setBackgroundResource(R.color.medl_bg_color);
		timelineTV.setTextColor(Color.BLACK);

		int newViewBGColor =
				ResourcesCompat.getColor(getResources(), R.color.medl_bg_color, null);
		switch (gvt) {
			case proximity:
				proximityTV.setBackgroundColor(Color.BLACK);
				proximityTV.setTextColor(newViewBGColor);
				processMedlineURL(getGrapherenceUrl(citation, false), true);
				break;
			case timeline:
				timelineTV.setBackgroundColor(Color.BLACK);
				timelineTV.setTextColor(newViewBGColor);
				processMedlineURL(getGrapherenceUrl(citation, true), true);
				break;
		}
	}

	/**
	 * Each action runs page script that reports the selection through alert() with a prefix:
	 * ubcopy:, ubglimpse:, fts:, medlsearch: or ubnote:. Alerts reach the chrome client set in
	 * onCreateView. Items without a case are ignored.
	 */
	public void onContextualMenuItemClicked(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_copy:
				wv.loadUrl(
						"javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
				break;
			case R.id.action_glimpse:
				wv.loadUrl(
						"javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
				break;
			case R.id.action_fts:
				wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
				break;
			case R.id.action_medlsearch:
				wv.loadUrl(
						"javascript: alert('medlsearch:' + window.getSelection().toString())");
				break;
			case R.id.action_note:
				wv.loadUrl(
						"javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
				break;
		}
	}

	/**
	 * The whole asset is Base64-encoded, so quotes and newlines in the script cannot break the
	 * javascript: URL. The page decodes it with atob and appends it to the head as a script
	 * element. On failure the error is logged and the page runs without that script.
	 */
	private void injectJS(String fileName) {
		try {
			InputStream inputStream = getContext().getAssets().open(fileName);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			wv.loadUrl("javascript:(function() {" +
					"var parent = document.getElementsByTagName('head').item(0);" +
					"var script = document.createElement('script');" +
					"script.type = 'text/javascript';" +
					"script.innerHTML = window.atob('" + encoded + "');" +
					"parent.appendChild(script)" +
					"})()");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Clears every highlight, re-lists the stored notes in the page, and rebuilds the adapter from
	 * the database. The notes button is enabled, and shown with its active icon, only when at
	 * least one note exists.
	 */
	public void updateNotes() {
		Context c = getContext();
		wv.loadUrl("javascript: unHighlightAllNotes()");
		String notes = getJSONForNoteHighlight();
		if (notes != null) {
			wv.loadUrl("javascript: listNotes('" + notes + "')");
		}

		NotesDB ndb = NotesDB.getInstance(c);
		int pmid = citation.getPMIDInt();
		ArrayList<Note> notesList = new ArrayList<Note>();
		if (pmid != -1)
			notesList = ndb.getNotesListByCode(pmid);
		notesAdapter = new NotesListAdapter(getActivity(), notesList, null);

		Button b = recButtonsVG.findViewById(R.id.notes_b);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Activity context =
						getActivity();
				Intent intent =
						new Intent(context, NotesActivity.class);
				intent.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
				intent.putExtra(UBActivity.IntentExtraField.notes_record.name(),
						"" + citation.getPMID());
				// Started from the activity, so the notes list result returns to the host activity
				// rather than to this fragment.
				context.startActivityForResult(intent, NotesActivity.NOTES_LIST_REQUEST_CODE);
			}
		});
		b.setEnabled(notesAdapter.getCount() > 0);
		b.setBackgroundResource(notesAdapter.getCount() > 0 ? R.drawable.ic_medl_notes_btn :
				R.drawable.ic_medl_notes_btn_disabled);
	}

	/**
	 * Wires the favorite toggle and the tag dialog, and sets both icons from the current saved
	 * state.
	 */
	public void updateFavoriteAndTagButtons() {
		Context c = getContext();

		final Button tagB = recButtonsVG.findViewById(R.id.tag_b), favB = recButtonsVG.findViewById(R.id.favorite_b);
		favB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				boolean removed = false;
				if (context != null && citation != null) {
					if (citation.isFavorited(context)) {
						removeFavoriteCitation(context, citation, tagB, favB, null, false);
						removed = true;
					} else {
						addFavoriteCitation(context, citation, favB, null, false);
					}
				}
				// Favorite listeners are notified and the tap is logged even when no change was
				// made.
				DataChangedListener.favoritesChanged(getActivity());
				Activity activity = getActivity();
				if (activity != null) {
					UBAndroid ub = (UBAndroid) activity.getApplication();
					ub.logFirebaseAnalyticsEvent(
							UBAndroid.AnalyticsView.record_icons, null, "favorite", MedlCitationFrag.this == null ? "" : MedlCitationFrag.this.getClass().getSimpleName(), removed ? "remove" : "add"
					);
				}
			}
		});
		favB.setBackgroundResource(
				citation.isFavorited(c) ? R.drawable.ic_medl_fav_btn_on : R.drawable.ic_medl_fav_btn_off);
		tagB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final FragmentActivity activity = getActivity();
				TagDialogView tagView =
						new TagDialogView(activity, new FavMedRecord(activity, citation));
				tagView.show(activity, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						Context context = getContext();
						boolean isTagged = citation.isTagged(context);
						boolean isFavorited = citation.isFavorited(context);
						// Tagging a citation that is not yet a favorite also adds it to favorites.
						if (isTagged && !isFavorited)
							addFavoriteCitation(context, citation, favB, null, false);
						DataChangedListener.favoritesChanged(activity);
						tagB.setBackgroundResource(
								isTagged ? R.drawable.ic_medl_tag_btn_on : R.drawable.ic_medl_tag_btn_off);
						return false;
					}
				}));
			}
		});
		tagB.setBackgroundResource(
				citation.isTagged(c) ? R.drawable.ic_medl_tag_btn_on : R.drawable.ic_medl_tag_btn_off);

		// Each call sets the host's result to RESULT_FIRST_USER with the update_journals_from_web
		// flag.
		Intent i = new Intent();
		i.putExtra(UBActivity.IntentExtraField.update_journals_from_web.name(), true);
		getActivity().setResult(Activity.RESULT_FIRST_USER, i);
	}

	/**
	 * The toast shows at most 50 title characters. A 60-character title shows its first 50 plus
	 * "...". favImage must be an ImageView when isList is true and a Button otherwise.
	 */
	public static void addFavoriteCitation(Context c, Citation citation, View favImage, View delButton, boolean isList) {
		FavoritesDB.getInstance(c).addSavable(citation, true);
		String title = citation.getTitle();
		String restrictedTitle = title.substring(0, Math.min(50, title.length()));
		Toast.makeText(c,
				"\"" + (restrictedTitle.length() < title.length() ? restrictedTitle + "..." : restrictedTitle)
						+ "\" " + c.getString(R.string.added_to_favorites)
				, Toast.LENGTH_SHORT).show();
		if (isList) {
			((ImageView) favImage).setImageResource(R.drawable.btn_medl_results_list_fav_on);
		} else {
			((Button) favImage).setBackgroundResource(R.drawable.ic_medl_fav_btn_on);
		}
		if (delButton != null)
			delButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the citation from favorites and from every tag, then resets both icons. The views
	 * must be ImageViews when isList is true and Buttons otherwise.
	 */
	public static void removeFavoriteCitation(Context c, Citation citation, View tagImage, View favImage,
	                                   View delButton, boolean isList) {
		FavoritesDB.getInstance(c).removeSavable(citation);
		FavoritesDB.getInstance(c).removeRecFromAllTags(citation);
		Toast.makeText(c, "Citation removed.", Toast.LENGTH_SHORT).show();
		if (isList) {
			((ImageView) tagImage).setImageResource(R.drawable.btn_medl_results_list_tag_off);
			((ImageView) favImage).setImageResource(R.drawable.btn_medl_results_list_fav_off);
		} else {
			((Button) tagImage).setBackgroundResource(R.drawable.ic_medl_tag_btn_off);
			((Button) favImage).setBackgroundResource(R.drawable.ic_medl_fav_btn_off);
		}
		if (delButton != null)
			delButton.setVisibility(View.GONE);
	}

	/**
	 * A worker thread asks "ecittext" for the pdfinfo JSON. The handler takes pmcids.status as
	 * hasPDF, and a null, malformed or incomplete reply counts as false. The share button is wired
	 * only once this reply arrives. A tap then builds share text asynchronously and opens a
	 * chooser, logging the first 20 characters.
	 */
	public void updateShareButton() {
		final Handler ptHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				String result = (String) message.obj;
				boolean hasPDF;
				if (result != null) {
					JSONObject obj;
					try {
						obj = new JSONObject(result);
						obj = obj.getJSONObject("pmcids");
						hasPDF = obj.getBoolean("status");
					} catch (JSONException e) {
						e.printStackTrace();
						hasPDF = false;
					}
				} else
					hasPDF = false;
				final boolean finalHasPDF = hasPDF;
				Button b = recButtonsVG.findViewById(R.id.share_b);
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final Activity af = getActivity();
						if (af != null)
							new SocialListView(af, citation.getPMID(), finalHasPDF, mCat).getShareLinkASync(
									new Handler(new Handler.Callback() {
										@Override
										public boolean handleMessage(Message message) {
											String shareStr = (String) message.obj;
											if (shareStr != null) {
												final Intent sendIntent = new Intent();
												sendIntent.setAction(Intent.ACTION_SEND);
												sendIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
												sendIntent.setType("text/plain");
												Intent shareIntent =
														Intent.createChooser(sendIntent, null);
												try {
													startActivity(shareIntent);
												} catch (IllegalStateException e) {
													Log.e(TAG,
															"shareB onClick, " + e);
												}
												UBAndroid ub = (UBAndroid) af.getApplication();
												ub.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_share,
														null, "tapped", af.getClass().getSimpleName(), "shared text: "
																+ PalmHelper.restrictStrLength(shareStr, 20));
											}
											return false;
										}
									}));
					}
				});
				return false;
			}
		});
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				// With no citation, an empty message is posted, and the share button is still
				// wired with hasPDF false.
				if (citation == null) {
					ptHandler.sendMessage(m);
					return;
				}
				Context ctx = getContext();
				String ck = PropsLoader.getProperties(ctx).getCustomerKey();
				String deviceId = UBActivity.getDeviceID(ctx), platform = UBActivity.getPlatform(ctx),
						creatorId = PropsLoader.getCreatorId(ctx), pID = UBActivity.getPartnerId(ctx);
				String url;
				int citationInt = citation.getPMIDInt();
				url = mCat.getBaseUrl() + "ecittext?" + "ck=" + ck + "&pmid=" + citationInt
						+ "&format=pdfinfo&mode=json&pl=" + platform;
				m.obj = HttpConn.readUrlToString(url, true, true, ck, deviceId, platform, creatorId, pID);
				ptHandler.sendMessage(m);
			}
		});
		t.start();
	}

	/**
	 * Backslashes are doubled first, then single quotes are escaped, so the JSON fits in a
	 * single-quoted JavaScript string: a\b'c becomes a\\b\'c. Returns null when there is no PMID.
	 */
	private String getJSONForNoteHighlight() {
		Context c = getContext();
		NotesDB ndb = NotesDB.getInstance(c);
		int pmid = citation == null ? -1 : citation.getPMIDInt();
		String notes = null;
		if (pmid != -1) {
			notes = ndb.getNotesByCode(c, pmid).toString()
					.replaceAll("\\\\", "\\\\\\\\")
					.replace("'", "\\'");
		}
		return notes;
	}
}
