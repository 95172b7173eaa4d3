package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProgressDB;

/**
 * A record opened from a link, the search or its category's index, with its HTML read on demand.
 */
public class IndexRecord extends Record {

	/** The record a link names; title may be null (it is read with the HTML). */
	public IndexRecord(RecordUrl url, String title) {
		super(url.getCatCode(), url.getId(), title);
	}

	protected IndexRecord(Parcel in) {
		super(in);
	}

	/** Drops what was read, so that processHTML reads the record again. */
	public void reset() {
		html = null;
		type = -1;
	}

	/**
	 * Reads the record's title, type and HTML from its category, unless read already. An exam's
	 * intro (type 2) gets the exam's links after its HTML.
	 */
	public void processHTML(Context context) {
		if (html != null)
			return;
		ContentCategory cat = getCategory(context);
		if (readRow(context, cat, true) && type == 2)
			html += examLinksHTML(context, cat);
	}

	/** Tagged with a tag of the user's own (the pin is not one). */
	public boolean isTagged(Context context) {
		return FavoritesDB.getInstance(context).hasUserTags(this);
	}

	/** The id of the exam this record introduces; -1 when none. */
	public int getExamId(Context context) {
		return examRow(context, getCategory(context))[0];
	}

	/**
	 * The exam's id and how many questions a session takes at random, read from cat (the record's
	 * category, null when not installed); -1 when none.
	 */
	private int[] examRow(Context context, ContentCategory cat) {
		SQLiteDatabase db = cat == null ? null : cat.openDatabase(context);
		if (db == null)
			return new int[] { -1, 0 };
		try (Cursor c = db.rawQuery("SELECT id, random FROM exams WHERE rec_id=?", new String[] { String.valueOf(id) })) {
			return c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1) } : new int[] { -1, 0 };
		} catch (SQLiteException e) {
			return new int[] { -1, 0 };
		} finally {
			db.close();
		}
	}

	/**
	 * For each mode (study, test) the progress of its open session and the guess:// links that
	 * start or continue it and open its summary (ExamActivity reads their parameters). cat is the
	 * record's category.
	 */
	private String examLinksHTML(Context context, ContentCategory cat) {
		int[] row = examRow(context, cat);
		Exam exam = row[0] == -1 ? null : cat.getExam(context, row[0]);
		if (exam == null)
			return "";
		StringBuilder sb = new StringBuilder();
		String random = row[1] > 0 ? "&random=" + row[1] : "";
		for (String mode : new String[] { "study", "test" }) {
			int session = ExamProgressDB.getDB(context).getExamSession(exam.getUTID(), mode, false);
			String link = "guess://exam?mode=" + mode + random + "&isInfoView=";
			sb.append("<div class=\"exam-mode\"><h3>")
					.append(context.getString("study".equals(mode) ? R.string.exam_mode_study : R.string.exam_mode_test))
					.append("</h3>");
			if (session == -1) {
				sb.append("<p><a href=\"").append(link).append("NO\">").append(context.getString(R.string.exam_start)).append("</a></p>");
			} else {
				exam.setQuestionsForCurSession(context, session, mode, row[1]);
				exam.updateQuestionStatus(context, session, mode);
				sb.append("<p>").append(context.getString(R.string.exam_complete, Exam.formatInt(exam.getPercentComplete())))
						.append("</p><p><a href=\"").append(link).append("NO\">").append(context.getString(R.string.exam_continue))
						.append("</a> <a href=\"").append(link).append("YES\">").append(context.getString(R.string.exam_summary))
						.append("</a></p>");
			}
			sb.append("</div>");
		}
		return sb.toString();
	}

	/** The HTML read by processHTML; null when the record is missing. */
	public String getHTML() {
		return html;
	}

	public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
		public IndexRecord createFromParcel(Parcel in) {
			return new IndexRecord(in);
		}

		public IndexRecord[] newArray(int size) {
			return new IndexRecord[size];
		}
	};
}
