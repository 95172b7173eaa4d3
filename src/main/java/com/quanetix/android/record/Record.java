package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.sync.SQLiteRec;

/**
 * One record of a content category, known by the category's id (catCode) and its own id. Its
 * title, type and HTML are read from the category's database (schema: ContentCategory).
 */
public class Record implements Parcelable, Savable {

	public static final String SAVABLE_TYPE = "record";

	public int id;
	protected int catCode;
	protected String title;
	protected int type = -1;
	protected String html;
	protected String anchor = "";

	public Record(int catCode, int id, String title) {
		this.catCode = catCode;
		this.id = id;
		this.title = title;
	}

	protected Record(Parcel in) {
		catCode = in.readInt();
		id = in.readInt();
		title = in.readString();
		type = in.readInt();
		anchor = in.readString();
	}

	public int getCatCode() {
		return catCode;
	}

	/** The record's category, null when it is not installed. */
	public ContentCategory getCategory(Context context) {
		SQLiteRec rec = CategoriesDB.getCategoriesDB(context).getSQLiteRec(catCode);
		return rec == null ? null : new ContentCategory(rec);
	}

	/** The record's type (2 = an exam's intro); -1 when the record is not in its category. */
	public int getType(Context context) {
		if (type == -1)
			readRow(context, getCategory(context), false);
		return type;
	}

	/**
	 * Reads the title and type of the record from cat (its category, null when not installed), and
	 * with withHtml its HTML; false when the category or the record is missing.
	 */
	protected boolean readRow(Context context, ContentCategory cat, boolean withHtml) {
		SQLiteDatabase db = cat == null ? null : cat.openDatabase(context);
		if (db == null)
			return false;
		String[] columns = withHtml ? new String[] { "title", "type", "html" } : new String[] { "title", "type" };
		try (Cursor c = db.query("records", columns, "id=?", new String[] { String.valueOf(id) }, null, null, null)) {
			if (!c.moveToFirst())
				return false;
			title = c.getString(0);
			type = c.getInt(1);
			if (withHtml)
				html = c.getString(2);
			return true;
		} finally {
			db.close();
		}
	}

	/** Where the record opens: an element id of its page ("note-ID" for a note), "" for the top. */
	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor == null ? "" : anchor;
	}

	@Override
	public String getSavableType() {
		return SAVABLE_TYPE;
	}

	/** The record's link, from which RecordUrl makes it again. */
	@Override
	public String getSavableId() {
		return "quanetix://record?cat=" + catCode + "&id=" + id;
	}

	@Override
	public String getTitle() {
		return title == null ? "" : title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(catCode);
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeInt(type);
		dest.writeString(anchor);
	}

	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		public Record createFromParcel(Parcel in) {
			return new Record(in);
		}

		public Record[] newArray(int size) {
			return new Record[size];
		}
	};
}
