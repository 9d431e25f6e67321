/*
 * Robolectric tests that arrange preferences and settings, call Host.newProcess and check what the
 * start left behind. They check the stored call-log probe answer, the date format of
 * ContactsUtils.dtStr, the debug flag and the theme. setUp clears the default preferences so each
 * test starts with none stored.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import me.dialer.DialerOne.host.Host;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;

/**
 * J01: what DialerApp sets up when its process starts, over the call-log stand-in and a fresh
 * preferences file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private DialerApp app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (DialerApp) RuntimeEnvironment.getApplication();
		Host.start(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().clear().commit();
	}

	@Test
	public void firstStartProbesCallLogAndSetsDateFormatDebugFlagAndTheme() throws Exception {
		prefs.edit().putBoolean("debug_mode_pref", true).putString("app_theme_pref", "Light").commit();
		// The 24-hour system setting is what this test relies on for dtStr to print 22:56 rather
		// than a 12-hour time.
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		Host.newProcess(app);

		// the device's call log has no logtype column, so no SMS rows and no workaround flag
		assertTrue(prefs.contains("IS_SMS_IN_CALL_LOG"));
		assertFalse(prefs.getBoolean("IS_SMS_IN_CALL_LOG", true));
		assertFalse(prefs.contains("HAS_WORKAROUND_FOR_SMS_IN_CALL_LOG"));

		final Calendar date = Calendar.getInstance();
		date.set(2024, Calendar.DECEMBER, 14, 22, 56);
		// Under the default locale the month comes before the day.
		assertEquals("22:56 12/14", ContactsUtils.dtStr(date.getTimeInMillis()));
		assertTrue(Debug.mIsDebugEnabled);
		assertTrue(((ThemeConfig) app.getSystemService(DialerApp.THEME_CONFIG_SERVICE)).isLightTheme());
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void dayComesFirstWhereTheLocaleWritesItFirst() throws Exception {
		Host.newProcess(app);
		final Calendar date = Calendar.getInstance();
		date.set(2024, Calendar.DECEMBER, 14, 22, 56);
		// Only the end is checked, because under a British locale the day leads and the fixed date
		// ends in day and then month.
		assertTrue(ContactsUtils.dtStr(date.getTimeInMillis()).endsWith(" 14/12"));
	}

	@Test
	public void probeRunsOnlyWhileItsAnswerIsNotStored() throws Exception {
		prefs.edit().putBoolean("IS_SMS_IN_CALL_LOG", true).commit();
		Host.newProcess(app);
		// A stored answer of true survives the new start, so the probe, which finds false on this
		// call log, did not run again.
		assertTrue(prefs.getBoolean("IS_SMS_IN_CALL_LOG", false));
	}
}
