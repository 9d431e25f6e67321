package me.dialer.DialerOne;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.method.DialerKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.zenvono.navigationdrawer.compat.SherlockActionBarDrawerToggle;
import java.util.Calendar;
import java.util.Locale;

import me.dialer.DialerOne.accessor.ContactAbstractAccessor;
import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.prefs.T9Preference;
import me.dialer.DialerOne.service.DialerService;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.DoPhoneNumberFormattingTextWatcher;
import me.dialer.DialerOne.utils.ImageUtils;
import me.dialer.DialerOne.utils.VersionHelper;
import me.dialer.DialerOne.utils.loaders.ContactInfoLoader;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;
import me.dialer.DialerOne.utils.loaders.RawInfoLoader;
import me.dialer.DialerOne.vc.AutoResizeEditText;
import me.dialer.DialerOne.vc.FixedListView;
import me.dialer.DialerOne.vc.OnSwipeGestureListener;
import me.dialer.DialerOne.vc.SwipeListViewTouchListener;

public class DialerActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
        View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {
    private FixedListView mList;
    private View keypadView;
    private Button btnToggleKeypad;
    private ClipboardManager mClipboard;
    private TextView textEmpty;
    private LinearLayout layoutEmpty;
    private Button btnYaSearch;
    private boolean mJustCreated;
    private boolean mRefreshDataRequired;
    private boolean mItemClicked;
    private boolean isAfterCallIntent;
    private LayoutInflater mLayoutInflater;
    private Prefs mPrefs;
    private ContactAbstractAccessor contactAccessor;
    private SherlockActionBarDrawerToggle mDrawerToggle;
    private Vibrator vibrator;
    private AutoResizeEditText dialText;
    private ContactPhotoLoader mContactPhotoLoader;
    private ContactInfoLoader mContactInfoLoader;
    private RawInfoLoader mRawInfoLoader;
    /**
     * Holds the app language preference read in onCreate, defaulting to "System".
     */
    public static String oldLanguage;
    private Resources res;

    private Animation swipe_right_to_left;
    private Animation swipe_left_to_right;
    private SharedPreferences sp;

    private Uri mDialUri;
    private QueryHandler mQueryHandler;
    private ContactItemListAdapter mContactsAdapter;
    private ContactItemListAdapter mPhonesAdapter;

    private ContactItemListAdapter mCallsAdapter;
    private ContactItemListAdapter mFavsAdapter;
    private ContactItemListAdapter mFreqAdapter;
    private ContactItemListAdapter mQueryAdapter;
    private ContactItemListAdapter mPhoneticAdapter;
    private ContactItemListAdapter mYandexAdapter;

    private MergeAdapter mAdapter;
    private DoPhoneNumberFormattingTextWatcher mDoFormatter;


    private ActionBarHelper mActionBar;
    private ThemeConfig mThemeConfig;

    private DrawerLayout mDrawerLayout;

    private SwipeListViewTouchListener mSwipeItemTouchListener;

    private Context mContext;

    private String mDisplayLangCurrentSelection;
    /**
     * null means the call log is shown without a date limit.
     */
    private String mCallLogLimitWhere = null;
    private int mDisplayLangCurrentSelectionPos = 0;
    private final CustomContentObserver mCallLogObserver = new CustomContentObserver();
    private final CustomContentObserver mContactsObserver = new CustomContentObserver();
    private final LocalizationHandler mHandler = new LocalizationHandler(this);
    private final AdapterView.OnItemSelectedListener onItemSelectedListener;
    private final PhoneStateListener mPhoneListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.log("onCreate start");
        mThemeConfig = getThemeConfig();
        // The theme has to be set before super.onCreate and setContentView, or the views are
        // inflated with the manifest theme instead.
        setTheme(mThemeConfig.currentTheme.styleId);

        super.onCreate(savedInstanceState);
        CrashReportHandler.attach(this);
        mContext = this.getApplicationContext();
        mPrefs = getApp().getAppPrefs();
        sp = getApp().getSharedPreferences();
        res = getBaseContext().getResources();

        // The window flag must be set before setContentView to take effect on the first layout.
        if (mPrefs.isFullScreen())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_list);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.left_drawer).setBackgroundResource(mThemeConfig.currentTheme.menuDrawerBackground);

        mDrawerLayout.setDrawerListener(new MyDrawerListener());

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mActionBar = createActionBarHelper();
        if (!mPrefs.isActionbarVisible()) {
            mActionBar.hide();
        } else
            mActionBar.init();

        mDrawerToggle = new SherlockActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        );

        // Aligns the drawer indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        setMenuDrawerItemsOnClickListener();


        mContactInfoLoader = new ContactInfoLoader(mContext);
        mContactPhotoLoader = new ContactPhotoLoader(mContext, mThemeConfig.currentTheme.photoResID);
        mRawInfoLoader = new RawInfoLoader(mContext);
        contactAccessor = ContactAbstractAccessor.getInstance();

        mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        oldLanguage = sp.getString("application_lang_pref", "System");

        mQueryHandler = new QueryHandler(this);


        // Must run before the swipe listener below is built, because it assigns mList, and before
        // runAfterRestart, which uses the adapters created here.
        initDialerUI();
        // Key presses that the activity does not handle start a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        // Handled before runAfterRestart, which reads mDialUri when deciding whether to start with
        // the keypad hidden.
        isDialIntent(getIntent());

        //show whats new dialog on app first run and after every new app version first run
        if (sp.getBoolean("is_first_launch_pref", true)) {  //first run
            Intent intent = new Intent(this, FirstRunActivity.class);
            startActivityForResult(intent, 3);

            // The flag is cleared right after launching the first-run screen, so that screen opens
            // only on the very first launch. commit() writes synchronously.
            sp.edit().putBoolean("is_first_launch_pref", false).commit();
            //if device or app language is Russian or Ukrainian - enable Yandex Search and Russian T9 by default
            if ("ru".equalsIgnoreCase(Locale.getDefault().getCountry())
                    || "ru".equalsIgnoreCase(oldLanguage)
                    || "uk".equalsIgnoreCase(Locale.getDefault().getCountry())
                    || "uk".equalsIgnoreCase(oldLanguage)) {
                mPrefs.setYandexSearch(true);
                sp.edit().putBoolean("ya_search_enabled_pref", true).commit();
                mDisplayLangCurrentSelection = "Russian";
                sp.edit().putString("t9_search_def_lang_pref", mDisplayLangCurrentSelection).commit();
                // If "Russian" is not in mDisplayLangs, the position set by initDialerUI is kept.
                int size = T9Preference.mDisplayLangs.length;
                for (int i = 0; i < size; i++) {
                    if (mDisplayLangCurrentSelection.equals(T9Preference.mDisplayLangs[i])) {
                        mDisplayLangCurrentSelectionPos = i;
                        break;
                    }
                }
                // The keypad was already set up in initDialerUI with the previous language, so it
                // is rebuilt here.
                setCurrentT9();
                setupKeypad();
            }
        } else {
            if (!sp.getString("show_whatsnew_dialog_prefs", "").equals(About.getAppVersion(mContext))) { //first run after new version
                showDialog(4);
            }
        }

        // The listener is always built, but it is attached to the list only when the swipe-item
        // preference is on.
        mSwipeItemTouchListener = new SwipeListViewTouchListener(mList, new SwipeListViewTouchListener.OnSwipeCallback() {

            @Override
            public void onSwipeLeft(ListView listView, int[] reverseSortedPositions) {
                // Only Cursor rows react to a swipe, and only the first reported position is used.
                // The two swipe directions differ only in the first flag passed to
                // callOrSmsContact.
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

        // Swipe-to-call and swipe-to-SMS on list items are active only when this preference is
        // set.
        if (mPrefs.isSwipeItem()) {
            mList.setOnTouchListener(mSwipeItemTouchListener);
        }

        // When swipe is off these animations stay null.
        if (mPrefs.isSwipe()) { //init swipe animations
            swipe_right_to_left = AnimationUtils.loadAnimation(this, R.anim.swipe_right_to_left);
            swipe_left_to_right = AnimationUtils.loadAnimation(this, R.anim.swipe_left_to_right);
        }

        // The orientation is locked with NOSENSOR only when "nosensor_pref" is false. If it is
        // missing or true, the user's orientation setting applies.
        if (!sp.getBoolean("nosensor_pref", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        // Shared with onRestart, so everything that depends on preferences is re-applied there
        // too.
        runAfterRestart();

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
        telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Starts the service and then binds it, so it keeps running after the binding ends.
        if (mPrefs.isKeepAppInMemory()) {
            startService(new Intent(getApplicationContext(), DialerService.class));
            doBindService();
        }
        checkShortCutLaunching(getIntent());
        Debug.log("onCreate end");
    }

    private void initDialerUI() {
        mList = (FixedListView) findViewById(R.id.list);
        mList.setOnCreateContextMenuListener(this);
        mList.setOnKeyListener(this);
        mList.setOnItemClickListener(this);
        mList.setOnItemSelectedListener(onItemSelectedListener);
        mList.setSelector(mThemeConfig.currentTheme.listSelectorResID);

        keypadView = findViewById(R.id.keypad);
        // A transparent theme puts a blurred copy of the wallpaper behind the keypad instead of a
        // theme resource.
        if (!mThemeConfig.isTransparentTheme()) {
            keypadView.setBackgroundResource(mThemeConfig.currentTheme.keyboardResID);
        } else {

            WallpaperManager wallpaperManager
                    = WallpaperManager.getInstance(this);
            BitmapDrawable wallpaperDrawable
                    = (BitmapDrawable) wallpaperManager.getDrawable();
            Bitmap bmpOriginal = wallpaperDrawable.getBitmap();

            // measure(0, 0) uses UNSPECIFIED specs, so the blur size is the keypad's preferred
            // size, not its final laid-out size.
            keypadView.measure(0, 0);
            Bitmap bmpBlurry = ImageUtils.blurryBitmap(bmpOriginal, keypadView.getMeasuredWidth(), keypadView.getMeasuredHeight());
            // setBackground exists only from API 16. Older devices need the deprecated
            // setBackgroundDrawable.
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

        // A value of zero or less keeps the layout's own background.
        if (mThemeConfig.currentTheme.dialPanelResID > 0)
            v.setBackgroundResource(mThemeConfig.currentTheme.dialPanelResID);

        // The stored paddings are applied as raw margins, and only in portrait. Each one defaults
        // to 0.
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

        // A ViewStub can be inflated only once, so this method must run only once per activity
        // instance.
        layoutEmpty = (LinearLayout) ((ViewStub) findViewById(R.id.btnEmpty_stub)).inflate();

        layoutEmpty.findViewById(R.id.btnEmptyCreateAdd).setOnClickListener(this);
        layoutEmpty.findViewById(R.id.btnEmptySendSms).setOnClickListener(this);
        textEmpty = (TextView) findViewById(R.id.txtEmpty);

        btnYaSearch = (Button) findViewById(R.id.btnYaSearch);
        btnYaSearch.setOnClickListener(this);
        dialText = (AutoResizeEditText) findViewById(R.id.dialTxt);

        dialText.setKeyListener(DialerKeyListener.getInstance());
        dialText.setOnClickListener(this);
        dialText.setOnLongClickListener(this);
        // Input type 0 (TYPE_NULL) stops the soft keyboard from opening. Digits come from the
        // app's own keypad.
        dialText.setInputType(0);
        dialText.setBackgroundResource(mThemeConfig.currentTheme.dialbarResID);

        ImageButton b = (ImageButton) findViewById(R.id.T9Delete);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        b.setBackgroundResource(mThemeConfig.currentTheme.dialdelResID);

        mDoFormatter = getApp().getPhoneNumberFormatter();
        if (mPrefs.isFormatInputNumber()) {
            dialText.addTextChangedListener(mDoFormatter);
        }

        // If the stored language is not in mDisplayLangs, the position keeps its previous value,
        // which starts at 0.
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

        mContactsAdapter = new ContactItemListAdapter(this, 10);
        // The numbers are the adapters' type codes. mContactsAdapter's mode is switched between 10
        // and 40 in runAfterRestart.
        mPhonesAdapter = new ContactItemListAdapter(this, 41);
        mCallsAdapter = new ContactItemListAdapter(this, 50);
        mFavsAdapter = new ContactItemListAdapter(this, 35);
        mFreqAdapter = new ContactItemListAdapter(this, 30);
        mQueryAdapter = new ContactItemListAdapter(this, 60);
        mYandexAdapter = new ContactItemListAdapter(this, 80);

        mAdapter = new MergeAdapter();

        // The order of addAdapter calls sets the order of the list sections. Sorting by times
        // contacted puts contacts before calls.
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
        // The phonetic adapter exists only below API 11 with phonetic search enabled. Otherwise
        // mPhoneticAdapter stays null.
        if (mPrefs.isPhoneticSearch() && Constants.SDK_VERSION < 11) {
            mPhoneticAdapter = new ContactItemListAdapter(this, 100);
            mAdapter.addAdapter(mPhoneticAdapter);
        }
        mAdapter.addAdapter(mYandexAdapter);

        mList.setAdapter(mAdapter);

        mList.setOnScrollListener(onScrollListener);

        mList.setTextFilterEnabled(true);


        setBackgroundFromPrefs();
    }


    /**
     * Reassigns every drawer label from the current resources.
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
     * Every drawer item is dispatched through this activity's onClick.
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

    private void runAfterRestart() {
        if (mPrefs.isSwipe())
            actualizeSwipeList();
        setupKeypadColors();

        //show keypad initially hidden
        boolean hideKeypadOn = sp.getBoolean("start_app_with_hidden_keypad_pref", false);
        // The keypad starts hidden only when the preference is on and no number came with the dial
        // URI. Otherwise it is shown, unless a list item was clicked.
        if (hideKeypadOn && (mDialUri == null || TextUtils.isEmpty(mDialUri.getSchemeSpecificPart())))
            hideDialpad(false);
        else if (!mItemClicked)
            showDialpad();


        // Any non-numeric value, such as the default "all" string, throws below and leaves the
        // call log unfiltered.
        String callLogLimit = sp.getString("default_display_period_pref", getString(R.string.msg_all));
        try {
            Integer.parseInt(callLogLimit);
            Calendar cal3 = Calendar.getInstance();
            // Hour 24 rolls over to midnight at the start of tomorrow. With "7" on the 10th, the
            // cutoff is 00:00 on the 4th, which covers the 4th through the 10th: seven days. A
            // numeric value other than 3, 7, 15 or 30 keeps the cutoff at tomorrow's midnight.
            cal3.set(Calendar.HOUR_OF_DAY, 24); //end of the current day
            cal3.set(Calendar.MINUTE, 0);
            if ("3".equals(callLogLimit)) {
                cal3.add(Calendar.DAY_OF_YEAR, -3);
            } else if ("7".equals(callLogLimit)) {
                cal3.add(Calendar.DAY_OF_YEAR, -7);
            } else if ("15".equals(callLogLimit)) {
                cal3.add(Calendar.DAY_OF_YEAR, -15);
            } else if ("30".equals(callLogLimit)) {
                cal3.add(Calendar.DAY_OF_YEAR, -30);
            }
            // Used as a selection clause on the call log. null means no limit.
            mCallLogLimitWhere = CallLog.Calls.DATE + " >= " + cal3.getTimeInMillis();
        } catch (NumberFormatException nfe) {
            mCallLogLimitWhere = null; //show all call logs entries
        }


        if (mPrefs.isDisplayNameAndPhones())
            mContactsAdapter.mAdapterMode = 40;
        else
            mContactsAdapter.mAdapterMode = 10;

        mHandler.sendEmptyMessage(1);
    }


    private void closeDrawer() {
        // Uses LEFT, while the shadow is set for START, so the two match only in left-to-right
        // layouts.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    private void invalidateCache() {
        // The adapter cache is dropped at most once per refresh request. The flag is cleared until
        // something sets it again.
        if (mRefreshDataRequired) {
            mAdapter.invalidateCache();
            mRefreshDataRequired = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Debug.log("onRestart");
        if (DialerPreference.isRestartRequired) {
            // The static flag is reset before restart(), so a single preference change triggers
            // only one restart.
            DialerPreference.isRestartRequired = false;
            restart();
        }
        closeDrawer();
        hideSearchView();
        // Preferences are reloaded before runAfterRestart so that changes made in settings take
        // effect.
        mPrefs.init();
        runAfterRestart();

    }
}
