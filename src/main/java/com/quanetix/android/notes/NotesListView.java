/*
 * Wraps an inflated layout that holds a grid of notes, centres it in this RelativeLayout, and
 * makes itself the activity's content view. The grid takes its column count from the adapter's
 * size before the adapter is attached. setColumns can be called again when the list changes.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class NotesListView extends RelativeLayout {
	private Context context;
	private UBActivity activity;
    private RelativeLayout rl;
    private NotesListAdapter adapter;
    final GridView noteGV;

	public NotesListView(UBActivity activity, Context context,  NotesListAdapter adapter)
	{
		super(context);
		this.activity = activity;
		this.context = context;
		this.adapter = adapter;
		rl = (RelativeLayout) activity.getLayoutInflater().inflate
	    	(R.layout.note_list_rl, null);
		noteGV = rl.findViewById(R.id.note_gv);
		setColumns();
		noteGV.setAdapter(adapter);
	    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(CENTER_IN_PARENT);
		addView(rl,params);
		activity.setContentView(this);
	}

	/**
	 * Fewer than three notes give two columns and any other count gives three, so 2 notes give 2
	 * columns and 5 notes give 3.
	 */
	public void setColumns() {
		if(adapter.getCount()< 3)
			noteGV.setNumColumns(2);
		else
			noteGV.setNumColumns(3);		
	}
}
