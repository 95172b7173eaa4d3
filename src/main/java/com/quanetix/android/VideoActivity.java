package com.quanetix.android;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.Statistics;

/**
 * Plays the video of a link in a record (extra url) full screen, with the player's controls, and
 * counts it in the media statistics of that record (extra record).
 */
public class VideoActivity extends UBActivity {

	private VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoView = new VideoView(this);
		setContentView(videoView);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		String url = getIntent().getStringExtra(IntentExtraField.url.name());
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
		Record r = getIntent().getParcelableExtra(IntentExtraField.record.name());
		ContentCategory cat = r == null ? null : r.getCategory(this);
		if (cat != null)
			new Statistics().incrementMediaStat(this, r.getCatCode(), cat.getVersion(), r.id,
					Statistics.MediaType.video.name(), url);
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
	}
}
