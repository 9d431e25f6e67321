/*
 * Checks how speed-dial slots are set, listed and used. A contact or call-log row's context menu
 * starts SpeedDialSetActivity, the options menu opens SpeedDialListActivity, and a long press on a
 * keypad key places a call. addSlot seeds the speed-dial content provider directly before
 * launching, and slots reads it back, so each test can check what the screens stored. Started
 * activities are not run on their own: each test takes the next started intent from the
 * application shadow and builds it with Robolectric when it needs to go further. contextItem is
 * package-visible so other tests can share it.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;

import me.dialer.DialerOne.host.Host;
import me.dialer.DialerOne.host.StartApp;
import me.dialer.DialerOne.speeddial.SpeedDialListActivity;
import me.dialer.DialerOne.speeddial.SpeedDialSetActivity;
import me.dialer.DialerOne.speeddial.SpeedDials.SpeedDial;

/**
 * Speed dial: set from a row's context menu (J54), the list screen (J53) and the long-press on the
 * keypad (J44), all through the speed-dial provider (J73).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Not a first start, no what's-new dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_first_launch_pref", false)
				.putString("show_whatsnew_dialog_prefs", About.getAppVersion(app)).commit();
		// A user launches by touch; outside touch mode the list selects its first row and copies
		// that row's number into the dial text.
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void contactsSpeedDialItemStoresTheChosenNumberInTheNextFreeSlot() throws Exception {
		// The contacts view makes row 0 of the list a contact rather than a call-log entry.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_view_mode_pref", "Contacts").commit();
		// Key 1 is already taken, so the set screen must propose 2, the next free key.
		addSlot(1, "Boris Chen", "202-555-0111", 2);
		final Activity dialer = StartApp.launch(null);
		contextItem(((ListView) dialer.findViewById(R.id.list)).getChildAt(0), "Speed dial");
		final Intent set = shadowOf(app).getNextStartedActivity();
		assertEquals(SpeedDialSetActivity.class.getName(), set.getComponent().getClassName());
		assertEquals("Anna Bell", set.getStringExtra("contactName"));
		// The contact ID is read from the intent rather than fixed, and then compared with the
		// stored row below.
		final long annaId = set.getLongExtra("contactID", 0);

		final Activity activity = Robolectric.buildActivity(SpeedDialSetActivity.class, set).setup().get();
		// getSelectedItem is compared with a boxed Integer, so the spinner's items must be Integer
		// key numbers.
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerSpeedDialNum)).getSelectedItem());
		// The chosen contact has two numbers, and both are offered.
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerPhone)).getCount());
		activity.findViewById(R.id.btnSetSpeedDial).performClick();

		assertTrue(activity.isFinishing());
		assertEquals("Speed dial saved to key 2.", ShadowToast.getTextOfLatestToast());
		// The default phone selection, the first number, is saved under key 2, and key 1 is left
		// untouched. slots() lists the rows in DEFAULT_SORT_ORDER.
		assertEquals("[1 Boris Chen 202-555-0111 2, 2 Anna Bell +1 202-555-0101 " + annaId + "]", slots().toString());
	}

	@Test
	public void namedCallLogRowOffersSpeedDialForTheContactOfItsNumber() throws Exception {
		final Activity dialer = StartApp.launch(null);
		// Boris Chen's call-log row; his contact is the second one of the stand-in.
		contextItem(((ListView) dialer.findViewById(R.id.list)).getChildAt(1), "Speed dial");
		final Intent set = shadowOf(app).getNextStartedActivity();
		assertEquals(SpeedDialSetActivity.class.getName(), set.getComponent().getClassName());
		assertEquals("Boris Chen", set.getStringExtra("contactName"));
		// The ID is the one of the contact matched through the row's number, not the row's
		// position.
		assertEquals(2, set.getLongExtra("contactID", 0));
	}

	@Test
	public void savingATakenSlotReplacesItsRow() throws Exception {
		Host.start(app);
		addSlot(1, "Boris Chen", "202-555-0111", 2);
		final Intent set = new Intent(app, SpeedDialSetActivity.class).putExtra("contactName", "Anna Bell")
				.putExtra("contactID", 1L);
		final Activity activity = Robolectric.buildActivity(SpeedDialSetActivity.class, set).setup().get();
		((Spinner) activity.findViewById(R.id.spinnerSpeedDialNum)).setSelection(0);
		((Spinner) activity.findViewById(R.id.spinnerPhone)).setSelection(1);
		// Spinner index 0 is key 1, which the other contact already holds, and phone index 1 is
		// the second number. Saving therefore overwrites key 1 instead of adding a second row for
		// it.
		activity.findViewById(R.id.btnSetSpeedDial).performClick();

		// A single row remains, now holding the new name, the second number and contact ID 1.
		assertEquals("[1 Anna Bell (202) 555-0102 1]", slots().toString());
	}

	@Test
	public void optionsMenuListsSlotsTapCallsLongPressDeletes() throws Exception {
		// Keys are inserted out of order, so the ascending list order below must come from the
		// query's sort, not from the order of insertion.
		addSlot(3, "Carla Diaz", "+1 202 555 0121", 3);
		addSlot(1, "Anna Bell", "+1 202-555-0101", 1);
		final Activity dialer = StartApp.launch(null);
		// performPanelIdentifierAction returns true only when the activity handles the item. The
		// next started intent must then name the list screen.
		assertTrue(dialer.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 4, 0));
		final Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SpeedDialListActivity.class.getName(), open.getComponent().getClassName());

		final Activity activity = Robolectric.buildActivity(SpeedDialListActivity.class, open).setup().get();
		// Rows are read only after settling, and the same is done again after the delete, so the
		// list reflects the latest query.
		StartApp.settle(activity);
		final ListView list = (ListView) activity.findViewById(R.id.speedDialList);
		assertEquals("[1 | Anna Bell | +1 202-555-0101, 3 | Carla Diaz | +1 202 555 0121]", StartApp.rows(list).toString());

		// Position 1 is key 3 in the sorted list, so the tap must call that slot's stored number
		// exactly as it was written.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertCalled("+1 202 555 0121");

		// Deleting row 0 removes key 1 from both the list and the provider.
		contextItem(list.getChildAt(0), "Delete");
		StartApp.settle(activity);
		assertEquals("[3 | Carla Diaz | +1 202 555 0121]", StartApp.rows(list).toString());
		assertEquals("[3 Carla Diaz +1 202 555 0121 3]", slots().toString());
	}

	@Test
	public void longPressOnAKeyCallsItsSlotOrSaysItIsNotSet() throws Exception {
		addSlot(5, "Anna Bell", "+1 202-555-0101", 1);
		final Activity dialer = StartApp.launch(null);
		// performLongClick returns true only when the key handles the long press; here it calls
		// the number stored for key 5.
		assertTrue(dialer.findViewById(R.id.btnFive).performLongClick());
		assertCalled("+1 202-555-0101");

		assertTrue(dialer.findViewById(R.id.btnSix).performLongClick());
		assertNull(shadowOf(app).getNextStartedActivity());
		// For an unset key, nothing is started and a toast names the key instead.
		assertEquals("6: no number is set for this speed dial key", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneTypedDigitThenALongPressCallsTheTwoDigitSlot() throws Exception {
		addSlot(25, "Boris Chen", "202-555-0111", 2);
		addSlot(5, "Anna Bell", "+1 202-555-0101", 1);
		final Activity dialer = StartApp.launch(null);
		dialer.findViewById(R.id.btnTwo).performClick();
		// The typed 2 and the long-pressed 5 form key 25, so slot 25 is called, not slot 5.
		assertTrue(dialer.findViewById(R.id.btnFive).performLongClick());
		assertCalled("202-555-0111");

		// With two digits typed a long-press is no speed dial.
		dialer.findViewById(R.id.btnThree).performClick();
		// With "23" typed, the long click is not handled and nothing is started.
		assertFalse(dialer.findViewById(R.id.btnFive).performLongClick());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Writes all four columns for one key, so the screens see a full slot before they query it.
	 */
	private void addSlot(int slot, String name, String phone, long contactId) {
		final ContentValues values = new ContentValues();
		values.put(SpeedDial.SPEED_DIAL_NUMBER, slot);
		values.put(SpeedDial.CONTACT_NAME, name);
		values.put(SpeedDial.PHONE_NUMBER, phone);
		values.put(SpeedDial.CONTACT_ID, contactId);
		app.getContentResolver().insert(SpeedDial.CONTENT_URI, values);
	}

	/** The stored slots as "number name phone contactId", by number. */
	private List<String> slots() {
		final List<String> slots = new ArrayList<String>();
		final Cursor c = app.getContentResolver().query(SpeedDial.CONTENT_URI, new String[] {
				SpeedDial.SPEED_DIAL_NUMBER, SpeedDial.CONTACT_NAME, SpeedDial.PHONE_NUMBER, SpeedDial.CONTACT_ID },
				null, null, SpeedDial.DEFAULT_SORT_ORDER);
		while (c.moveToNext()) {
			// Columns are read by their position in the projection. For example, key 2, a name, a
			// phone and ID 7 become "2 name phone 7".
			slots.add(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getLong(3));
		}
		c.close();
		return slots;
	}

	private void assertCalled(String number) {
		// Consumes the next started intent, so calls must be asserted in the same order as the
		// actions that caused them.
		final Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is compared as the tel URI's scheme-specific part, in the same form the slot
		// stored.
		assertEquals(number, call.getData().getSchemeSpecificPart());
	}

	/** Long-presses a list row and picks the item with this title from its context menu. */
	static void contextItem(View row, String title) {
		assertTrue(row.performLongClick());
		// The long-pressed row's context menu appears as the latest AlertDialog, and its list is
		// searched by item title.
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		final ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItemAtPosition(i).toString())) {
				// Clicking by position with a null view picks the item the same way a tap on that
				// entry would.
				items.performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no menu item has the given title.
		throw new AssertionError("no context menu item " + title);
	}
}
