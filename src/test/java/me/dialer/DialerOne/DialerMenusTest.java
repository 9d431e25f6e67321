/*
 * Robolectric tests that work the main screen's options menu and long-press context menus through
 * a DialerScreen, then check the intents started, the clipboard, the dial text and the provider
 * rows left behind. JUnit builds a new test object per method, so each test gets a fresh
 * DialerScreen whose constructor has already written its preferences; any pref call must also come
 * before launch. Menu items are named by their numeric ids, and their order is asserted as lists.
 * Choosing an item closes the menu, so each later check long-presses the row again through
 * contextItem.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.Contacts;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The action bar's menu (only what onCreateOptionsMenu adds, J45, J46) and the context menus of
 * the rows of each kind and of the dial button (J47).
 */
@RunWith(RobolectricTestRunner.class)
public class DialerMenusTest {

	/**
	 * Built with the test object, so the first-launch and news preferences are in place before any
	 * test calls launch.
	 */
	private final DialerScreen s = new DialerScreen();

	private void clipboard(String text) {
		((ClipboardManager) s.app.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	private String clipboard() {
		return ((ClipboardManager) s.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	/**
	 * Ids are gathered in menu order, so comparing with a list checks both which items exist and
	 * where they stand.
	 */
	private static List<Integer> ids(Menu menu) {
		final Integer[] ids = new Integer[menu.size()];
		for (int i = 0; i < menu.size(); i++) {
			ids[i] = menu.getItem(i).getItemId();
		}
		return Arrays.asList(ids);
	}

	private int count(android.net.Uri uri, String selection) {
		// A null projection and selection count every row of the table.
		final Cursor c = s.app.getContentResolver().query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void optionsMenuHoldsOnlyItsItemsShownByTheirRules() throws Exception {
		s.launch();
		Menu menu = s.optionsMenu();
		// With nothing typed and an empty clipboard, item 13 is disabled and items 5, 6, 11 and 12
		// are hidden, while 7 shows.
		assertEquals(Arrays.asList(13, 5, 6, 11, 12, 7, 4, 2, 1, 3), ids(menu));
		assertFalse(menu.findItem(13).isEnabled());
		for (int id : new int[] { 5, 6, 11, 12 }) {
			assertFalse(menu.findItem(id).isVisible());
		}
		assertTrue(menu.findItem(7).isVisible());
		menu.close();

		// A number on the clipboard plus typed digits turns item 13 on and shows the four hidden
		// items.
		clipboard("+1-202-555-0123");
		s.type("555");
		menu = s.optionsMenu();
		assertTrue(menu.findItem(13).isEnabled());
		for (int id : new int[] { 5, 6, 11, 12 }) {
			assertTrue(menu.findItem(id).isVisible());
		}
		menu.close();

		// Both the clipboard text and the list mode change before this check, and together they
		// disable 13 and hide 7.
		clipboard("Anna");
		s.tap(R.id.itemContacts);
		menu = s.optionsMenu();
		assertFalse(menu.findItem(13).isEnabled());
		assertFalse(menu.findItem(7).isVisible());
	}

	@Test
	public void pastePauseWaitAndSmsWorkOnTheTypedNumber() throws Exception {
		s.launch();
		clipboard("+12025550123");
		// Item 13 brings the clipboard's number into the dial text, formatted as "+1
		// 202-555-0123".
		s.option(13);
		assertEquals("+1 202-555-0123", s.dialText());

		// The long press on delete empties the dial text, so the typed 555 starts fresh.
		s.longPress(R.id.T9Delete);
		s.type("555");
		s.option(5);
		s.option(6);
		final String text = s.dialText();
		// Items 5 and 6 append "," and ";" in turn, giving "555,;".
		assertEquals("555,;", text);

		s.option(12);
		// Item 12 messages the whole dial text, pause characters included.
		assertEquals(Intent.ACTION_SENDTO + " sms:" + text, DialerScreen.where(s.started()));
	}

	@Test
	public void clearCallLogAfterConfirming() throws Exception {
		s.launch();
		s.option(7);
		// Item 7 must only ask first: nothing is started and all five calls remain until the
		// dialog is confirmed.
		s.noneStarted();
		assertEquals(5, count(CallLog.Calls.CONTENT_URI, null));
		s.confirm();
		assertEquals(0, count(CallLog.Calls.CONTENT_URI, null));
		assertEquals(0, s.rows().size());
	}

	@Test
	public void optionsOpenSpeedDialsSettingsAndAddContact() throws Exception {
		s.launch();
		s.option(4);
		assertEquals(".speeddial.SpeedDialListActivity", s.started().getComponent().getShortClassName());
		s.option(2);
		assertEquals(".prefs.DialerPreference", s.started().getComponent().getShortClassName());
		s.type("5550123");
		s.option(1);
		final Intent add = s.started();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		// The typed 5550123 is passed formatted as "555-0123".
		assertEquals("555-0123", add.getStringExtra("phone"));
	}

	@Test
	public void namedCallLogRowMenuOpensSendsAndShares() throws Exception {
		s.launch();
		final AlertDialog menu = s.contextMenu(s.row("Boris Chen"));
		assertEquals(Arrays.asList(31, 24, 21, 27, 29, 30, 23, 25, 26, 20, 32), DialerScreen.ids(menu));
		s.choose(menu, 31);
		final Intent calls = s.started();
		assertEquals(".CallDetailActivity", calls.getComponent().getShortClassName());
		// The call details screen receives the row's name as an extra.
		assertEquals("Boris Chen", calls.getStringExtra("contactName"));

		// The menu closed after the first choice, so each further item reopens it on the same row.
		s.contextItem(s.row("Boris Chen"), 24);
		final Intent open = s.started();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		final String contact = open.getDataString();
		assertTrue(contact, contact.startsWith(Contacts.CONTENT_URI + "/"));

		s.contextItem(s.row("Boris Chen"), 21);
		final Intent event = s.started();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertTrue(event.getStringExtra("title"), event.getStringExtra("title").contains("Boris Chen"));
		// The calendar event's title holds the name and its description the bare digits of the
		// number.
		assertEquals("2025550111", event.getStringExtra("description"));

		s.contextItem(s.row("Boris Chen"), 27);
		assertEquals(Intent.ACTION_SENDTO + " sms:2025550111", DialerScreen.where(s.started()));

		s.contextItem(s.row("Boris Chen"), 29);
		final Intent send = s.started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text starts with the name on its own line, followed by the formatted number.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Boris Chen\n"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("202-555-0111"));

		s.contextItem(s.row("Boris Chen"), 30);
		assertEquals("2025550111", clipboard());

		s.contextItem(s.row("Boris Chen"), 23);
		assertEquals(Intent.ACTION_DIAL + " tel:2025550111", DialerScreen.where(s.started()));

		s.contextItem(s.row("Boris Chen"), 20);
		final Intent speedDial = s.started();
		assertEquals(".speeddial.SpeedDialSetActivity", speedDial.getComponent().getShortClassName());
		// The speed-dial intent's contactID must name the same contact as the view intent above,
		// so its id is joined to the contacts URI and compared with that intent's data.
		assertEquals(contact, Contacts.CONTENT_URI + "/" + speedDial.getLongExtra("contactID", 0));
		assertEquals("Boris Chen", speedDial.getStringExtra("contactName"));
	}

	@Test
	public void callLogRowMenuRemovesTheCallOrAllCallsOfThePerson() throws Exception {
		s.launch();
		s.contextItem(s.row("Boris Chen"), 25);
		// Item 25 deletes only the tapped call, taking the log from five calls to four, and the
		// row is gone at once.
		assertEquals(4, count(CallLog.Calls.CONTENT_URI, null));
		assertFalse(s.rows().toString().contains("Boris Chen"));

		s.contextItem(s.row("Anna Bell"), 26);
		// Item 26 waits for confirmation; once confirmed it deletes both of that person's calls,
		// leaving two, and the toast reports the count.
		assertEquals(4, count(CallLog.Calls.CONTENT_URI, null));
		s.confirm();
		assertEquals("2 row(s) deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count(CallLog.Calls.CONTENT_URI, null));
		assertFalse(s.rows().toString().contains("Anna Bell"));
	}

	@Test
	public void unknownCallLogRowMenuCreatesContactOrSearchesTheWeb() throws Exception {
		s.launch();
		final AlertDialog menu = s.contextMenu(s.row("+1 202-555-0199"));
		assertEquals(Arrays.asList(31, 22, 37, 21, 27, 30, 23, 25, 26, 32), DialerScreen.ids(menu));
		s.choose(menu, 22);
		final Intent add = s.started();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		// An unknown caller's number is passed as stored, with its plus sign and no formatting.
		assertEquals("+12025550199", add.getStringExtra("phone"));

		s.contextItem(s.row("+1 202-555-0199"), 37);
		final Intent search = s.started();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		// Item 37 opens a web search for the raw number.
		assertEquals("http://google.com/#hl=en&q=+12025550199", search.getDataString());
	}

	@Test
	public void contactRowMenuOpensSendsSharesAndStars() throws Exception {
		s.launch();
		s.tap(R.id.itemContacts);
		final AlertDialog menu = s.contextMenu(s.row("Carla Diaz"));
		assertEquals(Arrays.asList(24, 27, 21, 29, 28, 30, 20, 33, 32), DialerScreen.ids(menu));
		s.choose(menu, 24);
		final String contact = s.started().getDataString();
		assertTrue(contact, contact.startsWith(Contacts.CONTENT_URI + "/"));

		s.contextItem(s.row("Carla Diaz"), 27);
		// The message goes to the number exactly as the contact stores it, spaces included.
		assertEquals(Intent.ACTION_SENDTO + " sms:+1 202 555 0121", DialerScreen.where(s.started()));

		s.contextItem(s.row("Carla Diaz"), 21);
		final Intent event = s.started();
		assertTrue(event.getStringExtra("title"), event.getStringExtra("title").contains("Carla Diaz"));
		// The event's location is taken from the contact's postal address.
		assertEquals("12 Main Street, Springfield", event.getStringExtra("eventLocation"));

		s.contextItem(s.row("Carla Diaz"), 28);
		// Item 28 wraps the share in another intent's EXTRA_INTENT, and the inner intent carries a
		// vCard type and stream.
		final Intent share = s.started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Contacts.CONTENT_VCARD_TYPE, share.getType());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith(Contacts.CONTENT_VCARD_URI + "/"));

		s.contextItem(s.row("Carla Diaz"), 30);
		assertEquals("+1 202 555 0121", clipboard());
		// Copying must start nothing.
		s.noneStarted();

		s.contextItem(s.row("Carla Diaz"), 33);
		assertEquals(1, count(Contacts.CONTENT_URI, "starred=1 AND display_name='Carla Diaz'"));
		// The contacts list is reopened so the row reflects the new starred state before its menu
		// is read again.
		s.tap(R.id.itemContacts);
		final AlertDialog starred = s.contextMenu(s.row("Carla Diaz"));
		// Item 33 keeps its id but changes its title once the contact is starred, and choosing it
		// again unstars the contact.
		assertEquals(s.activity.getString(R.string.menu_remove_from_fav),
				((MenuItem) starred.getListView().getAdapter().getItem(DialerScreen.ids(starred).indexOf(33))).getTitle());
		s.choose(starred, 33);
		assertEquals(0, count(Contacts.CONTENT_URI, "starred=1 AND display_name='Carla Diaz'"));
	}

	@Test
	public void contactRowViberAndSkypeOutCallItsNumberThroughThem() throws Exception {
		final PackageInfo viber = new PackageInfo();
		viber.packageName = "com.viber.voip";
		// The first package is only made present as installed; the second gets an activity that
		// accepts VIEW on the "skype" scheme, so both call items appear.
		shadowOf(s.app.getPackageManager()).installPackage(viber);
		final ComponentName skype = new ComponentName("com.skype.raider", "com.skype.raider.Main");
		shadowOf(s.app.getPackageManager()).addActivityIfNotPresent(skype);
		final IntentFilter skypeCalls = new IntentFilter(Intent.ACTION_VIEW);
		skypeCalls.addDataScheme("skype");
		skypeCalls.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(s.app.getPackageManager()).addIntentFilterForActivity(skype, skypeCalls);
		s.launch();
		s.tap(R.id.itemContacts);
		final List<Integer> ids = DialerScreen.ids(s.contextMenu(s.row("Boris Chen")));
		// The two call items come last, after item 32.
		assertEquals(Arrays.asList(32, 36, 38), ids.subList(ids.size() - 3, ids.size()));

		s.contextItem(s.row("Boris Chen"), 36);
		// Item 36 uses a package-specific call action on a tel: URI, item 38 ACTION_CALL on the
		// skype: scheme.
		assertEquals("com.viber.voip.action.CALL tel:202-555-0111", DialerScreen.where(s.started()));
		s.contextItem(s.row("Boris Chen"), 38);
		assertEquals(Intent.ACTION_CALL + " skype:202-555-0111", DialerScreen.where(s.started()));
	}

	@Test
	public void frequentRowMenuRemovesOneOrClearsTheFrequentList() throws Exception {
		s.launch();
		s.tap(R.id.itemFreqs);
		final AlertDialog menu = s.contextMenu(s.row("Boris Chen"));
		assertTrue(DialerScreen.ids(menu).containsAll(Arrays.asList(34, 35)));
		s.choose(menu, 34);
		// Item 34 clears only the tapped contact's times_contacted, leaving one contact with calls
		// counted.
		assertEquals(0, count(Contacts.CONTENT_URI, "times_contacted>0 AND display_name='Boris Chen'"));
		assertEquals(1, count(Contacts.CONTENT_URI, "times_contacted>0"));

		s.contextItem(s.row("Anna Bell"), 35);
		// Item 35 waits for the dialog; after confirming, no contact has calls counted and the
		// list is empty.
		assertEquals(1, count(Contacts.CONTENT_URI, "times_contacted>0"));
		s.confirm();
		assertEquals(0, count(Contacts.CONTENT_URI, "times_contacted>0"));
		assertEquals(0, s.rows().size());
	}

	@Test
	public void dialButtonMenuSendsSmsCallsSkypeOutOrAddsThePrefix() throws Exception {
		// The prefix preference is written before launch so the dial button's menu can offer it.
		s.pref("phone_prefix_str_pref", "1010").launch();
		s.type("5550123");
		final AlertDialog menu = s.contextMenu(s.view(R.id.btnDial));
		// The dial button's menu holds exactly these three items, in this order.
		assertEquals(Arrays.asList(41, 39, 40), DialerScreen.ids(menu));
		s.choose(menu, 41);
		assertEquals(Intent.ACTION_SENDTO + " sms:555-0123", DialerScreen.where(s.started()));
		s.contextItem(s.view(R.id.btnDial), 39);
		assertEquals(Intent.ACTION_CALL + " skype:555-0123", DialerScreen.where(s.started()));
		s.contextItem(s.view(R.id.btnDial), 40);
		// Item 40 puts the prefix before the typed number; dashes are dropped so the check does
		// not depend on how the result is formatted.
		assertTrue(s.dialText(), s.dialText().replace("-", "").startsWith("10105550123"));
	}

	@Test
	public void createAddContactFallsBackToTheOldPersonEditor() throws Exception {
		final ComponentName editor = new ComponentName("com.android.contacts", "com.android.contacts.PersonEditor");
		shadowOf(s.app.getPackageManager()).addActivityIfNotPresent(editor);
		final IntentFilter persons = new IntentFilter(Intent.ACTION_INSERT_OR_EDIT);
		persons.addDataType("vnd.android.cursor.item/person");
		persons.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(s.app.getPackageManager()).addIntentFilterForActivity(editor, persons);
		// With activity checking on, starting an intent that no registered activity resolves
		// fails, so the add below only succeeds through the editor registered for the person item
		// type.
		shadowOf(s.app).checkActivities(true);
		s.launch();
		s.type("5550123");
		s.option(1);
		final Intent add = s.started();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("vnd.android.cursor.item/person", add.getType());
		assertEquals("555-0123", add.getStringExtra("phone"));
	}
}
