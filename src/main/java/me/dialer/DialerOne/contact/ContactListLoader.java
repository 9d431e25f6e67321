/*
 * Queries the Contacts provider in the background for contacts in visible groups, sorted ascending
 * by display name with localized collation. The cursor carries the nine columns of COLUMNS. The
 * SUMMARY_* constants are positions in that array, and ContactListAdapter reads rows by them.
 * Reordering or inserting a column therefore means updating the matching constants.
 */
package me.dialer.DialerOne.contact;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.CursorLoader;

import me.dialer.DialerOne.utils.Constants;

public class ContactListLoader extends CursorLoader {

    // Projection containing the columns we will need.
    static final int SUMMARY_ID_COLUMN_INDEX                   = 0;
    static final int SUMMARY_NAME_COLUMN_INDEX                 = 1;
    static final int SUMMARY_STARRED_COLUMN_INDEX              = 2;
    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX      = 3;
    static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX      = 4;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX             = 5;
    static final int SUMMARY_HAS_PHONE_COLUMN_INDEX            = 6;
    static final int SUMMARY_LOOKUP_KEY = 7;
    static final int SUMMARY_DISPLAY_NAME_ALTERNATIVE_COLUMN_INDEX = 8;

    /**
     * On SDK 8 and above the last column is DISPLAY_NAME_ALTERNATIVE. Below that, DISPLAY_NAME is
     * repeated, so the array keeps nine entries and index 8 stays valid.
     */
    static final String[] COLUMNS = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.STARRED,
        Contacts.TIMES_CONTACTED,
        Contacts.CONTACT_PRESENCE,
        Contacts.PHOTO_ID,
        Contacts.HAS_PHONE_NUMBER,
        Contacts.LOOKUP_KEY,
        Constants.SDK_VERSION >= 8
                ? Contacts.DISPLAY_NAME_ALTERNATIVE
                : Contacts.DISPLAY_NAME
    };
	
	private static final Uri LIST_URI = Contacts.CONTENT_URI;

	public ContactListLoader(Context context) {
		// The selection has no placeholders, so no selection arguments are passed.
		super(context, LIST_URI, COLUMNS, "in_visible_group=1", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}
}
