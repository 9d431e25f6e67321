/*
 * Robolectric tests of CallDetailActivity. Each test opens it either from the dialer, by tapping
 * or long-pressing a call-log row and taking the started intent, or directly with name and number
 * extras. It then drives the list and menus and checks the rows, the row icons, the intents
 * started and the call log left in the content provider. open builds and settles the activity, and
 * callLog reads the numbers back for comparison.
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
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import me.dialer.DialerOne.host.Host;
import me.dialer.DialerOne.host.StartApp;

/** J51: the calls of one contact or number, opened from a call-log row of the dialer. */
@RunWith(RobolectricTestRunner.class)
public class CallDetailTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Marking the first launch as done and the what's-new dialog as shown for this version
		// keeps those screens from opening over the dialer.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_first_launch_pref", false)
				.putString("show_whatsnew_dialog_prefs", About.getAppVersion(app))
				// a tap on a call-log row opens its calls, not the contact
				.putBoolean("is_open_contact_info_in_calls_pref", false).commit();
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void tapOnACallLogRowListsThatContactsCallsAndATapCallsAndCloses() throws Exception {
		final Activity dialer = StartApp.launch(null);
		final ListView rows = (ListView) dialer.findViewById(R.id.list);
		// Anna Bell's row: one answered call and one missed call
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		final Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(CallDetailActivity.class.getName(), open.getComponent().getClassName());

		final Activity detail = open(open);
		final ListView calls = (ListView) detail.findViewById(R.id.callDetailList);
		final List<String> texts = StartApp.rows(calls);
		assertEquals(2, texts.size());
		// Only each row's tail is compared: type label, number and duration. The durations put the
		// answered call first and the zero-length missed call second.
		assertTrue(texts.get(0), texts.get(0).endsWith(" | Mobile | +1 202-555-0101 | 02:05"));
		assertTrue(texts.get(1), texts.get(1).endsWith(" | Mobile | +1 202-555-0101 | 00:00"));
		assertEquals(R.drawable.ic_call_log_list_incoming_call, icon(calls, 0));
		assertEquals(R.drawable.ic_call_log_list_missed_call, icon(calls, 1));

		calls.performItemClick(calls.getChildAt(0), 0, calls.getItemIdAtPosition(0));
		final Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("+1 202-555-0101", call.getData().getSchemeSpecificPart());
		// A tap on a call both starts ACTION_CALL with the row's number and finishes the detail
		// screen.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void clearCallLogRemovesOnlyThisContactsCallsAfterConfirming() throws Exception {
		final Activity detail = open(anna());
		// The options-panel item performed here must exist, since its action returns true, and it
		// opens the confirmation dialog used next.
		assertTrue(detail.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 10, 0));
		assertEquals(5, callLog().size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.settle(detail);

		// Five calls before and three after: both entries of this contact's number are gone, and
		// the other numbers keep their newest-first order.
		assertEquals("[2025550111, +12025550199, +12025550121]", callLog().toString());
		// Zero children means the list was emptied once the dialog's positive button ran.
		assertEquals(0, ((ListView) detail.findViewById(R.id.callDetailList)).getChildCount());
	}

	@Test
	public void contextMenuSendsAnSmsOrRemovesOneCall() throws Exception {
		final Activity detail = open(anna());
		final ListView calls = (ListView) detail.findViewById(R.id.callDetailList);
		SpeedDialTest.contextItem(calls.getChildAt(1), "Send SMS");
		final Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS URI carries the number with its plus sign percent-encoded as %2B.
		assertEquals("sms:%2B12025550101", sms.getData().toString());

		SpeedDialTest.contextItem(calls.getChildAt(1), "Remove from call log");
		StartApp.settle(detail);
		// Removing one call leaves one row, and the call log shrinks by that one entry while the
		// contact's other call stays.
		assertEquals(1, calls.getChildCount());
		assertEquals("[+12025550101, 2025550111, +12025550199, +12025550121]", callLog().toString());
	}

	@Test
	public void callsOfANumberWithoutContactAreFoundByNumber() throws Exception {
		final Activity dialer = StartApp.launch(null);
		// the row of +1 202-555-0199, which belongs to no contact
		SpeedDialTest.contextItem(((ListView) dialer.findViewById(R.id.list)).getChildAt(2), "Show calls");
		final Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(CallDetailActivity.class.getName(), open.getComponent().getClassName());

		final List<String> texts = StartApp.rows((ListView) open(open).findViewById(R.id.callDetailList));
		assertEquals(1, texts.size());
		// A number with no contact has no type label, so its row ends with the number and duration
		// only.
		assertTrue(texts.get(0), texts.get(0).endsWith(" | +1 202-555-0199 | 00:42"));
	}

	/** The intent the dialer sends for Anna Bell's call-log row. */
	private Intent anna() {
		// Used by tests that skip StartApp.launch, so Host.start runs here before the activity is
		// built.
		Host.start(app);
		return new Intent(app, CallDetailActivity.class).putExtra("contactName", "Anna Bell")
				.putExtra("contactNumber", "+12025550101");
	}

	/** The numbers of the call log, newest first. */
	private List<String> callLog() {
		final List<String> numbers = new ArrayList<String>();
		final Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
				null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		while (c.moveToNext()) {
			numbers.add(c.getString(0));
		}
		c.close();
		return numbers;
	}

	private static int icon(ListView calls, int row) {
		// The shadow reports which drawable resource the row's icon was created from, so the call
		// type can be compared by resource id.
		return shadowOf(((ImageView) calls.getChildAt(row).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private Activity open(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume before settle runs.
		final Activity detail = Robolectric.buildActivity(CallDetailActivity.class, intent).setup().get();
		StartApp.settle(detail);
		return detail;
	}
}
