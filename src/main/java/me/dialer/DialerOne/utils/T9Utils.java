/*
 * Helpers for the T9 contact search. normalizeNumber strips formatting from numbers, and the
 * get*SqlArgs methods turn one filter into the argument arrays for the GLOB placeholders of the
 * name queries. highlightName colours the part of a displayed name or number that the typed keys
 * matched. It tries each possible start position in turn and passes it to matchEnd, which walks
 * through the digits and the text together and skips the characters that isSkipped says do not
 * count.
 */
package me.dialer.DialerOne.utils;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * T9 search helpers. A filter such as curFilter is a run of GLOB classes, one per typed key
 * (key '2' with "ABC" gives "[2ABCabc]"), which matches a name at its start or at the start of
 * any later word.
 */
public final class T9Utils {

	/** Characters that are kept when a number is normalized; all others are formatting. */
	private static final String DIALABLE = "0123456789+*#";

	/** Characters the name queries remove from display_name before matching. */
	private static final String IGNORED_IN_NAME = "'\"()";

	/**
	 * Keeps only the digits, '+', '*' and '#' of a number, so one number written in different
	 * formats gives the same string. Null gives an empty string.
	 */
	public static String normalizeNumber(String number) {
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (DIALABLE.indexOf(c) >= 0) {
				// Example: "+1 (555) 010-2" becomes "+15550102".
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Values for the three name GLOBs, in order: the start of the name, the start of any later
	 * word, and the start of the name with its spaces removed.
	 */
	public static String[] getNameSqlArgs(String curFilter) {
		// The values must follow the order of the placeholders in the query. The third value
		// serves the GLOB on the name with its spaces removed, which is why it equals the first.
		return new String[] {
				curFilter + "*", "*[ ]" + curFilter + "*", curFilter + "*",
		};
	}

	/** Values for (phonetic_name GLOB ? OR phonetic_name GLOB ?): start of the name, of any word. */
	public static String[] getPhoneticNameSqlArgsSDK11(String curFilter) {
		return new String[] {
				curFilter + "*", "*[ ]" + curFilter + "*",
		};
	}

	/**
	 * Values for the six GLOBs over data9, data7 and data8 (phonetic family, given and middle
	 * name): for each column, the start of the name and the start of any later word.
	 */
	public static String[] getPhoneticNameSqlArgsSDK8(String curFilter) {
		String start = curFilter + "*";
		String word = "*[ ]" + curFilter + "*";
		return new String[] {
				start, word, start, word, start, word,
		};
	}

	/**
	 * Colours the part of text typed by digits. A name is matched from its start or from the
	 * start of a later word, each digit standing for itself and the letters of its key as the
	 * query filter does; from the start of the name, spaces are skipped as well, and quotes and
	 * brackets are always skipped. currentT9 holds the letters of keys 1 to 9 at 0 to 8 and the
	 * extra letters of key 0 at 9. With isKorean, a Hangul syllable also matches the key of its
	 * initial consonant. A number is matched anywhere, its formatting characters skipped. Only
	 * the first match is coloured; no match leaves text unchanged.
	 */
	public static void highlightName(Spannable text, String digits, boolean isNumber, String[] currentT9,
			int color, boolean isKorean) {
		if (digits == null || digits.length() == 0) {
			return;
		}
		for (int start = 0; start < text.length(); start++) {
			// A name is tried only at its start or right after a space. A number is tried from
			// each dialable character.
			if (isNumber ? DIALABLE.indexOf(text.charAt(start)) < 0
					: start > 0 && text.charAt(start - 1) != ' ') {
				continue;
			}
			int end = matchEnd(text, start, digits, isNumber, currentT9, isKorean);
			// matchEnd returns -1 when there is no match. Any match consumes at least one
			// character, so its end is above 0.
			if (end > 0) {
				text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				return;
			}
		}
	}

	/** Returns the end of the match of digits starting at start, or -1 when there is none. */
	private static int matchEnd(CharSequence text, int start, String digits, boolean isNumber,
			String[] currentT9, boolean isKorean) {
		int pos = start;
		for (int i = 0; i < digits.length(); i++) {
			char key = digits.charAt(i);
			String keyChars = isNumber ? String.valueOf(key) : getKeyChars(key, currentT9);
			// Example, assuming currentT9 holds JKL, MNO and ABC for keys 5, 6 and 2: from the
			// start of "Jo Ann", digits 526 skip the space, and 5 takes J, 6 takes o and 2 takes
			// A.
			while (pos < text.length() && isSkipped(text.charAt(pos), isNumber, start == 0)) {
				pos++;
			}
			if (pos == text.length()) {
				return -1;
			}
			char c = text.charAt(pos);
			// A character fails when it is not among the key's characters and, in Korean mode, its
			// initial consonant is not on the key either.
			if (keyChars.indexOf(c) < 0 && !(isKorean && !isNumber && KoreanT9Utils.isTypedBy(c, key))) {
				return -1;
			}
			pos++;
		}
		return pos;
	}

	private static boolean isSkipped(char c, boolean isNumber, boolean fromNameStart) {
		if (isNumber) {
			return DIALABLE.indexOf(c) < 0;
		}
		return IGNORED_IN_NAME.indexOf(c) >= 0 || (fromNameStart && c == ' ');
	}

	/** The characters a key matches, as keyPressed puts them into curFilter. */
	private static String getKeyChars(char key, String[] currentT9) {
		if (key == '1') {
			// Keys 1 and 0 add their letters as stored in currentT9. Only keys 2 to 9 also add the
			// lower-case letters.
			return "1" + currentT9[0];
		} else if (key == '0') {
			return "0" + currentT9[0] + currentT9[9];
		} else if (key >= '2' && key <= '9') {
			// Key '2' reads currentT9[1], because entry 0 belongs to key 1.
			String letters = currentT9[key - '1'];
			return key + letters + letters.toLowerCase();
		}
		return String.valueOf(key);
	}
}
