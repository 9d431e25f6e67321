package me.dialer.DialerOne;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.KoreanT9Utils;
import me.dialer.DialerOne.utils.T9Utils;
import me.dialer.DialerOne.utils.Utils;

public class DialerActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
		View.OnClickListener,
		View.OnLongClickListener,
		View.OnKeyListener {

	private ThemeConfig mThemeConfig;

	private void startQuery(int modeToLoad) {
        Debug.log("startQuery start; modeToLoad=" + modeToLoad + "; mLastRequestId=" + mLastRequestId);
        Debug.log("curFilter=" + curFilter);
        // A filter longer than 16500 characters starts no query.
        if (isNoDataFound() || curFilter.length() > 16500)
            return;

        String[] projection = getProjectionForQuery(modeToLoad);
        Uri uri = getUriToQuery(modeToLoad);
        String sortOrder = getSortOrder(modeToLoad);
        StringBuilder strWhere = null;

		switch (modeToLoad) {
		case 30:
			mQueryHandler.cancelOperation(47);
			mFreqAdapter.setLoading(true);
			// Only contacts called at least once are listed, most contacted first, with ties in
			// the normal sort order.
			mQueryHandler.startQuery(47, mLastRequestId, uri, projection,
					RawContacts.TIMES_CONTACTED + " > 0", null,
					RawContacts.TIMES_CONTACTED + " DESC, " + sortOrder);
			break;

		case 20: {
			// Modes 20 and 35 share token 44 and the favourites adapter, so starting either
			// cancels a pending query of the other.
			mQueryHandler.cancelOperation(44);
			mFavsAdapter.setLoading(true);
			mQueryHandler.startQuery(44, mLastRequestId, uri, projection,
					Contacts.STARRED + "=1", null, sortOrder);
			}
			break;

		case 41:
			mQueryHandler.cancelOperation(50);
			mPhonesAdapter.setLoading(true);
			strWhere = new StringBuilder(getContactSelection(modeToLoad));

			if (mIsKorean) {
				strWhere.append(" AND ")
						.append("(")
						.append("REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') GLOB ?")
						.append(")")
						.append(KoreanT9Utils.addKoreanWhere(" OR ", curFilterForMatching));
				String[] args = new String[]{
						"*" + curFilterNumbers + "*",
				};
				mQueryHandler.startQuery(50, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);

			} else {
				strWhere.append(" AND ")
						.append("(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') GLOB ?)" );
				String[] args = new String[]{
						"*" + curFilterNumbers + "*",
				};
				mQueryHandler.startQuery(50, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);
			}
			break;

		case 10:
			mQueryHandler.cancelOperation(42);
			mContactsAdapter.setLoading(true);
			strWhere = new StringBuilder(getContactSelection(modeToLoad));

			// args is declared here and reused by later cases in the same switch scope. Each case
			// that passes it assigns it first.
			String[] args = null;
			if (mIsKorean) {
				strWhere.append(KoreanT9Utils.addKoreanWhere(" AND ", curFilterForMatching));
			} else if (!TextUtils.isEmpty(curFilter)) {
				// The three patterns from getNameSqlArgs bind in order to these three GLOBs. The
				// third GLOB compares the name with its spaces removed as well.
				strWhere.append(" AND ")
						.append("(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?)");
				args = T9Utils.getNameSqlArgs(curFilter.toString());
				// Phonetic search needs both the preference and an SDK_VERSION of 11 or higher. It
				// adds two placeholders, so the combined args grow by two.
				if (mPrefs.isPhoneticSearch() && Constants.SDK_VERSION >= 11) {
					strWhere.append(" OR ")
							.append("(phonetic_name GLOB ? OR phonetic_name GLOB ?)");
					args = Utils.combine(args, T9Utils.getPhoneticNameSqlArgsSDK11(curFilter.toString()));
				}
			}
			mQueryHandler.startQuery(42, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);
			break;

        case 50:
            mQueryHandler.cancelOperation(43);
            mCallsAdapter.setLoading(true);
            strWhere = new StringBuilder();
            args = null;
            if (mPrefs.isSmsInCallLog() && mPrefs.hasWorkaroundForSmsInCallLog()) {
                strWhere.append("logtype=100");
            }
            if (!TextUtils.isEmpty(curFilter)) {
                // Placeholder order is the whole-name prefix, then the prefix of any word after a
                // space, then curFilterNumbers anywhere in the number with dashes removed.
                args = new String[] {
                        curFilter + "*", "*[ ]" + curFilter + "*", "*" + curFilterNumbers + "*",
                };
                // the name/number filter takes the place of the log type condition
                strWhere = new StringBuilder("(name GLOB ? OR name GLOB ?)")
                        .append(" OR ")
                        .append("(REPLACE(number, '-', '') GLOB ?)");
            }
            // AND is added only when a condition already exists, so the limit can also stand
            // alone.
            if (mCallLogLimitWhere != null) {
                if (!TextUtils.isEmpty(strWhere)) {
                    strWhere.append(" AND ");
                }
                strWhere.append(mCallLogLimitWhere);
            }
            mQueryHandler.startQuery(43, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);
            break;

		case 35:
			mQueryHandler.cancelOperation(44);
			mFavsAdapter.setLoading(true);
			// Mode 35 loads every row of its URI with no selection and no sort order.
			mQueryHandler.startQuery(44, mLastRequestId, uri, projection, null, null, null);
			break;

		case 40:
			// Modes 10, 40, 90 and 95 all use token 42 and the contacts adapter, so each cancels
			// whichever of them is still pending.
			mQueryHandler.cancelOperation(42);
			mContactsAdapter.setLoading(true);
			strWhere = new StringBuilder(getContactSelection(modeToLoad));

			if (mIsKorean) {
				if (mPrefs.isSearchByNameOn()) {
					strWhere.append(KoreanT9Utils.addKoreanWhere(" AND ", curFilterForMatching));
					args = null;
				} else {
					strWhere.append(" AND ")
							.append("(")
							.append("REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') GLOB ?")
							.append(")");

					strWhere.append(KoreanT9Utils.addKoreanWhere(" OR ", curFilterForMatching));
					args = new String[] {
							"*" + curFilterNumbers + "*",
					};
				}
			} else {
				if (mPrefs.isSearchByNameOn()) {
					strWhere.append(" AND ")
							.append("(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?)");

					args = new String[] {
							curFilter + "*",
							"*[ ]" + curFilter + "*",
					};

				} else {
					strWhere.append(" AND ")
							.append("(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') GLOB ?)")
							.append(" OR ")
							.append("(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?)");

					args = new String[] {
							"*" + curFilterNumbers + "*",
							curFilter + "*",
							"*[ ]" + curFilter + "*",
					};
				}
				if (mPrefs.isPhoneticSearch() && Constants.SDK_VERSION >= 11) {
					strWhere.append(" OR ")
							.append("(phonetic_name GLOB ? OR phonetic_name GLOB ?)");

					args = Utils.combine(
							args,
							T9Utils.getPhoneticNameSqlArgsSDK11(curFilter.toString())
					);
				}

			}
			mQueryHandler.startQuery(42, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);
			break;

		case 60:
			mQueryHandler.cancelOperation(45);
			mQueryAdapter.setLoading(true);
			if (!TextUtils.isEmpty(curFilter)) {
				String[] selectionArgs = new String[] {
						"*" + curFilter + "*",
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				};
				// The first argument binds to data1 GLOB and the next four bind to the IN list, so
				// the MIME types must stay after the pattern.
				mQueryHandler.startQuery(45, mLastRequestId, uri, projection,
						"data1 GLOB ? AND mimetype in (?, ?, ?, ?) AND " + Contacts.IN_VISIBLE_GROUP + " = 1",
						selectionArgs, sortOrder);
			} else {
				// With an empty filter no query starts, even though the adapter is already marked
				// as loading. The end log line is also not reached.
				return;
			}
			break;

		case 80:
			mQueryHandler.cancelOperation(48);
			mYandexAdapter.setLoading(true);
			strWhere = null;
			args = null;
			if (!TextUtils.isEmpty(curFilter)) {
				strWhere = new StringBuilder();
				strWhere.append("(word GLOB ? OR word GLOB ?)");
				args = new String[] {
						curFilter + "*",
						"*[ ]" + curFilter + "*",
				};
			}
			// An empty filter sends a null selection, which returns every row of the URI.
			mQueryHandler.startQuery(48, mLastRequestId, uri, projection, strWhere == null ? null : strWhere.toString(), args, sortOrder);
			break;

		case 100:
			mQueryHandler.cancelOperation(49);
			mPhoneticAdapter.setLoading(true);
			// The MIME type is written into the SQL as a literal, not bound as an argument.
			strWhere = new StringBuilder("in_visible_group").append("=1")
					.append(" AND ")
					.append(ContactsContract.Data.MIMETYPE).append("='").append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).append("'");
			if (!TextUtils.isEmpty(curFilter)) {
				// In a StructuredName row, data9, data7 and data8 hold the phonetic family, given
				// and middle names. The six placeholders need six values from
				// getPhoneticNameSqlArgsSDK8 in this order. With an empty filter no query starts,
				// and the adapter stays marked as loading.
				strWhere.append(" AND ")
						.append("((data9 GLOB ? OR data9 GLOB ?) OR (data7 GLOB ? OR data7 GLOB ?) OR (data8 GLOB ? OR data8 GLOB ?))");

				args = T9Utils.getPhoneticNameSqlArgsSDK8(curFilter.toString());

				mQueryHandler.startQuery(49, mLastRequestId, uri, projection,
						strWhere.toString(), args, sortOrder);
			}
			break;

		case 90:
			mQueryHandler.cancelOperation(42);
			mContactsAdapter.setLoading(true);

            // Mode 90 borrows the URI, projection, selection and sort order of mode 40 or mode 10.
            // The group filter must name the id column that mode returns: Data.CONTACT_ID for data
            // rows, Contacts._ID for contact rows.
            int modeNew = mPrefs.isDisplayNameAndPhones() ? 40 : 10;
            strWhere = new StringBuilder(getContactSelection(modeNew));

            Uri uriToQuery = getUriToQuery(modeNew);

            // The returned ids are pasted into IN (...) as they are, so the value has to be a
            // comma-separated list of numbers.
            String contactsByGroup = ContactsUtils.getContactsIdByGroupId(getContentResolver(), mGroupId);

			if (!TextUtils.isEmpty(contactsByGroup)) {
				strWhere.append(" AND ")
						.append(mPrefs.isDisplayNameAndPhones() ? Data.CONTACT_ID : Contacts._ID);

				strWhere.append(" IN (").append(contactsByGroup).append(")");
			} else {
				// An empty group yields the always-false 1=2. The list then comes back empty
				// instead of showing every contact or failing on an empty IN ().
				strWhere = new StringBuilder("1=2");
			}
			mQueryHandler.startQuery(42, mLastRequestId,
                    uriToQuery,
					getProjectionForQuery(modeNew),
					strWhere.toString(), null, getSortOrder(modeNew));
			break;

		case 95:
			mQueryHandler.cancelOperation(42);
			mContactsAdapter.setLoading(true);

			// modeNew and uriToQuery are declared in case 90. All cases share one switch scope, so
			// they are reassigned here rather than declared again.
			modeNew = mPrefs.isDisplayNameAndPhones() ? 40 : 10;
			uriToQuery = getUriToQuery(modeNew);

			String contactsByOrg = ContactsUtils.getContactsIdByOrg(getContentResolver(), mCompanyData);
			strWhere = new StringBuilder(getContactSelection(modeNew))
					.append(" AND ")
					.append(mPrefs.isDisplayNameAndPhones() ? Data.CONTACT_ID : Contacts._ID)
					.append(" IN (")
					.append(contactsByOrg)
					.append(")");

			mQueryHandler.startQuery(42, mLastRequestId,
					uriToQuery,
					getProjectionForQuery(modeNew),
					strWhere.toString(), null,
					getSortOrder(modeNew));
			break;

		default:
			break;
		}

        Debug.log("startQuery end; modeToLoad=" + modeToLoad);
	}

	private String getContactSelection(int mode) {
		// Every contact selection is limited to contacts in visible groups.
		if (!mPrefs.isContactsWithPhones())
			return "in_visible_group=1";
		// only mode 10 is limited to contacts that have a phone number
		return "in_visible_group=1" + (mode == 10 ? " AND has_phone_number=1" : "");
	}

	/**
	 * Only -1 is rejected here; any other position goes straight to the adapter.
	 */
	private Uri getSelectedUri(int position) {
		if (position == -1) {
			throw new IllegalArgumentException("Position not in list bounds");
		}
		return getContactUri(position);
	}

	private Uri getContactUri(int position) {
		if (position == -1) {
			throw new IllegalArgumentException("Position not in list bounds");
		}
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		// Column indexes are looked up for the mode of the row at this position, since rows of the
		// merged list can come from different queries.
		long contactId = cursor.getLong(getContactIdColumnIndex(getMode(position)));
		String lookupKey = cursor.getString(getLookupColumnIndex(getMode(position)));
		return Contacts.getLookupUri(contactId, lookupKey);
	}

	private void setupKeypad() {
		setupKeypadButton(R.id.btnOne);
		setupKeypadButton(R.id.btnTwo);
		setupKeypadButton(R.id.btnThree);
		setupKeypadButton(R.id.btnFour);
		setupKeypadButton(R.id.btnFive);
		setupKeypadButton(R.id.btnSix);
		setupKeypadButton(R.id.btnSeven);
		setupKeypadButton(R.id.btnEight);
		setupKeypadButton(R.id.btnNine);
		setupKeypadButton(R.id.btnStar);
		setupKeypadButton(R.id.btnZero);
		setupKeypadButton(R.id.btnPound);
		setupTextOnKeypadButtons();
		setupDialbarButtons();


		// Underlines are hidden when either the preference is set or the theme turns them off.
		// Star and pound have no underline view.
		if (sp.getBoolean("hide_underline_view_in_dialpad_pref", false) || !mThemeConfig.currentTheme.showUnderline) {
			findViewById(R.id.oneUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.twoUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.threeUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.fourUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.fiveUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.sixUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.sevenUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.eightUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.nineUnder).setVisibility(View.INVISIBLE);
			findViewById(R.id.zeroUnder).setVisibility(View.INVISIBLE);
		}
	}

	private void setupKeypadColors() {
		setupKeypadColor(R.id.onePrimary, R.id.oneSecondary, R.id.one, R.id.oneUnder);
		setupKeypadColor(R.id.twoPrimary, R.id.twoSecondary, R.id.two, R.id.twoUnder);
		setupKeypadColor(R.id.threePrimary, R.id.threeSecondary, R.id.three, R.id.threeUnder);
		setupKeypadColor(R.id.fourPrimary, R.id.fourSecondary, R.id.four, R.id.fourUnder);
		setupKeypadColor(R.id.fivePrimary, R.id.fiveSecondary, R.id.five, R.id.fiveUnder);
		setupKeypadColor(R.id.sixPrimary, R.id.sixSecondary, R.id.six, R.id.sixUnder);
		setupKeypadColor(R.id.sevenPrimary, R.id.sevenSecondary, R.id.seven, R.id.sevenUnder);
		setupKeypadColor(R.id.eightPrimary, R.id.eightSecondary, R.id.eight, R.id.eightUnder);
		setupKeypadColor(R.id.ninePrimary, R.id.nineSecondary, R.id.nine, R.id.nineUnder);
		setupKeypadColor(R.id.zeroPrimary, R.id.zeroSecondary, R.id.zero, R.id.zeroUnder);
		// -1 means no such view; star and pound have only a digit label.
		setupKeypadColor(-1, -1, R.id.star, -1);
		setupKeypadColor(-1, -1, R.id.pound, -1);
	}

	private void setupKeypadButton(int id) {
		RelativeLayout button = (RelativeLayout) findViewById(id);
		button.setOnClickListener(this);
		button.setOnLongClickListener(this);

		button.setBackgroundResource(mThemeConfig.currentTheme.dialpadResID);
		// The preference value is in dip and is converted to pixels.
		button.getLayoutParams().height = Utils.convertDipToPix(mContext, mPrefs.getDialpadSize());
	}

	private void setupKeypadColor(int idRow1, int idRow2, int idDigit, int idUnder) {
		TextView tv;
		if (idRow1 != -1) {
			tv = (TextView) findViewById(idRow1);
			tv.setTextColor(mThemeConfig.currentTheme.fontColorKeypad1);
		}
		if (idRow2 != -1) {
			tv = (TextView) findViewById(idRow2);
			tv.setTextColor(mThemeConfig.currentTheme.fontColorKeypad2);
		}
		if (idDigit != -1) {
			tv = (TextView) findViewById(idDigit);
			tv.setTextColor(mThemeConfig.currentTheme.fontColorDigitsKeypad);
			if (mPrefs.isShadowDigitsKeypad()) {
				tv.setShadowLayer(1, 2, 2, mPrefs.getFontShadowColorDigitsKeypad());
			} else {
				// A radius of 0 removes the shadow layer.
				tv.setShadowLayer(0, 0, 0, mPrefs.getFontShadowColorDigitsKeypad());
			}
		}
		if (idUnder != -1)
			findViewById(idUnder).setBackgroundColor(mThemeConfig.currentTheme.fontColorDigitsKeypad);
	}

	private void setupDialbarButtons() {
		ImageButton imageBtn = (ImageButton) findViewById(R.id.btnDial);
		imageBtn.setOnClickListener(this);

		imageBtn.setBackgroundResource(mThemeConfig.currentTheme.dialactionResID);
		registerForContextMenu(imageBtn);
	}

	/**
	 * Null means no call-log limit is added to the selection.
	 */
	private String mCallLogLimitWhere = null;

	private Context mContext;

	private MergeAdapter mAdapter;
    private ContactItemListAdapter mFreqAdapter;
    private ContactItemListAdapter mFavsAdapter;
    private ContactItemListAdapter mCallsAdapter;
    private ContactItemListAdapter mContactsAdapter;
    private ContactItemListAdapter mPhonesAdapter;
    private ContactItemListAdapter mQueryAdapter;
    private ContactItemListAdapter mYandexAdapter;
    private ContactItemListAdapter mPhoneticAdapter;
    private QueryHandler mQueryHandler;
    /**
     * Passed as the cookie of every query started here.
     */
    private int mLastRequestId;

	/**
	 * These builders are final and reused; each query reads their current contents when it is
	 * built.
	 */
	private final StringBuilder curFilter = new StringBuilder();
	private final StringBuilder curFilterNumbers = new StringBuilder();
	private final StringBuilder curFilterForMatching = new StringBuilder();

	private SharedPreferences sp;

	private Prefs mPrefs;

	private boolean mIsKorean;

    private String mCompanyData = null;

    private long mGroupId;
}
