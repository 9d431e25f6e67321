/*
 * Wraps a CursorLoader query against the contacts provider's phone lookup filter URI, with the
 * number appended as a path segment and no selection, selection arguments or sort order. Callers
 * read each returned row through the index constants.
 */
package me.dialer.DialerOne.phones;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;

/**
 * Finds contacts whose phone number matches the given one. COLUMNS must stay in the order of the
 * index constants below.
 */
public class PhoneLookupLoader extends CursorLoader {
    public static final int LOOKUP_PERSON_ID_COLUMN_INDEX = 0;
    public static final int LOOKUP_NAME_COLUMN_INDEX = 1;
    public static final int LOOKUP_PHONE_TYPE_COLUMN_INDEX = 2;
    public static final int LOOKUP_LABEL_COLUMN_INDEX = 3;
    public static final int LOOKUP_MATCHED_NUMBER_COLUMN_INDEX = 4;
    public static final int LOOKUP_PHOTO_ID_COLUMN_INDEX = 5;
    public static final int LOOKUP_KEY_COLUMN_INDEX = 6;

    public static final String[] COLUMNS = {
        "_id",
        "display_name",
        "type",
        "label",
        "number",
        "photo_id",
        "lookup"
    };

    private static final Uri URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        
    public PhoneLookupLoader(Context context, String number) {        
        super(
            context,
            Uri.withAppendedPath(URI, Uri.encode(number)),
            COLUMNS,
            null,
            null,
            null
        );
    }
}
