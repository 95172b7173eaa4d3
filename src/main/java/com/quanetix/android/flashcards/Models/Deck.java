package com.quanetix.android.flashcards.Models;

/**
 * A flashcard deck as its category's database holds it. A public deck can be shared by its link;
 * a private one is either the user's own or one the user subscribed to.
 */
public class Deck {

	private final int id;
	private final String name;
	private final boolean publicDeck;
	private final String shareURL;
	private final boolean createdByMe;

	public Deck(int id, String name, boolean publicDeck, String shareURL, boolean createdByMe) {
		this.id = id;
		this.name = name;
		this.publicDeck = publicDeck;
		this.shareURL = shareURL;
		this.createdByMe = createdByMe;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isPublicDeck() {
		return publicDeck;
	}

	/** The deck's path after GraspCategory.getNewGraspUrlBase(). */
	public String getShareURL() {
		return shareURL;
	}

	public boolean isCreatedByMe() {
		return createdByMe;
	}
}
