package me.dialer.DialerOne;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.LinkedList;
import me.dialer.DialerOne.mergecur.IDoAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.DoPhoneNumberFormattingTextWatcher;
import me.dialer.DialerOne.utils.ExpirableCache;
import me.dialer.DialerOne.utils.Utils;

public class DialerActivity extends BaseActivity
        implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener,
        View.OnClickListener,
        View.OnLongClickListener,
        View.OnKeyListener {

    /**
     * The seventh column differs by SDK level: has_phone_number above 10, in_visible_group
     * otherwise. The array length and the positions of the other columns stay the same.
     */
    private static final String[] DATA_SUMMARY_PROJECTION = new String[]{
            "contact_id",
            "display_name",
            "starred",
            "times_contacted",
            "contact_presence",
            "photo_id",
            Constants.SDK_VERSION > 10 ? "has_phone_number" : "in_visible_group",
            "lookup",
            "display_name_alt",
            "_id"
    };

    /**
     * Below SDK 8 the last slot repeats display_name, so the column count and every index stay
     * fixed on all versions.
     */
    private static final String[] CONTACTS_SUMMARY_PROJECTION = new String[]{
            "_id",
            "display_name",
            "starred",
            "times_contacted",
            "contact_presence",
            "photo_id",
            "has_phone_number",
            "lookup",
            Constants.SDK_VERSION >= 8 ? "display_name_alt" : "display_name"
    };

    /**
     * As with the contacts projection, the alternate-name slot falls back to display_name below
     * SDK 8, which keeps "is_super_primary" at index 11.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            "_id",
            "data2",
            "data3",
            "data1",
            "contact_presence",
            "photo_id",
            "display_name",
            "lookup",
            "contact_id",
            "starred",
            Constants.SDK_VERSION >= 8 ? "display_name_alt" : "display_name",
            "is_super_primary"
    };

    /**
     * getContactInfoFromCallLog reads indexes 1, 5, 6 and 7, so the order here must be kept.
     */
    public static final String[] CALL_LOG_PROJECTION = new String[]{
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL,
    };

    /**
     * queryContactInfo reads these columns by index 0 to 6 in this order. Reordering or inserting
     * columns breaks those reads.
     */
    private static final String[] LOOKUPS_PHONES_PROJECTION = new String[]{
            "_id",
            "display_name",
            "type",
            "label",
            "number",
            "photo_id",
            "lookup"
    };

    private static final String[] YA_KEYWORDS_PROJECTION = new String[]{
            "_id",
            "rating",
            "word",
            "cat_id"
    };

    private QueryHandler mQueryHandler;
    private ContactItemListAdapter mQueryAdapter;
    private ContactItemListAdapter mContactsAdapter;
    private ContactItemListAdapter mCallsAdapter;
    private ContactItemListAdapter mYandexAdapter;

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private Prefs mPrefs;
    private ThemeConfig mThemeConfig;
    private DoPhoneNumberFormattingTextWatcher mDoFormatter;
    private int mLastRequestId;

    /**
     * List adapter shared by the contact, phone, call log, data and keyword modes. mAdapterMode
     * selects which query doFilter runs.
     */
    private final class ContactItemListAdapter
            extends ResourceCursorAdapter
            implements IDoAdapter, ViewTreeObserver.OnPreDrawListener {

        private final LinkedList<ContactInfoRequest> mRequests;
        private QueryThread mCallerIdThread;
        private int mAdapterMode;
        private ExpirableCache<String, ContactInfo> mContactInfoCache;

        /**
         * Locking on the adapter ensures at most one lookup thread runs per adapter.
         */
        public void startRequestProcessing() {
            synchronized (ContactItemListAdapter.this) {
                // Start the caller id thread if it is not running yet.
                if (mCallerIdThread == null) {
                    mCallerIdThread = new QueryThread();
                    // Lowest priority, so background lookups yield to the UI thread.
                    mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
                    mCallerIdThread.start();
                }
            }
        }

        @Override
        public void stopRequestProcessing() {
            synchronized (ContactItemListAdapter.this) {
                // Pending messages with what 2 are dropped first, so none is handled after
                // processing has stopped.
                mHandlerCaller.removeMessages(2);
                if (mCallerIdThread != null) {
                    mCallerIdThread.stopProcessing();
                    // The interrupt makes a thread blocked in wait or sleep return at once instead
                    // of finishing its wait.
                    mCallerIdThread.interrupt();
                    // Clearing the field lets a later startRequestProcessing create a new thread.
                    mCallerIdThread = null;
                }
            }
        }

        private void enqueueRequest(String number, ContactInfo callLogInfo, boolean immediate) {
            final ContactInfoRequest request = new ContactInfoRequest(number, callLogInfo);
            synchronized (mRequests) {
                // A request equal by number and callLogInfo is queued only once. notifyAll wakes
                // any thread waiting on mRequests.
                if (!mRequests.contains(request)) {
                    mRequests.add(request);
                    mRequests.notifyAll();
                }
            }

            // When immediate is false the request only sits in the queue until processing is
            // started elsewhere.
            if (immediate) {
                startRequestProcessing();
            }
        }

        /**
         * Looks up the number in the contacts provider, caches the result and syncs the call log's
         * cached columns. Returns true when the cached entry was the EMPTY placeholder or has
         * changed.
         */
        private boolean queryContactInfo(String number, ContactInfo callLogInfo) {
            ContactInfo info = null;
            Cursor phonesCursor = null;
            try {
                phonesCursor = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), LOOKUPS_PHONES_PROJECTION, null, null, null);

                // With no match, the info carries only the number and its optionally formatted
                // form.
                if (phonesCursor == null || !phonesCursor.moveToFirst()) {
                    info = new ContactInfo();
                    info.number = number;
                    info.formattedNumber = mPrefs.isFormatInputNumber() ? mDoFormatter.formatUsingLibPhoneNumber(info.number) : info.number;
                } else {
                    info = new ContactInfo();
                    info.personId = phonesCursor.getLong(0);
                    info.name = phonesCursor.getString(1);
                    info.type = phonesCursor.getInt(2);
                    info.label = phonesCursor.getString(3);
                    info.number = phonesCursor.getString(4);
                    info.formattedNumber = mPrefs.isFormatInputNumber() ? mDoFormatter.formatUsingLibPhoneNumber(info.number) : info.number;
                    info.photoId = phonesCursor.getLong(5);
                    info.lookupKey = phonesCursor.getString(6);

                    if (mPrefs.isSortOrderAlternative()) {
                        info.name = ContactsUtils.getContactNameAlt(getContentResolver(), info.name);
                    }
                    if (mPrefs.isShowGTalkStatusInCallLog()) {
                        final String presenceRaw = (String) ContactsUtils.getContactInfo(getContentResolver(), info.personId).get("contact_presence");
                        try {
                            // A missing presence value makes parseInt(null) throw
                            // NumberFormatException, so hasPresence becomes false.
                            info.presence = Integer.parseInt(presenceRaw);
                            info.hasPresence = true;
                        } catch (NumberFormatException e) {
                            info.hasPresence = false;
                        }
                    }

                    final HashMap<String, String> mapComp = ContactsUtils.getCompanyAndJobByContactID(getContentResolver(), info.personId);
                    info.company = mapComp.get(ContactsContract.CommonDataKinds.Organization.COMPANY);
                    info.job = mapComp.get(ContactsContract.CommonDataKinds.Organization.TITLE);

                }
            } catch (Exception e) {
                // A partially filled info is still cached and written to the call log.
                Debug.err("Exception in queryContactInfo.", e);
            } finally {
                ContactsUtils.close(phonesCursor);
            }

            if (info != null) {
                final ContactInfo oldInfo = mContactInfoCache.getPossiblyExpired(number);
                // Notify when the previous entry was the EMPTY placeholder or differs from the new
                // lookup result.
                final boolean needNotify = (oldInfo == ContactInfo.EMPTY) || !info.equals(oldInfo);
                mContactInfoCache.put(number, info);
                // Runs even when nothing changed. updateCallLog itself skips the write when there
                // is nothing to change.
                updateCallLog(number, info, callLogInfo);

                return needNotify;
            }

            // Reached only when the query threw before info was assigned. Nothing is cached in
            // that case.
            return false;
        }

        private void updateCallLog(String number, ContactInfo info, ContactInfo callLogInfo) {
            final ContentValues values = new ContentValues();
            boolean hasChanges = false;
            // With call log data present, only differing columns are written. A label is written
            // only when both labels are non-empty and differ, so this path never clears or first
            // sets one.
            if (callLogInfo != null) {
                if (!TextUtils.equals(info.name, callLogInfo.name)) {
                    values.put(Calls.CACHED_NAME, info.name);
                    hasChanges = true;
                }
                if (info.type != callLogInfo.type) {
                    values.put(Calls.CACHED_NUMBER_TYPE, info.type);
                    hasChanges = true;
                }
                if (!TextUtils.isEmpty(info.label) && !TextUtils.isEmpty(callLogInfo.label) && !TextUtils.equals(info.label, callLogInfo.label)) {
                    values.put(Calls.CACHED_NUMBER_LABEL, info.label);
                    hasChanges = true;
                }
            } else {
                // Without call log data all three columns are written unconditionally, even when
                // null.
                values.put(Calls.CACHED_NAME, info.name);
                values.put(Calls.CACHED_NUMBER_TYPE, info.type);
                values.put(Calls.CACHED_NUMBER_LABEL, info.label);
                hasChanges = true;
            }
            if (hasChanges) {
                try {
                    // Every call log row whose number equals this exact string is updated. A
                    // number stored in a different format matches no rows.
                    final int cnt = getContentResolver().update(Calls.CONTENT_URI, values, Calls.NUMBER + " = ?", new String[]{number});
                    Debug.log(">>> updateCallLog count=" + cnt + "; for number " + number);
                } catch (Exception e) {
                    Debug.warn("Exception while updating call info", e);
                }
            }
        }

        private boolean callLogInfoMatches(ContactInfo callLogInfo, ContactInfo info) {
            return TextUtils.equals(callLogInfo.name, info.name)
                    && callLogInfo.type == info.type
                    && TextUtils.equals(callLogInfo.label, info.label);
        }

        /**
         * Builds an info from a call log cursor row. formattedNumber is left as the raw number,
         * not formatted.
         */
        private ContactInfo getContactInfoFromCallLog(Cursor c) {
            final ContactInfo info = new ContactInfo();
            info.name = c.getString(5);
            // If the cursor throws NumberFormatException for the type column, the type falls back
            // to 0.
            try {
                info.type = c.getInt(6);
            } catch (NumberFormatException e) {
                info.type = 0;
            }
            info.label = c.getString(7);
            info.number = c.getString(1);
            info.formattedNumber = info.number;
            return info;
        }

        @Override
        public void invalidateCache() {
            // Without a cache, the lookup thread is also left running and the listener stays
            // registered.
            if (mContactInfoCache != null) {
                mContactInfoCache.expireAll();
                stopRequestProcessing();
                unregisterPreDrawListener();
            }
        }

        /**
         * Starts the query for the current adapter mode, restricted by the given filter.
         * @param filter text to search for; empty means no restriction
         */
        @Override
        public void doFilter(String filter) {
            Debug.log("doFilter; mAdapterMode=" + mAdapterMode + "; filter=" + filter);
            switch (mAdapterMode) {

                case 10: {
                    Uri uri;
                    if (TextUtils.isEmpty(filter)) {
                        uri = ContactsContract.Contacts.CONTENT_URI;
                    } else {
                        uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
                    }
                    // Modes 10 and 40 share token 42 and mContactsAdapter. Cancelling first keeps
                    // a slower earlier query from delivering its results after this one.
                    mQueryHandler.cancelOperation(42);
                    mContactsAdapter.setLoading(true);
                    mQueryHandler.startQuery(42, mLastRequestId,
                            uri, CONTACTS_SUMMARY_PROJECTION, getContactSelection(mAdapterMode), null,
                            getSortOrder(mAdapterMode));
                    break;
                }

                case 40: {
                    mQueryHandler.cancelOperation(42);
                    mContactsAdapter.setLoading(true);
                    String selection = getContactSelection(mAdapterMode);
                    String[] filterWhere = null;
                    if (!TextUtils.isEmpty(filter)) {
                        // make case-insensitive filter
                        StringBuilder strFilter = new StringBuilder();
                        final int size = filter.length();
                        for (int i = 0; i < size; i++) {
                            // Each character becomes an upper/lower class, e.g. "ab" becomes
                            // "[Aa][Bb]", because GLOB is case-sensitive.
                            strFilter.append("[").append(filter.toUpperCase().charAt(i)).append(filter.toLowerCase().charAt(i)).append("]");
                        }
                        selection += " AND (";
                        // Quotes and parentheses are stripped from display_name before matching,
                        // so "(Bob)" matches "bo".
                        selection += "REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ?";
                        selection += " OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ?";
                        selection += " OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?";
                        selection += ")";
                        // For "ab" the patterns are "[Aa][Bb]*" (name prefix) and "*[ ][Aa][Bb]*"
                        // (a later word's start).
                        filterWhere = new String[]{strFilter.toString() + "*", "*[ ]" + strFilter.toString() + "*"};
                    }
                    mQueryHandler.startQuery(42, mLastRequestId,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, selection, filterWhere,
                            getSortOrder(mAdapterMode));
                    break;
                }

                case 50: {
                    mQueryHandler.cancelOperation(43);
                    mCallsAdapter.setLoading(true);
                    String[] filterWhere = null;
                    // A non-empty filter replaces this selection entirely, so the logtype=100
                    // restriction applies only when unfiltered.
                    String selection = mPrefs.isSmsInCallLog() && mPrefs.hasWorkaroundForSmsInCallLog() ? "logtype=100" : "";
                    if (!TextUtils.isEmpty(filter)) {
                        // Names are matched case-sensitively here. The number has dashes removed
                        // before matching, so "1234" matches a stored "12-34".
                        filterWhere = new String[]{filter + "*", "*[ ]" + filter + "*", "*" + filter + "*"};
                        selection = "(" + Calls.CACHED_NAME + " GLOB ? OR " + Calls.CACHED_NAME + " GLOB ?)"
                                + " OR (REPLACE(" + Calls.NUMBER + ", '-', '') GLOB ?)";
                    }

                    mQueryHandler.startQuery(43, mLastRequestId,
                            Calls.CONTENT_URI, CALL_LOG_PROJECTION, selection, filterWhere, getSortOrder(mAdapterMode));
                    break;
                }

                case 60: {
                    // Runs only with inclusive search on. It matches data1 anywhere in
                    // organization, note, nickname and email rows of visible contacts.
                    if (mPrefs.isInclusiveSearch()) {
                        mQueryHandler.cancelOperation(45);
                        mQueryAdapter.setLoading(true);
                        String[] filterWhere = new String[]{"*" + filter + "*", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
                        mQueryHandler.startQuery(45, mLastRequestId,
                                getUriToQuery(60), DATA_SUMMARY_PROJECTION,
                                "data1 GLOB ? AND mimetype in (?, ?, ?, ?) AND in_visible_group = 1", filterWhere,
                                getSortOrder(60));
                    }
                    break;
                }

                case 80: {
                    // Without the preference nothing is queried and the adapter's loading state is
                    // unchanged.
                    if (mPrefs.isYandexSearch()) {

                        mQueryHandler.cancelOperation(48);
                        mYandexAdapter.setLoading(true);
                        String selection = null;
                        String[] filterWhere = null;
                        if (!TextUtils.isEmpty(filter)) {
                            selection = "(word GLOB ? OR word GLOB ?)";
                            // Matches a keyword prefix or the start of any word after a space.
                            filterWhere = new String[]{filter + "*", "*[ ]" + filter + "*"};
                        }
                        mQueryHandler.startQuery(48, mLastRequestId,
                                getUriToQuery(80), YA_KEYWORDS_PROJECTION, selection, filterWhere,
                                getSortOrder(mAdapterMode));

                    }
                    break;
                }

                default:
                    break;
            }
        }

        public ContactItemListAdapter(Context context, int listItem,
                                      Cursor c, boolean autoRequery) {
            super(context, listItem, c);
            mRequests = new LinkedList<ContactInfoRequest>();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            final ContactListItemCache cache = new ContactListItemCache();
            cache.nameView = (TextView) view.findViewById(R.id.name);
            // A font size of 0 or less keeps the size from the layout.
            if (mPrefs.getFontSize() > 0) {
                cache.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mPrefs.getFontSize());
            }
            cache.callTypeIconView = (TextView) view.findViewById(R.id.call_type_icon_view);
            cache.callDate = (TextView) view.findViewById(R.id.call_date);
            cache.labelView = (TextView) view.findViewById(R.id.label);
            cache.dataView = (TextView) view.findViewById(R.id.data);
            cache.infoView = (TextView) view.findViewById(R.id.info);
            cache.accountsView = (LinearLayout) view.findViewById(R.id.accounts);
            cache.callCount = (TextView) view.findViewById(R.id.call_cnt);
            cache.presenceView = (ImageView) view.findViewById(R.id.presence_new);
            cache.photoView = (ImageView) view.findViewById(R.id.photo);
            cache.callIconView = view.findViewById(R.id.call_view);
            // Call icon taps are handled by the activity, which implements both listeners.
            cache.callIconView.setOnClickListener(DialerActivity.this);
            cache.callIconView.setOnLongClickListener(DialerActivity.this);
            cache.callButton = (ImageView) view.findViewById(R.id.call_button);
            // getView reuses a convertView only when it carries this tag. Separator views are
            // never tagged, so they are never passed to bindView.
            view.setTag(cache);

            if (mPrefs.isDisplayPhotos()) {
                cache.photoView.setVisibility(View.VISIBLE);
                cache.presenceView.setVisibility(View.VISIBLE);
            } else {
                cache.photoView.setVisibility(View.GONE);
                cache.presenceView.setVisibility(View.GONE);
            }

            cache.nameView.setTextColor(mThemeConfig.currentTheme.fontColor1);
            cache.dataView.setTextColor(mThemeConfig.currentTheme.fontColor2);
            cache.callDate.setTextColor(mThemeConfig.currentTheme.fontColor2);
            cache.labelView.setTextColor(mThemeConfig.currentTheme.fontColor2);
            cache.infoView.setTextColor(mThemeConfig.currentTheme.fontColor1);
            cache.callCount.setTextColor(mThemeConfig.currentTheme.fontColor1);

            if (mPrefs.isMultilineNames()) {
                cache.nameView.setSingleLine(false);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-zero separatorId is a string resource shown as header text. Separators are
            // inflated fresh every time.
            final int separatorId = getSeparatorId(position);
            final View v;
            if (separatorId != 0) {
                if (mAdapterMode == 80) {
                    v = (RelativeLayout) mLayoutInflater.inflate(R.layout.list_separator_dark_ya, parent, false);
                    final TextView tvView = (TextView) v.findViewById(R.id.yaSearchTxt);
                    tvView.setText(separatorId);
                } else {
                    v = (TextView) mLayoutInflater.inflate(mThemeConfig.currentTheme.listSeparatorResID, parent, false);
                    ((TextView) v).setText(separatorId);
                }
            } else {
                // Get the next view and make sure the cursor is on the
                // correct position.
                final Cursor cursor = getCursor();
                final int realPosition = getRealPosition(position);
                if (!cursor.moveToPosition(realPosition)) {
                    // A failed move is only logged. bindView still runs with the cursor wherever
                    // it is.
                    Debug.log("couldn't move cursor to position " + position);
                }
                v = convertView == null || convertView.getTag() == null ? newView(mContext, cursor, parent) : convertView;
                bindView(v, mContext, cursor);
            }
            return v;
        }


    }

    /**
     * Queued lookup for a number. equals and hashCode cover both fields so enqueueRequest can drop
     * duplicates.
     */
    private static final class ContactInfoRequest {
        public final String number;
        public final ContactInfo callLogInfo;

        public ContactInfoRequest(String number, ContactInfo callLogInfo) {
            this.number = number;
            this.callLogInfo = callLogInfo;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null) {
                return false;
            }
            if (!(object instanceof ContactInfoRequest)) {
                return false;
            }
            ContactInfoRequest other = (ContactInfoRequest) object;
            if (!TextUtils.equals(number, other.number)) {
                return false;
            }
            if (!Utils.equal(callLogInfo, other.callLogInfo)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // With a null callLogInfo this gives 961 plus the number's hash. Equal requests always
            // produce equal hashes.
            return (((callLogInfo == null ? 0 : callLogInfo.hashCode()) + 31) * 31) + (number != null ? number.hashCode() : 0);
        }
    }

    /**
     * View holder stored as the row tag so newView's lookups are not repeated on each bind.
     */
    private static final class ContactListItemCache {
        public LinearLayout accountsView;
        public ImageView callButton;
        public TextView callCount;
        public TextView callDate;
        public View callIconView;
        public TextView callTypeIconView;
        public TextView dataView;
        public TextView infoView;
        public TextView labelView;
        public TextView nameView;
        public ImageView photoView;
        public ImageView presenceView;
    }

}
