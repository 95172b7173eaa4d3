package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanetix.android.category.MedlineCategory;

import org.junit.Test;

import java.text.ParseException;

/** The rules of the Medline links: citation links, searchdb queries, PMIDs in links. */
public class CitationLinksTest {

	@Test
	public void citationLinkGivesPmidAndTitleAsItIs() throws ParseException {
		// Everything after title= is kept as the title, including the & and = characters that
		// would otherwise split a query.
		Citation c = new Citation("viewcit://?id=123&title=Heart failure & diet: a=b");
		assertEquals("123", c.getPMID());
		assertEquals(123, c.getPMIDInt());
		assertEquals("Heart failure & diet: a=b", c.getTitle());
		assertEquals("", c.getAnchor());
		// A link without a title gives an empty title, not null.
		assertEquals("", new Citation("viewcit://?id=7").getTitle());
		// A null PMID gives -1 from the int getter.
		assertEquals(-1, new Citation("x", null).getPMIDInt());
		// The constructor throws in three cases: the id is missing, the id is not all digits, or
		// the scheme is not viewcit.
		for (String bad : new String[] { "viewcit://?title=t", "viewcit://?id=12a&title=t", "http://x/?id=1" }) {
			try {
				new Citation(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void citationUrlsAndPmidsInLinks() {
		// The ncapi form counts as a citation only when the last path segment is numeric. A .svg
		// under pmidgvo does not count.
		assertTrue(Citation.isCitationUrl("http://127.0.0.1:8080/medline/ncapi/123?ck=K"));
		assertTrue(Citation.isCitationUrl("viewcit://?id=123&title=T"));
		assertFalse(Citation.isCitationUrl("http://127.0.0.1/medline/ncapi/abc"));
		assertFalse(Citation.isCitationUrl("http://127.0.0.1/medline/pmidgvo/123.svg"));
		assertEquals("55", MedlineCategory.getPMIDFromUrl("viewdb://medline?x=1&id=55"));
		assertEquals("56", MedlineCategory.getPMIDFromUrl("viewdb://grapherence?id=56"));
		assertEquals("57", MedlineCategory.getPMIDFromUrl("https://www.ncbi.nlm.nih.gov/pubmed/57"));
		// Only an id parameter yields the PMID; pmid= does not.
		assertNull(MedlineCategory.getPMIDFromUrl("viewdb://medline?pmid=55"));
		assertFalse(MedlineCategory.isMedlineUrl("http://example.com/?id=5"));
	}

	@Test
	public void searchQueries() throws ParseException {
		SearchData related = new SearchData("id=123&TITLE=Salt & sodium");
		assertEquals("Salt & sodium", related.getTitle());
		// The TITLE part is kept only for display and left out of the URL parameters.
		assertEquals("id=123", related.toUrlParams());
		SearchData words = new SearchData("term=heart+failure");
		assertEquals("heart failure", words.getTitle());
		assertEquals("term=heart+failure", words.toUrlParams());
		// A bare word is treated as a term search.
		assertEquals("term=aspirin", new SearchData("aspirin").toUrlParams());
		// A null or empty string, a non-numeric id, and a title without an id are all rejected.
		for (String bad : new String[] { null, "", "id=x1", "TITLE=only a title" }) {
			try {
				new SearchData(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}
}
