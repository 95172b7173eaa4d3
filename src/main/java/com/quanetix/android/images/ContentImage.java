package com.quanetix.android.images;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * An image of the content, cached as a file: its name, the file and the file's URI.
 */
public class ContentImage {

	protected String fileName;
	protected File imageFile;
	protected Uri fileUri;

	public ContentImage() {
	}

	/** The file URL for an img src; null when the image has no file. */
	public String getFullFileName(Context context) {
		return fileUri == null ? null : fileUri.toString();
	}
}
