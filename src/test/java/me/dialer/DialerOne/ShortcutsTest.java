/*
 * Drives each activity that answers ACTION_CREATE_SHORTCUT the way a launcher does, then checks
 * the shortcut intent it hands back and the screen that intent opens. setUp stores the preferences
 * that skip the first-start and what's-new screens, and puts the instrumentation in touch mode
 * before any activity is built. Each test gets the shortcut from createShortcut, starts it with
 * StartApp.launch and reads the visible rows through StartApp.rows. The first test inserts one
 * speed-dial slot first, so that the speed-dial shortcut has a row to show.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import me.dialer.DialerOne.host.StartApp;
import me.dialer.DialerOne.speeddial.SpeedDials.SpeedDial;

/** J74 the launcher shortcuts of the CREATE_SHORTCUT aliases, and J04 what they open. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the dialer built later in the test reads these values
		// when it is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_first_launch_pref", false)
				.putString("show_whatsnew_dialog_prefs", About.getAppVersion(app))
				// Clearing the missed call's "new" flag on start would re-query the call log into
				// the view.
				.putBoolean("dont_clear_missed_call_notif_pref", true).commit();
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void eachCreateShortcutAliasReturnsAShortcutThatOpensItsView() throws Exception {
		final ContentValues slot = new ContentValues();
		slot.put(SpeedDial.SPEED_DIAL_NUMBER, 1);
		slot.put(SpeedDial.CONTACT_NAME, "Anna Bell");
		slot.put(SpeedDial.PHONE_NUMBER, "+1 202-555-0101");
		// Only key 1 is stored, so the speed-dial shortcut must open a list of exactly one row,
		// asserted below as "1 rows".
		app.getContentResolver().insert(SpeedDial.CONTENT_URI, slot);

		final List<String> opened = new ArrayList<String>();
		// Every alias the package manager resolves for CREATE_SHORTCUT is exercised, so adding or
		// removing an alias changes the count of 4 asserted below.
		for (ResolveInfo alias : app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_CREATE_SHORTCUT), 0)) {
			final Intent shortcut = createShortcut(alias);
			final Activity view = StartApp.launch(shortcut);
			// DialerActivity is read through StartApp.rows(Activity); any other opened screen is
			// read through its speedDialList ListView.
			final List<String> rows = view instanceof DialerActivity ? StartApp.rows(view)
					: StartApp.rows((ListView) view.findViewById(R.id.speedDialList));
			// rows.get(0) needs at least one row, so every shortcut must open a screen that shows
			// something.
			opened.add(alias.activityInfo.name + ": " + shortcut.getStringExtra("label") + " > "
					+ view.getClass().getSimpleName() + " " + rows.size() + " rows, first " + rows.get(0));
		}
		// Sorting removes any dependence on the package manager's order, which gives fixed
		// positions: CallLog, Contacts, SpeedDial, Starred.
		Collections.sort(opened);
		assertEquals(4, opened.size());
		// The call-log line is compared only up to the contact's name through cut, so the rest of
		// that row is not pinned by this test.
		assertEquals("alias.CallLogShortcut: Call log > DialerActivity 4 rows, first (2) | Anna Bell", cut(opened.get(0)));
		assertEquals("alias.ContactsShortcut: All contacts > DialerActivity 4 rows, first Anna Bell | Engineer, Acme Corp",
				opened.get(1));
		assertEquals("alias.SpeedDialShortcut: Speed dial > SpeedDialListActivity 1 rows, first 1 | Anna Bell | +1 202-555-0101",
				opened.get(2));
		assertEquals("alias.StarredShortcut: Favourites > DialerActivity 1 rows, first Anna Bell | Engineer, Acme Corp",
				opened.get(3));
	}

	@Test
	public void contactsShortcutListsEveryNumberWhenNamesWithPhonesAreSearched() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("t9_names_and_phones_pref", true).commit();
		// The explicit component narrows the resolution to the contacts alias, so createShortcut
		// reads the same activityInfo fields as in the loop above.
		final ResolveInfo alias = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_CREATE_SHORTCUT)
				.setComponent(new ComponentName(app, "alias.ContactsShortcut")), 0);
		final List<String> rows = StartApp.rows(StartApp.launch(createShortcut(alias)));
		// With the names-and-phones option on, the list still has 4 rows, and row 1 pairs the
		// first contact with its work number rather than its main one.
		assertEquals(4, rows.size());
		assertEquals("Anna Bell | Engineer, Acme Corp | (202) 555-0102 | Work", rows.get(1));
	}

	/**
	 * Starts the shortcut screen through the alias, as the launcher does, and returns the shortcut
	 * intent it hands back, with its name in the extra "label".
	 */
	private static Intent createShortcut(ResolveInfo alias) throws Exception {
		// The request names the alias component, as a launcher would. Robolectric builds the
		// alias's targetActivity class, because an alias has no class of its own.
		final Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT)
				.setComponent(new ComponentName(alias.activityInfo.packageName, alias.activityInfo.name));
		final Activity activity = Robolectric.buildActivity(
				Class.forName(alias.activityInfo.targetActivity).asSubclass(Activity.class), request).setup().get();
		// setup() runs create, start and resume, so the shortcut screen must have finished and set
		// RESULT_OK during those steps without waiting for input.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		// Resource names have the form package:type/entry. Only the part after the colon is
		// compared, so the check does not depend on the package name.
		assertEquals("drawable/icon", ((Intent.ShortcutIconResource) result
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName.split(":")[1]);
		final Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The label is added to the shortcut intent itself, so callers can print it without
		// keeping the result intent.
		return shortcut.putExtra("label", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	/** The line up to the name of the first row. */
	private static String cut(String line) {
		// The input must contain the searched name. For "...first (2) | <name> | ..." the result
		// ends just after the name, and the row text that follows is dropped.
		return line.substring(0, line.indexOf("Anna Bell") + "Anna Bell".length());
	}
}
