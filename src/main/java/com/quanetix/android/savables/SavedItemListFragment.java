package com.quanetix.android.savables;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * What the three saved-item lists share: the layout (a bar over a list), the rows, and reloading.
 * A tap or long tap on a row goes to the host activity (OnSavedItemClickListener).
 */
abstract class SavedItemListFragment extends Fragment implements Updatable {

	protected final ArrayList<SavedItem> items = new ArrayList<>();
	protected RecyclerView rv;
	private TextView emptyTV;

	/** The entries to show now, filtered. */
	protected abstract ArrayList<? extends SavedItem> load(Context context);

	/** Shows the bar's controls this list uses and wires them. */
	protected abstract void setUpBar(View root);

	/** Fills a row: its title and whatever else this list shows. */
	protected abstract void bindRow(View row, SavedItem item);

	protected OnSavedItemClickListener host() {
		return (OnSavedItemClickListener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.saved_items_list_ll, container, false);
		emptyTV = root.findViewById(R.id.empty_tv);
		rv = root.findViewById(R.id.saved_items_rv);
		rv.setLayoutManager(new LinearLayoutManager(getContext()));
		rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.saved_item_row_ll, parent, false)) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final SavedItem item = items.get(position);
				holder.itemView.setOnClickListener(v -> host().onSavedItemClick(item));
				holder.itemView.setOnLongClickListener(v -> {
					host().onSavedItemLongClick(item);
					return true;
				});
				bindRow(holder.itemView, item);
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		});
		setUpBar(root);
		return root;
	}

	/** Shown (first, back from an item opened in its own screen, or its tab chosen): loads the entries. */
	@Override
	public void onResume() {
		super.onResume();
		update(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rv = null;
	}

	/** Reloads the entries; nothing to do before the list is made (it loads when shown). */
	@Override
	public void update(boolean scrollToTop) {
		if (rv == null)
			return;
		items.clear();
		items.addAll(load(getContext()));
		rv.getAdapter().notifyDataSetChanged();
		emptyTV.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		if (scrollToTop)
			rv.scrollToPosition(0);
	}
}
