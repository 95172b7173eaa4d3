package com.quanetix.android.images;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;

import java.util.HashMap;

/**
 * The categories' icons, each the image named "icon" in its category's table dt, kept once read
 * (per category and version).
 */
public class CatImageCache {

	private static final String ICON_NAME = "icon";

	private static CatImageCache instance;

	private final HashMap<String, Bitmap> icons = new HashMap<>();

	public static synchronized CatImageCache getCatImageCache() {
		if (instance == null)
			instance = new CatImageCache();
		return instance;
	}

	/**
	 * Shows the category's icon in the view, or the placeholder when it has none; reload reads
	 * it again from the category.
	 */
	public synchronized void getCatIcon(Context context, ContentCategory cat, ImageView iv, boolean reload) {
		String key = cat.getId() + "-" + cat.getVersion();
		if (reload || !icons.containsKey(key))
			icons.put(key, readIcon(context, cat));
		Bitmap icon = icons.get(key);
		if (icon != null)
			iv.setImageBitmap(icon);
		else
			iv.setImageResource(R.drawable.cat_icon_placeholder);
	}

	private static Bitmap readIcon(Context context, ContentCategory cat) {
		SQLiteDatabase db = cat.openDatabase(context);
		if (db == null)
			return null;
		try (Cursor c = db.rawQuery("SELECT data FROM dt WHERE name=?", new String[] { ICON_NAME })) {
			if (!c.moveToFirst())
				return null;
			byte[] data = c.getBlob(0);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (SQLiteException e) {
			return null;
		} finally {
			db.close();
		}
	}
}
