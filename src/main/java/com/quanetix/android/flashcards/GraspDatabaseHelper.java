package com.quanetix.android.flashcards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.sync.SQLiteRec;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The decks and cards, and the user's progress through them.
 *
 * The decks and cards come in a grasp category's database, downloaded into the data dir like
 * content (CategoriesDB names its file). Schema:
 * decks(id INTEGER PRIMARY KEY, name TEXT, is_public INTEGER, share_url TEXT, created_by_me INTEGER),
 * cards(id INTEGER PRIMARY KEY, deck_id INTEGER, question TEXT, answer_cat INTEGER, answer_rec INTEGER),
 * the answer being record answer_rec of content category answer_cat.
 *
 * The progress stays on the device (grasp.db), so a newer download keeps it:
 * progress(card_id INTEGER PRIMARY KEY, deck_id INTEGER, known INTEGER).
 */
public class GraspDatabaseHelper extends SQLiteOpenHelper {

	/** One card of a deck. */
	public static class Card {
		public final int id;
		public final String question;
		public final int answerCat;
		public final int answerRec;

		Card(int id, String question, int answerCat, int answerRec) {
			this.id = id;
			this.question = question;
			this.answerCat = answerCat;
			this.answerRec = answerRec;
		}
	}

	private static GraspDatabaseHelper instance;
	private final Context appContext;

	private GraspDatabaseHelper(Context context) {
		super(context.getApplicationContext(), "grasp.db", null, 1);
		appContext = context.getApplicationContext();
	}

	/** The store of the running application (opened anew for a new application object). */
	public static synchronized GraspDatabaseHelper getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new GraspDatabaseHelper(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE progress (card_id INTEGER PRIMARY KEY, deck_id INTEGER, known INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The decks of a category, by name. */
	public ArrayList<Deck> getDecks(GraspCategory cat) {
		return queryDecks(ContentCategory.openDatabase(appContext, cat.getDBName()), null, null);
	}

	/** The deck with that id in any installed grasp category; null when there is none. */
	public Deck getDeck(int id) {
		ArrayList<Deck> decks = queryDecks(openDeckDB(id), "id=?", new String[] { String.valueOf(id) });
		return decks.isEmpty() ? null : decks.get(0);
	}

	/** The cards of the deck the user does not know yet, in the deck's order. */
	public ArrayList<Card> getCardsToStudy(int deckId) {
		ArrayList<Card> cards = new ArrayList<>();
		HashSet<Integer> known = new HashSet<>();
		try (Cursor c = getReadableDatabase().query("progress", new String[] { "card_id" }, "known=1", null, null, null, null)) {
			while (c.moveToNext())
				known.add(c.getInt(0));
		}
		SQLiteDatabase db = openDeckDB(deckId);
		if (db == null)
			return cards;
		try (Cursor c = db.query("cards", new String[] { "id", "question", "answer_cat", "answer_rec" },
				"deck_id=?", new String[] { String.valueOf(deckId) }, null, null, "id")) {
			while (c.moveToNext()) {
				if (!known.contains(c.getInt(0)))
					cards.add(new Card(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3)));
			}
		} finally {
			db.close();
		}
		return cards;
	}

	/** The number of cards in the deck. */
	public int getCardCount(int deckId) {
		SQLiteDatabase db = openDeckDB(deckId);
		if (db == null)
			return 0;
		try {
			return (int) DatabaseUtils.queryNumEntries(db, "cards", "deck_id=?",
					new String[] { String.valueOf(deckId) });
		} finally {
			db.close();
		}
	}

	/** The number of the deck's cards the user knows. */
	public int getKnownCount(int deckId) {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "progress",
				"deck_id=? AND known=1", new String[] { String.valueOf(deckId) });
	}

	/** Records the user's answer to a card: known or not yet. */
	public void setCardKnown(int deckId, int cardId, boolean known) {
		ContentValues cv = new ContentValues();
		cv.put("card_id", cardId);
		cv.put("deck_id", deckId);
		cv.put("known", known ? 1 : 0);
		getWritableDatabase().insertWithOnConflict("progress", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Forgets the progress through the deck, so all its cards are studied again. */
	public void resetDeck(int deckId) {
		getWritableDatabase().delete("progress", "deck_id=?", new String[] { String.valueOf(deckId) });
	}

	/** The database of the grasp category that holds the deck, opened read-only; null when none does. */
	private SQLiteDatabase openDeckDB(int deckId) {
		for (SQLiteRec rec : CategoriesDB.getCategoriesDB(appContext).getCategories()) {
			if (!SQLiteRec.KIND_GRASP.equals(rec.getKind()))
				continue;
			SQLiteDatabase db = ContentCategory.openDatabase(appContext, rec.getDBName());
			if (db == null)
				continue;
			if (DatabaseUtils.queryNumEntries(db, "decks", "id=?",
					new String[] { String.valueOf(deckId) }) > 0)
				return db;
			db.close();
		}
		return null;
	}

	/** The decks of db that match, by name, and closes db; none when db is null. */
	private static ArrayList<Deck> queryDecks(SQLiteDatabase db, String where, String[] args) {
		ArrayList<Deck> decks = new ArrayList<>();
		if (db == null)
			return decks;
		try (Cursor c = db.query("decks", new String[] { "id", "name", "is_public", "share_url", "created_by_me" },
				where, args, null, null, "name")) {
			while (c.moveToNext())
				decks.add(new Deck(c.getInt(0), c.getString(1), c.getInt(2) == 1, c.getString(3), c.getInt(4) == 1));
		} finally {
			db.close();
		}
		return decks;
	}
}
