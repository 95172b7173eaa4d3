/*
 * Shows a deck's name and progress, read from GraspDatabaseHelper by the deck id kept in the
 * fragment's arguments. onCreateView wires reset, which resets the deck, redraws the progress and
 * then messages the reset handler, and share, which hands the deck to the host activity.
 * setFinished may be called before or after the view exists: showProgress does nothing while
 * progressTv is null, and onCreateView draws with the stored flag.
 */
package com.quanetix.android.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.flashcards.Models.Deck;

/**
 * The deck's info beside its study: its name and the user's progress, a reset that starts the
 * deck over, and share, which the host activity carries out.
 */
public class GraspStudyDeckInfoFrag extends Fragment {

	/** The host: shares the deck. */
	public interface IStudyGraspDeckInfo {
		void onShareClick(Deck deck);
	}

	private static final String ARG_DECK_ID = "deck_id";

	private Handler resetDeckHandler;
	private boolean finished;
	private TextView progressTv;

	/**
	 * Only the deck id goes into the arguments, so the deck is read again from the database
	 * whenever the view is created, including after the fragment is recreated.
	 */
	public static GraspStudyDeckInfoFrag newInstance(Deck deck) {
		GraspStudyDeckInfoFrag frag = new GraspStudyDeckInfoFrag();
		Bundle args = new Bundle();
		args.putInt(ARG_DECK_ID, deck.getId());
		frag.setArguments(args);
		return frag;
	}

	/** Messaged after the deck's progress has been reset. */
	public void setResetDeckHandler(Handler handler) {
		resetDeckHandler = handler;
	}

	/** Whether the study of the deck has ended. */
	public void setFinished(boolean finished) {
		this.finished = finished;
		showProgress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.grasp_deck_info_frag, container, false);
		final int deckId = requireArguments().getInt(ARG_DECK_ID);
		final Deck deck = GraspDatabaseHelper.getInstance(requireContext()).getDeck(deckId);
		((TextView) view.findViewById(R.id.deck_name_tv)).setText(deck.getName());
		progressTv = view.findViewById(R.id.deck_progress_tv);
		showProgress();
		view.findViewById(R.id.reset_b).setOnClickListener(v -> {
			GraspDatabaseHelper.getInstance(requireContext()).resetDeck(deckId);
			showProgress();
			if (resetDeckHandler != null)
				resetDeckHandler.sendEmptyMessage(0);
		});
		// The host activity must implement IStudyGraspDeckInfo, or this cast throws when share is
		// tapped.
		view.findViewById(R.id.share_b).setOnClickListener(
				v -> ((IStudyGraspDeckInfo) requireActivity()).onShareClick(deck));
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With progressTv cleared, a later setFinished only stores the flag until the view is
		// created again.
		progressTv = null;
	}

	private void showProgress() {
		if (progressTv == null)
			return;
		int deckId = requireArguments().getInt(ARG_DECK_ID);
		GraspDatabaseHelper helper = GraspDatabaseHelper.getInstance(requireContext());
		// For example, 3 known cards of 10 fill grasp_progress with 3 and 10; when finished, the
		// grasp_finished text is put on a line above that.
		String progress = getString(R.string.grasp_progress, helper.getKnownCount(deckId), helper.getCardCount(deckId));
		progressTv.setText(finished ? getString(R.string.grasp_finished) + "\n" + progress : progress);
	}
}
