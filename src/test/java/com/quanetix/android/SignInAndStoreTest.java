/*
 * Robolectric tests of sign-in through SyncActivity and of in-app purchases through Billing, run
 * against StandInServer and StandInStore. setUp starts the server, resets Billing and the store,
 * and registers product p1 and subscription s1 with prices. fetchActions writes the store JSON,
 * initialises Billing and waits for the message carrying the priced action list. Sign-in tests
 * take the CentralsSignIn from SyncActivity's dialog and drive its WebView by handing URLs to its
 * WebViewClient. Purchase tests check what is reported to the server, what is acknowledged and
 * which message is shown.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInAndStoreTest {

	/**
	 * Single quotes are swapped for double quotes before use; one catalog action lists the
	 * one-time product p1 and the subscription s1.
	 */
	private static final String CATALOG = "[{'type':'catalog','url':'http://x/store','android-product-list':"
			+ "[{'product_id':'p1','inv_type':'INAPP'},{'product_id':'s1','inv_type':'INAPPSUB'}]}]";
	private static final String PURCHASE = "[{'type':'purchase','product_id':'p1','inv_type':'INAPP','url':'http://x/buy'}]";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = ContentFixture.startServer(app, tmp.getRoot());
		// Billing and the store are reset for each test so that prices and purchases from one test
		// do not carry over.
		Billing.resetInstance();
		StandInStore.reset();
		StandInStore.addProduct("p1", BillingClient.ProductType.INAPP, "$4.99");
		// s1 has two prices, $0.99 and $9.99, which appear as introprice and price in the catalog
		// URL.
		StandInStore.addProduct("s1", BillingClient.ProductType.SUBS, "$0.99", "$9.99");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The store's action list (null: none) as Billing fetches and prices it. */
	private Message fetchActions(String json) throws Exception {
		// With null no file is written, so the server has no action list, giving result code 1.
		if (json != null)
			server.store(Files.writeString(new File(tmp.getRoot(), "store.json").toPath(), json.replace('\'', '"')).toFile());
		// A one-element array lets the lambdas set the result.
		Message[] got = new Message[1];
		// Actions are requested only once Billing.init has reported back on the main looper;
		// Message.obtain copies the reply, since a handled Message may be recycled.
		Billing.init(app, false, new Handler(Looper.getMainLooper(), m -> {
			Billing.getInstance().getInAppActions(app, new Handler(Looper.getMainLooper(), r -> {
				got[0] = Message.obtain(r);
				return true;
			}));
			return true;
		}));
		ContentFixture.waitFor(() -> got[0] != null);
		return got[0];
	}

	private static InAppAction action(Message m, int i) {
		// The actions come as a parcelable list under ACTION_LIST in the message data.
		return m.getData().<InAppAction>getParcelableArrayList("ACTION_LIST").get(i);
	}

	/** The CentralsSignIn the SyncActivity the intent starts shows. */
	private static CentralsSignIn openSignIn(Intent intent) {
		Robolectric.buildActivity(SyncActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		// The dialog's content frame holds the CentralsSignIn as its first child; its own first
		// child is the WebView.
		return (CentralsSignIn) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void navigate(WebView wv, String url) {
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		ShadowLooper.idleMainLooper();
	}

	private static void signInResult(WebView wv, String json) {
		// The JSON is URL-encoded into the json parameter of the result URL, with sif=none.
		navigate(wv, OnBoardingWebView.RESULT_URL + "?sif=none&json=" + Uri.encode(json.replace('\'', '"')));
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signInStoresTheKeyAndOpensTheDownload() {
		CentralsSignIn signIn = openSignIn(new Intent(app, SyncActivity.class));
		WebView wv = (WebView) signIn.getChildAt(0);
		// The sign-in page is cogniq/apponboard on the server's base URL.
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(server.baseUrl() + "cogniq/apponboard?"));
		signInResult(wv, "{'status':1,'customer_key':'K9'}");
		assertEquals("K9", PropsLoader.getProperties(app).getCustomerKey());
		// On success SyncActivity starts again for the download and the current one finishes.
		SyncActivity activity = (SyncActivity) signIn.getContext();
		assertEquals(SyncActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signInFailureAndInvalidKeyMessages() {
		WebView wv = (WebView) openSignIn(new Intent(app, SyncActivity.class)).getChildAt(0);
		// The server's message is shown when present, a generic failure message when absent, and
		// status 1 without a key gives the invalid-key message.
		signInResult(wv, "{'status':0,'message':'Wrong password'}");
		assertEquals("Wrong password", latestMessage());
		signInResult(wv, "{'status':0}");
		assertEquals(app.getString(R.string.medl_sign_in_failure_message), latestMessage());
		signInResult(wv, "{'status':1}");
		assertEquals(app.getString(R.string.medl_invalid_key_message), latestMessage());
		assertEquals("", PropsLoader.getProperties(app).getCustomerKey());
	}

	@Test
	public void storeActionsComeBackPricedAndTheCatalogOpens() throws Exception {
		Message m = fetchActions(CATALOG);
		// arg1 0 means success; the other test expects 1 for no list and 2 for a product with no
		// price.
		assertEquals(0, m.arg1);
		InAppAction catalog = action(m, 0);
		assertEquals(InAppAction.InAppActionType.catalog, catalog.getType());
		// Each product adds its prices with pricinginbody=true; for s1 introprice comes before
		// price.
		assertTrue(catalog.getUrl(), catalog.getUrl().contains(
				"&price=p1|$4.99&pricinginbody=true&introprice=s1|$0.99&price=s1|$9.99&pricinginbody=true"));

		// an app's iap link starts the store's first action from the home screen
		Intent link = NotifActivity.handleCustomUri("quanetix://iap", app, null, -1);
		MainActivity home = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		Intent[] store = new Intent[1]; // beside the download, as no content is installed
		// Starts are polled until the one carrying IN_APP_ACTION appears; any other starts are
		// passed over.
		ContentFixture.waitFor(() -> {
			Intent next = shadowOf(home).getNextStartedActivity();
			if (next != null && next.hasExtra(SyncActivity.IN_APP_ACTION))
				store[0] = next;
			return store[0] != null;
		});
		WebView cwv = (WebView) openSignIn(store[0]).getChildAt(0);
		// The catalog WebView loads exactly the URL of the first action.
		assertEquals(catalog.getUrl(), shadowOf(cwv).getLastLoadedUrl());
	}

	@Test
	public void backInTheCatalogOverOnboardingGoesThroughItsPagesFirst() throws Exception {
		fetchActions(CATALOG);
		CentralsSignIn signIn = openSignIn(new Intent(app, SyncActivity.class));
		// sif=open_catalog adds the catalog WebView as a second child above the onboarding page.
		navigate((WebView) signIn.getChildAt(0), OnBoardingWebView.RESULT_URL + "?sif=open_catalog");
		ContentFixture.waitFor(() -> {
			ShadowLooper.idleMainLooper();
			return signIn.getChildCount() == 2;
		});
		WebView cwv = (WebView) signIn.getChildAt(1);
		shadowOf(cwv).pushEntryToHistory("http://x/store");
		shadowOf(cwv).pushEntryToHistory("http://x/store/p1");
		// The first back goes back in the catalog's history and the catalog stays; the second
		// removes it, leaving the onboarding page only.
		assertTrue(signIn.goBack());
		assertEquals(cwv, signIn.getChildAt(1));
		assertTrue(signIn.goBack());
		assertEquals(1, signIn.getChildCount());
	}

	@Test
	public void resultCodesAndTrialMessageUrl() throws Exception {
		assertEquals(1, fetchActions(null).arg1); // the store has no list
		assertEquals(2, fetchActions("[{'type':'purchase','product_id':'p9','inv_type':'INAPP'}]").arg1); // no price
		Message m = fetchActions("[{'type':'trialmessage','product_id':'s1','inv_type':'INAPPSUB','url':'http://x/trial'}]");
		assertEquals(InAppAction.InAppActionType.trialmessage, action(m, 0).getType());
		// No customer key is stored, so ck and product_id are empty and only s1's introductory
		// price is appended.
		assertTrue(action(m, 0).getUrl().endsWith("?ck=&product_id=&price=s1|$0.99"));
	}

	@Test
	public void purchaseIsReportedAndAcknowledged() throws Exception {
		InAppAction catalog = action(fetchActions(CATALOG), 0);
		WebView cwv = (WebView) openSignIn(new Intent(app, SyncActivity.class).putExtra(SyncActivity.IN_APP_ACTION, catalog)).getChildAt(0);
		// The next purchase is completed with order id O1.
		StandInStore.completeNextPurchase("O1");
		navigate(cwv, "iap://buy/db?p1"); // the catalog's button for p1
		ContentFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The first purchase report is read back as JSON to check the order, the product and the
		// acknowledged token.
		JSONObject reported = new JSONObject(server.purchaseReports().get(0));
		assertEquals("O1", reported.getString("orderId"));
		assertEquals("p1", reported.getString("productId"));
		assertTrue(StandInStore.isAcknowledged(reported.getString("purchaseToken")));
		// the stand-in service answers unpaid: no key, so nothing downloads
		assertEquals(app.getString(R.string.purchase_not_confirmed_message), latestMessage());

		// signed in (a key stored), the inactive key it answers confirms no purchase either: nothing downloads
		SyncActivity.loadCustomerKeyIfNeeded(app, "K1");
		ShadowAlertDialog.reset();
		StandInStore.completeNextPurchase("O2");
		navigate(cwv, "iap://buy/db?p1");
		ContentFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.purchase_not_confirmed_message), latestMessage());
		// No activity is started, so no download begins.
		assertNull(shadowOf((SyncActivity) cwv.getContext()).getNextStartedActivity());
	}

	@Test
	public void secondUpdateOfTheSameOrderIsIgnored() throws Exception {
		InAppAction buy = action(fetchActions(PURCHASE), 0);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Billing billing = Billing.getInstance();
		List<Message> done = new ArrayList<>();
		// The callback returns the result of add, which is true, and keeps a copy of every
		// message.
		Handler postBilling = new Handler(Looper.getMainLooper(), msg -> done.add(Message.obtain(msg)));
		Purchase p = new Purchase("{'orderId':'O2','purchaseToken':'t2','purchaseState':1,'productId':'p1'}".replace('\'', '"'), "s");
		// Response code 0 is the billing library's OK code.
		BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
		// each launch (ending cancelled) hands Billing the activity the update is reported for
		billing.launchGooglePlay(activity, buy, null, postBilling, null);
		billing.onPurchasesUpdated(ok, List.of(p));
		billing.launchGooglePlay(activity, buy, null, postBilling, null);
		billing.onPurchasesUpdated(ok, List.of(p));
		ContentFixture.waitFor(() -> !done.isEmpty());
		// The short sleep and idle give a duplicate report time to arrive before the counts are
		// checked.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(1, server.purchaseReports().size());
		assertEquals(1, done.size());
	}
}
