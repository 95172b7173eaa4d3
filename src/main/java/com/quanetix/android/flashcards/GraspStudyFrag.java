package com.quanetix.android.flashcards;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quanetix.android.GraspStudyActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.Models.Deck;

import java.util.ArrayList;

/**
 * The study of a deck, one card at a time: the cards the user does not know yet, in the deck's
 * order. A card rated known leaves the study, one rated again goes to its end; each rating is
 * stored and reported to progressChanged (arg1 the deck id). When no card is left, finished is
 * messaged.
 */
public class GraspStudyFrag extends Fragment {

	private static final String ARG_DECK_ID = "deck_id";

	private Handler navHandler;
	private Handler progressChangedHandler;
	private Handler finishedHandler;

	private GraspStudyView studyView;
	private ArrayList<GraspDatabaseHelper.Card> cards;

	public static GraspStudyFrag newInstance(GraspCategory cat, Deck deck) {
		GraspStudyFrag frag = new GraspStudyFrag();
		Bundle args = new Bundle();
		args.putInt(ARG_DECK_ID, deck.getId());
		frag.setArguments(args);
		return frag;
	}

	/**
	 * nav gets the taps on the answer's links. activity, the host, is not kept: the answer's record
	 * view is made in the activity the fragment is in.
	 */
	public void setHandlers(Handler nav, Handler progressChanged, Handler finished, GraspStudyActivity activity) {
		navHandler = nav;
		progressChangedHandler = progressChanged;
		finishedHandler = finished;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		studyView = new GraspStudyView(this, requireActivity(), inflater, container);
		return studyView.getView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showNewCard();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		studyView = null;
	}

	/**
	 * Starts the study over from the stored progress: shows the first card not known yet. Without a
	 * view it does nothing; the study starts over when the view is made.
	 */
	public void showNewCard() {
		if (studyView == null)
			return;
		cards = GraspDatabaseHelper.getInstance(requireContext()).getCardsToStudy(getDeckId());
		showFirstCard();
	}

	public GraspStudyView getGraspStudyView() {
		return studyView;
	}

	Handler getNavHandler() {
		return navHandler;
	}

	/** Stores the rating of the card shown and goes on to the next one. */
	void onRated(boolean known) {
		GraspDatabaseHelper.Card card = cards.remove(0);
		if (!known)
			cards.add(card);
		GraspDatabaseHelper.getInstance(requireContext()).setCardKnown(getDeckId(), card.id, known);
		if (progressChangedHandler != null)
			Message.obtain(progressChangedHandler, 0, getDeckId(), 0).sendToTarget();
		showFirstCard();
	}

	private void showFirstCard() {
		if (studyView == null)
			return;
		if (cards.isEmpty()) {
			if (finishedHandler != null)
				finishedHandler.sendEmptyMessage(0);
		} else {
			studyView.showCard(cards.get(0));
		}
	}

	private int getDeckId() {
		return requireArguments().getInt(ARG_DECK_ID);
	}
}
