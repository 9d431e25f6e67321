/*
 * Reads and writes speed-dial rows through the ContentResolver at SpeedDial.CONTENT_URI; each row
 * ties a speed-dial number to a contact name, a contact id and a phone number. Every query uses
 * one shared projection and reads cursor columns by fixed index, turning a row into a
 * SpeedDialItem. saveSpeedDial is the upsert entry point. It first looks up a row by speed-dial
 * number, then either updates that row or inserts a new one.
 */
package me.dialer.DialerOne.speeddial;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.speeddial.SpeedDials.SpeedDial;
import me.dialer.DialerOne.utils.ContactsUtils;

public class SpeedDialUtils {

    /**
     * Column order matters: the IDX_COLUMN_* constants below are positions in this array, so
     * reordering or inserting a column means changing them together.
     */
    public static final String[] projection = new String[]{
        SpeedDials.SpeedDial._ID, // 0
        SpeedDials.SpeedDial.CONTACT_NAME, // 1
        SpeedDials.SpeedDial.PHONE_NUMBER, // 2
        SpeedDials.SpeedDial.CONTACT_ID, // 3
        SpeedDials.SpeedDial.SPEED_DIAL_NUMBER,// 4
    };    
    
    public static final String TAG = "SpeedDialUtils";
    
    public static final int IDX_COLUMN_ID = 0;
    public static final int IDX_COLUMN_CONTACT_NAME = 1;
    public static final int IDX_COLUMN_PHONE_NUMBER = 2;
    public static final int IDX_COLUMN_CONTACT_ID = 3;
    public static final int IDX_COLUMN_SPEED_DIAL_NUMBER = 4;
    
    /**
     * Mutable holder for one row. id is the provider's _ID, while speedDialNumber is the number
     * the user dials. saveSpeedDial overwrites id on the caller's own object when a row with the
     * same number exists.
     */
    public static class SpeedDialItem {
        public String contactName;
        public String phoneNumber;
        public int speedDialNumber;
        public long contactID;
        public long id;
        
        public SpeedDialItem(String name, String phone, int sdcode, long cid, long id) {
            contactName = name;
            phoneNumber = phone;
            speedDialNumber = sdcode;
            contactID = cid;
            this.id = id;
        }
    }
    
    /**
     * Returns the first row, in SpeedDialNumber order, whose SpeedDialNumber equals sdc, or null
     * when the provider gives no cursor or no rows. The number is bound as a selection argument,
     * e.g. sdc 3 queries SpeedDialNumber=? with the argument "3".
     */
    public static SpeedDialItem getSpeedDialItem(ContentResolver cr, int sdc) {
        Cursor cur = null;
        
        StringBuilder where = new StringBuilder(SpeedDials.SpeedDial.SPEED_DIAL_NUMBER);
        where.append("=?");
        try {
            cur = cr.query(SpeedDials.SpeedDial.CONTENT_URI, projection,
                    where.toString(), new String[] { String.valueOf(sdc) },
                    SpeedDial.DEFAULT_SORT_ORDER);

            if (cur == null || !cur.moveToFirst()) {
                return null;
            } else {
                String name = cur.getString(IDX_COLUMN_CONTACT_NAME);
                long cid = cur.getLong(IDX_COLUMN_CONTACT_ID);
                String phone = cur.getString(IDX_COLUMN_PHONE_NUMBER);
                int code = cur.getInt(IDX_COLUMN_SPEED_DIAL_NUMBER);
                long id = cur.getLong(IDX_COLUMN_ID);
                
                return new SpeedDialItem(name, phone, code, cid, id);
            }
        } finally {
            // The finally block hands the cursor to ContactsUtils.close on every exit, including
            // the early null return and an exception thrown by a getter.
            ContactsUtils.close(cur);
        }
    }
    
    /**
     * Inserts a new row without an _ID, so the provider assigns one. msgFlag only decides whether
     * the confirmation toast appears, not whether the row is written.
     */
    public static void insertSpeedDialItem(Context ctx, SpeedDialItem sdi, boolean msgFlag) {
        ContentValues values = new ContentValues();
        values.put(SpeedDial.CONTACT_NAME, sdi.contactName);
        values.put(SpeedDial.CONTACT_ID, sdi.contactID);
        values.put(SpeedDial.PHONE_NUMBER, sdi.phoneNumber);
        values.put(SpeedDial.SPEED_DIAL_NUMBER, sdi.speedDialNumber);

        ContentResolver cr = ctx.getContentResolver();
        Uri uri = cr.insert(SpeedDial.CONTENT_URI, values);
        String id = uri.getLastPathSegment(); // TODO: do sanity check
        
        // The toast appears only when msgFlag is set and the new id is not "0". For speed-dial
        // number 3 it shows the speeddial_saved string followed by " 3.".
        if (!"0".equals(id) && msgFlag) {
            Toast.makeText(ctx, ctx.getString(R.string.speeddial_saved) + " " + sdi.speedDialNumber + ".", Toast.LENGTH_SHORT).show();
        }   
            
    }

    /**
     * Overwrites all four data columns of the row identified by sdi.id. sdi.id must therefore
     * already hold that row's _ID, which saveSpeedDial ensures by copying it from the existing
     * row. This path shows no toast.
     */
    public static void updateSpeedDialItem(ContentResolver cr, SpeedDialItem sdi) {
        ContentValues values = new ContentValues();
        values.put(SpeedDial.CONTACT_NAME, sdi.contactName);
        values.put(SpeedDial.CONTACT_ID, sdi.contactID);
        values.put(SpeedDial.PHONE_NUMBER, sdi.phoneNumber);
        values.put(SpeedDial.SPEED_DIAL_NUMBER, sdi.speedDialNumber);
        
        Uri uri = ContentUris.withAppendedId(SpeedDial.CONTENT_URI, sdi.id);

        String where = SpeedDial._ID + "=?";
        cr.update(uri, values, where, new String[] { String.valueOf(sdi.id) });
    }
    
    public static void deleteSpeedDialItem(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(SpeedDial.CONTENT_URI, id);
        
        StringBuilder where = new StringBuilder(SpeedDials.SpeedDial._ID);
        where.append("=?");
        
        cr.delete(uri, where.toString(), new String[] { String.valueOf(id) });
    }
    
    /**
     * Returns one above the highest stored number. An empty table gives 0 + 1 = 1, and stored
     * numbers 1, 2 and 5 give 6, so gaps below the highest number are not reused.
     */
    public static int getNextSpeedDialNum(ContentResolver cr) {
        return getLastSpeedDialNum(cr) + 1;
    }
    
    public static int getLastSpeedDialNum(ContentResolver cr) {
        Cursor cur = null;

        try {
            // DEFAULT_SORT_ORDER is the SpeedDialNumber column, so appending " desc" puts the
            // highest number in the first row; with no rows the method returns 0.
            cur = cr.query(SpeedDial.CONTENT_URI, projection, null, null,
                    SpeedDial.DEFAULT_SORT_ORDER + " desc");

            if (cur == null || !cur.moveToFirst()) {
                return 0;
            } else {
                return cur.getInt(IDX_COLUMN_SPEED_DIAL_NUMBER);
            }
        } finally {
            ContactsUtils.close(cur);
        }
    }
    
    public static SpeedDialItem getLastSpeedDialItem(ContentResolver cr) {
        Cursor cur = null;

        try {
            // Runs the same descending query as getLastSpeedDialNum, but returns the whole
            // highest-numbered row, or null for an empty table.
            cur = cr.query(SpeedDial.CONTENT_URI, projection, null, null,
                    SpeedDial.DEFAULT_SORT_ORDER + " desc");

            if (cur == null || !cur.moveToFirst()) {
                return null;
            } else {
                int last_num = cur.getInt(IDX_COLUMN_SPEED_DIAL_NUMBER);
                String name = cur.getString(IDX_COLUMN_CONTACT_NAME);
                String phone = cur.getString(IDX_COLUMN_PHONE_NUMBER);
                long cid = cur.getLong(IDX_COLUMN_CONTACT_ID);
                long id = cur.getLong(IDX_COLUMN_ID);
                
                return new SpeedDialItem(name, phone, last_num, cid, id);
            }
        } finally {
            ContactsUtils.close(cur);
        }
    }
    
    /**
     * Runs the same query as getSpeedDialItem and gives the same item or null; saveSpeedDial uses
     * it to choose between update and insert.
     */
    public static SpeedDialItem findSpeedDialItem(ContentResolver cr, int sd_num) {
        Cursor cur = null;
        
        StringBuilder where = new StringBuilder(SpeedDials.SpeedDial.SPEED_DIAL_NUMBER);
        where.append("=?");
        try {
            cur = cr.query(SpeedDials.SpeedDial.CONTENT_URI, projection,
                    where.toString(), new String[] { String.valueOf(sd_num) },
                    SpeedDial.DEFAULT_SORT_ORDER);

            if (cur == null || !cur.moveToFirst()) {
                return null;
            } else {
                int num = cur.getInt(IDX_COLUMN_SPEED_DIAL_NUMBER);
                String name = cur.getString(IDX_COLUMN_CONTACT_NAME);
                String phone = cur.getString(IDX_COLUMN_PHONE_NUMBER);
                long cid = cur.getLong(IDX_COLUMN_CONTACT_ID);
                long id = cur.getLong(IDX_COLUMN_ID);
                
                return new SpeedDialItem(name, phone, num, cid, id);
            }
        } finally {
            ContactsUtils.close(cur);
        }
    }
        
    /**
     * The lookup decides the path: an existing row with sdi.speedDialNumber is updated in place,
     * and otherwise a new row is inserted. msgFlag reaches only the insert path.
     */
    public static void saveSpeedDial(Context ctx, SpeedDialItem sdi, boolean msgFlag) {
        final SpeedDialItem sdiExisting = SpeedDialUtils.findSpeedDialItem(ctx.getContentResolver(), sdi.speedDialNumber);
        
        if (sdiExisting != null) {
            Log.d(TAG, "updateSpeedDialItem");
            
            // Copying the existing _ID into the caller's item is what points updateSpeedDialItem
            // at the right row; any id the caller had set is replaced.
            sdi.id = sdiExisting.id;
            SpeedDialUtils.updateSpeedDialItem(ctx.getContentResolver(), sdi);
        } else {
            Log.d(TAG, "insertSpeedDialItem");
            SpeedDialUtils.insertSpeedDialItem(ctx, sdi, msgFlag);
        }                    
    }    
}
