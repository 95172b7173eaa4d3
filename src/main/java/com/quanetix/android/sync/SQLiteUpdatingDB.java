package com.quanetix.android.sync;

import android.app.Service;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.Logr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the content databases a customer key may have. The server's list
 * ({base}cogniq/syncdb?ck=&cid=) is a JSON array of {id, version, db}; each database that is not
 * installed, or installed at a lower version, is fetched ({base}cogniq/syncdb?ck=&db=) into the
 * data dir and registered in CategoriesDB with the name and kind its table category(name, kind)
 * holds. A failed download leaves the installed database as it was.
 */
public class SQLiteUpdatingDB {

	private static final String TAG = "UB_Sync";

	private final String baseUrl, dataDir, ck, creatorId;
	private final Service service;
	private final UpdateStatus status;

	public SQLiteUpdatingDB(String baseUrl, String dataDir, String ck, String creatorId, Service service, UpdateStatus status) {
		this.baseUrl = baseUrl;
		this.dataDir = dataDir;
		this.ck = ck;
		this.creatorId = creatorId;
		this.service = service;
		this.status = status;
	}

	public void syncSQLiteDBs() {
		if (status != null)
			status.begin();
		boolean ok = true;
		String url = Uri.parse(baseUrl + UpdateService.BASE_URL_APPEND + "/" + UpdateService.BASE_URL_DB_APPEND).buildUpon()
				.appendQueryParameter("ck", ck).appendQueryParameter("cid", creatorId).build().toString();
		String json = HttpConn.readUrlToString(url, true, true, ck, UBActivity.getDeviceID(service),
				UBActivity.getPlatform(service), creatorId, UBActivity.getPartnerId(service));
		try {
			if (json == null)
				throw new JSONException("no list from " + url);
			JSONArray list = new JSONArray(json);
			CategoriesDB categories = CategoriesDB.getCategoriesDB(service);
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				SQLiteRec installed = categories.getSQLiteRec(entry.getInt("id"));
				if (installed == null || installed.getVersion() < entry.getInt("version"))
					ok &= download(url, entry, categories);
				if (status != null)
					status.setProgress((i + 1) * 99 / list.length());
			}
		} catch (JSONException e) {
			Logr.e(TAG, "syncSQLiteDBs: " + e);
			ok = false;
		}
		if (status != null) {
			if (!ok)
				status.setFailed();
			status.setAllThreadsDone();
		}
	}

	/** Fetches one database beside the installed one, and puts it in its place when it opens. */
	private boolean download(String listUrl, JSONObject entry, CategoriesDB categories) throws JSONException {
		String dbName = entry.getString("db");
		File part = new File(dataDir, dbName + ".part");
		StringBuilder err = new StringBuilder();
		long read;
		try (FileOutputStream fos = new FileOutputStream(part)) {
			read = HttpConn.readBinaryUrlToFileOrArray(fos, null,
					Uri.parse(listUrl).buildUpon().appendQueryParameter("db", dbName).build().toString(), err, -1, true,
					ck, UBActivity.getDeviceID(service), UBActivity.getPlatform(service), creatorId,
					UBActivity.getPartnerId(service));
		} catch (IOException e) {
			read = -1;
			err.append(e);
		}
		String[] nameAndKind = read > 0 ? readCategory(part, err) : null;
		if (nameAndKind == null || !part.renameTo(new File(dataDir, dbName))) {
			Logr.e(TAG, "download of " + dbName + " failed: " + err);
			part.delete();
			return false;
		}
		categories.putSQLiteRec(new SQLiteRec(entry.getInt("id"), nameAndKind[0], nameAndKind[1], entry.getInt("version"), dbName));
		return true;
	}

	private static String[] readCategory(File db, StringBuilder err) {
		try (SQLiteDatabase sq = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = sq.rawQuery("SELECT name, kind FROM category", null)) {
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		} catch (SQLiteException e) {
			err.append(e);
			return null;
		}
	}
}
