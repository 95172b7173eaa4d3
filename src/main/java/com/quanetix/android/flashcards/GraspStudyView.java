package com.quanetix.android.flashcards;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

/**
 * One card on screen: its question, and on Show answer its answer record (in a RecordView) with
 * the rating buttons. Taps on the answer's links go to the study's nav handler with their
 * RecordView.BundleKey data (audio and video files by their extension, the others as
 * RecordViewClient.hitTest finds them, a record link with its record in msg.obj); the other
 * links go where RecordViewClient sends them.
 */
public class GraspStudyView {

	private static final String AUDIO = ".*\\.(mp3|m4a|aac|wav|ogg)$";
	private static final String VIDEO = ".*\\.(mp4|3gp|webm|m4v)$";

	private final GraspStudyFrag frag;
	private final Activity activity;
	private final View view;
	private final TextView questionTv;
	private final FrameLayout answerFl;
	private final View showAnswerB;
	private final View ratingLl;
	private final RecordView answerRv;
	private Record answerRec;

	GraspStudyView(GraspStudyFrag frag, Activity activity, LayoutInflater inflater, ViewGroup container) {
		this.frag = frag;
		this.activity = activity;
		view = inflater.inflate(R.layout.grasp_study_view, container, false);
		questionTv = view.findViewById(R.id.question_tv);
		answerFl = view.findViewById(R.id.answer_fl);
		showAnswerB = view.findViewById(R.id.show_answer_b);
		ratingLl = view.findViewById(R.id.rating_ll);
		answerRv = new RecordView(activity);
		answerFl.addView(answerRv);
		showAnswerB.setOnClickListener(v -> showAnswer(true));
		view.findViewById(R.id.again_b).setOnClickListener(v -> frag.onRated(false));
		view.findViewById(R.id.knew_b).setOnClickListener(v -> frag.onRated(true));
	}

	View getView() {
		return view;
	}

	/** Shows the card's question, its answer hidden. */
	void showCard(GraspDatabaseHelper.Card card) {
		questionTv.setText(card.question);
		answerRec = new Record(card.answerCat, card.answerRec, null);
		showAnswer(false);
	}

	private void showAnswer(boolean show) {
		if (show) {
			answerRv.showRecord(answerRec);
			answerRv.setWebViewClient(new AnswerViewClient());
		}
		answerFl.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		showAnswerB.setVisibility(show ? View.GONE : View.VISIBLE);
		ratingLl.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public Record getAnswerRec() {
		return answerRec;
	}

	public int getAnswerRecCatCode() {
		return answerRec.getCatCode();
	}

	/** The version of the answer's category; -1 when it is not installed. */
	public int getAnswerRecCatVer() {
		ContentCategory cat = answerRec.getCategory(activity);
		return cat == null ? -1 : cat.getVersion();
	}

	public int getAnswerRecId() {
		return answerRec.id;
	}

	/** Sends a link of the answer to the nav handler; false for the links RecordViewClient follows itself. */
	private boolean navigate(WebView webView, String url) {
		Bundle data = new Bundle();
		Record record = null;
		String path = Uri.parse(url).getPath();
		path = path == null ? "" : path.toLowerCase();
		if (path.matches(AUDIO)) {
			data.putString(RecordView.BundleKey.AUDIO_MEDIA_URL.name(), url);
		} else if (path.matches(VIDEO)) {
			data.putString(RecordView.BundleKey.VIDEO_MEDIA_URL.name(), url);
		} else if (RecordViewClient.hitTest(activity, webView, url, data, true, true) != 1) {
			RecordUrl recordUrl = new RecordUrl(url);
			if (!url.startsWith("quanetix://record") || recordUrl.getCatCode() == -1 || recordUrl.getId() == -1)
				return false;
			record = new IndexRecord(recordUrl, null);
		}
		Handler nav = frag.getNavHandler();
		if (nav != null) {
			Message msg = Message.obtain(nav, 0, record);
			msg.setData(data);
			msg.sendToTarget();
		}
		return true;
	}

	private class AnswerViewClient extends RecordViewClient {
		AnswerViewClient() {
			super(activity, answerRec, null);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			String url = request.getUrl().toString();
			return checkIntentUrl(webView, url) || navigate(webView, url) || super.shouldOverrideUrlLoading(webView, request);
		}
	}
}
