/*
 * Walks through the first start, the what's-new dialog that follows, and its later appearances.
 * Shared preferences record whether the app has run before and which version's notes were shown. A
 * first launch starts FirstRunActivity for a result; a touch finishes that screen, and passing its
 * result back to the dialer shows what's new. An older stored version shows a welcome-back dialog
 * once instead, and an equal version shows nothing until the drawer or About asks for it.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import me.dialer.DialerOne.host.Host;
import me.dialer.DialerOne.host.StartApp;

/** J05 the first start and J06 the what's-new dialogs. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private Application app;
	/**
	 * Default shared preferences, where the app keeps is_first_launch_pref and
	 * show_whatsnew_dialog_prefs.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void firstStartShowsTheFirstRunScreenUntilATouchThenWhatsNew() throws Exception {
		final Activity dialer = StartApp.launch(null);
		// The first-run screen is started for a result; the first-launch flag is already cleared,
		// and no dialog is shown while that screen waits.
		final ShadowActivity.IntentForResult firstRun = shadowOf(dialer).getNextStartedActivityForResult();
		assertEquals(FirstRunActivity.class.getName(), firstRun.intent.getComponent().getClassName());
		assertFalse(prefs.getBoolean("is_first_launch_pref", true));
		assertNull(ShadowDialog.getLatestDialog());

		// The recorded intent builds the first-run screen, and one touch down on its root finishes
		// it with RESULT_OK.
		final Activity screen = Robolectric.buildActivity(FirstRunActivity.class, firstRun.intent).setup().get();
		final long now = SystemClock.uptimeMillis();
		screen.findViewById(R.id.root_layout).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// Delivering that result to the dialer shows what's new and stores the current version, so
		// the dialog is not shown again. The last broadcast is a status-bar update carrying "Do
		// not add".
		shadowOf(dialer).receiveResult(firstRun.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("What's new in this version", shownWhatsNewTitle());
		assertEquals(About.getAppVersion(app), prefs.getString("show_whatsnew_dialog_prefs", null));
		final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		final Intent statusBar = broadcasts.get(broadcasts.size() - 1);
		assertEquals("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR", statusBar.getAction());
		assertEquals("Do not add", statusBar.getStringExtra("EXTRA_UPDATE_STATUS_BAR"));
	}

	@Test
	@Config(qualifiers = "ru")
	public void firstStartInRussianTurnsOnCompanySearchAndTheRussianKeypad() throws Exception {
		// The ru qualifier runs the first start in Russian, which also turns on company search and
		// the Russian keypad labels.
		final Activity dialer = StartApp.launch(null);
		assertTrue(prefs.getBoolean("ya_search_enabled_pref", false));
		assertEquals("Russian", prefs.getString("t9_search_def_lang_pref", null));
		assertEquals("АБВГ", ((TextView) dialer.findViewById(R.id.twoSecondary)).getText().toString());
	}

	@Test
	public void firstStartAfterAnUpdateShowsWelcomeBackOnce() throws Exception {
		// A stored older version with the first-launch flag off counts as an update.
		prefs.edit().putBoolean("is_first_launch_pref", false).putString("show_whatsnew_dialog_prefs", "0.9").commit();
		StartApp.launch(null);
		assertEquals("Welcome back", shownWhatsNewTitle());
		assertEquals(About.getAppVersion(app), prefs.getString("show_whatsnew_dialog_prefs", null));

		// The second launch finds the current version stored, so the count of shown dialogs stays
		// at one.
		StartApp.launch(null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void drawerAndAboutShowWhatsNewWhoseButtonOpensTheStorePage() throws Exception {
		// Storing the current version keeps the dialog from appearing on start.
		prefs.edit().putBoolean("is_first_launch_pref", false)
				.putString("show_whatsnew_dialog_prefs", About.getAppVersion(app)).commit();
		final Activity dialer = StartApp.launch(null);
		assertNull(ShadowDialog.getLatestDialog());
		dialer.findViewById(R.id.itemNewDialer).performClick();
		assertEquals("What's new in this version", shownWhatsNewTitle());
		assertStorePageOpened();

		// The host is started again before About is built on its own, as in the other tests that
		// build an activity directly.
		Host.start(app);
		final Activity about = Robolectric.buildActivity(About.class).setup().get();
		about.findViewById(R.id.btnWhatsNew).performClick();
		assertEquals("What's new in this version", shownWhatsNewTitle());
		assertStorePageOpened();
	}

	/** The title text of the what's-new dialog on screen. */
	private static String shownWhatsNewTitle() {
		// Fails unless the latest dialog is still on screen.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.whats_new_text_1)).getText().toString();
	}

	private void assertStorePageOpened() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button's click posted before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The data string is the failure message, so a wrong link is printed in full.
		assertTrue(store.getDataString(), store.getDataString().endsWith("utm_campaign%3Dsidebar-popup"));
	}
}
