package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanetix.android.R;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Savable;

import java.util.ArrayList;

/**
 * The tag editor of a saved item: a box for each tag in use (ticked when the item has it; the pin
 * is not offered) and a field for a new tag. OK stores the choice in FavoritesDB.
 */
public class TagDialogView extends LinearLayout {

	private final Savable savable;
	private final ArrayList<CheckBox> boxes = new ArrayList<>();
	private final EditText newTagET;

	public TagDialogView(Context context, FavMedRecord favMedRecord) {
		super(context);
		setOrientation(VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad / 2, pad, 0);
		savable = favMedRecord.getSavable();
		FavoritesDB db = FavoritesDB.getInstance(context);
		ArrayList<String> has = db.getTagsForSavable(savable);
		for (String tag : db.getAllTags()) {
			CheckBox cb = new CheckBox(context);
			cb.setText(tag);
			cb.setChecked(has.contains(tag));
			boxes.add(cb);
			addView(cb);
		}
		newTagET = new EditText(context);
		newTagET.setHint(R.string.medl_new_tag_hint);
		newTagET.setSingleLine(true);
		addView(newTagET);
	}

	/** Shows the editor; closedHandler is messaged when it closes, saved or not. */
	public void show(Activity activity, final Handler closedHandler) {
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.medl_tags_title).setView(this)
				.setPositiveButton(android.R.string.ok, (d, w) -> save())
				.setNegativeButton(android.R.string.cancel, null).create();
		if (closedHandler != null)
			dialog.setOnDismissListener(d -> closedHandler.sendEmptyMessage(0));
		dialog.show();
	}

	private void save() {
		ArrayList<String> add = new ArrayList<>(), remove = new ArrayList<>();
		for (CheckBox cb : boxes)
			(cb.isChecked() ? add : remove).add(cb.getText().toString());
		String newTag = newTagET.getText().toString().trim();
		if (!newTag.isEmpty() && !newTag.equals(FavoritesDB.PIN_TAG))
			add.add(newTag);
		FavoritesDB db = FavoritesDB.getInstance(getContext());
		db.removeRecFromSpecificTags(savable, remove, true);
		db.addTagsToDB(savable, add, true);
	}
}
