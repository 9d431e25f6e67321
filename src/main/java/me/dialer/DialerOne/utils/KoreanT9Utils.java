/*
 * Turns typed digits into an SQL GLOB condition on display_name. Each key becomes a character
 * class covering its digit, its Latin letters and the Hangul syllables that begin with the key's
 * consonants. isTypedBy separately tells whether one character is typed by a key. The syllable
 * ranges come from the Unicode layout of precomposed Hangul, where syllables are grouped by
 * initial consonant in INITIALS order.
 */
package me.dialer.DialerOne.utils;

/**
 * Korean T9 search. Hangul names are typed by the initial consonant of each syllable on the
 * Cheonjiin keypad: 4 = ㄱㄲㅋ, 5 = ㄴㄹ, 6 = ㄷㄸㅌ, 7 = ㅂㅃㅍ, 8 = ㅅㅆㅎ, 9 = ㅈㅉㅊ, 0 = ㅇㅁ
 * (keys 1 to 3 hold vowels only). The Latin letters of each key still match, so English names
 * are found as well.
 */
public final class KoreanT9Utils {

	/** The 19 initial consonants in the order of the Hangul syllable block. */
	private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

	/** Consonants of each key, indexed by digit. */
	private static final String[] CONSONANTS = {
		"ㅇㅁ", "", "", "", "ㄱㄲㅋ", "ㄴㄹ", "ㄷㄸㅌ", "ㅂㅃㅍ", "ㅅㅆㅎ", "ㅈㅉㅊ"
	};

	/** Latin letters of each key, indexed by digit. */
	private static final String[] LATIN = {
		"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
	};

	private static final char FIRST_SYLLABLE = '\uAC00';
	private static final char LAST_SYLLABLE = '\uD7A3';
	/** Syllables per initial consonant: 21 vowels times 28 finals. */
	private static final int SYLLABLES_PER_INITIAL = 21 * 28;

	/**
	 * Returns conj followed by a condition on display_name that matches names whose start, or
	 * the start of any later word, is typed by digits; the name with its spaces removed is tried
	 * from its start as well, as for other languages. Every value is written into the SQL, so
	 * the condition has no placeholders. No digits give an empty string, so no condition is
	 * added.
	 */
	public static String addKoreanWhere(String conj, StringBuilder digits) {
		if (digits.length() == 0) {
			return "";
		}
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			pattern.append(getKeyClass(digits.charAt(i)));
		}
		// GLOB is case-sensitive, which is why each class lists Latin letters in both cases. The
		// second GLOB needs a space just before the match, so that it matches at a later word.
		return conj + "(REPLACE(display_name, ' ', '') GLOB '" + pattern + "*'"
				+ " OR display_name GLOB '*[ ]" + pattern + "*')";
	}

	/**
	 * A GLOB class for one typed key: the digit, its Latin letters in both cases, its consonants
	 * and the ranges of syllables starting with them. Other keys match only themselves.
	 */
	private static String getKeyClass(char key) {
		StringBuilder cls = new StringBuilder("[").append(key);
		if (key >= '0' && key <= '9') {
			String latin = LATIN[key - '0'];
			String consonants = CONSONANTS[key - '0'];
			cls.append(latin).append(latin.toLowerCase()).append(consonants);
			for (int i = 0; i < consonants.length(); i++) {
				// Example: ㄴ is at index 2 in INITIALS, so for key 5 its syllables run from U+AC00
				// + 2*588 = U+B098 through U+B2E3.
				char first = (char) (FIRST_SYLLABLE + INITIALS.indexOf(consonants.charAt(i)) * SYLLABLES_PER_INITIAL);
				cls.append(first).append('-').append((char) (first + SYLLABLES_PER_INITIAL - 1));
			}
		}
		return cls.append("]").toString();
	}

	/** Whether c is a Hangul syllable or consonant typed by the digit key. */
	static boolean isTypedBy(char c, char key) {
		if (key < '0' || key > '9') {
			return false;
		}
		if (c >= FIRST_SYLLABLE && c <= LAST_SYLLABLE) {
			// Reduces a syllable to its initial consonant: (c - U+AC00) / 588 is its INITIALS
			// index. For example U+AC00 gives index 0, ㄱ, which key 4 types.
			c = INITIALS.charAt((c - FIRST_SYLLABLE) / SYLLABLES_PER_INITIAL);
		}
		// Keys 1 to 3 have no consonants, so they never match here. Latin letters are not checked
		// by this method.
		return CONSONANTS[key - '0'].indexOf(c) >= 0;
	}
}
