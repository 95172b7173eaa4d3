package com.quanetix.android.sync;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.SyncActivity;
import com.quanetix.android.billing.Billing;

/**
 * The onboarding (sign-in) page. It ends by navigating to its result URL,
 * ubsignin://result?sif=<SignInFlag>&json=<the sign-in JSON>, which is reported to
 * overrideUrlHandler (obj the JSON, arg1 the request id, arg2 the flag's ordinal); for the flags
 * that open the store, after the store's in-app actions are fetched. Its restore link,
 * ubsignin://restore, looks up the user's purchases and then messages restoreHandler.
 */
public class OnBoardingWebView extends AuthWebView {

	public enum SignInFlag { none, complete, open_catalog, load_play_store_with_key }

	public static final String RESULT_URL = "ubsignin://result";
	public static final String RESTORE_URL = "ubsignin://restore";

	public OnBoardingWebView(SyncActivity activity, String url, boolean hasPurchases, final Handler overrideUrlHandler,
			final Handler restoreHandler, final int requestId) {
		super(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(RESTORE_URL)) {
					restore(restoreHandler);
					return true;
				}
				if (!url.startsWith(RESULT_URL))
					return false;
				Uri uri = Uri.parse(url);
				SignInFlag flag = SignInFlag.none;
				for (SignInFlag f : SignInFlag.values())
					if (f.name().equals(uri.getQueryParameter("sif")))
						flag = f;
				Message msg = Message.obtain(overrideUrlHandler, 0, requestId, flag.ordinal(), uri.getQueryParameter("json"));
				if (flag == SignInFlag.open_catalog || flag == SignInFlag.load_play_store_with_key)
					fetchInAppActions(msg);
				else
					msg.sendToTarget();
				return true;
			}
		});
		// the page offers a restore when the store knows purchases of this user
		HttpConn.loadUrlWithHeaders(activity, webView, url + "&hp=" + hasPurchases);
	}

	private void fetchInAppActions(final Message then) {
		Billing.init(activity, false, new Handler(Looper.getMainLooper(), m -> {
			Billing.getInstance().getInAppActions(activity, new Handler(Looper.getMainLooper(), result -> {
				inAppActionsResultCode = result.arg1;
				inAppActions = result.getData().getParcelableArrayList("ACTION_LIST");
				then.sendToTarget();
				return true;
			}));
			return true;
		}));
	}

	private void restore(final Handler restoreHandler) {
		Billing.init(activity, false, new Handler(Looper.getMainLooper(), m -> {
			Billing.getInstance().queryPurchasedItems(activity, restoreHandler);
			return true;
		}));
	}
}
