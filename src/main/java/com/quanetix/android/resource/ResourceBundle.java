package com.quanetix.android.resource;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.images.SQLStyleImage;

import java.io.File;

/**
 * Where the resources of an image link's type come from: the images stored in the category's
 * database (table dt).
 */
public class ResourceBundle {

	private final int type;

	private ResourceBundle(int type) {
		this.type = type;
	}

	public static ResourceBundle getResourceBundle(Context context, int type) {
		return new ResourceBundle(type);
	}

	/**
	 * The image named imageName in category dbStr's database, cached as a file; null when there
	 * is none, with the reason appended to diag.
	 */
	public ContentImage createImage(Context context, String dbStr, String typeStr, String imageName, StringBuilder diag) {
		SQLStyleImage img;
		try {
			img = new SQLStyleImage(context, dbStr, imageName);
		} catch (NumberFormatException e) {
			diag.append("Not a category id: ").append(dbStr).append(". ");
			return null;
		}
		if (img.getFullFileName(context) == null) {
			diag.append("Category ").append(dbStr).append(" is not installed. ");
			return null;
		}
		if (!new File(Uri.parse(img.getFullFileName(context)).getPath()).exists()) {
			diag.append("No image ").append(imageName).append(" (type ").append(type).append(") in category ")
					.append(dbStr).append(". ");
			return null;
		}
		return img;
	}

	/** The page shown in place of an image that could not be read. */
	public static String getImageErrorMessage(String[] linkInfo, StringBuilder diag) {
		return "<html><body><h3>The image cannot be shown.</h3><p>" + TextUtils.htmlEncode(TextUtils.join("/", linkInfo))
				+ "</p><p>" + TextUtils.htmlEncode(diag.toString()) + "</p></body></html>";
	}
}
