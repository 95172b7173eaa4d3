/*
 * Checks the rules of UBUrl as the code applies them: which query pairs getUrlParams keeps, how
 * web: and svc: links are routed with %id% filled in, and which paths count as PDFs. Every launch
 * is checked as the next intent started from one plain activity.
 */
package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** UBUrl's rules: the query parameters it reads, the web:/svc: prefixes, what counts as a PDF link. */
@RunWith(RobolectricTestRunner.class)
public class UBUrlRulesTest {

	/**
	 * All launched intents are read back from this activity's shadow.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void urlParamsKeepWholePairsDecodedAndTheLastOfARepeat() {
		// For a repeated key the last value wins, and values are URL-decoded. A pair with no
		// value, like flag or b=, is dropped, and so is f=g=h, while d==e still gives e.
		HashMap<String, String> p = UBUrl.getUrlParams("searchdb://x?a=1&a=2&flag&b=&c=x%20y&d==e&f=g=h");
		assertEquals("2", p.get("a"));
		assertEquals("x y", p.get("c"));
		assertEquals("e", p.get("d"));
		assertFalse(p.containsKey("flag") || p.containsKey("b") || p.containsKey("f"));
		// A URL with no query gives an empty map, not null.
		assertTrue(UBUrl.getUrlParams("http://host/page").isEmpty());
	}

	@Test
	public void webPrefixGoesToTheDeviceBrowserOthersToWebActivity() {
		PropsLoader.getProperties(activity).setProperty(PropsLoader.Property.customer_key, "K9");
		// %id% is replaced with the customer key set just above.
		UBUrl.webLaunch("web:http://host/a?ck=%id%", activity, null);
		// The web: prefix is stripped and the rest opens as ACTION_VIEW outside the app.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://host/a?ck=K9", browser.getDataString());

		// The svc: prefix opens in WebActivity instead, with the given done button text.
		UBUrl.webLaunch("svc:http://host/b?ck=%id%", activity, "Close");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://host/b?ck=K9", web.getStringExtra(UBActivity.IntentExtraField.url.name()));
		assertEquals("Close", web.getStringExtra(UBActivity.IntentExtraField.done_button_text.name()));

		// A null URL starts nothing.
		UBUrl.webLaunch(null, activity, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pdfLinksByTheirPath() {
		// A PDF match is made on the path, not the query, and ignores case. It also covers a path
		// ending in get_pdf, or pdf followed by a slash.
		for (String pdf : new String[] { "http://h/Doc.PDF?x=1", "http://h/get_pdf", "http://h/a/pdf/" }) {
			assertTrue(pdf, UBUrl.launchIfPDF(activity, pdf, false));
			assertEquals(pdf, shadowOf(activity).getNextStartedActivity().getDataString());
		}
		// A .pdf in the query, or a final pdf segment with no slash, is not a PDF link, so nothing
		// is started.
		for (String page : new String[] { "http://h/page.html", "http://h/?f=a.pdf", "http://h/pdf" })
			assertFalse(page, UBUrl.launchIfPDF(activity, page, false));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// With the last argument true the call reports true even for an HTML page.
		assertTrue(UBUrl.launchIfPDF(activity, "http://h/page.html", true));
	}
}
