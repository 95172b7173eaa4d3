package com.quanetix.android.savables;

/**
 * A list that reloads its entries; scrollToTop is false for an edit in place (pin, tag, delete).
 */
public interface Updatable {

	void update(boolean scrollToTop);
}
