/*
 * Exercises the ways the dialer screen starts a call or an SMS or plays tones. It uses the shared
 * DialerScreen helper to launch with preferences, type, tap and read back what was started. Most
 * checks compare the next started intent, as "action data", or check that nothing was started.
 * Names and numbers come from the helper's fixed contacts and call log, so they must match it.
 * Tone checks run in real time, because the tone generator plays on its own thread, so they poll
 * with timeouts.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;

import static org.robolectric.Shadows.shadowOf;

/** J36-J43: calling and messaging from the dialer screen, and the rules of the call path. */
@RunWith(RobolectricTestRunner.class)
public class DialerCallingTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own screen helper.
	 */
	private final DialerScreen s = new DialerScreen();

	/** The next started activity has this action and this "scheme:number" data. */
	private void assertStarted(String action, String data) {
		// where turns the intent into "action data", so a failure shows the action and the URI
		// together.
		assertEquals(action + " " + data, DialerScreen.where(s.started()));
	}

	@Test
	public void dialButtonCallsTypedNumberAndWithNothingTypedFillsInLastCall() throws Exception {
		s.launch();
		s.type("5550123");
		s.tap(R.id.btnDial);
		// The typed digits come back formatted, and the call's data carries that dashed form.
		assertStarted(Intent.ACTION_CALL, "tel:555-0123");

		// A long press on delete clears the field. Dialling with nothing typed then only fills in
		// the last call's number and starts nothing.
		s.longPress(R.id.T9Delete);
		s.tap(R.id.btnDial);
		assertEquals("+1 202-555-0101", s.dialText());
		s.noneStarted();
	}

	@Test
	public void dialButtonCallsTheRowSelectedWithTheKeys() throws Exception {
		s.launch(false);
		// The row is selected as the keys would select it, then the screen settles, so dial uses
		// the selection instead of typed text and the dial field shows the row's number.
		s.list().setSelection(s.list().getPositionForView(s.row("Boris Chen")));
		s.settle();
		s.tap(R.id.btnDial);
		assertStarted(Intent.ACTION_CALL, "tel:" + s.dialText());
		// Stripping everything but digits checks the number regardless of its formatting.
		assertEquals("2025550111", s.dialText().replaceAll("[^0-9]", ""));
	}

	@Test
	public void tapOnNumberCallsItWhenItsActionIsDial() throws Exception {
		s.pref("action_on_number_click_pref", "Dial_action").launch();
		s.type("5550123");
		s.tap(R.id.dialTxt);
		assertStarted(Intent.ACTION_CALL, "tel:555-0123");
	}

	@Test
	public void rowCallIconCallsAndItsLongPressSendsSms() throws Exception {
		s.pref("hide_call_btn_pref", false).launch();
		s.tapIn("Boris Chen", R.id.call_view);
		assertStarted(Intent.ACTION_CALL, "tel:2025550111");
		s.row("Boris Chen").findViewById(R.id.call_view).performLongClick();
		assertStarted(Intent.ACTION_SENDTO, "sms:2025550111");
	}

	@Test
	public void contactWithSeveralNumbersCallsTheSuperPrimaryElseOffersThemAll() throws Exception {
		s.pref("hide_call_btn_pref", false).launch();
		s.tap(R.id.itemContacts);
		s.tapIn("Anna Bell", R.id.call_view);
		assertStarted(Intent.ACTION_CALL, "tel:+1 202-555-0101");

		// A null selection clears IS_SUPER_PRIMARY on every data row. That leaves no default
		// number, so the next tap must show a chooser with both numbers and start nothing until
		// one is picked.
		final ContentValues notSuper = new ContentValues();
		notSuper.put(Phone.IS_SUPER_PRIMARY, 0);
		s.app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, notSuper, null, null);
		// The reset makes getLatestAlertDialog return the chooser from this tap, not an earlier
		// dialog.
		ShadowAlertDialog.reset();
		s.tapIn("Anna Bell", R.id.call_view);
		s.noneStarted();
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// Item 1 is the second number, and the call carries it in the formatting stored for it.
		shadowOf(chooser).clickOnItem(1);
		assertStarted(Intent.ACTION_CALL, "tel:(202) 555-0102");
	}

	@Test
	public void callIconLongPressWithPrefixOffersSmsSkypeOutAndDialWithPrefix() throws Exception {
		s.pref("hide_call_btn_pref", false).pref("phone_prefix_str_pref", "1010").launch();
		// With a prefix set, the long-press menu has three entries in this order: SMS, a Skype
		// call, and a call with the prefix put straight before the digits.
		final String[][] offered = { { Intent.ACTION_SENDTO, "sms:2025550111" },
				{ Intent.ACTION_CALL, "skype:2025550111" }, { Intent.ACTION_CALL, "tel:10102025550111" } };
		for (int item = 0; item < 3; item++) {
			// Each round resets the shadow and long-presses again, so it clicks in the menu its
			// own long press opened.
			ShadowAlertDialog.reset();
			s.row("Boris Chen").findViewById(R.id.call_view).performLongClick();
			final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(3, offer.getListView().getAdapter().getCount());
			shadowOf(offer).clickOnItem(item);
			assertStarted(offered[item][0], offered[item][1]);
		}
	}

	@Test
	public void rowTapCallsWhenCallByClickIsOn() throws Exception {
		s.pref("call_by_click_contact_pref", true).launch();
		s.tapRow("Boris Chen");
		assertStarted(Intent.ACTION_CALL, "tel:2025550111");
	}

	@Test
	public void rowTapOpensTheContactOrTheCallDetail() throws Exception {
		s.launch();
		s.tapRow("Boris Chen");
		final Intent contact = s.started();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		assertTrue(contact.getDataString(), contact.getDataString().startsWith("content://com.android.contacts/contacts/"));

		// An unknown caller's row opens the call detail with the raw number in contactNumber, not
		// the formatted text the row shows.
		s.tapRow("+1 202-555-0199");
		final Intent detail = s.started();
		assertEquals(CallDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("+12025550199", detail.getStringExtra("contactNumber"));

		// In the Contacts view a row opens through a lookup URI instead of the id URI used from
		// the calls view.
		s.tap(R.id.itemContacts);
		s.tapRow("Carla Diaz");
		final Intent lookup = s.started();
		assertEquals(Intent.ACTION_VIEW, lookup.getAction());
		assertTrue(lookup.getDataString(), lookup.getDataString().startsWith("content://com.android.contacts/contacts/lookup/"));
	}

	@Test
	public void rowPhotoOpensTheContactOrOffersToCreateOne() throws Exception {
		s.launch();
		s.tapIn("Boris Chen", R.id.photo);
		final Intent quick = s.started();
		assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quick.getAction());

		// A row with no contact offers to create one, passing the raw number as the phone extra.
		s.tapIn("+1 202-555-0199", R.id.photo);
		final Intent add = s.started();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("+12025550199", add.getStringExtra("phone"));
	}

	@Test
	public void swipingRowLeftSendsSmsAndRightCalls() throws Exception {
		s.launch();
		// A drag of 320 pixels to the left sends an SMS; the same distance to the right calls.
		s.drag("Boris Chen", -320);
		assertStarted(Intent.ACTION_SENDTO, "sms:2025550111");
		s.drag("Boris Chen", 320);
		assertStarted(Intent.ACTION_CALL, "tel:2025550111");
	}

	@Test
	public void longPressOneWithNothingTypedCallsVoicemail() throws Exception {
		s.launch();
		s.longPress(R.id.btnOne);
		// A voicemail URI with an empty number calls the voicemail box.
		assertStarted(Intent.ACTION_CALL, "voicemail:");
	}

	/**
	 * The tones played (on their own thread, in real time) once that many have come and half a
	 * second more has passed without more.
	 */
	private List<Integer> tones(int count) throws InterruptedException {
		// Waits up to ten seconds (10000000000 ns) for count tones, then 500 ms more, so any
		// surplus tone is caught and fails the exact list comparison.
		final long start = System.nanoTime();
		while (ShadowToneGenerator.getPlayedTones().size() < count && System.nanoTime() - start < 10000000000L) {
			Thread.sleep(10);
		}
		Thread.sleep(500);
		final List<Integer> types = new ArrayList<Integer>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			types.add(tone.type());
		}
		return types;
	}

	@Test
	public void numberPlaysAsDtmfTonesWithPrefixAndGap() throws Exception {
		// The prefix is * and the gap between tones is 300 ms.
		s.pref("dtmf_tone_prefix_pref", "*").pref("dtmf_tone_interval_pref", "300").launch();
		s.type("12");
		final Menu menu = s.optionsMenu();
		// The reset comes after launch, so only tones from the menu action are counted.
		ShadowToneGenerator.reset();
		final long start = System.nanoTime();
		// Performing options item 11 plays the typed number.
		menu.performIdentifierAction(11, 0);
		while (ShadowToneGenerator.getPlayedTones().size() < 3 && System.nanoTime() - start < 10000000000L) {
			Thread.sleep(5);
		}
		final long elapsedMs = (System.nanoTime() - start) / 1000000;
		// Three tones with a 300 ms gap before each of the last two cannot all come before 600 ms,
		// so this shows the interval is applied.
		assertTrue("three tones came within " + elapsedMs + " ms", elapsedMs >= 600);
		// Tone 10 is ToneGenerator's DTMF star tone, from the prefix, followed by one tone per
		// typed digit, 1 then 2.
		assertEquals(Arrays.asList(10, 1, 2), tones(3));

		s.longPress(R.id.T9Delete);
		s.tap(R.id.itemContacts);
		ShadowToneGenerator.reset();
		// Context item 32 on a row plays that row's number: the star tone, then one tone for each
		// of its ten digits.
		s.contextItem(s.row("Boris Chen"), 32);
		assertEquals(Arrays.asList(10, 2, 0, 2, 5, 5, 5, 0, 1, 1, 1), tones(11));

		// Typing 0102 makes the search match a contact's second number. The tones are then of that
		// matched number, ending 0, 1, 0, 2, not of its first.
		s.type("0102");
		ShadowToneGenerator.reset();
		s.contextItem(s.row("Anna Bell"), 32);
		assertEquals(Arrays.asList(10, 2, 0, 2, 5, 5, 5, 0, 1, 0, 2), tones(11));
		// None of the tone actions started an activity.
		s.noneStarted();
	}

	@Test
	public void emergencyAndServiceCodesAreDialledAndLongNumbersGetPlus() throws Exception {
		s.pref("auto_add_plus_before_number_pref", true).launch();
		s.type("112");
		s.tap(R.id.btnDial);
		// An emergency number opens the system dialer with ACTION_DIAL instead of calling
		// directly.
		assertStarted(Intent.ACTION_DIAL, "tel:112");

		s.longPress(R.id.T9Delete);
		s.type("*#06#");
		s.tap(R.id.btnDial);
		// A service code such as *#06# is also only put into the dialer, not called.
		assertStarted(Intent.ACTION_DIAL, "tel:*#06#");

		s.longPress(R.id.T9Delete);
		s.type("12025550123");
		s.tap(R.id.btnDial);
		// With auto-plus on, eleven digits beginning with 1 get a + before the formatted number.
		assertStarted(Intent.ACTION_CALL, "tel:+" + s.dialText());

		s.longPress(R.id.T9Delete);
		s.type("82025550123");
		s.tap(R.id.btnDial);
		// The same length beginning with 8 gets no plus.
		assertStarted(Intent.ACTION_CALL, "tel:" + s.dialText());
	}

	@Test
	public void appClosesAfterCallWhenSet() throws Exception {
		s.pref("close_app_after_call_pref", true).pref("keep_app_in_memory_pref", false).launch();
		s.type("5550123");
		s.tap(R.id.btnDial);
		assertStarted(Intent.ACTION_CALL, "tel:555-0123");
		// Closing after a call finishes the activity once the call intent has been started.
		assertTrue(s.activity.isFinishing());
	}
}
