package com.quanetix.android.exams;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * An exam of a content category: its title and questions, as the category's content database
 * holds them (ContentCategory.getExam reads them), and the questions of the current session with
 * their answers (ExamProgressDB). Schema beside the records:
 * exams(id INTEGER PRIMARY KEY, rec_id INTEGER, title TEXT, random INTEGER), rec_id being the record
 * (of type 2) that introduces the exam and random how many questions a session takes at random (0: all);
 * questions(id INTEGER PRIMARY KEY, exam_id INTEGER, num INTEGER, html TEXT, answer INTEGER), answer
 * being the index (from 0) of the right choice among the question's choices in num order;
 * choices(question_id INTEGER, num INTEGER, html TEXT). The intro record's HTML gets the links
 * that start the exam (IndexRecord.processHTML).
 */
public class Exam {

	public String title;
	public int catCode, catVer, id;

	/** All questions of the exam, in order. */
	private final ArrayList<Question> allQuestions;
	/** The current session's questions. */
	private ArrayList<Question> questions;

	public Exam(int catCode, int catVer, int id, String title, ArrayList<Question> allQuestions) {
		this.catCode = catCode;
		this.catVer = catVer;
		this.id = id;
		this.title = title;
		this.allQuestions = allQuestions;
		this.questions = allQuestions;
	}

	/** Identifies the exam among all categories' exams: category code and exam id. */
	public String getUTID() {
		return catCode + "-" + id;
	}

	public int getNumQuestions() {
		return questions.size();
	}

	public Question getQuestion(int index) {
		return questions.get(index);
	}

	/**
	 * Sets the session's questions: those kept for the session, else all, or numRandom of them
	 * picked at random, which are then kept for the session.
	 */
	public void setQuestionsForCurSession(Context context, int sessionId, String instId, int numRandom) {
		ExamProgressDB db = ExamProgressDB.getDB(context);
		ArrayList<Integer> ids = db.getSessionQuestions(sessionId);
		HashMap<Integer, Question> byId = new HashMap<>();
		for (Question q : allQuestions)
			byId.put(q.id, q);
		questions = new ArrayList<>();
		for (int qid : ids)
			if (byId.containsKey(qid))
				questions.add(byId.get(qid));
		if (!questions.isEmpty())
			return;
		questions = new ArrayList<>(allQuestions);
		if (numRandom > 0 && numRandom < questions.size()) {
			Collections.shuffle(questions);
			questions = new ArrayList<>(questions.subList(0, numRandom));
		}
		ids = new ArrayList<>();
		for (Question q : questions)
			ids.add(q.id);
		db.setSessionQuestions(sessionId, ids);
	}

	/** Loads the session's answers into the questions; returns the first unanswered one (0 when none is). */
	public int updateQuestionStatus(Context context, int sessionId, String instId) {
		HashMap<Integer, Integer> answers = ExamProgressDB.getDB(context).getAnswers(sessionId);
		int first = -1;
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			Integer choice = answers.get(q.id);
			q.choice = q.shown = choice == null ? -1 : choice;
			if (choice == null && first < 0)
				first = i;
		}
		return Math.max(first, 0);
	}

	/** The share of the session's questions answered, in percent. */
	public double getPercentComplete() {
		if (questions.isEmpty())
			return 0;
		int answered = 0;
		for (Question q : questions)
			if (q.getIsAnswered())
				answered++;
		return 100.0 * answered / questions.size();
	}

	/** A number as a whole number, rounded. */
	public static String formatInt(double value) {
		return String.valueOf(Math.round(value));
	}

	public int getNumCorrect() {
		int correct = 0;
		for (Question q : questions)
			if (q.getIsAnswered() && q.getIsCorrect())
				correct++;
		return correct;
	}
}
