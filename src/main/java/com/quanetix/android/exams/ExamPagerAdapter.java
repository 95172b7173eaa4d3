/*
 * Builds one QuestionFrag page per question of the exam's current session and wires each page to
 * this adapter and its position when it is instantiated. A page's radio buttons change only
 * Question.shown, and verify(from, to) turns that into the recorded answer through ExamProgressDB
 * unless the session is completed. It then redraws both pages and messages uiUpdate. The database
 * calls use the application context taken in instantiateItem, so verify and a page's show need a
 * page to have been instantiated first.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.R;

/**
 * The question pages of an exam session, one QuestionFrag per question. verify records the answer
 * a page shows.
 */
public class ExamPagerAdapter extends FragmentStatePagerAdapter {

	private final Exam exam;
	private final int sessionId;
	private final String mode;
	private final String instId;
	private final Handler uiUpdate;
	/**
	 * Only the pages currently instantiated, by position; destroyItem drops them, so refresh skips
	 * pages that are not in memory.
	 */
	private final SparseArray<QuestionFrag> pages = new SparseArray<>();
	private Context context;

	public ExamPagerAdapter(Exam exam, FragmentManager fm, int sessionId, String mode, String instId, Handler uiUpdate) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.exam = exam;
		this.sessionId = sessionId;
		this.mode = mode;
		this.instId = instId;
		this.uiUpdate = uiUpdate;
	}

	@Override
	public int getCount() {
		return exam.getNumQuestions();
	}

	@Override
	public Fragment getItem(int position) {
		// A bare fragment; adapter and position are filled in by instantiateItem, and onCreateView
		// skips show until adapter is set.
		return new QuestionFrag();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		context = container.getContext().getApplicationContext();
		// The super call can return a fragment the FragmentManager already holds instead of
		// calling getItem, so the fields are set here in both cases.
		QuestionFrag frag = (QuestionFrag) super.instantiateItem(container, position);
		frag.adapter = this;
		frag.position = position;
		pages.put(position, frag);
		return frag;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		pages.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * Records the answer page from shows (a completed session stays as it is), shows pages from
	 * and to as they now stand (study mode: right or wrong), and messages uiUpdate.
	 */
	public void verify(int from, int to) {
		if (from >= 0 && from < getCount()) {
			Question q = exam.getQuestion(from);
			// Writes only when the page shows a choice that differs from the recorded one: with
			// choice 1 and shown 1 nothing is written; with shown 2, saveAnswer stores 2 with
			// correct = (2 == answer) and choice becomes 2.
			if (q.shown >= 0 && q.shown != q.choice && !isCompleted()) {
				ExamProgressDB.getDB(context).saveAnswer(sessionId, mode, q.id, q.shown, q.shown == q.answer);
				q.choice = q.shown;
			}
		}
		refresh(from);
		if (to != from)
			refresh(to);
		uiUpdate.sendEmptyMessage(0);
	}

	private boolean isCompleted() {
		return ExamProgressDB.getDB(context).isExamCompleted(exam.getUTID(), sessionId, instId);
	}

	private void refresh(int position) {
		QuestionFrag frag = pages.get(position);
		// A page whose view does not exist yet draws itself in onCreateView instead.
		if (frag != null && frag.getView() != null)
			frag.show(frag.getView());
	}

	/** The page of one question: its text, its choices, and (study mode, or a completed test) right or wrong. */
	public static class QuestionFrag extends Fragment {

		ExamPagerAdapter adapter;
		int position;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.exam_question_page, container, false);
			if (adapter != null)
				show(v);
			return v;
		}

		void show(View v) {
			final Question q = adapter.exam.getQuestion(position);
			WebView wv = v.findViewById(R.id.question_wv);
			// Links in a question go where the exam's links go.
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					ExamActivity.linkToRecActivity(request.getUrl().toString(), requireActivity(), adapter.exam, view);
					return true;
				}
			});
			wv.loadDataWithBaseURL("", "<html>" + q.getHead(requireContext(), adapter.mode) + "<body>" + q.html
					+ "</body></html>", "text/html", "utf-8", null);
			boolean completed = adapter.isCompleted();
			RadioGroup rg = v.findViewById(R.id.choices_rg);
			// The listener is removed first so that clearing, rebuilding and re-checking the
			// buttons cannot overwrite q.shown; it is set again after the restore.
			rg.setOnCheckedChangeListener(null);
			rg.clearCheck();
			rg.removeAllViews();
			for (int i = 0; i < q.choices.length; i++) {
				RadioButton rb = new RadioButton(requireContext());
				// Button ids are the choice index plus one, so checkedId - 1 gives the index back:
				// the third button has id 3, giving shown 2.
				rb.setId(i + 1);
				rb.setText(Html.fromHtml(q.choices[i]));
				rb.setEnabled(!completed);
				rg.addView(rb);
			}
			// Restores the selection the page last showed, which may not have been recorded yet.
			if (q.shown >= 0)
				rg.check(q.shown + 1);
			rg.setOnCheckedChangeListener((group, checkedId) -> q.shown = checkedId - 1);
			TextView result = v.findViewById(R.id.result_tv);
			// The result shows only for a recorded answer, in study mode at once and in test mode
			// only once the session is completed.
			boolean showResult = q.getIsAnswered() && ("study".equals(adapter.mode) || completed);
			result.setVisibility(showResult ? View.VISIBLE : View.GONE);
			if (showResult) {
				result.setText(q.getIsCorrect() ? getString(R.string.exam_correct)
						: getString(R.string.exam_incorrect, Html.fromHtml(q.choices[q.answer]).toString()));
				result.setTextColor(q.getIsCorrect() ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0xC6, 0x28, 0x28));
			}
		}
	}
}
