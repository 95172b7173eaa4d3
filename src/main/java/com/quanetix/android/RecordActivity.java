package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordFrag;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;

/**
 * Shows one record (extra record) in a RecordFrag, which puts it in the history and gives a text
 * selection its actions (note among them); its links go where RecordViewClient sends them.
 */
public class RecordActivity extends UBActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Record record = getIntent().getParcelableExtra(IntentExtraField.record.name());
		recordFrag = RecordFrag.show(this, android.R.id.content, record);
		EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(this, findViewById(android.R.id.content), true, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_search) {
			startActivity(new Intent(this, SearchActivity.class));
			return true;
		} else if (id == R.id.home_button) {
			goHome(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// --- PDF links ---
	/**
	 * Opens the PDF file in a PDF viewer (ACTION_VIEW on its content URI, from the app's
	 * FileProvider); with no viewer, errorHandler (when given) gets the message as obj.
	 */
	public static void launchPDF(android.app.Activity activity, java.io.File pdf, android.os.Handler errorHandler) {
		android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(activity,
				activity.getPackageName() + ".fileprovider", pdf);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			if (errorHandler != null)
				errorHandler.sendMessage(android.os.Message.obtain(errorHandler, 0,
						activity.getString(R.string.no_pdf_viewer)));
		}
	}

	// --- selection actions ---
	private static final int[] SELECTION_ACTIONS = { R.id.action_copy, R.id.action_glimpse, R.id.action_fts,
			R.id.action_medlsearch, R.id.action_note };

	/**
	 * Puts the selection actions (copy, glimpse, search the content, search Medline, note) in a
	 * text selection's action mode, clearing its own items first when asked; a tap on one goes to
	 * the activity's onContextualMenuItemClicked. Returns the mode.
	 */
	public static android.view.ActionMode actionModeStarted(final UBActivity activity, android.view.ActionMode mode,
			boolean clearMenu) {
		Menu menu = mode.getMenu();
		if (clearMenu)
			menu.clear();
		activity.getMenuInflater().inflate(R.menu.medl_selection_menu, menu);
		for (int id : SELECTION_ACTIONS)
			menu.findItem(id).setOnMenuItemClickListener(item -> {
				activity.onContextualMenuItemClicked(item);
				return true;
			});
		return mode;
	}
}
