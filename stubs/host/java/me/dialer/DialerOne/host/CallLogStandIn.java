/*
 * Stand-in for the device's call-log provider (authority call_log), which does not exist under
 * Robolectric. Test-side only. It keeps the calls table of CallLog.Calls in an in-memory SQLite
 * database, so the app's selections, GLOB clauses and sort orders run as they are over real rows.
 * ContactsStandIn.install() registers it and fills it.
 */
package me.dialer.DialerOne.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

public class CallLogStandIn extends ContentProvider {

	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Only calls and calls/# match. Calls.CONTENT_FILTER_URI, which the platform's call-log
		// provider answers, fails here with IllegalArgumentException.
		sMatcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
		sMatcher.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
	}

	/** A call is new (not yet seen) unless it is inserted with new=0. */
	private static final String SCHEMA = "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
			+ " presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER, type INTEGER,"
			+ " new INTEGER NOT NULL DEFAULT 1, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT,"
			+ " is_read INTEGER NOT NULL DEFAULT 0)";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The table has only these columns. A projection naming another column that the
				// platform's calls table has will fail here.
				db.execSQL(SCHEMA);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case CALLS:
			return Calls.CONTENT_TYPE;
		case CALLS_ID:
			return Calls.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	/** The caller's selection, limited to the one call when the URI names it. */
	private static String selection(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case CALLS:
			return selection;
		case CALLS_ID: {
			final String where = Calls._ID + "=" + ContentUris.parseId(uri);
			return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No READ_CALL_LOG or WRITE_CALL_LOG check is made here, unlike the platform's provider,
		// which refuses callers without those permissions.
		final Cursor c = mHelper.getReadableDatabase().query("calls", projection, selection(uri, selection), selectionArgs,
				null, null, TextUtils.isEmpty(sortOrder) ? Calls.DEFAULT_SORT_ORDER : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Calls.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != CALLS) {
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		}
		final long id = mHelper.getWritableDatabase().insertOrThrow("calls", Calls.NUMBER, values);
		notifyChange();
		return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int count = mHelper.getWritableDatabase().update("calls", values, selection(uri, selection), selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// a null selection deletes every call
		final int count = mHelper.getWritableDatabase().delete("calls", selection(uri, selection), selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/** Every change is reported on Calls.CONTENT_URI, which is what the app's observer compares to. */
	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
	}
}
