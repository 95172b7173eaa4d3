/* Stand-in for the app's server (base_url), which cannot be had here: see the class comment. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (the base_url the app talks to), which cannot be had here. Plain
 * Java on the JDK's HTTP server, listening on 127.0.0.1 at a free port; tests and the start command
 * (AppLauncher) start it in-process and point base_url at baseUrl().
 *
 * It is given a folder of content database files and which customer keys may have which
 * (allow), and the store's action list as a JSON file (store). The endpoints, one handler each,
 * are registered in register(); add new ones there.
 */
public class StandInServer {

	/** The servlet the app's URLs name (UBActivity.getMainServletName()). */
	public static final String SERVLET = "/cogniq/";

	public interface Endpoint {
		void handle(HttpExchange ex, Map<String, String> params) throws IOException;
	}

	private final HttpServer http;
	private final File contentDir;
	private final Map<String, TreeSet<String>> keys = new HashMap<>();
	private volatile File storeJson = null;
	private final List<String> purchaseReports = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> examAnswers = Collections.synchronizedList(new ArrayList<String>());
	/** The saved items each key has synced, by endpoint (syncfavorites, syncnotes) and item key. */
	private final Map<String, Map<String, LinkedHashMap<String, JSONObject>>> saved = new HashMap<>();

	public StandInServer(File contentDir) throws IOException {
		this.contentDir = contentDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		register();
		http.start();
	}

	/** The endpoints, one handler each. */
	private void register() {
		endpoint("syncdb", this::syncdb);
		endpoint("inappstore", this::inappstore);
		endpoint("google_in_app_purchase_service", this::purchaseService);
		endpoint("medline/tapi/", this::medlineTitle);
		endpoint("medline/ecittext", this::medlineFullText);
		endpoint("medline/search", this::medlineSearch);
		endpoint("medline/ncapi/", this::medlinePage);
		endpoint("medline/pmidgvo/", this::medlineGraph);
		endpoint("exam_answers", this::examAnswers);
		endpoint("syncfavorites", (ex, p) -> syncSaved("syncfavorites", "favorites", ex, p));
		endpoint("syncnotes", (ex, p) -> syncSaved("syncnotes", "notes", ex, p));
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The customer key may have these database files of the content folder. */
	public synchronized StandInServer allow(String key, String... dbFiles) {
		keys.computeIfAbsent(key, k -> new TreeSet<>()).addAll(List.of(dbFiles));
		return this;
	}

	/** The store's action list (a JSON array), read at each request. */
	public StandInServer store(File json) {
		storeJson = json;
		return this;
	}

	/** The purchase data the purchase service was sent, in order. */
	public List<String> purchaseReports() {
		return purchaseReports;
	}

	/** The exam answers sent (exam_answers), a request each as "ck mode answers-json", in order. */
	public List<String> examAnswers() {
		return examAnswers;
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * syncdb?ck=K lists the databases K may have as [{"id":..,"version":..,"db":".."}], id and
	 * version being the file's SQLite application_id and user_version; syncdb?ck=K&db=F sends the
	 * file. Any other key is refused (403).
	 */
	private void syncdb(HttpExchange ex, Map<String, String> p) throws IOException {
		TreeSet<String> dbs;
		synchronized (this) {
			dbs = keys.containsKey(p.get("ck")) ? new TreeSet<>(keys.get(p.get("ck"))) : null;
		}
		String db = p.get("db");
		if (dbs == null || (db != null && !dbs.contains(db))) {
			reply(ex, 403, "text/plain", "not allowed".getBytes(StandardCharsets.UTF_8));
		} else if (db != null) {
			File f = new File(contentDir, db);
			if (f.isFile())
				reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else
				reply(ex, 404, "text/plain", new byte[0]);
		} else {
			StringBuilder json = new StringBuilder("[");
			for (String name : dbs) {
				int[] idAndVersion = readHeader(new File(contentDir, name));
				if (idAndVersion != null)
					json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(idAndVersion[0])
							.append(",\"version\":").append(idAndVersion[1]).append(",\"db\":\"").append(name).append("\"}");
			}
			reply(ex, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The SQLite header's application_id (offset 68) and user_version (offset 60); null when no database. */
	private static int[] readHeader(File f) throws IOException {
		if (!f.isFile())
			return null;
		byte[] h = new byte[100];
		try (InputStream in = new FileInputStream(f)) {
			if (in.readNBytes(h, 0, 100) < 100 || !new String(h, 0, 15, StandardCharsets.US_ASCII).equals("SQLite format 3"))
				return null;
		}
		return new int[] { bigEndian(h, 68), bigEndian(h, 60) };
	}

	private static int bigEndian(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	/** The store's action list; 404 while it has none. */
	private void inappstore(HttpExchange ex, Map<String, String> p) throws IOException {
		File f = storeJson;
		if (f != null && f.isFile())
			reply(ex, 200, "application/json", Files.readAllBytes(f.toPath()));
		else
			reply(ex, 404, "text/plain", new byte[0]);
	}

	/** Records the purchase it is sent and answers unpaid: no customer key, key inactive. */
	private void purchaseService(HttpExchange ex, Map<String, String> p) throws IOException {
		String data = p.get("IN_APP_PURCHASE_DATA");
		if (data != null && !data.isEmpty())
			purchaseReports.add(data);
		reply(ex, 200, "application/json",
				"{\"customer_key\":\"\",\"key_status\":\"inactive\"}".getBytes(StandardCharsets.UTF_8));
	}

	/** Records the exam answers it is sent (ck, mode and answers, a JSON array of objects). */
	private void examAnswers(HttpExchange ex, Map<String, String> p) throws IOException {
		String answers = p.get("answers");
		if (answers == null || !answers.startsWith("[")) {
			reply(ex, 400, "text/plain", "no answers".getBytes(StandardCharsets.UTF_8));
			return;
		}
		examAnswers.add(p.get("ck") + " " + p.get("mode") + " " + answers);
		reply(ex, 200, "application/json", "{\"recorded\":true}".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * syncfavorites (ck, favorites) and syncnotes (ck, notes): keeps the items it is sent (JSON
	 * arrays, see SyncFavorites and SyncNotes) with those it has for the key, and answers with all
	 * of them. Without a key it refuses (403).
	 */
	private void syncSaved(String name, String param, HttpExchange ex, Map<String, String> p) throws IOException {
		String ck = p.get("ck");
		if (ck == null || ck.isEmpty()) {
			reply(ex, 403, "text/plain", "no key".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			JSONArray all = merge(name, ck, new JSONArray(p.getOrDefault(param, "[]")));
			reply(ex, 200, "application/json", all.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			reply(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Adds items to those the key has under the endpoint (a favorite known by type and id, its tags
	 * joined; a note by catcode, code, start and length) and returns them all; tests seed it too.
	 */
	public synchronized JSONArray merge(String name, String ck, JSONArray items) throws JSONException {
		LinkedHashMap<String, JSONObject> kept = saved.computeIfAbsent(name, n -> new HashMap<>())
				.computeIfAbsent(ck, k -> new LinkedHashMap<>());
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			String key = name.equals("syncnotes")
					? o.opt("catcode") + "/" + o.opt("code") + "/" + o.opt("start") + "/" + o.opt("length")
					: o.optString("type") + "\n" + o.optString("id");
			JSONObject old = kept.putIfAbsent(key, o);
			JSONArray tags = o.optJSONArray("tags");
			if (old != null && tags != null) {
				TreeSet<String> union = new TreeSet<>();
				for (JSONArray t : new JSONArray[] { old.optJSONArray("tags"), tags })
					for (int j = 0; t != null && j < t.length(); j++)
						union.add(t.getString(j));
				old.put("tags", new JSONArray(union));
			}
		}
		return new JSONArray(kept.values());
	}

	/** Registers an endpoint under the servlet; its params are the query's and a form POST's. */
	public void endpoint(String name, Endpoint endpoint) {
		http.createContext(SERVLET + name, ex -> {
			try {
				Map<String, String> params = new HashMap<>();
				parse(ex.getRequestURI().getRawQuery(), params);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				ex.getRequestBody().transferTo(body);
				parse(body.toString(StandardCharsets.UTF_8), params);
				endpoint.handle(ex, params);
			} catch (IOException | RuntimeException e) {
				reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
	}

	private static void parse(String form, Map<String, String> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// --- Medline ---
	private volatile File medlineJson = null;
	private static final Comparator<JSONObject> NEWEST_FIRST = (a, b) -> Double.compare(b.optDouble("YEAR"), a.optDouble("YEAR"));

	/**
	 * The Medline citations, a JSON array of {"PMID", "TITLE", "AUTHORS", "SOURCE", "YEAR",
	 * "ABSTRACT", "PDF" (a free PDF exists), "RELATED" (PMIDs)}, read at each request.
	 */
	public StandInServer medline(File json) {
		medlineJson = json;
		return this;
	}

	private JSONArray citations() throws IOException {
		File f = medlineJson;
		try {
			return f == null || !f.isFile() ? new JSONArray()
					: new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject citation(JSONArray all, String pmid) {
		for (int i = 0; i < all.length(); i++)
			if (all.optJSONObject(i).optString("PMID").equals(pmid))
				return all.optJSONObject(i);
		return null;
	}

	private static String pmidInPath(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** medline/tapi/PMID: {"TITLE": ...}; 404 for an unknown PMID. */
	private void medlineTitle(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject c = citation(citations(), pmidInPath(ex));
		if (c == null)
			reply(ex, 404, "text/plain", new byte[0]);
		else
			reply(ex, 200, "application/json", ("{\"TITLE\":" + JSONObject.quote(c.optString("TITLE")) + "}")
					.getBytes(StandardCharsets.UTF_8));
	}

	/** medline/ecittext?pmid=PMID&format=pdfinfo: {"pmcids": {"status": whether a free PDF exists}}. */
	private void medlineFullText(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject c = citation(citations(), p.get("pmid"));
		if (c == null || !"pdfinfo".equals(p.get("format")))
			reply(ex, 404, "text/plain", new byte[0]);
		else
			reply(ex, 200, "application/json", ("{\"pmcids\":{\"status\":" + c.optBoolean("PDF") + "}}")
					.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * medline/search?term=WORDS: the citations whose title or abstract has every word (any case);
	 * id=PMID: the citations related to that one; sort=date: the newest first. Answers
	 * {"citations": [{"PMID", "TITLE", "AUTHORS", "SOURCE"}, ...]}.
	 */
	private void medlineSearch(HttpExchange ex, Map<String, String> p) throws IOException {
		StringBuilder json = new StringBuilder("{\"citations\":[");
		for (JSONObject c : medlineFind(citations(), p))
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"PMID\":").append(JSONObject.quote(c.optString("PMID")))
					.append(",\"TITLE\":").append(JSONObject.quote(c.optString("TITLE"))).append(",\"AUTHORS\":")
					.append(JSONObject.quote(c.optString("AUTHORS"))).append(",\"SOURCE\":").append(JSONObject.quote(c.optString("SOURCE"))).append('}');
		reply(ex, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The citations in all that a search finds (its params as medlineSearch's), newest first with sort=date. */
	private static List<JSONObject> medlineFind(JSONArray all, Map<String, String> p) {
		List<JSONObject> found = new ArrayList<>();
		JSONObject of = p.get("id") == null ? null : citation(all, p.get("id"));
		JSONArray related = of == null ? null : of.optJSONArray("RELATED");
		String[] words = p.get("term") == null ? new String[0] : p.get("term").toLowerCase().trim().split("\\s+");
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.optJSONObject(i);
			String text = (c.optString("TITLE") + " " + c.optString("ABSTRACT")).toLowerCase();
			boolean match = p.get("id") == null;
			for (int j = 0; related != null && j < related.length(); j++)
				match |= related.optString(j).equals(c.optString("PMID"));
			for (String w : words)
				match &= text.contains(w);
			if (match)
				found.add(c);
		}
		if ("date".equals(p.get("sort")))
			found.sort(NEWEST_FIRST);
		return found;
	}

	/**
	 * medline/pmidgvo/PMID.svg: the citation's graph, drawn plainly: the citation (in bold) and
	 * the citations related to it, a line each, each text linked to its PubMed page; t=d: the
	 * timeline, all of them newest first. 404 for an unknown PMID.
	 */
	private void medlineGraph(HttpExchange ex, Map<String, String> p) throws IOException {
		String pmid = pmidInPath(ex).replace(".svg", "");
		JSONArray all = citations();
		JSONObject of = citation(all, pmid);
		if (of == null) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		List<JSONObject> nodes = medlineFind(all, Map.of("id", pmid));
		nodes.add(0, of);
		if ("d".equals(p.get("t")))
			nodes.sort(NEWEST_FIRST);
		StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" "
				+ "xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"800\" height=\"" + (30 * nodes.size() + 10) + "\">");
		for (int i = 0; i < nodes.size(); i++) {
			JSONObject c = nodes.get(i);
			svg.append("<a xlink:href=\"https://www.ncbi.nlm.nih.gov/pubmed/").append(c.optString("PMID"))
					.append("\"><text x=\"10\" y=\"").append(30 * i + 25).append(c == of ? "\" font-weight=\"bold\">" : "\">")
					.append(c.optString("YEAR")).append(" ").append(html(c, "TITLE")).append("</text></a>");
		}
		reply(ex, 200, "image/svg+xml", svg.append("</svg>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** medline/ncapi/PMID: the citation's page. */
	private void medlinePage(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject c = citation(citations(), pmidInPath(ex));
		if (c == null) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String html = "<html><head><title>" + html(c, "TITLE") + "</title></head><body><h2>"
				+ html(c, "TITLE") + "</h2><p>" + html(c, "AUTHORS") + "<br>" + html(c, "SOURCE")
				+ "</p><p>" + html(c, "ABSTRACT") + "</p><p><a href=\"searchdb://medline?id=" + c.optString("PMID")
				+ "\">Related citations</a> <a href=\"viewdb://grapherence?id=" + c.optString("PMID") + "\">Graph</a></p></body></html>";
		reply(ex, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
	}

	/** A field of the citation as HTML text. */
	private static String html(JSONObject c, String field) {
		return c.optString(field).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
