/*
 * Shows the call log entries of one contact. Entries are matched by the cached name from the
 * launching intent, by number when no name is given, or as entries without a name when neither is
 * set. startQuery runs the query off the main thread through QueryHandler, whose result replaces
 * the adapter's cursor; the adapter then fills each row with date, duration, number, label and
 * call-type icon. Tapping a row dials its shown number and closes the screen. The options menu
 * deletes all matching entries, and the context menu sends an SMS or deletes one entry. Each
 * deletion is followed by startQuery, so the list is read again.
 */
package me.dialer.DialerOne;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;

import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.utils.ContactsUtils;

@SuppressWarnings("ConstantConditions")
public class CallDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Token for the single async query; startQuery cancels any pending query with this token
     * before starting a new one, so an older result cannot replace a newer one.
     */
    private static final int QUERY_TOKEN = 42;
    private CallsItemListAdapter mAdapter;
    private QueryHandler mQueryHandler;
    /**
     * Filter inputs, read from the contactName and contactNumber extras in onCreate; a non-empty
     * name takes priority over the number.
     */
    private String mName = null;
    private String mNumber = null;

    // Menu item ids
    private static final int MENU_CLEAR_CALL_LOG = 10;

    /**
     * Context menu item ids, matched in onContextItemSelected.
     */
    private static final int ContextMenuSMS = 1;
    private static final int ContextMenuRemoveCall = 2;

    /**
     * Adapter class to fill in data for the Call Log.
     */
    private final class CallsItemListAdapter extends ResourceCursorAdapter {
        /**
         * Starts with no cursor and without auto-requery; the cursor arrives later from
         * QueryHandler through changeCursor. The three call-type icons are loaded once into the
         * activity's fields and shared by every row.
         */
        public CallsItemListAdapter(Context context) {
            super(context, R.layout.call_detail_list_item, null, false);
            mDrawableIncoming = getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
            mDrawableOutgoing = getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
            mDrawableMissed = getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row gets a CallsListItemCache in its tag, so bindView avoids findViewById.
            // Theme colours are set only here because recycled rows keep them.
            final View view = super.newView(context, cursor, parent);

            // Get the views to bind to
            final CallsListItemCache views = new CallsListItemCache();
            views.callTypeIcon = (ImageView) view.findViewById(R.id.icon);
            views.callDate = (TextView) view.findViewById(R.id.date);
            views.callDuration = (TextView) view.findViewById(R.id.duration);
            views.labelView = (TextView) view.findViewById(R.id.label);
            views.numberView = (TextView) view.findViewById(R.id.number);
            view.setTag(views);

            // Set colors from theme
            views.callDate.setTextColor(getThemeConfig().currentTheme.fontColor1);
            views.callDuration.setTextColor(getThemeConfig().currentTheme.fontColor2);
            views.labelView.setTextColor(getThemeConfig().currentTheme.fontColor2);
            views.numberView.setTextColor(getThemeConfig().currentTheme.fontColor2);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            // Every field is written on each branch, and blanked when its column is null, because
            // a recycled row would otherwise keep the previous call's data.
            final CallsListItemCache views = (CallsListItemCache) view.getTag();

            final TextView label = views.labelView;

            // Set the date/time field.
            if (!c.isNull(CALL_DATE_COLUMN_INDEX)) {
                long date = c.getLong(CALL_DATE_COLUMN_INDEX);
                // Passing the same start and end gives a single moment, shown with weekday, date
                // and time.
                CharSequence dateClause = DateUtils.formatDateRange(getApplicationContext(), date, date,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                                | DateUtils.FORMAT_SHOW_DATE);
                views.callDate.setText(dateClause);
            } else {
                views.callDate.setText("");
            }

            if (!c.isNull(CALL_DURATION_COLUMN_INDEX)) {
                long duration = c.getLong(CALL_DURATION_COLUMN_INDEX);
                views.callDuration.setText(ContactsUtils.durationToMMSS(duration));
            } else {
                views.callDuration.setText("");
            }

            // Set the number
            c.copyStringToBuffer(CALL_NUMBER_COLUMN_INDEX, views.numberBuffer);
            int numberSize = views.numberBuffer.sizeCopied;
            if (numberSize != 0) {
                String number = new String(views.numberBuffer.data, 0, numberSize);
                // The values "-1" and "-2" are shown as blank; any other number goes through the
                // formatter only when the number-formatting preference is on.
                if (!"-1".equals(number) && !"-2".equals(number)) {
                    if (getApp().getAppPrefs().isFormatInputNumber()) {
                        number = getApp().getPhoneNumberFormatter().formatUsingLibPhoneNumber(number);
                    }
                } else {
                    number = "";
                }

                views.numberView.setText(number);
            } else {
                views.numberView.setText(getApp().UNKNOWN_NAME);
            }

            // Set the label and label type.
            if (!c.isNull(CALL_NUMBERTYPE_COLUMN_INDEX)) {
                label.setVisibility(View.VISIBLE);
                int labelType = c.getInt(CALL_NUMBERTYPE_COLUMN_INDEX);
                String numberLabel = c.getString(CALL_NUMBERLABEL_COLUMN_INDEX);
                // getTypeLabel turns the cached type, with the cached label, into display text; a
                // type of 0 then hides the label with INVISIBLE, which keeps its space in the row.
                label.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), labelType, numberLabel));
                if (labelType != 0) {
                    label.setVisibility(View.VISIBLE);
                } else {
                    label.setText("");
                    label.setVisibility(View.INVISIBLE);
                }
            } else {
                label.setText("");
                label.setVisibility(View.INVISIBLE);
            }

            // Set the call type icon
            final int callType = c.getInt(CALL_TYPE_COLUMN_INDEX);
            // Unknown call types clear the icon, so a recycled row does not keep the old one.
            switch (callType) {
                case CallLog.Calls.INCOMING_TYPE:
                    views.callTypeIcon.setImageDrawable(mDrawableIncoming);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    views.callTypeIcon.setImageDrawable(mDrawableOutgoing);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    views.callTypeIcon.setImageDrawable(mDrawableMissed);
                    break;
                default:
                    views.callTypeIcon.setImageDrawable(null);
                    break;
            }
        }
    }

    /**
     * The column order here defines the index constants below; adding or moving a column shifts
     * them. For example, CACHED_NUMBER_TYPE is read at index 7.
     */
    static final String[] CALL_LOG_PROJECTION = new String[]{
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls._ID,
            CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.CACHED_NUMBER_TYPE,
    };

    static final int CALL_DATE_COLUMN_INDEX = 0;
    static final int CALL_DURATION_COLUMN_INDEX = 1;
    static final int CALL_NUMBER_COLUMN_INDEX = 2;
    static final int CALL_TYPE_COLUMN_INDEX = 3;
    static final int CALL_NAME_COLUMN_INDEX = 4;
    static final int CALL_ID_COLUMN_INDEX = 5;
    static final int CALL_NUMBERLABEL_COLUMN_INDEX = 6;
    static final int CALL_NUMBERTYPE_COLUMN_INDEX = 7;

    /**
     * Per-row view holder stored in the row's tag; onItemClick checks for it before reading the
     * shown number.
     */
    static final class CallsListItemCache {
        public TextView callDate;
        public TextView callDuration;
        public ImageView callTypeIcon;
        public TextView labelView;
        public TextView numberView;
        public CharArrayBuffer numberBuffer = new CharArrayBuffer(128);
    }

    private Drawable mDrawableIncoming;
    private Drawable mDrawableOutgoing;
    private Drawable mDrawableMissed;

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme is set before super.onCreate, so the layout inflates with it.
        setTheme(getThemeConfig().currentTheme.styleId);
        super.onCreate(icicle);

        CrashReportHandler.attach(this);
        if(Prefs.getInstance(getApplicationContext()).isFullScreen())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.call_detail);
        // Needs the content view set first, since it styles the layout's root view.
        setBackgroundFromPrefs();

        mAdapter = new CallsItemListAdapter(this);
        ListView list = (ListView) findViewById(R.id.callDetailList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        // Long-pressing a row calls onCreateContextMenu below.
        list.setOnCreateContextMenuListener(this);
        // The empty view shows while the adapter has no cursor or no rows, including before the
        // first query completes.
        list.setEmptyView(findViewById(R.id.emptyText));

        mQueryHandler = new QueryHandler(this);

        mName = getIntent().getStringExtra("contactName");
        mNumber = getIntent().getStringExtra("contactNumber");

        // Показываем кнопку "Вернуться назад" с названием текущей активности.
        getSupportActionBar().setTitle(TextUtils.isEmpty(mName) ? getString(R.string.unknown) : mName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs last, after mName and mNumber are read, because startQuery builds its filter from
        // them.
        startQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor closes the cursor the adapter holds.
        mAdapter.changeCursor(null);
    }

    /**
     * Example: with mName empty and mNumber 555 the filter is number=? with args {555}; with
     * neither set, it matches rows whose name column is null. The appended clause is logtype=100
     * only when both SMS-in-call-log preferences are on. Otherwise it is 1=1, which matches every
     * row and keeps the AND valid. Rows come back in the call log's default sort order.
     */
    void startQuery() {
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        String where;
        String[] args = null;

        if (TextUtils.isEmpty(mName)) {
            if (!TextUtils.isEmpty(mNumber)) {
                where = CallLog.Calls.NUMBER + "=?";
                args = new String[]{mNumber};
            }
            else {
                where = "name" + " is null";
            }
        }
        else {
            where = CallLog.Calls.CACHED_NAME + "=?";
            args = new String[] { mName };
        }

        where += " AND " + (Prefs.getInstance(getApplicationContext()).isSmsInCallLog() && Prefs.getInstance(getApplicationContext()).hasWorkaroundForSmsInCallLog() ? "logtype=100" : "1=1");
        // Returns at once; the cursor is delivered later to QueryHandler.onQueryComplete on the
        // thread that created the handler.
        mQueryHandler.startQuery(QUERY_TOKEN, null, CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, where, args, CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if ((view.getTag() instanceof CallsListItemCache)) {
            CallsListItemCache info = (CallsListItemCache) view.getTag();
            // The number is the row's shown text, so when formatting is on, the formatted number
            // is the one dialled.
            final String number = info.numberView.getText().toString();
            // Dials only when the row shows a non-empty number, not the unknown-name text. The
            // screen closes on any row tap either way.
            if (!TextUtils.isEmpty(number) && !getApp().UNKNOWN_NAME.equals(number)) {
                ContactsUtils.initiateCall(getApplicationContext(), number);
            }
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Its id routes a tap on this item to the clear-log case in onOptionsItemSelected.
        menu.add(0, CallDetailActivity.MENU_CLEAR_CALL_LOG, 0, R.string.menu_clear_call_log).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case MENU_CLEAR_CALL_LOG:
                // Deletion happens only in the Yes listener, after the user confirms; No closes
                // the dialog without acting.
                new AlertDialog.Builder(this).setTitle(R.string.msg_confirmation).setMessage(R.string.msg_clear_call_log)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String where = null;
                                String[] args = null;

                                // Builds the same contact filter that startQuery uses for the
                                // first part of its filter.
                                if (TextUtils.isEmpty(mName)) {
                                    // Only remove the calls shown in this list.
                                    if (!TextUtils.isEmpty(mNumber)) {
                                        where = CallLog.Calls.NUMBER + "=?";
                                        args = new String[]{mNumber};
                                    } else {
                                        where = "name" + " is null";
                                    }
                                } else {
                                    where = CallLog.Calls.CACHED_NAME + "=?";
                                    args = new String[]{mName};
                                }

                                getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, args);
                                // Re-queries so the list reflects the deletion.
                                startQuery();
                            }
                        })
                        .setNegativeButton(R.string.No, null)
                        .show();
                // The item counts as handled as soon as the dialog is shown, whichever button is
                // pressed later.
                result = true;
                break;
            default:
                // Other items, including the home icon, go to BaseActivity, which closes the
                // screen on home.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // onCreateContextMenu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only adapter-view menu info is handled; a menu info of another type leaves the menu
        // without items.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // CursorAdapter.getItem returns the shared cursor moved to that row, so the reads below
        // refer to the long-pressed call.
        Cursor c = (Cursor) mAdapter.getItem(info.position);
        if (c != null) {
            // The header is the cached contact name, else the raw number, else no header.
            if (!c.isNull(CALL_NAME_COLUMN_INDEX)) {
                menu.setHeaderTitle((c.getString(CALL_NAME_COLUMN_INDEX)));
            } else if (!c.isNull(CALL_NUMBER_COLUMN_INDEX)) {
                menu.setHeaderTitle((c.getString(CALL_NUMBER_COLUMN_INDEX)));
            }

            menu.add(0, ContextMenuSMS, 0, R.string.menu_send_sms);
            menu.add(0, ContextMenuRemoveCall, 0, R.string.menu_remove_from_call_log);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Any exception, such as a missing or closed cursor, returns false, so the item is treated
        // as unhandled.
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor c = (Cursor) mAdapter.getItem(info.position);

            switch (item.getItemId()) {
                case ContextMenuSMS: {
                    // Uses the raw stored number, not the formatted text; an empty number skips
                    // the SMS but still consumes the item.
                    String number = c.getString(CALL_NUMBER_COLUMN_INDEX);
                    if (!TextUtils.isEmpty(number)) {
                        Intent intentSMS = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
                        // FLAG_ACTIVITY_NEW_TASK starts the messaging screen in its own task.
                        intentSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentSMS);
                    }
                    return true;
                }

                case ContextMenuRemoveCall: {
                    long id = c.getLong(CALL_ID_COLUMN_INDEX);
                    // Deletes only this row, by its _id, then re-queries to refresh the list.
                    getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
                    startQuery();
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        // Item ids not handled above fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Used with the query handler to set the new cursor.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        /**
         * A weak reference, so a pending query does not keep a closed activity in memory.
         */
        protected final WeakReference<CallDetailActivity> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            // The context must be a CallDetailActivity, or this cast throws.
            mActivity = new WeakReference<CallDetailActivity>((CallDetailActivity) context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            final CallDetailActivity activity = mActivity.get();
            // When the activity is gone or finishing, no adapter will own the cursor, so it is
            // closed here. Otherwise changeCursor takes it over and closes the previous cursor.
            if (activity != null && !activity.isFinishing()) {
                activity.mAdapter.changeCursor(cursor);
            } else {
                cursor.close();
            }
        }
    }
}
