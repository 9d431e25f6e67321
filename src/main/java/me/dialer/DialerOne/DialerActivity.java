package me.dialer.DialerOne;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneStateListener;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.zenvono.navigationdrawer.compat.SherlockActionBarDrawerToggle;
import java.util.HashMap;

import me.dialer.DialerOne.accessor.ContactAbstractAccessor;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.service.DialerService;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.DoPhoneNumberFormattingTextWatcher;
import me.dialer.DialerOne.utils.UriUtils;
import me.dialer.DialerOne.utils.loaders.ContactInfoLoader;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;
import me.dialer.DialerOne.utils.loaders.RawInfoLoader;
import me.dialer.DialerOne.vc.AutoResizeEditText;
import me.dialer.DialerOne.vc.FixedListView;
import me.dialer.DialerOne.vc.SwipeListViewTouchListener;

/**
 * Main dialer screen. It handles list clicks, long clicks, context menus, keys and plain clicks
 * through the listener interfaces it implements.
 */
public class DialerActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
		View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

	private static final int DIALOG_WHATS_NEW = 1;
	private static final int DIALOG_FILTER_CALLS = 2;
	private static final int DIALOG_EDIT_NUMBER = 3;
	private static final int DIALOG_WHATS_NEW_FOR_OLD = 4;
	private static final int DIALOG_WHATS_NEW_FOR_SIDEBAR = 5;

	protected final static int MODE_STARRED = 20;
	protected final static int MODE_NAME = 10;
	private final static int MODE_YANDEX = 80;
	private final static int MODE_PHONETIC_NAME = 100;
	private final static int MODE_QUERY = 60;
	protected final static int MODE_CALL_LOG = 50;
	private static final int MODE_FREQUENT = 30;
	private static final int MODE_STREQUENT = 35;
	private static final int MODE_PHONE = 40;
	private static final int MODE_PHONE_EXT = 41;
	private static final int MODE_GROUP = 90;
	private static final int MODE_COMPANY = 95;

	/**
	 * Request codes are a separate number space from the dialog ids above, so the shared values 1
	 * to 3 do not collide.
	 */
	private static final int REQUEST_CODE_COMPANY = 1;
	private static final int REQUEST_CODE_GROUPS = 2;
	private static final int REQUEST_CODE_FIRST_LAUNCH = 3;

	// context menu item ids
	private static final int ContextMenuOpen = 24;
	private static final int ContextMenuSpeedDial = 20;
	private static final int ContextMenuCreateAdd = 22;
	private static final int ContextMenuEditBeforeCall = 23;
	private static final int ContextMenuCalendarEvent = 21;
	private static final int ContextMenuRemoveCall = 25;
	private static final int ContextMenuRemovePersonsCall = 26;
	private static final int ContextMenuSMS = 27;
	private static final int ContextMenuShare = 28;
	private static final int ContextMenuSendContact = 29;
	private static final int ContextMenuCopyToClipboard = 30;
	private static final int ContextMenuOpenCalls = 31;
	private static final int ContextMenuDTMF = 32;
	private static final int ContextMenuFavorite = 33;
	private static final int ContextMenuDelFrequently = 34;
	private static final int ContextMenuDelAllFrequently = 35;
	private static final int ContextMenuWebSearch = 37;
	private static final int ContextMenuCallViaViber = 36;
	private static final int ContextMenuSkypeOut = 38;
	private static final int ContextMenuDialSkypeOut = 39;
	private static final int ContextMenuDialAddPrefix = 40;
	private static final int ContextMenuDialSendSms = 41;

	// Phone projection
	private static final String[] PHONES_PROJECTION = new String[] {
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
			"is_super_primary", };
	/**
	 * Indices into PHONES_PROJECTION. Reordering that array requires updating these and the PHONE_
	 * constants further down.
	 */
	private static final int PHONE_ID_COLUMN_INDEX = 0;
	private static final int PHONE_TYPE_COLUMN_INDEX = 1;
	private static final int PHONE_LABEL_COLUMN_INDEX = 2;
	private static final int PHONE_NUMBER_COLUMN_INDEX = 3;
	private static final int PHONE_LOOKUP_KEY = 7;

	private static final String[] DATA_SUMMARY_PROJECTION = new String[] {
			Data.CONTACT_ID,
			Data.DISPLAY_NAME,
			Data.STARRED,
			Data.TIMES_CONTACTED,
			Contacts.CONTACT_PRESENCE,
			Contacts.PHOTO_ID,
			Constants.SDK_VERSION > 10 ? Contacts.HAS_PHONE_NUMBER : Contacts.IN_VISIBLE_GROUP,
			Contacts.LOOKUP_KEY,
			Contacts.DISPLAY_NAME_ALTERNATIVE,
			Contacts._ID };
	/**
	 * Indices into DATA_SUMMARY_PROJECTION. Index 6 holds HAS_PHONE_NUMBER only above SDK 10; on
	 * older SDKs the same slot holds IN_VISIBLE_GROUP.
	 */
	private static final int SUMMARY_ID_COLUMN_INDEX = 0;
	private static final int SUMMARY_NAME_COLUMN_INDEX = 1;
	private static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
	private static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
	private static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;
	private static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
	private static final int SUMMARY_HAS_PHONE_COLUMN_INDEX = 6;
	private static final int SUMMARY_LOOKUP_KEY = 7;
	private static final int SUMMARY_DISPLAY_NAME_ALTERNATIVE_COLUMN_INDEX = 8;

	/**
	 * The first nine columns follow the same order as DATA_SUMMARY_PROJECTION, so the SUMMARY_
	 * indices line up with this array too. Below SDK 8, the last slot repeats DISPLAY_NAME so that
	 * index 8 still exists.
	 */
	private static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
			Contacts._ID,
			Contacts.DISPLAY_NAME,
			Contacts.STARRED,
			Contacts.TIMES_CONTACTED,
			Contacts.CONTACT_PRESENCE,
			Contacts.PHOTO_ID,
			Contacts.HAS_PHONE_NUMBER,
			Contacts.LOOKUP_KEY,
			Constants.SDK_VERSION >= 8 ? Contacts.DISPLAY_NAME_ALTERNATIVE : Contacts.DISPLAY_NAME, };

	/**
	 * Also indices into PHONES_PROJECTION. Below SDK 8, index 10 repeats display_name, so reading
	 * the alternative name then returns the primary name.
	 */
	private static final int PHONE_DISPLAY_NAME_COLUMN_INDEX = 6;
	private static final int PHONE_PHOTO_ID_COLUMN_INDEX = 5;
	private static final int PHONE_STARRED_COLUMN_INDEX = 9;
	private static final int PHONE_CONTACT_ID_COLUMN_INDEX = 8;
	private static final int PHONE_DISPLAY_NAME_ALTERNATIVE_COLUMN_INDEX = 10;

	private static final int CONTACT_INFO_CACHE_SIZE = 100;

	/** The projection to use when querying the call log table */
	public static final String[] CALL_LOG_PROJECTION = new String[] {
			RawContacts._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.CACHED_NAME, Calls.CACHED_NUMBER_TYPE,
			Calls.CACHED_NUMBER_LABEL
	};
	/**
	 * CALL_LOG_PROJECTION starts with RawContacts._ID, which is the plain "_id" column, so index 0
	 * is the call log row id.
	 */
	public static final int CALLER_ID_COLUMN_INDEX = 0;
	/** The data index of the caller number */
	public static final int CALLER_NUMBER_COLUMN_INDEX = 1;
	/** The data index of the call time */
	public static final int CALLER_DATE_COLUMN_INDEX = 2;
	/** The data index of the call duration */
	public static final int CALLER_DURATION_COLUMN_INDEX = 3;

	public static final int CALLER_CALL_TYPE_COLUMN_INDEX = 4;

	/** The data index of the caller's name */
	public static final int CALLER_NAME_COLUMN_INDEX = 5;
	/** the column index for the contact type (home, work, etc) */
	public static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;
	/** The type label, if a phone type is not available */
	public static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;

	/** Contacts lookup by phone */
	private static final String[] LOOKUPS_PHONES_PROJECTION = new String[] {
			"_id",
			"display_name",
			"type",
			"label",
			"number",
			"photo_id",
			"lookup", };
	/**
	 * Indices into LOOKUPS_PHONES_PROJECTION, in the same order as that array.
	 */
	private static final int LOOKUP_PERSON_ID_COLUMN_INDEX = 0;
	private static final int LOOKUP_NAME_COLUMN_INDEX = 1;
	private static final int LOOKUP_PHONE_TYPE_COLUMN_INDEX = 2;
	private static final int LOOKUP_LABEL_COLUMN_INDEX = 3;
	private static final int LOOKUP_MATCHED_NUMBER_COLUMN_INDEX = 4;
	private static final int LOOKUP_PHOTO_ID_COLUMN_INDEX = 5;
	private static final int LOOKUP_KEY_COLUMN_INDEX = 6;

	private static final String[] YA_KEYWORDS_PROJECTION = new String[] {
			"_id",
			"rating",
			"word",
			"cat_id",
	};

	private static final int YA_KEY_WORD_ID_COLUMN_INDEX = 0;
	private static final int YA_KEY_WORD_RATING_COLUMN_INDEX = 0 + 1;
	private static final int YA_KEY_WORD_NAME_COLUMN_INDEX = 0 + 2;
	private static final int YA_KEY_WORD_CAT_ID_COLUMN_INDEX = 0 + 3;

	private static final int QUERY_TOKEN = 42;
	private static final int QUERY_CALLS_TOKEN = 43;
	private static final int QUERY_FAVS_TOKEN = 44;
	private static final int QUERY_QUERY_TOKEN = 45;
	private static final int QUERY_YANDEX_TOKEN = 48;
	private static final int QUERY_FREQ_TOKEN = 47;
	private static final int QUERY_PHONETIC_TOKEN = 49;
	private static final int QUERY_PHONES_TOKEN = 50;
	private static final int UPDATE_TOKEN = 54;

	private static final String[] PHONETIC_PROJECTION = new String[] {
			"contact_id",
			"lookup",
			"starred",
			"times_contacted",
			"contact_presence",
			"photo_id",
			"data7", // index: 6
			"data9", // index: 7
			"data8", // index: 8
			"data1", // index: 9 (name column index)
			"_id", // index: 10
	};
	/**
	 * Indices into PHONETIC_PROJECTION. The display name is read from data1 at index 9, and _id at
	 * index 10 has no constant.
	 */
	private static final int PHONETIC_ID_COLUMN_INDEX = 0;
	private static final int PHONETIC_LOOKUP_KEY = 1;
	private static final int PHONETIC_STARRED_COLUMN_INDEX = 2;
	private static final int PHONETIC_TIMES_CONTACTED_COLUMN_INDEX = 3;
	private static final int PHONETIC_PRESENCE_STATUS_COLUMN_INDEX = 4;
	private static final int PHONETIC_PHOTO_ID_COLUMN_INDEX = 5;
	private static final int PHONETIC_GIVEN_NAME = 6;
	private static final int PHONETIC_FAMILY_NAME = 7;
	private static final int PHONETIC_MIDDLE_NAME = 8;
	private static final int PHONETIC_DISPLAY_NAME_COLUMN_INDEX = 9;

	public static String oldLanguage;

	private final static String SAVED_STATE = "dialer_saved_state";
	private static final int NUMBER_SEARCH_TRIGGER = 3;
	private static final int YANDEX_SEARCH_TRIGGER = 3;

	private boolean mNoDataFound = false;
	private boolean mNoDataPhonesFound = false;
	private boolean mNoDataCallsFound = false;
	private boolean mNoDataQueryFound = false;
	private boolean mNoDataYandexFound = false;
	@SuppressWarnings("unused")
	private boolean mNoPhoneticNameFound = false;

	// menu items constants
	private static final int MENU_ADD_CONTACTS = 1;
	private static final int MENU_SETTINGS = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_SPEED_DIAL = 4;
	private static final int MENU_2S_PAUSE = 5;
	private static final int MENU_WAIT = 6;
	private static final int MENU_CLEAR_CALL_LOG = 7;
	private static final int MENU_FAVS = 8;
	private static final int MENU_ALL_CONTACTS = 9;
	private static final int MENU_CALL_LOG = 10;
	private static final int MENU_DTMF = 11;
	private static final int MENU_SEND_SMS = 12;
	private static final int MENU_PASTE = 13;
	private static final int MENU_LAUNCH_CONTACTS = 14;

	private MenuItem mSearchMenuItem;
	private MenuItem mAddMenuItem;
	private int mModeDefault;
	private int mModeToLoadFromShortcut;
	/**
	 * -1 means no position has been recorded. It is set in onItemSelected when the selected row
	 * has no number.
	 */
	private int mCurrentListPosition = -1;

	private static final int CHANGE_LOCALIZATION = 1;

	private ContactPhotoLoader mContactPhotoLoader;
	private ContactInfoLoader mContactInfoLoader;
	private RawInfoLoader mRawInfoLoader;
	private long mWhenSwipeStarted = 0;

	/**
	 * Per-number call counts, kept in mapCallsCount.
	 */
	private static final class CallsCountInfo {
		public int countMissed;
		public int countOutgoing;
		public int countIncoming;
		public int status;
		/**
		 * Both status sentinels are negative, so they cannot be mistaken for a real count.
		 */
		public static final int DONT_CALC_MISSED = -3;
		public static final int CALC_MISSED = -4;
		public final String number;

		public CallsCountInfo(int countIncoming, int countOutgoing, int countMissed, String number) {
			this.countIncoming = countIncoming;
			this.countOutgoing = countOutgoing;
			this.countMissed = countMissed;
			this.number = number;
		}

		/**
		 * Plain int sum of the three counters. For example, 2 incoming, 1 outgoing and 3 missed
		 * gives 6.
		 */
		public int getCallsCount() {
			return countIncoming + countOutgoing + countMissed;
		}
	}

	private boolean mRefreshDataRequired;
	private String mCallLogLimitWhere = null;
	private ToneGenerator mToneGenerator;
	private final Object mToneGeneratorLock = new Object();
	private boolean mJustCreated;
	private Vibrator vibrator;
	private final StringBuilder curFilter = new StringBuilder();

	private final StringBuilder curFilterNumbers = new StringBuilder();
	private final StringBuilder curFilterForMatching = new StringBuilder();
	private final HashMap<String, CallsCountInfo> mapCallsCount = new HashMap<String, CallsCountInfo>();

	// for customized filter
	private String[] currentT9;
	private String[] currentVisibleT9;

	private ClipboardManager mClipboard;

	private AutoResizeEditText dialText;

	private Button btnYaSearch;
	private Button btnToggleKeypad;

	private ActionBarHelper mActionBar;

	/**
	 * Only a call log change re-queries at once. Any other URI, including null, just marks the
	 * data for a later refresh.
	 */
	private final class CustomContentObserver extends ContentObserver {

		public CustomContentObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Debug.log(">>> CustomContentObserver >>>");
			if (UriUtils.areEqual(CallLog.Calls.CONTENT_URI, uri)) {
				startQuery(MODE_CALL_LOG);
			} else {
				mRefreshDataRequired = true;
			}
		}
	}

	private final CustomContentObserver mCallLogObserver = new CustomContentObserver();
	private final CustomContentObserver mContactsObserver = new CustomContentObserver();

	private ThemeConfig mThemeConfig;
	private int mLastRequestId;
	private long mItemClickedTime = 0;

	private final LocalizationHandler mHandler = new LocalizationHandler(this);

	private LayoutInflater mLayoutInflater;
	private Prefs mPrefs;
	private Uri mDialUri;
	private SwipeListViewTouchListener mSwipeItemTouchListener;
	private int[] mSwipeList;

	private View keypadView;
	private Animation swipe_left_to_right;
	private Animation swipe_right_to_left;
	private LinearLayout layoutEmpty;

	/**
	 * Swiping is allowed only while the list is idle, so a scroll never triggers a swipe. Touch
	 * scrolling hides the dialpad in portrait only.
	 */
	private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mSwipeItemTouchListener.setEnabled(scrollState == SCROLL_STATE_IDLE);
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL && !isLandscapeOrientation()) {
				hideDialpad(true);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private final GestureDetector gestureDetector = new GestureDetector(this.mContext, new SwipeListener());

	private ContactAbstractAccessor contactAccessor;

	private DrawerLayout mDrawerLayout;
	private SherlockActionBarDrawerToggle mDrawerToggle;

	private String mGroupData = null;
	private String mDisplayLangCurrentSelection;
	private String mCompanyData = null;
	private long mGroupId;

	private class ActionBarHelper {
		private final ActionBar mActionBar;
		private CharSequence mDrawerTitle;
		private CharSequence mTitle;

		/**
		 * The support action bar is captured once here, so this helper must be built after the
		 * action bar exists.
		 */
		public ActionBarHelper() {
			mActionBar = getSupportActionBar();
		}

		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			// Both titles start as the activity title. setTitle later changes only the title shown
			// while the drawer is closed.
			mTitle = mDrawerTitle = getTitle();
		}

		public void hide() {
			mActionBar.hide();
		}

		public void onDrawerClosed() {
			mActionBar.setTitle(mTitle);
		}

		public void onDrawerOpened() {
			mActionBar.setTitle(mDrawerTitle);
		}

		public void setTitle(CharSequence title) {
			mTitle = title;
			mActionBar.setTitle(mTitle);
		}
	}

	public DialerActivity() {
		// Long presses are turned off so the swipe detector sees only flings and taps.
		gestureDetector.setIsLongpressEnabled(false);
	}

	private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Selecting a row replaces the dial field text with that row's number.
			Cursor cursor = (Cursor) mList.getAdapter().getItem(position);
			if (cursor != null) {
				try {
					final int currentMode = getMode(position);
					final Editable edt = dialText.getEditableText();
					edt.clear();
					if (!cursor.isNull(getNumberColumnIndex(currentMode))) {
						String phoneNumber = cursor.getString(getNumberColumnIndex(currentMode));
						// The values "-1" and "-2" are never copied into the dial field; the field
						// is left cleared.
						if (!"-1".equals(phoneNumber) && !"-2".equals(phoneNumber)) {
							edt.append(phoneNumber);
						}
					} else {
						// A row with no number keeps its position instead of filling the field.
						mCurrentListPosition = position;
					}
				} catch (Exception ex) {
					Debug.err("Error in onItemSelected. ", ex);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	final SearchView.OnQueryTextListener mSearchQueryTextListener = new SearchView.OnQueryTextListener() {

		public boolean onQueryTextChange(String newText) {
			// Text changes are ignored unless the search action view is expanded.
			if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
				mSearchFilter = newText;
				// Empty text goes through t9BackSpaceLong rather than filtering with an empty
				// string.
				if (TextUtils.isEmpty(newText)) {
					t9BackSpaceLong();
				} else {
					mAdapter.getFilter().filter(newText);
				}
			}
			return true;
		}

		// Submitting hides the keyboard, collapses the search view and resets the filter. The
		// search button is then hidden.
		public boolean onQueryTextSubmit(String query) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			mSearchView.clearFocus();
			mSearchMenuItem.collapseActionView();
			mSearchFilter = "";
			btnYaSearch.setVisibility(View.GONE);
			return true;
		}
	};

	private boolean mIsArabic, mIsKorean;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((DialerService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// mBoundService is null until connected and again after a disconnect, so every use
			// must check for null.
			mBoundService = null;
		}
	};

	private DialerService mBoundService;
	private boolean mIsBound;

	private ContactItemListAdapter mPhoneticAdapter;
	private ContactItemListAdapter mCallsAdapter;
	private ContactItemListAdapter mFavsAdapter;
	private ContactItemListAdapter mQueryAdapter;
	private ContactItemListAdapter mYandexAdapter;
	private ContactItemListAdapter mFreqAdapter;
	private ContactItemListAdapter mPhonesAdapter;
	private DoPhoneNumberFormattingTextWatcher mDoFormatter;
	private ContactItemListAdapter mContactsAdapter;

	private final PhoneStateListener mPhoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Any call state change clears the clicked flag and marks data stale for the next
			// refresh.
			mItemClicked = false;
			mRefreshDataRequired = true;
			super.onCallStateChanged(state, incomingNumber);
		}

	};
	private boolean isAfterCallIntent;
	private TextView textEmpty;
	private boolean mItemClicked;
	private Resources res;
	private FixedListView mList;
	private boolean mScrollToTop;
	private Drawable mDrawableIncoming;
	private Drawable mDrawableOutgoing;
	private Drawable mDrawableMissed;
	private SearchView mSearchView;
	private String mSearchFilter;
	private Context mContext;
	private MergeAdapter mAdapter;
	private int mMode;
	private QueryHandler mQueryHandler;
	private SharedPreferences sp;

	private int mDisplayLangCurrentSelectionPos = 0;
}
