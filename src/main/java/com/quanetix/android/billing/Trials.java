package com.quanetix.android.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanetix.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * The free trial: its end as the purchase service last reported it (trial_end, milliseconds since
 * 1970), and whether it is over.
 */
public class Trials {

	private static final String PREFS = "trials";
	private static final String TRIAL_END = "trial_end";
	private static Trials instance;

	private final Context appContext;

	private Trials(Context context) {
		appContext = context.getApplicationContext();
	}

	/** The trial of the running application (made anew for a new application object). */
	public static synchronized Trials getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new Trials(context);
		return instance;
	}

	/** Stores the trial's end from the purchase service's reply; a reply without one ends the trial record. */
	public void processTrialInfoFromGIAPS(Context context, String replyJson) {
		long end;
		try {
			end = new JSONObject(replyJson).optLong(TRIAL_END, -1);
		} catch (JSONException e) {
			return;
		}
		SharedPreferences.Editor prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		(end > 0 ? prefs.putLong(TRIAL_END, end) : prefs.remove(TRIAL_END)).apply();
	}

	/** "" while the trial runs (or there is none), else the message that it has ended; never null. */
	public String getMessageIfExpired(Context context) {
		long end = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(TRIAL_END, -1);
		if (end < 0 || System.currentTimeMillis() < end)
			return "";
		return context.getString(R.string.trial_expired_message, DateFormat.getDateInstance().format(new Date(end)));
	}
}
