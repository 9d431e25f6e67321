/*
 * Opens the main activity the ways Android would and checks the list, title and keypad that
 * result. These are the launcher, another app's dial or call-log intent, and shortcuts. It borrows
 * the application and its helpers from DialerListsTest through static imports, and runs startHost
 * before each test. handler asks the package manager which activity the manifest resolves an
 * intent to, so each outside intent is also shown to reach DialerActivity.
 */
package me.dialer.DialerOne;

import static me.dialer.DialerOne.DialerListsTest.app;
import static me.dialer.DialerOne.DialerListsTest.dial;
import static me.dialer.DialerOne.DialerListsTest.names;
import static me.dialer.DialerOne.DialerListsTest.open;
import static me.dialer.DialerOne.DialerListsTest.prefs;
import static me.dialer.DialerOne.DialerListsTest.seeAllCalls;
import static me.dialer.DialerOne.DialerListsTest.section;
import static me.dialer.DialerOne.DialerListsTest.title;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.telephony.TelephonyManager;
import android.view.View;

import me.dialer.DialerOne.host.StartApp;

/**
 * How the main screen opens: from the launcher with the preferences' view, theme and keypad (J02),
 * from another app's dial or call-log intent (J03) and from a launcher shortcut (J04).
 */
@RunWith(RobolectricTestRunner.class)
public class DialerIntentsTest {

	@Before
	public void setUp() {
		DialerListsTest.startHost();
	}

	/** The activity Android starts for the intent, from the manifest's filters. */
	private static String handler(Intent intent) {
		// resolveActivity returns the best match among the manifest's filters; activityInfo.name
		// is the class it would open.
		return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	@Test
	public void launcherOpensThePreferredViewWithItsThemeAndKeypad() throws Exception {
		// The preferences are committed before launch, so the first screen already reflects them.
		prefs().edit().putString("default_view_mode_pref", "Favorites").putString("app_theme_pref", "ICS")
				.putBoolean("start_app_with_hidden_keypad_pref", true).commit();
		seeAllCalls();
		final DialerActivity activity = DialerListsTest.launch();
		assertEquals(Arrays.asList("Anna Bell"), names(activity));
		assertEquals("Favourites", title(activity));
		final View keypad = activity.findViewById(R.id.keypad);
		assertEquals(View.GONE, keypad.getVisibility());
		// The ICS theme shows as the keypad's background, checked by the drawable resource it was
		// created from.
		assertEquals(R.drawable.ics_bg, shadowOf(keypad.getBackground()).getCreatedFromResId());
	}

	@Test
	public void dialIntentPutsTheNumberInAndSearchesIt() throws Exception {
		final Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2025550111"));
		assertEquals(DialerActivity.class.getName(), handler(dial));
		final DialerActivity activity = open(dial).get();
		// The number from the tel URI lands formatted in the dial field and is searched at once.
		// It matches one contact in both the call-log and phone-number sections.
		assertEquals("(202) 555-0111", dial(activity));
		assertEquals(Arrays.asList("Boris Chen"), section(activity, "Call log"));
		assertEquals(Arrays.asList("Boris Chen"), section(activity, "Phone numbers"));
	}

	@Test
	public void callLogIntentAfterACallShowsTheCallLogAndClearsFrequent() throws Exception {
		prefs().edit().putString("default_view_mode_pref", "Contacts").putBoolean("freq_called_remover_pref", true)
				.commit();
		final ActivityController<DialerActivity> controller = open(DialerListsTest.launcherIntent());
		// the user calls from another app, kept running in the background, then Android sends the
		// call log intent, which reaches the running activity
		controller.pause().stop();
		final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// Going off-hook and then idle stands for a call that has ended.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		final Intent afterCall = new Intent(Intent.ACTION_VIEW).setType(Calls.CONTENT_TYPE);
		assertEquals(DialerActivity.class.getName(), handler(afterCall));
		// The call-log intent reaches the existing activity through newIntent as it comes back to
		// the foreground.
		controller.restart().start().newIntent(afterCall).resume();
		StartApp.settle(controller.get());
		// The call log is shown, even though the default view preference is Contacts.
		assertEquals(Arrays.asList("Anna Bell", "Boris Chen", "+1 202-555-0199", "Carla Diaz"), names(controller.get()));
		// With the frequent remover on, no contact may still have TIMES_CONTACTED above zero.
		final Cursor frequent = app.getContentResolver().query(Contacts.CONTENT_URI, null,
				Contacts.TIMES_CONTACTED + ">0", null, null);
		assertEquals(0, frequent.getCount());
		frequent.close();
	}

	@Test
	public void launcherShortcutOpensItsMode() throws Exception {
		// ACTION_CREATE_SHORTCUT sent to the alias makes the activity return the shortcut intent
		// as its result, under EXTRA_SHORTCUT_INTENT.
		final Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(app, "alias.StarredShortcut");
		final CreateShortcutsActivity shortcuts = Robolectric.buildActivity(CreateShortcutsActivity.class, create)
				.create().get();
		final Intent shortcut = shadowOf(shortcuts).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		seeAllCalls();
		final DialerActivity activity = open(shortcut).get();
		assertEquals(Arrays.asList("Anna Bell"), names(activity));
		assertEquals("Favourites", title(activity));
	}

	@Test
	public void groupShortcutOpensItsMembers() throws Exception {
		// The group's id is looked up by its title, because the shortcut carries ORG_ID as a long
		// next to the name and MODE_NAME 20.
		final Cursor group = app.getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID },
				Groups.TITLE + "='Coworkers'", null, null);
		group.moveToFirst();
		final Intent shortcut = new Intent(app, DialerActivity.class).putExtra("ORG_NAME", "Coworkers")
				.putExtra("ORG_ID", group.getLong(0)).putExtra("MODE_NAME", 20);
		group.close();
		seeAllCalls();
		final DialerActivity activity = open(shortcut).get();
		assertEquals(Arrays.asList("Anna Bell"), names(activity));
		assertEquals("Coworkers", title(activity));
	}

	@Test
	public void companyShortcutOfACompanyNoLongerKnownShowsNoOne() throws Exception {
		final Intent shortcut = new Intent(app, DialerActivity.class).putExtra("ORG_NAME", "Gone Ltd")
				.putExtra("ORG_ID", 99L).putExtra("MODE_NAME", 10);
		seeAllCalls();
		final DialerActivity activity = open(shortcut).get();
		assertEquals(Collections.emptyList(), names(activity));
		assertEquals("Gone Ltd", title(activity));
	}
}
