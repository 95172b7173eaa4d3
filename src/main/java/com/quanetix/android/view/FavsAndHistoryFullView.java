package com.quanetix.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The saved-items panel of a whole screen: the root of a saved-item list (layout
 * saved_items_list_ll), its bar over its list; initialize reloads the list.
 */
public class FavsAndHistoryFullView extends FavsAndHistoryView {

	public FavsAndHistoryFullView(Context context) {
		super(context);
	}

	public FavsAndHistoryFullView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
