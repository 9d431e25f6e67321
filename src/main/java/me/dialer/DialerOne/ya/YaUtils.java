/*
 * Two network tasks that share one preferences file. updateDB downloads the word list on its own
 * thread and raises a version counter that getDbVersion exposes. search builds an
 * organisation-search query from the preferences and a YaParamEntity, reads the JSON answer and
 * turns each company feature into a YaResultEntity. search blocks its caller, while updateDB
 * returns at once and reports failure only by a toast.
 */
package me.dialer.DialerOne.ya;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;

/**
 * Company search near a location through the organisation search of the maps service, and the
 * update of the word list behind the search suggestions.
 */
public class YaUtils {

	/** Address of the organisation search when the setting below is not set. */
	public static final String DEFAULT_SEARCH_URL = "https://search-maps.yandex.ru/v1/";

	private static final String PREFS_NAME = "me.dialer.DialerOne_preferences";
	/** Address of the organisation search. */
	private static final String PREF_SEARCH_URL = "ya_search_url_pref";
	/** Key the organisation search asks for. */
	private static final String PREF_SEARCH_APIKEY = "ya_search_apikey_pref";
	/** Address updateDB downloads words.txt from. It has no default. */
	private static final String PREF_WORDS_URL = "ya_words_url_pref";
	/** Raised by each completed updateDB. */
	private static final String PREF_DB_VERSION = "ya_words_db_version";

	/**
	 * Settings are read fresh on every call, so a changed value takes effect on the next update or
	 * search.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The number of completed word list updates. It only grows, so the words DB is rebuilt from
	 * the new words.txt the next time its helper is created.
	 */
	public static int getDbVersion(Context context) {
		return getPrefs(context).getInt(PREF_DB_VERSION, 0);
	}

	/**
	 * Downloads words.txt into the backup dir on a background thread and then raises
	 * getDbVersion, so the words provider rebuilds its table from the new file on its next query.
	 * Throws at once when no address is set. A failed download shows the error toast, and the
	 * previous words.txt stays.
	 */
	public static void updateDB(final Context context) {
		final SharedPreferences sp = getPrefs(context);
		final String wordsUrl = sp.getString(PREF_WORDS_URL, null);
		if (TextUtils.isEmpty(wordsUrl)) {
			// The check runs on the caller's thread, so a missing address fails at once rather
			// than inside the worker.
			throw new IllegalStateException("No address of the word list in " + PREF_WORDS_URL);
		}

		// The caller runs on the UI thread, where network access is not allowed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					File dir = new File(ContactsUtils.getBackupDir());
					File tmp = new File(dir, "words.txt.tmp");
					conn = (HttpURLConnection) new URL(wordsUrl).openConnection();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						// Both streams are closed even when a read or write fails, and they are
						// closed before the rename touches the file.
						out.close();
						in.close();
					}
					// Replaced only by a complete file, because words.txt takes precedence over
					// the bundled list.
					if (!tmp.renameTo(new File(dir, "words.txt"))) {
						throw new IOException("Cannot rename " + tmp);
					}
					// The counter is raised only after a successful rename, and commit stores it
					// synchronously. Example: a stored 3 becomes 4, and with nothing stored 0
					// becomes 1.
					sp.edit().putInt(PREF_DB_VERSION, sp.getInt(PREF_DB_VERSION, 0) + 1).commit();
					Debug.log("Words list updated from " + wordsUrl);
				} catch (final Exception e) {
					Debug.err("Error while downloading words list.", e);
					// A Toast needs a Looper thread, so the message is posted to the main thread
					// instead of being shown from this worker.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "Error while updating: " + e, Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Asks the organisation search for companies matching param.text in the area param.ll,
	 * param.spn. The distance of each company is measured from param.ll. Blocks until the answer
	 * is read, so it must not run on the UI thread.
	 */
	public static ArrayList<YaResultEntity> search(Context context, YaParamEntity param) throws IOException, JSONException {
		String searchUrl = getPrefs(context).getString(PREF_SEARCH_URL, DEFAULT_SEARCH_URL);
		String apikey = getPrefs(context).getString(PREF_SEARCH_APIKEY, "");
		// text and apikey are URL-encoded, while ll and spn are appended as given, commas
		// included. The lang part of the query follows this default locale.
		Locale locale = Locale.getDefault();
		// type=biz asks for companies only. lang is language_REGION, for example ru_RU.
		String url = searchUrl + "?text=" + URLEncoder.encode(param.text, "UTF-8")
				+ "&type=biz&lang=" + locale.getLanguage() + "_" + locale.getCountry()
				+ "&ll=" + param.ll + "&spn=" + param.spn
				+ "&apikey=" + URLEncoder.encode(apikey, "UTF-8");
		Debug.log("search text=" + param.text + " ll=" + param.ll + " spn=" + param.spn);

		StringBuilder answer = new StringBuilder();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The whole answer is read as UTF-8 before parsing. An HTTP error status makes
			// getInputStream throw an IOException, which search passes on to its caller.
			Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			try {
				char[] buf = new char[4096];
				int n;
				while ((n = reader.read(buf)) != -1) {
					answer.append(buf, 0, n);
				}
			} finally {
				reader.close();
			}
		} finally {
			conn.disconnect();
		}

		// Longitude comes before latitude, in ll as in the answer's coordinates.
		String[] centre = param.ll.split(",");
		// ll must be two numbers split by one comma. Example: "30.3,59.9" gives longitude 30.3 and
		// latitude 59.9.
		double longitude = Double.parseDouble(centre[0]);
		double latitude = Double.parseDouble(centre[1]);

		ArrayList<YaResultEntity> result = new ArrayList<YaResultEntity>();
		// One array is reused for every feature. distanceBetween writes the metres into element 0,
		// the only element read.
		float[] distance = new float[1];
		// A missing features array or geometry, or a company without a name, throws JSONException
		// and fails the whole search. A missing address becomes an empty string, and missing
		// phones give an empty list.
		JSONArray features = new JSONObject(answer.toString()).getJSONArray("features");
		for (int i = 0; i < features.length(); i++) {
			JSONObject feature = features.getJSONObject(i);
			JSONObject company = feature.getJSONObject("properties").optJSONObject("CompanyMetaData");
			// A feature without company data is a place, not a company.
			if (company == null) {
				continue;
			}

			ArrayList<String> phones = new ArrayList<String>();
			JSONArray phoneArray = company.optJSONArray("Phones");
			if (phoneArray != null) {
				for (int j = 0; j < phoneArray.length(); j++) {
					phones.add(phoneArray.getJSONObject(j).getString("formatted"));
				}
			}

			JSONArray point = feature.getJSONObject("geometry").getJSONArray("coordinates");
			// distanceBetween takes latitude before longitude, so the answer's point is read as
			// element 1 and then element 0.
			Location.distanceBetween(latitude, longitude, point.getDouble(1), point.getDouble(0), distance);

			result.add(new YaResultEntity(company.getString("name"), company.optString("address"),
					distance[0], phones));
		}
		Debug.log("search found " + result.size());
		// The list keeps the answer's order, and sorting by distance is left to YaResultEntity's
		// natural order.
		return result;
	}
}
