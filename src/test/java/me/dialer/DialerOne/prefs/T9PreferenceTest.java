/*
 * Checks the T9 search settings. Choosing a search language and limiting contacts to those with
 * numbers sets the restart flag. The dialer started from the restart intent then shows the second
 * language's letters on the keys and leaves out contacts without a number.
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

import android.preference.PreferenceActivity;
import android.widget.TextView;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.host.StartApp;

/** T9 search settings (J66). */
@RunWith(RobolectricTestRunner.class)
public class T9PreferenceTest {

	@Test
	public void searchLanguageAndContactsWithNumbersShowInTheRestartedDialer() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final PreferenceActivity screen = (PreferenceActivity) open(dialer, "T9 search");
		tap(screen, "t9_search_def_lang_pref");
		pick("Russian");
		tap(screen, "contacts_with_phones_pref");
		assertEquals("Russian", stored().getString("t9_search_def_lang_pref", null));
		assertTrue(stored().getBoolean("contacts_with_phones_pref", false));
		// Both changes need a restart, so the dialer is started again from the intent the
		// application last started.
		assertTrue(DialerPreference.isRestartRequired);

		back(dialer);
		final DialerActivity shown = startDialer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
		// Key 2 keeps its Latin letters on the primary label and shows the Cyrillic ones on the
		// secondary label.
		assertEquals("ABC", ((TextView) shown.findViewById(R.id.twoPrimary)).getText().toString());
		assertEquals("АБВГ", ((TextView) shown.findViewById(R.id.twoSecondary)).getText().toString());
		// Eve Fox has no number.
		shown.findViewById(R.id.itemContacts).performClick();
		StartApp.settle(shown);
		assertEquals(Arrays.asList("Anna Bell | Engineer, Acme Corp", "Boris Chen", "Carla Diaz"), StartApp.rows(shown));
	}
}
