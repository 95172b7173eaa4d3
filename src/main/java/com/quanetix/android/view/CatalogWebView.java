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

import org.json.JSONObject;

/**
 * The store page of an in-app action. Its buy links (iap://) start the purchase of the product they
 * name (a catalog's, ...db?<product id>), else of the action's, whose outcome goes to postBilling;
 * its ubappstore:// links leave the store (back is messaged).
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
					String productId = Billing.getProductIdFromCatalogButton(url);
					final InAppAction buy = productId.isEmpty() ? action
							: new InAppAction(new JSONObject(), productId, null, null, "", false);
					Billing.init(activity, false, new Handler(Looper.getMainLooper(), m -> {
						Billing.getInstance().launchGooglePlay(activity, buy, null, postBilling, null);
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
