/*
 * Robolectric tests that put contacts, calls and preferences in place, open DialerActivity from
 * its launcher intent and read back the main list's rows, its title and the provider rows the
 * screen changes. The static helpers form a small driver. startHost must set the shared
 * Application before any other helper runs. open and press act on the screen and then settle it.
 * rows, names and section turn the list adapter into plain strings for the assertions. Data
 * helpers write to the contacts and call-log providers before launch, because the screen reads
 * them as it starts. pickInOrgActivity plays the round trip through OrgActivity by hand: it stops
 * the dialer, hands back the picked result and resumes the dialer.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import me.dialer.DialerOne.host.Host;
import me.dialer.DialerOne.host.StartApp;

/**
 * The main list's modes (J14-J23, J25), its empty state (J26) and the call-log jobs that run with
 * it (J10, J11), from the drawer, the keypad and OrgActivity as a user reaches them. The static
 * helpers are shared with DialerTypingTest and DialerIntentsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerListsTest {

	/**
	 * Set by startHost before each test and read by every static helper, so callers in other
	 * classes must run startHost before using any of them.
	 */
	static Application app;

	@Before
	public void setUp() {
		startHost();
	}

	static void startHost() {
		// Robolectric builds a fresh Application for every test, so the field is read again each
		// time rather than kept from an earlier test.
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	static Intent launcherIntent() {
		// The intent the home screen sends for the app's icon, so the dialer starts as a user
		// would start it.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * Starts DialerActivity with the intent as a touch-screen device does: the screen in touch mode
	 * (so the list keeps no selection) and the window focused once shown.
	 */
	static ActivityController<DialerActivity> open(Intent intent) throws Exception {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		// Touch mode is set before the activity is built so its window starts in that mode;
		// setup() runs create, start and resume, and the focus change follows as it would once the
		// window is shown.
		final ActivityController<DialerActivity> controller = Robolectric.buildActivity(DialerActivity.class, intent)
				.setup().windowFocusChanged(true);
		// Results of the screen's first queries only reach the list after this, so the callers'
		// assertions come after it.
		StartApp.settle(controller.get());
		return controller;
	}

	static DialerActivity launch() throws Exception {
		return open(launcherIntent()).get();
	}

	/** Taps the views in turn, then lets the queries answer. */
	static void press(Activity activity, int... ids) throws Exception {
		// Every tap lands before a single settle, so intermediate results between keys are never
		// checked, only the state after the last id.
		for (int id : ids) {
			activity.findViewById(id).performClick();
		}
		StartApp.settle(activity);
	}

	static String dial(Activity activity) {
		return ((TextView) activity.findViewById(R.id.dialTxt)).getText().toString();
	}

	static CharSequence title(DialerActivity activity) {
		return activity.getSupportActionBar().getTitle();
	}

	/** The visible texts of every row of the main list (not only those on screen), joined by " | ". */
	static List<String> rows(Activity activity) {
		final ListView list = (ListView) activity.findViewById(R.id.list);
		final ListAdapter adapter = list.getAdapter();
		final List<String> rows = new ArrayList<String>();
		// getView with a null convertView inflates a fresh row for every adapter position, which
		// is why rows lower down are read even though they are not children of the list.
		for (int i = 0; i < adapter.getCount(); i++) {
			final StringBuilder texts = new StringBuilder();
			// The row's texts are appended in view order and joined by " | ", e.g. a grouped call
			// gives "(2) | name | ...".
			StartApp.visibleTexts(adapter.getView(i, null, list), texts);
			rows.add(texts.toString());
		}
		return rows;
	}

	/** The first text of each row, e.g. the name, or "(2)" for a grouped call. */
	static List<String> names(Activity activity) {
		final List<String> names = new ArrayList<String>();
		for (String row : rows(activity)) {
			// The separator is a regex, so the pipe is escaped; "(2) | X | Y" splits into ["(2)",
			// "X", "Y"].
			final String[] texts = row.split(" \\| ");
			// A leading count such as "(2)" is skipped in favour of the next text, while
			// single-text header rows such as "Call log" stay whole, which section relies on when
			// it looks one up.
			names.add(texts[0].matches("\\(\\d+\\)") ? texts[1] : texts[0]);
		}
		return names;
	}

	/** The first texts of the rows under the separator, up to the next separator. */
	static List<String> section(Activity activity, String separator) {
		final ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
		final List<String> names = names(activity);
		final List<String> section = new ArrayList<String>();
		// indexOf gives -1 when the header is absent, so i starts at 0, the i > 0 test fails and
		// the list comes back empty. Collection stops at the first disabled position, which is how
		// the next header ends the section. Example: names [hdr A, x, "Call log", y] with "Call
		// log" start at 3 and take y.
		for (int i = names.indexOf(separator) + 1; i > 0 && i < names.size() && adapter.isEnabled(i); i++) {
			section.add(names.get(i));
		}
		return section;
	}

	/** The user has seen every missed call, so opening the app changes nothing in the call log. */
	static void seeAllCalls() {
		final ContentValues values = new ContentValues();
		values.put(Calls.NEW, 0);
		// A null selection updates every call, not only missed ones.
		app.getContentResolver().update(Calls.CONTENT_URI, values, null, null);
	}

	/**
	 * Adds a contact with one phone number of the given type and, if not null, custom label; returns
	 * its raw contact's id.
	 */
	static long addContact(String given, String family, String number, int type, String label) {
		final ContentResolver resolver = app.getContentResolver();
		// An empty raw contact is inserted first; its id links the name row and the phone row, and
		// it is the raw id, not the aggregated contact's id, that is returned.
		final long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, given);
		values.put(StructuredName.FAMILY_NAME, family);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, type);
		// A null label is stored as null, which is what the non-custom phone types are given here.
		values.put(Phone.LABEL, label);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		return rawId;
	}

	/** Adds a seen incoming call of a minute, the newest, with what the call log cached for it. */
	static void addCall(String number, String name, Integer numberType, String numberLabel) {
		final ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.TYPE, Calls.INCOMING_TYPE);
		// Dated one minute ago with a 60-second duration; NEW is 0 so it is not counted as an
		// unseen missed call.
		values.put(Calls.DATE, System.currentTimeMillis() - 60000L);
		values.put(Calls.DURATION, 60);
		values.put(Calls.NEW, 0);
		// The cached name, type and label may be null, leaving them for the screen to fill from
		// the contacts, as callLogRowShowsTheContactOfItsNumberAndWritesItBack checks.
		values.put(Calls.CACHED_NAME, name);
		values.put(Calls.CACHED_NUMBER_TYPE, numberType);
		values.put(Calls.CACHED_NUMBER_LABEL, numberLabel);
		app.getContentResolver().insert(Calls.CONTENT_URI, values);
	}

	/** Starts OrgActivity as the drawer item did, picks its first row and returns the result. */
	static void pickInOrgActivity(ActivityController<DialerActivity> controller, int drawerItem) throws Exception {
		final DialerActivity activity = controller.get();
		activity.findViewById(drawerItem).performClick();
		// The drawer item is expected to start OrgActivity for a result; the captured intent is
		// used both to build OrgActivity and to address the reply.
		final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The dialer is paused and stopped as it would be while OrgActivity covers it.
		controller.pause().stop();
		final OrgActivity org = Robolectric.buildActivity(OrgActivity.class, started.intent).setup().get();
		StartApp.settle(org);
		final ListView orgList = (ListView) org.findViewById(R.id.orgList);
		// The row view comes from the adapter, so the pick works whether or not row 0 has been
		// laid out as a child.
		orgList.performItemClick(orgList.getAdapter().getView(0, null, orgList), 0, orgList.getAdapter().getItemId(0));
		// The result is delivered while the dialer is stopped and before it resumes, as Android
		// calls onActivityResult before onResume; the list then shows the pick once resumed.
		shadowOf(activity).receiveResult(started.intent, shadowOf(org).getResultCode(), shadowOf(org).getResultIntent());
		controller.restart().start().resume();
		StartApp.settle(activity);
	}

	@Test
	public void onResumeMarksMissedCallsSeen() throws Exception {
		// No call is added here, so the missed call this asserts on must already be in the call
		// log when the test starts.
		launch();
		final Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, new String[] { Calls.NEW },
				Calls.TYPE + "=" + Calls.MISSED_TYPE, null, null);
		// Only the first missed call is checked: it must exist and its NEW flag must now be 0.
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void callLogRowShowsTheContactOfItsNumberAndWritesItBack() throws Exception {
		addContact("Dora", "Eng", "202-555-0131", Phone.TYPE_WORK, null);
		// The call stores bare digits while the contact has the dashed form, so the row only shows
		// the name if the lookup matches numbers regardless of formatting.
		addCall("2025550131", null, null, null);
		final DialerActivity activity = launch();
		assertTrue(rows(activity).get(0), rows(activity).get(0).startsWith("Dora Eng"));
		// After launch the call's cached name and number type must hold the contact's values,
		// written back by the screen.
		final Cursor c = app.getContentResolver().query(Calls.CONTENT_URI,
				new String[] { Calls.CACHED_NAME, Calls.CACHED_NUMBER_TYPE }, Calls.NUMBER + "='2025550131'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Dora Eng", c.getString(0));
		assertEquals(Phone.TYPE_WORK, c.getInt(1));
		c.close();
	}

	@Test
	public void callLogRowLabelIsTheCustomLabelOfTheNumber() throws Exception {
		addContact("Gus", "Hale", "202-555-0141", Phone.TYPE_CUSTOM, "Boat");
		addCall("2025550141", "Gus Hale", Phone.TYPE_CUSTOM, "Boat");
		final DialerActivity activity = launch();
		// The row starts with the cached name and its last text is the one-letter "B", for the
		// custom label "Boat".
		assertTrue(rows(activity).get(0), rows(activity).get(0).startsWith("Gus Hale |") && rows(activity).get(0).endsWith("| B"));
	}

	@Test
	public void callLogShowsThePeriodNewestFirstGroupedWithCounts() throws Exception {
		// The period preference is written before launch, since the screen reads it as it starts;
		// with it the list holds exactly two rows, a grouped one with count 2 first.
		prefs().edit().putString("default_display_period_pref", "3").commit();
		final DialerActivity activity = launch();
		final List<String> rows = rows(activity);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("(2) | Anna Bell"));
		assertTrue(rows.get(1), rows.get(1).startsWith("Boris Chen"));
		assertEquals("Call log", title(activity));
	}

	@Test
	public void closedDialerNoLongerListensToTheCallState() throws Exception {
		// The whole lifecycle down to destroy runs; afterwards the telephony shadow must hold no
		// listened events.
		open(launcherIntent()).pause().stop().destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE,
				shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
	}

	@Test
	public void rowsShownAfterComingBackFromATappedRowLoadTheirCompany() throws Exception {
		final ContentValues org = new ContentValues();
		// The raw id returned by addContact lets the company row be added to the same contact.
		org.put(ContactsContract.Data.RAW_CONTACT_ID, addContact("Gail", "Hunt", "202-555-0161", Phone.TYPE_MOBILE, null));
		org.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		org.put(Organization.COMPANY, "Zeta Ltd");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, org);
		final ActivityController<DialerActivity> controller = open(launcherIntent());
		final ListView list = (ListView) controller.get().findViewById(R.id.list);
		// Tapping the first row leaves the app, and the full stop-and-restart cycle below is the
		// return to it.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		controller.pause().stop().restart().start().resume();
		// Keys 4, 2, 4 match the first three letters of the added contact's given name, so the one
		// found row must show the company loaded after the return.
		press(controller.get(), R.id.btnFour, R.id.btnTwo, R.id.btnFour);
		assertEquals(Arrays.asList("All contacts", "Gail Hunt | Zeta Ltd"), rows(controller.get()));
	}

	@Test
	public void drawerFiltersTheCallLogByType() throws Exception {
		final DialerActivity activity = launch();
		press(activity, R.id.itemMissed);
		assertEquals(Arrays.asList("Anna Bell"), names(activity));
		press(activity, R.id.itemOut);
		assertEquals(Arrays.asList("Boris Chen", "Carla Diaz"), names(activity));
		press(activity, R.id.itemUnknowns);
		assertEquals(Arrays.asList("+1 202-555-0199"), names(activity));
		press(activity, R.id.itemAll);
		// All four calls come back once the filter is cleared, the same count as the unfiltered
		// list.
		assertEquals(4, rows(activity).size());
	}

	@Test
	public void drawerFilterHoldsForTheCallsATypedSearchFinds() throws Exception {
		// This incoming call could match the typed 2 by its digits, so under the missed filter
		// only the filter itself keeps it out of the section.
		addCall("2025550177", null, null, null);
		final DialerActivity activity = launch();
		press(activity, R.id.itemMissed, R.id.btnTwo);
		// Only the rows under the "Call log" header are compared, since typing also lists matching
		// contacts above it.
		assertEquals(Arrays.asList("Anna Bell"), section(activity, "Call log"));
		press(activity, R.id.itemUnknowns, R.id.btnNine);
		assertEquals(Arrays.asList("+1 202-555-0199"), section(activity, "Call log"));
	}

	@Test
	public void drawerShowsAllContacts() throws Exception {
		final DialerActivity activity = launch();
		press(activity, R.id.itemContacts);
		assertEquals(Arrays.asList("Anna Bell", "Boris Chen", "Carla Diaz", "Eve Fox"), names(activity));
		// The title carries the count of listed contacts, four here.
		assertEquals("All contacts (4)", title(activity));
	}

	@Test
	public void drawerShowsContactsWithEachNumber() throws Exception {
		// With this preference each phone number gets its own row, so a contact with two numbers
		// fills two rows.
		prefs().edit().putBoolean("t9_names_and_phones_pref", true).commit();
		final DialerActivity activity = launch();
		press(activity, R.id.itemContacts);
		final List<String> rows = rows(activity);
		assertEquals(4, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("Anna Bell") && rows.get(0).contains("+1 202-555-0101 | Mobile"));
		assertTrue(rows.get(1), rows.get(1).startsWith("Anna Bell") && rows.get(1).contains("(202) 555-0102 | Work"));
		assertTrue(rows.get(2), rows.get(2).startsWith("Boris Chen | 202-555-0111 | Mobile"));
		assertTrue(rows.get(3), rows.get(3).startsWith("Carla Diaz | +1 202 555 0121 | Home"));
	}

	@Test
	public void drawerShowsFavourites() throws Exception {
		final DialerActivity activity = launch();
		press(activity, R.id.itemFavorites);
		assertEquals(Arrays.asList("Anna Bell"), names(activity));
		assertEquals("Favourites", title(activity));
	}

	@Test
	public void drawerShowsFrequentMostContactedFirst() throws Exception {
		final DialerActivity activity = launch();
		press(activity, R.id.itemFreqs);
		// The most-contacted contact must come first.
		assertEquals(Arrays.asList("Anna Bell", "Boris Chen"), names(activity));
		assertEquals("Frequently called", title(activity));
	}

	@Test
	public void groupPickedInOrgActivityShowsItsMembers() throws Exception {
		final ActivityController<DialerActivity> controller = open(launcherIntent());
		// The group picked is whatever OrgActivity lists first; its name becomes the title and its
		// members the rows.
		pickInOrgActivity(controller, R.id.itemGroups);
		assertEquals(Arrays.asList("Anna Bell"), names(controller.get()));
		assertEquals("Coworkers", title(controller.get()));
	}

	@Test
	public void companyPickedInOrgActivityShowsItsMembers() throws Exception {
		final ActivityController<DialerActivity> controller = open(launcherIntent());
		pickInOrgActivity(controller, R.id.itemOrganization);
		assertEquals(Arrays.asList("Anna Bell"), names(controller.get()));
		assertEquals("Acme Corp", title(controller.get()));
	}

	@Test
	public void inclusiveSearchFindsNotes() throws Exception {
		// Inclusive search is switched on before launch, so 3-7-4 finds a contact by its note
		// rather than its name.
		prefs().edit().putBoolean("is_inclusive_search_pref", true).commit();
		final DialerActivity activity = launch();
		press(activity, R.id.btnThree, R.id.btnSeven, R.id.btnFour);
		assertEquals(Arrays.asList("Boris Chen"), names(activity));
	}

	@Test
	public void threeDigitsFindPhoneNumbers() throws Exception {
		final DialerActivity activity = launch();
		// Typing the digits 0102 lists the one matching number under a "Phone numbers" header row,
		// and the title becomes "Search".
		press(activity, R.id.btnZero, R.id.btnOne, R.id.btnZero, R.id.btnTwo);
		final List<String> rows = rows(activity);
		assertEquals(2, rows.size());
		assertEquals("Phone numbers", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("Anna Bell") && rows.get(1).contains("(202) 555-0102 | Work"));
		assertEquals("Search", title(activity));
	}

	@Test
	public void phoneticNamesMatch() throws Exception {
		prefs().edit().putBoolean("search_in_phonetic_name_pref", true).commit();
		final DialerActivity activity = launch();
		// With phonetic search on, keys 5-2-7 match a contact by its phonetic name, listed under
		// the "All contacts" header.
		press(activity, R.id.btnFive, R.id.btnTwo, R.id.btnSeven);
		assertEquals(Arrays.asList("All contacts", "Carla Diaz"), names(activity));
	}

	@Test
	public void nothingFoundOffersToAddTheNumberOrTextIt() throws Exception {
		final DialerActivity activity = launch();
		// No contact or call matches 999, so the list is hidden and the empty view's buttons show
		// instead.
		press(activity, R.id.btnNine, R.id.btnNine, R.id.btnNine);
		assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
		assertTrue(activity.findViewById(R.id.btnEmptySendSms).isShown());
		activity.findViewById(R.id.btnEmptySendSms).performClick();
		// Each getNextStartedActivity call takes one intent off the queue, so the second read
		// below sees only the add-contact intent.
		final Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("sms:999"), sms.getData());
		activity.findViewById(R.id.btnEmptyCreateAdd).performClick();
		final Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		// The typed digits travel as the "phone" extra of the insert-or-edit intent.
		assertEquals("999", add.getStringExtra("phone"));
	}
}
