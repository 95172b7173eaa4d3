package com.quanetix.android.exams;

import android.content.Context;

import com.quanetix.android.R;

/**
 * One question of an Exam: its text (HTML), its choices and the number of the right one, as the
 * category's content database holds them (see Exam), and the answer recorded for it in the
 * current session.
 */
public class Question {

	/** The look of the exam pages: the summary's classes as ExamActivity writes them. */
	private static final String CSS = "body{font-family:sans-serif;margin:16px;color:#212121}"
			+ ".test-summary-header{font-size:1.4em}"
			+ ".progress-text{font-size:1.1em}"
			+ ".action-buttons{margin:12px 0}"
			+ ".round-button{display:inline-block;padding:8px 16px;margin-right:6px;border-radius:20px;"
			+ "background:#1565C0;color:#FFFFFF;text-decoration:none}"
			+ ".round-button.green{background:#2E7D32}"
			+ ".prefix-icon{padding:8px 12px}"
			+ ".summary-description{color:#616161}"
			+ ".questions-box a{display:inline-block;width:40px;height:40px;line-height:40px;margin:4px;"
			+ "border-radius:20px;text-align:center;text-decoration:none;color:#212121}"
			+ ".unselected{background:#E0E0E0}"
			+ ".selected{background:#90CAF9}"
			+ ".correct{background:#A5D6A7}"
			+ ".incorrect{background:#EF9A9A}";

	final int id;
	final String html;
	final String[] choices;
	final int answer;

	/** The choice recorded for this session, -1 when none. */
	int choice = -1;
	/** The choice the question's page shows selected, recorded by ExamPagerAdapter.verify. */
	int shown = -1;

	/**
	 * @param id the question's id in the content database
	 * @param html its text
	 * @param choices the texts of its choices, in order
	 * @param answer the index of the right choice
	 */
	public Question(int id, String html, String[] choices, int answer) {
		this.id = id;
		this.html = html;
		this.choices = choices;
		this.answer = answer;
	}

	/** The head of an exam page in that mode: its title and styles. */
	public String getHead(Context context, String mode) {
		String title = context.getString("study".equals(mode) ? R.string.exam_mode_study : R.string.exam_mode_test);
		return "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + title + "</title><style>" + CSS + "</style></head>";
	}

	public boolean getIsAnswered() {
		return choice >= 0;
	}

	public boolean getIsCorrect() {
		return choice == answer;
	}
}
