package me.dialer.DialerOne;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import com.actionbarsherlock.view.MenuItem;
import java.util.HashMap;

import me.dialer.DialerOne.accessor.ContactAbstractAccessor;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.vc.AutoResizeEditText;
import me.dialer.DialerOne.ya.db.YaWordsDatabaseHelper;

public class DialerActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, View.OnClickListener,
		View.OnLongClickListener, View.OnKeyListener {

    private ContactAbstractAccessor contactAccessor;

	private static final String[] DATA_SUMMARY_PROJECTION = new String[] {
        Data.CONTACT_ID,
        Data.DISPLAY_NAME,
        Contacts.STARRED,
        Data.TIMES_CONTACTED,
        Data.CONTACT_PRESENCE,
        Data.PHOTO_ID,
        (Constants.SDK_VERSION > 10 ? Contacts.HAS_PHONE_NUMBER : Contacts.IN_VISIBLE_GROUP),
        Contacts.LOOKUP_KEY,
        Contacts.DISPLAY_NAME_ALTERNATIVE,
	   Phone._ID
	};

    private static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        Contacts._ID,                   //0
        Contacts.DISPLAY_NAME,          //1
        Contacts.STARRED,               //2
        Contacts.TIMES_CONTACTED,       //3
        Contacts.CONTACT_PRESENCE,      //4
        Contacts.PHOTO_ID,              //5
        Contacts.HAS_PHONE_NUMBER,      //6
        Contacts.LOOKUP_KEY,             //7
       (Constants.SDK_VERSION >= 8 ? Contacts.DISPLAY_NAME_ALTERNATIVE : Contacts.DISPLAY_NAME) //8
    };
    private static final String[] PHONES_PROJECTION = new String[] {
        Phone._ID,                  		//	0
        Phone.TYPE,                 		//  1
        Phone.LABEL,                		//  2
        Phone.NUMBER,               		//  3
        Data.CONTACT_PRESENCE,      		//  4
        Data.PHOTO_ID,              		//  5
        Phone.DISPLAY_NAME,         		//  6
        Contacts.LOOKUP_KEY,             	//  7
        Phone.CONTACT_ID, 					  //  8
        Contacts.STARRED,               	// 9
        (Constants.SDK_VERSION >= 8 ? Contacts.DISPLAY_NAME_ALTERNATIVE : Contacts.DISPLAY_NAME), //10
        Data.IS_SUPER_PRIMARY		              // 11
    };
    public static final String[] CALL_LOG_PROJECTION = new String[] {
        CallLog.Calls._ID, 			//0
        CallLog.Calls.NUMBER,		//1
        CallLog.Calls.DATE,			//2
        CallLog.Calls.DURATION,		//3
        CallLog.Calls.TYPE,			//4
        CallLog.Calls.CACHED_NAME,	//5
        CallLog.Calls.CACHED_NUMBER_TYPE,	//6
        CallLog.Calls.CACHED_NUMBER_LABEL	//7
    };
    private static final String[] YA_KEYWORDS_PROJECTION = new String[] {
    	"_id",//0
    	"rating",
    	"word",
    	"cat_id"
    	};
    /**
     * The raw data7, data9, data8 and data1 columns are read directly. This projection is queried
     * only below SDK 11.
     */
    private static final String[] PHONETIC_PROJECTION = new String[] {
    	Phone.CONTACT_ID,		            // 0
    	Phone.LOOKUP_KEY,                   // 1
        Contacts.STARRED,               	// 2
        Contacts.TIMES_CONTACTED,       	// 3
        Contacts.CONTACT_PRESENCE,      	// 4
        Contacts.PHOTO_ID,              	// 5
        "data7",                            // 6 phonetic given name
        "data9",                            // 7 phonetic family name
        "data8",                            // 8 phonetic middle name
        "data1",				            // 9 structured display name
        Contacts._ID
    };

    private boolean mNoDataFound = false;
    private boolean mNoDataPhonesFound = false;
    private boolean mNoDataCallsFound = false;
    private boolean mNoDataQueryFound = false;
    private boolean mNoDataYandexFound = false;
    private boolean mNoPhoneticNameFound = false;


    private long mWhenSwipeStarted = 0;
	private ContactItemListAdapter mCallsAdapter;

    private MergeAdapter mAdapter;

    private QueryHandler mQueryHandler;
    private String mSearchFilter;
    private Prefs mPrefs;
    private int mLastRequestId;
    private Context mContext;
    private MenuItem mSearchMenuItem;
    private int mMode;
    private Uri mDialUri;
    private AutoResizeEditText dialText;

    private final StringBuilder curFilter = new StringBuilder();
    private final StringBuilder curFilterNumbers = new StringBuilder();
    private final StringBuilder curFilterForMatching = new StringBuilder();

    private boolean isAfterCallIntent;

    private boolean mItemClicked;
    private boolean mScrollToTop;

    private final HashMap<String, CallsCountInfo> mapCallsCount = new HashMap<String, CallsCountInfo>();
    private static final class CallsCountInfo {
    	/**
    	 * Status sentinels are used only in missed-only mode. In that mode only countMissed ever
    	 * grows, so getCallsCount equals the missed count.
    	 */
    	public static final int CALC_MISSED = -4;
	    public static final int DONT_CALC_MISSED = -3;
	    public int status;
	    public int countIncoming;
	    public int countOutgoing;
	    public int countMissed;
	    public final String number;
	    public CallsCountInfo(int _countIncoming, int _countOutgoing, int _countMissed, final String _number) {
	    	this.countIncoming = _countIncoming;
			this.countOutgoing = _countOutgoing;
			this.countMissed = _countMissed;
	    	this.number = _number;
		}

		public int getCallsCount(){
		    return countIncoming + countOutgoing + countMissed;
		}
	}

     private void isDialIntent(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_DIAL.equals(action)) {
            final Uri data = intent.getData();
            // Only tel: URIs fill the dialer. The text field gets the formatted number, while the
            // three filters get the raw scheme-specific part. resetFilter runs first, so the
            // filters hold only this number.
            if (data != null && "tel".equals(data.getScheme())) {
                final String phoneNumber = data.getSchemeSpecificPart();
                setFormattedDigits(phoneNumber);

                resetFilter();
                curFilter.append(phoneNumber);
                curFilterForMatching.append(phoneNumber);
                curFilterNumbers.append(phoneNumber);

                mDialUri = data;
            } else {
                // A VIEW or DIAL intent with no tel: data, but with the call-log MIME type, marks
                // the screen as opened after a call.
                final String type = intent.getType();
                if (CallLog.Calls.CONTENT_TYPE.equals(type)) {
                  isAfterCallIntent = true;
                }
            }
        }
    }

     private void setFormattedDigits(String data) {
        // strip the non-dialable numbers out of the data string
        String dialString = PhoneNumberUtils.extractNetworkPortion(data);
        // The text is replaced only when both the dialable portion and its formatted form are
        // non-empty. Otherwise the field keeps its old contents.
        if (!TextUtils.isEmpty(dialString)) {
            dialString = PhoneNumberUtils.formatNumber(dialString);
            if (!TextUtils.isEmpty(dialString)) {
                Editable digits = dialText.getText();
                digits.replace(0, digits.length(), dialString);
            }
        }
	}

	 @Override
     public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
    	// Clicks are ignored while the merged adapter is still loading.
    	if(!this.mAdapter.isLoading()){
		    if(position == -1){
				    Debug.log("Position not in list bounds");
				    return;
			}
            // A click within 500 ms of a swipe start is dropped, so a swipe that ends on a row
            // does not also open or call it.
            if((System.currentTimeMillis() - mWhenSwipeStarted) >= 500){//если swip не был активирован менее 0,5с назад
			     mItemClicked = true;

			     final Cursor cursor = (Cursor) this.mAdapter.getItem(position);
			     if(mPrefs.isCallByClick()){
				      // When call-by-click places a call or SMS, nothing else happens. Otherwise
				      // the click falls through to the per-section action below.
				      final boolean isCalled = this.callOrSmsContact(cursor, position, false, false, false, false, false, false);
				      if(isCalled)
				    	  return;
			     }

			     // The mode comes from the position, because the merged adapter mixes sections
			     // from different queries.
			     final int adapterMode = getMode(position);
	        	if(adapterMode == 50){ // call log
		            try {
		                // Column 1 is the number and column 5 the cached name, as in
		                // CALL_LOG_PROJECTION.
		                final String phoneNumber = cursor.getString(1);
		                final String contactName = cursor.getString(5);

		                if(mPrefs.isOpenContact()){
		                	long personId = ContactsUtils.getPersonIdByPhoneNumber(getContentResolver(), phoneNumber);
		                	if(personId > 0) {
		                		try {
									final Intent intentContact = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contacts.CONTENT_URI, personId));
									startActivity(intentContact);
								} catch (ActivityNotFoundException anfe) {
									Debug.err("Error in onListItemClick", anfe);
								}
		                		// This returns even when no activity could show the contact, so
		                		// the call detail screen is not opened instead.
		                		return;
		                	}
		                }
		                final Intent intentCalls = new Intent(mContext, CallDetailActivity.class);
		                // id is the call-log _ID of the row, taken from column 0.
		                intentCalls.setData(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id));
		                intentCalls.putExtra("contactName", contactName);
		                intentCalls.putExtra("contactNumber", phoneNumber);
		                startActivity(intentCalls);
		           } catch (CursorIndexOutOfBoundsException ciofe) {
                       Debug.err("Error in onListItemClick", ciofe);
		           }
	           } else if (adapterMode == 80) { // Yandex keywords
	        	   launchYandexSearch(cursor);
	           }else {
		            // A row id of -1 has no URI to open.
		            if(id == -1){
		            	return;
		            }
		            try {
                        final Uri uri = getSelectedUri(position);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception ex) {
                    	Debug.err("Error in onListItemClick. ", ex);
                    }
	           }
            }
        }
	 }

	 /**
	  * The three mode switches must stay in step: each mode's URI, projection and sort order must
	  * fit together. Any unknown mode falls back to the contacts URI and projection.
	  */
	 private Uri getUriToQuery(int mode) {
		 switch (mode) {
		    case 10:
		    case 20:
		    case 30: {
		    	return Contacts.CONTENT_URI;
		    }
		    case 35:{
		    	return Contacts.CONTENT_STREQUENT_URI;
		    }
		    case 40:
		    case 41:{
		    	return Phone.CONTENT_URI;
		    }
		    case 50:{
		    	return CallLog.Calls.CONTENT_URI;
		    }
		    case 60:{
		    	return Data.CONTENT_URI;
		    }
		    case 80:{
		    	return YaWordsDatabaseHelper.CONTENT_URI;
		    }
            case 100:{
		    	return Data.CONTENT_URI;
		    }
		    default:{
		    	return Contacts.CONTENT_URI;
		    }
		    }
	 }

	 private String[] getProjectionForQuery(int mode) {
		 switch (mode) {
		    case 10:
		    case 20:
		    case 30:
		    case 35:{
		    	return CONTACTS_SUMMARY_PROJECTION;
		    }

		    case 40:
		    case 41:
		    	return PHONES_PROJECTION;

		    case 50:{
		    	return CALL_LOG_PROJECTION;
		    }
		    case 60:{
		    	return DATA_SUMMARY_PROJECTION;
		    }
		    case 80:{
		    	return YA_KEYWORDS_PROJECTION;
		    }
            case 100:{
            	return PHONETIC_PROJECTION;
        	}
		    default:{
		    	return CONTACTS_SUMMARY_PROJECTION;
		    }
		    }
	 }

	 private String getSortOrder(int mode) {
		 switch (mode) {
		    case 50:{
		    	return CallLog.Calls.DATE + " DESC";
		    }
		    case 60:{
		    	StringBuilder res = new StringBuilder();
		    	// Usage count sorts first only when the option is on and a numeric filter has been
		    	// typed. Name order then breaks ties.
		    	if (mPrefs.isSortByTimesContacted()) {
					if(curFilterNumbers.length() > 0){
                        res.append(Contacts.TIMES_CONTACTED + " DESC, ");
	    			}
                }
                res.append(Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                return res.toString();
		    }
		    case 80:{
		    	return "rating DESC, word ASC";
		    }
            case 100:{
            	return "data1 COLLATE LOCALIZED ASC";
        	}
            default: {
            	StringBuilder res = new StringBuilder();
            	// No space follows the comma here. SQL accepts that, since the accessor's sort
            	// order is appended directly.
            	if (mPrefs.isSortByTimesContacted() && curFilterNumbers.length() > 0) {
					res.append(Contacts.TIMES_CONTACTED + " DESC,");
				}

		    	String contactsSortOrder = contactAccessor.getSortOrder(mPrefs.isSortOrderAlternative());
				res.append(contactsSortOrder);
				return res.toString();
            }
		    }
	 }

	// Collapses the call log to one row per cached name (or number) and counts calls per key
	private Cursor getDistinctCallLogCursor(final Cursor cursor) {
		final MatrixCursor matrixCursor;

		// The counts are rebuilt from scratch on every call, so running the query again does not
		// add to old totals.
		mapCallsCount.clear();
		matrixCursor = new MatrixCursor(CALL_LOG_PROJECTION);
    	// A null or empty input still yields a cursor with the call-log columns, so column indexes
    	// stay valid for readers.
    	if(cursor == null || !cursor.moveToFirst()){
    		return matrixCursor;
    	}
    	do {
    		final String NUMBER = cursor.getString(1);
    		final String CACHED_NAME = cursor.getString(5);
    		final int TYPE = cursor.getInt(4);
    		final long DURATION = cursor.getLong(3);

    		String sKey = CACHED_NAME;
    		if(TextUtils.isEmpty(sKey) || "-1".equals(sKey)){
    			sKey = NUMBER;
    			if(TextUtils.isEmpty(sKey) || "-1".equals(sKey)){
    				sKey = getApp().UNKNOWN_NAME;
    			}
    		}
    		addCallCount(sKey, DURATION, TYPE);

    		boolean isExists = false;
    		// This is a linear scan of the rows kept so far, so the cost grows with distinct
    		// entries times input rows. The first input row per key wins, so its id, date and type
    		// are the ones shown.
    		if(matrixCursor.moveToFirst()){
				do{
					if(TextUtils.isEmpty(CACHED_NAME)){
						if(NUMBER != null && NUMBER.equals(matrixCursor.getString(1))){
							isExists = true;
							break;
						}
					} else if(CACHED_NAME != null && CACHED_NAME.equals(matrixCursor.getString(5))){
						isExists = true;
						break;
					}
				}while(matrixCursor.moveToNext());
    		}
    		if (!isExists) {

                final long _ID = cursor.getLong(0);
        		final long DATE = cursor.getLong(2);

        		final String CACHED_NUMBER_TYPE;
        		// A null number type or label becomes "" in the collapsed row.
        		if(cursor.isNull(6)){
        			CACHED_NUMBER_TYPE = "";
        		} else {
        			CACHED_NUMBER_TYPE = cursor.getString(6);
        		}
				final String s;
        		if(cursor.isNull(7)){
        			s = "";
        		} else {
        			s = cursor.getString(7);
        		}
                // The value order must match CALL_LOG_PROJECTION, indexes 0 to 7.
                final String[] row = { String.valueOf(_ID), NUMBER,
                		String.valueOf(DATE), String.valueOf(DURATION), String.valueOf(TYPE), CACHED_NAME, CACHED_NUMBER_TYPE, s };
                matrixCursor.addRow(row);
    		}
    	}while(cursor.moveToNext());
    	return matrixCursor;
	}

	private void addCallCount(final String key, final long duration, final int callType) {
		if(key == null)
			return;

		// Example of the missed-only count, with input rows in this order: missed, incoming with
		// duration 0, incoming with duration 30, missed. This gives countMissed = 2. After the
		// first call with a duration above 0, later missed calls are ignored. An outgoing call
		// with duration 0 does not stop the counting.
		if(mPrefs.isShowOnlyMissedCount()){
			boolean containsKey = false;
			CallsCountInfo cci;
			if(mapCallsCount.containsKey(key)){
				cci = mapCallsCount.get(key);
				containsKey = true;
			} else {
				cci = new CallsCountInfo(0, 0, 0, key);
				cci.status = CallsCountInfo.CALC_MISSED;
			}
			// missed calls are counted only until a call with a non-zero duration was seen
			if((CallLog.Calls.MISSED_TYPE == callType || (CallLog.Calls.INCOMING_TYPE == callType && duration == 0)) && cci.status == CallsCountInfo.CALC_MISSED){
				cci.countMissed++;
			} else if(duration > 0){
				cci.status = CallsCountInfo.DONT_CALC_MISSED;
			}
			if(!containsKey){
				mapCallsCount.put(key, cci);
			}
		} else {
			// Here an incoming call with duration 0 counts as incoming. Any type other than
			// incoming or outgoing counts as missed.
			CallsCountInfo itemCci;

			if(mapCallsCount.containsKey(key)){
				itemCci = mapCallsCount.get(key);
			} else {
				itemCci = null;
			}

			CallsCountInfo cci;
			if(itemCci == null){
				cci = new CallsCountInfo(0, 0, 0,  key);
			} else {
				cci = itemCci;
			}
			if(CallLog.Calls.INCOMING_TYPE == callType) {
				if(itemCci == null){
					cci.countIncoming = 1;
				} else {
					cci.countIncoming++;
				}
			}
			else if(CallLog.Calls.OUTGOING_TYPE == callType) {
				if(itemCci == null){
					cci.countOutgoing = 1;
				} else {
					cci.countOutgoing++;
				}
			}
			else {
				if(itemCci == null){
					cci.countMissed = 1;
				} else {
					cci.countMissed++;
				}
			 }
	    	mapCallsCount.put(key, cci);
		}
	}

    private void doCall(final String phoneNumber) {
    	ContactsUtils.initiateCall(this, phoneNumber);
	}

	private void doSms(final String phoneNumber) {
		ContactsUtils.initiateSms(this, phoneNumber);
	}

	private void hideSearchView(){
		// The filter is cleared only when the search view was expanded. A collapsed view leaves
		// mSearchFilter as is.
		if(mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
			mSearchMenuItem.collapseActionView();
			mSearchFilter = "";
		}
	}

	private void cancelAllPendingQueries() {
		// Only these seven tokens are cancelled. Operations started under any other token keep
		// running.
		mQueryHandler.cancelOperation(42);
		mQueryHandler.cancelOperation(44);
		mQueryHandler.cancelOperation(47);
		mQueryHandler.cancelOperation(50);
		mQueryHandler.cancelOperation(43);
		mQueryHandler.cancelOperation(45);
		mQueryHandler.cancelOperation(48);
	}

    void startQuery() {
    	startQuery(mMode);
    }

    void startQueryAll() {
    	Debug.log("startQueryAll");
    	hideSearchView();

        mLastRequestId++;
        mScrollToTop = true;

        // When calls are not searched, or are known to be empty, the calls adapter drops its
        // cursor so old call rows are not shown.
        if(mPrefs.isSearchInCalls() && !mNoDataCallsFound){
	        startQuery(50);
	    } else if(mCallsAdapter.getCursor() != null){
	    	mCallsAdapter.changeCursor(null);
	    }

        // Each query below is skipped while its mNoData flag is set.
        if(mPrefs.isDisplayNameAndPhones() && !mNoDataFound){
	        startQuery(40);
        }  else {
	        if(!mNoDataFound)
	        	startQuery(10);

	        // Matching phone numbers needs at least 3 filter characters. It runs only when names
	        // and phones are not already shown together, since that mode's query already returns
	        // phones.
	        if(curFilterForMatching.length() >= 3 && !mNoDataPhonesFound){
		        startQuery(41);
	        }
        }

        // Data and keyword searches also need at least 3 filter characters.
        if(mPrefs.isInclusiveSearch() && curFilterForMatching.length() >= 3 && !mNoDataQueryFound){
        	startQuery(60);
	    }

        if(mPrefs.isYandexSearch() && curFilterForMatching.length() >= 3 && !mNoDataYandexFound){
        	startQuery(80);
        }

        // The phonetic search has no minimum filter length. It is limited to SDK versions below
        // 11.
        if(mPrefs.isPhoneticSearch() && Constants.SDK_VERSION < 11 && !mNoPhoneticNameFound){
        	startQuery(100);
        }
    }

}
