package me.dialer.DialerOne.speeddial;

import android.net.Uri;
import android.provider.BaseColumns;

public class SpeedDials {
    /**
     * Authority part of CONTENT_URI. The content resolver routes the speeddial URIs to the
     * provider registered under this string.
     */
    public static final String AUTHORITY = "me.dialer.DialerOne.speeddial.SpeedDials";

    // This class cannot be instantiated
    private SpeedDials() {
    }
    
    /**
     * _ID comes from BaseColumns and is the key that update and delete address. DEFAULT_SORT_ORDER
     * is the SpeedDialNumber column itself, so appending " desc" puts the highest number first.
     */
    public static final class SpeedDial implements BaseColumns {
        // This class cannot be instantiated
        private SpeedDial() {
        }
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/speeddial");
        
        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = "SpeedDialNumber";
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * speedDial.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.DialerOne.speeddial";
        
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * speedDial.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.DialerOne.speeddial";
        
        /**
         * The contact name column
         * @hide
         */
        public static final String CONTACT_NAME = "ContactName";
        public static final String CONTACT_ID = "ContactID";
        public static final String PHONE_NUMBER = "PhoneNumber";

        /**
         * The speed dial number
         * @hide
         */
        public static final String SPEED_DIAL_NUMBER = "SpeedDialNumber";        
    }
}
