package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.PropsLoader;

/**
 * An installed flashcard category (kind grasp in CategoriesDB): its database of decks and cards,
 * downloaded like content, and the base of the deck share links on the server.
 */
public class GraspCategory implements Parcelable {

	private final String name;
	private final String dbName;
	private final String graspUrlBase;

	public GraspCategory(Context context, SQLiteRec rec) {
		name = rec.getName();
		dbName = rec.getDBName();
		graspUrlBase = PropsLoader.getProperties(context).getBaseUrl(context) + "grasp/";
	}

	private GraspCategory(Parcel in) {
		name = in.readString();
		dbName = in.readString();
		graspUrlBase = in.readString();
	}

	public String getName() {
		return name;
	}

	/** The file of the category's deck database in the data dir. */
	public String getDBName() {
		return dbName;
	}

	/** The base of the deck share links; a deck's share URL follows it. */
	public String getNewGraspUrlBase() {
		return graspUrlBase;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(dbName);
		dest.writeString(graspUrlBase);
	}

	public static final Creator<GraspCategory> CREATOR = new Creator<GraspCategory>() {
		public GraspCategory createFromParcel(Parcel in) {
			return new GraspCategory(in);
		}

		public GraspCategory[] newArray(int size) {
			return new GraspCategory[size];
		}
	};
}
