package com.quanetix.android.sync;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;

import com.quanetix.android.SyncActivity;
import com.quanetix.android.billing.InAppAction;

import java.util.ArrayList;

/**
 * A sign-in page in a WebView: the view, the store's in-app actions fetched for it (with
 * Billing.getInAppActions' result code), and going back within the page.
 */
public class AuthWebView {

	protected final SyncActivity activity;
	protected final WebView webView;
	protected int inAppActionsResultCode = 0;
	protected ArrayList<InAppAction> inAppActions = null;

	@SuppressLint("SetJavaScriptEnabled")
	public AuthWebView(SyncActivity activity) {
		this.activity = activity;
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
	}

	public View getView() {
		return webView;
	}

	public int getInAppActionsResultCode() {
		return inAppActionsResultCode;
	}

	public ArrayList<InAppAction> getInAppActions() {
		return inAppActions;
	}

	/** Goes back a page; false when the page has none to go back to. */
	public boolean goBackInWebView() {
		if (!webView.canGoBack())
			return false;
		webView.goBack();
		return true;
	}
}
