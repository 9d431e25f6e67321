/*
 * Application object that runs one-time setup when the process starts and hands out shared objects
 * that are created lazily. onCreate probes once whether SMS entries appear in the call log and
 * stores the result, plus a device workaround flag, in preferences so that later starts skip the
 * probe. It then sets up time settings and the debug flag, and creates the number formatter if
 * that option is on. The preferences, Prefs, the formatter and the "ThemeConfig" service are each
 * built on first use and then reused. restartApp relaunches the app's entry activity and reloads
 * the theme.
 */
package me.dialer.DialerOne;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Map;

import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.DoPhoneNumberFormattingTextWatcher;
import me.dialer.DialerOne.utils.WorkaroundHelper;

public class DialerApp extends Application {

	private DoPhoneNumberFormattingTextWatcher mDoFormatter;
	private ThemeConfig mThemeConfig;
	
	/**
	 * Cached preference file handle, filled by onCreate through getSharedPreferences().
	 */
	private SharedPreferences sp;
	
	private Prefs mPrefs;
	
	/**
	 * Name passed to getSystemService to get the app-wide ThemeConfig instead of a platform
	 * service.
	 */
	public static final String THEME_CONFIG_SERVICE = "ThemeConfig";
	
	
	public String UNKNOWN_NAME="Unknown";

	@Override
	public void onCreate() {
		super.onCreate();
		
		sp = getSharedPreferences();

		Map<String, ?> allPrefs = sp.getAll();
		// Whether the key is present, not its value, shows that the probe already ran, so a stored
		// false also counts and the content query runs only once.
		if (!allPrefs.containsKey("IS_SMS_IN_CALL_LOG")) {
			boolean isSmsInCallLog = ContactsUtils.isSmsInCallLog(getContentResolver());

			sp.edit().putBoolean("IS_SMS_IN_CALL_LOG", isSmsInCallLog).commit();
			Debug.warn("isSmsInCallLog=" + isSmsInCallLog);

			// The workaround flag is stored only when SMS entries show up in the call log, and is
			// absent otherwise.
			if (isSmsInCallLog) {
				boolean hasWorkaround = WorkaroundHelper.isCurrentDeviceHasWorkaroundForSMSinCalls();
				sp.edit().putBoolean("HAS_WORKAROUND_FOR_SMS_IN_CALL_LOG",hasWorkaround).commit();

				Debug.warn("hasWorkaround=" + hasWorkaround);
			}

		}
		
		ContactsUtils.initTimeSettings(this.getApplicationContext());
		
		// The debug flag is read from preferences again on every process start, defaulting to off.
		Debug.mIsDebugEnabled = sp.getBoolean("debug_mode_pref", false);
		
		mPrefs = Prefs.getInstance(getApplicationContext());
		// The formatter is built early only when formatting is enabled; otherwise
		// getPhoneNumberFormatter creates it on first call.
		if(mPrefs.isFormatInputNumber()) {
			mDoFormatter = new DoPhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry());
		}
	
	}
	

	@Override
	public void onTerminate() {
		Debug.log("onTerminate");
		super.onTerminate();
	}

	@Override
	public Object getSystemService(String name) {
		Object result;
		if (THEME_CONFIG_SERVICE.equals(name)) {
			if (mThemeConfig == null) {
				// Built from the stored preferences on the first request and returned as the same
				// instance afterwards.
				mThemeConfig = ThemeConfig.createThemeConfig(getSharedPreferences());
			}
			result = mThemeConfig;
		} else {
			result = super.getSystemService(name);
		}
		return result;
	}
	
	public void restartApp(Activity currentActivity) {

		// Launch intent for this app's own package; when the package manager returns none,
		// DialerActivity is used directly.
		Intent appIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

		if (appIntent == null) {
			appIntent = new Intent(getApplicationContext(), DialerActivity.class);
		}

		// These flags drop the task's existing activities and turn off the opening animation, so
		// the relaunch looks like an in-place refresh.
		appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);

		currentActivity.finish();
		
		// Passing zero for both animations turns off the closing transition of the finishing
		// activity.
		currentActivity.overridePendingTransition(0, 0);
		startActivity(appIntent);
		
		// Reloads the theme from current preferences so the restarted screens use any changed
		// theme settings.
		mThemeConfig.refresh(getSharedPreferences());
	}
	
	public SharedPreferences getSharedPreferences(){
		if(sp == null) {
			// Opened in private mode under a fixed file name and cached in sp for later calls.
			sp = getSharedPreferences("me.dialer.DialerOne_preferences", MODE_PRIVATE);
		}
		
		return sp;
	}

	public Prefs getAppPrefs(){
		if(mPrefs == null) {
			mPrefs = Prefs.getInstance(getApplicationContext());
		}
		
		return mPrefs;
	}
	
	public DoPhoneNumberFormattingTextWatcher getPhoneNumberFormatter(){
		if(mDoFormatter == null) {
			mDoFormatter = new DoPhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry());
		}
		
		return mDoFormatter;
	}
	
}
