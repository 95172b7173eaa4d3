/*
 * Builds a centred, padded layout holding one button that pauses or resumes playback of the audio
 * at the URL. It prepares the stream asynchronously so playback starts once it is ready, and
 * records one audio view in the statistics for the given category, version and record.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.Logr;

/**
 * Plays the audio of a link in a record, with a play/pause button, and counts it in the media
 * statistics of that record.
 */
public class MediaView {

	private static final String TAG = "UB_MediaView";

	private final MediaPlayer player = new MediaPlayer();
	private final RelativeLayout mediaPlayerRL;

	public MediaView(Context context, String url, int cat, int ver, int rec) {
		mediaPlayerRL = new RelativeLayout(context);
		mediaPlayerRL.setGravity(Gravity.CENTER);
		mediaPlayerRL.setPadding(32, 32, 32, 32);
		final Button playB = new Button(context);
		// The label starts as pause because the prepared listener starts playback without a tap.
		playB.setText(R.string.grasp_audio_pause);
		playB.setOnClickListener(v -> {
			if (player.isPlaying()) {
				player.pause();
				playB.setText(R.string.grasp_audio_play);
			} else {
				player.start();
				playB.setText(R.string.grasp_audio_pause);
			}
		});
		mediaPlayerRL.addView(playB);
		// An unparsable or unreachable source throws here; the error is logged and the button
		// disabled, so no tap reaches an unprepared player.
		try {
			player.setDataSource(context, Uri.parse(url));
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		} catch (Exception e) {
			Logr.e(TAG, "cannot play " + url + ": " + e);
			playB.setEnabled(false);
		}
		// The view is counted even when the source failed above.
		new Statistics().incrementMediaStat(context, cat, ver, rec, Statistics.MediaType.audio.name(), url);
	}

	/** The player's controls. */
	public RelativeLayout getMediaPlayerRL() {
		return mediaPlayerRL;
	}

	/** Stops the playback for good. */
	public void stop() {
		// release frees the player's resources; the button keeps its listener.
		player.release();
	}
}
