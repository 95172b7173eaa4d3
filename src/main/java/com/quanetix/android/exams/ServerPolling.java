package com.quanetix.android.exams;

import android.content.Context;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends the exam answers to the server while an exam is on screen: at the start of polling and
 * then at an interval, the answers recorded since the last send (ExamProgressDB), each with the mode
 * of its session. Nothing is sent while stopped.
 */
public class ServerPolling {

	private static final String TAG = "UB_ServerPolling";
	private static final long INTERVAL_SECONDS = 30;
	private static final String API_NAME = "exam_answers";

	private static ServerPolling instance;

	private ScheduledExecutorService executor;

	public static synchronized ServerPolling getInstance() {
		if (instance == null)
			instance = new ServerPolling();
		return instance;
	}

	public synchronized void startPolling(Context context) {
		if (executor != null)
			return;
		final Context appContext = context.getApplicationContext();
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		executor.scheduleWithFixedDelay(() -> send(appContext), 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	public synchronized void stopPolling() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/** Sends the answers not sent yet; those the server took are marked sent. */
	private void send(Context context) {
		try {
			ExamProgressDB db = ExamProgressDB.getDB(context);
			JSONArray answers = db.getUnsentAnswers();
			// One POST per mode, for the answers given in it.
			LinkedHashMap<String, JSONArray> byMode = new LinkedHashMap<>();
			for (int i = 0; i < answers.length(); i++) {
				JSONObject a = answers.optJSONObject(i);
				byMode.computeIfAbsent((String) a.remove("mode"), m -> new JSONArray()).put(a);
			}
			for (Map.Entry<String, JSONArray> e : byMode.entrySet()) {
				if (post(context, e.getKey(), e.getValue()) != null)
					db.markSent(e.getValue());
			}
		} catch (RuntimeException e) {
			// The next round tries again.
			Logr.e(TAG, "send failed: " + e);
		}
	}

	/** POSTs the answers (JSON) with the customer key, device and mode (as a number); the reply, null on failure. */
	private String post(Context context, String mode, JSONArray answers) {
		PropsLoader props = PropsLoader.getProperties(context);
		String url = props.getBaseUrl(context) + UBActivity.getMainServletName() + "/" + API_NAME;
		ArrayList<String> names = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		HttpConn.addNV(names, values, "ck", props.getCustomerKey());
		HttpConn.addNV(names, values, "hid", UBActivity.getDeviceID(context));
		HttpConn.addNV(names, values, "mode", String.valueOf(ExamActivity.examModeStringToInt(mode)));
		HttpConn.addNV(names, values, "answers", answers.toString());
		try {
			return HttpConn.httpPost(url, names, values, false, null, null, null, null, null);
		} catch (UnknownHostException e) {
			Logr.w(TAG, url + ": " + e);
			return null;
		}
	}
}
