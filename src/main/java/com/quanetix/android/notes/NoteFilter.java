package com.quanetix.android.notes;

/**
 * The notes list's filter: all notes, those on content records, or those on Medline citations.
 */
public enum NoteFilter {
	all, content, medline
}
