/*
 * Keeps an SQLite table of rated words, each with a category id, and fills it from a tab-separated
 * words.txt whenever the table is created. The database version follows YaUtils.getDbVersion, so a
 * raised words version makes the next open drop the table in onUpgrade and reload it through
 * onCreate and insertInitialWords. The constants here (columns, authority, content URI, MIME
 * types, full-row insert SQL) are what YaWordsProvider uses to serve the table.
 */
package me.dialer.DialerOne.ya.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.ya.YaUtils;

public class YaWordsDatabaseHelper extends SQLiteOpenHelper {
    public static final String KEY_WORD_ID = "_id";
    public static final String KEY_WORD_RATING = "rating";
    public static final String KEY_WORD_NAME = "word";
    public static final String KEY_WORD_CAT_ID = "cat_id";

    public static final String DATABASE_WORDS_TABLE = "words";
    /**
     * Highest rating first; equal ratings fall back to alphabetical order of the word.
     */
    public static final String DEFAULT_SORT_ORDER = KEY_WORD_RATING + " DESC, " + KEY_WORD_NAME + " ASC";
    public static final Uri CONTENT_URI = Uri.parse("content://" + YaWordsDatabaseHelper.AUTHORITY + "/" + YaWordsDatabaseHelper.DATABASE_WORDS_TABLE);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.DialerOne.words";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.DialerOne.words";
    /**
     * The four placeholders follow the column order of the create statement: _id, rating, word,
     * cat_id. bindWordValues fills them in that same order.
     */
    public static final String WORDS_FULL_INSERT = "INSERT INTO " + YaWordsDatabaseHelper.DATABASE_WORDS_TABLE + " VALUES (?,?,?,?)";
    public static final String AUTHORITY = "me.dialer.DialerOne.ya.db.YaWordsDatabase";

    private Context mContext;
    public static final String DATABASE_NAME = "words_db";


    private static final String
            DATABASE_WORDS_CREATE =
            "create table " + DATABASE_WORDS_TABLE + " ("
                    + KEY_WORD_ID + " integer primary key autoincrement, "
                    + KEY_WORD_RATING + " int, "
                    + KEY_WORD_NAME + " text, "
                    + KEY_WORD_CAT_ID + " int"
                    + " );";

    private static final int DATABASE_VERSION = 1;

    public YaWordsDatabaseHelper(Context context) {
        // With getDbVersion returning 3 the helper opens version 4. YaWordsProvider.query checks
        // the open database against getDbVersion + 1, so this sum and that check must stay in
        // step.
        super(context, DATABASE_NAME, null, YaUtils.getDbVersion(context) + DATABASE_VERSION);
        mContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Debug.log("<>><><><><>Creating database<><><><><><");
        db.execSQL(DATABASE_WORDS_CREATE);
        insertInitialWords(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Debug.log("Upgrading database from version " +
                oldVersion + " to " +
                newVersion +
                ", which will destroy all old data");
        // Every upgrade discards the old rows, and onCreate then rebuilds the table and reloads
        // the word list.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_WORDS_TABLE);
        onCreate(db);
    }

    /**
     * Binds by key, so a key missing from values yields null and the column is bound as NULL. A
     * NULL _id lets SQLite assign the next autoincrement id.
     */
    public static void bindWordValues(SQLiteStatement st, ContentValues values) {

        DatabaseUtils.bindObjectToProgram(st, 1, values.get(KEY_WORD_ID));
        DatabaseUtils.bindObjectToProgram(st, 2, values.get(KEY_WORD_RATING));
        DatabaseUtils.bindObjectToProgram(st, 3, values.get(KEY_WORD_NAME));
        DatabaseUtils.bindObjectToProgram(st, 4, values.get(KEY_WORD_CAT_ID));
    }

    public void insertInitialWords(SQLiteDatabase db) {
        Debug.log("<>><><><><>Insert initial words into DB<><><><><><");
        ContactsUtils.CsvReader csvr = null;
        try {
            // An updated word list in the backup dir takes precedence over the bundled asset
            File dbFile = new File(ContactsUtils.getBackupDir() + "/words.txt");
                if(!dbFile.exists()) {
                    csvr = new ContactsUtils.CsvReader(mContext.getAssets().open("words.txt"));
                    Debug.log("<>><><><><>initial words from Asset<><><><><><");

                } else {
                    csvr = new ContactsUtils.CsvReader(new FileInputStream(dbFile));
                    Debug.log("<>><><><><>initial words from Update<><><><><><");
                }
                    // Comment lines and blank lines are skipped, and fields are split on tabs
                    // only.
                    csvr.ignoreComments(true).ignoreEmptyLines(true).delimiter('\t');

                // One ContentValues is reused for every row and cleared after each insert, so
                // nothing carries over from one row to the next.
                ContentValues cv = new ContentValues(3);
                while (true) {
                    List<String> line = csvr.readLine();
                    if (line == null) {
                        break;
                    }
                    // A line "7<TAB>taxi<TAB>3" becomes rating 7, word "taxi", cat_id 3. A
                    // non-numeric rating or category, or a line with fewer than three fields,
                    // throws and ends the load at that line.
                    int rating = Integer.parseInt(line.get(0));
                    String word = line.get(1);
                    int cat_id = Integer.parseInt(line.get(2));


                    cv.put(YaWordsDatabaseHelper.KEY_WORD_RATING, rating);
                    cv.put(YaWordsDatabaseHelper.KEY_WORD_NAME, word);
                    cv.put(YaWordsDatabaseHelper.KEY_WORD_CAT_ID, cat_id);

                    // No _id is put, so SQLite assigns it. The _id column only serves as the
                    // null-column hack.
                    db.insert(YaWordsDatabaseHelper.DATABASE_WORDS_TABLE, YaWordsDatabaseHelper.KEY_WORD_ID, cv);
                    cv.clear();

                }
        } catch (Exception e) {
            // The failure is only logged, so onCreate still finishes, and the rows inserted before
            // the bad line stay in the table.
            Debug.err("Error while reading initial words.", e);
        } finally {
            // The reader is closed on every path, including after a parse failure.
            if (csvr != null) {
                try {
                    csvr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
