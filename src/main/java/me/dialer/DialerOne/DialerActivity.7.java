package me.dialer.DialerOne;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.prefs.T9Preference;
import me.dialer.DialerOne.speeddial.SpeedDialUtils;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Utils;
import me.dialer.DialerOne.vc.AutoResizeEditText;

public class DialerActivity extends BaseActivity implements AdapterView.OnItemClickListener,
                                                            View.OnCreateContextMenuListener,
                                                            View.OnClickListener,
                                                            View.OnLongClickListener,
                                                            View.OnKeyListener {

    private ContactItemListAdapter mCallsAdapter;

    private ContactItemListAdapter mContactsAdapter;

    private ContactItemListAdapter mFavsAdapter;

    private ContactItemListAdapter mFreqAdapter;
    
    private final StringBuilder curFilter = new StringBuilder();

    private final StringBuilder curFilterNumbers = new StringBuilder();
    
    private final StringBuilder curFilterForMatching = new StringBuilder();

    private String[] currentT9, currentVisibleT9;

    private AutoResizeEditText dialText;

    private String mDisplayLangCurrentSelection;

    private int mDisplayLangCurrentSelectionPos = 0;
    
    private Prefs mPrefs;
    
    private String mSearchFilter;

    private boolean mIsArabic, mIsKorean;
    
    private Resources res;

    private SharedPreferences sp;

    private DrawerLayout mDrawerLayout;

    private boolean mRefreshDataRequired;

    private MergeAdapter mAdapter;

    private ThemeConfig mThemeConfig;

    /**
     * Where-clause on the call log. Null means no filter.
     */
    private String mCallLogLimitWhere = null;

    /**
     * Time in milliseconds when the last swipe began. The dial field compares clicks against it.
     */
    private long mWhenSwipeStarted = 0;

    private Context mContext;

    /**
     * Cursor together with the row position it belongs to.
     */
    static final class CursorState {
        final Cursor cursor;
        final int position;

        public CursorState(Cursor cursor1, int position1) {
            cursor = cursor1;
            position = position1;
        }
    }

    /**
     * Picks the key strings for the selected display language. currentT9 always gets the local
     * letters joined with the English ones, so English names still match. onClick reads
     * currentT9[0] to currentT9[9], so every array must hold at least ten slots. An unknown or
     * null selection falls back to English only.
     */
    private void setCurrentT9() {
        // Both flags are cleared first so that switching away from Korean, Arabic or Persian does
        // not leave a flag set.
        mIsKorean = false;
        mIsArabic = false;
        if ("Russian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.RU);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("English".equals(mDisplayLangCurrentSelection)) {
            currentT9 = res.getStringArray(R.array.EN);
            currentVisibleT9 = null;
        } else if ("German".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.DE);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            // For these languages the local array is only fed into concat, and no separate visible
            // labels are kept.
            currentVisibleT9 = null;
        } else if ("Hebrew".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.HE);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("Swedish".equals(mDisplayLangCurrentSelection)
                || "Finnish".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.SWE);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Czech".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.CZH);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Romanian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.ROM);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Polish".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.POL);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Greek".equals(mDisplayLangCurrentSelection)) {
            currentT9 = concat(res.getStringArray(R.array.GRE), res.getStringArray(R.array.EN));
            // Greek and Japanese show different labels from the strings they match on.
            currentVisibleT9 = res.getStringArray(R.array.GRE_DIS);
        } else if ("简体中文".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.SIMPL_CN);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("繁體中文".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.TRAD_CN);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("French".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.FR);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Ukrainian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.UK);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("Kazakh".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.KZ);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("Korean".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.KO);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            mIsKorean = true;
        } else if ("Danish/Norwegian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.DA);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Arabic".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.AR);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            mIsArabic = true;
        } else if ("Bulgarian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.BG);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("Persian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.FA);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            mIsArabic = true;
        } else if ("Hungarian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.HU);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Turkish".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.TR);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Croatian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.HR);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Czecho-Slovak extended".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.CS);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Georgian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.KA);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("Spanish".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.ES);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Vietnamese".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.VI);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Portuguese".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.POR);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
            currentVisibleT9 = null;
        } else if ("Latvian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.LV);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("Belarusian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.BE);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("Estonian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.EST);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("日本語".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.JA);
            currentT9 = concat(currentVisibleT9,res.getStringArray(R.array.EN));
            currentVisibleT9 = res.getStringArray(R.array.JA_VIS);
        } else {
            currentT9 = res.getStringArray(R.array.EN);
            currentVisibleT9 = null;
        }
    }

    /**
     * Builds one key string per slot by joining first[i] and second[i]. The result has
     * first.length entries, so second must have at least that many; any extra entries in second
     * are dropped. For example, {"ABC"} and {"DEF", "GHI"} give {"ABCDEF"}.
     */
    private static String[] concat(String[] first, String[] second) {
        int length = first.length;
        
        String[] result = new String[length];
        for (int i=0; i<length; i++) {
            result[i] = first[i] + second[i];
        }
        return result;
    }

    /**
     * Call the user's voicemail.
     */
    private void callVoicemail() {
        // Uses the "voicemail" scheme with an empty number.
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.fromParts("voicemail", "", null));
        // NEW_TASK starts the call in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onClick(final View view) {

        switch (view.getId()) {
            case R.id.call_view: {
                // Taps on a row are ignored while the merged adapter is still loading.
                if (!mAdapter.isLoading()) {
                    vibrate();
                    if (view.isPressed()) {
                        view.setBackgroundResource(mThemeConfig.currentTheme.listSelectorResID);
                    }
                    callOrSms(view, false, false);
                }
                break;
            }
            case R.id.btnDial: {
                // With no digits entered, put the last call log number into the dial field
                vibrate();
                if (!isDigitsEmpty()) {
                    callSmsActionPerformed(false);
                } else {
                    // Reads the first row after the calls separator, where column 1 holds the
                    // number. An empty number, "-1" and "-2" are never copied into the dial field;
                    // the same two values fall under the Unknowns filter.
                    final Cursor cursor = (Cursor)mCallsAdapter.getItem(mCallsAdapter.mCallsSeparatorPos + 1);
                    if (cursor != null && cursor.getCount() > 0) {
                        final String number = cursor.getString(1);
                        if (!TextUtils.isEmpty(number)
                                && !"-2".equals(number)
                                && !"-1".equals(number)) {
                            setNewNumberAndRefresh(number);
                        }
                    }
                }
                break;
            }
            case R.id.dialTxt: {
                // A tap within 500 ms of a swipe starting is taken as part of the swipe and
                // ignored.
                if (System.currentTimeMillis() - mWhenSwipeStarted < 500) {
                    break;
                }
                if (!isDigitsEmpty()) {
                    // Tapping a non-empty number either clears it, as with a long press on delete,
                    // or calls it, depending on the preference.
                    if ("Clear_action".equals(mPrefs.getActionOnNumberClick())) {
                        t9BackSpaceLong();
                    } else {
                        doCall(dialText.getText().toString());
                    }
                }
                break;
            }
            case R.id.T9Delete: {
                resetNoDataFound();
                t9BackSpace();
                break;
            }
            case R.id.btnOne:
                playTone(1);
                keyPressed('1', currentT9[0]);
                break;
            case R.id.btnTwo:
                playTone(2);
                keyPressed('2', currentT9[1]);
                break;
            case R.id.btnThree:
                playTone(3);
                keyPressed('3', currentT9[2]);
                break;
            case R.id.btnFour:
                playTone(4);
                keyPressed('4', currentT9[3]);
                break;
            case R.id.btnFive:
                playTone(5);
                keyPressed('5', currentT9[4]);
                break;
            case R.id.btnSix:
                playTone(6);
                keyPressed('6', currentT9[5]);
                break;
            case R.id.btnSeven:
                playTone(7);
                keyPressed('7', currentT9[6]);
                break;
            case R.id.btnEight:
                playTone(8);
                keyPressed('8', currentT9[7]);
                break;
            case R.id.btnNine:
                playTone(9);
                keyPressed('9', currentT9[8]);
                break;
            case R.id.btnStar:
                playTone(10);
                keyPressed('*', "*");
                break;
            case R.id.btnZero:
                playTone(0);
                // Zero matches the strings of both slot 0 and slot 9.
                keyPressed('0',currentT9[0]+currentT9[9]);
                break;
            case R.id.btnPound:
                playTone(11);
                keyPressed('#', "#");
                break;
            case R.id.btnToggleKeypad: {
                vibrate();
                showDialpad();
                break;
            }
            case R.id.btnYaSearch: {
                // With an empty search filter, the button turns on the search preference in both
                // Prefs and shared preferences and then requeries.
                if (!isSearchFilterEmpty()) {
                    launchYandexSearch(mSearchFilter);
                } else {
                    mPrefs.setYandexSearch(true);
                    sp.edit().putBoolean("ya_search_enabled_pref", true).commit();
                    startQuery(80);
                }
                break;
            }
            case R.id.itemFavorites:
                startSingleMode(20);
                closeDrawer();
                break;
            case R.id.itemContacts:
                startSingleMode(mContactsAdapter.mAdapterMode);
                closeDrawer();
                break;
            case R.id.itemCalls:

                // The call log where-clause is assigned before the mode switch. Calls and All
                // clear it. The missed, incoming and outgoing filters use CallLog.Calls types 3, 1
                // and 2.
                mCallLogLimitWhere = null;
                startSingleMode(50);
                closeDrawer();
                break;
            case R.id.itemFreqs:
                
                startSingleMode(30);
                closeDrawer();
                break; 
            case R.id.itemAll:
                mCallLogLimitWhere = null;
                startSingleMode(50);
                // Only the filtered call log views set the refresh flag. All clears it, and Calls
                // leaves it as it was.
                mRefreshDataRequired = false;
                closeDrawer();
                break; 
            case R.id.itemMissed:
                mCallLogLimitWhere = "type=3";
                startSingleMode(50);
                mRefreshDataRequired = true;
                closeDrawer();
                break; 
            case R.id.itemIn:
                mCallLogLimitWhere = "type=1";
                startSingleMode(50);
                mRefreshDataRequired = true;
                closeDrawer();
                break; 
            case R.id.itemOut:
                mCallLogLimitWhere = "type=2";
                startSingleMode(50);
                mRefreshDataRequired = true;
                closeDrawer();
                break; 
            case R.id.itemUnknowns:
                // Rows count as unknown when the number is -1 or -2 or no name is stored.
                mCallLogLimitWhere = "number=-1 OR number=-2 OR name is null";
                startSingleMode(50);
                mRefreshDataRequired = true;
                closeDrawer();
                break; 
            case R.id.itemGroups: {
                final Intent intentOrg = new Intent(mContext, OrgActivity.class);
                // Groups and organizations open the same activity. They differ only by MODE_NAME
                // (20 and 10) and request code (2 and 1).
                intentOrg.putExtra("MODE_NAME", 20);
                startActivityForResult(intentOrg, 2);
                break;
            }
            case R.id.itemOrganization: {
                final Intent intentOrg = new Intent(mContext, OrgActivity.class);
                intentOrg.putExtra("MODE_NAME", 10);
                startActivityForResult(intentOrg, 1);
                break; 
            }
            case R.id.itemSettings: {
                Intent launchPreferencesIntent =
                    new Intent(this, DialerPreference.class);
                startActivity(launchPreferencesIntent);
                break; 
            }
            case R.id.itemNewDialer: {
            	showDialog(5);
                break;
            }
            case R.id.btnEmptyCreateAdd: {
                ContactsUtils.createAddContact(mContext, dialText.getText().toString());
                break;
            }
            case R.id.btnEmptySendSms: {
                doSms(dialText.getText().toString());
                break;
            }
        }
    }

    public boolean onLongClick(final View view) {
        switch (view.getId()) {
            case R.id.call_view: {

                if (mAdapter.isLoading()) {
                    return false;
                }

                // The three-item menu appears only when a dial prefix is set. Without a prefix, a
                // long press goes straight to SMS.
                if (!TextUtils.isEmpty(mPrefs.getPrefix())) {
                    final CharSequence[] actionList;
                        actionList = new CharSequence[3];
                        actionList[0] = getString(R.string.menu_send_sms);
                        actionList[1] = getString(R.string.menu_skype_out);
                        actionList[2] = getString(R.string.dial_prefix);
                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == 0) {
                                // Send an SMS
                                callOrSms(view, true, false);
                            } else if (which == 1) {
                                // The tag holds either a plain number or a contact cursor
                                if (view.getTag() instanceof String) {
                                    final String phoneNumber = (String)view.getTag();
                                    if (!TextUtils.isEmpty(phoneNumber)) {
                                        Utils.callViaSkype(mContext, phoneNumber);
                                    }
                                } else if (view.getTag() instanceof CursorState) {
                                    final CursorState curState = (CursorState)view.getTag();
                                    final int position = curState.position;
                                    final Cursor c = curState.cursor;
                                    if (c != null) {
                                        // The tagged cursor may have moved since the row was
                                        // bound, so it is moved back to the row's position before
                                        // use.
                                        c.moveToPosition(position);
                                        callOrSmsContact(c, position, false, false, false, false,
                                                true, false);
                                    }
                                }
                            } else {
                                // The third item dials with the prefix.
                                callOrSms(view, false, true);
                            }
                            dialog.dismiss();
                        }
                    };
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setItems(actionList, clickListener);
                    builder.setCancelable(true);
                    builder.create().show();
                } else {
                    callOrSms(view, true, false);

                }
                break;
            }
            case R.id.dialTxt: {
                showDialog(3);
                break;
            }
            
            case R.id.T9Delete: {
                t9BackSpaceLong();
                break;
            }
            case R.id.btnOne: {
                // With one digit typed, key 1 speed dials. With none, it uses speed dial slot 1.
                // With more, it returns false so the long press is not consumed.
                if (dialText.getText().toString().length() == 1) {
                    return doSpeedDial(view);
                }
                if (dialText.getText().toString().length() == 0) {
                    // Speed dial slot 1, or voicemail when the slot is unset
                    final SpeedDialUtils.SpeedDialItem sdi = SpeedDialUtils.findSpeedDialItem(getContentResolver(), 1);
                    if (sdi == null) {
                        callVoicemail();
                    } else {
                        doCall(sdi.phoneNumber);
                        view.setPressed(false);
                        if (mPrefs.isCloseAfterCall()) {
                            hideOrCloseApp();
                        }
                    }
                    break;
                }
                return false;
            }
            case R.id.btnStar: {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.msg_select_lang)
                        .setSingleChoiceItems(T9Preference.mDisplayLangs, mDisplayLangCurrentSelectionPos,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Both the name and its position are kept, so the dialog
                                        // reopens on the current choice.
                                        mDisplayLangCurrentSelection = T9Preference.mDisplayLangs[which];
                                        mDisplayLangCurrentSelectionPos = which;
                                        // The key arrays are rebuilt and the choice is saved
                                        // before the keypad labels and colors are redrawn.
                                        setCurrentT9();
                                        sp.edit().putString("t9_search_def_lang_pref",
                                                mDisplayLangCurrentSelection)
                                                .commit();
                                        setupTextOnKeypadButtons();
                                        setupKeypadColors();
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.Cancel, null).show();
                break;
            }
            case R.id.btnZero: {
                // With exactly one digit typed, a long press on zero speed dials. Otherwise it
                // adds "+" to all three filter buffers.
                if (dialText.getText().toString().length() == 1) {
                    return doSpeedDial(view);
                }
                curFilter.append("[").append("+").append("]");
                curFilterNumbers.append("[").append("+").append("]");
                curFilterForMatching.append("+");
                // This is KeyEvent.ACTION_DOWN with KEYCODE_PLUS, so the dial field inserts "+"
                // itself instead of going through setText.
                KeyEvent event = new KeyEvent(0,81);
                dialText.onKeyDown(81, event);
                startQuery();
                break;
            }
            case R.id.btnPound: {
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            }
            default: {
                return doSpeedDial(view);
            }
        }
        return true;
    }

    /**
     * Keeps three buffers in step, each growing by one entry per key. curFilter holds a bracketed
     * group of the digit and its letters. curFilterNumbers holds a bracketed digit only.
     * curFilterForMatching holds the raw digits and is what the dial field shows. For example, key
     * '2' with "ABC" adds "[2ABCabc]", "[2]" and "2".
     */
    private void keyPressed(char num, String strKey) {
        vibrate();
        // A star is added bare, while a pound sign gets its own brackets.
        if ("*".equals(strKey)) {
            curFilter.append(strKey);
        } else if ("#".equals(strKey)) {
            curFilter.append("[").append(strKey).append("]");
        } else if ('1' == num || '0' == num) {
                curFilter.append("[").append(num).append(strKey).append("]");
        } else {
            curFilter.append("[").append(num).append(strKey).append(strKey.toLowerCase()).append("]");
        }
        curFilterNumbers.append("[").append(num).append("]");
        curFilterForMatching.append(num);
        dialText.setText(curFilterForMatching);
        dialText.resizeText();
        startQueryAll();
        // Once digits are typed, the favorites and frequent lists are emptied.
        if (mFavsAdapter.getCursor() != null) {
            mFavsAdapter.changeCursor(null);
        }
        if (mFreqAdapter.getCursor() != null) {
            mFreqAdapter.changeCursor(null);
        }
    }
}
