package com.quanetix.android.view;

import android.os.Bundle;

/**
 * The popups a tap on a record's link can call for: an audio player, a video player, or none (the
 * link goes elsewhere).
 */
public class RecPopupViews {

	public enum PopupViewType { audio_media_player, video_media_player, none }

	/** The popup for a link's data (RecordView.BundleKey entries). */
	public static PopupViewType getPopupViewType(Bundle data) {
		if (data.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()) != null)
			return PopupViewType.audio_media_player;
		if (data.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()) != null)
			return PopupViewType.video_media_player;
		return PopupViewType.none;
	}
}
