/*
 * Exercises the main screen's keypad, T9 search, text search and saved query the way a user does:
 * clicks on the keypad buttons, long clicks, and hardware keys sent through key(). Setup and most
 * lookups come from DialerListsTest. startHost prepares each test, launch or open brings up
 * DialerActivity, and press taps buttons. dial, names, section and rows read back the typed number
 * and the list. called() reads the app's calls from the shadow application's queue of started
 * activities, so each check consumes one entry.
 */
package me.dialer.DialerOne;

import static me.dialer.DialerOne.DialerListsTest.addContact;
import static me.dialer.DialerOne.DialerListsTest.app;
import static me.dialer.DialerOne.DialerListsTest.dial;
import static me.dialer.DialerOne.DialerListsTest.launch;
import static me.dialer.DialerOne.DialerListsTest.launcherIntent;
import static me.dialer.DialerOne.DialerListsTest.names;
import static me.dialer.DialerOne.DialerListsTest.open;
import static me.dialer.DialerOne.DialerListsTest.prefs;
import static me.dialer.DialerOne.DialerListsTest.press;
import static me.dialer.DialerOne.DialerListsTest.rows;
import static me.dialer.DialerOne.DialerListsTest.section;
import static me.dialer.DialerOne.DialerListsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import me.dialer.DialerOne.host.ManagedDialogs;
import me.dialer.DialerOne.host.StartApp;

/**
 * The keypad, T9 and text search on the main screen (J27-J35) and the saved query (J12), pressed
 * as a user presses them; then the mended mode-40 selections they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class DialerTypingTest {

	/**
	 * Every test starts from the same host and contacts that DialerListsTest sets up.
	 */
	@Before
	public void setUp() {
		DialerListsTest.startHost();
	}

	/** A hardware key pressed and released, delivered to the window as the device delivers it. */
	private static void key(Activity activity, int keyCode) throws Exception {
		// Both events share one timestamp and go through the window's ViewRootImpl, so they follow
		// the path of device input through focus and the activity's key callbacks rather than a
		// direct dispatchKeyEvent call.
		final long now = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(
				new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(
				new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
		// Settling afterwards lets work the key posted, such as a list refresh or a started call,
		// finish before the test reads it.
		StartApp.settle(activity);
	}

	/** The number of the call the app placed last. */
	private static String called() {
		// Takes the oldest started activity off the queue, so two calls in one test are read in
		// the order placed; any other started activity fails the action check.
		final Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		// For a tel: URI the scheme-specific part is the number exactly as the app wrote it,
		// formatting included.
		return intent.getData().getSchemeSpecificPart();
	}

	@Test
	public void keysFilterNamesHighlightThemPlayTonesAndVibrate() throws Exception {
		// Touch tones are turned on so the played tones can be counted below.
		prefs().edit().putBoolean("t9_touch_tones_pref", true).commit();
		final DialerActivity activity = launch();
		press(activity, R.id.btnTwo, R.id.btnSix);
		assertEquals("26", dial(activity));
		// Keys 2 and 6 carry A-B-C and M-N-O, so "26" matches names starting "An" and "Bo". Each
		// matching contact appears under the call log header and again under all contacts.
		assertEquals(Arrays.asList("Call log", "Anna Bell", "Boris Chen", "All contacts", "Anna Bell", "Boris Chen"),
				names(activity));
		final ListView list = (ListView) activity.findViewById(R.id.list);
		// Index 4 is the first contact under the all contacts header, after the call log header,
		// two call-log rows and that header at 0 to 3.
		final Spanned name = (Spanned) ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.name)).getText();
		final ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		// Only the two letters matched by the two keys are coloured.
		assertEquals("An", name.subSequence(name.getSpanStart(spans[0]), name.getSpanEnd(spans[0])).toString());
		// One tone plays per key press, and the second, from key six, is DTMF 6; the vibrator
		// records a 20 ms buzz.
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_DTMF_6, ShadowToneGenerator.getPlayedTones().get(1).type());
		assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void backspaceRemovesTheLastKey() throws Exception {
		final DialerActivity activity = launch();
		// A third six narrows the match: A-N-N spells 2-6-6, while the other name's B-O-R spells
		// 2-6-7.
		press(activity, R.id.btnTwo, R.id.btnSix, R.id.btnSix);
		assertEquals(Arrays.asList("Anna Bell"), section(activity, "All contacts"));
		// Delete drops only the last digit, which brings back the wider "26" match.
		press(activity, R.id.T9Delete);
		assertEquals("26", dial(activity));
		assertEquals(Arrays.asList("Anna Bell", "Boris Chen"), section(activity, "All contacts"));
	}

	@Test
	public void tapOnTheNumberOrLongBackspaceClearsAll() throws Exception {
		final DialerActivity activity = launch();
		// Tapping the number field after two keys empties the query, and the list falls back to
		// its four unfiltered rows.
		press(activity, R.id.btnTwo, R.id.btnSix, R.id.dialTxt);
		assertEquals("", dial(activity));
		assertEquals(4, rows(activity).size());
		press(activity, R.id.btnTwo);
		// A long click on delete clears the whole query, not just the last digit; settle lets the
		// list reload before it is counted.
		activity.findViewById(R.id.T9Delete).performLongClick();
		StartApp.settle(activity);
		assertEquals("", dial(activity));
		assertEquals(4, rows(activity).size());
	}

	@Test
	public void longPressOnZeroTypesPlus() throws Exception {
		final DialerActivity activity = launch();
		// Long-pressing zero types a plus instead of a zero, and the list narrows to the entries
		// that match it.
		activity.findViewById(R.id.btnZero).performLongClick();
		StartApp.settle(activity);
		assertEquals("+", dial(activity));
		assertEquals(Arrays.asList("Call log", "Anna Bell", "+1 202-555-0199", "Carla Diaz"), names(activity));
	}

	@Test
	public void longPressOnStarPicksTheKeypadLanguage() throws Exception {
		// A contact with a Cyrillic name gives the Russian keypad something to match.
		addContact("Вера", "Орлова", "202-555-0151", 2, null);
		final DialerActivity activity = launch();
		activity.findViewById(R.id.btnStar).performLongClick();
		// The long press opens a language dialog, the latest alert dialog, whose second item is
		// the Russian keypad.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Russian", prefs().getString("t9_search_def_lang_pref", null));
		// The keypad relabels at once: key two's secondary letters switch to Cyrillic and the zero
		// key's primary label becomes visible.
		assertEquals("АБВГ", ((TextView) activity.findViewById(R.id.twoSecondary)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zeroPrimary).getVisibility());
		// On the Russian layout these three keys spell the start of the Cyrillic name, so only
		// that contact is left.
		press(activity, R.id.btnTwo, R.id.btnThree, R.id.btnSix);
		assertEquals(Arrays.asList("All contacts", "Вера Орлова"), names(activity));
	}

	@Test
	public void longPressOnPoundOpensTheDrawer() throws Exception {
		final DialerActivity activity = launch();
		activity.findViewById(R.id.btnPound).performLongClick();
		// the drawer slides in as frames are drawn
		final Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Twenty steps of 50 ms give the drawer one second of clock time, and drawing the decor
		// view at each step lets the slide animation advance.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			activity.getWindow().getDecorView().draw(new Canvas(frame));
		}
		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void longPressOnTheNumberEditsIt() throws Exception {
		final DialerActivity activity = launch();
		press(activity, R.id.btnTwo, R.id.btnSix);
		activity.findViewById(R.id.dialTxt).performLongClick();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final EditText number = (EditText) dialog.findViewById(3);
		assertEquals("26", number.getText().toString());
		number.setText("0102");
		// Confirming replaces the query with the edited text, and settle lets the list refilter.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.settle(activity);
		assertEquals("0102", dial(activity));
		// Digits entered by hand also search phone numbers, so "0102" lists a contact under the
		// phone numbers header.
		assertEquals(Arrays.asList("Phone numbers", "Anna Bell"), names(activity));
	}

	@Test
	public void searchViewFiltersByTextAndClosesOnSubmit() throws Exception {
		final DialerActivity activity = launch();
		// The search key opens the action bar's SearchView, which is then found by type in the
		// view tree.
		key(activity, KeyEvent.KEYCODE_SEARCH);
		final SearchView search = StartApp.find(activity.getWindow().getDecorView(), SearchView.class);
		assertTrue(search.isShown());
		// setQuery without submit only filters: "Ann" keeps the one matching name in both
		// sections, and the title switches to Search.
		search.setQuery("Ann", false);
		StartApp.settle(activity);
		assertEquals(Arrays.asList("Call log", "Anna Bell", "All contacts", "Anna Bell"), names(activity));
		assertEquals("Search", title(activity));
		// Submitting the same query closes the search view.
		search.setQuery("Ann", true);
		StartApp.settle(activity);
		assertFalse(search.isShown());
	}

	@Test
	public void callKeyCallsTheDigitsOrTheLastCallAndDpadPicksARow() throws Exception {
		final DialerActivity activity = launch();
		press(activity, R.id.btnTwo, R.id.btnSix);
		// With digits typed, the call key calls them as typed.
		key(activity, KeyEvent.KEYCODE_CALL);
		assertEquals("26", called());
		activity.findViewById(R.id.T9Delete).performLongClick();
		StartApp.settle(activity);
		// With an empty query it calls the newest call-log number instead.
		key(activity, KeyEvent.KEYCODE_CALL);
		assertEquals("+12025550101", called());
		// Two presses down move the selection onto a list row; the keypad hides and the number
		// field shows that row's formatted number.
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(View.GONE, activity.findViewById(R.id.keypad).getVisibility());
		assertEquals("(202) 555-0111", dial(activity));
		key(activity, KeyEvent.KEYCODE_CALL);
		// A call from this selected row drops the formatting, so "(202) 555-0111" is called as
		// "2025550111".
		assertEquals("2025550111", called());
	}

	@Test
	public void lastQueryIsShownOnTheNextStart() throws Exception {
		// The pref makes the query typed in the first, destroyed activity appear again in the next
		// launch.
		prefs().edit().putBoolean("save_and_show_last_query_pref", true).commit();
		final ActivityController<DialerActivity> first = open(launcherIntent());
		press(first.get(), R.id.btnTwo, R.id.btnSix);
		first.pause().stop().destroy();
		final DialerActivity activity = launch();
		assertEquals("26", dial(activity));
		assertEquals(Arrays.asList("Anna Bell", "Boris Chen"), section(activity, "All contacts"));
	}

	@Test
	public void queryOutlivesARecreation() throws Exception {
		// No pref is set here, so the query must come back through the recreated activity's saved
		// state.
		final ActivityController<DialerActivity> controller = open(launcherIntent());
		press(controller.get(), R.id.btnTwo, R.id.btnSix);
		controller.recreate();
		StartApp.settle(controller.get());
		assertEquals("26", dial(controller.get()));
		assertEquals(Arrays.asList("Anna Bell", "Boris Chen"), section(controller.get(), "All contacts"));
	}

	@Test
	public void namesAndPhonesMatchANameWithoutItsSpace() throws Exception {
		prefs().edit().putBoolean("t9_names_and_phones_pref", true).commit();
		final DialerActivity activity = launch();
		// "AnnaB": only the name with its spaces taken out matches
		press(activity, R.id.btnTwo, R.id.btnSix, R.id.btnSix, R.id.btnTwo, R.id.btnTwo);
		assertEquals(Arrays.asList("Anna Bell", "Anna Bell"), section(activity, "All contacts"));
		// The keypad query is cleared so that the text search below starts from an empty query.
		activity.findViewById(R.id.T9Delete).performLongClick();
		key(activity, KeyEvent.KEYCODE_SEARCH);
		// Lower-case text finds the same rows as the keys, since "annab" also matches the name
		// with its space removed.
		StartApp.find(activity.getWindow().getDecorView(), SearchView.class).setQuery("annab", false);
		StartApp.settle(activity);
		assertEquals(Arrays.asList("Anna Bell", "Anna Bell"), section(activity, "All contacts"));
	}

	@Test
	public void namesOnlyMatchANameWithoutItsSpace() throws Exception {
		// Limiting the search to names must not lose the match on the name without its space.
		prefs().edit().putBoolean("t9_names_and_phones_pref", true).putBoolean("t9_search_only_by_name_pref", true)
				.commit();
		final DialerActivity activity = launch();
		press(activity, R.id.btnTwo, R.id.btnSix, R.id.btnSix, R.id.btnTwo, R.id.btnTwo);
		assertEquals(Arrays.asList("Anna Bell", "Anna Bell"), section(activity, "All contacts"));
	}

	@Test
	public void contactsOutsideVisibleGroupsMatchNeitherByNameNorByPhoneticName() throws Exception {
		// Adds a contact, gives it a phonetic given name equal to its given name, then takes it
		// out of the visible groups.
		addContact("Karl", "Hidden", "202-555-0171", 2, null);
		final ContentValues values = new ContentValues();
		values.put(StructuredName.PHONETIC_GIVEN_NAME, "Karl");
		app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, StructuredName.GIVEN_NAME + "='Karl'", null);
		values.clear();
		values.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 0);
		app.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
				ContactsContract.Contacts.DISPLAY_NAME + "='Karl Hidden'", null);
		// With phonetic search on, the hidden contact would match by its phonetic name as well as
		// by its name if visibility were ignored.
		prefs().edit().putBoolean("search_in_phonetic_name_pref", true).commit();
		DialerActivity activity = launch();
		// Keys 5, 2 and 7 spell the first letters of the hidden contact's name, yet the list must
		// leave it out.
		press(activity, R.id.btnFive, R.id.btnTwo, R.id.btnSeven);
		assertEquals(Arrays.asList("All contacts", "Carla Diaz"), names(activity));
		// A fresh launch with names and phones search turned on must leave it out as well.
		prefs().edit().putBoolean("t9_names_and_phones_pref", true).commit();
		activity = launch();
		press(activity, R.id.btnFive, R.id.btnTwo, R.id.btnSeven);
		assertEquals(Arrays.asList("All contacts", "Carla Diaz"), names(activity));
	}

	@Test
	public void callKeyCallsTheSelectedPhoneNumberRow() throws Exception {
		final DialerActivity activity = launch();
		// Digits 0102 list a phone-number match; one press down selects it, and the call key calls
		// that row's number.
		press(activity, R.id.btnZero, R.id.btnOne, R.id.btnZero, R.id.btnTwo);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		key(activity, KeyEvent.KEYCODE_CALL);
		// Here the called number keeps the formatting the row shows.
		assertEquals("(202) 555-0102", called());
	}
}
