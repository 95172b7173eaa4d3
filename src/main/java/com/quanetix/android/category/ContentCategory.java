package com.quanetix.android.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.Question;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.Logr;

import java.util.ArrayList;

/**
 * An installed content category: its records and images, kept in one SQLite database per category,
 * the file SQLiteRec.getDBName() in UBActivity.getDataDir(). Schema of that database:
 * <pre>
 * records(id INTEGER PRIMARY KEY, title TEXT, html TEXT, type INTEGER)  -- type 1 a record, 2 an exam's intro
 * dt(name TEXT PRIMARY KEY, data BLOB)                                 -- the images, read by SQLStyleImage
 * exams(id INTEGER PRIMARY KEY, rec_id INTEGER, title TEXT, random INTEGER)  -- an exam, introduced by record rec_id
 * questions(id INTEGER PRIMARY KEY, exam_id INTEGER, num INTEGER, html TEXT, answer INTEGER)
 * choices(question_id INTEGER, num INTEGER, html TEXT)                 -- the exams' questions (see Exam)
 * </pre>
 * Record links in the HTML are the app's own URIs, quanetix://record?cat=CAT&amp;id=ID (see
 * NotifActivity); image links are img:CAT/TYPE/NAME (see BundleImage).
 */
public class ContentCategory {

	private static final String TAG = "UB_ContentCategory";

	private final SQLiteRec rec;

	public ContentCategory(SQLiteRec rec) {
		this.rec = rec;
	}

	public int getId() {
		return rec.getId();
	}

	public String getName() {
		return rec.getName();
	}

	public int getVersion() {
		return rec.getVersion();
	}

	/** Opens the category's database read-only; null when it cannot be opened. The caller closes it. */
	public SQLiteDatabase openDatabase(Context context) {
		return openDatabase(context, rec.getDBName());
	}

	/** Opens the database file dbName of the data dir read-only; null when it cannot be opened. The caller closes it. */
	public static SQLiteDatabase openDatabase(Context context, String dbName) {
		String path = UBActivity.getDataDir(context) + dbName;
		try {
			return SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			Logr.e(TAG, "cannot open " + path + ": " + e);
			return null;
		}
	}

	/** The exam with that id and its questions; null when the category has none such. */
	public Exam getExam(Context context, int examId) {
		SQLiteDatabase db = openDatabase(context);
		if (db == null)
			return null;
		try {
			String title;
			try (Cursor c = db.rawQuery("SELECT title FROM exams WHERE id=?", new String[] { String.valueOf(examId) })) {
				if (!c.moveToFirst())
					return null;
				title = c.getString(0);
			}
			ArrayList<Question> questions = new ArrayList<>();
			try (Cursor c = db.rawQuery("SELECT id, html, answer FROM questions WHERE exam_id=? ORDER BY num",
					new String[] { String.valueOf(examId) })) {
				while (c.moveToNext()) {
					ArrayList<String> choices = new ArrayList<>();
					try (Cursor cc = db.rawQuery("SELECT html FROM choices WHERE question_id=? ORDER BY num",
							new String[] { c.getString(0) })) {
						while (cc.moveToNext())
							choices.add(cc.getString(0));
					}
					questions.add(new Question(c.getInt(0), c.getString(1), choices.toArray(new String[0]), c.getInt(2)));
				}
			}
			return new Exam(getId(), getVersion(), examId, title, questions);
		} catch (SQLiteException e) {
			Logr.e(TAG, "no exam " + examId + ": " + e);
			return null;
		} finally {
			db.close();
		}
	}

	/**
	 * The category's records matching where (its ? filled by args; null where: all of them), by
	 * title, each with its title; none when the database cannot be opened.
	 */
	public ArrayList<Record> getRecords(Context context, String where, String[] args) {
		ArrayList<Record> records = new ArrayList<>();
		SQLiteDatabase db = openDatabase(context);
		if (db == null)
			return records;
		try (Cursor c = db.query("records", new String[] { "id", "title" }, where, args, null, null, "title")) {
			while (c.moveToNext())
				records.add(new Record(getId(), c.getInt(0), c.getString(1)));
		} finally {
			db.close();
		}
		return records;
	}
}
