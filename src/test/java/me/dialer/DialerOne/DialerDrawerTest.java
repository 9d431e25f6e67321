/*
 * Checks the navigation drawer: which rows each list item shows, and which activities or dialogs
 * the other items open. It also checks how the home button and a long press on # open and close
 * the drawer. Everything goes through the shared DialerScreen helper. Each row's text is cut to
 * its first field before comparing.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

/** The navigation drawer (section 2g): its items, the action bar's home button and long-press #. */
@RunWith(RobolectricTestRunner.class)
public class DialerDrawerTest {

	private final DialerScreen s = new DialerScreen();

	private boolean drawerOpen() {
		return ((DrawerLayout) s.view(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
	}

	/** The names (first text) of the rows the list shows after tapping the drawer item. */
	private List<String> show(int item) throws InterruptedException {
		s.tap(item);
		final List<String> names = new ArrayList<String>();
		for (String row : s.rows()) {
			// Rows read as fields joined by " | ", sometimes led by a call count such as "(2) | ".
			// Dropping that lead and keeping the text before the next separator leaves the name,
			// so "(2) | Name | Job, Firm | ..." gives "Name".
			names.add(row.replaceFirst("^\\(\\d+\\) \\| ", "").split(" \\| ")[0]);
		}
		return names;
	}

	private static List<String> list(String... names) {
		return java.util.Arrays.asList(names);
	}

	@Test
	public void callFilterItemsShowTheirCalls() throws Exception {
		s.launch();
		assertEquals(list("Anna Bell"), show(R.id.itemMissed));
		assertEquals(list("Anna Bell", "+1 202-555-0199"), show(R.id.itemIn));
		assertEquals(list("Boris Chen", "Carla Diaz"), show(R.id.itemOut));
		assertEquals(list("+1 202-555-0199"), show(R.id.itemUnknowns));
		assertEquals(list("Anna Bell", "Boris Chen", "+1 202-555-0199", "Carla Diaz"), show(R.id.itemAll));
	}

	@Test
	public void listItemsShowFavouritesContactsCallsAndFrequent() throws Exception {
		s.launch();
		assertEquals(list("Anna Bell"), show(R.id.itemFavorites));
		assertEquals(list("Anna Bell", "Boris Chen", "Carla Diaz", "Eve Fox"), show(R.id.itemContacts));
		assertEquals(list("Anna Bell", "Boris Chen"), show(R.id.itemFreqs));
		assertEquals(list("Anna Bell", "Boris Chen", "+1 202-555-0199", "Carla Diaz"), show(R.id.itemCalls));
	}

	@Test
	public void groupsOrganisationsSettingsAndNewsItemsOpenTheirScreens() throws Exception {
		s.launch();
		s.tap(R.id.itemGroups);
		// Groups and organisations both start OrgActivity for a result and differ only in
		// MODE_NAME and request code: 20 and 2 for groups, 10 and 1 for organisations.
		ShadowActivity.IntentForResult groups = shadowOf(s.activity).getNextStartedActivityForResult();
		assertEquals(".OrgActivity", groups.intent.getComponent().getShortClassName());
		assertEquals(20, groups.intent.getIntExtra("MODE_NAME", 0));
		assertEquals(2, groups.requestCode);

		s.tap(R.id.itemOrganization);
		ShadowActivity.IntentForResult orgs = shadowOf(s.activity).getNextStartedActivityForResult();
		assertEquals(".OrgActivity", orgs.intent.getComponent().getShortClassName());
		assertEquals(10, orgs.intent.getIntExtra("MODE_NAME", 0));
		assertEquals(1, orgs.requestCode);

		s.tap(R.id.itemSettings);
		assertEquals(".prefs.DialerPreference", s.started().getComponent().getShortClassName());

		s.tap(R.id.itemNewDialer);
		// The news item shows a dialog holding the what's-new text instead of starting an
		// activity.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.whats_new_text_1));
	}

	/** Taps the action bar's home button (the clickable view holding the home icon). */
	private void tapHome() throws InterruptedException {
		// The view with android.R.id.home may not itself be clickable, so the loop climbs through
		// its parents to the first clickable one.
		View home = s.activity.getWindow().getDecorView().findViewById(android.R.id.home);
		while (!home.isClickable()) {
			home = (View) home.getParent();
		}
		home.performClick();
		// settle lets the drawer finish opening or closing before its state is read.
		s.settle();
	}

	@Test
	public void homeButtonAndLongPressPoundOpenAndCloseTheDrawer() throws Exception {
		s.launch();
		assertFalse(drawerOpen());
		// A long press on # opens the drawer, and each tap on home then toggles it.
		s.longPress(R.id.btnPound);
		assertTrue(drawerOpen());
		tapHome();
		assertFalse(drawerOpen());
		tapHome();
		assertTrue(drawerOpen());
		assertEquals(list("Anna Bell"), show(R.id.itemFavorites));
		// Choosing a list item also closes the drawer.
		assertFalse(drawerOpen());
	}
}
