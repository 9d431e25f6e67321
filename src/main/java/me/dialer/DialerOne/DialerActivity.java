/*
 * Runs the dialer screen: a T9 keypad above one list that merges sections for calls, contacts,
 * phone numbers, favorites, frequent contacts, other contact data and keywords. Each key press
 * extends three filter builders and calls startQueryAll. That method sends one asynchronous query
 * per enabled section through QueryHandler, tagged with a section token and with mLastRequestId as
 * cookie. onQueryComplete drops stale cookies, hands each cursor to its ContactItemListAdapter and
 * records which sections came back empty. The call log adapter resolves caller details on a
 * background QueryThread through an expiring cache. onResume chooses what to load from flags that
 * onCreate, onStop, the observers and incoming intents set.
 */
package me.dialer.DialerOne;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ResourceCursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.DialerKeyListener;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zenvono.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.dialer.DialerOne.accessor.ContactAbstractAccessor;
import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.mergecur.IDoAdapter;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.prefs.T9Preference;
import me.dialer.DialerOne.service.DialerService;
import me.dialer.DialerOne.speeddial.SpeedDialListActivity;
import me.dialer.DialerOne.speeddial.SpeedDialSetActivity;
import me.dialer.DialerOne.speeddial.SpeedDialUtils;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.ContactPresenceIconUtil;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.DoPhoneNumberFormattingTextWatcher;
import me.dialer.DialerOne.utils.ExpirableCache;
import me.dialer.DialerOne.utils.ImageUtils;
import me.dialer.DialerOne.utils.KoreanT9Utils;
import me.dialer.DialerOne.utils.T9Utils;
import me.dialer.DialerOne.utils.UriUtils;
import me.dialer.DialerOne.utils.Utils;
import me.dialer.DialerOne.utils.VersionHelper;
import me.dialer.DialerOne.utils.loaders.ContactInfoLoader;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;
import me.dialer.DialerOne.utils.loaders.RawInfoLoader;
import me.dialer.DialerOne.vc.AutoResizeEditText;
import me.dialer.DialerOne.vc.FixedListView;
import me.dialer.DialerOne.vc.OnSwipeGestureListener;
import me.dialer.DialerOne.vc.SwipeListViewTouchListener;
import me.dialer.DialerOne.ya.YaCompanyResultActivity;
import me.dialer.DialerOne.ya.db.YaWordsDatabaseHelper;

/**
 * The activity is itself the listener for list item clicks, list context menus, keypad and drawer
 * clicks and long clicks, and list key events. onClick, onLongClick and onKey therefore dispatch
 * on the view id.
 */
public class DialerActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
		View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

	/**
	 * Ids for the legacy managed dialogs. showDialog passes an id to onCreateDialog the first time
	 * and to onPrepareDialog on every show.
	 */
	private static final int DIALOG_WHATS_NEW = 1;
	private static final int DIALOG_FILTER_CALLS = 2;
	private static final int DIALOG_EDIT_NUMBER = 3;
	private static final int DIALOG_WHATS_NEW_FOR_OLD = 4;
	private static final int DIALOG_WHATS_NEW_FOR_SIDEBAR = 5;

	/**
	 * Each mode names the data source of a list section. ContactItemListAdapter keeps one in
	 * mAdapterMode, and the column-index helpers switch on it. The values are only compared for
	 * equality, but onResume treats a positive value as a mode to load and -1 as none, so new
	 * modes must stay positive.
	 */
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
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_COMPANY = 1;
	private static final int REQUEST_CODE_GROUPS = 2;
	private static final int REQUEST_CODE_FIRST_LAUNCH = 3;

	// context menu item ids
	private static final int ContextMenuOpen = 24;
	/**
	 * Context menu item ids. The dial-bar items and the list-row items share one switch in
	 * onContextItemSelected, so the values must stay distinct.
	 */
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
	 * Indexes into PHONES_PROJECTION. bindView and the column helpers use the same positions as
	 * literals: 3 number, 5 photo, 6 name, 8 contact id, 9 starred, 10 alternative name.
	 * Reordering the projection breaks both places. Below SDK 8 column 10 repeats display_name,
	 * which keeps index 10 valid there.
	 */
	private static final int PHONE_ID_COLUMN_INDEX = 0;
	private static final int PHONE_TYPE_COLUMN_INDEX = 1;
	private static final int PHONE_LABEL_COLUMN_INDEX = 2;
	private static final int PHONE_NUMBER_COLUMN_INDEX = 3;
	private static final int PHONE_LOOKUP_KEY = 7;

	/**
	 * Projection for MODE_QUERY rows from the Data table. Column 6 is the has-phone flag above SDK
	 * 10 and the visible-group flag otherwise; callOrSmsContact reads column 6 as the has-phone
	 * flag.
	 */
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
	 * Positions in DATA_SUMMARY_PROJECTION. CONTACTS_SUMMARY_PROJECTION shares indexes 0 to 8,
	 * which lets the column helpers treat MODE_QUERY rows like the contact modes.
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
	 * Projection for the contact-based modes. The last column falls back to display_name below SDK
	 * 8, so getSummaryDisplayNameColumnIndex may return 8 for the alternative name order on any
	 * SDK.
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
	 * Further positions in PHONES_PROJECTION, read by the phone modes.
	 */
	private static final int PHONE_DISPLAY_NAME_COLUMN_INDEX = 6;
	private static final int PHONE_PHOTO_ID_COLUMN_INDEX = 5;
	private static final int PHONE_STARRED_COLUMN_INDEX = 9;
	private static final int PHONE_CONTACT_ID_COLUMN_INDEX = 8;
	private static final int PHONE_DISPLAY_NAME_ALTERNATIVE_COLUMN_INDEX = 10;

	/**
	 * Entry limit for the call log adapter's ExpirableCache of caller details, keyed by number.
	 */
	private static final int CONTACT_INFO_CACHE_SIZE = 100;

	/** The projection to use when querying the call log table */
	public static final String[] CALL_LOG_PROJECTION = new String[] {
			RawContacts._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.CACHED_NAME, Calls.CACHED_NUMBER_TYPE,
			Calls.CACHED_NUMBER_LABEL
	};
	/**
	 * Positions in CALL_LOG_PROJECTION. getDistinctCallLogCursor builds its MatrixCursor with the
	 * same projection, so grouped and ungrouped call log cursors are read with the same indexes.
	 */
	public static final int CALLER_ID_COLUMN_INDEX = 0;
	/** The data index of the caller number */
	public static final int CALLER_NUMBER_COLUMN_INDEX = 1;
	/** The data index of the call time */
	public static final int CALLER_DATE_COLUMN_INDEX = 2;
	/** The data index of the call duration */
	public static final int CALLER_DURATION_COLUMN_INDEX = 3;

	/**
	 * Holds Calls.TYPE. bindView picks the incoming, outgoing or missed icon from it, and
	 * addCallCount counts calls by it.
	 */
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
	 * Positions in LOOKUPS_PHONES_PROJECTION, read as literals by queryContactInfo after a
	 * PhoneLookup query.
	 */
	private static final int LOOKUP_PERSON_ID_COLUMN_INDEX = 0;
	private static final int LOOKUP_NAME_COLUMN_INDEX = 1;
	private static final int LOOKUP_PHONE_TYPE_COLUMN_INDEX = 2;
	private static final int LOOKUP_LABEL_COLUMN_INDEX = 3;
	private static final int LOOKUP_MATCHED_NUMBER_COLUMN_INDEX = 4;
	private static final int LOOKUP_PHOTO_ID_COLUMN_INDEX = 5;
	private static final int LOOKUP_KEY_COLUMN_INDEX = 6;

	/**
	 * Projection for the keyword table behind MODE_YANDEX. The word at index 2 is shown as the row
	 * name and is passed to launchYandexSearch.
	 */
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

	/**
	 * Query tokens, one per section, so cancelOperation on one section leaves the other sections'
	 * queries running and onQueryComplete can route each cursor. Name, phone, group and company
	 * queries share QUERY_TOKEN and all land in the contacts adapter. UPDATE_TOKEN marks the
	 * missed-call reset.
	 */
	private static final int QUERY_TOKEN = 42;
	private static final int QUERY_CALLS_TOKEN = 43;
	private static final int QUERY_FAVS_TOKEN = 44;
	private static final int QUERY_QUERY_TOKEN = 45;
	private static final int QUERY_YANDEX_TOKEN = 48;
	private static final int QUERY_FREQ_TOKEN = 47;
	private static final int QUERY_PHONETIC_TOKEN = 49;
	private static final int QUERY_PHONES_TOKEN = 50;
	private static final int UPDATE_TOKEN = 54;

	/**
	 * Projection for structured-name rows, used by MODE_PHONETIC_NAME below SDK 11. bindView joins
	 * the phonetic parts at 6 to 8 into the shown name.
	 */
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
	 * Positions in PHONETIC_PROJECTION. bindView joins the family, middle and given parts in that
	 * order, skipping nulls. For example, columns 7, 8 and 6 holding 'Family', null and 'Given'
	 * give 'Family Given'.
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

	/**
	 * Value of application_lang_pref, where 'System' means the device language.
	 * LocalizationHandler refreshes it, and onPrepareOptionsMenu retitles the menu items when it
	 * holds anything else.
	 */
	public static String oldLanguage;

	private final static String SAVED_STATE = "dialer_saved_state";
	/**
	 * Three typed digits is also the threshold that startQueryAll applies, as a literal, before it
	 * searches phone numbers, other contact data and keywords.
	 */
	private static final int NUMBER_SEARCH_TRIGGER = 3;
	private static final int YANDEX_SEARCH_TRIGGER = 3;

	/**
	 * Per-section flags meaning the last query returned no rows, set in onQueryComplete.
	 * startQueryAll skips a section whose flag is set, because another key press only lengthens
	 * the patterns and cannot bring rows back. resetNoDataFound clears the flags on backspace and
	 * on mode changes. isNoDataFound combines them to choose the empty views.
	 */
	private boolean mNoDataFound = false;
	private boolean mNoDataPhonesFound = false;
	private boolean mNoDataCallsFound = false;
	private boolean mNoDataQueryFound = false;
	private boolean mNoDataYandexFound = false;
	@SuppressWarnings("unused")
	private boolean mNoPhoneticNameFound = false;

	// menu items constants
	private static final int MENU_ADD_CONTACTS = 1;
	/**
	 * Options menu ids, dispatched in onOptionsItemSelected and shown or hidden in
	 * onPrepareOptionsMenu.
	 */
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

	/**
	 * Action bar search item. It is null until onCreateOptionsMenu has run, which is why its users
	 * check for null.
	 */
	private MenuItem mSearchMenuItem;
	// add contact button
	private MenuItem mAddMenuItem;
	/**
	 * Mode that the default-view preference chose in the last full onResume. A long backspace
	 * reloads it, and onStop compares the visible mode against it.
	 */
	private int mModeDefault;
	/**
	 * Mode from the launching intent's shortcutActionMode extra, -1 when absent. onResume applies
	 * it and resets it to -1.
	 */
	private int mModeToLoadFromShortcut;
	/**
	 * Row picked by keyboard selection when that row's section has no number column.
	 * callSmsActionPerformed acts on that row instead of the digits and then resets it to -1.
	 */
	private int mCurrentListPosition = -1;

	private static final int CHANGE_LOCALIZATION = 1;

	/**
	 * The three loaders fill row photos, company and job text, and account icons. onPause pauses
	 * them, onResume resumes them and onDestroy stops them.
	 */
	private ContactPhotoLoader mContactPhotoLoader;
	private ContactInfoLoader mContactInfoLoader;
	private RawInfoLoader mRawInfoLoader;
	/**
	 * Time of the last horizontal fling that SwipeListener handled. Item clicks and dial-field
	 * taps within 500 ms of it are ignored, so the end of a fling is not read as a tap.
	 */
	private long mWhenSwipeStarted = 0;

	/**
	 * Per-key call counters that addCallCount builds while the call log is grouped. status is used
	 * in missed-only mode: it starts at CALC_MISSED and becomes DONT_CALC_MISSED at the first call
	 * with a duration. Because rows come newest first, the count covers the missed calls since the
	 * last connected call.
	 */
	private static final class CallsCountInfo {
		public int countMissed;
		public int countOutgoing;
		public int countIncoming;
		public int status;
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
		 * Sum of the three counters; bindView shows it when the missed-only preference is off.
		 */
		public int getCallsCount() {
			return countIncoming + countOutgoing + countMissed;
		}
	}

	/**
	 * Set by the content observers, the phone state listener, onStop and the drawer's type
	 * filters. onResume then does a full reload instead of keeping the list, and invalidateCache
	 * expires the adapters' cached caller details.
	 */
	private boolean mRefreshDataRequired;
	/**
	 * Extra SQL condition for call log queries, wrapped in parentheses and ANDed on in startQuery.
	 * It comes from the display-period preference or from a drawer or dialog filter; null means no
	 * limit.
	 */
	private String mCallLogLimitWhere = null;
	private ToneGenerator mToneGenerator;
	/**
	 * Guards mToneGenerator. The UI thread creates and releases it while playDTMF's thread plays
	 * tones on it, and every user checks it for null under this lock.
	 */
	private final Object mToneGeneratorLock = new Object();
	/**
	 * True from onCreate until the end of the first full onResume, forcing that resume to load the
	 * default mode.
	 */
	private boolean mJustCreated;
	private Vibrator vibrator;
	/**
	 * The three filter builders are kept in step, one entry per key. For key 2 with letters 'ABC',
	 * keyPressed appends '[2ABCabc]' to curFilter, '[2]' to curFilterNumbers and '2' to
	 * curFilterForMatching. The first two become GLOB character classes for names and numbers. The
	 * third is the text shown in the dial field and used for highlighting.
	 */
	private final StringBuilder curFilter = new StringBuilder();

	private final StringBuilder curFilterNumbers = new StringBuilder();
	private final StringBuilder curFilterForMatching = new StringBuilder();
	/**
	 * Counts per call log key, cleared and refilled each time a grouped call log result arrives.
	 * bindView looks a row up by its shown name, then by its number.
	 */
	private final HashMap<String, CallsCountInfo> mapCallsCount = new HashMap<String, CallsCountInfo>();

	// for customized filter
	private String[] currentT9;
	/**
	 * currentT9 holds the letters each key matches in queries, indexed by key minus one, with
	 * index 9 used by zero. currentVisibleT9 holds the letters printed under the digits; null
	 * means the keys show digits alone.
	 */
	private String[] currentVisibleT9;

	/**
	 * Text clipboard used by paste and by the copy-number actions.
	 */
	private ClipboardManager mClipboard;

	private AutoResizeEditText dialText;

	private Button btnYaSearch;
	private Button btnToggleKeypad;

	/**
	 * Wrapper that keeps the section title so that closing the drawer restores it.
	 */
	private ActionBarHelper mActionBar;

	/**
	 * One observer class serves both the call log URI and the contacts URI. A call log change
	 * requeries the call log section at once; any other change only marks the data for a reload at
	 * the next resume.
	 */
	private final class CustomContentObserver extends ContentObserver {

		public CustomContentObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Platforms before API level 16 deliver only this callback, with no URI.
			onChange(selfChange, this == mCallLogObserver ? CallLog.Calls.CONTENT_URI : null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Debug.log(">>> CustomContentObserver >>>");
			// UriUtils.areEqual decides by URI, so a contacts change reaching this observer leaves
			// the current list as it is until onResume.
			if (UriUtils.areEqual(CallLog.Calls.CONTENT_URI, uri)) {
				startQuery(MODE_CALL_LOG);
			} else {
				mRefreshDataRequired = true;
			}
		}
	}

	/**
	 * Declared before the observers because field initializers run in order and each observer's
	 * constructor passes mHandler to ContentObserver; moving it below them would hand them null.
	 * Observer callbacks therefore arrive on this handler's thread.
	 */
	private final LocalizationHandler mHandler = new LocalizationHandler(this);
	private final CustomContentObserver mCallLogObserver = new CustomContentObserver();
	private final CustomContentObserver mContactsObserver = new CustomContentObserver();

	private ThemeConfig mThemeConfig;
	/**
	 * Cookie sent with every provider query; onQueryComplete drops results whose cookie differs.
	 * startQueryAll increments it, and onResume and long backspace reset it to 0. Typing 2 and
	 * then 3 quickly sends queries with cookies 1 and 2, so late cookie-1 results for '2' are
	 * discarded.
	 */
	private int mLastRequestId;
	/**
	 * Time when onStop saw a pending row click. onStart drops the click flag once ten seconds or
	 * more have passed, so returning after 12 seconds causes a full reload.
	 */
	private long mItemClickedTime = 0;

	private LayoutInflater mLayoutInflater;
	private Prefs mPrefs;
	/**
	 * tel URI from a dial intent or from restored state. While it is non-null, onResume searches
	 * every section for it and runAfterRestart keeps the keypad shown. onResume clears it.
	 */
	private Uri mDialUri;
	private SwipeListViewTouchListener mSwipeItemTouchListener;
	// swipe list on preference
	private int[] mSwipeList;

	/**
	 * Keypad container that hideDialpad and showDialpad slide; the key handlers also check its
	 * visibility.
	 */
	private View keypadView;
	private Animation swipe_left_to_right;
	private Animation swipe_right_to_left;
	private LinearLayout layoutEmpty;

	/**
	 * Row swiping is allowed only while the list is idle, and a touch scroll in portrait slides
	 * the keypad away to free space.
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

	/**
	 * Receives every touch from dispatchTouchEvent, so SwipeListener sees flings anywhere on the
	 * screen.
	 */
	private final GestureDetector gestureDetector = new GestureDetector(this.mContext, new SwipeListener());

	private ContactAbstractAccessor contactAccessor;

	private DrawerLayout mDrawerLayout;
	private SherlockActionBarDrawerToggle mDrawerToggle;

	/**
	 * Group or company chosen through OrgActivity or a shortcut. onResume loads MODE_GROUP or
	 * MODE_COMPANY while one is set. onQueryComplete clears both after the next QUERY_TOKEN
	 * result, so a choice applies once. mGroupId is the group whose member ids are queried.
	 */
	private String mGroupData = null;
	/**
	 * Language name from T9Preference.mDisplayLangs. setCurrentT9 matches it against literal
	 * names, and names it does not know fall back to English.
	 */
	private String mDisplayLangCurrentSelection;
	private String mCompanyData = null;
	private long mGroupId;

	/**
	 * Wraps the support action bar. mTitle is the section title that onDrawerClosed restores;
	 * mDrawerTitle is the activity title shown while the drawer is open.
	 */
	private class ActionBarHelper {
		private final ActionBar mActionBar;
		private CharSequence mDrawerTitle;
		private CharSequence mTitle;

		public ActionBarHelper() {
			mActionBar = getSupportActionBar();
		}

		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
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

	/**
	 * Long presses are turned off in the detector, so a held finger does not reach SwipeListener.
	 */
	public DialerActivity() {
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * For keyboard or trackball selection, puts the selected row's number into the dial field.
	 * When the row's section has no number column, it remembers the row so the dial button acts on
	 * it. Numbers '-1' and '-2', which the context menu treats as unknown, leave the field empty.
	 */
	private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Cursor cursor = (Cursor) mList.getAdapter().getItem(position);
			if (cursor != null) {
				try {
					final int currentMode = getMode(position);
					final Editable edt = dialText.getEditableText();
					// The field is cleared first, so moving to a row without a number leaves it
					// empty.
					edt.clear();
					if (getNumberColumnIndex(currentMode) != -1 && !cursor.isNull(getNumberColumnIndex(currentMode))) {
						String phoneNumber = cursor.getString(getNumberColumnIndex(currentMode));
						if (!"-1".equals(phoneNumber) && !"-2".equals(phoneNumber)) {
							edt.append(phoneNumber);
						}
					} else {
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

	/**
	 * Text typed into the action bar search goes to the merged adapter's filter, and clearing the
	 * text resets everything the way a long backspace does. Changes that arrive while the search
	 * item is collapsed are ignored.
	 */
	final SearchView.OnQueryTextListener mSearchQueryTextListener = new SearchView.OnQueryTextListener() {

		public boolean onQueryTextChange(String newText) {
			if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
				mSearchFilter = newText;
				if (TextUtils.isEmpty(newText)) {
					t9BackSpaceLong();
				} else {
					mAdapter.getFilter().filter(newText);
				}
			}
			return true;
		}

		// Submitting hides the keyboard, collapses the search, drops the search text and hides the
		// keyword button.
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

	/**
	 * Set by setCurrentT9. Korean routes the name and number conditions through KoreanT9Utils;
	 * Arabic, which is also set for Persian, shrinks the letter labels.
	 */
	private boolean mIsArabic;
	private boolean mIsKorean;

	/**
	 * Connection used when the keep-in-memory preference binds DialerService. mBoundService is
	 * null until the service connects and again after a disconnect.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((DialerService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	private DialerService mBoundService;
	private boolean mIsBound;

	/**
	 * One adapter per section, added to mAdapter in display order by initDialerUI.
	 * mPhoneticAdapter exists only with phonetic search on and an SDK below 11, and getMode guards
	 * it with the same test.
	 */
	private ContactItemListAdapter mPhoneticAdapter;
	private ContactItemListAdapter mCallsAdapter;
	private ContactItemListAdapter mFavsAdapter;
	private ContactItemListAdapter mQueryAdapter;
	private ContactItemListAdapter mYandexAdapter;
	private ContactItemListAdapter mFreqAdapter;
	private ContactItemListAdapter mPhonesAdapter;
	private DoPhoneNumberFormattingTextWatcher mDoFormatter;
	private ContactItemListAdapter mContactsAdapter;

	/**
	 * Any call state change marks the data stale and drops the click flag, so the next resume
	 * reloads instead of keeping the list.
	 */
	private final PhoneStateListener mPhoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			mItemClicked = false;
			mRefreshDataRequired = true;
			super.onCallStateChanged(state, incomingNumber);
		}

	};
	/**
	 * Set by handleDialIntent for an intent that views call log content. onResume then shows the
	 * call log, may close the app and may clear the frequent list, and resets the flag.
	 */
	private boolean isAfterCallIntent;
	private TextView textEmpty;
	private boolean mItemClicked;
	private Resources res;
	private FixedListView mList;
	/**
	 * Asks onQueryComplete to scroll to the top after the next result; the flag is consumed there.
	 */
	private boolean mScrollToTop;
	private Drawable mDrawableIncoming;
	private Drawable mDrawableOutgoing;
	private Drawable mDrawableMissed;
	// search view
	private SearchView mSearchView;
	/**
	 * Text in the action bar search, null or empty when there is none. setCustomTitle, separator
	 * placement and isNoDataFound all treat it as an active search.
	 */
	private String mSearchFilter;
	/**
	 * Application context, used for loaders, toasts, formatting and the intents started from rows.
	 */
	private Context mContext;
	/**
	 * Merges the section adapters into one list; getMode(position) asks it which section adapter
	 * owns a row.
	 */
	private MergeAdapter mAdapter;
	/**
	 * Mode last applied by setMode; used for titles, swipe rotation, the clear-call-log item and
	 * startQuery().
	 */
	private int mMode;
	private QueryHandler mQueryHandler;
	private SharedPreferences sp;

	/**
	 * Index of mDisplayLangCurrentSelection in T9Preference.mDisplayLangs, used as the checked
	 * item of the star-key language dialog. It stays 0 when the saved name is not found.
	 */
	private int mDisplayLangCurrentSelectionPos = 0;

    /**
     * Builds the screen and wires the observers. The theme is set before super.onCreate and
     * setContentView so the inflated views take it. initDialerUI must run before handleDialIntent,
     * which writes into the dial field, and the first-run branch reruns the T9 setup after it
     * changes the language.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.log("onCreate start");
        mThemeConfig = getThemeConfig();
        setTheme(mThemeConfig.currentTheme.styleId);

        super.onCreate(savedInstanceState);
        CrashReportHandler.attach(this);
        mContext = this.getApplicationContext();
        mPrefs = getApp().getAppPrefs();
        sp = getApp().getSharedPreferences();
        res = getBaseContext().getResources();

        // Full-screen flags are set before setContentView, so the first layout already uses them.
        if (mPrefs.isFullScreen())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_list);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.left_drawer).setBackgroundResource(mThemeConfig.currentTheme.menuDrawerBackground);

        mDrawerLayout.setDrawerListener(new MyDrawerListener());

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The helper is needed either way, because the drawer and title code call it; init runs
        // only when the bar is shown.
        mActionBar = createActionBarHelper();
        if (!mPrefs.isActionbarVisible()) {
            mActionBar.hide();
        } else
            mActionBar.init();

        // The toggle ties the drawer to the action bar's home icon, and syncState draws the icon
        // that matches the drawer's current state.
        mDrawerToggle = new SherlockActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        );

        mDrawerToggle.syncState();

        setMenuDrawerItemsOnClickListener();


        mContactInfoLoader = new ContactInfoLoader(mContext);
        mContactPhotoLoader = new ContactPhotoLoader(mContext, mThemeConfig.currentTheme.photoResID);
        mRawInfoLoader = new RawInfoLoader(mContext);
        contactAccessor = ContactAbstractAccessor.getInstance();

        mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Initial language value; LocalizationHandler reads the preference again when its message
        // runs.
        oldLanguage = sp.getString("application_lang_pref", "System");

        // Must exist before the first startQuery, which onResume issues.
        mQueryHandler = new QueryHandler(this);


        // initDialerUI creates dialText and the section adapters, which handleDialIntent and
        // runAfterRestart use.
        initDialerUI();
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        handleDialIntent(getIntent());

        //show whats new dialog on app first run and after every new app version first run
        if (sp.getBoolean("is_first_launch_pref", true)) {  //first run
            Intent intent = new Intent(this, FirstRunActivity.class);
            startActivityForResult(intent, REQUEST_CODE_FIRST_LAUNCH);

            // The flag is written before the language defaults, so the first-run branch does not
            // repeat on later launches.
            sp.edit().putBoolean("is_first_launch_pref", false).commit();
            //if device or app language is Russian or Ukrainian - enable Yandex Search and Russian T9 by default
            if ("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())
                    || "ru".equalsIgnoreCase(oldLanguage)
                    || "uk".equalsIgnoreCase(Locale.getDefault().getLanguage())
                    || "uk".equalsIgnoreCase(oldLanguage)) {
                mPrefs.setYandexSearch(true);
                sp.edit().putBoolean("ya_search_enabled_pref", true).commit();
                mDisplayLangCurrentSelection = "Russian";
                sp.edit().putString("t9_search_def_lang_pref", mDisplayLangCurrentSelection).commit();
                // Finds the position of 'Russian' so the star-key dialog shows it checked.
                int size = T9Preference.mDisplayLangs.length;
                for (int i = 0; i < size; i++) {
                    if (mDisplayLangCurrentSelection.equals(T9Preference.mDisplayLangs[i])) {
                        mDisplayLangCurrentSelectionPos = i;
                        break;
                    }
                }
                // initDialerUI already set up the keypad with the old preference, so the letters
                // are recomputed and the keys redrawn for Russian.
                setCurrentT9();
                setupKeypad();
            }
        } else {
            // On later launches the whats-new dialog appears when the stored version string
            // differs from the app version.
            if (!sp.getString("show_whatsnew_dialog_prefs", "").equals(About.getAppVersion(mContext))) { //first run after new version
                showDialog(DIALOG_WHATS_NEW_FOR_OLD);
            }
        }

        // Row swipes: a left swipe sends an SMS and a right swipe calls, both through
        // callOrSmsContact with the swiped row. List items that are not cursors are ignored.
        mSwipeItemTouchListener = new SwipeListViewTouchListener(mList, new SwipeListViewTouchListener.OnSwipeCallback() {

            @Override
            public void onSwipeLeft(ListView listView, int[] reverseSortedPositions) {
                if (listView.getItemAtPosition(reverseSortedPositions[0]) instanceof Cursor) {
                    int position = reverseSortedPositions[0];
                    Cursor cur = (Cursor) listView.getItemAtPosition(position);
                    callOrSmsContact(cur, position, true, false, false, false, false, false);
                }
            }

            @Override
            public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
                if (listView.getItemAtPosition(reverseSortedPositions[0]) instanceof Cursor) {
                    int position = reverseSortedPositions[0];
                    Cursor cur = (Cursor) listView.getItemAtPosition(position);
                    callOrSmsContact(cur, position, false, false, false, false, false, false);
                }
            }
        }, false, false, R.id.swipe_call_frame, R.id.swipe_sms_frame);

        // The listener is built even when swiping is off, because onScrollListener calls
        // setEnabled on it; only attaching it to the list depends on the preference.
        if (mPrefs.isSwipeItem()) {
            mList.setOnTouchListener(mSwipeItemTouchListener);
        }

        // The animations are loaded only when mode swiping is on; startModeAfterSwipe plays them
        // on the list.
        if (mPrefs.isSwipe()) { //init swipe animations
            swipe_right_to_left = AnimationUtils.loadAnimation(this, R.anim.swipe_right_to_left);
            swipe_left_to_right = AnimationUtils.loadAnimation(this, R.anim.swipe_left_to_right);
        }

        // When nosensor_pref is false the orientation is fixed with SCREEN_ORIENTATION_NOSENSOR;
        // otherwise the user's rotation setting applies.
        if (!sp.getBoolean("nosensor_pref", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        // Applies the settings that onRestart also reapplies, so a change made in the preferences
        // takes effect on either path.
        runAfterRestart();

        // These flags make the first onResume take the full-load path.
        mJustCreated = true;
        mRefreshDataRequired = true;
        isAfterCallIntent = false;
        mItemClicked = false;

        /*
         * install an observer to refresh this activity when calllog table data is changed
         */
        getContentResolver().registerContentObserver(CallLog.CONTENT_URI,
                true, mCallLogObserver);

        /*
         * install an observer to refresh this activity when contacts table data is changed
         */
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, mContactsObserver);

        /*
         * install phone state listener to follow call state changes
         */
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Call state changes mark the list stale; onDestroy stops listening with LISTEN_NONE.
        telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // With keep-in-memory on, the service is started and bound. onDestroy stops and unbinds
        // it, and hideOrCloseApp moves the task back instead of finishing.
        if (mPrefs.isKeepAppInMemory()) {
            startService(new Intent(getApplicationContext(), DialerService.class));
            doBindService();
        }
        // Runs after handleDialIntent and reads the shortcut mode and the group or company extras,
        // which onResume acts on.
        checkShortCutLaunching(getIntent());
        Debug.log("onCreate end");
    }

    /**
     * Finds and styles the list, keypad, dial bar and empty views, builds the section adapters in
     * display order, and attaches the merge adapter to the list.
     */
    private void initDialerUI() {
        mList = (FixedListView) findViewById(R.id.list);
        mList.setOnCreateContextMenuListener(this);
        mList.setOnKeyListener(this);
        mList.setOnItemClickListener(this);
        mList.setOnItemSelectedListener(onItemSelectedListener);
        mList.setSelector(mThemeConfig.currentTheme.listSelectorResID);

        keypadView = findViewById(R.id.keypad);
        // A transparent theme uses a blurred copy of the wallpaper, sized to the keypad.
        // measure(0, 0) gives the keypad its natural size, because no layout pass has run yet.
        if (!mThemeConfig.isTransparentTheme()) {
            keypadView.setBackgroundResource(mThemeConfig.currentTheme.keyboardResID);
        } else {

            WallpaperManager wallpaperManager
                    = WallpaperManager.getInstance(this);
            BitmapDrawable wallpaperDrawable
                    = (BitmapDrawable) wallpaperManager.getDrawable();
            Bitmap bmpOriginal = wallpaperDrawable.getBitmap();

            keypadView.measure(0, 0);
            Bitmap bmpBlurry = ImageUtils.blurryBitmap(bmpOriginal, keypadView.getMeasuredWidth(), keypadView.getMeasuredHeight());
            // Below SDK 16 setBackgroundDrawable is used; on newer versions VersionHelper sets the
            // background.
            if (Constants.SDK_VERSION < 16) {
                keypadView.setBackgroundDrawable(new BitmapDrawable(res, bmpBlurry));
            } else {
                VersionHelper.setBackground(keypadView, new BitmapDrawable(res, bmpBlurry));
            }
        }

        btnToggleKeypad = (Button) findViewById(R.id.btnToggleKeypad);
        btnToggleKeypad.setOnClickListener(this);
        btnToggleKeypad.setBackgroundResource(mThemeConfig.currentTheme.dialbarResID);
        btnToggleKeypad.setTextColor(mThemeConfig.currentTheme.fontColorDigitsKeypad);
        // Swiping up on the collapsed keypad bar brings the keypad back; the other directions do
        // nothing.
        btnToggleKeypad.setOnTouchListener(new OnSwipeGestureListener() {
            @Override
            public void onRightToLeft() {

            }

            @Override
            public void onLeftToRight() {

            }

            @Override
            public void onBottomToTop() {
                showDialpad();
            }

            @Override
            public void onTopToBottom() {

            }
        });
        View v = findViewById(R.id.dialPanel);

        if (mThemeConfig.currentTheme.dialPanelResID > 0)
            v.setBackgroundResource(mThemeConfig.currentTheme.dialPanelResID);

        // The dialpad margins from the preferences apply in portrait only.
        if (!isLandscapeOrientation()) {
            int paddingLeft = sp.getInt("pref_dialpad_padding_left_key", 0);
            int paddingRight = sp.getInt("pref_dialpad_padding_right_key", 0);
            int paddingBottom = sp.getInt("pref_dialpad_padding_bottom_key", 0);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) keypadView.getLayoutParams();
            layoutParams.leftMargin = paddingLeft;
            layoutParams.rightMargin = paddingRight;
            layoutParams.bottomMargin = paddingBottom;
            keypadView.setLayoutParams(layoutParams);
        }

        // Inflating the stub replaces it with the empty-result layout that holds the
        // create-contact and SMS buttons.
        layoutEmpty = (LinearLayout) ((ViewStub) findViewById(R.id.btnEmpty_stub)).inflate();

        layoutEmpty.findViewById(R.id.btnEmptyCreateAdd).setOnClickListener(this);
        layoutEmpty.findViewById(R.id.btnEmptySendSms).setOnClickListener(this);
        textEmpty = (TextView) findViewById(R.id.txtEmpty);

        btnYaSearch = (Button) findViewById(R.id.btnYaSearch);
        btnYaSearch.setOnClickListener(this);
        dialText = (AutoResizeEditText) findViewById(R.id.dialTxt);

        // DialerKeyListener limits hardware key input to dialable characters, and input type 0
        // stops a tap from opening the soft keyboard.
        dialText.setKeyListener(DialerKeyListener.getInstance());
        dialText.setOnClickListener(this);
        dialText.setOnLongClickListener(this);
        dialText.setInputType(0);
        dialText.setBackgroundResource(mThemeConfig.currentTheme.dialbarResID);

        ImageButton b = (ImageButton) findViewById(R.id.T9Delete);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        b.setBackgroundResource(mThemeConfig.currentTheme.dialdelResID);

        // The shared formatter is attached to the dial field only when number formatting is on;
        // queryContactInfo and bindView still use it to format numbers and describe them.
        mDoFormatter = getApp().getPhoneNumberFormatter();
        if (mPrefs.isFormatInputNumber()) {
            dialText.addTextChangedListener(mDoFormatter);
        }

        // Restores the T9 language. If the saved name is missing from mDisplayLangs, the checked
        // position stays 0.
        mDisplayLangCurrentSelection = sp.getString("t9_search_def_lang_pref", T9Preference.mDisplayLangs[0]);
        int size = T9Preference.mDisplayLangs.length;
        for (int i = 0; i < size; i++) {
            if (mDisplayLangCurrentSelection.equals(T9Preference.mDisplayLangs[i])) {
                mDisplayLangCurrentSelectionPos = i;
                break;
            }
        }
        setCurrentT9();
        setupKeypad();

        /*
         * Adapters for the sections of the list; the number is the adapter type
         */

        mContactsAdapter = new ContactItemListAdapter(this, MODE_NAME);
        // The contacts adapter starts in MODE_NAME; runAfterRestart switches it to MODE_PHONE when
        // names and phones are shown together.
        mPhonesAdapter = new ContactItemListAdapter(this, MODE_PHONE_EXT);
        mCallsAdapter = new ContactItemListAdapter(this, MODE_CALL_LOG);
        mFavsAdapter = new ContactItemListAdapter(this, MODE_STREQUENT);
        mFreqAdapter = new ContactItemListAdapter(this, MODE_FREQUENT);
        mQueryAdapter = new ContactItemListAdapter(this, MODE_QUERY);
        mYandexAdapter = new ContactItemListAdapter(this, MODE_YANDEX);

        // The adding order is the display order. Sorting by times contacted puts contacts above
        // the call log; otherwise calls come first.
        mAdapter = new MergeAdapter();

        if (mPrefs.isSortByTimesContacted()) {
            mAdapter.addAdapter(mContactsAdapter);
            mAdapter.addAdapter(mCallsAdapter);
        } else {
            mAdapter.addAdapter(mCallsAdapter);
            mAdapter.addAdapter(mContactsAdapter);
        }
        mAdapter.addAdapter(mPhonesAdapter);
        mAdapter.addAdapter(mFavsAdapter);
        mAdapter.addAdapter(mFreqAdapter);
        mAdapter.addAdapter(mQueryAdapter);
        // Below SDK 11 phonetic names get their own section; from SDK 11 the name queries add a
        // phonetic_name condition instead.
        if (mPrefs.isPhoneticSearch() && Constants.SDK_VERSION < 11) {
            mPhoneticAdapter = new ContactItemListAdapter(this, MODE_PHONETIC_NAME);
            mAdapter.addAdapter(mPhoneticAdapter);
        }
        mAdapter.addAdapter(mYandexAdapter);

        mList.setAdapter(mAdapter);

        mList.setOnScrollListener(onScrollListener);

        mList.setTextFilterEnabled(true);


        setBackgroundFromPrefs();
    }


    /**
     * Sets the drawer labels again from res after LocalizationHandler has swapped in resources for
     * the chosen language.
     */
    private void initMenuDrawerItems() {
        TextView tv = ((TextView) findViewById(R.id.itemCatLists));
        tv.setText(R.string.menu_lists);
        tv = ((TextView) findViewById(R.id.itemCatCalls));
        tv.setText(R.string.filter_call_dialog);
        tv = ((TextView) findViewById(R.id.itemCatContacts));
        tv.setText(R.string.filter_contacts);
        tv = ((TextView) findViewById(R.id.itemCatSettings));
        tv.setText(R.string.menu_settings);

        tv = ((TextView) findViewById(R.id.itemAll));
        tv.setText(R.string.type_call_all);
        tv = ((TextView) findViewById(R.id.itemIn));
        tv.setText(R.string.type_call_incoming);
        tv = ((TextView) findViewById(R.id.itemOut));
        tv.setText(R.string.type_call_outgoing);
        tv = ((TextView) findViewById(R.id.itemMissed));
        tv.setText(R.string.type_call_missed);
        tv = ((TextView) findViewById(R.id.itemUnknowns));
        tv.setText(R.string.type_call_unknown);

        tv = ((TextView) findViewById(R.id.itemFavorites));
        tv.setText(R.string.menu_favs);
        tv = ((TextView) findViewById(R.id.itemContacts));
        tv.setText(R.string.menu_all_contacts);
        tv = ((TextView) findViewById(R.id.itemCalls));
        tv.setText(R.string.menu_call_log);
        tv = ((TextView) findViewById(R.id.itemFreqs));
        tv.setText(R.string.favoritesFrquentSeparator);
        tv = ((TextView) findViewById(R.id.itemGroups));
        tv.setText(R.string.filter_groups);

        tv = ((TextView) findViewById(R.id.itemOrganization));
        tv.setText(R.string.filter_orgs);

        tv = ((TextView) findViewById(R.id.itemSettings));
        tv.setText(R.string.menu_settings);
    }

    /**
     * Every drawer entry reports to onClick, which switches on the view id.
     */
    private void setMenuDrawerItemsOnClickListener() {
        findViewById(R.id.itemAll).setOnClickListener(this);
        findViewById(R.id.itemIn).setOnClickListener(this);
        findViewById(R.id.itemOut).setOnClickListener(this);
        findViewById(R.id.itemMissed).setOnClickListener(this);
        findViewById(R.id.itemUnknowns).setOnClickListener(this);

        findViewById(R.id.itemFavorites).setOnClickListener(this);
        findViewById(R.id.itemContacts).setOnClickListener(this);
        findViewById(R.id.itemCalls).setOnClickListener(this);
        findViewById(R.id.itemFreqs).setOnClickListener(this);
        findViewById(R.id.itemGroups).setOnClickListener(this);
        findViewById(R.id.itemOrganization).setOnClickListener(this);
        findViewById(R.id.itemSettings).setOnClickListener(this);
        findViewById(R.id.itemNewDialer).setOnClickListener(this);
    }

    /**
     * Reapplies the settings the preferences screen may change: swipe order, key colors, initial
     * keypad state, call log period, contacts mode and language. Called from onCreate and
     * onRestart.
     */
    private void runAfterRestart() {
        if (mPrefs.isSwipe())
            actualizeSwipeList();
        setupKeypadColors();

        //show keypad initially hidden
        boolean hideKeypadOn = sp.getBoolean("start_app_with_hidden_keypad_pref", false);
        // The keypad starts hidden only when the preference asks for it and there is no number to
        // dial. Otherwise it is shown, unless the app is returning from a row click.
        if (hideKeypadOn && (mDialUri == null || TextUtils.isEmpty(mDialUri.getSchemeSpecificPart())))
            hideDialpad(false);
        else if (!mItemClicked)
            showDialpad();


        // The period preference holds a day count, or non-numeric text meaning all; parseInt only
        // tests which. For '7', setting hour 24 of today rolls the calendar over to the start of
        // tomorrow, and subtracting seven days keeps calls from today and the six days before it.
        String callLogLimit = sp.getString("default_display_period_pref", getString(R.string.msg_all));
        try {
            Integer.parseInt(callLogLimit);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 24); //end of the current day
            cal.set(Calendar.MINUTE, 0);
            if ("3".equals(callLogLimit)) {
                cal.add(Calendar.DAY_OF_YEAR, -3);
            } else if ("7".equals(callLogLimit)) {
                cal.add(Calendar.DAY_OF_YEAR, -7);
            } else if ("15".equals(callLogLimit)) {
                cal.add(Calendar.DAY_OF_YEAR, -15);
            } else if ("30".equals(callLogLimit)) {
                cal.add(Calendar.DAY_OF_YEAR, -30);
            }
            mCallLogLimitWhere = CallLog.Calls.DATE + " >= " + cal.getTimeInMillis();
        } catch (NumberFormatException nfe) {
            mCallLogLimitWhere = null; //show all call logs entries
        }


        // Contacts show as one row per phone number (MODE_PHONE) or one row per contact
        // (MODE_NAME).
        if (mPrefs.isDisplayNameAndPhones())
            mContactsAdapter.mAdapterMode = MODE_PHONE;
        else
            mContactsAdapter.mAdapterMode = MODE_NAME;

        // Sent as a message, so the language change runs after the current callback has finished.
        mHandler.sendEmptyMessage(CHANGE_LOCALIZATION);
    }


    private void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Expires the adapters' caches only when a refresh was requested, then clears the request.
     */
    private void invalidateCache() {
        if (mRefreshDataRequired) {
            mAdapter.invalidateCache();
            mRefreshDataRequired = false;
        }
    }

    /**
     * Runs when a stopped activity comes back. It restarts the whole app if the preferences
     * require it, closes the drawer and the search, reloads the preferences with mPrefs.init and
     * reapplies them. init must come before runAfterRestart, which reads them.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Debug.log("onRestart");
        if (DialerPreference.isRestartRequired) {
            DialerPreference.isRestartRequired = false;
            restart();
        }
        closeDrawer();
        hideSearchView();
        mPrefs.init();
        runAfterRestart();

    }

    /**
     * Parcelable pair of the dial digits and the serialized filters. writeToParcel and the Parcel
     * constructor must keep the same field order.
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
            parcel.writeString(this.digitsToSave);
            parcel.writeString(this.queryToSave);
        }

        private SavedState(final Parcel in) {
            this.digitsToSave = in.readString();
            this.queryToSave = in.readString();
        }
    }

    /**
     * Decides what to load. When returning from a row's click it keeps the list and only redraws
     * it. Otherwise it loads, in order of priority, a group, a company, the dialed number across
     * all sections, or the default or shortcut mode when fresh or stale; failing those it clears
     * leftover digits. It then resets the one-shot flags.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Debug.log("onResume start");
        // Restarts the cookie sequence for this resume.
        mLastRequestId = 0;

        // Reset the "new" flag of missed calls unless the user asked to keep the notification.
        if (!mPrefs.isDontClearMissedCallNotification()) {
            resetNewCallsFlag();
        }

        // create tone generator
        synchronized (mToneGeneratorLock) {
            // The generator is created lazily on the ring or music stream, per the preference, at
            // volume 80 on ToneGenerator's 0 to 100 scale. The volume keys then adjust the same
            // stream.
            if (mToneGenerator == null) {
                try {
                    final int DIAL_TONE_STREAM_TYPE;
                    if (sp.getBoolean("volume_adjust_ring_pref", true)) {
                        DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_RING;
                    } else {
                        DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
                    }

                    mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, 80);
                    setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
                } catch (final RuntimeException e) {
                    Debug.warn("Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }
            }
        }

        mAdapter.cancelAdapterLoading();

        // Quick path after a row was clicked: nothing was created, called or changed meanwhile, so
        // the list stays and a redraw refreshes relative times unless exact times are shown.
        if (mItemClicked && !mJustCreated && !isAfterCallIntent && !mRefreshDataRequired) {
            if (!mPrefs.isExactCallLog()) {
                Debug.log(">>> invalidateViews");
                mList.invalidateViews();
            }
            // the loaders paused in onPause start again here too
            mContactInfoLoader.resume();
            mContactPhotoLoader.resume();
            mRawInfoLoader.resume();
            mItemClicked = false;

        } else {
            // The default-view preference maps 'Call Log', 'Favorites' and 'Frequent' to modes;
            // any other value uses the contacts adapter's mode.
            final String VIEW_DEFAULT = sp.getString("default_view_mode_pref", "Call Log");
            Debug.log("VIEW_DEFAULT=" + VIEW_DEFAULT);
            int modeToLoad;
            if ("Call Log".equals(VIEW_DEFAULT)) {
                modeToLoad = MODE_CALL_LOG;
            } else if ("Favorites".equals(VIEW_DEFAULT)) {
                modeToLoad = MODE_STARRED;
            } else if ("Frequent".equals(VIEW_DEFAULT)) {
                modeToLoad = MODE_FREQUENT;
            } else {
                modeToLoad = mContactsAdapter.mAdapterMode;
            }

            // setMode does nothing while an adapter is loading, so mMode may keep its old value.
            setMode(modeToLoad);
            mModeDefault = modeToLoad;

            resetNoDataFound();

            // After a call the app may close, the call log is shown, and the frequent list is
            // cleared when the preference asks.
            if (isAfterCallIntent) {
                Debug.log("isAfterCallIntent = true");
                if (mPrefs.isCloseAfterCall()) {
                    hideOrCloseApp();
                }
                modeToLoad = MODE_CALL_LOG;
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

            // The saved query is restored only on a normal resume. If it holds digits, every
            // section is searched and modeToLoad becomes -1, so none of the single-mode branches
            // below runs.
            if (mPrefs.isSaveLastQuery() && !isAfterCallIntent && mDialUri == null) {
                try {
                    final String queryStr = sp.getString("last_query_pref", "");
                    initSavedQuery(queryStr);

                    if (!TextUtils.isEmpty(curFilterForMatching)) {
                        modeToLoad = -1;
                        startQueryAll();
                    }

                } catch (final Exception ex) {
                    Debug.err("exception while restoring last query#", ex);
                }
            }

            // A shortcut's mode overrides the default for this resume.
            if (mModeToLoadFromShortcut > 0) {
                setMode(mModeToLoadFromShortcut);
                modeToLoad = mModeToLoadFromShortcut;
            }

            Debug.log(">>> mJustCreated=" + mJustCreated + "; isAfterCallIntent=" + isAfterCallIntent
                    + "; mRefreshDataRequired=" + mRefreshDataRequired + "; modeToLoad=" + modeToLoad
                    + "; mModeDefault=" + mModeDefault + "; mModeToLoadFromShortcut=" + mModeToLoadFromShortcut
                    + "; mDialUri=" + mDialUri);

            // Priority chain: group, then company, then the dialed number, then a single mode when
            // just created, stale or from a shortcut. With none of those, leftover digits are
            // cleared and the default mode reloaded, or an empty field just scrolls the list to
            // the top.
            if (!TextUtils.isEmpty(mGroupData) && !isAfterCallIntent) {
                // should be first condition
                Debug.log("final modeToLoad = MODE_GROUP");
                startSingleMode(MODE_GROUP);

            } else if (!TextUtils.isEmpty(mCompanyData) && !isAfterCallIntent) {
                // should be first condition
                Debug.log("final modeToLoad = MODE_COMPANY");
                startSingleMode(MODE_COMPANY);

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
                // Posted so the scroll runs after the list has laid out its rows.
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

            // Expires cached caller details when a refresh was pending.
            invalidateCache();

            mDialUri = null;
            mContactInfoLoader.resume();
            mContactPhotoLoader.resume();
            mRawInfoLoader.resume();

            // One-shot flags are reset so the next resume is judged afresh; mScrollToTop is set
            // for the next query result.
            isAfterCallIntent = false;
            mJustCreated = false;
            mRefreshDataRequired = false;
            mModeToLoadFromShortcut = -1;
            mItemClicked = false;
            mScrollToTop = true;
            Debug.log("onResume end");
        }
    }

    /**
     * Stops the caller-id thread and the loaders and frees the tone generator. When the preference
     * asks, it saves the filters as matching;;numbers;;curFilter for initSavedQuery.
     */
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
            // For example, typing 2 and 3 with letters 'ABC' and 'DEF' saves
            // '23;;[2][3];;[2ABCabc][3DEFdef]'.
            final String queryToSave = curFilterForMatching.toString() + ";;" + curFilterNumbers.toString() + ";;"
                    + curFilter.toString();
            sp.edit().putString("last_query_pref", queryToSave).commit();
        }
    }

    /**
     * A click flag older than ten seconds is dropped, so a long absence ends in a full reload.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Debug.log("onStart");
        if ((System.currentTimeMillis() - mItemClickedTime) / 1000 >= 10) {
            mItemClicked = false;
        }
    }

    /**
     * A pending row click keeps the data and records when it happened. Otherwise a list showing
     * something other than the default mode, judged by mMode or by the first row's section, is
     * marked for reload.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Debug.log("onStop");
        if (mItemClicked) {
            mRefreshDataRequired = false;
            mItemClickedTime = System.currentTimeMillis();
        } else if (mMode != mModeDefault || getMode(0) != mModeDefault) {
            mRefreshDataRequired = true;
        }
    }

    /**
     * Stops request processing, unregisters the observers and the phone listener, stops and
     * unbinds the service when keep-in-memory is on, clears the adapters and stops the loaders.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug.log("onDestroy");

        mAdapter.stopRequestProcessing();

        getContentResolver().unregisterContentObserver(mCallLogObserver);
        getContentResolver().unregisterContentObserver(mContactsObserver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

        unregisterForContextMenu(findViewById(R.id.btnDial));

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
        // Handles a dial or call log intent while the activity is running; onResume then acts on
        // the fields it sets.
        Debug.log("onNewIntent. type=" + newIntent.getType() + "; action=" + newIntent.getAction() + "; data="
                + newIntent.getData());
        handleDialIntent(newIntent);
        // Read after handleDialIntent has handled the new intent.
        mScrollToTop = isAfterCallIntent;
        checkShortCutLaunching(newIntent);
    }

    @Override
    public void onBackPressed() {
        // With the preference on and the keypad shown, back hides the keypad instead of leaving.
        if (mPrefs.isBackBtnHidesT9() && btnToggleKeypad.getVisibility() != View.VISIBLE) {
            hideDialpad(true);
        } else {
            hideOrCloseApp();
        }
    }

    /**
     * Without keep-in-memory, the service is stopped and the activity finished. With it, a root
     * activity moves its task to the back so the app stays loaded.
     */
    private void hideOrCloseApp() {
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
        // The shortcut mode follows the names-and-phones preference, so a contacts shortcut opens
        // phone rows when those are the ones shown.
        mModeToLoadFromShortcut = intent.getIntExtra("shortcutActionMode", -1);
        if (mModeToLoadFromShortcut == MODE_NAME && mPrefs.isDisplayNameAndPhones()) {
            mModeToLoadFromShortcut = MODE_PHONE;
        }
        // ORG_NAME together with MODE_NAME picks either a group, with its ORG_ID, or a company for
        // onResume to load.
        final String orgName = intent.getStringExtra("ORG_NAME");
        if (!TextUtils.isEmpty(orgName)) {
            final int shortcutMode = intent.getIntExtra("MODE_NAME", OrgActivity.MODE_GROUPS);
            if (shortcutMode == OrgActivity.MODE_GROUPS) {
                mGroupData = orgName;
                mGroupId = intent.getLongExtra("ORG_ID", 0L);
            } else if (shortcutMode == OrgActivity.MODE_COMPANY) {
                mCompanyData = orgName;
            }
        }
    }

    /**
     * Builds the managed dialogs. The three whats-new variants first broadcast the status bar
     * shortcut setting so its receiver applies it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (DIALOG_WHATS_NEW == id) {
            final String status = sp.getString("status_bar_shortcut_integration_pref", "Do not add");
            Intent intent = new Intent("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR");
            intent.putExtra("EXTRA_UPDATE_STATUS_BAR", status);
            sendBroadcast(intent);

            return About.whats_new(this, mThemeConfig);

        } else if (DIALOG_WHATS_NEW_FOR_OLD == id) {
            final String status = sp.getString("status_bar_shortcut_integration_pref", "Do not add");
            Intent intent = new Intent("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR");
            intent.putExtra("EXTRA_UPDATE_STATUS_BAR", status);
            sendBroadcast(intent);

            return About.whats_new_for_old(this, mThemeConfig);

        } else if (DIALOG_WHATS_NEW_FOR_SIDEBAR == id) {
            final String status = sp.getString("status_bar_shortcut_integration_pref", "Do not add");
            Intent intent = new Intent("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR");
            intent.putExtra("EXTRA_UPDATE_STATUS_BAR", status);
            sendBroadcast(intent);

            return About.whats_new_for_sidebar(this, mThemeConfig);

        } else if (DIALOG_FILTER_CALLS == id) {
            // The chosen index maps to a call log type condition, an unknown-caller condition or
            // no limit, and the call log then reloads with it.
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
                            startSingleMode(MODE_CALL_LOG);
                        }
                    })
                    .create();
        } else if (DIALOG_EDIT_NUMBER == id) {
            // The id 3 lets onPrepareDialog find the field again inside the cached dialog.
            final EditText textEntryView = new EditText(this);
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

            // Forces the soft keyboard open once the number field has focus.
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
        // Runs on every show of the cached dialog, so the field starts with the current digits.
        if (DIALOG_EDIT_NUMBER == id) {
            final EditText textEntryView = (EditText) dialog.findViewById(3);
            textEntryView.setText(dialText.getText().toString());
        }
    }

    private void restart() {
        getApp().restartApp(this);
    }

    /**
     * Splits 'a;;b;;c' back into the three builders and shows a in the dial field. For
     * '23;;[2][3];;[2ABCabc][3DEFdef]', lengthFirst is 4, the second part ends at the next ';;' at
     * index 10 giving '[2][3]', and lengthSecond is 12. A string without both separators makes
     * substring throw; onResume catches that.
     */
    private void initSavedQuery(final String queryStr) {
        if (!TextUtils.isEmpty(queryStr)) {
            String curFilterForMatchingS;
            String curFilterNumbersS;
            String curFilterS;
            curFilterForMatchingS = queryStr.substring(0, queryStr.indexOf(";;"));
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

    /**
     * Stores the digits and the filters in the same ';;' form as last_query_pref, under the key
     * that SAVED_STATE also names.
     */
    @Override
    protected void onSaveInstanceState(final Bundle icicle) {
        super.onSaveInstanceState(icicle);
        final SavedState state = new SavedState();
        state.digitsToSave = dialText.getText().toString();
        state.queryToSave = curFilterForMatching.toString() + ";;" + curFilterNumbers.toString() + ";;"
                + curFilter.toString();
        icicle.putParcelable("dialer_saved_state", state);
    }

    /**
     * Runs before onResume. Putting the digits back and setting mDialUri makes onResume search
     * every section for them.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        SavedState state = (SavedState) icicle.getParcelable("dialer_saved_state");
        if (state != null && !TextUtils.isEmpty(state.digitsToSave)) {
            dialText.getEditableText().append(state.digitsToSave);
            mDialUri = Uri.fromParts("tel", "", state.digitsToSave);
            initSavedQuery(state.queryToSave);
        }
    }

    /**
     * Fallback for clearing the missed-call notification. It opens the first call log viewer whose
     * package starts with one of the listed prefixes, using the given flags, then waits one second
     * and restarts this app to come back here.
     */
    private void cancelMissedCallNotification() {
        boolean isNeedRestart = false;

        final Intent filterPhoneIntent = new Intent(Intent.ACTION_VIEW);
        filterPhoneIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        filterPhoneIntent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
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

        if (isNeedRestart) {
            try {
                Thread.sleep(1000);
                restart();
            } catch (final Exception ex) {
                Debug.err("Error while restart app after clear missed call notification.", ex);
            }
        }
    }

    /**
     * Marks new missed calls as seen, asynchronously; onUpdateComplete clears the notification
     * when rows changed.
     */
    private void resetNewCallsFlag() {
        // Reset the new call flag
        final ContentValues values = new ContentValues(1);
        values.put(CallLog.Calls.NEW, "0");
        try {
            mQueryHandler.startUpdate(UPDATE_TOKEN, null, CallLog.Calls.CONTENT_URI, values,
                    CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + "=1", null);

        } catch (final Exception e) {
            Debug.warn("Exception while updating call log info", e);
        }
    }

     /**
      * A tel: URI from VIEW or DIAL fills the dial field and sets all three filters to the raw
      * number. A call log content type without tel data marks a return from a call.
      */
     private void handleDialIntent(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_DIAL.equals(action)) {
            final Uri data = intent.getData();
            if (data != null && "tel".equals(data.getScheme())) {
                final String phoneNumber = data.getSchemeSpecificPart();
                setFormattedDigits(phoneNumber);

                resetFilter();
                // The raw number goes into the filters as plain characters, so the GLOB patterns
                // match it literally.
                curFilter.append(phoneNumber);
                curFilterForMatching.append(phoneNumber);
                curFilterNumbers.append(phoneNumber);

                mDialUri = data;
            } else {
                final String type = intent.getType();
                if (CallLog.Calls.CONTENT_TYPE.equals(type)) {
                  isAfterCallIntent = true;
                }
            }
        }
    }

     /**
      * Keeps only the network portion and shows it formatted; for example '555-1234;99' loses its
      * ';99' wait part before formatting. An empty result leaves the field unchanged.
      */
     private void setFormattedDigits(String data) {
        // strip the non-dialable numbers out of the data string
        String dialString = PhoneNumberUtils.extractNetworkPortion(data);
        if (!TextUtils.isEmpty(dialString)) {
            dialString = PhoneNumberUtils.formatNumber(dialString);
            if (!TextUtils.isEmpty(dialString)) {
                Editable digits = dialText.getText();
                digits.replace(0, digits.length(), dialString);
            }
        }
	}

	 /**
	  * Opens what a row stands for, unless a section is still loading. With call-by-click on, a
	  * successful call ends here. Otherwise a call log row opens its contact, when the preference
	  * asks and one matches the number, or CallDetailActivity; a keyword row starts the keyword
	  * search; and other rows open the contact by lookup URI.
	  */
	 @Override
     public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
    	if(!this.mAdapter.isLoading()){
		    if(position == -1){
				    Debug.log("Position not in list bounds");
				    return;
			}
            if((System.currentTimeMillis() - mWhenSwipeStarted) >= 500){//если swip не был активирован менее 0,5с назад
			     // Marks a click, so the coming onStop and onResume keep the list.
			     mItemClicked = true;

			     final Cursor cursor = (Cursor) this.mAdapter.getItem(position);
			     if(mPrefs.isCallByClick()){
				      final boolean isCalled = this.callOrSmsContact(cursor, position, false, false, false, false, false, false);
				      if(isCalled)
				    	  return;
			     }

			     final int adapterMode = getMode(position);
	        	if(adapterMode == MODE_CALL_LOG){ // call log
		            try {
		                // Call log columns 1 and 5 hold the number and the cached name.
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
		                		return;
		                	}
		                }
		                final Intent intentCalls = new Intent(mContext, CallDetailActivity.class);
		                intentCalls.setData(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id));
		                intentCalls.putExtra("contactName", contactName);
		                intentCalls.putExtra("contactNumber", phoneNumber);
		                startActivity(intentCalls);
		           } catch (CursorIndexOutOfBoundsException ciofe) {
                       Debug.err("Error in onListItemClick", ciofe);
		           }
	           } else if (adapterMode == MODE_YANDEX) { // Yandex keywords
	        	   launchYandexSearch(cursor);
	           }else {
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
	  * Provider URI per mode; unknown modes fall back to contacts. MODE_STREQUENT uses the
	  * provider's starred-plus-frequent URI.
	  */
	 private Uri getUriToQuery(int mode) {
		 switch (mode) {
		    case MODE_NAME:
		    case MODE_STARRED:
		    case MODE_FREQUENT: {
		    	return Contacts.CONTENT_URI;
		    }
		    case MODE_STREQUENT:{
		    	return Contacts.CONTENT_STREQUENT_URI;
		    }
		    case MODE_PHONE:
		    case MODE_PHONE_EXT:{
		    	return Phone.CONTENT_URI;
		    }
		    case MODE_CALL_LOG:{
		    	return CallLog.Calls.CONTENT_URI;
		    }
		    case MODE_QUERY:{
		    	return Data.CONTENT_URI;
		    }
		    case MODE_YANDEX:{
		    	return YaWordsDatabaseHelper.CONTENT_URI;
		    }
            case MODE_PHONETIC_NAME:{
		    	return Data.CONTENT_URI;
		    }
		    default:{
		    	return Contacts.CONTENT_URI;
		    }
		    }
	 }

	 /**
	  * Projection per mode. It must agree with getUriToQuery and with the column-index helpers
	  * that read the rows back.
	  */
	 private String[] getProjectionForQuery(int mode) {
		 switch (mode) {
		    case MODE_NAME:
		    case MODE_STARRED:
		    case MODE_FREQUENT:
		    case MODE_STREQUENT:{
		    	return CONTACTS_SUMMARY_PROJECTION;
		    }

		    case MODE_PHONE:
		    case MODE_PHONE_EXT:
		    	return PHONES_PROJECTION;

		    case MODE_CALL_LOG:{
		    	return CALL_LOG_PROJECTION;
		    }
		    case MODE_QUERY:{
		    	return DATA_SUMMARY_PROJECTION;
		    }
		    case MODE_YANDEX:{
		    	return YA_KEYWORDS_PROJECTION;
		    }
            case MODE_PHONETIC_NAME:{
            	return PHONETIC_PROJECTION;
        	}
		    default:{
		    	return CONTACTS_SUMMARY_PROJECTION;
		    }
		    }
	 }

	 /**
	  * Sort order per mode. Ordering by times contacted is added only while digits are typed:
	  * MODE_QUERY with that preference and '23' typed gives 'times_contacted DESC, display_name
	  * COLLATE LOCALIZED ASC'. Contact modes append contactAccessor's order for the normal or the
	  * alternative name.
	  */
	 private String getSortOrder(int mode) {
		 switch (mode) {
		    case MODE_CALL_LOG:{
		    	return CallLog.Calls.DATE + " DESC";
		    }
		    case MODE_QUERY:{
		    	StringBuilder res = new StringBuilder();
		    	if (mPrefs.isSortByTimesContacted()) {
					if(curFilterNumbers.length() > 0){
                        res.append(Contacts.TIMES_CONTACTED + " DESC, ");
	    			}
                }
                res.append(Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                return res.toString();
		    }
		    case MODE_YANDEX:{
		    	return "rating DESC, word ASC";
		    }
            case MODE_PHONETIC_NAME:{
            	return "data1 COLLATE LOCALIZED ASC";
        	}
            default: {
            	StringBuilder res = new StringBuilder();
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

		// The counts are rebuilt from this result alone.
		mapCallsCount.clear();
		matrixCursor = new MatrixCursor(CALL_LOG_PROJECTION);
    	// A null or empty result still yields an empty cursor with the call log columns, so the
    	// adapter gets a cursor rather than null.
    	if(cursor == null || !cursor.moveToFirst()){
    		return matrixCursor;
    	}
    	do {
    		final String NUMBER = cursor.getString(1);
    		final String CACHED_NAME = cursor.getString(5);
    		final int TYPE = cursor.getInt(4);
    		final long DURATION = cursor.getLong(3);

    		// Count key: the cached name, else the number, else the unknown-name text; '-1' counts
    		// as missing.
    		String sKey = CACHED_NAME;
    		if(TextUtils.isEmpty(sKey) || "-1".equals(sKey)){
    			sKey = NUMBER;
    			if(TextUtils.isEmpty(sKey) || "-1".equals(sKey)){
    				sKey = getApp().UNKNOWN_NAME;
    			}
    		}
    		addCallCount(sKey, DURATION, TYPE);

    		// Linear scan of the rows kept so far: named calls match by cached name, unnamed ones
    		// by number. With input newest first, the newest call per person or number is the row
    		// kept. Three calls from one contact at two numbers give one row with a count of 3.
    		boolean isExists = false;
    		if(matrixCursor.moveToFirst()){
				do{
					if(TextUtils.isEmpty(CACHED_NAME) || "-1".equals(CACHED_NAME)){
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

        		// MatrixCursor rows are strings here, so a null type or label becomes an empty
        		// string.
        		final String CACHED_NUMBER_TYPE;
        		if(cursor.isNull(6)){
        			CACHED_NUMBER_TYPE = "";
        		} else {
        			CACHED_NUMBER_TYPE = cursor.getString(6);
        		}
				final String CACHED_NUMBER_LABEL;
        		if(cursor.isNull(7)){
        			CACHED_NUMBER_LABEL = "";
        		} else {
        			CACHED_NUMBER_LABEL = cursor.getString(7);
        		}
                final String[] row = { String.valueOf(_ID), NUMBER,
                		String.valueOf(DATE), String.valueOf(DURATION), String.valueOf(TYPE), CACHED_NAME, CACHED_NUMBER_TYPE, CACHED_NUMBER_LABEL };
                matrixCursor.addRow(row);
    		}
    	}while(cursor.moveToNext());
    	return matrixCursor;
	}

	/**
	 * Adds one call to mapCallsCount under key. Missed-only mode counts missed calls, and incoming
	 * ones with zero duration, until a call with a duration stops the count: newest first, missed,
	 * incoming of 0 s, outgoing of 45 s, missed gives 2. Otherwise incoming and outgoing calls are
	 * counted by type, and every other type adds to countMissed.
	 */
	private void addCallCount(final String key, final long duration, final int callType) {
		if(key == null)
			return;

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

	/**
	 * Collapses the action bar search when it is open and forgets its text.
	 */
	private void hideSearchView(){
		if(mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
			mSearchMenuItem.collapseActionView();
			mSearchFilter = "";
		}
	}

	/**
	 * Cancels the pending queries of the listed section tokens before a full reset.
	 */
	private void cancelAllPendingQueries() {
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.cancelOperation(QUERY_FAVS_TOKEN);
		mQueryHandler.cancelOperation(QUERY_FREQ_TOKEN);
		mQueryHandler.cancelOperation(QUERY_PHONES_TOKEN);
		mQueryHandler.cancelOperation(QUERY_CALLS_TOKEN);
		mQueryHandler.cancelOperation(QUERY_QUERY_TOKEN);
		mQueryHandler.cancelOperation(QUERY_YANDEX_TOKEN);
	}

    /**
     * Reloads the current mode with the current filters.
     */
    void startQuery() {
    	startQuery(mMode);
    }

    /**
     * Searches every enabled section for the current filters under a new cookie. Calls and names
     * or phones are searched at once; phone numbers, other contact data and keywords wait for
     * three digits. So '23' queries calls and names, and '234' adds phone numbers and, when
     * enabled, other data and keywords. Sections flagged as empty are skipped.
     */
    void startQueryAll() {
    	Debug.log("startQueryAll");
    	hideSearchView();

        mLastRequestId++;
        mScrollToTop = true;

        if(mPrefs.isSearchInCalls() && !mNoDataCallsFound){
	        startQuery(MODE_CALL_LOG);
	    } else if(mCallsAdapter.getCursor() != null){
	    	// With call search off, the call log section is emptied rather than left with earlier
	    	// rows.
	    	mCallsAdapter.changeCursor(null);
	    }

        if(mPrefs.isDisplayNameAndPhones() && !mNoDataFound){
	        startQuery(MODE_PHONE);
        }  else {
	        if(!mNoDataFound)
	        	startQuery(MODE_NAME);

	        if(curFilterForMatching.length() >= 3 && !mNoDataPhonesFound){
		        startQuery(MODE_PHONE_EXT);
	        }
        }

        if(mPrefs.isInclusiveSearch() && curFilterForMatching.length() >= 3 && !mNoDataQueryFound){
        	startQuery(MODE_QUERY);
	    }

        if(mPrefs.isYandexSearch() && curFilterForMatching.length() >= 3 && !mNoDataYandexFound){
        	startQuery(MODE_YANDEX);
        }

        if(mPrefs.isPhoneticSearch() && Constants.SDK_VERSION < 11 && !mNoPhoneticNameFound){
        	startQuery(MODE_PHONETIC_NAME);
        }
    }

	/**
	 * Starts the provider query for one section with its filter conditions. Nothing is sent when
	 * every section already came back empty or the filter is longer than 16500 characters. Each
	 * case cancels that section's pending query, marks its adapter as loading and sends the query
	 * with mLastRequestId as cookie.
	 */
	private void startQuery(int modeToLoad) {
        Debug.log("startQuery start; modeToLoad=" + modeToLoad + "; mLastRequestId=" + mLastRequestId);
        Debug.log("curFilter=" + curFilter);
        if (isNoDataFound() || curFilter.length() > 16500)
            return;

        String[] projection = getProjectionForQuery(modeToLoad);
        Uri uri = getUriToQuery(modeToLoad);
        String sortOrder = getSortOrder(modeToLoad);
        StringBuilder strWhere = null;

		switch (modeToLoad) {
		case MODE_FREQUENT:
			// Contacts called at least once, most contacted first.
			mQueryHandler.cancelOperation(QUERY_FREQ_TOKEN);
			mFreqAdapter.setLoading(true);
			mQueryHandler.startQuery(QUERY_FREQ_TOKEN, mLastRequestId, uri, projection,
					RawContacts.TIMES_CONTACTED + " > 0", null,
					RawContacts.TIMES_CONTACTED + " DESC, " + sortOrder);
			break;

		case MODE_STARRED: {
			mQueryHandler.cancelOperation(QUERY_FAVS_TOKEN);
			mFavsAdapter.setLoading(true);
			mQueryHandler.startQuery(QUERY_FAVS_TOKEN, mLastRequestId, uri, projection,
					Contacts.STARRED + "=1", null, sortOrder);
			}
			break;

		case MODE_PHONE_EXT:
			// Number search: '-', '(', ')', ' ' and '.' are removed from data1 before matching.
			// With '234' typed the argument is '*[2][3][4]*', which matches '+1 (234) 555' through
			// its stripped form '+1234555'.
			mQueryHandler.cancelOperation(QUERY_PHONES_TOKEN);
			mPhonesAdapter.setLoading(true);
			strWhere = new StringBuilder(getContactSelection(modeToLoad));

			// For Korean the number condition is ORed with the conditions
			// KoreanT9Utils.addKoreanWhere builds from curFilterForMatching.
			if (mIsKorean) {
				strWhere.append(" AND ")
						.append("(")
						.append("REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') GLOB ?")
						.append(")")
						.append(KoreanT9Utils.addKoreanWhere(" OR ", curFilterForMatching));
				String[] args = new String[]{
						"*" + curFilterNumbers + "*",
				};
				mQueryHandler.startQuery(QUERY_PHONES_TOKEN, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);

			} else {
				strWhere.append(" AND ")
						.append("(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') GLOB ?)" );
				String[] args = new String[]{
						"*" + curFilterNumbers + "*",
				};
				mQueryHandler.startQuery(QUERY_PHONES_TOKEN, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);
			}
			break;

		case MODE_NAME:
			mQueryHandler.cancelOperation(QUERY_TOKEN);
			mContactsAdapter.setLoading(true);
			// The name condition strips quotes and parentheses, and a third variant also strips
			// spaces; T9Utils.getNameSqlArgs supplies the three patterns. Below SDK 11 phonetic
			// matching is a separate section; from SDK 11 it is ORed in here.
			strWhere = new StringBuilder(getContactSelection(modeToLoad));

			String[] args = null;
			if (mIsKorean) {
				strWhere.append(KoreanT9Utils.addKoreanWhere(" AND ", curFilterForMatching));
			} else if (!TextUtils.isEmpty(curFilter)) {
				strWhere.append(" AND (")
						.append("(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?)");
				args = T9Utils.getNameSqlArgs(curFilter.toString());
				if (mPrefs.isPhoneticSearch() && Constants.SDK_VERSION >= 11) {
					strWhere.append(" OR ")
							.append("(phonetic_name GLOB ? OR phonetic_name GLOB ?)");
					args = Utils.combine(args, T9Utils.getPhoneticNameSqlArgsSDK11(curFilter.toString()));
				}
				// the name and phonetic matches stay inside the visible-group condition
				strWhere.append(")");
			}
			mQueryHandler.startQuery(QUERY_TOKEN, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);
			break;

        case MODE_CALL_LOG:
            mQueryHandler.cancelOperation(QUERY_CALLS_TOKEN);
            mCallsAdapter.setLoading(true);
            // Starts from the SMS-in-call-log condition when that workaround applies.
            strWhere = new StringBuilder();
            args = null;
            if (mPrefs.isSmsInCallLog() && mPrefs.hasWorkaroundForSmsInCallLog()) {
                strWhere.append("logtype=100");
            }
            // The filter gives three patterns: a name prefix, the start of a later word in the
            // name, and a number containing the digits once '-' is removed. For '[2ABCabc]' they
            // are '[2ABCabc]*', '*[ ][2ABCabc]*' and '*[2]*'.
            if (!TextUtils.isEmpty(curFilter)) {
                args = new String[] {
                        curFilter + "*", "*[ ]" + curFilter + "*", "*" + curFilterNumbers + "*",
                };
                // the name/number filter takes the place of the log type condition
                strWhere = new StringBuilder("((name GLOB ? OR name GLOB ?)")
                        .append(" OR ")
                        .append("(REPLACE(number, '-', '') GLOB ?))");
            }
            // The period or type limit is ANDed on inside parentheses, so an OR within it stays
            // grouped; with no filter it is the whole condition.
            if (mCallLogLimitWhere != null) {
                if (!TextUtils.isEmpty(strWhere)) {
                    strWhere.append(" AND ");
                }
                strWhere.append("(").append(mCallLogLimitWhere).append(")");
            }
            mQueryHandler.startQuery(QUERY_CALLS_TOKEN, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);
            break;

		case MODE_STREQUENT:
			mQueryHandler.cancelOperation(QUERY_FAVS_TOKEN);
			mFavsAdapter.setLoading(true);
			// No condition: the starred-and-frequent URI returns starred contacts first, which
			// changeCursor relies on to place the frequent separator.
			mQueryHandler.startQuery(QUERY_FAVS_TOKEN, mLastRequestId, uri, projection, null, null, null);
			break;

		// Phone rows: with search by name on, only names are matched; otherwise a number pattern
		// comes first, ORed with the name patterns. For Korean, the KoreanT9Utils conditions take
		// the place of the name patterns.
		case MODE_PHONE:
			mQueryHandler.cancelOperation(QUERY_TOKEN);
			mContactsAdapter.setLoading(true);
			strWhere = new StringBuilder(getContactSelection(modeToLoad));

			if (mIsKorean) {
				if (mPrefs.isSearchByNameOn()) {
					strWhere.append(KoreanT9Utils.addKoreanWhere(" AND ", curFilterForMatching));
					args = null;
				} else {
					strWhere.append(" AND (")
							.append("(")
							.append("REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') GLOB ?")
							.append(")");

					strWhere.append(KoreanT9Utils.addKoreanWhere(" OR ", curFilterForMatching)).append(")");
					args = new String[] {
							"*" + curFilterNumbers + "*",
					};
				}
			} else {
				if (mPrefs.isSearchByNameOn()) {
					strWhere.append(" AND (")
							.append("(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?)");

					args = new String[] {
							curFilter + "*",
							"*[ ]" + curFilter + "*",
							curFilter + "*",
					};

				} else {
					strWhere.append(" AND (")
							.append("(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') GLOB ?)")
							.append(" OR ")
							.append("(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?)");

					// Argument order follows the placeholders: the number pattern, then the three
					// name patterns.
					args = new String[] {
							"*" + curFilterNumbers + "*",
							curFilter + "*",
							"*[ ]" + curFilter + "*",
							curFilter + "*",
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
				// the number, name and phonetic matches stay inside the visible-group condition
				strWhere.append(")");
			}
			mQueryHandler.startQuery(QUERY_TOKEN, mLastRequestId, uri, projection, strWhere.toString(), args, sortOrder);
			break;

		case MODE_QUERY:
			mQueryHandler.cancelOperation(QUERY_QUERY_TOKEN);
			mQueryAdapter.setLoading(true);
			// Searches organization, note, nickname and email rows whose data1 contains the
			// filter. With no filter nothing is sent.
			if (!TextUtils.isEmpty(curFilter)) {
				String[] selectionArgs = new String[] {
						"*" + curFilter + "*",
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				};
				mQueryHandler.startQuery(QUERY_QUERY_TOKEN, mLastRequestId, uri, projection,
						"data1 GLOB ? AND mimetype in (?, ?, ?, ?) AND " + Contacts.IN_VISIBLE_GROUP + " = 1",
						selectionArgs, sortOrder);
			} else {
				return;
			}
			break;

		case MODE_YANDEX:
			mQueryHandler.cancelOperation(QUERY_YANDEX_TOKEN);
			mYandexAdapter.setLoading(true);
			strWhere = null;
			args = null;
			// Keyword prefix or word-start match; with no filter every keyword is listed, best
			// rated first.
			if (!TextUtils.isEmpty(curFilter)) {
				strWhere = new StringBuilder();
				strWhere.append("(word GLOB ? OR word GLOB ?)");
				args = new String[] {
						curFilter + "*",
						"*[ ]" + curFilter + "*",
				};
			}
			mQueryHandler.startQuery(QUERY_YANDEX_TOKEN, mLastRequestId, uri, projection, strWhere == null ? null : strWhere.toString(), args, sortOrder);
			break;

		case MODE_PHONETIC_NAME:
			mQueryHandler.cancelOperation(QUERY_PHONETIC_TOKEN);
			mPhoneticAdapter.setLoading(true);
			strWhere = new StringBuilder("in_visible_group").append("=1")
					.append(" AND ")
					.append(ContactsContract.Data.MIMETYPE).append("='").append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).append("'");
			// The phonetic given, family and middle names get two patterns each from
			// T9Utils.getPhoneticNameSqlArgsSDK8; with no filter no query is sent.
			if (!TextUtils.isEmpty(curFilter)) {
				strWhere.append(" AND ")
						.append("((data9 GLOB ? OR data9 GLOB ?) OR (data7 GLOB ? OR data7 GLOB ?) OR (data8 GLOB ? OR data8 GLOB ?))");

				args = T9Utils.getPhoneticNameSqlArgsSDK8(curFilter.toString());

				mQueryHandler.startQuery(QUERY_PHONETIC_TOKEN, mLastRequestId, uri, projection,
						strWhere.toString(), args, sortOrder);
			}
			break;

		case MODE_GROUP:
			mQueryHandler.cancelOperation(QUERY_TOKEN);
			mContactsAdapter.setLoading(true);

            // Group members are shown as phone rows or contact rows per the preference, and the id
            // column differs between the two tables.
            int modeNew = mPrefs.isDisplayNameAndPhones() ? MODE_PHONE : MODE_NAME;
            strWhere = new StringBuilder(getContactSelection(modeNew));

            Uri uriToQuery = getUriToQuery(modeNew);

            // Member ids are fetched synchronously and placed inside 'IN (...)'. An empty group
            // gets '1=2', a condition no row meets, so the list comes back empty.
            String contactsByGroup = ContactsUtils.getContactsIdByGroupId(getContentResolver(), mGroupId);

			if (!TextUtils.isEmpty(contactsByGroup)) {
				strWhere.append(" AND ")
						.append(mPrefs.isDisplayNameAndPhones() ? Data.CONTACT_ID : Contacts._ID);

				strWhere.append(" IN (").append(contactsByGroup).append(")");
			} else {
				strWhere = new StringBuilder("1=2");
			}
			mQueryHandler.startQuery(QUERY_TOKEN, mLastRequestId,
                    uriToQuery,
					getProjectionForQuery(modeNew),
					strWhere.toString(), null, getSortOrder(modeNew));
			break;

		case MODE_COMPANY:
			mQueryHandler.cancelOperation(QUERY_TOKEN);
			mContactsAdapter.setLoading(true);

			// Same shape as the group case, using the ids of contacts in the chosen company.
			modeNew = mPrefs.isDisplayNameAndPhones() ? MODE_PHONE : MODE_NAME;
			uriToQuery = getUriToQuery(modeNew);

			String contactsByOrg = ContactsUtils.getContactsIdByOrg(getContentResolver(), mCompanyData);
			strWhere = new StringBuilder(getContactSelection(modeNew))
					.append(" AND ")
					.append(mPrefs.isDisplayNameAndPhones() ? Data.CONTACT_ID : Contacts._ID)
					.append(" IN (")
					.append(contactsByOrg)
					.append(")");

			mQueryHandler.startQuery(QUERY_TOKEN, mLastRequestId,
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

	/**
	 * Base condition shared by the contact queries; callers append their filters to it with AND.
	 */
	private String getContactSelection(int mode) {
		if (!mPrefs.isContactsWithPhones())
			return "in_visible_group=1";
		// only mode 10 is limited to contacts that have a phone number
		return "in_visible_group=1" + (mode == MODE_NAME ? " AND has_phone_number=1" : "");
	}

	/**
	 * Turns a row position into a contact lookup URI; -1 is rejected.
	 */
	private Uri getSelectedUri(int position) {
		if (position == -1) {
			throw new IllegalArgumentException("Position not in list bounds");
		}
		return getContactUri(position);
	}

	/**
	 * Reads the contact id and the lookup key from the columns that the row's section uses and
	 * builds Contacts.getLookupUri from them.
	 */
	private Uri getContactUri(int position) {
		if (position == -1) {
			throw new IllegalArgumentException("Position not in list bounds");
		}
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		long contactId = cursor.getLong(getContactIdColumnIndex(getMode(position)));
		String lookupKey = cursor.getString(getLookupColumnIndex(getMode(position)));
		return Contacts.getLookupUri(contactId, lookupKey);
	}

	/**
	 * Wires and sizes the twelve keys, sets the letter labels and the dial bar, and hides the
	 * underline views when the preference or the theme asks.
	 */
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

	/**
	 * Colors the digit and letter labels of each key. -1 skips a part, since the star and pound
	 * keys have no letter rows or underline.
	 */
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
		setupKeypadColor(-1, -1, R.id.star, -1);
		setupKeypadColor(-1, -1, R.id.pound, -1);
	}

	/**
	 * The activity handles the key's clicks and long clicks; the height comes from the
	 * dialpad-size preference, in dip.
	 */
	private void setupKeypadButton(int id) {
		RelativeLayout button = (RelativeLayout) findViewById(id);
		button.setOnClickListener(this);
		button.setOnLongClickListener(this);

		button.setBackgroundResource(mThemeConfig.currentTheme.dialpadResID);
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
			// A zero radius turns the shadow off.
			if (mPrefs.isShadowDigitsKeypad()) {
				tv.setShadowLayer(1, 2, 2, mPrefs.getFontShadowColorDigitsKeypad());
			} else {
				tv.setShadowLayer(0, 0, 0, mPrefs.getFontShadowColorDigitsKeypad());
			}
		}
		if (idUnder != -1)
			findViewById(idUnder).setBackgroundColor(mThemeConfig.currentTheme.fontColorDigitsKeypad);
	}

	/**
	 * The dial button is registered for a context menu, so a long press offers the dial-bar
	 * actions that onCreateContextMenu adds.
	 */
	private void setupDialbarButtons() {
		ImageButton imageBtn = (ImageButton) findViewById(R.id.btnDial);
		imageBtn.setOnClickListener(this);

		imageBtn.setBackgroundResource(mThemeConfig.currentTheme.dialactionResID);
		registerForContextMenu(imageBtn);
	}

    /**
     * Shows the T9 letters under the keypad digits when an alphabet is set,
     * otherwise centers the digits alone.
     */
    private void setupTextOnKeypadButtons() {
        int visibilitySecondaryBtn;
        int textStyleResId;

        TextView btn1P = ((TextView) findViewById(R.id.onePrimary));
        TextView btn2P = ((TextView) findViewById(R.id.twoPrimary));
        TextView btn3P = ((TextView) findViewById(R.id.threePrimary));
        TextView btn4P = ((TextView) findViewById(R.id.fourPrimary));
        TextView btn5P = ((TextView) findViewById(R.id.fivePrimary));
        TextView btn6P = ((TextView) findViewById(R.id.sixPrimary));
        TextView btn7P = ((TextView) findViewById(R.id.sevenPrimary));
        TextView btn8P = ((TextView) findViewById(R.id.eightPrimary));
        TextView btn9P = ((TextView) findViewById(R.id.ninePrimary));
        TextView btn0P = ((TextView) findViewById(R.id.zeroPrimary));

        TextView btn1S = ((TextView) findViewById(R.id.oneSecondary));
        TextView btn2S = ((TextView) findViewById(R.id.twoSecondary));
        TextView btn3S = ((TextView) findViewById(R.id.threeSecondary));
        TextView btn4S = ((TextView) findViewById(R.id.fourSecondary));
        TextView btn5S = ((TextView) findViewById(R.id.fiveSecondary));
        TextView btn6S = ((TextView) findViewById(R.id.sixSecondary));
        TextView btn7S = ((TextView) findViewById(R.id.sevenSecondary));
        TextView btn8S = ((TextView) findViewById(R.id.eightSecondary));
        TextView btn9S = ((TextView) findViewById(R.id.nineSecondary));
        TextView btn0S = ((TextView) findViewById(R.id.zeroSecondary));

        // Letter mode: each digit moves above its letter label, by clearing CENTER_IN_PARENT (a
        // value of 0 removes a rule) and adding ABOVE, and each label gets an 8 dp bottom margin.
        if (currentVisibleT9 != null) {
            visibilitySecondaryBtn = View.VISIBLE;
            textStyleResId = R.style.text_style_dialer_button_primary_alphabet;

            btn1S.setText(currentVisibleT9[0]);
            btn2S.setText(currentVisibleT9[1]);
            btn3S.setText(currentVisibleT9[2]);
            btn4S.setText(currentVisibleT9[3]);
            btn5S.setText(currentVisibleT9[4]);
            btn6S.setText(currentVisibleT9[5]);
            btn7S.setText(currentVisibleT9[6]);
            btn8S.setText(currentVisibleT9[7]);
            btn9S.setText(currentVisibleT9[8]);
            btn0S.setText(currentVisibleT9[9]);

            int bottomMargin = Utils.convertDipToPix(mContext, 8);

            RelativeLayout.LayoutParams layoutParamsPS = (RelativeLayout.LayoutParams) btn1P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn1S.getId());
            btn1P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn1S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn1S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn2P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn2S.getId());
            btn2P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn2S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn2S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn3P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn3S.getId());
            btn3P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn3S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn3S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn4P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn4S.getId());
            btn4P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn4S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn4S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn5P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn5S.getId());
            btn5P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn5S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn5S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn6P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn6S.getId());
            btn6P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn6S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn6S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn7P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn7S.getId());
            btn7P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn7S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn7S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn8P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn8S.getId());
            btn8P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn8S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn8S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn9P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn9S.getId());
            btn9P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn9S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn9S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn0P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn0S.getId());
            btn0P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn0S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn0S.setLayoutParams(layoutParamsPS);
        } else {
            // Digits-only mode: each digit is centered again and its ABOVE rule cleared, undoing
            // letter mode.
            visibilitySecondaryBtn = View.GONE;
            textStyleResId = R.style.text_style_dialer_button_alphabet_alone;

            RelativeLayout.LayoutParams layoutParamsPS = (RelativeLayout.LayoutParams) btn1P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn1P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn2P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn2P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn3P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn3P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn4P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn4P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn5P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn5P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn6P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn6P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn7P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn7P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn8P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn8P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn9P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn9P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn0P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn0P.setLayoutParams(layoutParamsPS);
        }

        // The text style differs between the two modes and is applied after the layout changes.
        btn1P.setTextAppearance(mContext, textStyleResId);
        btn2P.setTextAppearance(mContext, textStyleResId);
        btn3P.setTextAppearance(mContext, textStyleResId);
        btn4P.setTextAppearance(mContext, textStyleResId);
        btn5P.setTextAppearance(mContext, textStyleResId);
        btn6P.setTextAppearance(mContext, textStyleResId);
        btn7P.setTextAppearance(mContext, textStyleResId);
        btn8P.setTextAppearance(mContext, textStyleResId);
        btn9P.setTextAppearance(mContext, textStyleResId);
        btn0P.setTextAppearance(mContext, textStyleResId);

        btn1S.setVisibility(visibilitySecondaryBtn);
        btn2S.setVisibility(visibilitySecondaryBtn);
        btn3S.setVisibility(visibilitySecondaryBtn);
        btn4S.setVisibility(visibilitySecondaryBtn);
        btn5S.setVisibility(visibilitySecondaryBtn);
        btn6S.setVisibility(visibilitySecondaryBtn);
        btn7S.setVisibility(visibilitySecondaryBtn);
        btn8S.setVisibility(visibilitySecondaryBtn);
        btn9S.setVisibility(visibilitySecondaryBtn);
        btn0S.setVisibility(visibilitySecondaryBtn);
        // The zero key's primary digit stays shown in both modes; in alphabet mode it stands above
        // currentVisibleT9[9].
        btn0P.setVisibility(View.VISIBLE);

        // Arabic letters are drawn smaller on the secondary labels
        if (mIsArabic && currentVisibleT9 != null) {
            // The labels of keys 2 to 9 are set again as spannable text, so a 0.7 relative size
            // can cover each whole label.
            RelativeSizeSpan styleDialpadNumArabic = new RelativeSizeSpan((float)0.7);
            btn2S.setText(currentVisibleT9[1], TextView.BufferType.SPANNABLE);
            btn3S.setText(currentVisibleT9[2], TextView.BufferType.SPANNABLE);
            btn4S.setText(currentVisibleT9[3], TextView.BufferType.SPANNABLE);
            btn5S.setText(currentVisibleT9[4], TextView.BufferType.SPANNABLE);
            btn6S.setText(currentVisibleT9[5], TextView.BufferType.SPANNABLE);
            btn7S.setText(currentVisibleT9[6], TextView.BufferType.SPANNABLE);
            btn8S.setText(currentVisibleT9[7], TextView.BufferType.SPANNABLE);
            btn9S.setText(currentVisibleT9[8], TextView.BufferType.SPANNABLE);
            ((Spannable) btn2S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn3S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[2].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn4S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[3].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn5S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[4].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn6S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[5].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn7S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[6].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn8S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[7].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn9S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[8].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Chooses the key letters for the T9 language. currentT9 joins the language's letters with the
     * English ones key by key, so names in either script match. currentVisibleT9 is what the keys
     * print, and it is null for several languages. Korean and Arabic or Persian set their flags;
     * unknown names fall back to English.
     */
    private void setCurrentT9() {
        mIsKorean = false;
        mIsArabic = false;
        if ("Russian".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.RU);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
        } else if ("English".equals(mDisplayLangCurrentSelection)) {
            // English prints no letters and matches English letters only.
            currentT9 = res.getStringArray(R.array.EN);
            currentVisibleT9 = null;
        } else if ("German".equals(mDisplayLangCurrentSelection)) {
            currentVisibleT9 = res.getStringArray(R.array.DE);
            currentT9 = concat(currentVisibleT9, res.getStringArray(R.array.EN));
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
            // Greek and Japanese print a separate display array rather than their matching
            // letters.
            currentT9 = concat(res.getStringArray(R.array.GRE), res.getStringArray(R.array.EN));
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
     * Joins two arrays element by element, sized by the first, so the second must have at least as
     * many entries. {'X','Y'} and {'ABC','DEF'} give {'XABC','YDEF'}.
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
        // A voicemail: URI with ACTION_CALL lets the system dial the voicemail number.
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.fromParts("voicemail", "", null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Dispatches clicks by view id: row call icons, dial button, dial field, delete, the twelve
     * keys, keypad bar, keyword search button, drawer entries and the empty-result buttons.
     */
    public void onClick(final View view) {

        switch (view.getId()) {
            case R.id.call_view: {
                if (!mAdapter.isLoading()) {
                    vibrate();
                    // A pressed icon gets the list selector background back.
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
                    // mCallsSeparatorPos + 1 is the first call row: 0 when there is no separator,
                    // 1 when the separator sits at 0.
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
            // A tap clears the filter or calls the digits, per the preference, and is ignored
            // right after a fling.
            case R.id.dialTxt: {
                if (System.currentTimeMillis() - mWhenSwipeStarted < 500) {
                    break;
                }
                if (!isDigitsEmpty()) {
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
                // Tone codes 0 to 9 play the digits and 10 and 11 the star and pound tones,
                // matching playDTMF. Each key passes its digit and its currentT9 letters to
                // keyPressed.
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
                // Zero matches its own letters joined with key one's.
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
                // With search text the keyword search opens; without it, keyword search is turned
                // on and queried.
                if (!isSearchFilterEmpty()) {
                    launchYandexSearch(mSearchFilter);
                } else {
                    mPrefs.setYandexSearch(true);
                    sp.edit().putBoolean("ya_search_enabled_pref", true).commit();
                    startQuery(MODE_YANDEX);
                }
                break;
            }
            // Drawer entries switch the list to one section and close the drawer.
            case R.id.itemFavorites:
                startSingleMode(MODE_STARRED);
                closeDrawer();
                break;
            case R.id.itemContacts:
                startSingleMode(mContactsAdapter.mAdapterMode);
                closeDrawer();
                break;
            case R.id.itemCalls:

                mCallLogLimitWhere = null;
                startSingleMode(MODE_CALL_LOG);
                closeDrawer();
                break;
            case R.id.itemFreqs:
                
                startSingleMode(MODE_FREQUENT);
                closeDrawer();
                break; 
            // The type filters use the call log type values 3, 1 and 2 for missed, incoming and
            // outgoing, and mark the list for reload so the next resume returns to the default
            // view; 'All' does not mark it.
            case R.id.itemAll:
                mCallLogLimitWhere = null;
                startSingleMode(MODE_CALL_LOG);
                mRefreshDataRequired = false;
                closeDrawer();
                break; 
            case R.id.itemMissed:
                mCallLogLimitWhere = "type=3";
                startSingleMode(MODE_CALL_LOG);
                mRefreshDataRequired = true;
                closeDrawer();
                break; 
            case R.id.itemIn:
                mCallLogLimitWhere = "type=1";
                startSingleMode(MODE_CALL_LOG);
                mRefreshDataRequired = true;
                closeDrawer();
                break; 
            case R.id.itemOut:
                mCallLogLimitWhere = "type=2";
                startSingleMode(MODE_CALL_LOG);
                mRefreshDataRequired = true;
                closeDrawer();
                break; 
            case R.id.itemUnknowns:
                mCallLogLimitWhere = "number=-1 OR number=-2 OR name is null";
                startSingleMode(MODE_CALL_LOG);
                mRefreshDataRequired = true;
                closeDrawer();
                break; 
            // The group and company pickers return through onActivityResult, and onResume then
            // loads the choice.
            case R.id.itemGroups: {
                final Intent intentOrg = new Intent(mContext, OrgActivity.class);
                intentOrg.putExtra("MODE_NAME", OrgActivity.MODE_GROUPS);
                startActivityForResult(intentOrg, REQUEST_CODE_GROUPS);
                break;
            }
            case R.id.itemOrganization: {
                final Intent intentOrg = new Intent(mContext, OrgActivity.class);
                intentOrg.putExtra("MODE_NAME", OrgActivity.MODE_COMPANY);
                startActivityForResult(intentOrg, REQUEST_CODE_COMPANY);
                break; 
            }
            case R.id.itemSettings: {
                Intent launchPreferencesIntent =
                    new Intent(this, DialerPreference.class);
                startActivity(launchPreferencesIntent);
                break; 
            }
            case R.id.itemNewDialer: {
            	showDialog(DIALOG_WHATS_NEW_FOR_SIDEBAR);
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

    /**
     * Long-press actions by view id. The return value tells the framework whether the long press
     * was used; digit keys not handled here go to doSpeedDial.
     */
    public boolean onLongClick(final View view) {
        switch (view.getId()) {
            case R.id.call_view: {

                if (mAdapter.isLoading()) {
                    return false;
                }

                // With a dial prefix set, a row's call icon offers SMS, a call through
                // Utils.callViaSkype and a prefixed call; without a prefix, it sends an SMS.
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
                                        c.moveToPosition(position);
                                        callOrSmsContact(c, position, false, false, false, false,
                                                true, false);
                                    }
                                }
                            } else {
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
                showDialog(DIALOG_EDIT_NUMBER);
                break;
            }
            
            case R.id.T9Delete: {
                t9BackSpaceLong();
                break;
            }
            case R.id.btnOne: {
                // With one digit typed, key one completes a two-digit speed dial. With nothing
                // typed, it calls speed dial slot 1, or voicemail when that slot is empty. Longer
                // input returns false.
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
                // Star opens the T9 language chooser; a choice recomputes and saves the letters
                // and redraws the keys.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.msg_select_lang)
                        .setSingleChoiceItems(T9Preference.mDisplayLangs, mDisplayLangCurrentSelectionPos,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        mDisplayLangCurrentSelection = T9Preference.mDisplayLangs[which];
                                        mDisplayLangCurrentSelectionPos = which;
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
                // Zero with one digit typed is a two-digit speed dial. Otherwise it adds a literal
                // '+', as the class '[+]', to both pattern filters and sends a key event so the
                // dial field shows it.
                if (dialText.getText().toString().length() == 1) {
                    return doSpeedDial(view);
                }
                curFilter.append("[").append("+").append("]");
                curFilterNumbers.append("[").append("+").append("]");
                curFilterForMatching.append("+");
                KeyEvent event = new KeyEvent(0,81);
                dialText.onKeyDown(81, event);
                // startQuery reloads the current mode only, unlike keyPressed, which searches
                // every section.
                startQuery();
                break;
            }
            case R.id.btnPound: {
                // Pound opens the drawer.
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
     * Appends one key to the three filters and searches every section. Star stays a bare '*',
     * pound becomes '[#]', keys 1 and 0 add their letters without a lowercase copy, and the other
     * keys add digit, letters and lowercase letters. The favorites and frequent sections are
     * emptied because typed searches do not fill them.
     */
    private void keyPressed(char num, String strKey) {
        vibrate();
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
        dialText.setSelection(dialText.length());
        dialText.resizeText();
        startQueryAll();
        if (mFavsAdapter.getCursor() != null) {
            mFavsAdapter.changeCursor(null);
        }
        if (mFreqAdapter.getCursor() != null) {
            mFreqAdapter.changeCursor(null);
        }
    }

    /**
     * Calls the speed dial slot made of the typed digit and the held key: '2' typed with 5 held
     * gives slot 25, and nothing typed with 7 held gives slot 7. A missing slot shows a toast.
     * Returns true whenever at most one digit was typed, so the long press counts as used even if
     * nothing is called.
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

                    default:
                        break;
                }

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

    /**
     * Removes the last key. With one key left it does the full reset. Otherwise it drops the last
     * shown character and the last bracketed group from both pattern filters, or a single
     * character when curFilter does not end in ']'. '[2ABCabc][3DEFdef]' becomes '[2ABCabc]'.
     */
    private void t9BackSpace() {

        try {

            vibrate();
            int len = curFilterForMatching.length();
            if (len == 1) t9BackSpaceLong();
            else if (len != 0) {

                curFilterForMatching.delete(len - 1, len);
                dialText.setText(curFilterForMatching);
                dialText.resizeText();

                int lengthFilter = curFilter.length();
                if (lengthFilter > 0) {

                    if (curFilter.charAt(lengthFilter - 1) == ']') {
                        // delete the trailing bracketed group
                        curFilter.delete(curFilter.lastIndexOf("["), lengthFilter);
                        curFilterNumbers.delete(curFilterNumbers.lastIndexOf("["), curFilterNumbers.length());
                    } else {
                        curFilter.deleteCharAt(lengthFilter - 1);
                        if (curFilterNumbers.length() > 0)
                            curFilterNumbers.deleteCharAt(curFilterNumbers.length() - 1);
                    }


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
        // Full reset: resets the cookie and cancels pending queries so late results are dropped,
        // clears the flags, group, company, call log limit and filters, empties every section and
        // reloads the default mode.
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

    /**
     * Empties the three filters and the dial field.
     */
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

            // Silent and vibrate ringer modes mute the key tones.
            int cur_mode = Settings.System.getInt(this.getContentResolver(), Settings.System.MODE_RINGER, AudioManager.RINGER_MODE_NORMAL);
            if (cur_mode == AudioManager.RINGER_MODE_SILENT || cur_mode == AudioManager.RINGER_MODE_VIBRATE) return;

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

    private void vibrate() {

        if (mPrefs.isVibrateOnT9()) {
            try {
                // The vibrator is fetched again if it is null, and failures are logged rather than
                // thrown.
                if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(mPrefs.getVibrateDuration());
            } catch (Exception ex) {
                Debug.err("error in vibrate(). ", ex);
            }

        }

    }

    /**
     * A held call key opens voice command. A short call press falls through into the down-key
     * case: focus moves to the list and a shown keypad is hidden. Up with the keypad shown is
     * consumed; other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:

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

    /**
     * Call key release: with a list row selected, it calls the number column of a call log or
     * phone row, or picks a contact's number. With no row, it calls the typed digits or else the
     * newest call. Search expands the action bar search and then falls through to default
     * handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {

            case android.view.KeyEvent.KEYCODE_CALL:

                int position = mList.getSelectedItemPosition();
                String phoneNumber = null;

                if (position != AdapterView.INVALID_POSITION) {
                    Cursor cur = (Cursor) mAdapter.getItem(position);
                    if (cur != null && cur.getCount() > 0) {
                        // Column 3 holds the number in phone rows, column 1 in call log rows.
                        int col = 3;
                        int mode = getMode(cur);
                        if (mode == MODE_CALL_LOG) col = 1;
                        else if (mode != MODE_PHONE && mode != MODE_PHONE_EXT) {

                            callOrSmsContact(cur, position, false, false, false, false, false, false);
                            ret = true;
                            break;

                        } else col = 3;
                        phoneNumber = cur.getString(col);
                        doCall(phoneNumber);
                    }
                } else {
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

        // curFilter also receives the raw characters, so a pause or wait character joins the name
        // pattern.
        curFilter.append(newDigits);

        int selectionStart;
        int selectionEnd;

        int anchor = dialText.getSelectionStart();
        int point = dialText.getSelectionEnd();
        selectionStart = Math.min(anchor, point);
        selectionEnd = Math.max(anchor, point);

        Editable digits = dialText.getText();
        // -1 means the field has no cursor; the characters are then added at the end.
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

        // Trackball events of action 2 with no vertical part switch sections: an X of at least 0.7
        // steps back in the swipe list and -0.7 or less steps forward, while smaller moves are
        // left unhandled.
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        // Every touch goes to the gesture detector first. Its result is ignored, so the normal
        // dispatch always runs as well.
        gestureDetector.onTouchEvent(e);

        return super.dispatchTouchEvent(e);
    }

    /**
     * Moves to the next section in mSwipeList (direction 1) or the previous one, wrapping around.
     * With [50, 10, 20] and mode 10, direction 1 loads 20 and direction 0 loads 50; from 20,
     * direction 1 wraps to 50. A mode not in the list loads the first entry.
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

    /**
     * Shows one section alone: sets the mode, clears the filters and empty flags, empties every
     * section and queries the chosen one.
     */
    private void startSingleMode(int modeToLoad) {
        setMode(modeToLoad);

        resetSearchCondition();
        resetNoDataFound();

        clearAllAdapters();

        startQuery(modeToLoad);
    }

    /**
     * Replaces the filters with the given text as plain characters and searches every section;
     * used for pasted, edited and last-call numbers.
     */
    private void setNewNumberAndRefresh(CharSequence newPhoneNumber) {
        resetSearchCondition();
        dialText.getEditableText().append(newPhoneNumber);
        dialText.resizeText();
        curFilterForMatching.append(newPhoneNumber);
        curFilter.append(newPhoneNumber);
        curFilterNumbers.append(newPhoneNumber);
        resetNoDataFound();
        startQueryAll();
    }

    /**
     * The drawer toggle handles the home icon first; the remaining items switch on the menu ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

            case MENU_ADD_CONTACTS: // add contact
                ContactsUtils.createAddContact(mContext, dialText.getText().toString());
                break;

            // Dial menu
            case MENU_PASTE: // paste
                CharSequence pasteData = mClipboard.getText();
                setNewNumberAndRefresh(pasteData);
                break;
            case MENU_CLEAR_CALL_LOG: // clear call log

                // After confirmation every call log row is deleted and the current mode reloads.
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
            case MENU_SEND_SMS: // send SMS
                doSms(dialText.getText().toString());
                break;
            case MENU_DTMF: // play DTMF
                playDTMF(dialText.getText().toString());
                break;
            case MENU_SETTINGS: // Preferences
                Intent launchPreferencesIntent = new Intent(this, DialerPreference.class);
                startActivity(launchPreferencesIntent);
                break;
            case MENU_2S_PAUSE: // 2 sec pause
                updateDialString(",");
                break;
            case MENU_WAIT: // wait
                updateDialString(";");
                break;

            case MENU_SPEED_DIAL: // speed dial
                Intent intentSD = new Intent(this, SpeedDialListActivity.class);
                startActivity(intentSD);

                break;

            case MENU_FAVS:
                startSingleMode(MODE_STARRED);
                break;

            case MENU_ALL_CONTACTS:
                startSingleMode(MODE_NAME);
                break;

            case MENU_CALL_LOG:
                startSingleMode(MODE_CALL_LOG);
                break;

            default:
        }
        return true;
    }

    /**
     * Shows the pause, wait, DTMF and SMS items only when the dial field has visible characters,
     * and enables paste only for clipboard text made of digits, '+' and '-'. Clear-call-log is
     * shown only in call log mode. Items are retitled when a custom language is set, since the
     * resources changed after the menu was built.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (dialText != null) {
            CharSequence digits = dialText.getText();
            if (digits != null && TextUtils.isGraphic(digits)) {
                menu.findItem(MENU_2S_PAUSE).setVisible(true);
                menu.findItem(MENU_WAIT).setVisible(true);
                menu.findItem(MENU_DTMF).setVisible(true);
                menu.findItem(MENU_SEND_SMS).setVisible(true);
            } else {
                menu.findItem(MENU_2S_PAUSE).setVisible(false);
                menu.findItem(MENU_WAIT).setVisible(false);
                menu.findItem(MENU_DTMF).setVisible(false);
                menu.findItem(MENU_SEND_SMS).setVisible(false);
            }

        }

        CharSequence pasteData = null;
        try {
            pasteData = mClipboard.getText();
        } catch (Exception e) {

        }

        if (pasteData != null && pasteData.length() > 0 && pasteData.toString().matches("^[+0-9\\-]*$")) {
            menu.findItem(MENU_PASTE).setEnabled(true);
        } else {
            menu.findItem(MENU_PASTE).setEnabled(false);
        }
        if (getMode() == MODE_CALL_LOG) {
            menu.findItem(MENU_CLEAR_CALL_LOG).setVisible(true);
        } else {
            menu.findItem(MENU_CLEAR_CALL_LOG).setVisible(false);
        }

        if (!"System".equals(oldLanguage)) {

            menu.findItem(MENU_PASTE).setTitle(R.string.menu_paste);
            menu.findItem(MENU_2S_PAUSE).setTitle(R.string.add_2sec_pause);
            menu.findItem(MENU_WAIT).setTitle(R.string.add_wait);
            menu.findItem(MENU_DTMF).setTitle(R.string.pref_dtmf_play);
            menu.findItem(MENU_SEND_SMS).setTitle(R.string.menu_send_sms);

            menu.findItem(MENU_CLEAR_CALL_LOG).setTitle(R.string.menu_clear_call_log);

            menu.findItem(MENU_SPEED_DIAL).setTitle(R.string.menu_speeddial);
            menu.findItem(MENU_SETTINGS).setTitle(R.string.menu_settings);

        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are added here and shown or hidden by onPrepareOptionsMenu; add-contact and
        // search sit in the action bar.
        menu.add(Menu.NONE, MENU_PASTE, 0, R.string.menu_paste).setIcon(R.drawable.ic_menu_paste);

        menu.add(Menu.NONE, MENU_2S_PAUSE, 0, R.string.add_2sec_pause).setIcon(R.drawable.ic_menu_2sec_pause);
        menu.add(Menu.NONE, MENU_WAIT, 0, R.string.add_wait).setIcon(R.drawable.ic_menu_wait);
        menu.add(Menu.NONE, MENU_DTMF, 0, R.string.pref_dtmf_play).setIcon(R.drawable.ic_menu_dtmf);
        menu.add(Menu.NONE, MENU_SEND_SMS, 0, R.string.menu_send_sms).setIcon(R.drawable.ic_menu_send);

        menu.add(Menu.NONE, MENU_CLEAR_CALL_LOG, 0, R.string.menu_clear_call_log).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        menu.add(Menu.NONE, MENU_SPEED_DIAL, 0, R.string.menu_speeddial).setIcon(android.R.drawable.ic_menu_my_calendar);

        menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);

        // add contact button
        mAddMenuItem = menu.add(Menu.NONE, MENU_ADD_CONTACTS, 0, R.string.menu_create_add);
        mAddMenuItem.setIcon(R.drawable.ic_add_contact_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The search view uses the action bar's themed context, so it matches the bar.
        mSearchView = new SearchView(mActionBar.mActionBar.getThemedContext());

        mSearchView.setQueryHint(getString(R.string.search_view_hint));
        mSearchView.setOnQueryTextListener(mSearchQueryTextListener);
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean queryTextFocused) {

                if (!queryTextFocused) {
                    // hide keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
            }
        });

        // search
        mSearchMenuItem = menu.add(Menu.NONE, MENU_SEARCH, 0, R.string.menu_search);
        // Collapsible action view: expanding it shows the search field, whose text
        // mSearchQueryTextListener handles.
        mSearchMenuItem.setIcon(android.R.drawable.ic_menu_search).setIcon(android.R.drawable.ic_menu_search)
                .setActionView(mSearchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

	/**
	 * For the dial button, adds the three dial-bar actions. For list rows, sets a header from the
	 * name or number and adds the items that fit the row's section; nothing is added while loading
	 * or for an invalid position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if(v.getId() == R.id.btnDial) {
			menu.add(0, ContextMenuDialSendSms, 0, R.string.menu_send_sms);
			menu.add(0, ContextMenuDialSkypeOut, 0, R.string.menu_skype_out);
			menu.add(0, ContextMenuDialAddPrefix, 0, R.string.menu_add_prefix);
		} else {
			if (!mAdapter.isLoading()) {
				AdapterView.AdapterContextMenuInfo info;
				try {
					info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				} catch (ClassCastException e) {
					return;
				}

				if (info.position != AdapterView.INVALID_POSITION) {
					Cursor cursor = (Cursor) mList
							.getAdapter().getItem(
									info.position);
					if (cursor != null) {
						int mode = getMode(info.position);
						if (mode != -1) {
							String headerTitle = "";
							// The header falls back to the number, and a '-1' number shows as the
							// unknown-name text.
							if (!cursor.isNull(getNameColumnIndex(mode)))
								headerTitle = cursor.getString(getNameColumnIndex(mode));
							else if (getNumberColumnIndex(mode) != -1 && !cursor.isNull(getNumberColumnIndex(mode))) {
								headerTitle = cursor.getString(getNumberColumnIndex(mode));
								if ("-1".equals(headerTitle))
									headerTitle = getApp().UNKNOWN_NAME;
							}
							
							menu.setHeaderTitle(headerTitle);
							
							switch (mode) {
							// Contact and phone rows get open, SMS, calendar, send, share, copy,
							// speed dial and a favorite toggle labelled by the current starred
							// state.
							case MODE_NAME:
							case MODE_STARRED:
							case MODE_FREQUENT:
							case MODE_STREQUENT:
							case MODE_PHONE:
							case MODE_PHONE_EXT:
								menu.add(0, ContextMenuOpen, 0, R.string.menu_open);
								menu.add(0, ContextMenuSMS, 0, R.string.menu_send_sms);
								menu.add(0, ContextMenuCalendarEvent, 0, R.string.add_event_in_cal);
								menu.add(0, ContextMenuSendContact, 0, R.string.msg_send_contact);
								menu.add(0, ContextMenuShare, 0, R.string.menu_share);
								menu.add(0, ContextMenuCopyToClipboard, 0,	R.string.copy_to_clipboard);
								menu.add(0, ContextMenuSpeedDial, 0, R.string.menu_speeddial);
								boolean isStarred = isStarred(cursor, mode);
								menu.add(0, ContextMenuFavorite, 0, isStarred ?
										R.string.menu_remove_from_fav : R.string.menu_add_to_fav);
								break;
								
							// Call log rows: named calls can be opened and set as speed dial;
							// unnamed calls with a real number can be added as contacts or
							// searched on the web; '-1' and '-2' numbers lose SMS, copy and edit.
							case MODE_CALL_LOG:
								boolean addSpeedDial = false;
								boolean isUnknownNumber = false;
								menu.add(0, ContextMenuOpenCalls, 0, R.string.menu_open_calls);
									
								final String name = cursor.getString(5);
								if (!cursor.isNull(5) && !TextUtils.isEmpty(name)) {
									menu.add(0, ContextMenuOpen, 0, R.string.menu_open);
									addSpeedDial = true;
								} else if (!cursor.isNull(1)) {
									String phoneNumber = cursor.getString(1);
									if ("-1".equals(phoneNumber) || "-2".equals(phoneNumber) )
										isUnknownNumber = true;
									else {
										menu.add(0, ContextMenuCreateAdd, 0, R.string.menu_create_add);
										menu.add(0, ContextMenuWebSearch, 0, R.string.menu_web_search);
									}
								}
								
								menu.add(0, ContextMenuCalendarEvent, 0, R.string.add_event_in_cal);
								if(!isUnknownNumber)
									menu.add(0, ContextMenuSMS, 0, R.string.menu_send_sms);

								if (menu.findItem(ContextMenuOpen) != null)
									menu.add(0, ContextMenuSendContact, 0, R.string.msg_send_contact);

								if (!isUnknownNumber) {
									menu.add(0, ContextMenuCopyToClipboard, 0,
											R.string.copy_to_clipboard);

									menu.add(0, ContextMenuEditBeforeCall, 0,
											R.string.menu_edt_before_call);
								}

								menu.add(0, ContextMenuRemoveCall, 0,
										R.string.menu_remove_from_call_log);
								menu.add(0, ContextMenuRemovePersonsCall, 0,
										R.string.menu_remove_persons_calls);

								if (addSpeedDial)
									menu.add(0, ContextMenuSpeedDial, 0,
											R.string.menu_speeddial);
								break;
								
							default:
								break;
							}

							// Items for every section: DTMF, and calls through the installed apps
							// that Utils detects.
							menu.add(0, ContextMenuDTMF, 0, R.string.pref_dtmf_play);
							
							if(Utils.isViberInstalled(mContext))
								menu.add(0, ContextMenuCallViaViber, 0, R.string.menu_call_viber);
							if(Utils.isSkypeInstalled(mContext))
								menu.add(0, ContextMenuSkypeOut, 0, R.string.menu_skype_out);
							
							// Frequent rows, and unstarred rows of the combined favorites section,
							// can be taken off the frequent list.
							if( (MODE_STREQUENT == mode && !isStarred(cursor, mode)) || 
									(MODE_FREQUENT == mode) )
								menu.add(0, ContextMenuDelFrequently, 0, R.string.pref_remove_from_freq);
							if( (MODE_STREQUENT == mode && !isStarred(cursor, mode)) || 
									(MODE_FREQUENT == mode) )
								menu.add(0, ContextMenuDelAllFrequently, 0, R.string.pref_remove_all_from_freq);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the dial-bar items directly and the row items through the row's cursor and section.
	 * Row handling is refused while loading; errors are logged and reported as not handled.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		switch(item.getItemId()) {
		case ContextMenuDialSkypeOut:
			Utils.callViaSkype(mContext, dialText.getText().toString());
			break;

		case ContextMenuDialAddPrefix:
			// Puts the saved dial prefix in front of the digits.
			String prefix = sp.getString("phone_prefix_str_pref", "");
			if(!TextUtils.isEmpty(prefix)) {
				Editable edt = dialText.getEditableText();
				String oldTxt = edt.toString();
				edt.clear();
				edt.append(prefix).append(oldTxt);
				dialText.resizeText();
			} else
				Toast.makeText(mContext, "Dial prefix not found", Toast.LENGTH_SHORT).show();
			break;
			
		case ContextMenuDialSendSms:
			doSms(dialText.getText().toString());
			break;

		default:
			if (mAdapter.isLoading()) {
				return false;
			}

			try {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				final Cursor cursor = (Cursor) mList.getAdapter().getItem(info.position);
				int mode = getMode(info.position);

				switch (item.getItemId()) {
				// Speed dial needs a contact id: call log rows look it up by number, other rows
				// read it from the row. Without one, nothing opens.
				case ContextMenuSpeedDial:
					Intent intentSpeedDial = new Intent(mContext, SpeedDialSetActivity.class);
					
					long contactID = 0;
					
					if(mode == MODE_CALL_LOG) {
						String phoneNumber = cursor.getString(1);
						contactID = ContactsUtils.getPersonIdByPhoneNumber(
								getContentResolver(), phoneNumber);
					} else {
						int columnIndex = getContactIdColumnIndex(mode);
						if(columnIndex != -1)
							contactID = cursor.getLong(columnIndex);
					}

					if (contactID > 0) {
						intentSpeedDial.putExtra("contactName", cursor.getString(getNameColumnIndex(mode)));
						intentSpeedDial.putExtra("contactID", contactID);
						startActivity(intentSpeedDial);
					}

					return true;
					
				case ContextMenuCallViaViber:
					try {
						callOrSmsContact(cursor, info.position, false, false, true,
								false, false, false);
					} catch (Exception ex) {
						Debug.err("Error in ContextMenuCallViaViber.", ex);
					}
					return true;
					
				case ContextMenuSkypeOut:
					callOrSmsContact(cursor, info.position, false, false, false,
							false, true, false);
					
					return true;
					
				case ContextMenuWebSearch:
					String web_search_url = sp.getString("web_search_number_pref", "http://google.com/#hl=en&q=");
					if(!web_search_url.startsWith("https://") && !web_search_url.startsWith("http://")) {
						web_search_url = "http://" + web_search_url;
					}
					web_search_url = web_search_url + cursor.getString(1);
					
					Intent intentWebSearch = new Intent(Intent.ACTION_VIEW);
					intentWebSearch.setData(Uri.parse(web_search_url));
					startActivity(intentWebSearch);
					
					return true;

				// Calendar event with the contact's name, number and first address. Call log rows
				// look the contact up by number; other rows look up the primary number by name.
				case ContextMenuCalendarEvent:
					String contactName = "";
					String primaryNumber = "";
					String eventLocation = "";

					if(!cursor.isNull(getNameColumnIndex(getMode(info.position)))) {
						contactName = cursor.getString(getNameColumnIndex(getMode(cursor)));
						
						if(getMode(info.position) == MODE_CALL_LOG) {
							if(!cursor.isNull(getNumberColumnIndex(mode)) ) 
								primaryNumber = cursor.getString(getNumberColumnIndex(mode));
							long personId = ContactsUtils.getPersonIdByPhoneNumber(getContentResolver(), 
									primaryNumber);
							eventLocation = ContactsUtils.getFirstAddressByContactID(getContentResolver(), personId);
						} else {
							primaryNumber = ContactsUtils.getPrimaryNumberByContactName(getContentResolver(), contactName);
							long personId = cursor.getLong(getContactIdColumnIndex(mode));
							eventLocation = ContactsUtils.getFirstAddressByContactID(getContentResolver(), personId);
						}
					} else if(getMode(info.position) == MODE_CALL_LOG) {
						if(!cursor.isNull(getNumberColumnIndex(mode)) ) 
							primaryNumber = cursor.getString(getNumberColumnIndex(mode));
						
						if(!"-2".equals(primaryNumber) && !"-1".equals(primaryNumber))
							contactName = primaryNumber;
					}
						
					// The label preference gets '%s' appended if it has none and is formatted with
					// the name. If formatting fails or the name is missing from the result, the
					// preference text and the name are joined with a space. 'Meeting with %s' and
					// 'Ann' give 'Meeting with Ann'.
					String label = ""; 
					String event_with_str_pref = sp.getString("event_with_str_pref", getString(R.string.event_with));
					try {
						if(!event_with_str_pref.contains("%s"))
							event_with_str_pref += "%s";
						
						label = String.format(event_with_str_pref, contactName);
					} catch (IllegalFormatException e) {
						// the fallback below gives the label
					} finally {
						if(!label.contains(contactName))
							label = event_with_str_pref + " " + contactName;
					}

					Intent intentAddEventToCalendar = new Intent(Intent.ACTION_EDIT);
					intentAddEventToCalendar.setType("vnd.android.cursor.item/event");
					intentAddEventToCalendar.putExtra("title", label);
					intentAddEventToCalendar.putExtra("description", primaryNumber);
					intentAddEventToCalendar.putExtra("eventLocation", eventLocation);
					
					// The event starts one hour from now and ends two hours from now.
					intentAddEventToCalendar.putExtra("beginTime", System.currentTimeMillis() + 1000 * 60 * 60 * 1);
					intentAddEventToCalendar.putExtra("endTime", System.currentTimeMillis() + 1000 * 60 * 60 * 2);
					
					intentAddEventToCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentAddEventToCalendar);

					return true;

				case ContextMenuCreateAdd:
					String number = cursor.getString(1);
					
					ContactsUtils.createAddContact(mContext, number);
					
					return true;

				case ContextMenuEditBeforeCall:
					String phoneNumber = cursor.getString(1);
					if(!TextUtils.isEmpty(phoneNumber)) {
						Uri uri = Uri.fromParts("tel", phoneNumber, null);
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(dialIntent);
					}
					
					return true;

				case ContextMenuOpen:
					long personId;
					
					if(getMode(info.position) == MODE_CALL_LOG) {
						phoneNumber = cursor.getString(1);
						personId  = ContactsUtils.getPersonIdByPhoneNumber(
								getContentResolver(), phoneNumber);
					} else {
						personId = cursor.getLong(getContactIdColumnIndex(
								getMode(info.position)));
					}

					mItemClicked = true;
					Intent intent = new Intent(Intent.ACTION_VIEW,
							ContentUris.withAppendedId(Contacts.CONTENT_URI,
									personId));
					startActivity(intent);
					
					return true;

				case ContextMenuRemoveCall:
					// Removes this one call log row by its id.
					long callID = cursor.getLong(0);
					getContentResolver().delete(CallLog.Calls.CONTENT_URI,
							Calls._ID + "=?",
							new String[] {String.valueOf(callID)});

					startQuery();
					return true;
					
				case ContextMenuRemovePersonsCall:
					final String number1 = cursor.getString(1);
					new AlertDialog.Builder(this)
							.setTitle(R.string.msg_confirmation)
							.setMessage(R.string.menu_remove_persons_calls)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// A named row or a real number deletes every call with
											// that number; otherwise only unnamed rows with that
											// number are deleted. The cursor is read when the
											// dialog is confirmed.
											if (!cursor.isNull(5) || ( !"-1".equals(number1) && !"-2".equals(number1) ) ) {
												int rows = getContentResolver()
														.delete(CallLog.Calls.CONTENT_URI,
																CallLog.Calls.NUMBER + "=?",
																new String[] {number1});
												Toast.makeText(mContext, rows + " row(s) deleted.", Toast.LENGTH_SHORT).show();
											} else {
												int rows = getContentResolver()
														.delete(CallLog.Calls.CONTENT_URI,
																CallLog.Calls.CACHED_NAME + " is null AND " +
																CallLog.Calls.NUMBER + "=?",
																new String[] {number1});
												Toast.makeText(mContext, rows + " row(s) deleted.", Toast.LENGTH_SHORT).show();
											}
											
											startQuery();
										}
									})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
					return true;

				case ContextMenuSMS:
					// Rows outside the call log and MODE_PHONE pick a number through
					// callOrSmsContact; those two sections use their number column.
					if(getMode(info.position) != MODE_CALL_LOG && getMode(info.position) != MODE_PHONE ) {
						callOrSmsContact(cursor, info.position, true, false, false, false, false, false);
						return true;
					}
					
					try {
						String number2 = cursor.getString(getNumberColumnIndex(getMode(info.position)));
						if (!TextUtils.isEmpty(number2)) {
							Intent intentSMS = new Intent(Intent.ACTION_SENDTO, Uri
									.fromParts("sms", number2, null));
							intentSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentSMS);
						}

					} catch (Exception ex) {
						Debug.err("error in ContextMenuSMS. ", ex);
					}

					return true;
					
				case ContextMenuShare:
					// Shares the contact as a vCard stream addressed by its lookup key.
					String lookupKey = cursor.getString(getLookupColumnIndex(getMode(info.position)));
					Uri shareUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
			        Intent intentShareContact = new Intent(Intent.ACTION_SEND);
			        intentShareContact.setType(Contacts.CONTENT_VCARD_TYPE);
			        intentShareContact.putExtra(Intent.EXTRA_STREAM, shareUri);
			        CharSequence chooseTitle = getText(R.string.share_via);
			        Intent chooseIntent = Intent.createChooser(intentShareContact, chooseTitle);
			        try {
			            startActivity(chooseIntent);
			        } catch (ActivityNotFoundException ex) {
			            Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
			        }

					return true;

				case ContextMenuSendContact:
					long contactID1;
					// Sections without a contact id column look the contact up by the row's
					// number.
					int columnIndex = getContactIdColumnIndex(getMode(info.position));
					
					if(columnIndex == -1) {
						phoneNumber = cursor.getString(1);
						contactID1  = ContactsUtils.getPersonIdByPhoneNumber(
								getContentResolver(), phoneNumber);
					} else
						contactID1 = cursor.getLong(columnIndex);
					
					Intent intentSend = new Intent(Intent.ACTION_SEND);
					intentSend.setType("text/plain");
					intentSend.putExtra(Intent.EXTRA_TEXT, ContactsUtils.getContactInfo(mContext,
							cursor.getString(getNameColumnIndex(getMode(info.position))),
							contactID1));

					intentSend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentSend);

					return true;
					
				case ContextMenuCopyToClipboard:
					// Copy reads the number column for call log and phone rows and otherwise goes
					// through callOrSmsContact; DTMF below does the same.
					if (getMode(info.position) != MODE_CALL_LOG && getMode(info.position) != MODE_PHONE && 
							getMode(info.position) != MODE_PHONE_EXT) {
						callOrSmsContact(cursor, info.position, false, false, false, true, false, false);
						return true;
					}

					try {
						String number3 = cursor.getString(getNumberColumnIndex(getMode(info.position)));
						if (!TextUtils.isEmpty(number3))
							mClipboard.setText(number3);
					} catch (Exception ex) {
						Debug.err("error in ContextMenuCopyToClipboard. ", ex);
					}

					return true;

				case ContextMenuDTMF:
					if(getMode(info.position) != MODE_CALL_LOG && getMode(info.position) != MODE_PHONE && getMode(info.position) != MODE_PHONE_EXT) {
						callOrSmsContact(cursor, info.position, false, true, false, false, false, false);
					} else {
						String phoneNumber4 = cursor.getString(getNumberColumnIndex(getMode(info.position)));
						if(!"-2".equals(phoneNumber4) && !"-1".equals(phoneNumber4))
							playDTMF(phoneNumber4);
					}
					return true;
					
				case ContextMenuFavorite:
					// Flips the starred flag through the row's lookup URI.
					boolean isStarred = isStarred(cursor, mode);
					
					ContentValues values = new ContentValues(1);
					values.put(Contacts.STARRED, isStarred ? 0 :1);
					getContentResolver().update(getContactUri(info.position),
							values, null, null);
					
					return true;
					
				case ContextMenuOpenCalls:
					// Opens the call details for the row's name and number.
					mItemClicked = true;
					intent = new Intent(mContext, CallDetailActivity.class);
					intent.putExtra("contactName", cursor.getString(5));
					intent.putExtra("contactNumber", cursor.getString(1));
					startActivity(intent);
					
					return true;
					
				case ContextMenuDelFrequently:
					// reset the contact's call counter below
					break;
					
				case ContextMenuDelAllFrequently:
					new AlertDialog.Builder(this)
							.setTitle(R.string.msg_confirmation)
							.setMessage(R.string.msg_clear_freq_list)
							.setPositiveButton(R.string.Yes,
									new DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int whichButton) {
										  deleteFrequentlyList();
										  startQuery();
									   }
									}).setNegativeButton(R.string.No, null).show();
					return true;
					
				default:
					return super.onContextItemSelected(item);
				}

				// Reached only from ContextMenuDelFrequently, the one case that breaks instead of
				// returning: the contact's times_contacted is set to 0.
				long contactID = cursor.getLong(getContactIdColumnIndex(mode));
				ContentValues values = new ContentValues(1);
				values.put(Contacts.TIMES_CONTACTED, 0);
				getContentResolver().update(Contacts.CONTENT_URI, values,
						Contacts._ID + "=?",
						new String[] {String.valueOf(contactID)});

			}catch (Exception e) {
				Debug.err("Exception while onContextItemSelected().", e);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Name column for a mode: phone rows use 6 or 10, other contact rows 1 or 8, depending on the
	 * alternative name order preference.
	 */
	private int getSummaryDisplayNameColumnIndex(int mode) {
		int columnIndex = 1;
		
		switch (mode) {
		case MODE_PHONE:
		case MODE_PHONE_EXT:	
			if (mPrefs.isSortOrderAlternative())
				columnIndex = 10;
			else 
				columnIndex = 6;
			break;
		default:
			if (mPrefs.isSortOrderAlternative())
				columnIndex = 8;
			else 
				columnIndex = 1;
			break;
		}
		
		return columnIndex;
	}
	
	/**
	 * Name column: 5 for the call log, 2 for keywords, otherwise the display name column.
	 */
	private int getNameColumnIndex(int mode) {
		int columnIndex = 1;
		
		switch (mode) {
		case MODE_CALL_LOG:
			columnIndex = 5;
			break;
			
		case MODE_YANDEX:
			columnIndex = 2;
			break;
			
		default:
			columnIndex = getSummaryDisplayNameColumnIndex(mode);
			break;
		}
		
		return columnIndex;
	}
	
	/**
	 * Contact id column, -1 for the call log and unknown modes; the keyword and phonetic sections
	 * use column 0.
	 */
	private int getContactIdColumnIndex(int mode) {
		int columnIndex = -1;
		
		switch (mode) {
		case MODE_NAME:
		case MODE_STARRED:
		case MODE_FREQUENT:
		case MODE_STREQUENT:
		case MODE_QUERY:
			columnIndex = 0;
			break;
		case MODE_PHONE:
		case MODE_PHONE_EXT:	
			columnIndex = 8;
			break;
		case MODE_YANDEX:
			columnIndex = 0;
			break;
		case MODE_PHONETIC_NAME:
			columnIndex = 0;
			break;
		default:
			columnIndex = -1;
			break;
		}
		
		return columnIndex;
	}
	
	/**
	 * Number column: 1 in the call log, 3 in phone rows, -1 elsewhere.
	 */
	private int getNumberColumnIndex(int mode) {
		int columnIndex = -1;
		
		switch (mode) {
		case MODE_CALL_LOG:
			columnIndex = 1;
			break;
		case MODE_PHONE:
		case MODE_PHONE_EXT:
			columnIndex = 3;
			break;

		default:
			columnIndex = -1;
			break;
		}
		
		return columnIndex;
	}

	/**
	 * Lookup key column: 7 for contact and phone rows, 1 for phonetic rows, -1 otherwise.
	 */
	private int getLookupColumnIndex(int mode) {
		switch (mode) {
		case MODE_NAME:
		case MODE_STARRED:
		case MODE_FREQUENT:
		case MODE_STREQUENT:
		case MODE_QUERY:
			return 7;
		case MODE_PHONE:
		case MODE_PHONE_EXT:
			return 7;
		case MODE_PHONETIC_NAME:
			return 1;
		default:
			return -1;
		}
	}

	/**
	 * Starred column: 2 in contact rows, 9 in phone rows, -1 otherwise.
	 */
	private int getStarredColumnIndex(int mode) {
		switch (mode) {
		case MODE_NAME:
		case MODE_STARRED:
		case MODE_FREQUENT:
		case MODE_STREQUENT:
		case MODE_QUERY:
			return 2;
		case MODE_PHONE:
		case MODE_PHONE_EXT:
			return 9;
		case MODE_PHONETIC_NAME:
			return 2;
		default:
			return -1;
		}
	}

	/**
	 * Returns false on any read error, including the -1 index of sections without a starred
	 * column.
	 */
	private boolean isStarred(Cursor cursor, int mode) {
		try {
			return cursor.getInt(getStarredColumnIndex(mode)) == 1;
		} catch (Exception ex) {
			return false;
		}
	}

	private boolean isDigitsEmpty() {
		return dialText.getText().length() == 0;
	}

	private boolean isSearchFilterEmpty() {
		return TextUtils.isEmpty(mSearchFilter);
	}

	/**
	 * btnToggleKeypad's visibility serves as the keypad-hidden state. Hiding shows the bar and,
	 * when animated, slides the keypad down by its own height over 300 ms before making it GONE.
	 */
	private void hideDialpad(boolean withAnimate) {
		if (btnToggleKeypad.getVisibility() != View.VISIBLE) {
			btnToggleKeypad.setVisibility(View.VISIBLE);
			if (withAnimate) {
				ViewPropertyAnimator.animate(keypadView).translationY(keypadView.getMeasuredHeight()).setDuration(300)
						.setListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								keypadView.setVisibility(View.GONE);
							}
						});
			} else {
				keypadView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Slides the keypad back into place over 300 ms, visible from the start of the animation, and
	 * hides the bar.
	 */
	private void showDialpad() {
		if (btnToggleKeypad.getVisibility() == View.VISIBLE) {
			ViewPropertyAnimator.animate(keypadView).translationY(0).setDuration(300)

			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					keypadView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}
			});
			btnToggleKeypad.setVisibility(View.GONE);
		}
	}

	/**
	 * A row's call icon tag is either a number string or a CursorState, set in bindView. Numbers
	 * are called, with the optional prefix, or sent an SMS; cursor rows go to callOrSmsContact.
	 */
	private void callOrSms(View view, boolean sendSMS, boolean showPrefixDialog) {
		String prefix = null;

		if (showPrefixDialog) {
			prefix = mPrefs.getPrefix();
		}

		if (view.getTag() instanceof String) {
			try {
				String phoneNumber = (String) view.getTag();

				if (!TextUtils.isEmpty(phoneNumber)) {

					if (!sendSMS) {
						if (!TextUtils.isEmpty(prefix)) {
							phoneNumber = prefix + phoneNumber;
						}
						doCall(phoneNumber);
					} else {
						doSms(phoneNumber);
					}
					if (mPrefs.isCloseAfterCall()) {
						hideOrCloseApp();
					}
				}
			} catch (Exception ex) {
				Debug.err("error in CallOrSms. ", ex);
			}

		} else if (view.getTag() instanceof CursorState) {
			try {
				CursorState curState = (CursorState) view.getTag();
				int position = curState.position;
				Cursor savedCursor = curState.cursor;
				if (savedCursor != null) {
					savedCursor.moveToPosition(position);
					callOrSmsContact(savedCursor, -1, sendSMS, false, false, false, false, showPrefixDialog);
				}
			} catch (Exception ex) {
				Debug.err("Error in CallOrSms. ", ex);
			}
		}
	}

	/**
	 * Acts on a row: call, SMS, DTMF, a call through an installed app, or copy. Call log and phone
	 * rows use their number, and keyword rows start a keyword search. Contact rows need the
	 * has-phone flag, then a single or super-primary number, or else a choice dialog. Returns true
	 * when something was done or the dialog was shown.
	 */
	private boolean callOrSmsContact(Cursor cursor, int position, boolean sendSMS, boolean playDTMF,
			final boolean callViaViber, final boolean copyToClipboard, final boolean callViaSkypeOut,
			final boolean showPrefixDialog) {

		String phoneNumber = null;
		String prefix = null;
		Cursor phonesCursor = null;

		if (cursor != null && showPrefixDialog) {
			prefix = mPrefs.getPrefix();
		}

		try {

			if (cursor != null) {
				int mode;
				// A positive position asks the merge adapter for the section; 0 and -1 fall back
				// to matching the cursor against the adapters.
				if (position > 0) {
					mode = getMode(position);
				} else {
					mode = getMode(cursor);
				}

				if (mode == MODE_CALL_LOG || mode == MODE_PHONE || mode == MODE_PHONE_EXT) {
					phoneNumber = cursor.getString(getNumberColumnIndex(mode));
					if (!TextUtils.isEmpty(phoneNumber) && !"-1".equals(phoneNumber)
							&& !"-2".equals(phoneNumber)) {

						if (callViaViber) {
							long contactId;
							int idColumnIndex = getContactIdColumnIndex(mode);
							// Only phone rows have a contact id column above 0; call log rows look
							// the contact up by number.
							if (idColumnIndex > 0) {
								contactId = cursor.getLong(idColumnIndex);
							} else {
								contactId = ContactsUtils.getPersonIdByPhoneNumber(getContentResolver(),
										phoneNumber);
							}
							Utils.callViaViber(mContext, phoneNumber, contactId);
						} else if (callViaSkypeOut) {
							Utils.callViaSkype(mContext, phoneNumber);
						} else if (copyToClipboard) {
							mClipboard.setText(phoneNumber);
						}

						else if (!sendSMS) {
							doCall(!TextUtils.isEmpty(prefix) ? prefix + phoneNumber : phoneNumber);
						} else {
							doSms(phoneNumber);
						}
						if (mPrefs.isCloseAfterCall()) {
							hideOrCloseApp();
						}

						return true;

					} else {
						Toast.makeText(mContext, "There is no phone number.", Toast.LENGTH_SHORT).show();
						return false;
					}
				} else if (mode == MODE_YANDEX) {
					launchYandexSearch(cursor);

					return true;
				}

				// Column 6 of the contact projections is the has-phone flag.
				boolean has_phone = cursor.getInt(6) != 0;
				if (!has_phone) {
					Toast.makeText(mContext, "There is no phone number.", Toast.LENGTH_SHORT).show();
					return false;
				}

				long contactId = cursor.getLong(getContactIdColumnIndex(getMode(cursor)));

				phonesCursor = ContactsUtils.queryPhoneNumbers(getContentResolver(), contactId);

				if (phonesCursor != null && phonesCursor.getCount() != 0) {

					if (phonesCursor.getCount() == 1) {
						phoneNumber = (phonesCursor.getString(phonesCursor
								.getColumnIndex(Phone.NUMBER)));
					} else {

						// Take the first super-primary number, if any
						phonesCursor.moveToPosition(-1);
						while (phonesCursor.moveToNext()) {
							int isSuperPrimary = phonesCursor.getInt(phonesCursor
									.getColumnIndex(Phone.IS_SUPER_PRIMARY));
							if (isSuperPrimary != 0) {
								phoneNumber = (phonesCursor.getString(phonesCursor
										.getColumnIndex(Phone.NUMBER)));
								break;
							}
						}
					}

					// Several numbers with none super-primary: the user picks one.
					if (phoneNumber == null) {
						showPhoneDialog(phonesCursor, sendSMS, playDTMF, callViaViber, copyToClipboard,
								callViaSkypeOut, showPrefixDialog);
					} else {
						if (playDTMF) {
							playDTMF(phoneNumber);
						} else if (callViaViber) {
							Utils.callViaViber(mContext, phoneNumber, contactId);
						} else if (callViaSkypeOut) {
							Utils.callViaSkype(mContext, phoneNumber);
						} else if (copyToClipboard) {
							mClipboard.setText(phoneNumber);
						} else {
							if (!sendSMS) {
								doCall(!TextUtils.isEmpty(prefix) ? prefix + phoneNumber : phoneNumber);
							} else {
								doSms(phoneNumber);
							}
							if (mPrefs.isCloseAfterCall()) {
								hideOrCloseApp();
							}
						}
					}
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception ex) {
			Debug.err("Exception in callOrSmsContact.", ex);
			return false;
		} finally {
			// showPhoneDialog copies the numbers into its adapter before it returns, so the cursor
			// can be closed here.
			ContactsUtils.close(phonesCursor);
		}

		return false;
	}

	/**
	 * Dial button with digits: calls or texts the digits unless a list row was selected; otherwise
	 * it acts on the selected row or on the first list row.
	 */
	private void callSmsActionPerformed(boolean sendSMS) {
		String digits = dialText.getText().toString();
		if (!TextUtils.isEmpty(digits) && mCurrentListPosition == -1) {
			if (!sendSMS) {
				doCall(digits);
			} else {
				doSms(digits);
			}

			if (mPrefs.isCloseAfterCall()) {
				hideOrCloseApp();
			}

		} else if (mAdapter.getCount() != 0) {
			Cursor cur = (Cursor) mAdapter.getItem(0);
			if (cur != null) {
				if (mCurrentListPosition != -1) {
					cur = (Cursor) mAdapter.getItem(mCurrentListPosition);
					mCurrentListPosition = -1;
				}
				callOrSmsContact(cur, -1, sendSMS, false, false, false, false, false);
			}
		}
	}

	/**
	 * Plays the number's DTMF tones on a background thread, with the DTMF prefix first. Characters
	 * without a tone are skipped; each tone lasts 150 ms and is followed by the preference's
	 * interval. Playback stops if the generator has been released, for example by onPause.
	 */
	private void playDTMF(final String sPhoneNumber) {
		Thread t = new Thread() {
			public void run() {
				String phoneNumber = sPhoneNumber;
				int tone = 0;
				int len = 0;

				if (!TextUtils.isEmpty(mPrefs.getDtmfPrefix())) {
					phoneNumber = mPrefs.getDtmfPrefix() + phoneNumber;
				}

				len = phoneNumber.length();
				for (int i = 0; i < len; i++) {
					char c = phoneNumber.charAt(i);
					switch (c) {
					case '1':
						tone = 1;
						break;
					case '2':
						tone = 2;
						break;
					case '3':
						tone = 3;
						break;
					case '4':
						tone = 4;
						break;
					case '5':
						tone = 5;
						break;
					case '6':
						tone = 6;
						break;
					case '7':
						tone = 7;
						break;
					case '8':
						tone = 8;
						break;
					case '9':
						tone = 9;
						break;
					case '0':
						tone = 0;
						break;
					case '*':
						tone = 10;
						break;
					case '#':
						tone = 11;
						break;
					default:
						continue;
					}

					synchronized (mToneGeneratorLock) {
						if (mToneGenerator == null) {
							Debug.warn("playTone: mToneGenerator == null, tone: " + tone);
							return;
						}
						mToneGenerator.startTone(tone, 150);
					}

					try {
						Thread.sleep(mPrefs.getDtmfInterval());
					} catch (InterruptedException e) {
						Debug.err("Error in playDTMF", e);
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Lists a contact's numbers, with primary ones in bold, and applies the requested action to
	 * the number picked.
	 */
	private void showPhoneDialog(Cursor phonesCursor, final boolean sendSms, final boolean playDTMF,
			final boolean callViaViber, final boolean copyToClipboard, final boolean callViaSkypeOut,
			final boolean showPrefixDialog) {

		// The dialog uses the app theme from SDK 11 and DialerDialog below it.
		Context contextThemeWrapper = new ContextThemeWrapper(this,
				Constants.SDK_VERSION >= 11 ? mThemeConfig.currentTheme.styleId : R.style.DialerDialog);

		LayoutInflater dialogInflater = (LayoutInflater) contextThemeWrapper
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		final class PhoneItem {
			final String type;
			final String number;
			final int isPrimary;
			final long contactId;

			public PhoneItem(String type, String number, int isPrimary, long contactId) {
				this.type = type;
				this.number = number;
				this.isPrimary = isPrimary;
				this.contactId = contactId;
			}
		}

		final ArrayAdapter<PhoneItem> adapter = 
				new ArrayAdapter<PhoneItem>(this,R.layout.list_item_dialog) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						if (convertView == null) {
							convertView = dialogInflater.inflate(R.layout.list_item_dialog, parent, false);
						}

						PhoneItem pi = getItem(position);
						TextView type = (TextView) convertView.findViewById(R.id.text1);
						TextView number = (TextView) convertView.findViewById(R.id.text2);

						type.setText(pi.type + ": ");
						number.setText(pi.number);

						if (pi.isPrimary == 1) {
							number.setTypeface(Typeface.DEFAULT_BOLD);
							type.setTypeface(Typeface.DEFAULT_BOLD);
						} else {
							number.setTypeface(Typeface.DEFAULT);
							type.setTypeface(Typeface.DEFAULT);
						}

						return convertView;
					}
				};

		if (phonesCursor != null) {
			if (phonesCursor.moveToFirst()) {
				while (true) {

					String number = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
					int type = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.TYPE));
					String label = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.LABEL));
					int isPrimary = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.IS_PRIMARY));
					String sType = (String) Phone.getTypeLabel(res, type, label);
					long phoneContactId = phonesCursor.getLong(phonesCursor.getColumnIndex(
							Phone.CONTACT_ID));

					// Skip numbers already listed in another format
					boolean isExist = false;

					// Numbers that are equal after T9Utils.normalizeNumber are listed once,
					// keeping the first occurrence.
					for (int cnt = 0; cnt < adapter.getCount(); cnt++) {
						PhoneItem pItem = adapter.getItem(cnt);
						if (T9Utils.normalizeNumber(pItem.number).equals(T9Utils.normalizeNumber(number))) {
							isExist = true;
							break;
						}
					}

					if (!isExist) {
						adapter.add(new PhoneItem(sType, number, isPrimary, phoneContactId));
					}

					if (!phonesCursor.moveToNext()) {
						break;
					}
				}
			}
		}

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String phoneNumber = adapter.getItem(which).number;

				if (playDTMF) {
					playDTMF(phoneNumber);
				} else {
					if (callViaViber) {
						Utils.callViaViber(mContext, phoneNumber, adapter.getItem(which).contactId);
					} else if (callViaSkypeOut) {
						Utils.callViaSkype(mContext, phoneNumber);
					} else if (copyToClipboard) {
						mClipboard.setText(phoneNumber);
					} else if (sendSms) {
						doSms(phoneNumber);
					} else {
						String prefix = showPrefixDialog ? mPrefs.getPrefix() : null;
						doCall(!TextUtils.isEmpty(prefix) ? prefix + phoneNumber : phoneNumber);
						if (mPrefs.isCloseAfterCall()) {
							hideOrCloseApp();
						}
					}
				}
			}
		};

		new AlertDialog.Builder(contextThemeWrapper)
				.setTitle(R.string.phone_numbers)
				.setNegativeButton(R.string.Cancel, null)
				.setSingleChoiceItems(adapter, -1, clickListener)
				.show();
	}

	/**
	 * Tag for a contact row's call icon: the cursor and the row, since such rows have no single
	 * number.
	 */
	static final class CursorState {

		final Cursor cursor;
		final int position;

		public CursorState(Cursor cursor, int position) {
			this.cursor = cursor;
			this.position = position;
		}
	}

	/**
	 * Does nothing while an adapter is loading; otherwise sets the mode and clears the empty
	 * flags. Returns whether the mode was applied.
	 */
	private boolean setMode(int newMode) {
		if (!mAdapter.isLoading()) {
			mMode = newMode;
			resetNoDataFound();
			return true;
		}
		return false;
	}

	/**
	 * Finds a cursor's section by identity with each adapter's current cursor; unmatched cursors
	 * belong to the contacts adapter. The phonetic check repeats the test that created
	 * mPhoneticAdapter, so the adapter is not null there.
	 */
	private int getMode(Cursor cursor) {
		if (cursor.equals(mCallsAdapter.getCursor()))
			return MODE_CALL_LOG;
		else if (cursor.equals(mFavsAdapter.getCursor()))
			return MODE_STREQUENT;
		else if (cursor.equals(mFreqAdapter.getCursor()))
			return MODE_FREQUENT;
		else if (mPrefs.isYandexSearch()) {
			if (cursor.equals(mYandexAdapter.getCursor()))
				return MODE_YANDEX;
		} if (mPrefs.isPhoneticSearch()
				&& Constants.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
			if (cursor.equals(mPhoneticAdapter.getCursor()))
				return MODE_PHONETIC_NAME;
		} if (cursor.equals(mPhonesAdapter.getCursor()))
			return MODE_PHONE;

		return mContactsAdapter.mAdapterMode;
	}

	/**
	 * Section mode of a merged-list position, -1 when the list is empty.
	 */
	private int getMode(int position) {
		return mAdapter.getCount() == 0 ? -1 : ((ContactItemListAdapter) mAdapter.getAdapterByPos(position)).mAdapterMode;
	}

	private int getMode() {
		return mMode;
	}

	private boolean isNoDataFound() {
		// True only when every source that is turned on is empty; the phones source counts unless
		// a text search is shown, which does not search phones. Because && binds tighter than ||,
		// the phonetic term holds either when phonetic search is off, or when phonetic results
		// are empty on a version below HONEYCOMB.
		return mNoDataFound && (mNoDataCallsFound || !mPrefs.isSearchInCalls()) && (mNoDataPhonesFound || !isSearchFilterEmpty()) 
				&& (mNoDataQueryFound || !mPrefs.isInclusiveSearch()) 
					&& (mNoDataYandexFound || !mPrefs.isYandexSearch()) 
						&& (mNoPhoneticNameFound && Constants.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB || !mPrefs.isPhoneticSearch());
	}

	/**
	 * The title is 'Search' while digits or search text are present. Otherwise it is the group or
	 * company name, or the section name, with a contact count for MODE_NAME when rows are per
	 * contact.
	 */
	private void setCustomTitle(final int mode) {
		if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
			mActionBar.setTitle(res.getString(R.string.menu_search));
			return;
		}
		if (!TextUtils.isEmpty(mGroupData)) {
			mActionBar.setTitle(mGroupData);
		} else if (!TextUtils.isEmpty(mCompanyData)) {
			mActionBar.setTitle(mCompanyData);
		} else {
			switch (mode) {
			case MODE_CALL_LOG:
				mActionBar.setTitle(res.getString(R.string.menu_call_log));
				break;
			case MODE_STARRED:
			case MODE_STREQUENT:
				mActionBar.setTitle(res.getString(R.string.menu_favs));
				break;
			case MODE_FREQUENT:
				mActionBar.setTitle(res
						.getString(R.string.favoritesFrquentSeparator));
				break;
			case MODE_NAME:
				String s;
				if (mPrefs.isDisplayNameAndPhones()) {
					s = res.getString(R.string.menu_all_contacts);
				} else {
					s = res.getString(R.string.menu_all_contacts)
							+ " ("
							+ mContactsAdapter.getCount() + ")";
				}
				mActionBar.setTitle(s);
				break;
			case MODE_PHONE:
				mActionBar.setTitle(res.getString(R.string.menu_phones));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Queued caller-id lookup. equals compares the number and the call log details, so
	 * enqueueRequest can skip a request that is already waiting.
	 */
	private static final class ContactInfoRequest {
		public final ContactInfo callLogInfo;
		public final String number;

		public ContactInfoRequest(String number, ContactInfo callLogInfo) {
			this.number = number;
			this.callLogInfo = callLogInfo;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ContactInfoRequest)) {
				return false;
			}
			ContactInfoRequest other = (ContactInfoRequest) obj;
			if (!TextUtils.equals(this.number, other.number)) {
				return false;
			}
			if (!Utils.equal(this.callLogInfo, other.callLogInfo)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = 1;
			int hashCode = this.callLogInfo == null ? 0 : this.callLogInfo
					.hashCode();
			result = 31 * result + hashCode;
			hashCode = this.number != null ? this.number.hashCode() : 0;
			return hashCode + result * 31;
		}
	}

	/**
	 * Turns the swipe-screens preference into modes. The default 'Call
	 * LogXseparatorXContactsXseparatorXFavorites' gives [50, 10, 20], or [50, 40, 20] when names
	 * and phones are shown together. Unknown names leave 0 in their slot; an empty string turns
	 * swiping off.
	 */
	private void actualizeSwipeList() {
		String strList = sp.getString("swipe_list_screens_pref",
				"Call LogXseparatorXContactsXseparatorXFavorites");
		if (!TextUtils.isEmpty(strList)) {
			String[] swList = strList.split("XseparatorX");
			int size = swList.length;
			mSwipeList = new int[size];
			for (int i = 0; i < size; i++) {
				if ("Call Log".equals(swList[i])) {
					mSwipeList[i] = MODE_CALL_LOG;
				} else if ("Contacts".equals(swList[i])) {
					mSwipeList[i] = mPrefs.isDisplayNameAndPhones() ? MODE_PHONE
							: MODE_NAME;
				} else if ("Favorites".equals(swList[i])) {
					mSwipeList[i] = MODE_STARRED;
				} else if ("Frequent".equals(swList[i])) {
					mSwipeList[i] = MODE_FREQUENT;
				}
			}
		} else {
			mSwipeList = null;
		}
	}

	/**
	 * Column 2 of a keyword row holds the word.
	 */
	private void launchYandexSearch(Cursor cursor) {
		String key = cursor.getString(2);
		launchYandexSearch(key);
	}

	/**
	 * Opens the keyword result screen, kept out of recents and brought to the front if it is
	 * already running.
	 */
	private void launchYandexSearch(String key) {
		Intent search_activity = new Intent(mContext,
				YaCompanyResultActivity.class);
		search_activity.putExtra("searchKeyword", key);
		search_activity
				.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(search_activity);
	}

	/**
	 * Clears the frequent list through the accessor and reports the count in a toast.
	 */
	private void deleteFrequentlyList() {
		int cnt;
		try {
			cnt = contactAccessor.deleteFrequentlyList(getContentResolver());
			Toast.makeText(mContext, cnt + "Frequently called list cleared.",
					Toast.LENGTH_SHORT).show();
			Debug.log("deleteFrequentlyList cnt=" + cnt);
		} catch (Exception ex) {
			Debug.err("Error in deleteFrequentlyList", ex);
		}
	}

	/**
	 * Dpad up or down on the focused list hides the keypad; returning false lets the list move its
	 * selection as well.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (mList.hasFocus() && !btnToggleKeypad.isShown()) {
				hideDialpad(true);
			}
			break;
		default:
		}
		return false;
	}

	/**
	 * Runs before onResume, which then loads the picked group or company. A finished first-run
	 * screen shows the whats-new dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			long orgId = 0;
			String orgName = null;
			if (data != null) {
				orgId = data.getLongExtra("ORG_ID", 0);
				orgName = data.getStringExtra("ORG_NAME");
			}
			if (requestCode == REQUEST_CODE_GROUPS) {
				mGroupData = orgName;
				mGroupId = orgId;
			} else if (requestCode == REQUEST_CODE_COMPANY) {
				mCompanyData = orgName;
			} else if (requestCode == REQUEST_CODE_FIRST_LAUNCH) {
				showDialog(DIALOG_WHATS_NEW);
			}
		}
	}

	// Clears the missed calls notification through the hidden ITelephony interface.
	private boolean cancelMissedCallsNotificationByReflection() {
		try {
			// Gets the phone service binder through ServiceManager, turns it into the telephony
			// interface with the Stub's asInterface, and calls cancelMissedCallsNotification on
			// it. Returns true only when that call was made.
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method getServiceMethod = serviceManagerClass.getMethod(
					"getService", String.class);
			Object phoneService = getServiceMethod.invoke(null, "phone");
			Class<?> telephonyClass = Class
					.forName("com.android.internal.telephony.ITelephony");
			Class<?> telephonyStubClass = null;
			for (Class<?> clazz : telephonyClass.getDeclaredClasses()) {
				if (clazz.getSimpleName().equals("Stub")) {
					telephonyStubClass = clazz;
					break;
				}
			}
			if (telephonyStubClass != null) {
				Class<?> binderClass = Class.forName("android.os.IBinder");
				Method asInterfaceMethod = telephonyStubClass
						.getDeclaredMethod("asInterface", binderClass);
				Object telephony = asInterfaceMethod.invoke(null, phoneService);
				if (telephony != null) {
					Method cancelMissedCallsNotificationMethod = telephony
							.getClass().getMethod("cancelMissedCallsNotification");
					Debug.log("cancelMissedCallsNotificationMethod="
							+ cancelMissedCallsNotificationMethod);
					cancelMissedCallsNotificationMethod.invoke(telephony);
					return true;
				}
				Debug.log("Telephony service is null, can't call cancelMissedCallsNotification");
			} else {
				Debug.log("Unable to locate ITelephony.Stub class!");
			}
		} catch (ClassNotFoundException ex) {
			Debug.err("Failed to clear missed calls notification due to ClassNotFoundException!", ex);
		} catch (InvocationTargetException ex) {
			Debug.err("Failed to clear missed calls notification due to InvocationTargetException!", ex);
		} catch (NoSuchMethodException ex) {
			Debug.err("Failed to clear missed calls notification due to NoSuchMethodException!", ex);
		} catch (Throwable ex) {
			Debug.err("Failed to clear missed calls notification due to Throwable!", ex);
		}
		return false;
	}

	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelper();
	}

	/**
	 * mIsBound records a successful bind, so doUnbindService unbinds only once.
	 */
	private void doBindService() {
		mIsBound = bindService(new Intent(this, DialerService.class),
				mConnection, BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Forwards drawer events to the toggle and the title helper, and hides the add and search
	 * items while the drawer is visible.
	 */
	private class MyDrawerListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
			mActionBar.onDrawerOpened();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
			mActionBar.onDrawerClosed();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			mDrawerToggle.onDrawerStateChanged(newState);
			if (mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
				if (mAddMenuItem != null) {
					mAddMenuItem.setVisible(false);
				}
				if (mSearchMenuItem != null) {
					mSearchMenuItem.setVisible(false);
				}
				hideSearchView();
			} else {
				if (mAddMenuItem != null) {
					mAddMenuItem.setVisible(true);
				}
				if (mSearchMenuItem != null) {
					mSearchMenuItem.setVisible(true);
				}
			}
		}
	}

	/**
	 * Cursor adapter for one section, chosen by mAdapterMode. It inserts at most one separator
	 * row. In call log mode it resolves caller details on a background QueryThread, cached by
	 * number in an ExpirableCache; the thread starts a second after the first call log row is
	 * drawn.
	 */
	private final class ContactItemListAdapter extends ResourceCursorAdapter implements
			IDoAdapter, ViewTreeObserver.OnPreDrawListener {
		private QueryThread mCallerIdThread;
		/**
		 * Starts true, so isEmpty reports false until the first result arrives.
		 */
		private boolean mLoading = true;
		/**
		 * Separator positions, -1 when absent; changeCursor sets at most one of them.
		 */
		private int mFrequentSeparatorPos = ListView.INVALID_POSITION;
		private int mYaSeparatorPos = ListView.INVALID_POSITION;
		private int mCallsSeparatorPos = ListView.INVALID_POSITION;
		private int mContactsSeparatorPos = ListView.INVALID_POSITION;
		private int mPhonesSeparatorPos = ListView.INVALID_POSITION;
		private ViewTreeObserver mViewTreeObserver = null;
		private static final int REDRAW = 1;
		private static final int START_THREAD = 2;
		private int mAdapterMode;
		private final LinkedList<ContactInfoRequest> mRequests;
		/**
		 * Created on the thread that builds the adapter, the UI thread, so REDRAW and START_THREAD
		 * are handled there.
		 */
		private final Handler mHandlerCaller = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REDRAW:

					mAdapter.notifyDataSetChanged();
					break;

				case START_THREAD:
					startRequestProcessing();
					break;
				}
			}
		};
		/**
		 * Null except in call log mode.
		 */
		private ExpirableCache<String, ContactInfo> mContactInfoCache;

		/**
		 * The row layout follows the left-hand preference; there is no cursor yet and no auto
		 * requery. The call log adapter also creates the cache and loads the call type icons into
		 * the activity's fields.
		 */
		public ContactItemListAdapter(Context context, int mode) {
			super(
					context,
					mPrefs.isLeftHandLayout() ? R.layout.contacts_list_item_lefthand
							: R.layout.contacts_list_item, null, false);
			mAdapterMode = mode;
			mRequests = new LinkedList<ContactInfoRequest>();
			if (mode == MODE_CALL_LOG) {
				mContactInfoCache = ExpirableCache.create(CONTACT_INFO_CACHE_SIZE);
				mDrawableIncoming = res
						.getDrawable(R.drawable.ic_call_log_list_incoming_call);
				mDrawableOutgoing = res
						.getDrawable(R.drawable.ic_call_log_list_outgoing_call);
				mDrawableMissed = res
						.getDrawable(R.drawable.ic_call_log_list_missed_call);
			}
		}

		/**
		 * On the first draw of a call log row the listener removes itself and schedules the
		 * caller-id thread a second later, unless the thread is already running.
		 */
		@Override
		public boolean onPreDraw() {
			unregisterPreDrawListener();
			// We only want this listener to be called one time.
			if (mCallerIdThread == null) {
				mHandlerCaller.sendEmptyMessageDelayed(START_THREAD, 1000);
			}
			return true;
		}

		private void unregisterPreDrawListener() {
			if ((mViewTreeObserver != null) && (mViewTreeObserver.isAlive())) {
				mViewTreeObserver.removeOnPreDrawListener(this);
			}
			mViewTreeObserver = null;
		}

		@Override
		public void setLoading(boolean loading) {
			mLoading = loading;
		}

		@Override
		public boolean isLoading() {
			return mLoading;
		}

		@Override
		public void closeCursor() {
			Cursor cursor = getCursor();
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}

		@Override
		public boolean isEmpty() {
			if (mLoading)
				// We don't want the empty state to show when loading.
				return false;
			return super.isEmpty();
		}

		/**
		 * Separator rows return IGNORE_ITEM_VIEW_TYPE, so they are not recycled as data rows.
		 */
		@Override
		public int getItemViewType(int position) {
			if (getSeparatorId(position) != 0) {
				return IGNORE_ITEM_VIEW_TYPE;
			} else {
				return super.getItemViewType(position);
			}
		}

		/**
		 * Places the separator for the new cursor and swaps it in. Starred-and-frequent results
		 * get a separator before the first unstarred row: starred, starred, unstarred puts it at
		 * 2. Other sections get one at 0 while searching. Below SDK 11 changeCursor closes the old
		 * cursor; newer versions go through VersionHelper.swapCursor.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			mFrequentSeparatorPos = -1;
			mYaSeparatorPos = -1;
			mCallsSeparatorPos = -1;
			mContactsSeparatorPos = -1;
			mPhonesSeparatorPos = -1;
			if (mAdapterMode == MODE_STREQUENT && cursor != null
					&& cursor.getCount() > 0) {
				cursor.move(-1);
				int i = 0;
				while (cursor.moveToNext()) {
					// Column 2 is the starred flag in the contact projections.
					int starred = cursor.getInt(2);
					if (starred == 0) {
						if (i > 0) {
							mFrequentSeparatorPos = i;
						}
						break;
					}
					i++;
				}
			} else if (mAdapterMode == MODE_YANDEX
					&& cursor != null && cursor.getCount() > 0) {
				if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
					mYaSeparatorPos = 0;
				}
			} else if (mAdapterMode == MODE_CALL_LOG && cursor != null
					&& cursor.getCount() > 0) {
				if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
					mCallsSeparatorPos = 0;
				}
			} else if ((mAdapterMode == MODE_NAME || mAdapterMode == MODE_PHONE)
					&& cursor != null && cursor.getCount() > 0) {
				if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
					mContactsSeparatorPos = 0;
				}
			} else if ((mAdapterMode == MODE_PHONE_EXT)
					&& cursor != null && cursor.getCount() > 0) {
				if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
					mPhonesSeparatorPos = 0;
				}
			}
			// Swapping and notifying are synchronized on the merge adapter.
			synchronized (mAdapter) {
				if (Constants.SDK_VERSION < 11)
					super.changeCursor(cursor);
				else
					VersionHelper.swapCursor(this, cursor);
				mAdapter.notifyDataSetChanged();
			}
			return;
		}

		/**
		 * Separator text for a position, or 0 for a data row.
		 */
		private int getSeparatorId(int position) {
			int separatorId = 0;
			if (position == mFrequentSeparatorPos) {
				separatorId = R.string.favoritesFrquentSeparator;
			} else if (position == mYaSeparatorPos
					&& mAdapterMode == MODE_YANDEX) {
				separatorId = R.string.yaSearchSeparator;
			} else if (position == mCallsSeparatorPos
					&& mAdapterMode == MODE_CALL_LOG) {
				separatorId = R.string.menu_call_log;
			} else if (position == mContactsSeparatorPos
					&& (mAdapterMode == MODE_NAME || mAdapterMode == MODE_PHONE)) {
				separatorId = R.string.menu_all_contacts;
			} else if (position == mPhonesSeparatorPos
					&& mAdapterMode == MODE_PHONE_EXT) {
				separatorId = R.string.menu_phones;
			}
			return separatorId;
		}

        /**
         * Starts the caller-id thread at low priority if it is not running; synchronized with
         * stopRequestProcessing.
         */
        public void startRequestProcessing() {
            synchronized (ContactItemListAdapter.this) {
                // Start the caller id thread if it is not running yet.
                if (mCallerIdThread == null) {
                    mCallerIdThread = new QueryThread();
                    mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
                    mCallerIdThread.start();
                }
            }
        }

        /**
         * Cancels a scheduled start, asks the thread to stop and interrupts its wait.
         */
        @Override
        public void stopRequestProcessing() {
            synchronized (ContactItemListAdapter.this) {
                mHandlerCaller.removeMessages(START_THREAD);
                if (mCallerIdThread != null) {
                    mCallerIdThread.stopProcessing();
                    mCallerIdThread.interrupt();
                    mCallerIdThread = null;
                }
            }
        }

        /**
         * Adds a lookup unless an equal one is already waiting, and wakes the thread. immediate
         * starts the thread now rather than after the first draw.
         */
        private void enqueueRequest(String number, ContactInfo callLogInfo, boolean immediate) {
            final ContactInfoRequest request = new ContactInfoRequest(number, callLogInfo);
            synchronized (mRequests) {
                if (!mRequests.contains(request)) {
                    mRequests.add(request);
                    mRequests.notifyAll();
                }
            }

            if (immediate) {
                startRequestProcessing();
            }
        }

        /**
         * Looks a number up with PhoneLookup. Unknown numbers get details holding only the number;
         * known ones get id, name, type, label, photo, lookup key, optional presence, and company
         * and job. The details go into the cache and the call log. Returns true when they differ
         * from the old cached value or replace the placeholder.
         */
        private boolean queryContactInfo(String number, ContactInfo callLogInfo) {
            ContactInfo info = null;
            Cursor phonesCursor = null;
            try {
                phonesCursor = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), LOOKUPS_PHONES_PROJECTION, null, null, null);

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
                        final String presenceRaw = ContactsUtils.getContactInfo(getContentResolver(), info.personId).get("contact_presence");
                        try {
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
                // ContactInfo.EMPTY is the placeholder bindView stores on first sight, so
                // replacing it always calls for a redraw.
                final boolean needNotify = (oldInfo == ContactInfo.EMPTY) || !info.equals(oldInfo);
                mContactInfoCache.put(number, info);
                updateCallLog(number, info, callLogInfo);

                return needNotify;
            }

            return false;
        }

        private void updateCallLog(String number, ContactInfo info, ContactInfo callLogInfo) {
            final ContentValues values = new ContentValues();
            boolean hasChanges = false;
            // With call log data present, only differing columns are written. An empty label and a
            // null one count as the same.
            if (callLogInfo != null) {
                if (!TextUtils.equals(info.name, callLogInfo.name)) {
                    values.put(Calls.CACHED_NAME, info.name);
                    hasChanges = true;
                }
                if (info.type != callLogInfo.type) {
                    values.put(Calls.CACHED_NUMBER_TYPE, info.type);
                    hasChanges = true;
                }
                if (!TextUtils.equals(TextUtils.isEmpty(info.label) ? null : info.label, TextUtils.isEmpty(callLogInfo.label) ? null : callLogInfo.label)) {
                    values.put(Calls.CACHED_NUMBER_LABEL, info.label);
                    hasChanges = true;
                }
            } else {
                values.put(Calls.CACHED_NAME, info.name);
                values.put(Calls.CACHED_NUMBER_TYPE, info.type);
                values.put(Calls.CACHED_NUMBER_LABEL, info.label);
                hasChanges = true;
            }
            // Writes to every call log row that has this number.
            if (hasChanges) {
                try {
                    final int cnt = getContentResolver().update(Calls.CONTENT_URI, values, Calls.NUMBER + " = ?", new String[]{number});
                    Debug.log(">>> updateCallLog count=" + cnt + "; for number " + number);
                } catch (Exception e) {
                    Debug.warn("Exception while updating call info", e);
                }
            }
        }

        /**
         * Compares the name, type and label of the call log copy with the cached details.
         */
        private boolean callLogInfoMatches(ContactInfo callLogInfo, ContactInfo info) {
            return TextUtils.equals(callLogInfo.name, info.name)
                    && callLogInfo.type == info.type
                    && TextUtils.equals(callLogInfo.label, info.label);
        }

        /**
         * Builds details from the call log's cached columns 5, 6 and 7 and the number in column 1,
         * with the raw number as its formatted form.
         */
        private ContactInfo getContactInfoFromCallLog(Cursor c) {
            final ContactInfo info = new ContactInfo();
            info.name = c.getString(5);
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

        /**
         * Only the call log adapter has a cache. Expiring keeps the values but makes bindView
         * request fresh ones; the thread and the draw listener are reset.
         */
        @Override
        public void invalidateCache() {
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

                // MODE_NAME uses the provider's filter URI with the encoded text.
                case MODE_NAME: {
                    Uri uri;
                    if (TextUtils.isEmpty(filter)) {
                        uri = ContactsContract.Contacts.CONTENT_URI;
                    } else {
                        uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
                    }
                    mQueryHandler.cancelOperation(QUERY_TOKEN);
                    mContactsAdapter.setLoading(true);
                    mQueryHandler.startQuery(QUERY_TOKEN, mLastRequestId,
                            uri, CONTACTS_SUMMARY_PROJECTION, getContactSelection(mAdapterMode), null,
                            getSortOrder(mAdapterMode));
                    break;
                }

                case MODE_PHONE: {
                    mQueryHandler.cancelOperation(QUERY_TOKEN);
                    mContactsAdapter.setLoading(true);
                    // The filter text becomes case-insensitive character classes, matched against
                    // the display name in three ways.
                    String selection = getContactSelection(mAdapterMode);
                    String[] filterWhere = null;
                    if (!TextUtils.isEmpty(filter)) {
                        // make case-insensitive filter
                        StringBuilder strFilter = new StringBuilder();
                        final int size = filter.length();
                        for (int i = 0; i < size; i++) {
                            strFilter.append("[").append(filter.toUpperCase().charAt(i)).append(filter.toLowerCase().charAt(i)).append("]");
                        }
                        selection += " AND (";
                        selection += "REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ?";
                        selection += " OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ?";
                        selection += " OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?";
                        selection += ")";
                        // For "ab" the patterns are "[Aa][Bb]*" (name prefix) and "*[ ][Aa][Bb]*"
                        // (a later word's start); the name without spaces is matched with the prefix again.
                        filterWhere = new String[]{strFilter.toString() + "*", "*[ ]" + strFilter.toString() + "*", strFilter.toString() + "*"};
                    }
                    mQueryHandler.startQuery(QUERY_TOKEN, mLastRequestId,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, selection, filterWhere,
                            getSortOrder(mAdapterMode));
                    break;
                }

                case MODE_CALL_LOG: {
                    // Call log search text is used as typed, without character classes.
                    mQueryHandler.cancelOperation(QUERY_CALLS_TOKEN);
                    mCallsAdapter.setLoading(true);
                    String[] filterWhere = null;
                    String selection = mPrefs.isSmsInCallLog() && mPrefs.hasWorkaroundForSmsInCallLog() ? "logtype=100" : "";
                    if (!TextUtils.isEmpty(filter)) {
                        filterWhere = new String[]{filter + "*", "*[ ]" + filter + "*", "*" + filter + "*"};
                        selection = "(" + Calls.CACHED_NAME + " GLOB ? OR " + Calls.CACHED_NAME + " GLOB ?)"
                                + " OR (REPLACE(" + Calls.NUMBER + ", '-', '') GLOB ?)";
                    }

                    mQueryHandler.startQuery(QUERY_CALLS_TOKEN, mLastRequestId,
                            Calls.CONTENT_URI, CALL_LOG_PROJECTION, selection, filterWhere, getSortOrder(mAdapterMode));
                    break;
                }

                case MODE_QUERY: {
                    // Searched only when inclusive search is on.
                    if (mPrefs.isInclusiveSearch()) {
                        mQueryHandler.cancelOperation(QUERY_QUERY_TOKEN);
                        mQueryAdapter.setLoading(true);
                        String[] filterWhere = new String[]{"*" + filter + "*", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
                        mQueryHandler.startQuery(QUERY_QUERY_TOKEN, mLastRequestId,
                                getUriToQuery(MODE_QUERY), DATA_SUMMARY_PROJECTION,
                                "data1 GLOB ? AND mimetype in (?, ?, ?, ?) AND in_visible_group = 1", filterWhere,
                                getSortOrder(MODE_QUERY));
                    }
                    break;
                }

                case MODE_YANDEX: {
                    if (mPrefs.isYandexSearch()) {

                        mQueryHandler.cancelOperation(QUERY_YANDEX_TOKEN);
                        mYandexAdapter.setLoading(true);
                        String selection = null;
                        String[] filterWhere = null;
                        if (!TextUtils.isEmpty(filter)) {
                            selection = "(word GLOB ? OR word GLOB ?)";
                            filterWhere = new String[]{filter + "*", "*[ ]" + filter + "*"};
                        }
                        mQueryHandler.startQuery(QUERY_YANDEX_TOKEN, mLastRequestId,
                                getUriToQuery(MODE_YANDEX), YA_KEYWORDS_PROJECTION, selection, filterWhere,
                                getSortOrder(mAdapterMode));

                    }
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * Constructor for a plain layout and cursor; mAdapterMode stays 0 and no cache is made.
         */
        public ContactItemListAdapter(Context context, int listItem,
                                      Cursor c, boolean autoRequery) {
            super(context, listItem, c);
            mRequests = new LinkedList<ContactInfoRequest>();
        }

        /**
         * Builds the row and keeps a ContactListItemCache of its views in the tag, applying font
         * size, photo visibility, theme colors and multiline names. The row's call icon reports
         * clicks and long clicks to the activity.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            final ContactListItemCache cache = new ContactListItemCache();
            cache.nameView = (TextView) view.findViewById(R.id.name);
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
            cache.callIconView.setOnClickListener(DialerActivity.this);
            cache.callIconView.setOnLongClickListener(DialerActivity.this);
            cache.callButton = (ImageView) view.findViewById(R.id.call_button);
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

        /**
         * Separator rows are inflated fresh each time. Data rows move the cursor to the real
         * position and reuse convertView only when it carries a holder, which separator views
         * lack.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int separatorId = getSeparatorId(position);
            final View v;
            if (separatorId != 0) {
                if (mAdapterMode == MODE_YANDEX) {
                    v = mLayoutInflater.inflate(R.layout.list_separator_dark_ya, parent, false);
                    final TextView tvView = (TextView) v.findViewById(R.id.yaSearchTxt);
                    tvView.setText(separatorId);
                } else {
                    v = mLayoutInflater.inflate(mThemeConfig.currentTheme.listSeparatorResID, parent, false);
                    ((TextView) v).setText(separatorId);
                }
            } else {
                // Get the next view and make sure the cursor is on the
                // correct position.
                final Cursor cursor = getCursor();
                final int realPosition = getRealPosition(position);
                if (!cursor.moveToPosition(realPosition)) {
                    Debug.log("couldn't move cursor to position " + position);
                }
                v = convertView == null || convertView.getTag() == null ? newView(mContext, cursor, parent) : convertView;
                bindView(v, mContext, cursor);
            }
            return v;
        }

		/**
		 * Fills a recycled row for the cursor's current position. Columns come from the section
		 * mode, and the name and number are highlighted for the typed digits. Call log rows also
		 * get the call count, caller details from the cache or the call log, date, duration, type
		 * icon and photo, and they register the first-draw listener.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ContactListItemCache cache = (ContactListItemCache) view.getTag();
			
			boolean isModeCallLog = false;
			boolean isModeYandex = false;
			boolean isModePhoneticName = false;
			
			boolean nameIsEmpty;
			
			String currentNumber = null;
			
			// A recycled row may carry another row's info text and account icons, so both are
			// cleared.
			if (cache.infoView.getVisibility() != View.GONE) {
				cache.infoView.setText(null);
				cache.infoView.setVisibility(View.GONE);
			}

			if (cache.accountsView.getChildCount() > 0)
				cache.accountsView.removeAllViews();
			
			int contactIdColumnIdx;
			int nameColumn;
			int dataColumn;
			int typeColumn;
			int labelColumn;
			int pidColumn;
			boolean displayAdditionalData;
			
			// Column roles per section, -1 where the section has none. Phone and call log rows
			// show a number and a label.
			switch (mAdapterMode) {
				case MODE_PHONE:
				case MODE_PHONE_EXT:
					// phones
					contactIdColumnIdx = 8;
					nameColumn = 6;
					dataColumn = 3;
					typeColumn = 1;
					labelColumn = 2;
					pidColumn = 5;
					displayAdditionalData = true;
					break;
				case MODE_CALL_LOG:
					// call log
					contactIdColumnIdx = -1;
					nameColumn = 5;
					dataColumn = 1;
					typeColumn = 6;
					labelColumn = 7;
					pidColumn = -1;
					displayAdditionalData = true;
					isModeCallLog = true;
					break;
				case MODE_YANDEX:
					// Yandex call log
					contactIdColumnIdx = -1;
					nameColumn = 2;
					dataColumn = -1;
					typeColumn = -1;
					labelColumn = -1;
					pidColumn = -1;
					displayAdditionalData = true;
					isModeYandex = true;
					
					cache.photoView.setVisibility(View.GONE);
					cache.labelView.setVisibility(View.GONE);
					cache.dataView.setVisibility(View.GONE);
					cache.callButton.setVisibility(View.GONE);
					break;
				case MODE_PHONETIC_NAME:
					// contacts with phonetic names
					contactIdColumnIdx = 0;
					nameColumn = 9;
					dataColumn = -1;
					typeColumn = -1;
					labelColumn = -1;
					pidColumn = 5;
					displayAdditionalData = false;
					isModePhoneticName = true;
					break;
				default:
					contactIdColumnIdx = 0;
					nameColumn = DialerActivity.this.getSummaryDisplayNameColumnIndex(this.mAdapterMode);
					dataColumn = -1;
					typeColumn = -1;
					labelColumn = -1;
					pidColumn = 5;
					displayAdditionalData = false;
					break;
			}
			
			try {
				String name = null;
				if (isModePhoneticName) {
					// The phonetic name is built from the family, middle and given parts, skipping
					// nulls.
					if (!cursor.isNull(7)) 
						name = cursor.getString(7);
					else name = "";
					
					if (!cursor.isNull(8))
						name = name + " " + cursor.getString(8);
					
					if (!cursor.isNull(6))
						name = name + " " + cursor.getString(6);
					
					name = name.trim();
					nameIsEmpty = name.length() == 0;
					
					cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
					T9Utils.highlightName((Spannable)cache.nameView.getText(), 
							curFilterForMatching.toString(), false, currentT9, 
							mThemeConfig.currentTheme.highlightColor, mIsKorean);
				}
				else {
					name = cursor.getString(nameColumn);
					if (!TextUtils.isEmpty(name)) {
						nameIsEmpty = false;
						cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
						T9Utils.highlightName((Spannable)cache.nameView.getText(), 
								curFilterForMatching.toString(), false, currentT9,
								mThemeConfig.currentTheme.highlightColor, mIsKorean);
					}
					else {
						// So there is no name
						nameIsEmpty = true;
						// Rows without a name show the unknown-name text, which is replaced below
						// by the number when it can be called.
						name = getApp().UNKNOWN_NAME;
						cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
					}
				}
				
				if (dataColumn != -1) {
					
					final String number = cursor.getString(dataColumn);
					// A number that Utils.canPlaceCallsTo rejects is hidden.
					if (!Utils.canPlaceCallsTo(number)) {
						cache.dataView.setVisibility(View.INVISIBLE);
					}
					else {
						currentNumber = number;
						if (nameIsEmpty) {
							// Show the number in place of the missing name
							name = number;
							cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
							cache.dataView.setVisibility(View.INVISIBLE);
						}
						else {
							cache.dataView.setVisibility(View.VISIBLE);
							cache.dataView.setText(number, TextView.BufferType.SPANNABLE);
							
							// Numbers are highlighted in call log rows, and in phone rows when
							// search by name is off, the cases where the digits match numbers.
							if ((mAdapterMode == MODE_PHONE || mAdapterMode == MODE_PHONE_EXT) && !mPrefs.isSearchByNameOn() || 
								isModeCallLog) {
								T9Utils.highlightName((Spannable)cache.dataView.getText(), 
										curFilterForMatching.toString(), true, currentT9,
										mThemeConfig.currentTheme.highlightColor, mIsKorean);
							}
						}
					}
				}
				
				if (!mPrefs.isHideCallBtns()) { 
					// The call icon tag is the number for rows with a number column and a
					// CursorState otherwise; callOrSms reads it.
					cache.callIconView.setTag(dataColumn != -1 ? currentNumber : new CursorState(cursor, cursor.getPosition()));
					cache.callIconView.setVisibility(View.VISIBLE);
				}
				
				// Set the photo, if requested
				if ((pidColumn != -1) && (mPrefs.isDisplayPhotos())) {
					final long pid = cursor.getLong(pidColumn);
					
					final ImageView viewToUse = cache.photoView;
					mContactPhotoLoader.loadPhoto(viewToUse, pid);
					
					final long contactId = cursor.getLong(getContactIdColumnIndex(this.mAdapterMode));
					final String lookupKey = cursor.getString(getLookupColumnIndex(this.mAdapterMode));
					final Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
					
					viewToUse.setTag(new PhotoInfo(cursor.getPosition(), pid, contactUri));
					viewToUse.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								ContactsContract.QuickContact.showQuickContact(mContext, viewToUse, 
										contactUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
								mItemClicked = true;
							} catch (Exception ex1) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
									startActivity(intent);
								} catch (ActivityNotFoundException ex2) {
									Toast.makeText(mContext, "Activity not found.", Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}

				// Presence is at index 4
				if (!isModeCallLog && !isModeYandex && !cursor.isNull(4)) {
					final int presence = cursor.getInt(4);
					cache.presenceView.setImageResource(ContactPresenceIconUtil.getPresenceIconResourceId(presence));
				}
				
				// Company, job and account icons load by contact id when the preferences ask.
				if (contactIdColumnIdx != -1) {
					if (mPrefs.isShowCompanyAndJob()) {
						mContactInfoLoader.loadInfo(cache.infoView, cursor.getLong(contactIdColumnIdx));
					}

					if (mPrefs.isShowAccountIcon())
						mRawInfoLoader.loadInfo(cache.accountsView, cursor.getLong(contactIdColumnIdx));
				}
				
				// Sections without extra data hide the number and label and stop here.
				if (!displayAdditionalData) {
					cache.dataView.setVisibility(View.INVISIBLE);
					cache.labelView.setVisibility(View.INVISIBLE);
					return;
				}

				// Set the label
				if (labelColumn != -1) {

					// The LEFT_OF rule is cleared first, because a recycled row may carry it from
					// an unnamed number.
					cache.labelView.setVisibility(View.VISIBLE);

					final RelativeLayout.LayoutParams layoutParamsPS = (RelativeLayout.LayoutParams) cache.labelView.getLayoutParams();
					layoutParamsPS.addRule(RelativeLayout.LEFT_OF, 0);
					cache.labelView.setLayoutParams(layoutParamsPS);
					
					if (!Utils.canPlaceCallsTo(currentNumber)) {
						cache.labelView.setVisibility(View.GONE);
					}
					else if (nameIsEmpty) {
			
						// Unnamed numbers show the formatter's description, with the label laid
						// out to the left of the date.
						String label = mDoFormatter.getDescriptionForNumber(currentNumber);
						
						cache.labelView.setText(label);
						
						final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cache.labelView
								.getLayoutParams();
						
						layoutParams.addRule(RelativeLayout.LEFT_OF,
								cache.callDate.getId());
						cache.labelView.setLayoutParams(layoutParams);
					}
					else {
						try {

							final int type = cursor.getInt(typeColumn);
							final String customLabel = cursor.getString(labelColumn);
							
							CharSequence phoneLabel = ContactsContract.CommonDataKinds.Phone
									.getTypeLabel(res, type, customLabel);

							if (isModeCallLog) {
								// Only the first letter of the type in the call log
								cache.labelView.setText(phoneLabel.length() > 0 
										? phoneLabel.subSequence(0, 1) : phoneLabel);
							}
							else
								cache.labelView.setText(phoneLabel);
						} catch (Exception ex) {
							cache.labelView.setVisibility(View.GONE);
						    Debug.log("NumberFormatException in bindView() while trying to get number type. Set the label.");
						}
					}
				}
				
				if (isModeCallLog) {
					if (mPrefs.isGroupCallLog()) {
						StringBuilder cnt = new StringBuilder(3);
						// The counts were keyed by cached name or number, so the shown name is
						// tried first and the number as a fallback. A count shows as '(3)' when
						// above 1, or from 1 in missed-only mode, where it is red.
						CallsCountInfo cci = mapCallsCount.get(name);
						if (cci == null && currentNumber != null && mPrefs.isFormatInputNumber())
							cci = mapCallsCount.get(currentNumber);
						
						if (cci != null) {
							final int cc = mPrefs.isShowOnlyMissedCount() ? cci.countMissed : cci.getCallsCount();
							if (cc > 1 || (cc == 1 && mPrefs.isShowOnlyMissedCount()))
								cnt.append("(").append(cc).append(")");
						}
						
						cache.callCount.setText(cnt.toString());
						if (mPrefs.isShowOnlyMissedCount())
							cache.callCount.setTextColor(Color.RED);
						else 
							cache.callCount.setTextColor(mThemeConfig.currentTheme.fontColor1);
					} else {
						// Rows are recycled, so a count bound while grouping was on is cleared.
						cache.callCount.setText("");
					}

					if (mPrefs.isHidePhoneNumber()) {
						cache.dataView.setVisibility(View.INVISIBLE);
						cache.labelView.setVisibility(View.INVISIBLE);
					}
					
					// Caller details: uncallable numbers use none. The first sight of a number
					// stores the EMPTY placeholder, shows the call log's cached values and
					// requests a lookup at once. Expired or mismatching cache entries keep showing
					// while a lookup is queued.
					final ContactInfo cachedContactInfo = this.getContactInfoFromCallLog(cursor);
					
					final ExpirableCache.CachedValue<ContactInfo> cachedInfo =
		                    mContactInfoCache.getCachedValue(currentNumber);

					ContactInfo info = cachedInfo == null ? null : cachedInfo.getValue();
					
					if (!Utils.canPlaceCallsTo(currentNumber)) 
						info  = ContactInfo.EMPTY;
					else if (cachedInfo == null) {
                        // Use the cached contact info from the call log.
                    	mContactInfoCache.put(currentNumber, ContactInfo.EMPTY);
                    	info = cachedContactInfo;
                    	enqueueRequest(currentNumber, cachedContactInfo, true);
                    } else if (cachedInfo.isExpired()) {
                        // The contact info is no longer up to date, request it again.
                    	enqueueRequest(currentNumber, cachedContactInfo, false);
                    } else if (!callLogInfoMatches(cachedContactInfo, info)) {
                        // The call log information does not match the one we have, look it up again.
                    	enqueueRequest(currentNumber, cachedContactInfo, false);
                    }
					
					if (info == ContactInfo.EMPTY) // Has not loaded yet
						info = cachedContactInfo;

					// The shown name is the resolved name, else the formatted or raw number, else
					// the unknown-name text.
					if (TextUtils.isEmpty(info.name)) {
						if (Utils.canPlaceCallsTo(info.number))
							name = mPrefs.isFormatInputNumber() ? info.formattedNumber : 
								info.number;
						else 
							name = getApp().UNKNOWN_NAME;
					}
					else name = info.name;
					
					cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
					T9Utils.highlightName((Spannable)cache.nameView.getText(), 
							curFilterForMatching.toString(), false, currentT9,
							mThemeConfig.currentTheme.highlightColor, mIsKorean);
	
					if (nameIsEmpty == false) {
						cache.dataView.setText( mPrefs.isFormatInputNumber() ?
								info.formattedNumber : info.number, TextView.BufferType.SPANNABLE);
						T9Utils.highlightName((Spannable)cache.dataView.getText(), 
								curFilterForMatching.toString(), true, currentT9,
								mThemeConfig.currentTheme.highlightColor, mIsKorean);
					}

					if (info.hasPresence && mPrefs.isShowGTalkStatusInCallLog() &&
							mPrefs.isDisplayPhotosCallLog() && mPrefs.isDisplayPhotos())
						cache.presenceView.setImageResource(ContactPresenceIconUtil
								.getPresenceIconResourceId(info.presence));
					else cache.presenceView.setImageResource(0);

					if (mPrefs.isShowCompanyAndJob())
						ContactInfoLoader.showLoadedInfoOnView(cache.infoView, info.company, info.job);

					// Set the date/time field either relative or exact.
					final long date = cursor.getLong(2);
					if (!mPrefs.isExactCallLog()) cache.callDate.setText(DateUtils.getRelativeTimeSpanString(date,
							System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE));
					else cache.callDate.setText(ContactsUtils.dtStr(date));
					
					// The duration is appended to the date as minutes and seconds.
					if (!mPrefs.isHideDuration()) { 
						final String dur = ContactsUtils.durationToMMSS(cursor.getLong(3));
						cache.callDate.setText(cache.callDate.getText() + ", " + dur);
					}
					
					// Column 4 chooses the incoming, outgoing or missed icon; other types leave
					// the icon as the row had it.
					try {
						// Set the call type icon field.
						switch (cursor.getInt(4)) {
						case CallLog.Calls.INCOMING_TYPE:

							cache.callTypeIconView
									.setCompoundDrawablesWithIntrinsicBounds(
											mDrawableIncoming, null, null, null);
							break;
						case CallLog.Calls.OUTGOING_TYPE:

							cache.callTypeIconView
									.setCompoundDrawablesWithIntrinsicBounds(
											mDrawableOutgoing, null, null, null);
							break;
						case CallLog.Calls.MISSED_TYPE:

							cache.callTypeIconView.
								setCompoundDrawablesWithIntrinsicBounds(
									mDrawableMissed, null, null, null);
							break;
						default:
							break;
						}
					} catch(NumberFormatException ex) {
						Debug.log("NumberFormatException in bindView() while trying to get "
		                        + "CALLER_CALL_TYPE_COLUMN_INDEX.");
					}
					
					if (mPrefs.isDisplayPhotosCallLog() && mPrefs.isDisplayPhotos()) {
						final long pid = info.photoId;
						final long contactId = info.personId;
						
						final String lookUp = info.lookupKey;
						final Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookUp);
						final int curPos = cursor.getPosition();
						
						final ImageView viewToUse = cache.photoView;
						
						// With no known contact, a photo tap looks the number up at that moment
						// and opens the contact found, or starts adding a new contact.
						if (contactId == 0) {
							// Unknown contact: look it up by number on click, or offer to add it
							viewToUse.setTag(new PhotoInfo(curPos, pid));
							
							final String phoneNumber = currentNumber;
							
							viewToUse.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!TextUtils.isEmpty(phoneNumber)) {
										HashMap<String, String> cl = 
		        		        			ContactsUtils.getPersonByPhoneNumber(mContext.getContentResolver(), phoneNumber);
									    	if (cl.size() > 0) {
									    		final long foundContactId = Long.parseLong(cl.get("_id"));
									    		final String lookupKey = cl.get("lookup");
									    		final Uri foundContactUri =
									    				ContactsContract.Contacts.getLookupUri(foundContactId, lookupKey);
									    
									    		try {
									    			ContactsContract.QuickContact.showQuickContact(mContext, viewToUse, foundContactUri, 
									    					ContactsContract.QuickContact.MODE_MEDIUM, null);
									    			mItemClicked = true;
									    		} catch (Exception ex1) {
									    			try {
									    				Intent intent = new Intent(Intent.ACTION_VIEW, foundContactUri);
									    				mContext.startActivity(intent);
									    			} catch (ActivityNotFoundException ex2) {
									    				Toast.makeText(mContext, "Activity not found.", Toast.LENGTH_SHORT).show();
									    			}
									    		}
									    	}
									    	else {
									    		ContactsUtils.createAddContact(mContext, phoneNumber);
									    	}
									}
								}
							});
						}
						else {
							viewToUse.setTag(new PhotoInfo(curPos, pid, contactUri));
							viewToUse.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										ContactsContract.QuickContact.showQuickContact(mContext, viewToUse, 
												contactUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
										mItemClicked = true;
									} catch (Exception ex1) {
										try {
											Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
											startActivity(intent);
										} catch (ActivityNotFoundException ex2) {
											Toast.makeText(mContext, "Activity not found.", Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						}
						
						mContactPhotoLoader.loadPhoto(viewToUse, pid);
					}
					else {
						if (cache.photoView != null)
							cache.photoView.setVisibility(View.GONE);
					}

					// Listen for the first draw
					if (mViewTreeObserver == null) {
						// One observer per adapter; onPreDraw removes it after the first draw.
						mViewTreeObserver = view.getViewTreeObserver();
						mViewTreeObserver.addOnPreDrawListener(this);
					}
				}
			} // Error retrieving or setting values in the cursor
			catch (Exception ex) {
			    Debug.err("Error in bindView.", ex);
			}

		}

        /**
         * Separator rows cannot be clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return position != mFrequentSeparatorPos && position != mYaSeparatorPos
                    && position != mCallsSeparatorPos && position != mContactsSeparatorPos
                    && position != mPhonesSeparatorPos;
        }

        /**
         * One extra row when a separator exists: 5 rows with a separator count as 6.
         */
        @Override
        public int getCount() {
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
         * Maps a list position to a cursor row. With no separator the position is unchanged;
         * otherwise positions after mFrequentSeparatorPos shift by one. Other sections keep that
         * field at -1, so every position shifts: with the separator at 0, position 1 reads row 0.
         * With a frequent separator at 2, position 3 reads row 2.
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

        /**
         * Caller-id worker: it takes the oldest request and looks it up; when the queue is empty
         * it posts one REDRAW if anything changed, then waits up to a second for more. It stops
         * once mDone is set.
         */
        private class QueryThread extends Thread {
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
                while (!mDone) {
                    ContactInfoRequest request = null;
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
                        if (needNotify) {
                            needNotify = false;
                            mHandlerCaller.sendEmptyMessage(REDRAW);
                        }
                        try {
                            synchronized (mRequests) {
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

	/**
	 * Handles flings longer than 90 px. Horizontal ones switch sections when swiping is on and
	 * record the time used for click suppression. Vertical ones show the keypad when an upward
	 * fling starts within the dial field's height, and otherwise hide it in portrait.
	 */
	private final class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		private static final float MAJOR_TRACKBALLMOVE = 0.7f;
		private static final int MAJOR_MOVE = 90;
		private static final int MOVE_RIGHT = 0;
		private static final int MOVE_LEFT = 1;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			if (e1 != null && e2 != null) {
				float distanceX = e1.getX() - e2.getX();
				float distanceY = e1.getY() - e2.getY();
				float absX = Math.abs(distanceX);
				float absY = Math.abs(distanceY);
				if (absX > absY) {
					if (mPrefs.isSwipe() && absX >= MAJOR_MOVE) {
						mWhenSwipeStarted = System.currentTimeMillis();
						// A negative distance is a left-to-right fling, mapped to MOVE_RIGHT,
						// which steps back in the swipe list.
						if (distanceX < 0) {
							startModeAfterSwipe(MOVE_RIGHT);
						} else {
							startModeAfterSwipe(MOVE_LEFT);
						}
					} else {
						return result;
					}
				} else {
					if (absY < MAJOR_MOVE) {
						return result;
					}
					if (distanceY > 0 && e1.getY() > 0
							&& e1.getY() <= dialText.getHeight()) {
						showDialpad();
					} else {
						if (!isLandscapeOrientation()) {
							hideDialpad(true);
						}
					}
				}
			} else {
				return result;
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

    /**
     * View holder that newView stores in each data row's tag.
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


    /**
     * Applies the language preference: sets the default locale, updates the resources'
     * configuration, replaces res with resources built for it, and refreshes the title, menu,
     * drawer labels, unknown-name text and keypad bar text. The weak reference lets the activity
     * be collected while messages wait.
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
                    case CHANGE_LOCALIZATION:
                        oldLanguage = activity.sp.getString("application_lang_pref", "System");
                        if (!"System".equals(oldLanguage)) {
                            final Locale locale = new Locale(oldLanguage);
                            Locale.setDefault(locale);

                            final Configuration configRes = new Configuration(
                                    activity.res.getConfiguration());
                            configRes.locale = locale;

                            activity.res.updateConfiguration(configRes, activity.res
                                    .getDisplayMetrics());
                            activity.res = new Resources(activity.res.getAssets(), activity.res
                                    .getDisplayMetrics(), configRes);
                            activity.setCustomTitle(activity.getMode());
                            if (Constants.SDK_VERSION >= 11) {
                                VersionHelper.refreshActionBarMenu(activity);
                            }

                            activity.initMenuDrawerItems();
                            activity.getApp().UNKNOWN_NAME = activity.res.getString(R.string.unknown);

                            activity.btnToggleKeypad.setText(R.string.keypad_msg);
                        }
                        break;
                }
            }
        }
    }

    /**
     * AsyncQueryHandler tied to the activity by a weak reference; its results arrive on the thread
     * that created it.
     */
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
            // The worker thread runs queries inside a handler that logs database, permission and
            // state errors instead of ending the process, so no reply is delivered for a query
            // that failed.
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

        /**
         * Routes a finished query to its section. Results for a gone or finishing activity, and
         * results with a stale cookie, are closed and dropped. The token picks the adapter and
         * empty flag. Then the list may scroll to the top, the title updates, group and company
         * choices clear after a QUERY_TOKEN result, and the list or an empty view is shown.
         */
        @Override
        protected synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Debug.log("onQueryComplete start. token=" + token + "; cookie=" + cookie);

            final DialerActivity activity = mActivity.get();
            if ((activity == null) || activity.isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                Debug.log("onQueryComplete   end with token " + token);
                return;
            }

            // startQuery passes an int, which arrives boxed as an Integer.
            final int cookieId = (Integer)cookie;
            if (cookieId != activity.mLastRequestId) {
                Debug.log("IGNORE! cookie=" + cookieId + "; mLastRequestId=" + activity.mLastRequestId);
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            if (cursor != null) {
                final int count = cursor.getCount();

                int mode = 0;
                switch (token) {
                    case QUERY_PHONES_TOKEN:
                        Debug.log("PhonesMode");
                        activity.mNoDataPhonesFound = count > 0 ? false : true;
                        mode = MODE_PHONE;
                        activity.mPhonesAdapter.setLoading(false);
                        activity.mPhonesAdapter.changeCursor(cursor);
                        break;
                    case QUERY_CALLS_TOKEN:
                        Debug.log("CallLogMode");
                        if (activity.mPrefs.isGroupCallLog()) {
                            // Grouping replaces the cursor; the empty flag uses the count taken
                            // before grouping.
                            cursor = activity.getDistinctCallLogCursor(cursor);
                        }
                        activity.mNoDataCallsFound = count > 0 ? false : true;
                        mode = MODE_CALL_LOG;
                        activity.mCallsAdapter.setLoading(false);
                        activity.mCallsAdapter.changeCursor(cursor);
                        break;
                    case QUERY_FAVS_TOKEN:
                        Debug.log("FavsMode");
                        mode = MODE_STREQUENT;
                        activity.mFavsAdapter.setLoading(false);
                        activity.mFavsAdapter.changeCursor(cursor);
                        break;
                    case QUERY_FREQ_TOKEN:
                        Debug.log("FreqMode");
                        mode = MODE_FREQUENT;
                        activity.mFreqAdapter.setLoading(false);
                        activity.mFreqAdapter.changeCursor(cursor);
                        break;
                    case QUERY_PHONETIC_TOKEN:
                        Debug.log("PhoneticMode");
                        activity.mNoPhoneticNameFound = count > 0 ? false : true;
                        mode = MODE_PHONETIC_NAME;
                        activity.mPhoneticAdapter.setLoading(false);
                        activity.mPhoneticAdapter.changeCursor(cursor);
                        break;
                    case QUERY_QUERY_TOKEN:
                        Debug.log("QueryMode");
                        activity.mNoDataQueryFound = count > 0 ? false : true;
                        mode = MODE_NAME;
                        activity.mQueryAdapter.setLoading(false);
                        activity.mQueryAdapter.changeCursor(cursor);
                        break;
                    case QUERY_YANDEX_TOKEN:
                        Debug.log("YandexMode");
                        activity.mNoDataYandexFound = count > 0 ? false : true;
                        mode = MODE_YANDEX;
                        activity.mYandexAdapter.setLoading(false);
                        activity.mYandexAdapter.changeCursor(cursor);
                        break;
                    default:
                        Debug.log("ContactsMode");
                        activity.mNoDataFound = count > 0 ? false : true;
                        mode = MODE_NAME;
                        activity.mContactsAdapter.setLoading(false);
                        activity.mContactsAdapter.changeCursor(cursor);
                        break;
                }
                // Posted so the scroll happens after the list has the new rows.
                if (activity.mScrollToTop) {
                    activity.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.mList.setSelectionFromTop(0, 0);
                        }
                    });
                    activity.mScrollToTop = false;
                }
                activity.setCustomTitle(mode);

                if (token == QUERY_TOKEN) {
                    activity.mGroupData = null;
                    activity.mGroupId = 0;
                    activity.mCompanyData = null;
                }

                Debug.log("cursor.getCount()=" + count + "; mode=" + mode);
                // No results anywhere: with no digits, a message, plus the keyword button when
                // there is search text and keyword search is on; with digits, the create-contact
                // and SMS buttons.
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

        /**
         * Used only by the missed-call reset. When rows changed, the notification is cleared
         * through reflection, or else through the call log viewer.
         */
        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            final DialerActivity activity = mActivity.get();
            if (activity != null) {
                if (result > 0) {
                    if (!activity.cancelMissedCallsNotificationByReflection()) {
                        activity.cancelMissedCallNotification();
                    }
                }
            }
        }
    }

    /**
     * Tag on a row's photo view: the row position, the photo id and, when known, the contact URI.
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

    /**
     * Caller details for call log rows. EMPTY is a placeholder compared by identity. equals covers
     * name, type, label, number, lookup key and photo id, but not presence, company, job or the
     * formatted number.
     */
    private static final class ContactInfo {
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
}
