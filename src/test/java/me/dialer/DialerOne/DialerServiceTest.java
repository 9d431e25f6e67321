/*
 * Checks how the dialer activity and DialerService follow keep_app_in_memory_pref, reading what
 * Robolectric's shadow application recorded about started, bound and stopped services. Each test
 * that opens the dialer goes through launch() and then back() for a complete Back press. The third
 * test runs DialerService alone through create and destroy, then sends a call state through the
 * shadow TelephonyManager.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import me.dialer.DialerOne.host.Host;
import me.dialer.DialerOne.host.StartApp;
import me.dialer.DialerOne.service.DialerService;

/**
 * J09/J75: with keep_app_in_memory_pref the dialer starts and binds DialerService and Back only
 * moves it to the background; with the pref off, Back stops the service and closes the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {

	/**
	 * Reset in setUp before every test; launch() and all the shadow queries read it.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Host.newProcess runs on the application first, then the dialer is launched with a null
	 * intent and the started activity is returned.
	 */
	private Activity launch() throws Exception {
		Host.newProcess(app);
		return StartApp.launch(null);
	}

	/**
	 * Sends both halves of the key press because an Activity tracks Back on the down event and
	 * acts on the up event, so the down event alone would do nothing.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void keptInMemoryDialerStartsAndBindsServiceAndBackMovesItToBackground() throws Exception {
		final Activity activity = launch();
		// getNextStartedService takes the entry off the shadow's queue; with the pref unset the
		// service is both started and bound once.
		assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		back(activity);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
		// Null means no stop was recorded, so Back left the service running.
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void withoutKeepInMemoryBackStopsServiceAndClosesDialer() throws Exception {
		// Written before launch because the first test shows that an unset pref behaves as on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keep_app_in_memory_pref", false).commit();
		final Activity activity = launch();
		// With the pref off nothing is started or bound at launch, yet Back still records a stop
		// of DialerService below.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		back(activity);
		assertEquals(DialerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertFalse(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void destroyedServiceNoLongerHearsCallStates() {
		final DialerService service = Robolectric.buildService(DialerService.class).create().destroy().get();
		// A one-element array serves as a counter the lambda can change, since lambdas capture
		// only effectively final locals.
		final int[] heard = {0};
		service.setListener((state, number) -> heard[0]++);
		// The shadow hands the ringing state to every call-state listener still registered, so a
		// count of zero shows that destroy unregistered the service.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+12025550199");
		assertEquals(0, heard[0]);
	}
}
