/*
 * Runs the in-app web activity and the Medline screens against a local server, which is given
 * three citations in JSON form. The server also holds customer key K1 for account links. The tests
 * feed links to the WebViewClients and check which activity each link starts and what record it
 * carries. Some page links come from HTML the server returns, and the notes script and the profile
 * dialog are covered too.
 */
package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.ContentFixture;
import com.quanetix.android.MainActivity;
import com.quanetix.android.MedlineActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.InAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The in-app web view, its link routing, Medline search and citation, the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class MedlineAndWebTest {

	/**
	 * Holds the citations file that the server reads, and is removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Citation 101 lists 103 as related, which the graph test follows, and only 102 mentions
		// heart outside its title.
		File citations = tmp.newFile("citations.json");
		Files.write(citations.toPath(), ("[{\"PMID\":\"101\",\"TITLE\":\"Heart failure and salt\",\"AUTHORS\":\"Lee A\","
				+ "\"SOURCE\":\"J Card 2019\",\"YEAR\":2019,\"ABSTRACT\":\"Sodium.\",\"PDF\":true,\"RELATED\":[\"103\"]},"
				+ "{\"PMID\":\"102\",\"TITLE\":\"Renal care\",\"AUTHORS\":\"Ng B\",\"SOURCE\":\"Kidney 2021\",\"YEAR\":2021,"
				+ "\"ABSTRACT\":\"Also heart outcomes.\",\"PDF\":false},"
				+ "{\"PMID\":\"103\",\"TITLE\":\"Skin\",\"AUTHORS\":\"Ito C\",\"SOURCE\":\"Derm 2020\",\"YEAR\":2020,"
				+ "\"ABSTRACT\":\"Rash.\",\"PDF\":false}]").getBytes("UTF-8"));
		server = ContentFixture.startServer(app, tmp.getRoot()).medline(citations);
		// The profile test expects this key as the ck parameter of the account URL.
		PropsLoader.getProperties(app).setProperty(PropsLoader.Property.customer_key, "K1");
	}

	@After
	public void stopServer() {
		server.stop();
	}


	/**
	 * The done button and app bar extras are set so that the activity builds its toolbar, whose
	 * title the test checks.
	 */
	static WebActivity startWebActivity(String url) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra(UBActivity.IntentExtraField.url.name(), url)
				.putExtra(UBActivity.IntentExtraField.use_app_bar.name(), true)
				.putExtra(UBActivity.IntentExtraField.use_done_button.name(), true);
		return Robolectric.buildActivity(WebActivity.class, i).setup().get();
	}

	@Test
	public void pageTitleAndBrowserActionDismissWebActivity() {
		WebActivity a = startWebActivity(server.baseUrl() + "page");
		WebView wv = a.findViewById(R.id.wv);
		assertEquals(server.baseUrl() + "page", shadowOf(wv).getLastLoadedUrl());
		InAppWebView page = (InAppWebView) shadowOf(wv).getJavascriptInterface("appInterface");
		// The page calls this JavaScript interface method from a background thread, so the toolbar
		// update is posted and needs the idle below.
		page.getDocumentTitle("Help");
		shadowOf(Looper.getMainLooper()).idle(); // the title is set on the UI thread
		assertEquals("Help", ((TextView) a.findViewById(R.id.toolbar_tv)).getText().toString());
		// A back action alone does not close the activity, but close does.
		page.browserAction("back");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		page.browserAction("close");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchdbLinkOpensMedlineOnThatSearch() {
		WebActivity a = startWebActivity(server.baseUrl() + "page");
		WebView wv = a.findViewById(R.id.wv);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
				ContentFixture.tap("searchdb://medline?term=heart%20failure")));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MedlineActivity.class.getName(), next.getComponent().getClassName());
		SearchData sd = next.getParcelableExtra(UBActivity.IntentExtraField.record.name());
		// The %20 in the link becomes + in the stored search parameters.
		assertEquals("term=heart+failure", sd.toUrlParams());

		// a link of the server's page to the server opens in place, one elsewhere in a new WebActivity
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, ContentFixture.tap(server.baseUrl() + "other")));
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, ContentFixture.tap("http://example.org/")));
		assertEquals(WebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordPageRoutesPdfAndMedlineLinks() throws Exception {
		ContentFixture.install(app).close();
		final RecordActivity ra = Robolectric.buildActivity(RecordActivity.class,
				NotifActivity.handleCustomUri("quanetix://record?cat=7&id=12", app, null, -1)).setup().get();
		WebView rv = ContentFixture.recordView(ra);
		WebViewClient client = shadowOf(rv).getWebViewClient();
		client.shouldOverrideUrlLoading(rv, ContentFixture.tap("https://example.org/leaflet.pdf"));
		Intent pdf = shadowOf(ra).getNextStartedActivity();
		// A PDF link goes to an ACTION_VIEW intent on the same URL.
		assertEquals(Intent.ACTION_VIEW + " https://example.org/leaflet.pdf", pdf.getAction() + " " + pdf.getDataString());

		client.shouldOverrideUrlLoading(rv, ContentFixture.tap("searchdb://medline?term=heart"));
		SearchData sd = shadowOf(ra).getNextStartedActivity().getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals("term=heart", sd.toUrlParams());

		for (String link : new String[] { "viewdb://medline?id=101", "viewcit://?id=101" }) {
			client.shouldOverrideUrlLoading(rv, ContentFixture.tap(link));
			// Both forms need the citation's title, which is fetched from the server, so the
			// activity starts only after that lookup finishes.
			assertTrue(ContentFixture.waitFor(() -> shadowOf(ra).peekNextStartedActivity() != null));
			Intent next = shadowOf(ra).getNextStartedActivity();
			assertEquals(MedlineActivity.class.getName(), next.getComponent().getClassName());
			Citation c = next.getParcelableExtra(UBActivity.IntentExtraField.record.name());
			assertEquals(link, "101 Heart failure and salt", c.getPMID() + " " + c.getTitle());
		}
	}

	@Test
	public void searchListsMatchesAndCitationFavoriteIsStored() throws Exception {
		// The term is in capitals, yet two results come back: 101 through its title and 102
		// through its abstract. Matching ignores case, and 103 has no heart anywhere.
		Intent i = new Intent(app, MedlineActivity.class)
				.putExtra(UBActivity.IntentExtraField.record.name(), new SearchData("term=HEART"));
		MedlineActivity results = Robolectric.buildActivity(MedlineActivity.class, i).setup().get();
		final ListView lv = results.findViewById(R.id.medl_results_lv);
		assertTrue(ContentFixture.waitFor(() -> lv.getAdapter().getCount() == 2));
		assertEquals("Heart failure and salt", ((Citation) lv.getAdapter().getItem(0)).getTitle());
		assertEquals("102", ((Citation) lv.getAdapter().getItem(1)).getPMID());

		// Tapping row 0 starts MedlineActivity on that row's citation.
		lv.performItemClick(null, 0, 0);
		Intent next = shadowOf(results).getNextStartedActivity();
		Citation c = next.getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals("101", c.getPMID());
		Activity citation = Robolectric.buildActivity(MedlineActivity.class, next).setup().get();
		Button fav = citation.findViewById(R.id.favorite_b);
		fav.performClick();
		// The first click stores the favorite and the second removes it.
		assertTrue(FavoritesDB.getInstance(app).containsSavable(c));
		assertTrue(c.isFavorited(app));
		fav.performClick();
		assertFalse(c.isFavorited(app));
	}

	/**
	 * Reads the page the activity's web view loaded, taps the first link that link (its group 1:
	 * the URL) finds in it and returns the screen that the tap starts.
	 */
	private static Intent tapLink(MedlineActivity a, String link) throws Exception {
		WebView wv = a.findViewById(R.id.wv);
		// Shadow WebViews render nothing, so the page is fetched straight from the server URL that
		// the view was told to load.
		String page = new String(new URL(shadowOf(wv).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
		Matcher m = Pattern.compile(link).matcher(page);
		assertTrue(page, m.find());
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, ContentFixture.tap(m.group(1)));
		assertTrue(ContentFixture.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void citationPageGraphLinkOpensGraphWhoseNodeTapOpensItsCitation() throws Exception {
		Intent i = new Intent(app, MedlineActivity.class)
				.putExtra(UBActivity.IntentExtraField.category.name(), new MedlineCategory(app))
				.putExtra(UBActivity.IntentExtraField.record.name(), new Citation(101, "Heart failure and salt"));
		Intent graph = tapLink(Robolectric.buildActivity(MedlineActivity.class, i).setup().get(),
				"href=\"(viewdb://grapherence[^\"]+)\"");
		assertEquals("101", graph.<Citation>getParcelableExtra(UBActivity.IntentExtraField.record.name()).getPMID());
		// the page's part: the graph the view loads, and a tap on the related citation's node
		Intent next = tapLink(Robolectric.buildActivity(MedlineActivity.class, graph).setup().get(), "href=\"([^\"]+/103)\"");
		assertEquals("103", next.<Citation>getParcelableExtra(UBActivity.IntentExtraField.record.name()).getPMID());
		// A node tap opens its citation in citation view mode, not in the graph mode.
		assertEquals(MedlCitationFrag.UIMode.citation_view.ordinal(), next.getIntExtra(MedlCitationFrag.PARAM_UI_MODE_ORD, -1));
	}

	@Test
	public void profileItemOpensProfileWhoseRowOpensItsWebDialog() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(UBActivity.MenuType.profile.ordinal()));
		Intent next = shadowOf(main).getNextStartedActivity();
		// The menu handler may start other activities first, so intents are skipped until the
		// MedlineActivity one appears.
		while (next != null && !MedlineActivity.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(main).getNextStartedActivity();
		MedlineActivity profile = Robolectric.buildActivity(MedlineActivity.class, next).setup().get();
		RecyclerView rv = profile.findViewById(R.id.rv);
		// A RecyclerView creates view holders only after measure and layout, so without these the
		// lookup at position 2 would return null.
		rv.measure(0, 0);
		rv.layout(0, 0, 480, 2000);
		rv.findViewHolderForAdapterPosition(2).itemView.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		String url = shadowOf((WebView) d.findViewById(R.id.wv)).getLastLoadedUrl();
		// Row 2 opens a dialog whose web view loads the account page with the customer key and a
		// pid.
		assertTrue(url, url.startsWith(server.baseUrl() + "cogniq/account?ck=K1&pid="));
	}

	@Test
	public void noteHighlightJsonIsEscapedForItsScriptLiteral() {
		Note n = new Note();
		n.setCode(42);
		// The location holds a backslash and a single quote, the two characters that could break
		// the JavaScript string.
		n.setLocation("a\\b'c", 3);
		NotesDB.getInstance(app).addNote(n);
		Intent i = new Intent(app, MedlineActivity.class)
				.putExtra(UBActivity.IntentExtraField.record.name(), new Citation(42, "T"));
		MedlineActivity a = Robolectric.buildActivity(MedlineActivity.class, i).setup().get();
		MedlCitationFrag f = (MedlCitationFrag) a.getSupportFragmentManager().findFragmentById(R.id.medl_frag_fl);
		f.updateNotes();
		String url = shadowOf((WebView) a.findViewById(R.id.wv)).getLastLoadedUrl();
		// The location a\b'c becomes a\\b'c as JSON. It is escaped again for the single-quoted
		// listNotes argument, where each backslash doubles and the quote becomes \', giving
		// a\\\\b\'c.
		assertTrue(url, url.startsWith("javascript: listNotes('[{\"id\":1,\"start\":\"a\\\\\\\\b\\'c\",\"length\":3"));
		assertTrue(a.findViewById(R.id.notes_b).isEnabled());
	}
}
