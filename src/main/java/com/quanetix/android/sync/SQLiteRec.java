package com.quanetix.android.sync;

/**
 * One installed category as CategoriesDB keeps it: its id, name, kind (content, medline or
 * grasp), version, and the file name of its content database in the data dir.
 */
public class SQLiteRec {

	public static final String KIND_CONTENT = "content";
	public static final String KIND_MEDLINE = "medline";
	public static final String KIND_GRASP = "grasp";

	private final int id;
	private final String name;
	private final String kind;
	private final int version;
	private final String dbName;

	public SQLiteRec(int id, String name, String kind, int version, String dbName) {
		this.id = id;
		this.name = name;
		this.kind = kind;
		this.version = version;
		this.dbName = dbName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	public int getVersion() {
		return version;
	}

	public String getDBName() {
		return dbName;
	}
}
