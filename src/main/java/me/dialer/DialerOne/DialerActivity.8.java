package me.dialer.DialerOne;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.zenvono.navigationdrawer.compat.SherlockActionBarDrawerToggle;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.speeddial.SpeedDialListActivity;
import me.dialer.DialerOne.speeddial.SpeedDialUtils;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.vc.AutoResizeEditText;
import me.dialer.DialerOne.vc.FixedListView;

/**
 * Contact Selection dialpad and list container activity.
 */
public class DialerActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
        View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

    public static String oldLanguage;
    private Context mContext;
    private int mLastRequestId;
    private int mModeDefault;
    private Prefs mPrefs;
    private ClipboardManager mClipboard;
    private FixedListView mList;
    private MergeAdapter mAdapter;
    private ContactItemListAdapter mCallsAdapter;
    private boolean mNoDataFound = false;
    private boolean mNoDataPhonesFound = false;
    private boolean mNoDataCallsFound = false;
    private boolean mNoDataQueryFound = false;
    private boolean mNoDataYandexFound = false;
    private boolean mNoPhoneticNameFound = false;
    private String mCallLogLimitWhere = null;

    private final Object mToneGeneratorLock = new Object();
    private ToneGenerator mToneGenerator;

    private final StringBuilder curFilter = new StringBuilder();
    private final StringBuilder curFilterNumbers = new StringBuilder();
    private final StringBuilder curFilterForMatching = new StringBuilder();
    private String mGroupData = null;
    private String mCompanyData = null;

    private View keypadView;
    private AutoResizeEditText dialText;

    // add contact button
    private MenuItem mAddMenuItem;

    // search view
    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    final SearchView.OnQueryTextListener mSearchQueryTextListener;

    private ActionBarHelper mActionBar;
    private SherlockActionBarDrawerToggle mDrawerToggle;

    // swipe list on preference
    private int[] mSwipeList;

    /**
     * Treats a digit press as speed dial only while the dial text holds at most one character, so
     * positions are one or two digits. For example, an empty field plus button 7 gives 7, and "2"
     * plus button 5 gives 25. Returns true whenever that length check passes, even if no entry is
     * found or parsing fails.
     */
    private boolean doSpeedDial(View v) {

        boolean result = false;

        String sNum = dialText.getText().toString();

        if (sNum.length() <= 1) {

            result = true;
            int num = 0;
            try {

                switch (v.getId()) {
                    case R.id.btnOne:
                        num = 1;
                        break;
                    case R.id.btnTwo:
                        num = 2;
                        break;
                    case R.id.btnThree:
                        num = 3;
                        break;
                    case R.id.btnFour:
                        num = 4;
                        break;
                    case R.id.btnFive:
                        num = 5;
                        break;
                    case R.id.btnSix:
                        num = 6;
                        break;
                    case R.id.btnSeven:
                        num = 7;
                        break;
                    case R.id.btnEight:
                        num = 8;
                        break;
                    case R.id.btnNine:
                        num = 9;
                        break;
                    case R.id.btnZero:
                        num = 0;
                        break;

                    // A view that is not a digit button leaves num at 0, so the lookup uses the
                    // existing text followed by "0".
                    default:
                        break;
                }

                // Throws on non-numeric text such as "+"; the catch below only logs it.
                int speedNum = Integer.parseInt(sNum + num);
                SpeedDialUtils.SpeedDialItem sdi = SpeedDialUtils.findSpeedDialItem(getContentResolver(), speedNum);
                if (sdi != null) {
                    doCall(sdi.phoneNumber);
                    v.setPressed(false);
                    if (mPrefs.isCloseAfterCall()) hideOrCloseApp();
                } else {
                    Toast.makeText(mContext, speedNum + getString(R.string.msg_speed_dial_not_found), Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                Debug.err("Error in doSpeedDial", ex);
            }
        }
        return result;

    }

    private void t9BackSpace() {

        try {

            vibrate();
            int len = curFilterForMatching.length();
            // Removing the last remaining character does a full reset rather than a one-character
            // delete.
            if (len == 1) t9BackSpaceLong();
            else if (len != 0) {

                curFilterForMatching.delete(len - 1, len);
                dialText.setText(curFilterForMatching);
                dialText.resizeText();

                int lenghtFilter = curFilter.length();
                if (lenghtFilter > 0) {

                    // A filter that ends in ']' loses its whole last bracketed group in both
                    // curFilter and curFilterNumbers, which keeps the two buffers aligned.
                    if (curFilter.charAt(lenghtFilter - 1) == ']') {
                        // delete the trailing bracketed group
                        curFilter.delete(curFilter.lastIndexOf("["), lenghtFilter);
                        curFilterNumbers.delete(curFilterNumbers.lastIndexOf("["), curFilterNumbers.length());
                    } else {
                        curFilter.deleteCharAt(lenghtFilter - 1);
                        if (curFilterNumbers.length() > 0)
                            curFilterNumbers.deleteCharAt(curFilterNumbers.length() - 1);
                    }


                    // The query is only issued again when curFilter still held something before
                    // the delete.
                    startQueryAll();
                }

            }
        } catch (Exception ex) {
            Debug.err("Error in t9BackSpace. ", ex);
        }

    }

    /**
     * Reset filter after backspace
     */
    private void t9BackSpaceLong() {
        // Resets the request id and cancels pending queries before any filter state is cleared and
        // the default-mode query starts.
        mLastRequestId = 0;
        cancelAllPendingQueries();
        resetNoDataFound();
        mGroupData = null;
        mCompanyData = null;
        mCallLogLimitWhere = null;
        resetSearchCondition();

        clearAllAdapters();
        startQuery(mModeDefault);
    }

    private void resetNoDataFound() {
        // reset "no data found" flag
        mNoDataFound = false;
        mNoDataPhonesFound = false;
        mNoDataCallsFound = false;
        mNoDataQueryFound = false;
        mNoDataYandexFound = false;
        mNoPhoneticNameFound = false;
    }

    private void resetSearchCondition() {
        curFilter.delete(0, curFilter.length());
        curFilterNumbers.delete(0, curFilterNumbers.length());
        curFilterForMatching.delete(0, curFilterForMatching.length());
        dialText.getText().clear();
    }

    /**
     * Plays the specified tone for 150 milliseconds unless the ringer is silent or on vibrate.
     *
     * @param tone a tone code
     */
    void playTone(int tone) {

        if (mPrefs.isDtmfToneEnabled()) {

            // Defaults to normal when the ringer setting is absent. Silent and vibrate modes
            // suppress the tone even when DTMF tones are enabled.
            int cur_mode = Settings.System.getInt(this.getContentResolver(), Settings.System.MODE_RINGER, AudioManager.RINGER_MODE_NORMAL);
            if (cur_mode == AudioManager.RINGER_MODE_SILENT || cur_mode == AudioManager.RINGER_MODE_VIBRATE) return;

            // The lock guards mToneGenerator, which may be null; in that case the tone is skipped
            // with a warning.
            synchronized (mToneGeneratorLock) {
                if (mToneGenerator == null) {
                    Debug.warn("playTone: mToneGenerator == null, tone: " + tone);
                    return;
                }

                // Start the new tone (will stop any playing tone)
                mToneGenerator.startTone(tone, 150);
            }
        }
    }

    private Vibrator vibrator;

    private void vibrate() {

        if (mPrefs.isVibrateOnT9()) {
            try {
                // Fetched lazily on first use and reused afterwards.
                if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(mPrefs.getVibrateDuration());
            } catch (Exception ex) {
                Debug.err("error in vibrate(). ", ex);
            }

        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:

                // A press held at least the system long-press timeout launches the voice command.
                // FLAG_ACTIVITY_NEW_TASK is set on that intent.
                long callPressDiff = SystemClock.uptimeMillis() - event.getDownTime();
                if (callPressDiff >= ViewConfiguration.getLongPressTimeout()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    ret = true;
                    break;
                }

            // A short CALL press falls through to here. When the keypad is hidden, control falls
            // through again to DPAD_UP and then to default.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mList.requestFocus();
                if (keypadView.getVisibility() == View.VISIBLE) {
                    keypadView.setVisibility(View.GONE);
                    keypadView.findViewById(R.id.dialPanel).setVisibility(View.VISIBLE);
                    ret = true;
                    break;
                }
            case KeyEvent.KEYCODE_DPAD_UP:
                // prevent accidentaly key down event when keypad appears
                if (keypadView.getVisibility() == View.VISIBLE) {
                    ret = true;
                    break;
                }
            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {

            case android.view.KeyEvent.KEYCODE_CALL:

                int position = mList.getSelectedItemPosition();
                String phoneNumber = null;

                if (position != AdapterView.INVALID_POSITION) {
                    Cursor cur = (Cursor) mAdapter.getItem(position);
                    if (cur != null && cur.getCount() > 0) {
                        // Column choice depends on the row mode: mode 50 reads column 1 and modes
                        // 40 and 41 read column 3. Every other mode goes to callOrSmsContact.
                        int col = 3;
                        int mode = getMode(cur);
                        if (mode == 50) col = 1;
                        else if (mode != 40 && mode != 41) {

                            callOrSmsContact(cur, position, false, false, false, false, false, false);
                            ret = true;
                            break;

                        } else col = 3;
                        phoneNumber = cur.getString(col);
                        doCall(phoneNumber);
                    }
                } else {
                    // With no list selection, the typed text is dialled. If the text is empty, the
                    // first row after the calls separator is dialled instead.
                    phoneNumber = dialText.getText().toString();

                    if (!TextUtils.isEmpty(phoneNumber)) {
                        doCall(phoneNumber);
                    } else { // may be calls
                        Cursor cursor = (Cursor) mCallsAdapter.getItem(mCallsAdapter.mCallsSeparatorPos + 1);
                        if (cursor != null && cursor.getCount() > 0) {
                            phoneNumber = cursor.getString(1);
                            doCall(phoneNumber);
                        }
                    }
                }
                ret = true;
                break;


            // Expands the search view, then falls through so the superclass still receives the
            // key.
            case KeyEvent.KEYCODE_SEARCH:
                if (mSearchMenuItem != null) {
                    mSearchMenuItem.expandActionView();
                }

            default:
                ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * Updates the dial string after inserting digits, and updates the displayed string.
     */
    private void updateDialString(String newDigits) {

        // curFilter always gets the digits appended at its end, whatever the cursor position in
        // the visible text.
        curFilter.append(newDigits);

        int selectionStart;
        int selectionEnd;

        int anchor = dialText.getSelectionStart();
        int point = dialText.getSelectionEnd();
        selectionStart = Math.min(anchor, point);
        selectionEnd = Math.max(anchor, point);

        Editable digits = dialText.getText();
        // A selection start of -1 means there is no cursor, so the digits go at the end.
        if (selectionStart != -1) {
            if (selectionStart == selectionEnd) {
                // then there is no selection. So we treat it as normal
                // Just insert the new number on the right place within the whole string.
                digits.replace(selectionStart, selectionStart, newDigits);
            } else {
                // then there is selection. So we delete the selected part and insert the new number
                digits.replace(selectionStart, selectionEnd, newDigits);
                // and set the new cursor
                dialText.setSelection(selectionStart + 1);
            }

        } else {
            int len = dialText.length();
            digits.replace(len, len, newDigits);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        // Action 2 is ACTION_MOVE. Only purely horizontal motion (y == 0) counts. Movement under
        // 0.7 in either direction is not consumed; x >= 0.7 steps back through the modes and x <=
        // -0.7 steps forward.
        if (2 == event.getAction() && event.getY() == 0) {
            float X = event.getX();
            if (Math.abs(X) < 0.7f) {
                return false;
            } else if (X >= 0.7f) {
                startModeAfterSwipe(0);
            } else if (X <= -0.7f) {
                startModeAfterSwipe(1);
            }

            return true;
        }

        return super.onTrackballEvent(event);

    }

    /**
     * @return true if the screen is in landscape orientation.
     */
    private boolean isLandscapeOrientation() {
        Configuration cfg = getResources().getConfiguration();
        int orientation = cfg.orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private final GestureDetector gestureDetector = new GestureDetector(mContext, new SwipeListener());
    private Animation swipe_right_to_left;
    private Animation swipe_left_to_right;

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        // The detector sees every touch first, but the event is still dispatched normally.
        gestureDetector.onTouchEvent(e);

        return super.dispatchTouchEvent(e);
    }

    /**
     * Walks mSwipeList as a circle: direction 1 moves to the next entry and any other value to the
     * previous one, wrapping at both ends. For example, with {10, 20, 50}, current mode 50 and
     * direction 1, mode 10 is loaded. If the current mode is not in the list, the first entry is
     * loaded. A null or empty list does nothing.
     */
    void startModeAfterSwipe(int direction) {

        if (mSwipeList != null) {
            int[] modeCircle = mSwipeList;
            int size = modeCircle.length;
            if (size <= 0) return;

            int modeToLoad = modeCircle[0];
            int curMode = getMode();

            for (int i = 0; i < size; i++) {
                if (curMode == modeCircle[i]) {

                    if (direction == 1) {
                        if (i + 1 < size) modeToLoad = modeCircle[i + 1];
                        else modeToLoad = modeCircle[0];
                    } else {
                        if (i - 1 >= 0) modeToLoad = modeCircle[i - 1];
                        else modeToLoad = modeCircle[size - 1];
                    }

                    if (curMode != modeToLoad) {
                        break;
                    }

                }
            }

            mList.startAnimation(direction == 1 ? swipe_right_to_left : swipe_left_to_right);
            startSingleMode(modeToLoad);
        }

    }

    private void startSingleMode(int modeToLoad) {
        // The mode is set before the reset and the query so that the query runs under the new
        // mode.
        setMode(modeToLoad);

        resetSearchCondition();
        resetNoDataFound();

        clearAllAdapters();

        startQuery(modeToLoad);
    }

    private void setNewNumberAndRefresh(CharSequence newPhoneNumber) {
        // Clears the filters first so the new number replaces the current input instead of being
        // appended. The text and all three filter buffers then receive the same value.
        resetSearchCondition();
        dialText.getEditableText().append(newPhoneNumber);
        dialText.resizeText();
        curFilterForMatching.append(newPhoneNumber);
        curFilter.append(newPhoneNumber);
        curFilterNumbers.append(newPhoneNumber);
        resetNoDataFound();
        startQueryAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // These ids must match the ones assigned in onCreateOptionsMenu. Unhandled ids, such as
        // search (3), fall to default and still return true.
        switch (item.getItemId()) {

            case 1: // add contact
                ContactsUtils.createAddContact(mContext, dialText.getText().toString());
                break;

            case 14: // main pager
                Intent mainPagerIntent = new Intent(this, MainActivity.class);
                startActivity(mainPagerIntent);
                break;

            // Dial menu
            case 13: // paste
                CharSequence pasteData = mClipboard.getText();
                setNewNumberAndRefresh(pasteData);
                break;
            case 7: // clear call log

                new AlertDialog.Builder(this).setTitle(R.string.msg_confirmation).setMessage(R.string.msg_clear_call_log)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // remove the call log
                        getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
                        // reload the list
                        startQuery();
                    }

                }).setNegativeButton(R.string.No, null).show();
                break;
            case 12: // send SMS
                doSms(dialText.getText().toString());
                break;
            case 11: // play DTMF
                playDTMF(dialText.getText().toString());
                break;
            case 2: // Preferences
                Intent launchPreferencesIntent = new Intent(this, DialerPreference.class);
                startActivity(launchPreferencesIntent);
                break;
            case 5: // 2 sec pause
                updateDialString(",");
                break;
            case 6: // wait
                updateDialString(";");
                break;

            case 4: // speed dial
                Intent intentSD = new Intent(this, SpeedDialListActivity.class);
                startActivity(intentSD);

                break;

            case 8:
                startSingleMode(20);
                break;

            case 9:
                startSingleMode(10);
                break;

            case 10:
                startSingleMode(50);
                break;

            default:
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (dialText != null) {
            CharSequence digits = dialText.getText();
            // isGraphic requires at least one non-whitespace character. The pause, wait, DTMF and
            // SMS items are shown only then.
            if (digits != null && TextUtils.isGraphic(digits)) {
                menu.findItem(5).setVisible(true);
                menu.findItem(6).setVisible(true);
                menu.findItem(11).setVisible(true);
                menu.findItem(12).setVisible(true);
            } else {
                menu.findItem(5).setVisible(false);
                menu.findItem(6).setVisible(false);
                menu.findItem(11).setVisible(false);
                menu.findItem(12).setVisible(false);
            }

        }

        CharSequence pasteData = null;
        try {
            pasteData = mClipboard.getText();
        } catch (Exception e) {

        }

        // Paste is enabled only for non-empty text made of '+', digits and '-'.
        if (pasteData != null && pasteData.length() > 0 && pasteData.toString().matches("^[+0-9\\-]*$")) {
            menu.findItem(13).setEnabled(true);
        } else {
            menu.findItem(13).setEnabled(false);
        }
        // Clear call log is offered only in mode 50.
        if (getMode() == 50) {
            menu.findItem(7).setVisible(true);
        } else {
            menu.findItem(7).setVisible(false);
        }

        // When oldLanguage is anything other than "System", titles are read from resources again
        // on each prepare.
        if (!"System".equals(oldLanguage)) {

            menu.findItem(13).setTitle(R.string.menu_paste);
            menu.findItem(5).setTitle(R.string.add_2sec_pause);
            menu.findItem(6).setTitle(R.string.add_wait);
            menu.findItem(11).setTitle(R.string.pref_dtmf_play);
            menu.findItem(12).setTitle(R.string.menu_send_sms);

            menu.findItem(7).setTitle(R.string.menu_clear_call_log);

            menu.findItem(4).setTitle(R.string.menu_speeddial);
            menu.findItem(2).setTitle(R.string.menu_settings);

        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every id looked up with findItem in onPrepareOptionsMenu must be added here; otherwise
        // findItem returns null there.
        menu.add(Menu.NONE, 13, 0, R.string.menu_paste).setIcon(R.drawable.ic_menu_paste);

        menu.add(Menu.NONE, 5, 0, R.string.add_2sec_pause).setIcon(R.drawable.ic_menu_2sec_pause);
        menu.add(Menu.NONE, 6, 0, R.string.add_wait).setIcon(R.drawable.ic_menu_wait);
        menu.add(Menu.NONE, 11, 0, R.string.pref_dtmf_play).setIcon(R.drawable.ic_menu_dtmf);
        menu.add(Menu.NONE, 12, 0, R.string.menu_send_sms).setIcon(R.drawable.ic_menu_send);

        menu.add(Menu.NONE, 7, 0, R.string.menu_clear_call_log).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        menu.add(Menu.NONE, 4, 0, R.string.menu_speeddial).setIcon(android.R.drawable.ic_menu_my_calendar);

        menu.add(Menu.NONE, 2, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);

        // add contact button
        mAddMenuItem = menu.add(Menu.NONE, 1, 0, R.string.menu_create_add);
        mAddMenuItem.setIcon(R.drawable.ic_add_contact_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Uses the action bar's themed context so the search view matches the action bar styling.
        mSearchView = new SearchView(mActionBar.mActionBar.getThemedContext());

        mSearchView.setQueryHint(getString(R.string.search_view_hint));
        mSearchView.setOnQueryTextListener(mSearchQueryTextListener);
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean queryTextFocused) {

                // The soft keyboard is hidden whenever the search field loses focus.
                if (!queryTextFocused) {
                    // hide keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
            }
        });

        // search
        mSearchMenuItem = menu.add(Menu.NONE, 3, 0, R.string.menu_search);
        // COLLAPSE_ACTION_VIEW lets KEYCODE_SEARCH in onKeyUp expand this item.
        mSearchMenuItem.setIcon(android.R.drawable.ic_menu_search).setIcon(android.R.drawable.ic_menu_search)
                .setActionView(mSearchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }


}
