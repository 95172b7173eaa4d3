package com.quanetix.android.utility;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Told by the share chooser which app the user picked; logs the share target with what was shared
 * (extra SHARE) and where the share started (extra EXTRA_GRASP_SHARE_ORIGIN).
 */
public class ApplicationSelectorReceiver extends BroadcastReceiver {

	private static final String TAG = "UB_Share";

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
		Logr.i(TAG, "share " + intent.getStringExtra("SHARE") + " from " + intent.getStringExtra("EXTRA_GRASP_SHARE_ORIGIN")
				+ " to " + (target == null ? "unknown" : target.flattenToShortString()));
	}
}
