package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's settings. Defaults come from the bundled asset app.properties; what the app sets is
 * saved to app.properties under the app's files and read over the defaults. base_url is such a
 * setting, so runs and tests point the app at a server of their own.
 */
public class PropsLoader {

	private static final String TAG = "UB_PropsLoader";
	private static final String PROPS_FILE = "app.properties";

	public enum Property {
		base_url, creator_id, customer_key, preview_status, is_key_active, sign_in_flag,
		start_update_in_foreground, trial_enabled,
		medline_enabled, doc_view_count, favorites_sticky_filter
	}

	public enum PreviewStatus { active_key }

	private static PropsLoader instance;

	private final Context appContext;
	private final Properties props = new Properties();

	private PropsLoader(Context context) {
		appContext = context.getApplicationContext();
		try (InputStream in = appContext.getAssets().open(PROPS_FILE)) {
			props.load(in);
		} catch (IOException e) {
			Logr.w(TAG, "no bundled " + PROPS_FILE);
		}
		File saved = new File(appContext.getFilesDir(), PROPS_FILE);
		if (saved.exists()) {
			try (InputStream in = new FileInputStream(saved)) {
				props.load(in);
			} catch (IOException e) {
				Logr.e(TAG, "cannot read " + saved + ": " + e);
			}
		}
	}

	/** The settings of the running application (loaded anew for a new application object). */
	public static synchronized PropsLoader getProperties(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new PropsLoader(context);
		return instance;
	}

	public static String getCreatorId(Context context) {
		return getProperties(context).getProperty(Property.creator_id, "");
	}

	public String getProperty(Property property, String defaultValue) {
		return props.getProperty(property.name(), defaultValue);
	}

	public void setProperty(String name, String value) {
		props.setProperty(name, value);
	}

	public void setProperty(Property property, String value) {
		setProperty(property.name(), value);
	}

	public void remove(Property property) {
		props.remove(property.name());
	}

	public void save(Context context) {
		File saved = new File(context.getApplicationContext().getFilesDir(), PROPS_FILE);
		try (OutputStream out = new FileOutputStream(saved)) {
			props.store(out, null);
		} catch (IOException e) {
			Logr.e(TAG, "cannot save " + saved + ": " + e);
		}
	}

	/** Stores the key the purchase service gave, before any sign-in confirms it. */
	public void setPreliminaryCustomerKey(Context context, String ck) {
		setProperty(Property.customer_key, ck);
		save(context);
	}

	public void setPreviewStatus(PreviewStatus status) {
		setProperty(Property.preview_status, status.name());
	}

	/** The customer key, "" when there is none. */
	public String getCustomerKey() {
		return getProperty(Property.customer_key, "");
	}

	/** The server's base URL, always ending in "/". */
	public String getBaseUrl(Context context) {
		String url = getProperty(Property.base_url, "");
		return url.endsWith("/") ? url : url + "/";
	}

	/** The filter the favorites list starts with: the last one chosen (other than a tag), else all. */
	public FavoritesFilterRecyclerAdapter.FilterType getFavoritesStickyFilter() {
		return FavoritesFilterRecyclerAdapter.FilterType.valueOf(
				getProperty(Property.favorites_sticky_filter, FavoritesFilterRecyclerAdapter.FilterType.all.name()));
	}
}
