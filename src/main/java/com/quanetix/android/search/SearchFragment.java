package com.quanetix.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SQLiteRec;

import java.util.ArrayList;

/**
 * The search over the installed content: the records of every content category whose title or
 * text holds all the words searched for. A result opens its record. The text searched for (argument
 * search_data, else the saved state) is searched again when the fragment is made again.
 */
public class SearchFragment extends Fragment {

	private static final String STATE_QUERY = "query";

	private final ArrayList<Record> results = new ArrayList<>();
	private EditText searchET;
	private ListView resultsLV;
	private TextView emptyTV;
	private String query;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_frag_ll, container, false);
		searchET = v.findViewById(R.id.search_et);
		resultsLV = v.findViewById(R.id.results_lv);
		emptyTV = v.findViewById(R.id.no_results_tv);
		searchET.setOnEditorActionListener((tv, actionId, event) -> {
			if (actionId != EditorInfo.IME_ACTION_SEARCH)
				return false;
			search(tv.getText().toString());
			return true;
		});
		resultsLV.setOnItemClickListener((parent, view, position, id) -> getActivity().startActivityForResult(
				NotifActivity.handleCustomUri(results.get(position).getSavableId(), getActivity(), null, -1), 0));
		return v;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// after the box's own saved text is restored, so that it shows the text searched here
		super.onViewStateRestored(savedInstanceState);
		String text = getArguments() == null ? null : getArguments().getString(UBActivity.IntentExtraField.search_data.name());
		if (text == null && savedInstanceState != null)
			text = savedInstanceState.getString(STATE_QUERY);
		if (text != null) {
			searchET.setText(text);
			search(text);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_QUERY, query);
	}

	/** Takes a result that asks for a new search (goto_search with the text); false for others. */
	public boolean doActivityResult(int requestCode, int resultCode, Intent data) {
		String text = data == null ? null : data.getStringExtra(UBActivity.IntentExtraField.goto_search.name());
		if (text == null || text.trim().isEmpty())
			return false;
		searchET.setText(text);
		search(text);
		return true;
	}

	private void search(String text) {
		query = text;
		results.clear();
		String[] words = text.trim().split("\\s+");
		if (!text.trim().isEmpty()) {
			SearchHistoryDB.getInstance(getContext()).addSearchTerm(text.trim());
			StringBuilder where = new StringBuilder();
			String[] args = new String[words.length * 2];
			for (int i = 0; i < words.length; i++) {
				where.append(i == 0 ? "" : " AND ").append("(title LIKE ? OR html LIKE ?)");
				args[2 * i] = args[2 * i + 1] = "%" + words[i] + "%";
			}
			for (SQLiteRec rec : CategoriesDB.getCategoriesDB(getContext()).getCategories()) {
				if (!SQLiteRec.KIND_CONTENT.equals(rec.getKind()))
					continue;
				results.addAll(new ContentCategory(rec).getRecords(getContext(), where.toString(), args));
			}
		}
		ArrayList<String> titles = new ArrayList<>();
		for (Record r : results)
			titles.add(r.getTitle());
		resultsLV.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
		emptyTV.setVisibility(results.isEmpty() && !text.trim().isEmpty() ? View.VISIBLE : View.GONE);
	}
}
