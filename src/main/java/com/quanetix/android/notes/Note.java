package com.quanetix.android.notes;

import android.content.Context;

import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.SavedItem;

/**
 * A note on a record or a Medline citation: a highlight of the page's text in a colour, kept in
 * NotesDB under the page's category (catcode) and code (the record's id, or the citation's PMID).
 */
public class Note implements SavedItem {

	/** The highlight colours; the first is the blue note colour. */
	public enum ColorEnum {
		blue("#8ab4f8"), yellow("#fff176"), green("#a5d6a7"), pink("#f48fb1");

		private final String rgb;

		ColorEnum(String rgb) {
			this.rgb = rgb;
		}
	}

	/** The kind of note: a blue Medline note, or a Medline highlight. */
	public enum Type { MBN, MLU }

	/** A note's colour and its RGB value for the page's script. */
	public static class ColorInfo {
		private final ColorEnum color;

		ColorInfo(ColorEnum color) {
			this.color = color;
		}

		public ColorEnum getColorEnum() {
			return color;
		}

		public String getColorRGB() {
			return color.rgb;
		}
	}

	int dbId = -1;
	int catcode;
	int code;
	String title;
	Type type;
	ColorEnum color = ColorEnum.yellow;
	String startLocation;
	int length;

	public Note() {
	}

	/** The id in NotesDB; -1 until stored. */
	public int getDBID() {
		return dbId;
	}

	public String getTitle() {
		return title == null ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCatcode(int catcode) {
		this.catcode = catcode;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public ColorInfo getColorInfo() {
		return new ColorInfo(color);
	}

	public void setColor(ColorEnum color) {
		this.color = color;
	}

	/** Where the highlight starts in the page (as the page's script gives it). */
	public String getStartLocation() {
		return startLocation;
	}

	/** The highlight's length in characters. */
	public int getLength() {
		return length;
	}

	/** Where the highlight starts (as the page's script gives it) and its length: a selection's. */
	public void setLocation(String startLocation, int length) {
		this.startLocation = startLocation;
		this.length = length;
	}

	// --- saved items ---
	public int getCatcode() {
		return catcode;
	}

	public int getCode() {
		return code;
	}

	public Type getType() {
		return type;
	}

	/**
	 * The page the note is on as a saved item: its citation (a Medline note, which has a type) or
	 * its record; the note's title is the page's.
	 */
	public FavMedRecord toFavMedRec(Context context) {
		if (type != null)
			return new FavMedRecord(context, new Citation(code, title));
		return new FavMedRecord(context, new Record(catcode, code, title));
	}

	/** True for a link to a note (one with a noteid= parameter). */
	public static boolean isNoteUrl(String url) {
		return url != null && url.matches(".*[?&]noteid=.*");
	}
}
