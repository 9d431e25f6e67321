/*
 * Drives the call receiver by sending phone-state broadcasts through the Robolectric application,
 * then reads back from the shadows how long the vibrator ran and which number the add-caller
 * dialog was started with. setUp starts the host for a new process before each test. The states
 * helper sends one broadcast per state, in order. The vibrated and dialogNumber helpers then read
 * the results. A preference written with commit in a test stays set for the rest of that test.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import me.dialer.DialerOne.host.Host;

/**
 * J71: what DialerOneCallReceiver does when a call ends, driven by the PHONE_STATE broadcasts the
 * manifest registers it for.
 */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

	/** Anna Bell's number in the contacts stand-in, and one that no contact has. */
	private static final String KNOWN = "+12025550101";
	private static final String UNKNOWN = "+12025550199";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		Host.newProcess(app);
	}

	private void states(String number, String... states) {
		for (String state : states) {
			final Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, state);
			// Only the RINGING broadcast carries the caller's number. An outgoing call starts at
			// OFFHOOK with a null number, so it sends none.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
			}
			app.sendBroadcast(intent);
			// Idling after each broadcast lets the receiver handle one state before the next is
			// sent, so it sees the states in order.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A further simulated second passes after the last state, so work the receiver posts with
		// a delay still runs before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private long vibrated() {
		// The vibrator shadow reports the duration of the last vibration, and 0 when there has
		// been none since its reset.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** The number the "add unknown caller?" dialog was started for, or null when none was. */
	private String dialogNumber() {
		// Each call takes the next started activity off the shadow's queue. A second call with no
		// new start in between returns null.
		final Intent started = shadowOf(app).getNextStartedActivity();
		if (started == null) {
			return null;
		}
		assertEquals(DialerOneNewCallDialog.class.getName(), started.getComponent().getClassName());
		return started.getStringExtra(DialerOneNewCallDialog.PARAM_NEW_NUMBER);
	}

	@Test
	public void answeredCallFromUnknownNumberVibratesAndAsksToAddIt() {
		states(UNKNOWN, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
				TelephonyManager.EXTRA_STATE_IDLE);
		// Ringing, answered, then ended: a call from an unknown number gives a 200 ms vibration
		// and the dialog for that number.
		assertEquals(200L, vibrated());
		assertEquals(UNKNOWN, dialogNumber());
	}

	@Test
	public void outgoingCallEndVibratesOnlyWhenThePrefIsOn() {
		states(null, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(200L, vibrated());
		assertNull(dialogNumber());

		// With the end-of-call vibration preference off and the shadow reset, the next outgoing
		// call must leave the reading at 0.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibrate_when_call_end_pref", false).commit();
		ShadowVibrator.reset();
		states(null, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(0L, vibrated());
	}

	@Test
	public void missedCallAsksOnlyForAnUnknownNumberWhileThePrefIsOn() {
		// A missed call goes from RINGING straight to IDLE. From a contact's number, it starts no
		// dialog.
		states(KNOWN, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
		assertNull(dialogNumber());

		states(UNKNOWN, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(UNKNOWN, dialogNumber());
		// The missed call does not vibrate; only a call that went off-hook did so above.
		assertEquals(0L, vibrated());

		// With the add-contact dialog preference off, even an unknown caller's missed call starts
		// nothing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_dialog_add_new_contact_pref", false).commit();
		states(UNKNOWN, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
		assertNull(dialogNumber());
	}
}
