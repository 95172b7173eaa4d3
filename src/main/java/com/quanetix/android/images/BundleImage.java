package com.quanetix.android.images;

/**
 * Image links of the content: img:CAT/TYPE/NAME (also cat:CAT/TYPE/NAME, or plain CAT/TYPE/NAME
 * ending in an image file's extension), CAT being the category's id, TYPE the resource type
 * number (ResourceBundle) and NAME the image's name in the category's dt table.
 */
public class BundleImage {

	/** True for a plain CAT/TYPE/NAME link whose name ends in an image extension. */
	public static boolean isProperImageUrl(String url) {
		return url != null && processImageUrl(url) != null
				&& url.toLowerCase().matches(".*\\.(png|jpe?g|gif|svg|webp)");
	}

	/** The three parts of an image link: [0] category id, [1] resource type, [2] image name; null when malformed. */
	public static String[] processImageUrl(String url) {
		if (url == null)
			return null;
		if (url.startsWith("img:") || url.startsWith("cat:"))
			url = url.substring(4);
		String[] parts = url.split("/", 3);
		if (parts.length != 3)
			return null;
		for (String part : parts)
			if (part.isEmpty())
				return null;
		return parts;
	}
}
