/*
 * Checks the General settings: the theme, the left-hand layout and the keypad margin sliders on a
 * screen reached from General. Each test changes a preference through the Settings helpers and
 * checks the stored value. It then uses restarted to come back to the dialer, which finishes
 * itself, and starts a fresh dialer from the intent the application last started. The assertions
 * read the new dialer's theme, layout or keypad margins.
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
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.R;

/** General settings (J60) and the dial-pad padding screen they lead to (J61). */
@RunWith(RobolectricTestRunner.class)
public class GeneralPreferenceTest {

	/** Returns to the dialer, which restarts for the change, and gives the restarted one. */
	private static ActivityController<DialerActivity> restarted(ActivityController<DialerActivity> dialer) throws Exception {
		// Fails at the isFinishing check if the change did not make the dialer finish on back.
		back(dialer);
		assertTrue(dialer.get().isFinishing());
		return startDialer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void eachThemeOpensTheDialerInItsStyleWithoutTheCustomColours() throws Exception {
		// A custom digit colour is stored before launch to show that it applies, and later that
		// picking a theme removes it.
		stored().edit().putInt(DialerFontPreference.KEY_PREF_KEYPAD_FONTCOLOR_DIGITS, Color.RED).commit();
		ActivityController<DialerActivity> dialer = launchDialer();
		assertEquals(Color.RED, ((TextView) dialer.get().findViewById(R.id.two)).getCurrentTextColor());
		// Themes are applied in this order, each pick starting from the dialer that the previous
		// pick restarted.
		final String[] themes = { "Classic", "Froyo", "Light", "Transparent", "ICS" };
		// Each theme's style, dial-key drawable and keypad digit colour
		final int[][] styles = { { R.style.Theme_Classic, R.drawable.btn_dial_gr, Color.WHITE },
				{ R.style.Theme_Sherlock, R.drawable.btn_dial, Color.WHITE },
				{ R.style.Theme_Sherlock_Light_DarkActionBar, R.drawable.btn_dial_light, Color.WHITE },
				{ R.style.Theme_TransparentSherlock, R.drawable.btn_dial_trans, Color.WHITE },
				{ R.style.Theme_Classic, R.drawable.btn_dial_gr, Color.parseColor("#33B5E5") } };
		// Settings are reopened from the current dialer on each pass, because restarted replaced
		// the previous one.
		for (int i = 0; i < themes.length; i++) {
			tap((PreferenceActivity) open(dialer, "General"), "app_theme_pref");
			pick(themes[i]);
			assertEquals(themes[i], stored().getString("app_theme_pref", null));
			// Picking a theme drops the custom digit colour from the stored preferences.
			assertFalse(stored().contains(DialerFontPreference.KEY_PREF_KEYPAD_FONTCOLOR_DIGITS));

			dialer = restarted(dialer);
			final Activity shown = dialer.get();
			// The theme resource id is the one the activity passed to setTheme, read through the
			// shadow.
			assertEquals(themes[i], styles[i][0], (int) shadowOf(shown).callGetThemeResId());
			// The key background is compared by the drawable resource it was created from.
			assertEquals(themes[i], styles[i][1], shadowOf(shown.findViewById(R.id.btnOne).getBackground()).getCreatedFromResId());
			assertEquals(themes[i], styles[i][2], ((TextView) shown.findViewById(R.id.two)).getCurrentTextColor());
			// The colour is stored again so the next pass can check once more that a theme pick
			// removes it.
			stored().edit().putInt(DialerFontPreference.KEY_PREF_KEYPAD_FONTCOLOR_DIGITS, Color.RED).commit();
		}
	}

	@Test
	public void leftHandLayoutPutsTheCallButtonLeftOfThePhoto() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		tap((PreferenceActivity) open(dialer, "General"), "left_hand_layout_pref");
		assertTrue(stored().getBoolean("left_hand_layout_pref", false));

		final View row = ((ViewGroup) restarted(dialer).get().findViewById(R.id.list)).getChildAt(0);
		// Left of means the call view's right edge is at or before the photo's left edge in the
		// first list row.
		assertTrue(row.findViewById(R.id.call_view).getRight() <= row.findViewById(R.id.photo).getLeft());
	}

	@Test
	public void paddingSlidersStoreIntsThatBecomeKeypadMargins() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final Activity general = open(dialer, "General");
		tap((PreferenceActivity) general, "Keypad margins");
		// Keypad margins opens a further screen, and General is the activity that started it.
		final PreferenceActivity padding = next(general);
		// The three rows get 3, 1 and 2 presses. The stored values below are the results for the
		// left, right and bottom keys.
		slide(padding, 0, KeyEvent.KEYCODE_DPAD_RIGHT, 3);
		slide(padding, 1, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
		slide(padding, 2, KeyEvent.KEYCODE_DPAD_RIGHT, 2);
		assertEquals(30, stored().getInt(PaddingPreference.PREF_DIALPAD_PADDING_LEFT_KEY, -1));
		assertEquals(10, stored().getInt(PaddingPreference.PREF_DIALPAD_PADDING_RIGHT_KEY, -1));
		assertEquals(40, stored().getInt(PaddingPreference.PREF_DIALPAD_PADDING_BOTTOM_KEY, -1));

		// The restarted dialer applies the stored values unchanged as the keypad's FrameLayout
		// margins.
		final FrameLayout.LayoutParams keypad = (FrameLayout.LayoutParams) restarted(dialer).get()
				.findViewById(R.id.keypad).getLayoutParams();
		assertEquals(30, keypad.leftMargin);
		assertEquals(10, keypad.rightMargin);
		assertEquals(40, keypad.bottomMargin);
	}

	/** Moves the slider in the screen's row with the d-pad. */
	private static void slide(PreferenceActivity screen, int row, int key, int presses) {
		final ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		// getView builds the row's view from the root adapter, and the slider is looked up inside
		// it by x_vc_seek_bar.
		final SeekBar bar = (SeekBar) rows.getView(row, null, screen.getListView()).findViewById(R.id.x_vc_seek_bar);
		for (int i = 0; i < presses; i++) {
			// SeekBar treats d-pad left and right key-downs as steps of its key increment, so each
			// loop pass moves the bar once.
			bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
	}
}
