/*
 * Checks the Call log settings. One test sets the display period, turns off grouping, and after
 * back checks the dialer's call-log rows. The other runs the export action and reads the CSV it
 * writes to the backup folder in external storage. Both reach the screen through the Settings
 * helpers, so the dialer starts after Host.start has prepared the app.
 */
package me.dialer.DialerOne.prefs;

import static me.dialer.DialerOne.prefs.Settings.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.os.Environment;
import android.preference.PreferenceActivity;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.host.StartApp;
import me.dialer.DialerOne.utils.ContactsUtils;

/** Call-log settings and the calls export (J65). */
@RunWith(RobolectricTestRunner.class)
public class CallLogPreferenceTest {

	@Test
	public void periodAndGroupingChangeTheCallLog() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final PreferenceActivity screen = (PreferenceActivity) open(dialer, "Call log");
		tap(screen, "default_display_period_pref");
		// Picks the entry labelled 7 in the period list; the stored value is that same string.
		pick("7");
		tap(screen, "group_calls_by_contact_in_calllog_pref");
		assertEquals("7", stored().getString("default_display_period_pref", null));
		assertFalse(stored().getBoolean("group_calls_by_contact_in_calllog_pref", true));

		// Carla Diaz's call of ten days ago is left out, Anna Bell's two calls are two rows.
		back(dialer);
		// With grouping off, one contact's two calls appear as separate rows. firstTexts keeps
		// only each row's leading field, so the check ignores the rest.
		assertEquals(Arrays.asList("Anna Bell", "Boris Chen", "Anna Bell", "+1 202-555-0199"), firstTexts(StartApp.rows(dialer.get())));
	}

	private static List<String> firstTexts(List<String> rows) {
		final List<String> first = new ArrayList<String>();
		for (String row : rows) {
			// Rows are fields joined by " | ", and split takes a regex, so the pipe is escaped.
			// Index 0 is the text before the first separator, or the whole row when there is none.
			first.add(row.split(" \\| ")[0]);
		}
		return first;
	}

	@Test
	public void exportWritesEveryCallNewestFirstToTheBackupFolder() throws Exception {
		final PreferenceActivity screen = (PreferenceActivity) open(launchDialer(), "Call log");
		// The export is a plain preference row found by its title; completion is reported as a
		// toast.
		tap(screen, "Export call log");
		assertEquals(screen.getString(R.string.msg_export_calls_complete), ShadowToast.getTextOfLatestToast());

		// Under the host, external storage is a directory of the test's own in the temp folder.
		final File storage = Environment.getExternalStorageDirectory().getCanonicalFile();
		assertTrue(storage.getPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath()));
		final File csv = new File(storage, "Android/backup/me.dialer.DialerOne/files/calls.csv");
		// The hand-built path must equal ContactsUtils.getBackupDir plus calls.csv, both made
		// canonical, so the helper and the file actually written agree.
		assertEquals(new File(ContactsUtils.getBackupDir(), "calls.csv").getCanonicalFile(), csv);
		final List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.get(0), lines.get(0).startsWith("#Call Log export. "));
		assertEquals("Phone Number;Contact Name;Call Date;Call Duration", lines.get(1));
		// Each expected line is number;name;duration, and an empty name field marks a call with no
		// contact. The date column is left out of the comparison and only checked to be non-empty.
		final String[] calls = { "+12025550101;Anna Bell;02:05", "2025550111;Boris Chen;01:01",
				"+12025550101;Anna Bell;00:00", "+12025550199;;00:42", "+12025550121;Carla Diaz;05:05" };
		// Two header lines, a comment and then the column names, plus one line per call, newest
		// first.
		assertEquals(2 + calls.length, lines.size());
		for (int i = 0; i < calls.length; i++) {
			// Limit -1 keeps trailing empty fields, so every line still yields four values, even
			// one ending in an empty column.
			final String[] values = lines.get(2 + i).split(";", -1);
			assertFalse(lines.get(2 + i), values[2].isEmpty());
			assertEquals(calls[i], values[0] + ";" + values[1] + ";" + values[3]);
		}
	}
}
