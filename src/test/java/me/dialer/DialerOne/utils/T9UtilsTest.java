/*
 * Checks T9 name and number matching. curFilter rebuilds the bracket pattern the dialer keeps for
 * typed digits, and T9Utils turns it into GLOB arguments. Those arguments run against an in-memory
 * SQLite table of display names, one row of which also has phonetic fields. Other tests check the
 * span highlightName places over the matched part of a name or number, and what normalizeNumber
 * keeps. EN is shared with KoreanT9UtilsTest.
 */
package me.dialer.DialerOne.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class T9UtilsTest {

	/** English key letters in the resource layout: index 0 = key 1, 1 to 8 = keys 2 to 9, 9 = key 0. */
	static final String[] EN = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ""};

	/** The name condition of DialerActivity's contacts query (mode 10). */
	private static final String NAME_WHERE = "(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', '') GLOB ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(display_name, '''', ''), '\"', ''), '(', ''), ')', ''), ' ', '') GLOB ?)";

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = SQLiteDatabase.create(null);
		// Only the last row fills the phonetic columns; the others hold a display name alone.
		db.execSQL("CREATE TABLE c (display_name TEXT, phonetic_name TEXT, data9 TEXT, data7 TEXT, data8 TEXT)");
		for (String name : new String[] {"John Smith", "Bob (Jones)", "24 Hour Taxi"}) {
			db.execSQL("INSERT INTO c (display_name) VALUES (?)", new Object[] {name});
		}
		db.execSQL("INSERT INTO c VALUES ('Yamada', 'yamada taro', 'yamada', 'taro', NULL)");
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** Builds curFilter as DialerActivity.keyPressed does. */
	static String curFilter(String digits, String[] t9) {
		StringBuilder sb = new StringBuilder();
		for (char d : digits.toCharArray()) {
			// Key 0 draws on EN[0] and EN[9], both empty, and key 1 on EN[0]; a digit d from 2 to
			// 9 uses EN[d - 1]. Example: 2 gives [2ABCabc], 0 gives [0] and 1 gives [1].
			String keys = d == '0' ? t9[0] + t9[9] : t9[d == '1' ? 0 : d - '1'];
			// Letters are listed in both cases because GLOB is case-sensitive.
			sb.append('[').append(d).append(keys).append(d == '0' || d == '1' ? "" : keys.toLowerCase()).append(']');
		}
		return sb.toString();
	}

	private List<String> names(String where, String[] args) {
		List<String> names = new ArrayList<String>();
		// The args are bound to the ? marks in order.
		Cursor c = db.rawQuery("SELECT display_name FROM c WHERE " + where + " ORDER BY display_name", args);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	private List<String> byName(String digits) {
		// getNameSqlArgs supplies one argument for each of the three ? marks in NAME_WHERE.
		return names(NAME_WHERE, T9Utils.getNameSqlArgs(curFilter(digits, EN)));
	}

	@Test
	public void keysMatchNameAtStartOfAnyWordOnly() {
		assertEquals(List.of("John Smith"), byName("5646"));  // JOHN
		assertEquals(List.of("John Smith"), byName("7648"));  // SMIT
		// The bracket before the surname is removed by REPLACE, so the surname still starts a
		// word.
		assertEquals(List.of("Bob (Jones)"), byName("5663")); // JONE, brackets ignored
		// Matching from inside a word is excluded.
		assertEquals(List.of(), byName("646"));               // OHN, inside a word
	}

	@Test
	public void keysMatchAcrossWordsWithSpacesRemoved() {
		// These six letters match only the space-stripped form of the name, the first name plus
		// the start of the surname.
		assertEquals(List.of("John Smith"), byName("564676")); // JOHNSM
	}

	@Test
	public void digitsMatchThemselves() {
		// Each bracket class includes the digit itself, so digits in a name match.
		assertEquals(List.of("24 Hour Taxi"), byName("24"));
	}

	@Test
	public void phoneticPatternsMatchStartOfAnyWord() {
		String filter = curFilter("8276", EN); // TARO
		assertEquals(List.of("Yamada"), names("(phonetic_name GLOB ? OR phonetic_name GLOB ?)",
				T9Utils.getPhoneticNameSqlArgsSDK11(filter)));
		assertEquals(List.of("Yamada"), names("((data9 GLOB ? OR data9 GLOB ?) OR (data7 GLOB ? OR data7 GLOB ?) OR (data8 GLOB ? OR data8 GLOB ?))",
				T9Utils.getPhoneticNameSqlArgsSDK8(filter)));
	}

	private static String highlighted(String text, String digits, boolean isNumber) {
		Spannable s = new SpannableString(text);
		// Highlights with the Korean matching off; the red colour is then checked on the one span
		// expected.
		T9Utils.highlightName(s, digits, isNumber, EN, 0xffff0000, false);
		ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(0xffff0000, spans[0].getForegroundColor());
		// Returns the highlighted substring, so the tests compare text instead of offsets.
		return text.substring(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0]));
	}

	@Test
	public void highlightsMatchedStartOfWordInName() {
		assertEquals("Smi", highlighted("John Smith", "764", false));
	}

	@Test
	public void highlightsNameMatchedAcrossWords() {
		// The span includes the space between the words, because the match runs across it.
		assertEquals("John S", highlighted("John Smith", "56467", false));
	}

	@Test
	public void highlightsDigitsOfNumberIgnoringSeparators() {
		// The separator inside the matched digits falls within the span, while the country code
		// before them is left out.
		assertEquals("650-2", highlighted("+1 650-253-0000", "6502", true));
	}

	@Test
	public void normalizeNumberKeepsOnlyDialableCharacters() {
		// Spaces, brackets, dashes and dots are dropped; digits, plus, star and hash stay.
		assertEquals("+16502530000*#", T9Utils.normalizeNumber("+1 (650) 253-00.00 *#"));
		// Null gives an empty string.
		assertEquals("", T9Utils.normalizeNumber(null));
	}
}
