/*
 * Exposes the words table through a content provider whose URIs are "words" for all rows and
 * "words/<id>" for one row. Every call works on the one database field opened in onCreate. Before
 * each query, that database's version is compared with the current words version, and on a
 * mismatch it is closed and reopened so the helper can rebuild the table. Single-row URIs turn the
 * id into an _id condition that is ANDed with any caller selection. bulkInsert writes the whole
 * batch in one transaction through a compiled full-row insert.
 */
package me.dialer.DialerOne.ya.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import me.dialer.DialerOne.ya.YaUtils;

/**
 * Serves the words table at YaWordsDatabaseHelper.CONTENT_URI. All operations share the one
 * database opened in onCreate, which query opens anew after a words update.
 */
public class YaWordsProvider extends ContentProvider {

    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ALL_WORDS = 1;
    private static final int SINGLE_WORD = 2;
    private SQLiteDatabase database;

    static {
        // "#" matches only digits, so for SINGLE_WORD the second path segment is always a numeric
        // id.
        uriMatcher.addURI(YaWordsDatabaseHelper.AUTHORITY, "words", ALL_WORDS);
        uriMatcher.addURI(YaWordsDatabaseHelper.AUTHORITY, "words/#", SINGLE_WORD);
    }

    @Override
    public boolean onCreate() {
        YaWordsDatabaseHelper databaseHelper = new YaWordsDatabaseHelper(getContext());
        // Opening the helper runs its onCreate or onUpgrade when needed, so the first open may
        // build and fill the table.
        database = databaseHelper.getReadableDatabase();
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = null;
        String where = null;

        // A words update raises YaUtils.getDbVersion; reopening then rebuilds the table from the
        // new words.txt.
        if (database.getVersion() != YaUtils.getDbVersion(getContext()) + 1) {
            // If getDbVersion has risen from 2 to 3, the open database is still at version 3 but 4
            // is expected. Reopening lets the helper upgrade from 3 to 4 and reload the words.
            database.close();
            onCreate();
        }

        // Callers that pass no order get rows by rating, then by word.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = YaWordsDatabaseHelper.DEFAULT_SORT_ORDER;
        }

        switch (uriMatcher.match(uri)) {
            case ALL_WORDS:
                table = YaWordsDatabaseHelper.DATABASE_WORDS_TABLE;
                break;
            case SINGLE_WORD:
                table = YaWordsDatabaseHelper.DATABASE_WORDS_TABLE;
                where = YaWordsDatabaseHelper.KEY_WORD_ID;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);

        if (where != null) {
            // For "words/42" with selection "rating>5" this yields "_id=42 AND (rating>5)". The
            // parentheses keep an OR in the caller's selection from escaping the id condition.
            selection = where + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
        }

        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Observers of this cursor are told when delete calls notifyChange on the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ALL_WORDS:
                return YaWordsDatabaseHelper.CONTENT_TYPE;
            case SINGLE_WORD:
                return YaWordsDatabaseHelper.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        String table = null;
        String nullColumnHack = null;
        switch (uriMatcher.match(uri)) {
            case ALL_WORDS:
                table = YaWordsDatabaseHelper.DATABASE_WORDS_TABLE;
                nullColumnHack = YaWordsDatabaseHelper.KEY_WORD_ID;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

        // database.insert returns -1 on failure, and that case, like any id not above zero, is
        // answered with null instead of a row URI.
        long id = database.insert(table, nullColumnHack, contentValues);
        if (id > 0) {
            return ContentUris.withAppendedId(uri, id);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = null;
        String where = null;

        switch (uriMatcher.match(uri)) {
            case ALL_WORDS:
                table = YaWordsDatabaseHelper.DATABASE_WORDS_TABLE;
                break;
            case SINGLE_WORD:
                table = YaWordsDatabaseHelper.DATABASE_WORDS_TABLE;
                where = YaWordsDatabaseHelper.KEY_WORD_ID + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        if (where != null) {
            selection = where;
        }
        int rowsAffected = database.delete(table, selection, selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        String table = null;
        String where = null;

        switch (uriMatcher.match(uri)) {
            case ALL_WORDS:
                table = YaWordsDatabaseHelper.DATABASE_WORDS_TABLE;
                break;
            case SINGLE_WORD:
                table = YaWordsDatabaseHelper.DATABASE_WORDS_TABLE;
                where = YaWordsDatabaseHelper.KEY_WORD_ID + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        if (where != null) {
            selection = where;
        }
        // Unlike delete, update sends no change notification.
        return database.update(table, contentValues, selection, selectionArgs);
    }


    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The transaction begins before the URI check. An unsupported URI therefore leaves through
        // finally without success being marked, and endTransaction rolls back an empty
        // transaction.
        database.beginTransaction();
        String table = null;
        String nullColumnHack = null;
        SQLiteStatement st = null;
        try {
            switch (uriMatcher.match(uri)) {
                case ALL_WORDS:
                    table = YaWordsDatabaseHelper.DATABASE_WORDS_TABLE;
                    nullColumnHack = YaWordsDatabaseHelper.KEY_WORD_ID;
                    st = database.compileStatement(YaWordsDatabaseHelper.WORDS_FULL_INSERT);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }

            int totalInserted = 0;
            long id = -1;
            // Null entries are skipped and not counted. Each remaining entry is bound to all four
            // columns, and an absent _id lets SQLite assign one. Three entries with one null give
            // at most two inserted rows.
            for (ContentValues value : values) {
                if (value != null) {
                    if (st != null) {
                        YaWordsDatabaseHelper.bindWordValues(st, value);
                        id = st.executeInsert();
                        if (id != -1) {
                            totalInserted++;
                        }
                    } else {
                        if ((database.insert(table, nullColumnHack, value)) != -1) {
                            totalInserted++;
                        }
                    }
                }
            }
            // Success is marked only after the whole batch. An exception from any insert skips
            // this line, so endTransaction rolls back every row of the batch.
            database.setTransactionSuccessful();
            return totalInserted;
        } finally {
            // The compiled statement is closed before the transaction ends, on success and on
            // failure alike.
            if (st != null) {
                st.close();
            }
            database.endTransaction();
        }
    }

}
