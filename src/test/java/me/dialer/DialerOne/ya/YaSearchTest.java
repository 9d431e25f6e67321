/*
 * Drives the company search from the dialer against the YaSearchStandIn service started before
 * each test. Typed digits bring up keyword rows, and the search button either searches the typed
 * text or, with no text, turns search on. YaCompanyResultActivity lists companies near a fixed GPS
 * fix, calls them and opens one. Preferences are committed before any launch so the app reads the
 * service's search URL with search on. Results are read as row texts through StartApp helpers and
 * as started intents through Robolectric shadows.
 */
package me.dialer.DialerOne.ya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.host.StartApp;
import me.dialer.DialerOne.host.YaSearchStandIn;

/**
 * J24, J48, J52: keyword rows in the dialer and the company search near the phone's location,
 * against the organisation search stand-in. The phone is at longitude 37.62, latitude 55.75.
 */
@RunWith(RobolectricTestRunner.class)
public class YaSearchTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private YaSearchStandIn standIn;

	@Before
	public void startService() throws Exception {
		standIn = YaSearchStandIn.start(0);
		// commit() writes synchronously, so these values are in place before a test launches the
		// dialer; a test may override one before launching.
		prefs.edit()
				.putString("ya_search_url_pref", standIn.searchUrl())
				.putBoolean("ya_search_enabled_pref", true)
				.putBoolean("is_first_launch_pref", false)
				.commit();
	}

	@After
	public void stopService() {
		standIn.stop();
	}

	@Test
	public void typingThreeKeysListsKeywordsAndRowOpensCompanySearch() throws Exception {
		final Activity dialer = StartApp.launch(null);
		// On a phone keypad 7, 4 and 2 carry p, h and a, the start of "pharmacy", which is why
		// that keyword shows.
		for (int key : new int[] {R.id.btnSeven, R.id.btnFour, R.id.btnTwo}) {
			dialer.findViewById(key).performClick();
		}
		StartApp.settle(dialer);
		// A "Company search" header row comes before the matching keywords.
		assertEquals(Arrays.asList("Company search", "pharmacy"), StartApp.rows(dialer));

		// Tapping the keyword row must start YaCompanyResultActivity with that keyword as its
		// extra.
		click((ListView) dialer.findViewById(R.id.list), "pharmacy");
		assertSearchStarted(dialer, "pharmacy");
	}

	@Test
	public void yaButtonSearchesTypedText() throws Exception {
		final Activity dialer = StartApp.launch(null);
		// A down and an up of the search key open the dialer's SearchView. setQuery then fills it
		// without submitting (false).
		dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		// No contact, call or keyword has this text, so the button shows.
		StartApp.find(dialer.getWindow().getDecorView(), SearchView.class).setQuery("bakery", false);
		StartApp.settle(dialer);
		final View button = dialer.findViewById(R.id.btnYaSearch);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertSearchStarted(dialer, "bakery");
	}

	@Test
	public void yaButtonWithoutTextTurnsSearchOn() throws Exception {
		// Search is turned off before launch, so the button press has something to turn on.
		prefs.edit().putBoolean("ya_search_enabled_pref", false).commit();
		final Activity dialer = StartApp.launch(null);
		// The button is hidden without text; its press is this branch of the click handler.
		dialer.findViewById(R.id.btnYaSearch).performClick();
		StartApp.settle(dialer);
		assertTrue(prefs.getBoolean("ya_search_enabled_pref", false));
		// Under the four call-log rows, the keywords with the best rated first.
		final List<String> rows = StartApp.rows(dialer);
		// Rows 0 to 3 are the call-log rows, so the header is row 4 and the top keyword row 5. Any
		// of the three synonyms is accepted there.
		assertEquals("Company search", rows.get(4));
		assertTrue(rows.get(5), rows.get(5).matches("аптека|pharmacy|drugstore"));
	}

	@Test
	public void companiesNearestFirstCallOrChooseAPhoneAndOpenOne() throws Exception {
		// GPS is on, with the fix at the phone's place.
		final Activity result = openResults(true, "pharmacy");
		// Night Pharmacy No. 7, 4 km away, is outside the first area searched.
		assertEquals(Arrays.asList(
				"Linden Pharmacy | 3 Linden Lane (46 m) | Phone | +7 (495) 555-01-01",
				"Green Cross | 14 Garden Row (219 m) | Phone | +7 (495) 555-01-02"), rows(result));

		final ListView list = (ListView) result.findViewById(R.id.companylist);
		// The first row's call button dials at once. The second row's button opens a chooser of
		// two numbers, and item 1 dials the second of them.
		list.getChildAt(0).findViewById(R.id.call_view).performClick();
		assertCalled("+7 (495) 555-01-01");

		list.getChildAt(1).findViewById(R.id.call_view).performClick();
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(1);
		assertCalled("+7 (495) 555-01-03");

		click(list, "Green Cross");
		// The row tap only records the intent. StartApp.launch then starts the company view from
		// it so its fields can be read.
		final Intent open = shadowOf(result).getNextStartedActivity();
		assertEquals(YaCompanyViewActivity.class.getName(), open.getComponent().getClassName());
		final Activity view = StartApp.launch(open);
		assertEquals("Green Cross", ((TextView) view.findViewById(R.id.ya_company_title)).getText().toString());
		assertEquals("14 Garden Row", ((TextView) view.findViewById(R.id.ya_company_address)).getText().toString());
		final ListView phones = (ListView) view.findViewById(R.id.ya_company_phones);
		assertEquals(2, phones.getCount());
		// Taps item 1 of the phone list, the second number, which must dial the same number the
		// chooser's item 1 did.
		phones.performItemClick(phones.getChildAt(1), 1, 1);
		assertCalled("+7 (495) 555-01-03");
	}

	@Test
	public void searchWidensTheAreaWhileNothingIsFound() throws Exception {
		// The only taxi firm is 2.2 km north: outside 0.02 degrees, inside 0.05.
		assertEquals(Arrays.asList("Swift Cabs | 2 Depot Street (2.2 km) | Phone | +7 (495) 555-01-05"),
				rows(openResults(true, "taxi")));
		// The airport is 24 km away, found only in the widest area.
		assertEquals(Arrays.asList("Southfield Airport | Southfield (24.3 km) | Phone | +7 (495) 555-01-13"),
				rows(openResults(true, "airport")));
	}

	@Test
	public void withoutLocationProviderSaysSo() throws Exception {
		// With every provider off there is no fix, so the empty view carries unable_location_msg
		// and the list stays empty.
		final Activity result = openResults(false, "pharmacy");
		assertEquals(app.getString(R.string.unable_location_msg),
				((TextView) result.findViewById(R.id.txtEmpty)).getText().toString());
		assertTrue(rows(result).isEmpty());
	}

	/**
	 * The host's part: GPS on with a fix at the phone's place, or every provider off. Then the
	 * company search opens as the dialer opens it.
	 */
	private Activity openResults(boolean gps, String keyword) throws Exception {
		final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// NETWORK_PROVIDER is switched off every time, so GPS is the only source. With gps false,
		// no provider is enabled at all.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Only with gps true is a last known location seeded.
		if (gps) {
			final Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLongitude(37.62);
			fix.setLatitude(55.75);
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
		return StartApp.launch(new Intent(app, YaCompanyResultActivity.class)
				.putExtra(YaCompanyResultActivity.EXTRA_SEARCH_KEYWORD, keyword));
	}

	/** The texts of each company row, joined by " | ". */
	private static List<String> rows(Activity result) {
		final ListView list = (ListView) result.findViewById(R.id.companylist);
		return StartApp.rows(list);
	}

	/** Taps the shown row that contains the text, as the user does. */
	private static void click(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			final StringBuilder texts = new StringBuilder();
			StartApp.visibleTexts(row, texts);
			if (texts.toString().contains(text)) {
				final int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// No laid-out row contained the text.
		throw new AssertionError("No row with " + text);
	}

	private static void assertSearchStarted(Activity dialer, String keyword) {
		// getNextStartedActivity consumes the intent, so each check reads the next activity the
		// dialer started.
		final Intent started = shadowOf(dialer).getNextStartedActivity();
		assertEquals(YaCompanyResultActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(keyword, started.getStringExtra(YaCompanyResultActivity.EXTRA_SEARCH_KEYWORD));
	}

	private void assertCalled(String number) {
		// The intent is consumed, so successive assertCalled calls check the calls in the order
		// they were made.
		final Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Uri.encode escapes + and spaces but keeps parentheses, so "+7 (495)" appears as
		// "%2B7%20(495)".
		assertEquals("tel:" + android.net.Uri.encode(number), call.getDataString());
	}
}
