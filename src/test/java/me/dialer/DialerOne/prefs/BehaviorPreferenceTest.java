/*
 * Checks the Behaviour settings screen end to end. Each test launches the dialer through the
 * Settings helpers, opens the screen, taps preferences and checks what was stored. It then brings
 * the dialer back and checks its keypad, its dial field or its swipe gestures. The first test
 * expects no restart and goes on with the same dialer. The second follows the intent the
 * application started after the changes and drives the new dialer. The dial and fling helpers
 * simulate key presses and a quick horizontal finger drag.
 */
package me.dialer.DialerOne.prefs;

import static me.dialer.DialerOne.prefs.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.host.StartApp;

/** Behaviour settings (J64). */
@RunWith(RobolectricTestRunner.class)
public class BehaviorPreferenceTest {

	@Test
	public void keypadHiddenAtStartFormatsNumbersAndBackHidesIt() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final PreferenceActivity screen = (PreferenceActivity) open(dialer, "Behaviour");
		tap(screen, "start_app_with_hidden_keypad_pref");
		tap(screen, "hide_dialpad_by_back_pref");
		assertTrue(stored().getBoolean("start_app_with_hidden_keypad_pref", false));
		assertTrue(stored().getBoolean("hide_dialpad_by_back_pref", false));
		// These two options need no restart: isRestartRequired, a static flag of DialerPreference,
		// stays false, and the same dialer instance is checked after back.
		assertFalse(DialerPreference.isRestartRequired);

		back(dialer);
		final DialerActivity shown = dialer.get();
		assertEquals(View.GONE, shown.findViewById(R.id.keypad).getVisibility());
		shown.findViewById(R.id.btnToggleKeypad).performClick();
		StartApp.settle(shown);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.keypad).getVisibility());
		// Formatting is on here, so ten typed digits come back grouped in the US style.
		assertEquals("(202) 555-0111", dial(shown, "2025550111"));
		// With hide-by-back on, back hides the visible keypad instead of leaving the activity, as
		// the GONE and not-finishing checks show.
		shown.onBackPressed();
		StartApp.settle(shown);
		assertEquals(View.GONE, shown.findViewById(R.id.keypad).getVisibility());
		assertFalse(shown.isFinishing());
	}

	@Test
	public void swipeBetweenTheChosenScreensReplacesSwipeToActionAndFormattingGoesOff() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final PreferenceActivity screen = (PreferenceActivity) open(dialer, "Behaviour");
		final CheckBoxPreference toAction = (CheckBoxPreference) screen.findPreference("is_swipe_to_action_pref");
		assertTrue(toAction.isChecked() && toAction.isEnabled());
		tap(screen, "is_swipe_between_screens_enabled_pref");
		// Turning on swipe between screens both unchecks and disables swipe-to-action, and the
		// stored swipe-to-action value becomes false.
		assertFalse(toAction.isChecked() || toAction.isEnabled());
		assertTrue(stored().getBoolean("is_swipe_between_screens_enabled_pref", false));
		assertFalse(stored().getBoolean("is_swipe_to_action_pref", true));
		tap(screen, "format_input_number_pref");
		assertFalse(stored().getBoolean("format_input_number_pref", true));
		tap(screen, "swipe_list_screens_pref");
		pick("All contacts");
		ok();
		// After the pick and OK, the stored value is the two screen names Call Log and Favorites
		// joined by the literal XseparatorX, and All contacts is not among them.
		assertEquals("Call LogXseparatorXFavorites", stored().getString("swipe_list_screens_pref", null));

		back(dialer);
		// The dialer is started again from the intent the application last started after these
		// changes.
		final DialerActivity shown = startDialer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
		// A fling from x 400 to x 100 moves to another of the chosen screens, and the rows checked
		// next are that screen's.
		fling(shown, 400, 100);
		StartApp.settle(shown);
		assertEquals(Arrays.asList("Anna Bell | Engineer, Acme Corp"), StartApp.rows(shown));
		// With formatting turned off, the same ten digits stay unformatted in the dial field.
		assertEquals("2025550111", dial(shown, "2025550111"));
	}

	/**
	 * Keypad button ids indexed by digit value, so KEYS[digit - '0'] maps '0' to btnZero and '9'
	 * to btnNine.
	 */
	private static final int[] KEYS = { R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
			R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine };

	/** Presses the digits on the keypad; returns what the dial field shows. */
	private static String dial(DialerActivity activity, String digits) throws Exception {
		for (char digit : digits.toCharArray()) {
			// Only the characters 0 to 9 are valid here; any other character gives an index
			// outside 0..9 and throws ArrayIndexOutOfBoundsException.
			activity.findViewById(KEYS[digit - '0']).performClick();
		}
		// Settling runs the activity's pending work before the field is read.
		StartApp.settle(activity);
		return ((TextView) activity.findViewById(R.id.dialTxt)).getText().toString();
	}

	/** Drags a finger quickly across the screen from x1 to x2, halfway down. */
	private static void fling(DialerActivity activity, float x1, float x2) {
		// All three events share one down time. Event times 10 and 20 ms later keep the drag
		// short, so it reads as a fast horizontal move at y 400.
		final long start = SystemClock.uptimeMillis();
		final float y = 400;
		activity.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x1, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, x2, y, 0));
	}
}
