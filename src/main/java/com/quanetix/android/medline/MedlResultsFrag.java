/*
 * Fills a list of citations from the Medline server and lets the user open, favorite and tag each
 * one. onCreate reads the arguments, and onCreateView builds the top bar and the list, then calls
 * load. load fetches the JSON on another thread; its handler refills two parallel lists and tells
 * the adapter. ResultsAdapter draws each row from those lists by position and reads favorite and
 * tag state from FavoritesDB each time a row is drawn.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The results of a Medline search (arguments medlCat, searchData, feedUrl: the saved search's
 * feed, read instead of the search when given; savedItemTabletAct: shown beside the saved items,
 * where the search itself is not saved or removed). The Medline server's search answers
 * {"citations": [{"PMID", "TITLE", "AUTHORS", "SOURCE"}, ...]}. A tap opens the citation; each row
 * favorites and tags its citation; the top bar's button favorites the search.
 */
public class MedlResultsFrag extends Fragment {

	public static final String PARAM_SEARCH_DATA = "searchData", PARAM_FEED_URL = "feedUrl";

	private MedlineCategory mCat;
	private SearchData searchData;
	private String feedUrl;
	private boolean isSavedItemTabletActivity;
	/**
	 * citations and infos stay index-aligned: infos[i] is the "AUTHORS. SOURCE" line of
	 * citations[i]. load's handler clears and refills both together, so the adapter reads both
	 * with one position.
	 */
	private final ArrayList<Citation> citations = new ArrayList<>();
	private final ArrayList<String> infos = new ArrayList<>();
	private ResultsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mCat = args.getParcelable(MedlCitationFrag.PARAM_MEDL_CAT);
		searchData = args.getParcelable(PARAM_SEARCH_DATA);
		feedUrl = args.getString(PARAM_FEED_URL);
		isSavedItemTabletActivity = args.getBoolean(MedlCitationFrag.PARAM_SAVED_ITEM_TABLET_ACTIVITY, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.medl_results_frag, container, false);
		((TextView) v.findViewById(R.id.tv)).setText(searchData.getTitle());
		final Button favB = v.findViewById(R.id.favorite_b);
		if (isSavedItemTabletActivity) {
			favB.setVisibility(View.GONE);
		} else {
			// The button's first look comes from FavoritesDB, so a search saved elsewhere shows as
			// on.
			favB.setBackgroundResource(FavoritesDB.getInstance(getContext()).containsSavable(searchData)
					? R.drawable.ic_medl_fav_btn_on : R.drawable.ic_medl_fav_btn_off);
			favB.setOnClickListener(b -> {
				FavoritesDB db = FavoritesDB.getInstance(getContext());
				// saved is read before the change, and the new background is its opposite: saved
				// true means the search is removed and the button turns off.
				boolean saved = db.containsSavable(searchData);
				if (saved) {
					db.removeSavable(searchData);
				} else {
					db.addSavable(searchData, true);
				}
				favB.setBackgroundResource(saved ? R.drawable.ic_medl_fav_btn_off : R.drawable.ic_medl_fav_btn_on);
			});
		}
		ListView lv = v.findViewById(R.id.medl_results_lv);
		adapter = new ResultsAdapter();
		lv.setAdapter(adapter);
		// position indexes citations directly, because the list has no header rows.
		lv.setOnItemClickListener((parent, view, position, id) -> UBActivity.openMedlineActivity(requireActivity(),
				mCat, citations.get(position), false, false, null, MedlCitationFrag.UIMode.citation_view, null));
		load(v);
		return v;
	}

	private void load(final View v) {
		final View pbrl = v.findViewById(R.id.progress_wheel_rl);
		final TextView emptyTV = v.findViewById(R.id.medl_results_empty_tv);
		pbrl.setVisibility(View.VISIBLE);
		Context c = requireContext();
		String ck = PropsLoader.getProperties(c).getCustomerKey();
		// A given feedUrl is used instead of the search. Otherwise the URL is the base, then
		// "search?", the encoded parameters and the customer key; for the words heart failure that
		// gives base + "search?term=heart+failure&ck=" + key.
		String url = feedUrl != null ? feedUrl : mCat.getBaseUrl() + "search?" + searchData.toUrlParams() + "&ck=" + ck;
		// The Handler is made on the thread running onCreateView, the main one, so its callback
		// can touch the views.
		HttpConn.getWebDataInThread(url, new Handler(msg -> {
			pbrl.setVisibility(View.GONE);
			citations.clear();
			infos.clear();
			// A null obj means no answer came. A JSONException, such as a missing "citations"
			// array or a missing PMID, also clears ok. Rows added before the exception stay in the
			// lists.
			boolean ok = msg.obj != null;
			if (ok) {
				try {
					JSONArray arr = new JSONObject((String) msg.obj).getJSONArray("citations");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						citations.add(new Citation(o.getString(Citation.FieldName.PMID.name()),
								o.optString(Citation.FieldName.TITLE.name())));
						infos.add(o.optString(Citation.FieldName.AUTHORS.name()) + ". "
								+ o.optString(Citation.FieldName.SOURCE.name()));
					}
				} catch (JSONException e) {
					ok = false;
				}
			}
			// adapter is set in onCreateView before load runs, so this only guards against a null
			// adapter.
			if (adapter != null)
				adapter.notifyDataSetChanged();
			emptyTV.setText(ok ? R.string.medl_no_results : R.string.medl_results_failed);
			emptyTV.setVisibility(citations.isEmpty() ? View.VISIBLE : View.GONE);
			return true;
		}), true, ck, UBActivity.getDeviceID(c), UBActivity.getPlatform(c), PropsLoader.getCreatorId(c),
				UBActivity.getPartnerId(c));
	}

	private class ResultsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return citations.size();
		}

		@Override
		public Object getItem(int position) {
			return citations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view in the row, including both click listeners, is set
			// again for the new position.
			View row = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_results_item, parent, false);
			final Citation c = citations.get(position);
			final Context ctx = parent.getContext();
			((TextView) row.findViewById(R.id.medl_item_title_tv)).setText(c.getTitle());
			((TextView) row.findViewById(R.id.medl_item_info_tv)).setText(infos.get(position));
			final ImageView favIV = row.findViewById(R.id.medl_item_fav_iv), tagIV = row.findViewById(R.id.medl_item_tag_iv);
			// Both icons ask FavoritesDB on each draw, so notifyDataSetChanged picks up changes
			// made from any row.
			favIV.setImageResource(c.isFavorited(ctx) ? R.drawable.btn_medl_results_list_fav_on
					: R.drawable.btn_medl_results_list_fav_off);
			tagIV.setImageResource(c.isTagged(ctx) ? R.drawable.ic_medl_tag_btn_on : R.drawable.btn_medl_results_list_tag_off);
			favIV.setOnClickListener(b -> {
				if (c.isFavorited(ctx))
					MedlCitationFrag.removeFavoriteCitation(ctx, c, tagIV, favIV, null, true);
				else
					MedlCitationFrag.addFavoriteCitation(ctx, c, favIV, null, true);
				// Other screens holding favorites are told of the change. The icon itself is
				// updated by the helper called above.
				DataChangedListener.favoritesChanged(getActivity());
			});
			tagIV.setOnClickListener(b -> {
				FragmentActivity activity = requireActivity();
				new TagDialogView(activity, new FavMedRecord(activity, c)).show(activity, new Handler(m -> {
					// A citation tagged in the dialog but not yet favorited is favorited too.
					// notifyDataSetChanged then redraws the rows with the new icons.
					if (c.isTagged(ctx) && !c.isFavorited(ctx))
						MedlCitationFrag.addFavoriteCitation(ctx, c, favIV, null, true);
					notifyDataSetChanged();
					DataChangedListener.favoritesChanged(activity);
					return true;
				}));
			});
			return row;
		}
	}
}
