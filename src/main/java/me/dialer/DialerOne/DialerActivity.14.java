package me.dialer.DialerOne;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;
import me.dialer.DialerOne.mergecur.IDoAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.Utils;
import me.dialer.DialerOne.utils.VersionHelper;
import me.dialer.DialerOne.vc.FixedListView;

public class DialerActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener, View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

    public static String oldLanguage;

    private Resources res;
    private SharedPreferences sp;
    private Prefs mPrefs;

    private boolean mNoDataFound = false;
    private TextView textEmpty;
    private LinearLayout layoutEmpty;
    private Button btnToggleKeypad;

    private final LocalizationHandler mHandler = new LocalizationHandler(this);

    /**
     * A weak reference lets the activity be collected while a message is still queued. Messages
     * that arrive after that are ignored.
     */
    private static class LocalizationHandler extends Handler {
        private final WeakReference<DialerActivity> mActivity;

        public LocalizationHandler(DialerActivity activity) {
            mActivity = new WeakReference<DialerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DialerActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        // The preference value is kept in oldLanguage even when it is "System".
                        // "System" leaves the device locale and resources untouched.
                        oldLanguage = activity.sp.getString("application_lang_pref", "System");
                        if (!"System".equals(oldLanguage)) {
                            final Locale locale = new Locale(oldLanguage);
                            Locale.setDefault(locale);

                            final Configuration configRes = new Configuration(
                                    activity.res.getConfiguration());
                            configRes.locale = locale;

                            activity.res.updateConfiguration(configRes, activity.res
                                    .getDisplayMetrics());
                            // Resources are rebuilt with the new configuration, so later lookups
                            // through res use the chosen language.
                            activity.res = new Resources(activity.res.getAssets(), activity.res
                                    .getDisplayMetrics(), configRes);
                            activity.setCustomTitle(activity.getMode());
                            // The action bar menu exists only from API level 11.
                            if (Constants.SDK_VERSION >= 11) {
                                VersionHelper.refreshActionBarMenu(activity);
                            }

                            activity.initMenuDrawerItems();
                            // The shared placeholder name is reloaded so it matches the new
                            // language.
                            activity.getApp().UNKNOWN_NAME = activity.res.getString(R.string.unknown);

                            activity.btnToggleKeypad.setText(R.string.keypad_msg);
                        }
                        break;
                }
            }
        }
    }

    private String mGroupData = null;
    private long mGroupId;
    private String mCompanyData = null;

    private FixedListView mList;

    private ContactItemListAdapter mPhonesAdapter;
    private boolean mNoDataPhonesFound = false;
    private ContactItemListAdapter mCallsAdapter;
    private boolean mNoDataCallsFound = false;
    private ContactItemListAdapter mContactsAdapter;
    private ContactItemListAdapter mFavsAdapter;
    private ContactItemListAdapter mQueryAdapter;
    private boolean mNoDataQueryFound = false;
    private ContactItemListAdapter mYandexAdapter;
    private Button btnYaSearch;
    private boolean mNoDataYandexFound = false;
    private ContactItemListAdapter mFreqAdapter;
    private ContactItemListAdapter mPhoneticAdapter;
    private boolean mNoPhoneticNameFound = false;

    private boolean mScrollToTop;

    private int mLastRequestId;

    private static final class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<DialerActivity> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<DialerActivity>((DialerActivity)context);
        }

        /**
         * Uses a worker handler that logs database errors instead of crashing.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            return new CatchingWorkerHandler(looper);
        }
        private final class CatchingWorkerHandler extends WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                } catch (SQLiteDiskIOException ex) {
                    Debug.err("SQLiteDiskIOException on background worker thread", ex);
                } catch (SQLiteFullException ex) {
                    Debug.err("SQLiteFullException on background worker thread", ex);
                } catch (SQLiteDatabaseCorruptException ex) {
                    Debug.err("SQLiteDatabaseCorruptException on background worker thread", ex);
                } catch (SQLiteException ex) {
                    Debug.err("SQLiteException on background worker thread", ex);
                } catch (SecurityException ex) {
                    Debug.err("SecurityException on background worker thread", ex);
                } catch (IllegalArgumentException ex) {
                    Debug.err("IllegalArgumentException on background worker thread", ex);
                } catch (IllegalStateException ex) {
                    Debug.err("IllegalStateException on background worker thread", ex);
                } catch (Exception ex) {
                    Debug.err("Exception on background worker thread", ex);
                }
            }
        }

        @Override
        protected synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Debug.log("onQueryComplete start. token=" + token + "; cookie=" + cookie);

            final DialerActivity activity = mActivity.get();
            // No adapter takes the cursor here, so it is closed to avoid leaking it.
            if ((activity == null) || activity.isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                Debug.log("onQueryComplete   end with token " + token);
                return;
            }

            final int cookieId = (Integer)cookie;
            // Only the newest request is applied. Older replies that arrive late are dropped and
            // their cursors closed, so stale results never replace newer ones.
            if (cookieId != activity.mLastRequestId) {
                Debug.log("IGNORE! cookie=" + cookieId + "; mLastRequestId=" + activity.mLastRequestId);
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            // A null cursor leaves every adapter, flag and view unchanged.
            if (cursor != null) {
                // The count is read before any cursor substitution. With grouped call logs,
                // mNoDataCallsFound reflects the ungrouped rows.
                final int count = cursor.getCount();

                int mode = 0;
                // Each token picks an adapter and a title mode. For example, token 50 fills
                // mPhonesAdapter and sets mode 40. Unknown tokens, 42 included, go to the contacts
                // adapter.
                switch (token) {
                    case 50:
                        Debug.log("PhonesMode");
                        activity.mNoDataPhonesFound = count > 0 ? false : true;
                        mode = 40;
                        activity.mPhonesAdapter.setLoading(false);
                        activity.mPhonesAdapter.changeCursor(cursor);
                        break;
                    case 43:
                        Debug.log("CallLogMode");
                        if (activity.mPrefs.isGroupCallLog()) {
                            // The grouped cursor replaces the original one, and the adapter takes
                            // ownership of it.
                            cursor = activity.getDistinctCallLogCursor(cursor);
                        }
                        activity.mNoDataCallsFound = count > 0 ? false : true;
                        mode = 50;
                        activity.mCallsAdapter.setLoading(false);
                        activity.mCallsAdapter.changeCursor(cursor);
                        break;
                    case 44:
                        Debug.log("FavsMode");
                        mode = 35;
                        activity.mFavsAdapter.setLoading(false);
                        activity.mFavsAdapter.changeCursor(cursor);
                        break;
                    case 47:
                        Debug.log("FreqMode");
                        mode = 30;
                        activity.mFreqAdapter.setLoading(false);
                        activity.mFreqAdapter.changeCursor(cursor);
                        break;
                    case 49:
                        Debug.log("PhoneticMode");
                        activity.mNoPhoneticNameFound = count > 0 ? false : true;
                        mode = 100;
                        activity.mPhoneticAdapter.setLoading(false);
                        activity.mPhoneticAdapter.changeCursor(cursor);
                        break;
                    case 45:
                        Debug.log("QueryMode");
                        activity.mNoDataQueryFound = count > 0 ? false : true;
                        mode = 10;
                        activity.mQueryAdapter.setLoading(false);
                        activity.mQueryAdapter.changeCursor(cursor);
                        break;
                    case 48:
                        Debug.log("YandexMode");
                        activity.mNoDataYandexFound = count > 0 ? false : true;
                        mode = 80;
                        activity.mYandexAdapter.setLoading(false);
                        activity.mYandexAdapter.changeCursor(cursor);
                        break;
                    default:
                        Debug.log("ContactsMode");
                        activity.mNoDataFound = count > 0 ? false : true;
                        mode = 10;
                        activity.mContactsAdapter.setLoading(false);
                        activity.mContactsAdapter.changeCursor(cursor);
                        break;
                }
                if (activity.mScrollToTop) {
                    // The selection reset is posted, so it runs after the current message has
                    // returned. The flag is cleared at once so that only one reset is queued.
                    activity.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.mList.setSelectionFromTop(0, 0);
                        }
                    });
                    activity.mScrollToTop = false;
                }
                activity.setCustomTitle(mode);

                // Token 42 loads the plain contact list. The group and company filters are cleared
                // only after its result has arrived.
                if (token == 42) {
                    activity.mGroupData = null;
                    activity.mGroupId = 0;
                    activity.mCompanyData = null;
                }

                Debug.log("cursor.getCount()=" + count + "; mode=" + mode);
                // When the current mode has no rows, empty digits show the plain empty text.
                // Otherwise, the keypad empty layout is shown. The Yandex button appears only when
                // that preference is on and the search filter is not empty.
                if (activity.isNoDataFound()) {
                    if (activity.isDigitsEmpty()) {
                        activity.textEmpty.setVisibility(View.VISIBLE);
                        activity.mList.setVisibility(View.GONE);
                        activity.layoutEmpty.setVisibility(View.GONE);
                        activity.btnYaSearch.setVisibility((!activity.mPrefs.isYandexSearch() || activity.isSearchFilterEmpty()) ? View.GONE : View.VISIBLE);
                    } else {
                        activity.layoutEmpty.setVisibility(View.VISIBLE);
                        activity.textEmpty.setVisibility(View.GONE);
                        activity.mList.setVisibility(View.GONE);
                        activity.btnYaSearch.setVisibility(View.GONE);
                    }
                } else {
                    activity.mList.setVisibility(View.VISIBLE);
                    activity.layoutEmpty.setVisibility(View.GONE);
                    activity.textEmpty.setVisibility(View.GONE);
                    activity.btnYaSearch.setVisibility(View.GONE);
                }
            }
            Debug.log("onQueryComplete   end with token " + token);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            final DialerActivity activity = mActivity.get();
            if (activity != null) {
                // The missed-call notification is cancelled only if the update changed at least
                // one row. The second method is a fallback for when the reflective cancel reports
                // failure.
                if (result > 0) {
                    boolean b = activity.cancelMissedCallsNotificationByReflection();
                    if (!b) {
                        activity.cancelMissedCallNotification();
                    }
                }
            }
        }
    }

    /**
     * Two requests are equal when both the number and the call-log info are equal. Either field
     * may be null.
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
            } else if (object == null) {
                return false;
            } else if (!(object instanceof ContactInfoRequest)) {
                return false;
            }
            final ContactInfoRequest other = (ContactInfoRequest)object;
            return TextUtils.equals(number, other.number)
                    && Utils.equal(callLogInfo, other.callLogInfo);
        }

        @Override
        public int hashCode() {
            // This combines the same two fields that equals compares, so equal requests hash
            // equally.
            final int prime = 31;
            int result = 1;
            result = prime * result + (callLogInfo == null ? 0 : callLogInfo.hashCode());
            result = prime * result + (number != null ? number.hashCode() : 0);
            return result;
        }
    }

    /**
     * The two-argument constructor leaves contactUri null.
     */
    private static final class PhotoInfo {
        public int position;
        public long photoId;
        public Uri contactUri;

        public PhotoInfo(int position, long photoId) {
            this.position = position;
            this.photoId = photoId;
        }

        public PhotoInfo(int position, long photoId, Uri contactUri) {
            this.position = position;
            this.photoId = photoId;
            this.contactUri = contactUri;
        }
    }

    private static final class CallsCountInfo {
        public static final int CALC_MISSED = -4;
        public static final int DONT_CALC_MISSED = -3;

        public int status;
        public int countOutgoing;
        public int countIncoming;
        public int countMissed;
        public final String number;

        public CallsCountInfo(int countIncoming, int countOutgoing, int countMissed, String number) {
            this.countIncoming = countIncoming;
            this.countOutgoing = countOutgoing;
            this.countMissed = countMissed;
            this.number = number;
        }

        /**
         * This is the total over all three call kinds. For example, 2 incoming, 3 outgoing and 1
         * missed give 6.
         */
        public int getCallsCount() {
            return countOutgoing + countIncoming + countMissed;
        }
    }

    private static final class ContactInfo {
        /**
         * This is one shared instance. Changing its fields affects every holder of EMPTY.
         */
        public static final ContactInfo EMPTY = new ContactInfo();

        public String number;
        public String formattedNumber;
        public String name;
        public int type;
        public String label;
        public String lookupKey;
        public long personId;
        public int presence;
        public boolean hasPresence;
        public String company;
        public String job;
        public long photoId;

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object == null) {
                return false;
            } else if (getClass() != object.getClass()) {
                return false;
            }

            final ContactInfo other = (ContactInfo)object;
            if (!TextUtils.equals(name, other.name)) {
                return false;
            } else if (type != other.type) {
                return false;
            } else if (!TextUtils.equals(label, other.label)) {
                return false;
            } else if (!TextUtils.equals(number, other.number)) {
                return false;
            } else if (!TextUtils.equals(lookupKey, other.lookupKey)) {
                return false;
            } else if (photoId != other.photoId) {
                return false;
            }
            return true;
        }
    }

    private final class ContactItemListAdapter extends ResourceCursorAdapter implements IDoAdapter,
            ViewTreeObserver.OnPreDrawListener {
        private final LinkedList<ContactInfoRequest> mRequests;
        /**
         * Each separator position is INVALID_POSITION when that separator is absent.
         */
        private int mFrequentSeparatorPos = ListView.INVALID_POSITION;
        private int mYaSeparatorPos = ListView.INVALID_POSITION;
        private int mCallsSeparatorPos = ListView.INVALID_POSITION;
        private int mContactsSeparatorPos = ListView.INVALID_POSITION;
        private int mPhonesSeparatorPos = ListView.INVALID_POSITION;

        @Override
        public boolean isEnabled(int position) {
            return position != mFrequentSeparatorPos && position != mYaSeparatorPos
                    && position != mCallsSeparatorPos && position != mContactsSeparatorPos
                    && position != mPhonesSeparatorPos;
        }

        @Override
        public int getCount() {
            // At most one extra row is added, however many separator positions are set.
            int count = super.getCount();
            if (mFrequentSeparatorPos != ListView.INVALID_POSITION
                    || mYaSeparatorPos != ListView.INVALID_POSITION
                    || mCallsSeparatorPos != ListView.INVALID_POSITION
                    || mContactsSeparatorPos != ListView.INVALID_POSITION
                    || mPhonesSeparatorPos != ListView.INVALID_POSITION) {
                count++;
            }
            return count;
        }

        /**
         * This maps a list position to a cursor row. Only positions after mFrequentSeparatorPos
         * are shifted. For example, with that separator at 3, list position 5 reads cursor row 4.
         */
        private int getRealPosition(int pos) {
            if ((mFrequentSeparatorPos == ListView.INVALID_POSITION)
                    && (mYaSeparatorPos == ListView.INVALID_POSITION)
                    && (mCallsSeparatorPos == ListView.INVALID_POSITION)
                    && (mContactsSeparatorPos == ListView.INVALID_POSITION)
                    && (mPhonesSeparatorPos == ListView.INVALID_POSITION)) {
                return pos;
            } else if (pos > mFrequentSeparatorPos) {
                return pos - 1;
            }
            return pos;
        }

        @Override
        public Object getItem(int pos) {
            return super.getItem(getRealPosition(pos));
        }

        @Override
        public long getItemId(int pos) {
            return super.getItemId(getRealPosition(pos));
        }

        private class QueryThread extends Thread {
            /**
             * The flag is volatile, so stopProcessing called from another thread is seen by the
             * loop.
             */
            private volatile boolean mDone = false;

            public QueryThread() {
                super("DialerOne.QueryThread");
            }

            public void stopProcessing() {
                mDone = true;
            }

            @Override
            public void run() {
                boolean needNotify = false;
                // Only mDone ends the loop. An interrupt just wakes a wait early.
                while (!mDone) {
                    ContactInfoRequest request = null;
                    // Requests are taken one at a time under the queue lock. The lookup itself
                    // runs outside the lock, so producers are not blocked.
                    synchronized (mRequests) {
                        if (!mRequests.isEmpty()) {
                            request = mRequests.removeFirst();
                        }
                    }
                    if (request != null) {
                        if (queryContactInfo(request.number, request.callLogInfo)) {
                            needNotify = true;
                        }
                    } else {
                        // The UI is notified once, after the queue drains, rather than once per
                        // changed request.
                        if (needNotify) {
                            needNotify = false;
                            mHandlerCaller.sendEmptyMessage(1);
                        }
                        try {
                            synchronized (mRequests) {
                                // The timed wait rechecks mDone at least once a second, even if no
                                // producer calls notify.
                                mRequests.wait(1000);
                            }
                        } catch (InterruptedException ie) {
                            // ignore this but still try to break out of while
                            // loop
                        }
                    }
                }
            }
        }
    }

    private static final class ContactListItemCache {
        public LinearLayout accountsView;
        public View callIconView;
        public TextView callTypeIconView;
        public ImageView callButton;
        public ImageView photoView;
        public TextView nameView;
        public TextView labelView;
        public TextView dataView;
        public TextView callDate;
        public TextView infoView;
        public TextView callCount;
        public ImageView presenceView;
    }
}
