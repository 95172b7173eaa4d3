package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's HTTP calls to its server. Each request carries the app's headers: the device id (hid),
 * platform (pl), creator id (cid) and user id (uid), and the customer key (ck) when asked to.
 */
public class HttpConn {

	private static final String TAG = "UB_HttpConn";
	private static final int TIMEOUT_MS = 30000;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** GET on a new thread; the handler gets the body as msg.obj, null on failure. */
	public static void getWebDataInThread(final String url, final Handler handler, final boolean sendCk, final String ck,
			final String hid, final String pl, final String cid, final String uid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = readUrlToString(url, true, sendCk, ck, hid, pl, cid, uid);
				handler.sendMessage(msg);
			}
		}).start();
	}

	/** Blocking GET: the body, null on failure. sendHeaders sends the app's headers, sendCk the key too. */
	public static String readUrlToString(String url, boolean sendHeaders, boolean sendCk, String ck, String hid,
			String pl, String cid, String uid) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, String> headers = sendHeaders ? headers(sendCk, ck, hid, pl, cid, uid) : new HashMap<String, String>();
		try {
			return request(url, headers, null, body, null, TIMEOUT_MS) < 0 ? null : new String(body.toByteArray(), UTF8);
		} catch (IOException e) {
			Logr.w(TAG, url + ": " + e);
			return null;
		}
	}

	/** POSTs the name/value pairs form-encoded; the reply body, null on failure. */
	public static String httpPost(String url, ArrayList<String> names, ArrayList<String> values, boolean sendCk,
			String ck, String hid, String pl, String cid, String uid) throws UnknownHostException {
		StringBuilder form = new StringBuilder();
		try {
			for (int i = 0; i < names.size(); i++)
				form.append(i == 0 ? "" : "&").append(URLEncoder.encode(names.get(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(values.get(i) == null ? "" : values.get(i), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			if (request(url, headers(sendCk, ck, hid, pl, cid, uid), form.toString().getBytes(UTF8), body, null, TIMEOUT_MS) < 0)
				return null;
		} catch (UnknownHostException e) {
			throw e;
		} catch (IOException e) {
			Logr.w(TAG, url + ": " + e);
			return null;
		}
		return new String(body.toByteArray(), UTF8);
	}

	public static void addNV(ArrayList<String> names, ArrayList<String> values, String name, String value) {
		names.add(name);
		values.add(value);
	}

	/**
	 * GETs url into out (a file), or into array when out is null. Returns the bytes read, -1 on
	 * failure, the reason then going into err when given. timeoutMs -1 takes the default.
	 */
	public static long readBinaryUrlToFileOrArray(OutputStream out, ByteArrayOutputStream array, String url,
			StringBuilder err, int timeoutMs, boolean sendCk, String ck, String hid, String pl, String cid, String uid) {
		try {
			return request(url, headers(sendCk, ck, hid, pl, cid, uid), null, out != null ? out : array, err,
					timeoutMs < 0 ? TIMEOUT_MS : timeoutMs);
		} catch (IOException e) {
			Logr.w(TAG, url + ": " + e);
			if (err != null)
				err.append(e.toString());
			return -1;
		}
	}

	/** Loads url into the WebView with the app's headers, the stored customer key among them. */
	public static void loadUrlWithHeaders(Context context, WebView wv, String url) {
		String ck = PropsLoader.getProperties(context).getCustomerKey();
		wv.loadUrl(url, headers(!ck.isEmpty(), ck, UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
				PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context)));
	}

	private static Map<String, String> headers(boolean sendCk, String ck, String hid, String pl, String cid, String uid) {
		Map<String, String> h = new HashMap<String, String>();
		if (sendCk && ck != null)
			h.put("ck", ck);
		String[][] pairs = { { "hid", hid }, { "pl", pl }, { "cid", cid }, { "uid", uid } };
		for (String[] p : pairs)
			if (p[1] != null)
				h.put(p[0], p[1]);
		return h;
	}

	/** One request: a GET, or a form POST when post is given; the reply body goes to out. */
	private static long request(String url, Map<String, String> headers, byte[] post, OutputStream out,
			StringBuilder err, int timeoutMs) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			for (Map.Entry<String, String> h : headers.entrySet())
				conn.setRequestProperty(h.getKey(), h.getValue());
			if (post != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream os = conn.getOutputStream()) {
					os.write(post);
				}
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Logr.w(TAG, "HTTP " + code + " from " + url);
				if (err != null)
					err.append("HTTP ").append(code);
				return -1;
			}
			long total = 0;
			byte[] buf = new byte[8192];
			try (InputStream in = conn.getInputStream()) {
				for (int n; (n = in.read(buf)) > 0; total += n)
					out.write(buf, 0, n);
			}
			return total;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
