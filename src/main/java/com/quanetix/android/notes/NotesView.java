package com.quanetix.android.notes;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quanetix.android.R;

/**
 * The note editor: the note's title, its colour, and Save, Delete (when canDelete) and Cancel.
 * Each button messages the handler with obj = the note and arg1 = position: what 1 save (the
 * chosen colour set on the note), 2 delete, 0 cancel; in a dialog it then closes.
 */
public class NotesView extends LinearLayout {

	private final Handler handler;
	private final Note note;
	private final int position;
	private AlertDialog dialog;

	public NotesView(Context context, Handler handler, Note note, int position, boolean canDelete) {
		super(context);
		this.handler = handler;
		this.note = note;
		this.position = position;
		setOrientation(VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		TextView title = new TextView(context);
		title.setText(note.getTitle());
		addView(title);

		final RadioGroup colors = new RadioGroup(context);
		colors.setOrientation(HORIZONTAL);
		for (Note.ColorEnum c : Note.ColorEnum.values()) {
			RadioButton rb = new RadioButton(context);
			rb.setId(c.ordinal() + 1);
			rb.setText(c.name());
			rb.setBackgroundColor(Color.parseColor(new Note.ColorInfo(c).getColorRGB()));
			colors.addView(rb);
		}
		colors.check(note.getColorInfo().getColorEnum().ordinal() + 1);
		addView(colors);

		LinearLayout buttons = new LinearLayout(context);
		addButton(buttons, R.string.save, 1, colors);
		if (canDelete)
			addButton(buttons, R.string.delete, 2, colors);
		addButton(buttons, R.string.cancel, 0, colors);
		addView(buttons);
	}

	private void addButton(LinearLayout buttons, int label, final int what, final RadioGroup colors) {
		Button b = new Button(getContext());
		b.setText(label);
		b.setOnClickListener(v -> {
			if (what == 1)
				note.setColor(Note.ColorEnum.values()[colors.getCheckedRadioButtonId() - 1]);
			handler.sendMessage(Message.obtain(handler, what, position, 0, note));
			if (dialog != null)
				dialog.dismiss();
		});
		buttons.addView(b);
	}

	/** Shows the editor nv in a dialog. */
	public void showNotesDialog(NotesView nv) {
		nv.dialog = new AlertDialog.Builder(nv.getContext()).setView(nv).create();
		nv.dialog.show();
	}
}
