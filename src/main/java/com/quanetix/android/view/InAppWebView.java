/*
 * Shows a remote page inside an activity: the constructor inflates a layout holding a toolbar, a
 * progress wheel and a WebView, configures them, loads the URL, and wires a WebViewClient, a
 * WebChromeClient and a JavaScript bridge. The WebViewClient keeps the wheel in step with page
 * loads and sends tapped links out to mail, phone, PDF, custom-URI handlers or a new WebActivity,
 * so only links hitTest flags as links with no matching mail, phone, PDF or web key load in place.
 * The WebChromeClient layers full-screen video over the window. Pages call back through the bridge
 * to dismiss, sign out, go back, log analytics or report their title, and closing always goes
 * through the dismiss Handler. Callers take the layout from getView, may set a link handler that
 * receives intercepted-request headers and unhandled links, and can use navigateBack, which
 * reports false when there is no history left.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.WebActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.UBUrl;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// A UI component for displaying and interacting with a remote web URL within a specified Activity Context.
// The UI component consists of various elements such as a WebView and title bar.
//
public class InAppWebView implements JavascriptInterface {
    /**
     * Log tag for most messages here; the no-connection error in the constructor logs under a
     * different tag.
     */
    public final static String TAG = "ub_inappwebview";

    /**
     * Assigned only after the connectivity check passes, so it stays null when the constructor
     * returns early; canGoBack checks for that.
     */
    private WebView wv;
    private RelativeLayout rl;
    private Activity activity;
    /**
     * Receives an empty message with what 0 whenever the page or the toolbar asks to close; may be
     * null, in which case callDismiss sends nothing.
     */
    private Handler dismissHandler;
    /**
     * Controls both whether the toolbar is shown and whether titles reported by the page through
     * getDocumentTitle are written into it.
     */
    private boolean useAppBar = false;

    /**
     * The layout is inflated before the connectivity check, so getView returns a layout even when
     * construction stops early. appBarTitle replaces the toolbar text only when non-null;
     * doneBtnLabel replaces the button text only when non-null and non-empty.
     */
    public InAppWebView(Activity _activity, String url, Handler _dismissHandler, boolean _useAppBar,
                        String appBarTitle, boolean showBackArrow, boolean showDoneBtn, String doneBtnLabel)
    {
        activity = _activity;
        rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
        dismissHandler = _dismissHandler;
        useAppBar = _useAppBar;

        // A connection type of -1 is treated as offline: the dialog is shown and construction
        // stops, leaving the WebView without settings, clients, bridge or URL.
        if (UBActivity.getConnectionType(activity) == -1) {
            try {
                UBActivity.getNoConnectionDialog(activity, null, true).show();
            } catch (WindowManager.BadTokenException e) {
                // BadTokenException means the activity's window can no longer host the dialog; it
                // is logged and construction still stops.
                android.util.Log.e("ub_", e.toString());
            }
            return;
        }

        // If not use_appbar, hide top toolbar_rl that contains the back button
        RelativeLayout toolbarRelLayout = rl.findViewById(R.id.toolbar_rl);
        if (useAppBar) {
            toolbarRelLayout.setVisibility(View.VISIBLE);
            TextView titleTxtView = rl.findViewById(R.id.toolbar_tv);
            if (appBarTitle != null) {
                titleTxtView.setText(appBarTitle);
            }
            FrameLayout backFl = rl.findViewById(R.id.back_fl);
            if (showBackArrow) {
                backFl.setVisibility(View.VISIBLE);
                backFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The back arrow first walks the WebView history and dismisses only once
                        // no history is left.
                        if (!InAppWebView.this.navigateBack()) {
                            callDismiss();
                        }
                    }
                });
            } else {
                backFl.setVisibility(View.GONE);
            }
            Button doneBtn = rl.findViewById(R.id.done_b);
            if (showDoneBtn) {
                doneBtn.setVisibility(View.VISIBLE);
                doneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callDismiss();
                    }
                });
                if (doneBtnLabel != null && !doneBtnLabel.isEmpty()) {
                    doneBtn.setText(doneBtnLabel);
                }
            } else {
                doneBtn.setVisibility(View.GONE);
            }
        } else {
            toolbarRelLayout.setVisibility(View.GONE);
        }
        // The wheel is shown and the WebView hidden from the start, so the user sees the wheel
        // instead of a blank page until the first onPageFinished reveals the page.
        final RelativeLayout pbrl = rl.findViewById(R.id.progress_wheel_rl);
        pbrl.setVisibility(View.VISIBLE);
        wv = rl.findViewById(R.id.wv);
        // Clearing the cache and using LOAD_NO_CACHE makes every load go to the network; text zoom
        // fixed at 100 ignores the system font scale, pinch zoom works without on-screen buttons,
        // and media may start without a tap.
        wv.clearCache(true);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        wv.getSettings().setTextZoom(100);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The load goes through HttpConn so the headers it applies travel with the first request.
        HttpConn.loadUrlWithHeaders(_activity, wv, url);

        // Exposes this object's @JavascriptInterface methods to page scripts under the name
        // appInterface.
        wv.addJavascriptInterface(this, "appInterface");
        wv.setVisibility(View.GONE);

        // ---------------------------------------------------------------------------------------------

        class InAppWVC extends WebViewClient {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "in app webview onPageFinished: "+url);
                // Each finished page hides the wheel, reveals the WebView and asks the page to
                // pass document.title back through getDocumentTitle, which fills the toolbar
                // title.
                pbrl.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                view.loadUrl("javascript:appInterface.getDocumentTitle(document.title);");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "in app webview onPageStarted: " + url);
                // Shown again on each navigation, so every page load shows the wheel until that
                // page finishes.
                pbrl.setVisibility(View.VISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String requestHeaders = getRequestHeaders(request);
                Log.i(TAG, "in app webview shouldInterceptRequest: "+requestHeaders);
                if (linkHandler != null && requestHeaders.contains("X-Requested-With")) {
                    android.os.Message message = new android.os.Message();
                    message.obj = requestHeaders;
                    linkHandler.sendMessage(message);
                }
                return super.shouldInterceptRequest(view, request);
            }

            // This method is called for URL requests that are about to be executed within
            // this WebView, typically a result of the user clicking a link or a redirect.
            // In our case, if the app (this class) can handle the URL, return true, indicating
            // we've already handled it, otherwise return false and the Webview loads it normally.
            //
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Without an activity nothing can be launched, so the load is swallowed.
                if (activity == null) {
                    return true;
                }
                String urlString = request.getUrl().toString();
                Log.i(TAG, "in app webview shouldOverrideUrlLoading: "+urlString);
                if (RecordViewClient.checkIntentUrl(view, urlString)) {
                    return true;
                }
                Bundle bun = new Bundle();
                // hitTest fills bun; a result of 1 leads to these checks in order: mail, phone,
                // PDF, web link. The first match launches outside the WebView. If none matches,
                // returning false lets this WebView load the URL itself, the only branch that
                // navigates in place.
                int rc = RecordViewClient.hitTest(activity, view, urlString, bun, false, false);
                if (rc == 1) {
                    String mail_to = bun.getString(RecordView.BundleKey.MAILTO.name());
                    if (mail_to != null) {
                        UBActivity.emailLaunch(mail_to, activity);
                        return true;
                    }
                    String phone = bun.getString(RecordView.BundleKey.PHONE.name());
                    if (phone != null) {
                        UBActivity.phoneLaunch(phone, activity);
                        return true;
                    }
                    if (UBUrl.launchIfPDF(activity, urlString, false)) {
                        return true;
                    }
                    String link = bun.getString(RecordView.BundleKey.WEB_LINK.name());
                    if (link != null) {
                        // The original urlString is launched; the bundled link value only signals
                        // that this is a web link.
                        UBUrl.webLaunch(urlString, activity, null);
                        return true;
                    }
                    return false;
                }
                if (RecordViewClient.medlineLaunch(activity, urlString, bun)) {
                    return true;
                }

                StringBuilder jsonBuf = new StringBuilder();
                // handleCustomUri may write an error into jsonBuf or return an Intent; an error is
                // checked first and wins over an Intent, and either one ends the load here.
                Intent it = NotifActivity.handleCustomUri(urlString, activity.getApplicationContext(), jsonBuf, -1);
                if (!jsonBuf.toString().isEmpty()) {
                    Log.e(TAG, "shouldOverrideUrlLoading handleCustomUri, error: "+jsonBuf.toString());
                    UBActivity.showMessageDialog(activity, jsonBuf.toString(), null, null);
                    return true;
                } else if (it != null) {
                    activity.startActivityForResult(it, 0);
                    // urlString containing exitwebview=true parameter indicates we should exit the activity.
                    if (urlString.contains("exitwebview=true")) {
                        // finish comes after startActivityForResult, so the new activity is
                        // started before this one closes.
                        activity.finish();
                    }
                    return true;
                }
                // Any other URL is reported to the link handler and then opened in a new
                // WebActivity with app bar and back arrow under request code 1, so it never
                // replaces the current page here.
                if (linkHandler != null) {
                    android.os.Message message = new android.os.Message();
                    message.obj = urlString;
                    linkHandler.sendMessage(message);
                }
                it = new Intent();
                it.setClass(activity, com.quanetix.android.WebActivity.class);
                it.putExtra(UBActivity.IntentExtraField.url.name(), urlString);
                it.putExtra(UBActivity.IntentExtraField.use_app_bar.name(), true);
                it.putExtra(UBActivity.IntentExtraField.use_back_arrow.name(), true);
                activity.startActivityForResult(it, 1);

                return true;
            }
        }
        wv.setWebViewClient(new InAppWVC());

        // ---------------------------------------------------------------------------------------------

        // Custom WebChromeClient sub class, used in order that video will play in full screen.
        class InAppWebChromeClient extends WebChromeClient {

            /**
             * A non-null customView means full-screen video is up; the saved UI flags, orientation
             * and callback are restored or used when it is hidden.
             */
            private View customView;
            private int originalSystemUiVisibility;
            private int originalOrientation;
            private CustomViewCallback customViewCallback;

            // Override getDefaultVideoPoster(), must handle null case!
            @Override
            public Bitmap getDefaultVideoPoster() {
                if (customView == null)
                    return null;
                // The poster bitmap is decoded from resources on each call.
                return BitmapFactory.decodeResource(activity.getResources(), R.drawable.video_poster);
            }

            @Override
            public void onHideCustomView() {
                // Hide the custom view.
                ((FrameLayout) activity.getWindow().getDecorView()).removeView(this.customView);
                this.customView = null;
                // Restore the system ui visibility flags that were present.
                activity.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
                // Restore the original device orientation.
                activity.setRequestedOrientation(this.originalOrientation);
                // Call the view callback's onCustomViewHidden() method.
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // if there is already a view, invoke the method we use to hide it.
                if (this.customView != null) {
                    // A second show request while a video is up hides the current one and drops
                    // the new view rather than swapping it in.
                    onHideCustomView();
                    return;
                }
                // Store the view, it's system ui visibility, the current device orientation, and the custom view callback.
                this.customView = view;
                // Saved before the flags change so onHideCustomView can put back exactly what the
                // window had.
                this.originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                this.originalOrientation = activity.getRequestedOrientation();
                this.customViewCallback = callback;
                // Add the custom view to the view hierarchy.
                ((FrameLayout) activity.getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Set the new system ui visibility flags.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION      | // Hides the bottom navigation bar.
                                View.SYSTEM_UI_FLAG_FULLSCREEN       | // Hides non-system status bar.
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE    | // Navigation bar layout will not change.
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | // Bottom nav bar will not show on touch/hide.
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | // non-sys status bar will not show on touch/hide.
                                View.SYSTEM_UI_FLAG_IMMERSIVE);  // Keeps the bars hidden while interacting.
            }
        }
        wv.setWebChromeClient(new InAppWebChromeClient());

        // ---------------------------------------------------------------------------------------------

        wv.requestFocus(View.FOCUS_DOWN);
        // Request focus on touch so the webview keeps accepting touches.
        wv.setOnTouchListener(new View.OnTouchListener() {
            /**
             *@return False indicates we haven't handled the event, and event should continue to
             * be propagated to other views. True indicates we've handled the event and the
             * event should not propagated.
             */
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only down and up events request focus; returning false for every event leaves
                // the WebView's own scrolling and tapping untouched.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    @JavascriptInterface
    public void accountSetupSkipped() {
        // Both skip callbacks close the view through the dismiss handler, with no other effect.
        Log.i(TAG, "accountSetupSkipped");
        callDismiss();
    }

    @JavascriptInterface
    public void accountUpdateSkipped() {
        Log.i(TAG, "accountUpdateSkipped");
        callDismiss();
    }

    @JavascriptInterface
    public void signOut() { // variant with no argument
        // Both signOut overloads end in the same sign-out and restart; the JSON argument is only
        // logged.
        Log.i(TAG, "signOut");
        signOutAndRestart();
    }

    @JavascriptInterface
    public void signOut(String json) {
        Log.i(TAG, "signOut, json: "+json);
        signOutAndRestart();
    }

    @JavascriptInterface
    public void browserAction(String command) {
        Log.i(TAG, "browserAction, command: " + command);
        // Only the exact command "back" navigates; null or any other command dismisses. Unlike
        // navigateBack, the "back" path never falls back to dismissing when there is no history.
        if (command != null) {
            if (command.equals("back")) {
                // called on the bridge's thread; the WebView takes calls on the UI thread only
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        goBack();
                    }
                });
                return;
            }
        }
        callDismiss();
    }

    @JavascriptInterface
    public void browserAction() { // browserAction with no arguments dismisses
        Log.i(TAG, "browserAction");
        callDismiss();
    }

    @JavascriptInterface
    public void logStatsEvent(String json) {
        Log.i(TAG, "logStatsEvent: " + json);
        // The activity's simple class name is passed as the caller label.
        if (activity != null) {
            logStatsFBEvent(activity, UBAndroid.AnalyticsView.in_app_webview, activity.getClass().getSimpleName(), json);
        }
    }

    // Called from the page with document.title to set the toolbar title.
    @JavascriptInterface
    public void getDocumentTitle(String title) {
        Log.i(TAG, "getDocumentTitle: " + title);

        // Without an app bar the reported title is ignored.
        if (useAppBar) {
            final TextView titleTxtView = rl.findViewById(R.id.toolbar_tv);
            if (title != null) {
                // called on the bridge's thread; the view is set on the UI thread
                titleTxtView.post(new Runnable() {
                    @Override
                    public void run() {
                        titleTxtView.setText(title);
                    }
                });
            }
        }
    }

    /**
     * Expects JSON like {"name":"tap","params":{"id":3}}: with both a name and a params object it
     * is logged as a custom event "tap" with parameters {"id":3}; if either is missing, as in
     * {"id":3}, the whole raw text is logged under the key "json". Text that isn't a JSON object
     * throws JSONException, which is logged and nothing is sent.
     */
    public static void logStatsFBEvent(Activity activity, UBAndroid.AnalyticsView analyticsView, String calledBy, String json) {
        UBAndroid application = (UBAndroid) activity.getApplication();
        try {
            JSONObject jsonObject = new JSONObject(json);
            String name = jsonObject.optString("name", null);
            JSONObject paramsObj = jsonObject.optJSONObject("params");
            if (name != null && paramsObj != null) {
                application.logFirebaseAnalyticsCustomEvent(analyticsView.name(), name, paramsObj.toString(), calledBy, "");
            } else {
                application.logFirebaseAnalyticsEvent(analyticsView, "json", json, calledBy, "");
            }
        } catch (JSONException e) {
            Log.e(TAG, "OnBoardingWebView.logStatsEvent, e: "+e.toString());
        }
    }

    private void signOutAndRestart() {
        UBActivity.deleteContentAndRestart(null, activity, false, true);
    }

    private boolean callDismiss() {
        // Returns whether a dismiss message was sent; false when no handler was supplied.
        if (dismissHandler != null) {
            dismissHandler.sendEmptyMessage(0);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------

    public RelativeLayout getView() {
        return rl;
    }

    public WebView getWebView() {
        // Looks the WebView up in the layout rather than returning wv, so it works even when the
        // constructor stopped early and wv was never set.
        return rl.findViewById(R.id.wv);
    }

    /**
     * Optional and set after construction; read from the client callbacks, including the
     * request-interception thread.
     */
    private Handler linkHandler = null;

    public void setLinkHandler(Handler handler) {
        linkHandler = handler;
    }

    /**
     * Concatenates "[key=value]" pairs in the map's iteration order; an empty map yields an empty
     * string, which never contains X-Requested-With.
     */
    public static String getRequestHeaders(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        String string = "";
        for (String key : headers.keySet()) {
            String value = headers.get(key);
            string += "["+key+"="+value+"]";
        }
        return string;
    }

    // ---------------------------------------------------------------------------------------------

    public boolean navigateBack() {
        // Returns true after stepping back; false when wv is missing or has no history, leaving
        // the caller to dismiss, as the toolbar back arrow does.
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    private boolean canGoBack() {
        return (wv != null && wv.canGoBack());
    }

    private void goBack() {
        // No null check: navigateBack reaches this only after canGoBack, and the bridge's "back"
        // command can only run once wv exists, because the bridge is registered on it.
        wv.goBack();
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }
}
