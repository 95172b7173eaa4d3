package com.quanetix.android.utility;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps content clear of the system bars when the app draws edge to edge: the view is padded by
 * the bars' insets, at the top and/or bottom as asked.
 */
public class EdgeToEdgeEnforcement {

	public static void applyPaddingForEdgeToEdge(Activity activity, View view, final boolean top, final boolean bottom) {
		if (view == null)
			return;
		final int left = view.getPaddingLeft(), topPad = view.getPaddingTop(),
				right = view.getPaddingRight(), bottomPad = view.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(left + bars.left, topPad + (top ? bars.top : 0),
					right + bars.right, bottomPad + (bottom ? bars.bottom : 0));
			return insets;
		});
		ViewCompat.requestApplyInsets(view);
	}
}
