/*
 * Checks Korean T9 matching. The condition from KoreanT9Utils.addKoreanWhere runs against an
 * in-memory SQLite table of display names, and the matched names are compared with the expected
 * ones. Keys match the initial consonant of each Hangul syllable, in later words and across joined
 * words, while Latin names still match by letters. One test also checks that highlightName marks
 * the syllables typed by their consonants.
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
public class KoreanT9UtilsTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		// A null path creates an in-memory database, new for each test and closed after it.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE c (display_name TEXT)");
		for (String name : new String[] {"홍길동", "김철수", "Kim Minsu", "이 순신"}) {
			db.execSQL("INSERT INTO c VALUES (?)", new Object[] {name});
		}
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** Runs the condition as the contacts query does, with no arguments. */
	private List<String> names(String digits) {
		List<String> names = new ArrayList<String>();
		// The condition comes back starting with its connector, so 1=1 gives it something to join.
		// With no digits it is empty and every name matches.
		String where = "1=1" + KoreanT9Utils.addKoreanWhere(" AND ", new StringBuilder(digits));
		// No bind arguments are passed, so the condition must be complete SQL on its own; ORDER BY
		// fixes the list order.
		Cursor c = db.rawQuery("SELECT display_name FROM c WHERE " + where + " ORDER BY display_name", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	@Test
	public void syllablesMatchByInitialConsonant() {
		assertEquals(List.of("홍길동"), names("846"));   // ㅎ ㄱ ㄷ
		assertEquals(List.of("김철수"), names("49"));    // ㄱ ㅊ
	}

	@Test
	public void laterWordsAndWordsJoinedMatch() {
		assertEquals(List.of("이 순신"), names("88"));   // ㅅ ㅅ
		assertEquals(List.of("이 순신"), names("088"));  // ㅇ ㅅ ㅅ
	}

	@Test
	public void latinLettersStillMatch() {
		assertEquals(List.of("Kim Minsu"), names("546")); // KIM
	}

	@Test
	public void noDigitsAddNoCondition() {
		// No digits yield no text at all, not even the connector.
		assertEquals("", KoreanT9Utils.addKoreanWhere(" AND ", new StringBuilder()));
	}

	@Test
	public void highlightsSyllablesTypedByInitialConsonant() {
		Spannable s = new SpannableString("홍길동");
		// Uses the English key letters from T9UtilsTest; the last argument is true here and false
		// in T9UtilsTest's highlighting.
		T9Utils.highlightName(s, "84", false, T9UtilsTest.EN, 0xff00ff00, true);
		ForegroundColorSpan span = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
		assertEquals(0, s.getSpanStart(span));
		// Two keys cover the first two syllables, so the span runs from index 0 to 2.
		assertEquals(2, s.getSpanEnd(span));
	}
}
