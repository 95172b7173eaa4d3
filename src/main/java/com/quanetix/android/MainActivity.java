package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.sync.UpdateServiceConnection;
import com.quanetix.android.sync.UpdateServiceConnection.BundleValues;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;
import com.quanetix.android.utility.UBUrl;

import java.util.ArrayList;

/**
 * The home screen: the installed categories, and the menu items of UBActivity.
 */
public class MainActivity extends SyncActivity {

	/** True while the home screen is in front. */
	public static boolean activityIsActive = false;

	protected ArrayList<SQLiteRec> categories = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_ll);
		EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(this, findViewById(R.id.main_ll), true, true);
		if (loadCustomerKeyIfNeeded(this, null).isEmpty() || CategoriesDB.getCategoriesDB(this).getCategories().isEmpty())
			openSyncActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityIsActive = true;
		showCategories();
		String iapLink = getIntent().getStringExtra(IntentExtraField.url.name());
		if (iapLink != null) {
			getIntent().removeExtra(IntentExtraField.url.name());
			UBUrl.iapLaunch(iapLink, this, new Handler(Looper.getMainLooper(), m -> {
				showMessageDialog(this, (String) m.obj, null, null);
				return true;
			}), getString(R.string.no_actions_message_google));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		activityIsActive = false;
		super.onPause();
	}

	/** Starts the action: its store page in SyncActivity, or its related-products link. */
	public void processInAppAction(InAppAction action) {
		if (action.getType() == InAppAction.InAppActionType.relatedproducts) {
			UBUrl.webLaunch(action.getUrl(), this, null);
		} else {
			startActivity(new Intent(this, SyncActivity.class).putExtra(SyncActivity.IN_APP_ACTION, action));
		}
	}

	/** Lists the installed categories by name; with none, says so. */
	protected void showCategories() {
		categories = CategoriesDB.getCategoriesDB(this).getCategories();
		if (new com.quanetix.android.category.MedlineCategory(this).getMedlineEnabled())
			categories.add(new SQLiteRec(-1, getString(R.string.medline_title), SQLiteRec.KIND_MEDLINE, 0, null));
		ArrayList<String> names = new ArrayList<>();
		for (SQLiteRec rec : categories)
			names.add(rec.getName());
		ListView lv = findViewById(R.id.categories_lv);
		lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener((parent, view, position, id) -> openCategory(categories.get(position)));
		findViewById(R.id.empty_tv).setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** Opens a category by its kind: a content category's records, a flashcard category's decks. */
	protected void openCategory(SQLiteRec rec) {
		if (SQLiteRec.KIND_CONTENT.equals(rec.getKind())) {
			android.content.Intent intent = new android.content.Intent(this, IndexAndRecActivity.class);
			intent.putExtra(IntentExtraField.cat_code.name(), rec.getId());
			startActivity(intent);
		} else if (SQLiteRec.KIND_MEDLINE.equals(rec.getKind())) {
			openMedlineActivity(this, new com.quanetix.android.category.MedlineCategory(this));
		} else if (SQLiteRec.KIND_GRASP.equals(rec.getKind())) {
			openGraspCategory(new GraspCategory(this, rec));
		}
	}

	// --- flashcards ---
	private UpdateServiceConnection deckUpdate = null;

	/** Lists the category's decks; a deck opens its study. Newer decks are fetched meanwhile. */
	private void openGraspCategory(final GraspCategory cat) {
		updateDecks();
		final ArrayList<Deck> decks = GraspDatabaseHelper.getInstance(this).getDecks(cat);
		String[] names = new String[decks.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = decks.get(i).getName();
		android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this).setTitle(cat.getName());
		if (decks.isEmpty())
			b.setMessage(R.string.grasp_no_decks);
		b.setItems(names, (dialog, which) -> {
			Intent intent = new Intent(this, GraspStudyActivity.class);
			intent.putExtra(IntentExtraField.deck_id.name(), decks.get(which).getId());
			intent.putExtra(IntentExtraField.category.name(), cat);
			startActivityForResult(intent, 0);
		}).show();
	}

	/** Runs UpdateService's deck update (once while this screen lives) when there is a network. */
	private void updateDecks() {
		if (deckUpdate != null || getConnectionType(this) == -1)
			return;
		Bundle values = new Bundle();
		values.putString(BundleValues.UPDATE_DECKS.name(), "true");
		deckUpdate = bindUpdateService(values, new Handler(Looper.getMainLooper()));
	}

	@Override
	protected void onDestroy() {
		releaseUpdateService(deckUpdate);
		super.onDestroy();
	}
}
