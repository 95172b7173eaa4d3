/*
 * Shows one image in a zoomable WebView and counts the view in media statistics. The image is
 * described by the image_link_info array. Element 1 is parsed as an integer resource type that
 * picks a ResourceBundle, which builds the image from elements 0, 1 and 2. Element 2, the file
 * name, also labels the analytics event, and the statistic counts it with its extension removed.
 */
package com.quanetix.android;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;

public class ImageActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (getTabMode()){
			setContentView(R.layout.image_view_ll_tab);
		}
		else {
			setContentView(R.layout.image_view_ll);
		}
		EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(
				this, findViewById(com.quanetix.android.R.id.image_view_ll), true, false);
		Bundle extras = getIntent().getExtras();

		// Requires extras and an array of at least three elements; a shorter array fails at the
		// analytics call below.
		String[] linkInfo = extras.getStringArray(IntentExtraField.image_link_info.name());
		Record r = (Record)extras.get(IntentExtraField.record.name());
		// The -1 defaults are used for the statistic only when no record was passed.
		int catCode = extras.getInt(IntentExtraField.cat_code.name(), -1);
		int catVer = extras.getInt(IntentExtraField.cat_ver.name(), -1);
		int recId = extras.getInt(IntentExtraField.rec_id.name(), -1);
		UBAndroid app = (UBAndroid)getApplication();
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.image_expand, null, "displayed", getClass().getSimpleName(), linkInfo[2]);
		
		StringBuilder sb = new StringBuilder();
		int resourceType = 0;
		try {
			// If element 1 is not a number, every element is logged in brackets and the method
			// returns, leaving the WebView empty.
			resourceType = Integer.parseInt(linkInfo[1]);
		}
		catch(NumberFormatException e) {
			String s = "";
			for(String item : linkInfo) {
				s += "[" + item + "]";
			}
			Log.e("ub", "ImageActivity: could not display image: " + s);
			return;
		}
		
		ResourceBundle rb = ResourceBundle.getResourceBundle(this, resourceType);
		// sb collects error detail, which feeds the not-found page when no image is created.
		ContentImage img = rb.createImage(this, linkInfo[0], linkInfo[1], linkInfo[2], sb);
		
		WebView wv = findViewById(com.quanetix.android.R.id.wv);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);
		// Permits file URLs in the loaded page, which the img tag may reference.
		wv.getSettings().setAllowFileAccess(true);

		if (img == null) {
			wv.loadDataWithBaseURL("img:notfound", ResourceBundle.getImageErrorMessage(linkInfo, sb), "text/html", "utf-8", null);
		}
		else {
			String fname = img.getFullFileName(this);
			String html = "<html><body><img src=\"" + fname + "\"></body></html>";
			// The base URL joins type and name, for example type 3 and name a.png give
			// img:3-a.png.
			wv.loadDataWithBaseURL("img:" + linkInfo[1] + "-" + linkInfo[2], html, "text/html", "utf-8", null);

			Statistics stats = new Statistics();
			String imgFileName = linkInfo[2];
			// Only the last extension is stripped: photo.large.png becomes photo.large, and a name
			// with no dot is left as is.
			int idx = imgFileName.lastIndexOf('.');
			if (idx != -1) {
				imgFileName = imgFileName.substring(0, idx);
			}
			// The record's own category code, version and id are preferred; otherwise the extras
			// values, which default to -1, are used.
			if(r!=null) {
				stats.incrementMediaStat(this, r.getCatCode(), r.getCategory(this).getVersion(), r.id, Statistics.MediaType.image.name(), imgFileName);
			} else {
				stats.incrementMediaStat(this, catCode, catVer, recId, Statistics.MediaType.image.name(), imgFileName);				
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.quanetix.android.R.menu.main, menu);
		// Search from the shared main menu does not apply to this screen.
		menu.findItem(com.quanetix.android.R.id.action_search).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			return true;
		default:
			// Item ids are matched to MenuType by ordinal; an id outside that range is consumed
			// without any action, and an id in range goes to the parent handler.
			UBActivity.MenuType menuType = itemId >= 0 && itemId < UBActivity.MenuType.values().length
					? UBActivity.MenuType.values()[itemId] : null;
			if(menuType == null) {
				return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
}
