package com.quanetix.android.view;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.SyncActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.HttpConn;

/**
 * The store page of an in-app action. Its buy links (iap://) start the purchase of the action,
 * whose outcome goes to postBilling; its ubappstore:// links leave the store (back is messaged).
 */
public class CatalogWebView {

	private final WebView wv;

	@SuppressLint("SetJavaScriptEnabled")
	public CatalogWebView(final SyncActivity activity, final InAppAction action, final Handler postBilling, final Handler back) {
		wv = new WebView(activity);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (Billing.isBuyUrl(url)) {
					Billing.init(activity, false, new Handler(Looper.getMainLooper(), m -> {
						Billing.getInstance().launchGooglePlay(activity, action, null, postBilling, null);
						return true;
					}));
					return true;
				}
				if (Billing.isUBAppStoreUrl(url)) {
					back.sendEmptyMessage(0);
					return true;
				}
				return false;
			}
		});
		HttpConn.loadUrlWithHeaders(activity, wv, action.getUrl());
	}

	public boolean canGoBack() {
		return wv.canGoBack();
	}

	public void goBack() {
		wv.goBack();
	}

	public View getView() {
		return wv;
	}
}
