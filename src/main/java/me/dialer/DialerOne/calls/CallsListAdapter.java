/*
 * Binds call-log cursor rows to list item views and fills in caller details in the background.
 * getItem turns a cursor row into a CallsListItem. getView shows that row at once from the name,
 * type and label already cached in the call log, then checks an expiring per-number cache and
 * queues a lookup when the number is new, expired or disagrees with the call log. A low-priority
 * QueryThread drains the shared request queue, stores results in the cache, writes changed fields
 * back to the call log and posts one REDRAW when the queue is empty. The thread starts either for
 * a first-seen number or shortly after the first pre-draw following getView.
 */
package me.dialer.DialerOne.calls;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.ExpirableCache;
import me.dialer.DialerOne.utils.PhoneNumberUtils;
import me.dialer.DialerOne.utils.Utils;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;

public class CallsListAdapter extends BaseAdapter implements ViewTreeObserver.OnPreDrawListener {
    /**
     * START_THREAD and REDRAW are the only message codes mHandlerCaller acts on; START_THREAD is
     * posted with the delay below from onPreDraw.
     */
    private static final int START_THREAD = 2;
    /**
     * Gap between the first pre-draw and the thread start, so the first frame of the list is drawn
     * before lookups compete with it.
     */
    private static final int START_PROCESSING_REQUESTS_DELAY_MILLIS = 1000;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private Cursor mCursor;
    /**
     * Non-null only while a pre-draw listener is registered, so getView registers at most once
     * until onPreDraw or invalidateCache clears it.
     */
    private ViewTreeObserver mViewTreeObserver = null;
    private final ContactPhotoLoader mContactPhotoLoader;
    private final ContactInfoHelper mContactInfoHelper;
    /**
     * Shown as the caller name when a row has no name and its number cannot be called.
     */
    private String UNKNOWN_NAME;
    private Drawable mDrawableIncoming;
    private Drawable mDrawableOutgoing;
    private Drawable mDrawableMissed;
    /**
     * Null when no worker is running; created and cleared under the adapter's monitor in
     * startRequestProcessing and stopRequestProcessing, and checked in onPreDraw.
     */
    private QueryThread mCallerIdThread;
    /**
     * Filled by getView and drained by QueryThread; every access synchronizes on the list itself,
     * which is also the monitor the worker waits on.
     */
    private final LinkedList<ContactInfoRequest> mRequests;
    private static final int REDRAW = 1;
    private static final int CONTACT_INFO_CACHE_SIZE = 100;
    /**
     * Maps a number to its ContactInfo, up to 100 entries; ContactInfo.EMPTY stored here is a
     * placeholder meaning a lookup was queued but has not answered yet.
     */
    private ExpirableCache<String, ContactInfo> mContactInfoCache;

    /**
     * Built with no looper argument, so it runs on the thread that creates the adapter; the
     * worker's REDRAW therefore calls notifyDataSetChanged there, not on QueryThread.
     */
    private Handler mHandlerCaller = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REDRAW:
                    Debug.log("REDRAW");
                    notifyDataSetChanged();
                    break;
                case START_THREAD:
                    Debug.log("START_THREAD");
                    startRequestProcessing();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The unknown label and the three call-type icons are loaded once and shared by every row.
     */
    public CallsListAdapter(Context context, ContactPhotoLoader contactPhotoLoader, ContactInfoHelper contactInfoHelper) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mContactPhotoLoader = contactPhotoLoader;
        mContactInfoHelper = contactInfoHelper;
        UNKNOWN_NAME = context.getResources().getString(R.string.unknown);
        mDrawableIncoming = context.getResources().getDrawable(
                R.drawable.ic_call_log_list_incoming_call);
        mDrawableOutgoing = context.getResources().getDrawable(
                R.drawable.ic_call_log_list_outgoing_call);
        mDrawableMissed = context.getResources().getDrawable(
                R.drawable.ic_call_log_list_missed_call);
        mRequests = new LinkedList<ContactInfoRequest>();
        mContactInfoCache = ExpirableCache.create(CONTACT_INFO_CACHE_SIZE);
    }

    /**
     * Always returns true so the pending frame is still drawn; the worker is scheduled only if
     * none is running.
     */
    @Override
    public boolean onPreDraw() {
        /*
         * Only respond to the first draw event. The first draw event means the
		 * view is ready to process a new request.
		 */
        unregisterPreDrawListener();

        // Kick off processing to start in a moment. This gives time for
        // the screen contents to be drawn.
        if (mCallerIdThread == null) {
            mHandlerCaller.sendEmptyMessageDelayed(START_THREAD,
                    START_PROCESSING_REQUESTS_DELAY_MILLIS);
        }
        return true;
    }

    /**
     * Unregisters the pre-draw listener.
     */
    private void unregisterPreDrawListener() {
        // A dead observer throws when a listener is removed from it, hence the isAlive check; the
        // field is cleared either way so the next getView registers on a live observer.
        if (mViewTreeObserver != null) {
            if (mViewTreeObserver.isAlive()) {
                mViewTreeObserver.removeOnPreDrawListener(this);
            }
            mViewTreeObserver = null;
        }
    }

    /**
     * The previous cursor is not closed here; closing it stays with the caller.
     */
    public void setCursor(Cursor cs) {
        this.mCursor = cs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // No cursor yields an empty list.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the cursor changes.
        return position;
    }

    @Override
    public CallsListItem getItem(int position) {
        // Stays null when there is no cursor, it is closed, or the position is outside its rows.
        CallsListItem result = null;
        if (mCursor != null && !mCursor.isClosed()) {
            if (mCursor.moveToPosition(position)) {

                // read the result:

                final String number = mCursor
                        .getString(CallsListLoader.CALLER_NUMBER_COLUMN_INDEX);
                final long date = mCursor
                        .getLong(CallsListLoader.CALLER_DATE_COLUMN_INDEX);
                final long duration = mCursor
                        .getLong(CallsListLoader.CALLER_DURATION_COLUMN_INDEX);
                final int type = mCursor
                        .getInt(CallsListLoader.CALLER_CALL_TYPE_COLUMN_INDEX);

                final String cached_name = mCursor
                        .getString(CallsListLoader.CALLER_NAME_COLUMN_INDEX);
                // 0 is kept when the cached number type cannot be read as an int.
                int cached_number_type = 0;
                try {
                    cached_number_type = mCursor
                            .getInt(CallsListLoader.CALLER_NUMBERTYPE_COLUMN_INDEX);
                } catch (NumberFormatException e) {
                    // keep the default number type
                }
                final String cached_number_label = mCursor
                        .getString(CallsListLoader.CALLER_NUMBERLABEL_COLUMN_INDEX);

                // Duration is passed last, unlike its place in the loader's column order.
                result = new CallsListItem(number, date, type, cached_name,
                        cached_number_type, cached_number_label, duration);
            }
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final CallsListItem entry = getItem(position);

        CallsListItemViewCache viewCache = null;
        View result = null;
        // Recycled rows carry their CallsListItemViewCache in the tag; only freshly inflated rows
        // pay for the findViewById calls.
        if (convertView != null) {
            result = convertView;
            // get the view cache:
            viewCache = (CallsListItemViewCache) result.getTag();
        } else {
            result = mLayoutInflater.inflate(R.layout.contacts_list_item, parent, false);

            viewCache = new CallsListItemViewCache(result);
            result.setTag(viewCache);
        }

        final String number = entry.getNumber();
        // What the call log already cached for this row; it is shown first and travels with any
        // request so the worker can diff against it.
        final ContactInfo callLogInfo = getContactInfoFromCallLog(entry);
        ContactInfo info = null;
        final ExpirableCache.CachedValue<ContactInfo> cachedInfo = mContactInfoCache
                .getCachedValue(number);
        info = (cachedInfo == null) ? null : cachedInfo.getValue();
        // Cases are checked in order. A number that cannot be called is never looked up; a number
        // with no cache entry takes the immediate path once, after which it finds the placeholder
        // instead of null.
        if (!Utils.canPlaceCallsTo(number)) {
            // This number can never be looked up, so just display the number
            // field
            info = ContactInfo.EMPTY;
        } else if (cachedInfo == null) {
            // Stored before the lookup so later binds of the same number skip this branch while
            // the request is pending.
            mContactInfoCache.put(number, ContactInfo.EMPTY);
            // Use the cached contact info from the call log.
            info = callLogInfo;
            // Look up the contact info right away.
            enqueueRequest(number, callLogInfo, true);
        } else if (cachedInfo.isExpired()) {
            // The contact info is expired, request updated contact info.
            enqueueRequest(number, callLogInfo, false);
        } else if (!callLogInfoMatches(callLogInfo, info)) {
            // The call log information does not match the one we have,
            // look it up again.
            enqueueRequest(number, callLogInfo, false);
        }

        // Identity test: EMPTY means either an uncallable number or a pending placeholder, and
        // both show the call-log data.
        if (info == ContactInfo.EMPTY) {
            // Use the cached contact info from the call log.
            info = callLogInfo;
        }

        boolean isNumber = true;
        String actualCallerName = "";
        // Without a name the number becomes the main line; the second number line is made
        // INVISIBLE, which keeps its space in the layout.
        if (TextUtils.isEmpty(info.name)) {
            /*
			 * A number that can be called is shown formatted; otherwise
			 * UNKNOWN_NAME is shown.
			 */
            isNumber = true;
            if (Utils.canPlaceCallsTo(info.number)) {
                // Equals the raw number when info came from the call log, and the formatted number
                // once a lookup has answered.
                actualCallerName = info.formattedNumber;
            } else {
                actualCallerName = UNKNOWN_NAME;
            }
            viewCache.number.setVisibility(View.INVISIBLE);
        } else {
            isNumber = false;
            actualCallerName = info.name;
            viewCache.number.setVisibility(View.VISIBLE);
            viewCache.number.setText(info.formattedNumber, TextView.BufferType.SPANNABLE);
        }

        viewCache.name.setText(actualCallerName, TextView.BufferType.SPANNABLE);

        // Date text reads "<date>, <duration>", both formatted by ContactsUtils.
        String dur = ContactsUtils.durationToMMSS(entry.getDuration());
        String date = ContactsUtils.dtStr(entry.getDate());
        viewCache.date.setText(date + ", " + dur);

        // Unnamed rows show a description PhoneNumberUtils derives from the number and the default
        // locale's country; named rows use the call log's cached type and label, not the lookup
        // result's.
        if (isNumber) {
            String numberTypeLabel = PhoneNumberUtils.getDescriptionForNumber(number, Locale
                    .getDefault().getCountry());
            viewCache.numberType.setText(numberTypeLabel);
        } else {

            final int type = entry.getNumberType();
            final String label = entry.getNumberLabel();

            final CharSequence numberTypeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    mContext.getResources(), type, label);
            viewCache.numberType.setText(numberTypeLabel);
        }

        switch (entry.getType()) {
            case CallLog.Calls.INCOMING_TYPE:
                viewCache.callTypeIcon.setCompoundDrawablesWithIntrinsicBounds(mDrawableIncoming,
                        null, null, null);
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                viewCache.callTypeIcon.setCompoundDrawablesWithIntrinsicBounds(mDrawableOutgoing,
                        null, null, null);
                break;
            case CallLog.Calls.MISSED_TYPE:
                viewCache.callTypeIcon.setCompoundDrawablesWithIntrinsicBounds(mDrawableMissed,
                        null, null, null);
                break;
        }

        // load the photo:
        mContactPhotoLoader.loadPhoto(viewCache.photoView, info.photoId);

        final ImageView photo = viewCache.photoView;
        // The contact is resolved again at click time through ContactsUtils, on the thread
        // handling the click; the result map's "_id" and "lookup" entries form the lookup URI.
        View.OnClickListener btnOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(number)) {
                    HashMap<String, String> map = ContactsUtils.getPersonByPhoneNumber(
                            mContext.getContentResolver(), number);
                    if (map.size() > 0) {
                        long contact_id = Long.parseLong(map.get("_id"));
                        String lookup = map.get("lookup");
                        Uri uri = ContactsContract.Contacts.getLookupUri(contact_id, lookup);
                        try {
                            // QuickContact is anchored on the photo view; any exception falls back
                            // to a plain ACTION_VIEW of the same URI.
                            ContactsContract.QuickContact.showQuickContact(mContext, photo, uri,
                                    ContactsContract.QuickContact.MODE_MEDIUM, null);
                        } catch (Exception e) {
                            // QuickContact no available:
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mContext.startActivity(intent);
                        }

                    } else {
                        // No contact has this number, so the user is offered to add one.
                        ContactsUtils.createAddContact(mContext, number);
                    }
                }
            }
        };

        // update button action:
        photo.setOnClickListener(btnOnClick);
        // Register a pre-draw listener once to start request processing
        if (mViewTreeObserver == null) {
            // Registered once per pending observer; onPreDraw removes it after the first frame.
            mViewTreeObserver = result.getViewTreeObserver();
            mViewTreeObserver.addOnPreDrawListener(this);

        }
        return result;
    }

    /**
     * A request equal in number and call-log info to one still queued is dropped; notifyAll wakes
     * the worker from its timed wait. Only first-seen numbers pass immediate, which starts the
     * worker now instead of after the pre-draw delay.
     */
    private void enqueueRequest(String number, ContactInfo callLogInfo, boolean immediate) {
        final ContactInfoRequest request = new ContactInfoRequest(number, callLogInfo);
        synchronized (mRequests) {
            if (!mRequests.contains(request)) {
                mRequests.add(request);
                mRequests.notifyAll();
            }
        }
        if (immediate)
            startRequestProcessing();
    }

    /**
     * Queries the contact information for the given number. If the
     * corresponding contact information has been found, it will call
     * {@link #updateCallLog}, which updates the call log entries.
     * 
     * @return true if the cached contact info changed and the list needs a
     *         redraw.
     */
    private boolean queryContactInfo(String number, ContactInfo callLogInfo) {
        // Runs on QueryThread. A null lookup means the query failed, leaving cache and call log
        // untouched and returning false.
        boolean updated = false;

        // look up the contact info now:

        final ContactInfo info = mContactInfoHelper.lookupNumber(number, Locale.getDefault()
                .getCountry());
        if (info != null) {
            // Compared with whatever is cached, expired or not; the EMPTY placeholder always
            // counts as a change because that row was drawn from call-log data.
            ContactInfo oldInfo = mContactInfoCache.getPossiblyExpired(number);
            boolean isRedrawRequired = true;
            if (oldInfo == ContactInfo.EMPTY) {
                isRedrawRequired = true;
            } else {
                isRedrawRequired = !info.equals(oldInfo);
            }
            updated = isRedrawRequired;
            mContactInfoCache.put(number, info);

            // Called after every successful lookup, even when the cache did not change;
            // updateCallLog itself skips the write if no column differs.
            updateCallLog(number, info, callLogInfo);
        }
        return updated;
    }

    /**
     * Updates the call log with contact information acquired from a contact
     * information provider.
     * 
     * @param number The number whose call log entries should be updated.
     * @param updatedInfo The updated contact information.
     * @param callLogInfo The contact information currently stored in the call
     *            log, or null.
     */
    private void updateCallLog(String number, ContactInfo updatedInfo, ContactInfo callLogInfo) {

        // Example: call log has name "A", type 2, label null and the lookup gives "A", 1, "": only
        // CACHED_NUMBER_TYPE is written.
        final ContentValues values = new ContentValues();
        boolean needsUpdate = false;

        // With a baseline, only changed columns are written. The label is written when it differs
        // and is not empty on both sides, so it is set, changed or cleared; null and "" are alike.
        if (callLogInfo != null) {

            if (!TextUtils.equals(updatedInfo.name, callLogInfo.name)) {
                values.put(CallLog.Calls.CACHED_NAME, updatedInfo.name);
                needsUpdate = true;
            }
            if (updatedInfo.type != callLogInfo.type) {
                values.put(CallLog.Calls.CACHED_NUMBER_TYPE, updatedInfo.type);
                needsUpdate = true;
            }
            if (!(TextUtils.isEmpty(updatedInfo.label) && TextUtils
                    .isEmpty(callLogInfo.label))
                    && !TextUtils.equals(updatedInfo.label, callLogInfo.label)) {
                values.put(CallLog.Calls.CACHED_NUMBER_LABEL, updatedInfo.label);
                needsUpdate = true;
            }

        } else {
            // Without a baseline all three columns are written unconditionally.
            values.put(CallLog.Calls.CACHED_NAME, updatedInfo.name);
            values.put(CallLog.Calls.CACHED_NUMBER_TYPE, updatedInfo.type);
            values.put(CallLog.Calls.CACHED_NUMBER_LABEL, updatedInfo.label);

            needsUpdate = true;
        }

        if (needsUpdate) {
            try {
                // The selection matches every call-log row with exactly this number string, so all
                // of them get the same cached values; any exception is logged and dropped so the
                // worker keeps running.
                final int cnt = mContext.getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                        CallLog.Calls.NUMBER + " = ?", new String[] {
                            number
                        });
                Debug.log(">>> updateCallLog count=" + cnt + "; for number " + number);
            } catch (Exception e) {
                Debug.warn("Exception while updating call info", e);
            }
        }
    }

    /**
     * Against the EMPTY placeholder (null name and label, type 0) this is false whenever the
     * call-log row has a name, a label or a non-zero type.
     */
    private boolean callLogInfoMatches(ContactInfo callLogInfo, ContactInfo info) {
        // The call log only contains a subset of the fields in the contact
        // info, so only check those in the subset.
        return TextUtils.equals(callLogInfo.name, info.name) && callLogInfo.type == info.type
                && TextUtils.equals(callLogInfo.label, info.label);
    }

    private ContactInfo getContactInfoFromCallLog(CallsListItem entry) {
        final ContactInfo info = new ContactInfo();
        info.name = entry.getName();
        info.type = entry.getNumberType();
        info.label = entry.getNumberLabel();
        info.number = entry.getNumber();
        // No formatting is applied here; a formatted number only arrives with a lookup result.
        info.formattedNumber = info.number;
        return info;
    }

    /**
     * Entries are expired, not removed, so rows keep their old values while refreshes are queued;
     * the worker stops and any pending pre-draw listener is dropped. The next getView registers
     * again, and that first pre-draw restarts the worker after the delay with any requests still
     * left in mRequests.
     */
    public void invalidateCache() {
        if (mContactInfoCache != null) {
            mContactInfoCache.expireAll();
            stopRequestProcessing();
            unregisterPreDrawListener();
        }
    }

    /**
     * Holds the views of a call list item.
     */
    public static final class CallsListItemViewCache {
        /**
         * Filled from the ids of R.layout.contacts_list_item; callTypeIcon is a TextView whose
         * left compound drawable shows the call type.
         */
        public TextView number;
        public TextView date;
        public TextView numberType;
        public ImageView photoView;
        public TextView name;
        public TextView callTypeIcon;

        /**
         * Instantiates a new call log item view cache.
         * 
         * @param view the item view.
         */
        public CallsListItemViewCache(View view) {
            number = (TextView) view.findViewById(R.id.data);
            name = (TextView) view.findViewById(R.id.name);
            date = (TextView) view.findViewById(R.id.call_date);
            numberType = (TextView) view.findViewById(R.id.label);
            callTypeIcon = (TextView) view.findViewById(R.id.call_type_icon_view);
            photoView = (ImageView) view.findViewById(R.id.photo);
        }
    }

    /**
     * Synchronized on the adapter so enqueueRequest and the START_THREAD message never create two
     * workers; minimum priority keeps lookups behind UI work.
     */
    public synchronized void startRequestProcessing() {
        if (mCallerIdThread == null) {
            mCallerIdThread = new QueryThread();
            mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
            mCallerIdThread.start();
        }
    }

    /**
     * Setting the flag and interrupting lets a worker blocked in wait exit promptly; a lookup
     * already running finishes first. Clearing the field lets a later start create a fresh thread.
     */
    public synchronized void stopRequestProcessing() {
        if (mCallerIdThread != null) {
            mCallerIdThread.stopProcessing();
            mCallerIdThread.interrupt();
            mCallerIdThread = null;
        }
    }

    /**
     * Actually does the query to collect Caller ID info
     */
    private class QueryThread extends Thread {
        /**
         * Volatile so a stop requested from another thread is seen by the loop.
         */
        private volatile boolean mDone = false;

        public QueryThread() {
            super("CallsListAdapter.QueryThread");
        }

        public void stopProcessing() {
            mDone = true;
        }

        @Override
        public void run() {
            boolean needRedraw = false;

            // One request is taken per pass under the queue lock, and the lookup runs outside it
            // so getView never blocks on a query. Example: three queued numbers, two of which
            // change the cache, give one REDRAW after the third, then a wait of up to 1000 ms or
            // until notified.
            while (!mDone) {
                ContactInfoRequest req = null;
                synchronized (mRequests) {
                    if (!mRequests.isEmpty()) {
                        req = mRequests.removeFirst();
                    }
                }
                if (req != null) {
                    // query the contact info for the caller id
                    boolean needRedrawThis = queryContactInfo(req.number, req.callLogInfo);
                    needRedraw |= needRedrawThis;

                } else {
                    // Make sure the data set has been redrawn
                    if (needRedraw) {
                        needRedraw = false;
                        mHandlerCaller.sendEmptyMessage(REDRAW);
                    }
                    try {
                        synchronized (mRequests) {
                            mRequests.wait(1000);
                        }
                    } catch (InterruptedException ie) {
                        // Safeguard against interruptions
                    }
                }
            }
        }
    }

    /**
     * Queue element; equals lets LinkedList.contains in enqueueRequest detect duplicates, and
     * hashCode uses the same two fields.
     */
    private static final class ContactInfoRequest {
        public final String number;
        public final ContactInfo callLogInfo;

        public ContactInfoRequest(String number, ContactInfo callLogInfo) {
            super();
            this.number = number;
            this.callLogInfo = callLogInfo;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof ContactInfoRequest))
                return false;
            ContactInfoRequest other = (ContactInfoRequest) obj;
            if (!TextUtils.equals(number, other.number))
                return false;
            if (!Utils.equal(callLogInfo, other.callLogInfo))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((callLogInfo == null) ? 0 : callLogInfo.hashCode());
            result = prime * result + ((number != null) ? number.hashCode() : 0);
            return result;
        }
    }
}
