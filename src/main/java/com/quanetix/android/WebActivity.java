package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.view.InAppWebView;

/**
 * The in-app browser: an InAppWebView on the extras url, use_app_bar, app_bar_title,
 * use_back_arrow, use_done_button and done_button_text. Its dismiss (done, back at the first page,
 * the page's browserAction) finishes the screen.
 */
public class WebActivity extends UBActivity {

	private InAppWebView inAppWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		boolean useAppBar = i.getBooleanExtra(IntentExtraField.use_app_bar.name(), false);
		inAppWebView = new InAppWebView(this, i.getStringExtra(IntentExtraField.url.name()),
				new Handler(msg -> {
					finish();
					return true;
				}), useAppBar, i.getStringExtra(IntentExtraField.app_bar_title.name()),
				i.getBooleanExtra(IntentExtraField.use_back_arrow.name(), false),
				i.getBooleanExtra(IntentExtraField.use_done_button.name(), false),
				i.getStringExtra(IntentExtraField.done_button_text.name()));
		setContentView(inAppWebView.getView());
		ActionBar ab = getSupportActionBar();
		if (ab != null && useAppBar)
			ab.hide();
	}

	@Override
	public void onBackPressed() {
		if (!inAppWebView.navigateBack())
			super.onBackPressed();
	}
}
