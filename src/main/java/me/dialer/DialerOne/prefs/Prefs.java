/*
 * Caches the dialer's stored settings in one process-wide instance. getInstance(Context) creates
 * it on the first call, opening a private SharedPreferences file and running init(). init() copies
 * each setting it reads into a field, using a default when the key is absent, and the getters then
 * return those cached copies. A value changed in storage after that is seen only once init() runs
 * again, except through the four getters that query sp on every call. init() also sets the static
 * Debug.mIsDebugEnabled flag.
 */
package me.dialer.DialerOne.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.Debug;

public final class Prefs {
	/**
	 * Public key for a flag that init() never caches: hasWorkaroundForSmsInCallLog reads it from
	 * sp on each call and gives false when it is unset.
	 */
	public static final String PREF_HAS_WORKAROUND_FOR_SMS_IN_CALL_LOG = "HAS_WORKAROUND_FOR_SMS_IN_CALL_LOG";

	/**
	 * Read live by isSmsInCallLog with default false; init() does not copy it into a field.
	 */
	public static final String PREF_IS_SMS_IN_CALL_LOG = "IS_SMS_IN_CALL_LOG";

	/**
	 * Opened once in the constructor; init() and the four live getters all read from it, and
	 * nothing in this class writes to it.
	 */
	private SharedPreferences sp;

	/**
	 * The fields from here down are snapshots filled by init(). They stay unchanged between init()
	 * calls, except isYandexSearch, which setYandexSearch can overwrite.
	 */
	private int fontSize;
	private int fontShadowColorDigitsKeypad;
	private int dialpadSize;

	private long vibrateDuration;
	private long dtmfInterval;

	private String dtmfPrefix;
	private String actionOnNumberClick;
	private String prefix;

	private boolean isYandexSearch;
	private boolean isWallpaperAsBackground;
	private boolean isFullScreen;
	private boolean isActionbarVisible;

	private boolean isLeftHandLayout;
	private boolean isCloseAfterCall;
	private boolean isInternationalCalls;
	private boolean isSortByTimesContacted;
	private boolean isDelFrequentlyCalled;
	private boolean isDontClearMissedCallNotification;

	private boolean isExactCallLog;

	private boolean isGroupCallLog;
	private boolean isShowOnlyMissedCount;
	private boolean isHideCallBtns;
	private boolean isBackBtnHidesT9;
	private boolean isCallByClick;
	private boolean isShadowDigitsKeypad;
	private boolean isDtmfToneEnabled;
	private boolean isVibrateOnT9;
	private boolean isInclusiveSearch;
	private boolean isDisplayNameAndPhones;
	private boolean isContactsWithPhones;
	private boolean isSearchByNameOn;
	private boolean isFormatInputNumber;
	private boolean isSearchInCalls;
	private boolean isOpenContact;
	private boolean isSortOrderAlternative;
	private boolean isDisplayPhotos;
	private boolean isDisplayPhotosCallLog;

	private boolean showGTalkStatusInCallLog;
	private boolean showCompanyAndJob;
	private boolean isMultilineNames;
	private boolean isSwipeItem;
	private boolean showAccountIcon;
	private boolean isPhoneticSearch;
	private boolean isKeepAppInMemory;

	private boolean isHidePhoneNumber;
	private boolean isHideDuration;
	private boolean isSwipe;
	private boolean isSaveLastQuery;

	/**
	 * Private, so instances come only from getInstance(Context). sp must be assigned before init()
	 * runs, because init() reads every value from it.
	 */
	private Prefs(Context context) {
		sp = getSharedPreferences(context);
		init();
	}

	/**
	 * Set lazily by getInstance(Context) and never reset, so the same object serves the whole
	 * process.
	 */
	private static Prefs instance = null;

	/**
	 * Builds the instance only when none exists. Later calls ignore their Context and return the
	 * same object.
	 */
	static public Prefs getInstance(Context context) {
		if (instance == null) {
			instance = new Prefs(context);
		}
		return instance;
	}

	/**
	 * Always opens the fixed name me.dialer.DialerOne_preferences with MODE_PRIVATE, so the file
	 * read does not depend on which Context was passed.
	 */
	private SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("me.dialer.DialerOne_preferences",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns null until getInstance(Context) has run once, so callers without a Context depend on
	 * that earlier call.
	 */
	public static Prefs getInstance() {
		return instance;
	}

	/**
	 * Re-reads every cached setting from sp and overwrites the fields, including any value set
	 * through setYandexSearch. It must run again after settings change for the cached getters to
	 * reflect the change.
	 */
	public void init() {
		Debug.mIsDebugEnabled = sp.getBoolean("debug_mode_pref", false);

		isWallpaperAsBackground = sp.getBoolean(
				"wallpaper_as_background_pref", false);

		isFullScreen = sp.getBoolean("full_screen_pref", false);
		isActionbarVisible = sp.getBoolean("actionbar_visible_pref", true);

		isYandexSearch = sp.getBoolean("ya_search_enabled_pref", false);
		isLeftHandLayout = sp.getBoolean("left_hand_layout_pref", false);

		isCloseAfterCall = sp.getBoolean("close_app_after_call_pref", false);
		// The dialpad size is stored as a string and parsed here. The default comes from
		// AppearancePreference.DEFAULT_DIALPAD_SIZE and goes through the same parse.
		dialpadSize = Integer.parseInt(sp.getString("dialpad_size_pref",
				AppearancePreference.DEFAULT_DIALPAD_SIZE));
		isInternationalCalls = sp.getBoolean(
				"auto_add_plus_before_number_pref", false);

		isDisplayPhotos = sp.getBoolean("display_photo_pref", true);
		isDisplayPhotosCallLog = sp.getBoolean("display_photo_calllog_pref",
				true);
		isSortByTimesContacted = sp.getBoolean("sort_by_times_contacted_pref",
				false);
		isExactCallLog = sp.getBoolean("is_exact_call_log_pref", true);
		isGroupCallLog = sp.getBoolean(
				"group_calls_by_contact_in_calllog_pref", true);
		// The missed-count flag is backed by the key
		// group_calls_by_unknown_contact_in_calllog_pref, not by a key named after the field. Keep
		// that pairing when renaming either one.
		isShowOnlyMissedCount = sp
				.getBoolean("group_calls_by_unknown_contact_in_calllog_pref",
						false);
		isHideCallBtns = sp.getBoolean("hide_call_btn_pref", true);
		isBackBtnHidesT9 = sp.getBoolean("hide_dialpad_by_back_pref", false);
		isCallByClick = sp.getBoolean("call_by_click_contact_pref", false);
		isShadowDigitsKeypad = sp.getBoolean("keypad_shadow_font_digits_pref",
				false);
		isInclusiveSearch = sp.getBoolean("is_inclusive_search_pref", false);
		isDisplayNameAndPhones = sp
				.getBoolean("t9_names_and_phones_pref", false);
		isContactsWithPhones = sp.getBoolean("contacts_with_phones_pref", false);
		isSearchByNameOn = sp.getBoolean("t9_search_only_by_name_pref", false);

		isHidePhoneNumber = sp
				.getBoolean("hide_phone_number_in_call_log_pref", false);
		isSaveLastQuery = sp.getBoolean("save_and_show_last_query_pref", false);

		isHideDuration = sp.getBoolean("hide_call_duration_pref", true);
		isSwipe = sp.getBoolean("is_swipe_between_screens_enabled_pref", false);
		isSearchInCalls = sp.getBoolean("is_search_in_calls_pref", true);
		isOpenContact = sp.getBoolean("is_open_contact_info_in_calls_pref",
				true);
		// The stored choice counts only on SDK 8 or later. With the pref true and
		// Constants.SDK_VERSION equal to 7, the field is false, so callers of
		// isSortOrderAlternative need no version check of their own.
		isSortOrderAlternative = sp.getBoolean("sort_by_family_pref", false)
				&& Constants.SDK_VERSION >= 8;
		isDelFrequentlyCalled = sp.getBoolean("freq_called_remover_pref",
				false);
		isDontClearMissedCallNotification = sp.getBoolean(
				"dont_clear_missed_call_notif_pref", false);

		fontShadowColorDigitsKeypad = sp.getInt(
				"keypad_shadow_color_digits_pref",
				DialerFontPreference.defKeypadShadowColor);

		// Font size is stored as text. A non-numeric value such as "big" makes parseInt throw, and
		// the catch turns it into -1, so callers of getFontSize can receive -1.
		try {
			fontSize = Integer.parseInt(sp.getString("font_size_pref", "20"));
		} catch (NumberFormatException e) {
			fontSize = -1;
		}
		isDtmfToneEnabled = sp.getBoolean("t9_touch_tones_pref", false);
		isVibrateOnT9 = sp.getBoolean("t9_vibro_pref", true);
		// Both values are stored as strings and parsed to long. When the keys are absent, the
		// defaults "20" and "200" become 20 and 200.
		vibrateDuration = Long.parseLong(sp.getString("t9_vibro_dur_pref",
				"20"));
		dtmfInterval = Long.parseLong(sp.getString("dtmf_tone_interval_pref",
				"200"));
		// Both defaults are the empty string, so getDtmfPrefix and getPrefix return "" rather than
		// null when nothing is stored.
		dtmfPrefix = sp.getString("dtmf_tone_prefix_pref", "");
		prefix = sp.getString("phone_prefix_str_pref", "");

		isFormatInputNumber = sp.getBoolean("format_input_number_pref", true);
		showGTalkStatusInCallLog = sp.getBoolean(
				"show_im_status_in_calls_pref", true);
		showCompanyAndJob = sp.getBoolean("show_company_and_job_pref", true);

		isMultilineNames = sp.getBoolean("is_multiline_names_pref", false);
		isSwipeItem = sp.getBoolean("is_swipe_to_action_pref", true);
		showAccountIcon = sp.getBoolean("show_account_icon_pref", true);
		isPhoneticSearch = sp.getBoolean("search_in_phonetic_name_pref", false);
		isKeepAppInMemory = sp.getBoolean("keep_app_in_memory_pref", true);
		// Stored as a string token; "Clear_action" is returned when the key has never been
		// written.
		actionOnNumberClick = sp.getString("action_on_number_click_pref",
				"Clear_action");
	}

	/**
	 * Unlike the cached getters, this reads sp on each call, so a value written elsewhere is
	 * visible without calling init().
	 */
	public boolean isSmsInCallLog() {
		return sp.getBoolean(PREF_IS_SMS_IN_CALL_LOG, false);
	}

	public boolean hasWorkaroundForSmsInCallLog() {
		return sp.getBoolean(PREF_HAS_WORKAROUND_FOR_SMS_IN_CALL_LOG, false);
	}

	/**
	 * Also read live from sp on each call, with default true.
	 */
	public boolean isVibrateWhenCallEnd() {
		return sp.getBoolean("vibrate_when_call_end_pref", true);
	}

	public boolean isShowDialogNewContact() {
		return sp.getBoolean("show_dialog_add_new_contact_pref", true);
	}

	public boolean isShowGTalkStatusInCallLog() {
		return showGTalkStatusInCallLog;
	}

	public boolean isShowCompanyAndJob() {
		return showCompanyAndJob;
	}

	public boolean isMultilineNames() {
		return isMultilineNames;
	}

	public boolean isSwipeItem() {
		return isSwipeItem;
	}

	public boolean isShowAccountIcon() {
		return showAccountIcon;
	}

	public boolean isWallpaperAsBackground() {
		return isWallpaperAsBackground;
	}

	public boolean isCloseAfterCall() {
		return isCloseAfterCall;
	}

	public boolean isFullScreen() {
		return isFullScreen;
	}

	public boolean isActionbarVisible() {
		return isActionbarVisible;
	}

	public int getDialpadSize() {
		return dialpadSize;
	}

	public boolean isPhoneticSearch() {
		return isPhoneticSearch;
	}

	public boolean isFormatInputNumber() {
		return isFormatInputNumber;
	}

	public boolean isYandexSearch() {
		return isYandexSearch;
	}

	/**
	 * Changes only the cached field and writes nothing to sp, so the next init() restores the
	 * stored ya_search_enabled_pref value.
	 */
	public void setYandexSearch(boolean isYandexSearch) {
		this.isYandexSearch = isYandexSearch;
	}

	public boolean isLeftHandLayout() {
		return isLeftHandLayout;
	}

	public boolean isInternationalCalls() {
		return isInternationalCalls;
	}

	public boolean isDisplayPhotos() {
		return isDisplayPhotos;
	}

	public boolean isDisplayPhotosCallLog() {
		return isDisplayPhotosCallLog;
	}

	public boolean isSortByTimesContacted() {
		return isSortByTimesContacted;
	}

	public boolean isHideCallBtns() {
		return isHideCallBtns;
	}

	public boolean isBackBtnHidesT9() {
		return isBackBtnHidesT9;
	}

	public boolean isCallByClick() {
		return isCallByClick;
	}

	public boolean isExactCallLog() {
		return isExactCallLog;
	}

	public boolean isGroupCallLog() {
		return isGroupCallLog;
	}

	public boolean isShowOnlyMissedCount() {
		return isShowOnlyMissedCount;
	}

	public boolean isSearchInCalls() {
		return isSearchInCalls;
	}

	public boolean isDisplayNameAndPhones() {
		return isDisplayNameAndPhones;
	}

	public boolean isContactsWithPhones() {
		return isContactsWithPhones;
	}

	public boolean isInclusiveSearch() {
		return isInclusiveSearch;
	}

	public boolean isHidePhoneNumber() {
		return isHidePhoneNumber;
	}

	public boolean isHideDuration() {
		return isHideDuration;
	}

	public boolean isSwipe() {
		return isSwipe;
	}

	public boolean isSaveLastQuery() {
		return isSaveLastQuery;
	}

	public boolean isOpenContact() {
		return isOpenContact;
	}

	public boolean isSearchByNameOn() {
		return isSearchByNameOn;
	}

	public boolean isSortOrderAlternative() {
		return isSortOrderAlternative;
	}

	public boolean isDelFrequentlyCalled() {
		return isDelFrequentlyCalled;
	}

	public boolean isDontClearMissedCallNotification() {
		return isDontClearMissedCallNotification;
	}

	public boolean isShadowDigitsKeypad() {
		return isShadowDigitsKeypad;
	}

	public int getFontShadowColorDigitsKeypad() {
		return fontShadowColorDigitsKeypad;
	}

	public int getFontSize() {
		return fontSize;
	}

	public boolean isVibrateOnT9() {
		return isVibrateOnT9;
	}

	public long getVibrateDuration() {
		return vibrateDuration;
	}

	public long getDtmfInterval() {
		return dtmfInterval;
	}

	public String getDtmfPrefix() {
		return dtmfPrefix;
	}

	public boolean isDtmfToneEnabled() {
		return isDtmfToneEnabled;
	}

	public String getPrefix() {
		return prefix;
	}

	public boolean isKeepAppInMemory() {
		return isKeepAppInMemory;
	}

	public String getActionOnNumberClick() {
		return actionOnNumberClick;
	}

}
