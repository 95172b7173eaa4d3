package com.quanetix.android.exams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's exam sessions and answers, kept on the device. Schema (database exam_progress.db):
 * sessions(id INTEGER PRIMARY KEY AUTOINCREMENT, utid TEXT, inst_id TEXT, completed INTEGER)
 * with completed the time the session ended, NULL while it is open;
 * session_questions(session_id INTEGER, num INTEGER, question_id INTEGER), the session's questions in order;
 * answers(id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, question_id INTEGER, choice INTEGER,
 * correct INTEGER, time INTEGER, sent INTEGER, mode TEXT), one per question of a session, given in that
 * session's mode, sent once ServerPolling has delivered it.
 */
public class ExamProgressDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "exam_progress.db";

	private static ExamProgressDB instance;
	private final Context appContext;

	private ExamProgressDB(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, 1);
		appContext = context.getApplicationContext();
	}

	/** The database of the running application (opened anew for a new application object). */
	public static synchronized ExamProgressDB getDB(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new ExamProgressDB(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, utid TEXT, inst_id TEXT, "
				+ "completed INTEGER)");
		db.execSQL("CREATE TABLE session_questions (session_id INTEGER, num INTEGER, question_id INTEGER)");
		db.execSQL("CREATE TABLE answers (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, "
				+ "question_id INTEGER, choice INTEGER, correct INTEGER, time INTEGER, sent INTEGER DEFAULT 0, mode TEXT, "
				+ "UNIQUE (session_id, question_id) ON CONFLICT REPLACE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The open session of the exam for that institution, else a new one when create, else -1. */
	public synchronized int getExamSession(String utid, String instId, boolean create) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM sessions WHERE utid=? AND inst_id=? "
				+ "AND completed IS NULL ORDER BY id DESC LIMIT 1", new String[] { utid, instId })) {
			if (c.moveToFirst())
				return c.getInt(0);
		}
		if (!create)
			return -1;
		ContentValues cv = new ContentValues();
		cv.put("utid", utid);
		cv.put("inst_id", instId);
		return (int) getWritableDatabase().insert("sessions", null, cv);
	}

	/** Ends the session; it is then no longer the open one. (Each answer keeps its mode; mode is not kept.) */
	public synchronized void completeExam(String utid, int session, String instId, String mode) {
		ContentValues cv = new ContentValues();
		cv.put("completed", System.currentTimeMillis());
		getWritableDatabase().update("sessions", cv, "id=? AND utid=? AND inst_id=?",
				new String[] { String.valueOf(session), utid, instId });
	}

	/** Removes the session with its questions and answers. */
	public synchronized void resetExam(String utid, int session, String instId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(session), utid, instId };
		String own = " WHERE session_id IN (SELECT id FROM sessions WHERE id=? AND utid=? AND inst_id=?)";
		db.execSQL("DELETE FROM answers" + own, args);
		db.execSQL("DELETE FROM session_questions" + own, args);
		db.delete("sessions", "id=? AND utid=? AND inst_id=?", args);
	}

	public synchronized boolean isExamCompleted(String utid, int session, String instId) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM sessions WHERE id=? AND utid=? AND inst_id=? "
				+ "AND completed IS NOT NULL", new String[] { String.valueOf(session), utid, instId })) {
			return c.moveToFirst();
		}
	}

	/** The ids of the session's questions in order, empty when none are kept yet. */
	synchronized ArrayList<Integer> getSessionQuestions(int session) {
		ArrayList<Integer> ids = new ArrayList<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT question_id FROM session_questions WHERE session_id=? "
				+ "ORDER BY num", new String[] { String.valueOf(session) })) {
			while (c.moveToNext())
				ids.add(c.getInt(0));
		}
		return ids;
	}

	synchronized void setSessionQuestions(int session, ArrayList<Integer> questionIds) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < questionIds.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("session_id", session);
				cv.put("num", i);
				cv.put("question_id", questionIds.get(i));
				db.insert("session_questions", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The session's answers: question id to the chosen choice. */
	synchronized HashMap<Integer, Integer> getAnswers(int session) {
		HashMap<Integer, Integer> answers = new HashMap<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT question_id, choice FROM answers WHERE session_id=?",
				new String[] { String.valueOf(session) })) {
			while (c.moveToNext())
				answers.put(c.getInt(0), c.getInt(1));
		}
		return answers;
	}

	/** Records (or replaces) the answer to a question of a session in that mode; it is then due to be sent. */
	synchronized void saveAnswer(int session, String mode, int questionId, int choice, boolean correct) {
		ContentValues cv = new ContentValues();
		cv.put("session_id", session);
		cv.put("mode", mode);
		cv.put("question_id", questionId);
		cv.put("choice", choice);
		cv.put("correct", correct ? 1 : 0);
		cv.put("time", System.currentTimeMillis());
		getWritableDatabase().insert("answers", null, cv);
	}

	/** The answers not sent yet, each with its exam, institution, session and mode. */
	synchronized JSONArray getUnsentAnswers() {
		JSONArray list = new JSONArray();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT a.id, s.utid, s.inst_id, a.session_id, a.question_id, "
				+ "a.choice, a.correct, a.time, a.mode FROM answers a JOIN sessions s ON s.id = a.session_id "
				+ "WHERE a.sent = 0 ORDER BY a.id", null)) {
			while (c.moveToNext()) {
				list.put(new JSONObject().put("id", c.getInt(0)).put("utid", c.getString(1))
						.put("inst_id", c.getString(2)).put("session", c.getInt(3)).put("question", c.getInt(4))
						.put("choice", c.getInt(5)).put("correct", c.getInt(6) == 1).put("time", c.getLong(7))
						.put("mode", c.getString(8)));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	/** Marks those answers (as getUnsentAnswers listed them) sent. */
	synchronized void markSent(JSONArray answers) {
		SQLiteDatabase db = getWritableDatabase();
		for (int i = 0; i < answers.length(); i++) {
			JSONObject a = answers.optJSONObject(i);
			// An answer changed since it was read has a new row (REPLACE), and is sent again.
			db.execSQL("UPDATE answers SET sent=1 WHERE id=?", new Object[] { a.optInt("id") });
		}
	}
}
