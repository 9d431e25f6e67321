package me.dialer.DialerOne;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import java.util.List;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.service.DialerService;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.loaders.ContactInfoLoader;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;
import me.dialer.DialerOne.utils.loaders.RawInfoLoader;
import me.dialer.DialerOne.vc.AutoResizeEditText;
import me.dialer.DialerOne.vc.FixedListView;

public class DialerActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
        android.view.View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

    /**
     * Where clause for the call log filter; null means all calls.
     */
    private String mCallLogLimitWhere = null;

    private boolean mJustCreated;

    private boolean mScrollToTop;

    private Button btnToggleKeypad;

    private Uri mDialUri;

    private boolean mItemClicked;

    private boolean mRefreshDataRequired;

    private boolean isAfterCallIntent;

    private QueryHandler mQueryHandler;

    private FixedListView mList;

    private final Object mToneGeneratorLock = new Object();
    private ToneGenerator mToneGenerator;

    private Prefs mPrefs;

    /**
     * The three filter buffers are saved, restored and cleared together.
     */
    private final StringBuilder curFilter = new StringBuilder();

    private final StringBuilder curFilterNumbers = new StringBuilder();

    private final StringBuilder curFilterForMatching = new StringBuilder();

    private ThemeConfig mThemeConfig;

    private MergeAdapter mAdapter;

    private SharedPreferences sp;

    private RawInfoLoader mRawInfoLoader;

    private ContactInfoLoader mContactInfoLoader;

    private ContactPhotoLoader mContactPhotoLoader;

    private final CustomContentObserver mCallLogObserver = new CustomContentObserver();

    private final CustomContentObserver mContactsObserver = new CustomContentObserver();

    /**
     * Time of the last item tap in milliseconds, set in onStop.
     */
    private long mItemClickedTime = 0;

    private AutoResizeEditText dialText;

    private ContactItemListAdapter mContactsAdapter;

    private long mGroupId;

    private String mGroupData = null;

    private String mCompanyData = null;

    /**
     * Holds the dial digits and the encoded query across activity recreation.
     */
    static final class SavedState implements Parcelable {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        String digitsToSave;
        String queryToSave;

        public SavedState() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int i) {
            // Fields are written in this order and must be read back in the same order by the
            // Parcel constructor.
            parcel.writeString(this.digitsToSave);
            parcel.writeString(this.queryToSave);
        }

        private SavedState(final Parcel in) {
            this.digitsToSave = in.readString();
            this.queryToSave = in.readString();
        }
    }

    private int mLastRequestId;

    /**
     * Mode chosen by the default view pref; onStop compares against it.
     */
    private int mModeDefault;

    private int mModeToLoadFromShortcut;

    private int mMode;

    @Override
    protected void onResume() {
        super.onResume();
        Debug.log("onResume start");
        mLastRequestId = 0;

        // Reset the "new" flag of missed calls unless the user asked to keep the notification.
        if (!mPrefs.isDontClearMissedCallNotification()) {
            resetNewCallsFlag();
        }

        // create tone generator
        synchronized (mToneGeneratorLock) {
            // Created here and released in onPause under the same lock, so each resume gets a
            // fresh generator.
            if (mToneGenerator == null) {
                try {
                    final int DIAL_TONE_STREAM_TYPE;
                    if (sp.getBoolean("volume_adjust_ring_pref", true)) {
                        DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_RING;
                    } else {
                        DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
                    }

                    // If the pref is set, tones play on the ring stream, otherwise on music;
                    // volume keys are pointed at the same stream.
                    mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, 80);
                    setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
                } catch (final RuntimeException e) {
                    Debug.warn("Exception caught while creating local tone generator: " + e);
                    // Creation can fail at runtime; the field is left null rather than crashing
                    // onResume.
                    mToneGenerator = null;
                }
            }
        }

        // Pending adapter loads are cancelled before a new mode is chosen.
        mAdapter.cancelAdapterLoading();

        // Returning from a tapped item keeps the list as it was; the one-shot flags at the end of
        // the else branch are then not reset.
        if (mItemClicked && !mJustCreated && !isAfterCallIntent && !mRefreshDataRequired) {
            if (!mPrefs.isExactCallLog()) {
                Debug.log(">>> invalidateViews");
                mList.invalidateViews();
            }
            mItemClicked = false;

        } else {
            // Mode values picked by the pref: "Call Log" 50, "Favorites" 20, "Frequent" 30; any
            // other value keeps the contacts adapter's current mode.
            final String VIEW_DEFAULT = sp.getString("default_view_mode_pref", "Call Log");
            Debug.log("VIEW_DEFAULT=" + VIEW_DEFAULT);
            int modeToLoad;
            if ("Call Log".equals(VIEW_DEFAULT)) {
                modeToLoad = 50;
            } else if ("Favorites".equals(VIEW_DEFAULT)) {
                modeToLoad = 20;
            } else if ("Frequent".equals(VIEW_DEFAULT)) {
                modeToLoad = 30;
            } else {
                modeToLoad = mContactsAdapter.mAdapterMode;
            }

            setMode(modeToLoad);
            mModeDefault = modeToLoad;

            resetNoDataFound();

            // After a call the call log (50) is always shown, even when hideOrCloseApp was just
            // called.
            if (isAfterCallIntent) {
                Debug.log("isAfterCallIntent = true");
                if (mPrefs.isCloseAfterCall()) {
                    hideOrCloseApp();
                }
                modeToLoad = 50;
                setMode(modeToLoad);

                if (mPrefs.isDelFrequentlyCalled()) {
                    Debug.log("isDelFrequentlyCalled");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deleteFrequentlyList();
                        }
                    });
                }
            }

            if (mPrefs.isSaveLastQuery() && !isAfterCallIntent && mDialUri == null) {
                try {
                    final String queryStr = sp.getString("last_query_pref", "");
                    initSavedQuery(queryStr);

                    if (!TextUtils.isEmpty(curFilterForMatching)) {
                        // A restored query takes priority, and -1 keeps the later modeToLoad > 0
                        // branches from replacing it with a plain mode load.
                        modeToLoad = -1;
                        startQueryAll();
                    }

                } catch (final Exception ex) {
                    Debug.err("exception while restoring last query#", ex);
                }
            }

            // A mode from a launch shortcut replaces both the default and any restored query mode.
            if (mModeToLoadFromShortcut > 0) {
                setMode(mModeToLoadFromShortcut);
                modeToLoad = mModeToLoadFromShortcut;
            }

            Debug.log(">>> mJustCreated=" + mJustCreated + "; isAfterCallIntent=" + isAfterCallIntent
                    + "; mRefreshDataRequired=" + mRefreshDataRequired + "; modeToLoad=" + modeToLoad
                    + "; mModeDefault=" + mModeDefault + "; mModeToLoadFromShortcut=" + mModeToLoadFromShortcut
                    + "; mDialUri=" + mDialUri);

            // Group and company shortcuts must be tested before everything else, so they win over
            // a dial URI or default mode, but not when returning from a call.
            if (!TextUtils.isEmpty(mGroupData) && !isAfterCallIntent) {
                // should be first condition
                Debug.log("final modeToLoad = MODE_GROUP");
                startSingleMode(90);

            } else if (!TextUtils.isEmpty(mCompanyData) && !isAfterCallIntent) {
                // should be first condition
                Debug.log("final modeToLoad = MODE_COMPANY");
                startSingleMode(95);

            } else if (mDialUri != null) {
                Debug.log("startQueryAll");
                startQueryAll();
            } else if (modeToLoad > 0
                    && ((mJustCreated || mRefreshDataRequired) || mModeToLoadFromShortcut > 0)) {
                Debug.log("final modeToLoad = " + modeToLoad);
                startSingleMode(modeToLoad);

            } else if (modeToLoad > 0 && !isDigitsEmpty()) {
                Debug.log("dialText.getText().clear(); modeToLoad = " + modeToLoad);
                dialText.getText().clear();
                resetFilter();
                startSingleMode(modeToLoad);

            } else if (isDigitsEmpty()) {
                Debug.log(">>> Scroll to Top");
                mList.post(new Runnable() {
                    @Override
                    public void run() {
                        mList.setSelectionFromTop(0, 0);
                    }
                });
                if (!mPrefs.isExactCallLog()) {
                    mList.invalidateViews();
                }
            }

            invalidateCache();

            // One-shot state from the last intent is cleared so the next resume does not repeat
            // it.
            mDialUri = null;
            mContactInfoLoader.resume();
            mContactPhotoLoader.resume();
            mRawInfoLoader.resume();

            isAfterCallIntent = false;
            mJustCreated = false;
            mRefreshDataRequired = false;
            mModeToLoadFromShortcut = -1;
            mItemClicked = false;
            mScrollToTop = true;
            Debug.log("onResume end");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Debug.log("onPause");

        mAdapter.stopRequestProcessing();
        mContactInfoLoader.pause();
        mContactPhotoLoader.pause();
        mRawInfoLoader.pause();

        // release the DTMF tone generator
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }

        if (mPrefs.isSaveLastQuery()) {
            // Format "matching;;numbers;;filter", the only layout initSavedQuery can parse.
            final String queryToSave = curFilterForMatching.toString() + ";;" + curFilterNumbers.toString() + ";;"
                    + curFilter.toString();
            sp.edit().putString("last_query_pref", queryToSave).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Debug.log("onStart");
        // Integer seconds: a click 9999 ms ago counts as 9 and is still remembered; from 10 s on,
        // onResume does a full reload.
        if ((System.currentTimeMillis() - mItemClickedTime) / 1000 >= 10) {
            mItemClicked = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Debug.log("onStop");
        // After an item tap, the click time is recorded for onStart's 10-second check; otherwise
        // leaving a non-default mode forces a reload on the next resume.
        if (mItemClicked) {
            mRefreshDataRequired = false;
            mItemClickedTime = System.currentTimeMillis();
        } else if (mMode != mModeDefault || getMode(0) != mModeDefault) {
            mRefreshDataRequired = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug.log("onDestroy");

        // Request processing stops before observers and adapters are torn down.
        mAdapter.stopRequestProcessing();

        getContentResolver().unregisterContentObserver(mCallLogObserver);
        getContentResolver().unregisterContentObserver(mContactsObserver);

        unregisterForContextMenu(findViewById(R.id.btnDial));

        // The background service is stopped only when the keep-in-memory pref had it running.
        if (mPrefs.isKeepAppInMemory()) {
            stopService(new Intent(getApplicationContext(), DialerService.class));
            doUnbindService();
        }

        clearAllAdapters();

        mContactInfoLoader.stop();
        mContactPhotoLoader.stop();
        mRawInfoLoader.stop();

    }

    // called when a new intent is delivered to the running activity
    @Override
    public void onNewIntent(final Intent newIntent) {
        Debug.log("onNewIntent. type=" + newIntent.getType() + "; action=" + newIntent.getAction() + "; data="
                + newIntent.getData());
        isDialIntent(newIntent);
        // Read after isDialIntent has handled the new intent.
        mScrollToTop = isAfterCallIntent;
        checkShortCutLaunching(newIntent);
    }

    @Override
    public void onBackPressed() {
        // While the toggle button is hidden, Back hides the dialpad instead of leaving, if the
        // pref allows.
        if (mPrefs.isBackBtnHidesT9() && btnToggleKeypad.getVisibility() != View.VISIBLE) {
            hideDialpad(true);
        } else {
            hideOrCloseApp();
        }
    }

    private void hideOrCloseApp() {
        // When the app is kept in memory and this is the task root, the task goes to the
        // background instead of finishing.
        if (!mPrefs.isKeepAppInMemory()) {
            stopService(new Intent(getApplicationContext(), DialerService.class));
            super.onBackPressed();
        } else {
            if (isTaskRoot()) {
                moveTaskToBack(false);
            } else {
                super.onBackPressed();
            }
        }
    }

    private void checkShortCutLaunching(final Intent intent) {
        // -1 means no shortcut mode; onResume only acts on values above 0.
        mModeToLoadFromShortcut = intent.getIntExtra("shortcutActionMode", -1);
        // With the pref for names with phones, mode 10 is loaded as 40.
        if (mModeToLoadFromShortcut == 10 && mPrefs.isDisplayNameAndPhones()) {
            mModeToLoadFromShortcut = 40;
        }
        final String orgName = intent.getStringExtra("ORG_NAME");
        if (!TextUtils.isEmpty(orgName)) {
            // MODE_NAME 20 (the default) selects a group, 10 a company; other values are ignored.
            // A missing ORG_ID gives 0.
            final int shortcutMode = intent.getIntExtra("MODE_NAME", 20);
            if (shortcutMode == 20) {
                mGroupData = orgName;
                mGroupId = intent.getLongExtra("ORG_ID", 0L);
            } else if (shortcutMode == 10) {
                mCompanyData = orgName;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialogs 1, 4 and 5 first broadcast the current status bar shortcut pref, then show their
        // own "what's new" text.
        if (1 == id) {
            final String status = sp.getString("status_bar_shortcut_integration_pref", "Do not add");
            Intent intent = new Intent("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR");
            intent.putExtra("EXTRA_UPDATE_STATUS_BAR", status);
            sendBroadcast(intent);

            return About.whats_new(this, mThemeConfig);

        } else if (4 == id) {
            final String status = sp.getString("status_bar_shortcut_integration_pref", "Do not add");
            Intent intent = new Intent("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR");
            intent.putExtra("EXTRA_UPDATE_STATUS_BAR", status);
            sendBroadcast(intent);

            return About.whats_new_for_old(this, mThemeConfig);

        } else if (5 == id) {
            final String status = sp.getString("status_bar_shortcut_integration_pref", "Do not add");
            Intent intent = new Intent("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR");
            intent.putExtra("EXTRA_UPDATE_STATUS_BAR", status);
            sendBroadcast(intent);

            return About.whats_new_for_sidebar(this, mThemeConfig);

        } else if (2 == id) {
            final String[] filters = new String[] {
                    getString(R.string.type_call_incoming),
                    getString(R.string.type_call_outgoing),
                    getString(R.string.type_call_missed),
                    getString(R.string.type_call_unknown),
                    getString(R.string.type_call_all)
            };

            return new AlertDialog.Builder(this).setTitle(R.string.filter_call_dialog)
                    .setItems(filters, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each choice sets a where clause on the call log query; the last one
                            // clears it. The call log (50) is then reloaded.
                            switch (which) {
                                case 0:
                                    mCallLogLimitWhere = "type=" + CallLog.Calls.INCOMING_TYPE;
                                    break;
                                case 1:
                                    mCallLogLimitWhere = "type=" + CallLog.Calls.OUTGOING_TYPE;
                                    break;
                                case 2:
                                    mCallLogLimitWhere = "type=" + CallLog.Calls.MISSED_TYPE;
                                    break;
                                case 3:
                                    mCallLogLimitWhere = "number=-1 OR number=-2 OR name is null";
                                    break;
                                case 4:
                                    mCallLogLimitWhere = null;
                                    break;
                            }
                            startSingleMode(50);
                        }
                    })
                    .create();
        } else if (3 == id) {
            final EditText textEntryView = new EditText(this);
            // The id lets onPrepareDialog find this field again.
            textEntryView.setId(3);
            textEntryView.setInputType(EditorInfo.TYPE_CLASS_PHONE);

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_edt_before_call)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null && imm.isActive(textEntryView)) {
                                imm.hideSoftInputFromWindow(textEntryView.getApplicationWindowToken(), 0);
                            }
                            setNewNumberAndRefresh(textEntryView.getText());
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null && imm.isActive(textEntryView)) {
                                imm.hideSoftInputFromWindow(textEntryView.getApplicationWindowToken(), 0);
                            }
                            dialog.dismiss();
                        }
                    })
                    .create();

            // Keeps the soft keyboard open while the number field has focus.
            textEntryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // The dialog instance is reused, so its text is refreshed from the dial field every time
        // it is shown.
        if (3 == id) {
            final EditText textEntryView = (EditText) dialog.findViewById(3);
            textEntryView.setText(dialText.getText().toString());
        }
    }

    private void restart() {
        getApp().restartApp(this);
    }

    private void initSavedQuery(final String queryStr) {
        if (!TextUtils.isEmpty(queryStr)) {
            String curFilterForMatchingS;
            String curFilterNumbersS;
            String curFilterS;
            // The string must hold two ";;" separators, as written by onPause and
            // onSaveInstanceState; otherwise indexOf gives -1 and substring throws. A segment that
            // itself holds ";;" would be split at the first one.
            curFilterForMatchingS = queryStr.substring(0, queryStr.indexOf(";;"));
            // Example: "12;;34;;ab" gives matching "12", lengthFirst 4, numbers "34", lengthSecond
            // 2 + 4 + 2 = 8, filter "ab".
            int lengthFirst = curFilterForMatchingS.length() + 2; // add 2 for ;;
            curFilterNumbersS = queryStr.substring(lengthFirst, queryStr.indexOf(";;", lengthFirst));
            int lengthSecond = curFilterNumbersS.length() + lengthFirst + 2; // add 2 for ;;
            curFilterS = queryStr.substring(lengthSecond, queryStr.length());

            curFilterForMatching.setLength(0);
            curFilterForMatching.append(curFilterForMatchingS);
            curFilterNumbers.setLength(0);
            curFilterNumbers.append(curFilterNumbersS);
            curFilter.setLength(0);
            curFilter.append(curFilterS);
            dialText.setText(curFilterForMatchingS);
        }
    }

    private void resetFilter() {
        curFilter.setLength(0);
        curFilterNumbers.setLength(0);
        curFilterForMatching.setLength(0);
    }

    private void clearAllAdapters() {
        mAdapter.clearAllAdapters();
    }

    /**
     * When the window gains focus, hide the soft keyboard for the dial field.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        if (hasFocus && dialText != null) {
            try {
                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(dialText.getWindowToken(), 0);
            } catch (final Exception ex) {
                Debug.err("Exception in onWindowFocusChanged.", ex);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle icicle) {
        super.onSaveInstanceState(icicle);
        final SavedState state = new SavedState();
        state.digitsToSave = dialText.getText().toString();
        // Same three-part layout as last_query_pref, so initSavedQuery reads both.
        state.queryToSave = curFilterForMatching.toString() + ";;" + curFilterNumbers.toString() + ";;"
                + curFilter.toString();
        icicle.putParcelable("dialer_saved_state", state);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        SavedState state = (SavedState) icicle.getParcelable("dialer_saved_state");
        if (state != null && !TextUtils.isEmpty(state.digitsToSave)) {
            dialText.getEditableText().append(state.digitsToSave);
            // A non-null mDialUri makes onResume skip the last-query restore and run startQueryAll
            // on the restored digits instead.
            mDialUri = Uri.fromParts("tel", "", state.digitsToSave);
            initSavedQuery(state.queryToSave);
        }
    }

    private void cancelMissedCallNotification() {
        boolean isNeedRestart = false;

        final Intent filterPhoneIntent = new Intent(Intent.ACTION_VIEW);
        filterPhoneIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        filterPhoneIntent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
        // Only the first result whose package matches one of the listed prefixes is started.
        final List<ResolveInfo> rList = this.getPackageManager().queryIntentActivities(filterPhoneIntent, 65600);
        if (rList != null) {
            int N = rList.size();
            if (N > 0) {
                for (int i = 0; i < N; i++) {
                    final ResolveInfo ri = rList.get(i);
                    final String packageName = ri.activityInfo.packageName;
                    if (packageName.startsWith("com.android.")
                            || packageName.startsWith("com.sec.android.") || packageName.startsWith("com.motorola.")
                            || packageName.startsWith("com.sonyericsson.") || packageName.startsWith("com.sony")) {
                        filterPhoneIntent.addFlags(50331648);
                        filterPhoneIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        startActivity(filterPhoneIntent);
                        isNeedRestart = true;
                        break;
                    }
                }
            }
        }

        // Waits one second on the calling thread before restarting, and only if a viewer was
        // started.
        if (isNeedRestart) {
            try {
                Thread.currentThread();
                Thread.sleep(1000);
                restart();
            } catch (final Exception ex) {
                Debug.err("Error while restart app after clear missed call notification.", ex);
            }
        }
    }

    private void resetNewCallsFlag() {
        // Reset the new call flag
        final ContentValues values = new ContentValues(1);
        values.put(CallLog.Calls.NEW, "0");
        try {
            // Clears the new flag only on missed calls still marked new, through the query handler
            // with token 54; failures are only logged.
            mQueryHandler.startUpdate(54, null, CallLog.Calls.CONTENT_URI, values,
                    CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + "=1", null);

        } catch (final Exception e) {
            Debug.warn("Exception while updating call log info", e);
        }
    }

}
