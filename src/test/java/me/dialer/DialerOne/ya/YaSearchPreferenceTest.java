/*
 * Opens the YaSearchPreference screen through StartApp and taps its first two rows as a user
 * would. The switch row sets ya_search_enabled_pref and raises DialerPreference.isRestartRequired.
 * The update row fetches a word list from the YaSearchStandIn service started before each test. A
 * successful update replaces the words in the YaWordsDatabaseHelper provider, raises
 * YaUtils.getDbVersion to 1 and writes words.txt to the backup directory. A failed update only
 * shows an error toast and changes none of these.
 */
package me.dialer.DialerOne.ya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import me.dialer.DialerOne.host.StartApp;
import me.dialer.DialerOne.host.YaSearchStandIn;
import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.YaSearchPreference;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.ya.db.YaWordsDatabaseHelper;

/** J69: the company search settings screen and its keyword list update from the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class YaSearchPreferenceTest {

	/**
	 * Adapter positions of the rows the tests tap: the on/off switch at 0, the word-list update at
	 * 1.
	 */
	private static final int SWITCH = 0;
	private static final int UPDATE = 1;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * A successful update leaves its copy of the served list here. The first test compares it byte
	 * for byte with YaSearchStandIn.WORDS_FILE, and the second expects it absent.
	 */
	private final File backupWords = new File(ContactsUtils.getBackupDir(), "words.txt");
	private YaSearchStandIn standIn;

	@Before
	public void startService() throws Exception {
		standIn = YaSearchStandIn.start(0);
		// The flag is static, so a value left by an earlier test would satisfy or spoil the
		// assertions on it.
		DialerPreference.isRestartRequired = false;
	}

	@After
	public void stopService() {
		standIn.stop();
	}

	@Test
	public void switchTurnsSearchOnAndUpdateLoadsServedWordsIntoProvider() throws Exception {
		// Points the update at the service's words file. Without this address the update fails, as
		// in the second test.
		prefs.edit().putString("ya_words_url_pref", standIn.wordsUrl()).commit();
		final ListView list = open();
		// The provider is in use with the bundled list before the update.
		assertTrue(words().contains("аптека"));

		click(list, SWITCH);
		assertTrue(prefs.getBoolean("ya_search_enabled_pref", false));
		// Turning company search on is expected to ask for a restart.
		assertTrue(DialerPreference.isRestartRequired);

		click(list, UPDATE);
		// The tap shows this toast at once, and the fetch finishes later.
		assertEquals("Updating...", ShadowToast.getTextOfLatestToast());
		// The version stays 0 until the fetched list is stored, so the test allows up to 100
		// rounds of 50 ms (about 5 s).
		for (int i = 0; i < 100 && YaUtils.getDbVersion(app) == 0; i++) {
			idle();
		}
		assertEquals(1, YaUtils.getDbVersion(app));
		// Both files are read as UTF-8, so the copy must match the served file exactly, including
		// the non-ASCII words.
		assertEquals(new String(Files.readAllBytes(new File(YaSearchStandIn.WORDS_FILE).toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(backupWords.toPath()), StandardCharsets.UTF_8));
		final List<String> words = words();
		assertTrue(words.toString(), words.contains("bakery"));
		// The bundled word is gone, so the update replaces the list rather than adding to it.
		assertFalse(words.contains("аптека"));
	}

	@Test
	public void failedFetchShowsErrorToastAndKeepsTheList() throws Exception {
		final ListView list = open();

		// No address of the list set.
		click(list, UPDATE);
		// With no address, tapping and idling the main looper is enough to show this toast, and no
		// polling is needed.
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Error while updating: "));
		// A failed update leaves the restart flag as the @Before set it.
		assertFalse(DialerPreference.isRestartRequired);

		// The service has no such file.
		ShadowToast.reset();
		// The service has no missing.txt, and the failed request surfaces as a
		// FileNotFoundException in the toast text.
		prefs.edit().putString("ya_words_url_pref", standIn.wordsUrl().replace("words.txt", "missing.txt")).commit();
		click(list, UPDATE);
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
			idle();
		}
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
				ShadowToast.getTextOfLatestToast().toString().startsWith("Error while updating: java.io.FileNotFoundException"));
		// After a failure the version stays 0, no backup is written, and the bundled words are
		// still served.
		assertEquals(0, YaUtils.getDbVersion(app));
		assertFalse(backupWords.exists());
		assertTrue(words().contains("аптека"));
	}

	private ListView open() throws Exception {
		return ((PreferenceActivity) StartApp.launch(new Intent(app, YaSearchPreference.class))).getListView();
	}

	/** Taps the row as the user does: the list hands the tap to the preference screen. */
	private static void click(ListView list, int position) {
		// getView builds a fresh row for the position (null convertView) to hand to
		// performItemClick. Idling then runs whatever the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle() throws InterruptedException {
		// Gives background work 50 ms, then runs what it posted to the main looper.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> words() {
		// The query is made with a null sort order, so the words come back in the provider's
		// default order.
		final Cursor cursor = app.getContentResolver().query(YaWordsDatabaseHelper.CONTENT_URI, new String[] {"word"}, null, null, null);
		final List<String> words = new ArrayList<String>();
		while (cursor.moveToNext()) {
			words.add(cursor.getString(0));
		}
		cursor.close();
		return words;
	}
}
