/*
 * Walks the dialer's Advanced settings with the Settings helpers, checks that each choice is
 * stored in the default preferences, and restarts the dialer to see its effect. restarted relies
 * on the dialer finishing when Back leaves settings; the fresh copy is built from the next intent
 * the application started. The first test checks that, without keep-in-memory, Back finishes the
 * dialer and stops DialerService. The second turns on debug mode and checks the mail that Send log
 * prepares.
 */
package me.dialer.DialerOne.prefs;

import static me.dialer.DialerOne.prefs.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.service.DialerService;
import me.dialer.DialerOne.utils.SendLogActivity;

/** Advanced settings (J67) and Send log (J68). */
@RunWith(RobolectricTestRunner.class)
public class AdvancedPreferenceTest {

	/** Returns to the dialer, which restarts for the change, and gives the restarted one. */
	private static ActivityController<DialerActivity> restarted(ActivityController<DialerActivity> dialer) throws Exception {
		back(dialer);
		assertTrue(dialer.get().isFinishing());
		// The restart intent is taken from the application's started activities, so any earlier
		// unconsumed intent would be picked up first.
		return startDialer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void notKeptInMemoryBackClosesTheDialerAndTextsAreStored() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final PreferenceActivity screen = (PreferenceActivity) open(dialer, "Advanced");
		// The tap flips the checkbox from its default true, which the false read below confirms.
		tap(screen, "keep_app_in_memory_pref");
		type(screen, "phone_prefix_str_pref", "8");
		type(screen, "web_search_number_pref", "https://search.example/?q=");
		type(screen, "dtmf_tone_prefix_pref", "123");
		tap(screen, "dtmf_tone_interval_pref");
		// pick chooses the "500" entry in the list dialog that the tap opened.
		pick("500");
		assertFalse(stored().getBoolean("keep_app_in_memory_pref", true));
		assertEquals("8", stored().getString("phone_prefix_str_pref", null));
		assertEquals("https://search.example/?q=", stored().getString("web_search_number_pref", null));
		assertEquals("123", stored().getString("dtmf_tone_prefix_pref", null));
		assertEquals("500", stored().getString("dtmf_tone_interval_pref", null));

		final DialerActivity shown = restarted(dialer).get();
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		shown.onBackPressed();
		assertTrue(shown.isFinishing());
		// Back must stop DialerService when the app is not kept in memory.
		assertEquals(DialerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void sendLogMailsTheAppsDebugLinesWithAppAndDeviceDetails() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		tap((PreferenceActivity) open(dialer, "Advanced"), "debug_mode_pref");
		assertTrue(stored().getBoolean("debug_mode_pref", false));

		// Debug mode is read at start, so the log is sent from the restarted dialer.
		final ActivityController<DialerActivity> debugging = restarted(dialer);
		final Activity advanced = open(debugging, "Advanced");
		tap((PreferenceActivity) advanced, "Send log");
		final Activity sendLog = next(advanced);
		assertTrue(sendLog instanceof SendLogActivity);
		// SendLogActivity finishes right after starting the mail intent.
		assertTrue(sendLog.isFinishing());
		final Intent mail = shadowOf(sendLog).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
		assertEquals("DialerOne log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		final String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("D/DialerOne: onCreate end\n"));
		final String[] lines = text.split("\n");
		// All lines except the last two must be DialerOne log lines with a level letter. The last
		// two are left out of this pattern check.
		for (int i = 0; i < lines.length - 2; i++) {
			assertTrue(lines[i], lines[i].matches("[VDIWEF]/DialerOne: .*"));
		}
		// The last line carries the app version and device details.
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].startsWith("Version=1.0; BOARD="));
	}

	/** Taps the text preference, types the text in its dialog and presses OK. */
	private static void type(PreferenceActivity screen, String key, String text) {
		// The tap opens the preference's edit dialog; the text goes into its android.R.id.edit
		// field, and OK stores it.
		tap(screen, key);
		((EditText) dialog().findViewById(android.R.id.edit)).setText(text);
		ok();
	}
}
