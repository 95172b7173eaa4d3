/*
 * Shows the history records from HistoryDB in the shared list layout, and SavedItemListFragment
 * reloads them each time the list resumes. Its bar keeps only the Clear button, which sends an
 * empty message to the clear-history handler that SavedItemActivity builds for this activity and
 * root view. Each row shows just the title, and every entry is cast to FavMedRecord.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.view.FavsAndHistoryFullView;

import java.util.ArrayList;

/**
 * The recently viewed items, the latest first; its Clear button asks, then empties the history.
 */
public class RecentsOnlyFragment extends SavedItemListFragment {

	public static RecentsOnlyFragment newInstance() {
		return new RecentsOnlyFragment();
	}

	@Override
	protected ArrayList<FavMedRecord> load(Context context) {
		return HistoryDB.getInstance(context).getSavedItems();
	}

	@Override
	protected void setUpBar(final View root) {
		root.findViewById(R.id.search_et).setVisibility(View.GONE);
		root.findViewById(R.id.filter_b).setVisibility(View.GONE);
		// The casts need the host to be a UBActivity and the root view to be a
		// FavsAndHistoryFullView; otherwise the tap throws ClassCastException.
		root.findViewById(R.id.clear_b).setOnClickListener(v -> SavedItemActivity.getClearHistoryDialogHandler(
				(UBActivity) getActivity(), (FavsAndHistoryFullView) root, null).sendEmptyMessage(0));
	}

	@Override
	protected void bindRow(View row, SavedItem item) {
		((TextView) row.findViewById(R.id.title_tv)).setText(((FavMedRecord) item).getTitle());
		row.findViewById(R.id.pin_b).setVisibility(View.GONE);
		row.findViewById(R.id.tag_b).setVisibility(View.GONE);
		row.findViewById(R.id.delete_b).setVisibility(View.GONE);
	}
}
