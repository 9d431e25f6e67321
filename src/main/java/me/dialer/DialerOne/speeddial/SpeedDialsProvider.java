/*
 * Stores speed-dial entries (contact name, phone number, contact id and speed-dial number) in one
 * SQLite table and serves them through the ContentProvider interface. The static UriMatcher sorts
 * every URI into one of two kinds. Query, update and delete accept both kinds because selectionFor
 * and argsFor rewrite the selection and its arguments, while insert accepts only the collection
 * URI. Every change notifies observers of the URI, and query cursors register for that URI so
 * holders of a cursor learn about changes.
 */
package me.dialer.DialerOne.speeddial;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import me.dialer.DialerOne.speeddial.SpeedDials.SpeedDial;

/**
 * Serves the speeddial table at SpeedDial.CONTENT_URI (all rows) and CONTENT_URI/_id (one row).
 * All operations share the one database opened in onCreate.
 */
public class SpeedDialsProvider extends ContentProvider {

    private static final String DATABASE_NAME = "speeddial_db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file. For a
     * new file it runs onCreate once.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "speeddial";

    /**
     * The table path maps to ALL_SPEEDDIALS and the table path followed by a number maps to
     * SINGLE_SPEEDDIAL. Any other URI gives NO_MATCH and is rejected.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ALL_SPEEDDIALS = 1;
    private static final int SINGLE_SPEEDDIAL = 2;
    private SQLiteDatabase database;

    static {
        uriMatcher.addURI(SpeedDials.AUTHORITY, "speeddial", ALL_SPEEDDIALS);
        uriMatcher.addURI(SpeedDials.AUTHORITY, "speeddial/#", SINGLE_SPEEDDIAL);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet. Because _id is autoincrement,
            // SQLite never reuses the id of a deleted row.
            db.execSQL("create table " + TABLE + " ("
                    + SpeedDial._ID + " integer primary key autoincrement, "
                    + SpeedDial.CONTACT_NAME + " text, "
                    + SpeedDial.PHONE_NUMBER + " text, "
                    + SpeedDial.CONTACT_ID + " integer, "
                    + SpeedDial.SPEED_DIAL_NUMBER + " integer"
                    + " );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // getWritableDatabase creates or opens the file when the provider first starts, and this
        // one handle serves every later call.
        database = new DatabaseHelper(getContext()).getWritableDatabase();
        return database != null;
    }

    /**
     * For an item URI, narrows the caller's selection to that row's _id; the id goes in as the
     * first argument, ahead of the caller's own.
     */
    private static String selectionFor(Uri uri, String selection) {
        switch (uriMatcher.match(uri)) {
            case ALL_SPEEDDIALS:
                return selection;
            case SINGLE_SPEEDDIAL:
                // Example: for CONTENT_URI/5 with selection "contact_id=?" the result is "_id=?
                // AND (contact_id=?)". The brackets stop an OR in the caller's selection from
                // escaping the id test.
                return SpeedDial._ID + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    private static String[] argsFor(Uri uri, String[] selectionArgs) {
        if (uriMatcher.match(uri) != SINGLE_SPEEDDIAL) {
            return selectionArgs;
        }
        // Continuing the example, the arguments {"12"} become {"5", "12"}. The id taken from the
        // last path segment fills the first placeholder, so it must come first. Null arguments
        // give just {"5"}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null or empty sort order falls back to SpeedDial.DEFAULT_SORT_ORDER, so results always
        // come in a fixed order.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = SpeedDial.DEFAULT_SORT_ORDER;
        }
        Cursor cursor = database.query(TABLE, projection, selectionFor(uri, selection), argsFor(uri, selectionArgs),
                null, null, sortOrder);
        // Once this URI is registered, a notifyChange on it, as insert, update and delete make,
        // tells holders of the cursor that the data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ALL_SPEEDDIALS:
                return SpeedDial.CONTENT_TYPE;
            case SINGLE_SPEEDDIAL:
                return SpeedDial.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        if (uriMatcher.match(uri) != ALL_SPEEDDIALS) {
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        // The second argument is the null-column hack: an empty ContentValues still inserts a row,
        // with _id given as NULL, and SQLite fills in the next id.
        long id = database.insert(TABLE, SpeedDial._ID, contentValues);
        // insert returns -1 on failure, so a failed insert gives null instead of a URI.
        if (id > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Observers are notified even when no row matched. An unknown URI throws in selectionFor
        // before the database is touched.
        int rowsAffected = database.delete(TABLE, selectionFor(uri, selection), argsFor(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int rowsAffected = database.update(TABLE, contentValues, selectionFor(uri, selection),
                argsFor(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }
}
