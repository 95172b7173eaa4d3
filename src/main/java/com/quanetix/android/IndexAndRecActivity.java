package com.quanetix.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordFrag;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;

import java.util.ArrayList;

/**
 * A content category's records (extra cat_code, or the category of extra record), by title. In tab
 * mode the record tapped (first the one passed) shows beside the list, in a RecordFrag with its
 * selection actions; on a phone a tap opens it in its own screen.
 */
public class IndexAndRecActivity extends UBActivity {

	private final ArrayList<Record> records = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_and_rec_ll);
		EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(this, findViewById(R.id.index_and_rec_ll), true, false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Record record = getIntent().getParcelableExtra(IntentExtraField.record.name());
		int catCode = record != null ? record.getCatCode() : getIntent().getIntExtra(IntentExtraField.cat_code.name(), -1);
		SQLiteRec rec = CategoriesDB.getCategoriesDB(this).getSQLiteRec(catCode);
		if (rec != null) {
			ContentCategory cat = new ContentCategory(rec);
			setTitle(cat.getName());
			records.addAll(cat.getRecords(this, null, null));
		}
		ArrayList<String> titles = new ArrayList<>();
		for (Record r : records)
			titles.add(r.getTitle());
		ListView lv = findViewById(R.id.index_lv);
		lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		lv.setOnItemClickListener((parent, view, position, id) -> openRecord(records.get(position)));

		if (getTabMode()) {
			findViewById(R.id.record_fl).setVisibility(View.VISIBLE);
			if (record != null)
				show(record);
		}
	}

	private void openRecord(Record record) {
		// An exam's intro (type 2) opens in ExamActivity.
		if (getTabMode() && record.getType(this) != 2)
			show(record);
		else
			startActivityForResult(NotifActivity.handleCustomUri(record.getSavableId(), this, null, -1), 0);
	}

	/** Shows the record beside the list (its RecordFrag puts it in the history). */
	private void show(Record record) {
		recordFrag = RecordFrag.show(this, R.id.record_fl, record);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
