/*
 * Changes Appearance settings and the Colours screen through the Settings helpers, checks the
 * stored values, and restarts the dialer to see the window flags, row layout, keypad size and
 * background. Colour pickers are driven through ColorPickerDialog's view tree. touch dispatches a
 * down and an up on its colour square and then presses OK, while pickerOk presses OK alone. Both
 * run the looper afterwards, so the stored value can be read at once. restarted returns the
 * DialerActivity built from the intent the dialer starts when Back leaves settings.
 */
package me.dialer.DialerOne.prefs;

import static me.dialer.DialerOne.prefs.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.host.StartApp;
import me.dialer.DialerOne.host.WallpaperStandIn;
import me.dialer.DialerOne.vc.ColorPickerDialog;

/** Appearance settings (J62) and the colours and background screen they lead to (J63). */
@RunWith(RobolectricTestRunner.class)
public class AppearancePreferenceTest {

	/** Returns to the dialer, which restarts for the change, and gives the restarted one. */
	private static DialerActivity restarted(ActivityController<DialerActivity> dialer) throws Exception {
		back(dialer);
		assertTrue(dialer.get().isFinishing());
		return startDialer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
	}

	@Test
	public void appearanceSwitchesShowInTheRestartedDialer() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final PreferenceActivity screen = (PreferenceActivity) open(dialer, "Appearance");
		tap(screen, "full_screen_pref");
		tap(screen, "display_photo_pref");
		tap(screen, "actionbar_visible_pref");
		tap(screen, "show_company_and_job_pref");
		tap(screen, "font_size_pref");
		final EditText size = (EditText) dialog().findViewById(android.R.id.edit);
		// The size is typed as text, stored as the string "24", and applied as 24 sp to row names.
		size.setText("24");
		ok();
		tap(screen, "dialpad_size_pref");
		// The "Large" entry is stored as "65", which becomes a 65 sp keypad button height after
		// the restart.
		pick("Large");
		tap(screen, "hide_underline_view_in_dialpad_pref");
		assertTrue(stored().getBoolean("full_screen_pref", false));
		assertFalse(stored().getBoolean("display_photo_pref", true));
		assertFalse(stored().getBoolean("actionbar_visible_pref", true));
		assertFalse(stored().getBoolean("show_company_and_job_pref", true));
		assertEquals("24", stored().getString("font_size_pref", null));
		assertEquals("65", stored().getString("dialpad_size_pref", null));
		assertTrue(stored().getBoolean("hide_underline_view_in_dialpad_pref", false));

		final DialerActivity shown = restarted(dialer);
		assertTrue((shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(shown.getSupportActionBar().isShowing());
		final List<String> rows = StartApp.rows(shown);
		// With company and job turned off, the first row keeps its name but drops the employer
		// text.
		assertTrue(rows.get(0), rows.get(0).startsWith("(2) | Anna Bell | ") && !rows.get(0).contains("Acme"));
		final View row = ((ViewGroup) shown.findViewById(R.id.list)).getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.photo).getVisibility());
		// sp converts with the activity's display metrics, and the comparison allows a 0.01 px
		// tolerance.
		assertEquals(sp(shown, 24), ((TextView) row.findViewById(R.id.name)).getTextSize(), 0.01f);
		assertEquals((int) sp(shown, 65), shown.findViewById(R.id.btnTwo).getLayoutParams().height);
		// INVISIBLE rather than GONE, so the hidden underline keeps its place in the keypad
		// layout.
		assertEquals(View.INVISIBLE, shown.findViewById(R.id.twoUnder).getVisibility());
	}

	@Test
	public void statusBarChoiceIsBroadcastWithTheNewValue() throws Exception {
		final PreferenceActivity screen = (PreferenceActivity) open(launchDialer(), "Appearance");
		tap(screen, "status_bar_shortcut_integration_pref");
		pick("Add");
		assertEquals("Add", stored().getString("status_bar_shortcut_integration_pref", null));
		final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast is checked, so it must be the update sent for this pick.
		final Intent update = sent.get(sent.size() - 1);
		assertEquals("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR", update.getAction());
		assertEquals("Add", update.getStringExtra("EXTRA_UPDATE_STATUS_BAR"));
	}

	@Test
	public void pickedColoursAndBackgroundShowInTheRestartedDialer() throws Exception {
		ActivityController<DialerActivity> dialer = launchDialer();
		Activity appearance = open(dialer, "Appearance");
		tap((PreferenceActivity) appearance, "Colours");
		PreferenceActivity colours = next(appearance);
		// Closed as it opened, the picker gives back the colour it was seeded with.
		tap(colours, DialerFontPreference.KEY_FOREGROUND_COLOR2);
		// Pressing OK without a touch must store the picker's seed colour unchanged.
		pickerOk(picker());
		assertEquals(DialerFontPreference.defColor2, stored().getInt(DialerFontPreference.KEY_FOREGROUND_COLOR2, 0));
		tap(colours, DialerFontPreference.KEY_PREF_KEYPAD_FONTCOLOR_DIGITS);
		// The touch point only has to land on a colour that differs from the default. The stored
		// int is kept for the check after the restart.
		final int digits = touch(picker(), DialerFontPreference.KEY_PREF_KEYPAD_FONTCOLOR_DIGITS, 150, 20);
		assertNotEquals(DialerFontPreference.defKeypadDigitColor, digits);
		// Custom background is switched on before its colour is picked, so the picked colour is
		// what the root view shows.
		tap(colours, DialerFontPreference.KEY_PREF_CUSTOM_BACKGROUND);
		tap(colours, DialerFontPreference.KEY_PREF_BACKGROUND_COLOR);
		final int background = touch(picker(), DialerFontPreference.KEY_PREF_BACKGROUND_COLOR, 100, 120);
		assertNotEquals(DialerFontPreference.defBackgroundColor, background);

		DialerActivity shown = restarted(dialer);
		assertEquals(digits, ((TextView) shown.findViewById(R.id.two)).getCurrentTextColor());
		// The restarted dialer's root background must be a ColorDrawable of exactly the stored
		// colour.
		assertEquals(background, ((ColorDrawable) shown.getRootView().getBackground()).getColor());

		// The wallpaper excludes the custom background.
		dialer = startDialer(shown.getIntent());
		appearance = open(dialer, "Appearance");
		tap((PreferenceActivity) appearance, "Colours");
		colours = next(appearance);
		tap(colours, DialerFontPreference.KEY_PREF_WALLPAPER_AS_BACKGROUND);
		final CheckBoxPreference custom = (CheckBoxPreference) colours.findPreference(DialerFontPreference.KEY_PREF_CUSTOM_BACKGROUND);
		// Turning the wallpaper on both unchecks and disables the custom background, and stores it
		// as false.
		assertFalse(custom.isChecked() || custom.isEnabled());
		assertFalse(stored().getBoolean(DialerFontPreference.KEY_PREF_CUSTOM_BACKGROUND, true));
		shown = restarted(dialer);
		// The root background becomes a BitmapDrawable, whose first pixel must be
		// WallpaperStandIn.DEFAULT_COLOR.
		assertEquals(WallpaperStandIn.DEFAULT_COLOR,
				((BitmapDrawable) shown.getRootView().getBackground()).getBitmap().getPixel(0, 0));
	}

	private static float sp(Activity activity, int value) {
		// Scales by the scaled density; for example, at a scaled density of 1.5, 24 sp becomes 36
		// px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, activity.getResources().getDisplayMetrics());
	}

	private static ColorPickerDialog picker() {
		final Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof ColorPickerDialog);
		return (ColorPickerDialog) shown;
	}

	/** Touches the picker's colour square at x, y and presses OK; returns what is stored under key. */
	private static int touch(ColorPickerDialog picker, String key, float x, float y) {
		// The colour square is the first child of the content's first child layout; pickerOk takes
		// OK as the second child. A layout change breaks both lookups.
		final View square = ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		final long now = SystemClock.uptimeMillis();
		square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same time and point count as a tap on that spot of the square.
		square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		pickerOk(picker);
		return stored().getInt(key, 0);
	}

	private static void pickerOk(ColorPickerDialog picker) {
		final ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(1).performClick();
		// Runs pending main-looper work, so the preference write is visible before stored() is
		// read.
		idle();
	}
}
