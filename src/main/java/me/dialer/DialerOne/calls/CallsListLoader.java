/*
 * Loads every call-log entry in the provider's default sort order through a support CursorLoader,
 * and defines the projection CallsListAdapter reads by position.
 */
package me.dialer.DialerOne.calls;

import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.content.CursorLoader;

public class CallsListLoader extends CursorLoader {
	public static final String[] COLUMNS = new String[] { CallLog.Calls._ID, // 0
			CallLog.Calls.NUMBER, // 1
			CallLog.Calls.DATE, // 2
			CallLog.Calls.DURATION, // 3
			CallLog.Calls.TYPE, // 4
			CallLog.Calls.CACHED_NAME, // 5
			CallLog.Calls.CACHED_NUMBER_TYPE, // 6
			CallLog.Calls.CACHED_NUMBER_LABEL // 7
	};

	/**
	 * Each index must equal its column's position in COLUMNS; reordering COLUMNS without these
	 * makes getItem read the wrong fields.
	 */
	public static final int CALLER_ID_COLUMN_INDEX = 0;
	public static final int CALLER_NUMBER_COLUMN_INDEX = 1;
	public static final int CALLER_DATE_COLUMN_INDEX = 2;
	public static final int CALLER_DURATION_COLUMN_INDEX = 3;
	public static final int CALLER_CALL_TYPE_COLUMN_INDEX = 4;
	public static final int CALLER_NAME_COLUMN_INDEX = 5;
	public static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;
	public static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;

	private static final Uri CALLS_LIST_URI = CallLog.Calls.CONTENT_URI;

	public CallsListLoader(Context context) {
		super(context, CALLS_LIST_URI, COLUMNS, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
	}
}
