/*
 * Covers OrgActivity, the groups and companies screen, both as the dialer's drawer opens it and as
 * it runs alone. pick() taps a drawer item and builds the screen from the intent the dialer
 * started for a result. returnTo() hands the finished screen's result back, so the dialer lists
 * the chosen members, read through StartApp.rows. The other tests open the screen directly, use
 * its context menu, and check the contacts provider, the toast or the shortcut broadcast.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import me.dialer.DialerOne.host.Host;
import me.dialer.DialerOne.host.StartApp;

/** J55: groups and companies picked from the drawer, their context menu. */
@RunWith(RobolectricTestRunner.class)
public class OrgActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// With these prefs the dialer neither starts the first-run screen nor shows what's new, so
		// each launch goes straight to the main list.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_first_launch_pref", false)
				.putString("show_whatsnew_dialog_prefs", About.getAppVersion(app)).commit();
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void drawerGroupsListsGroupsWithCountsAndAPickShowsItsMembers() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final OrgActivity org = pick(dialer, R.id.itemGroups);
		final ListView list = (ListView) org.findViewById(R.id.orgList);
		// A group row reads name, member count and account; clicking it finishes the screen with
		// the pick.
		assertEquals("[Coworkers | 1 contacts | owner@example.com]", StartApp.rows(list).toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("[Anna Bell | Engineer, Acme Corp]", returnTo(dialer, org).toString());
	}

	@Test
	public void drawerOrganizationsListsEachCompanyOnceWithCountsAndAPickShowsItsMembers() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		// Raw contacts 2 and 3 join companies. The first company counts its existing member plus
		// contact 2, the second counts only contact 3, and each company gets a single row.
		addCompany(2, "Acme Corp");
		addCompany(3, "Beta Ltd");
		final OrgActivity org = pick(dialer, R.id.itemOrganization);
		final ListView list = (ListView) org.findViewById(R.id.orgList);
		assertEquals("[Acme Corp | 2 contacts, Beta Ltd | 1 contacts]", StartApp.rows(list).toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		final List<String> rows = returnTo(dialer, org);
		// The chosen company's two members come back sorted by name.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("Anna Bell"));
		assertTrue(rows.get(1), rows.get(1).startsWith("Boris Chen"));
	}

	@Test
	public void ringtonePickedForAGroupIsSetOnAllItsMembers() throws Exception {
		final OrgActivity org = groups();
		// Choosing Set ringtone starts the system ringtone picker for a result.
		SpeedDialTest.contextItem(((ListView) org.findViewById(R.id.orgList)).getChildAt(0), "Set ringtone");
		final ShadowActivity.IntentForResult picker = shadowOf(org).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

		final Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The picked URI is written to every member of the group, and with one member the toast
		// counts one.
		shadowOf(org).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals("1 contact(s) updated.", ShadowToast.getTextOfLatestToast());
		assertEquals("[Anna Bell " + tone + ", Boris Chen null, Carla Diaz null, Eve Fox null]", ringtones().toString());

		// "Silent" comes back as no URI, which clears the custom ringtone.
		shadowOf(org).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		assertEquals("[Anna Bell null, Boris Chen null, Carla Diaz null, Eve Fox null]", ringtones().toString());
	}

	@Test
	public void createShortcutAsksTheLauncherForAShortcutThatOpensTheGroup() throws Exception {
		// Clearing the missed call's "new" flag on start would re-query the call log into the view.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dont_clear_missed_call_notif_pref", true)
				.commit();
		final OrgActivity org = groups();
		SpeedDialTest.contextItem(((ListView) org.findViewById(R.id.orgList)).getChildAt(0), "Create shortcut");
		final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		final Intent install = broadcasts.get(broadcasts.size() - 1);
		// Create shortcut broadcasts the launcher's install action, named after the group.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Coworkers", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// Launching the shortcut's own intent opens the dialer already filtered to the group's
		// members.
		final Activity opened = StartApp.launch((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		assertTrue(opened instanceof DialerActivity);
		assertEquals("[Anna Bell | Engineer, Acme Corp]", StartApp.rows(opened).toString());
	}

	@Test
	public void aShortcutMadeOnTheCompaniesScreenOpensTheCompany() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dont_clear_missed_call_notif_pref", true)
				.commit();
		Host.start(app);
		// Opened without a mode, the screen lists companies.
		final OrgActivity org = Robolectric.buildActivity(OrgActivity.class, new Intent(app, OrgActivity.class)).setup()
				.get();
		StartApp.settle(org);
		// The first company row gets the shortcut, and its intent opens the dialer on that
		// company's members.
		SpeedDialTest.contextItem(((ListView) org.findViewById(R.id.orgList)).getChildAt(0), "Create shortcut");
		final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		final Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("Acme Corp", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		final Activity opened = StartApp.launch((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		assertEquals("[Anna Bell | Engineer, Acme Corp]", StartApp.rows(opened).toString());
	}

	@Test
	public void aRowOfACompanyWithoutANameShowsNoOtherRowsName() throws Exception {
		Host.start(app);
		// A job title alone leaves the company name empty; that row sorts first.
		final ContentValues values = new ContentValues();
		// Raw contact 2 gets an organization row with a title but no company.
		values.put(Data.RAW_CONTACT_ID, 2);
		values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		values.put(Organization.TITLE, "Consultant");
		app.getContentResolver().insert(Data.CONTENT_URI, values);
		final OrgActivity org = Robolectric.buildActivity(OrgActivity.class, new Intent(app, OrgActivity.class)).setup()
				.get();
		StartApp.settle(org);
		final ListView list = (ListView) org.findViewById(R.id.orgList);
		// The list hands the unnamed row the view that showed Acme Corp.
		final View row = list.getAdapter().getView(0, list.getChildAt(1), list);
		// The recycled view must have its name cleared rather than keep the previous company name.
		assertEquals("", ((TextView) row.findViewById(R.id.nameTxt)).getText().toString());
	}

	/**
	 * Starts the host, builds the dialer from the package's launcher intent, and lets it settle
	 * before use.
	 */
	private ActivityController<DialerActivity> launchDialer() throws Exception {
		Host.start(app);
		final ActivityController<DialerActivity> dialer = Robolectric.buildActivity(DialerActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		StartApp.settle(dialer.get());
		return dialer;
	}

	/** Taps a drawer item of the dialer and starts the screen it asked for, for its result. */
	private OrgActivity pick(ActivityController<DialerActivity> dialer, int drawerItem) throws Exception {
		dialer.get().findViewById(drawerItem).performClick();
		// Peeking leaves the request on the queue, so returnTo can take it later with
		// getNextStartedActivityForResult.
		final Intent intent = shadowOf(dialer.get()).peekNextStartedActivityForResult().intent;
		// The dialer is paused and stopped as if the new screen covered it; returnTo restarts it.
		dialer.pause().stop();
		final ActivityController<OrgActivity> org = Robolectric.buildActivity(OrgActivity.class, intent);
		// Naming the dialer as caller gives the screen a caller to return its result to.
		shadowOf(org.get()).setCallingActivity(dialer.get().getComponentName());
		StartApp.settle(org.setup().get());
		return org.get();
	}

	/** Hands the finished screen's result back to the dialer, which comes to the front again. */
	private List<String> returnTo(ActivityController<DialerActivity> dialer, Activity org) throws Exception {
		assertTrue(org.isFinishing());
		final ShadowActivity.IntentForResult request = shadowOf(dialer.get()).getNextStartedActivityForResult();
		// The result code and data that the screen set are passed on unchanged.
		shadowOf(dialer.get()).receiveResult(request.intent, shadowOf(org).getResultCode(), shadowOf(org).getResultIntent());
		// The dialer was stopped in pick, so it must restart and resume before it shows the new
		// rows.
		dialer.restart().resume();
		StartApp.settle(dialer.get());
		return StartApp.rows(dialer.get());
	}

	/** The groups screen, opened on its own. */
	private OrgActivity groups() throws Exception {
		Host.start(app);
		final OrgActivity org = Robolectric.buildActivity(OrgActivity.class,
				new Intent(app, OrgActivity.class).putExtra("MODE_NAME", 20)).setup().get();
		StartApp.settle(org);
		return org;
	}

	private void addCompany(long rawContactId, String company) {
		// Inserts an organization data row holding only a company for the given raw contact.
		final ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		values.put(Organization.COMPANY, company);
		app.getContentResolver().insert(Data.CONTENT_URI, values);
	}

	/** "name ringtone" of every contact, by name. */
	private List<String> ringtones() {
		final List<String> ringtones = new ArrayList<String>();
		// Sorted by display name, so the expected strings list contacts alphabetically.
		final Cursor c = app.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE }, null, null, Contacts.DISPLAY_NAME);
		while (c.moveToNext()) {
			// A contact without a custom ringtone prints as "null" through string concatenation.
			ringtones.add(c.getString(0) + " " + c.getString(1));
		}
		c.close();
		return ringtones;
	}
}
