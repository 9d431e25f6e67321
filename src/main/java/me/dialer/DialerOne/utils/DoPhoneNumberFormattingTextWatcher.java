/*
 * Keeps an editable phone number field formatted while the user types, and offers two helpers for
 * whole numbers. All of them use the country code given to the constructor. afterTextChanged
 * rebuilds the whole formatted text on each edit by replaying the dialable characters through one
 * AsYouTypeFormatter, and it uses mSelfChange to ignore the edit it makes itself.
 * formatUsingLibPhoneNumber and getDescriptionForNumber parse a single number through
 * PhoneNumberUtil and never touch the formatter.
 */
package me.dialer.DialerOne.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Formats a phone number field as it is typed, for the country given at construction, and
 * formats or describes whole numbers for that country. After any change, including a
 * replacement of the whole text, the field is formatted again from its dialable characters.
 */
public class DoPhoneNumberFormattingTextWatcher implements TextWatcher {

	private final String mCountryIso;
	private final AsYouTypeFormatter mFormatter;
	/** Set while this watcher writes the formatted text, so that change is not formatted again. */
	private boolean mSelfChange;

	public DoPhoneNumberFormattingTextWatcher(String countryIso) {
		mCountryIso = countryIso;
		// The formatter keeps state between inputDigit calls, so the watcher reuses this one
		// instance and clears it before each replay.
		mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryIso);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Feeds the digits, '+', '*' and '#' of the text to the formatter and puts the result in
	 * place of the text, keeping the cursor after the same dialable character. A text holding a
	 * letter or a pause or wait character (',' or ';') is left as it is, as the formatter would
	 * drop them.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (mSelfChange) {
			return;
		}
		// getSelectionEnd is -1 when the text has no cursor. In that case no character counts as
		// before the cursor and lastBeforeCursor stays -1.
		int cursor = Selection.getSelectionEnd(s);
		int lastBeforeCursor = -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetter(c) || c == ',' || c == ';') {
				return;
			}
			// Tracks the last dialable character left of the cursor. For "12|3", with the cursor
			// at 2, this is index 1, the '2'.
			if (i < cursor && isDialable(c)) {
				lastBeforeCursor = i;
			}
		}
		// Clearing drops what was fed on the previous change, because the whole text is fed in
		// again.
		mFormatter.clear();
		String formatted = "";
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i == lastBeforeCursor) {
				// The formatter records where this character ends up in its output, so the cursor
				// can be placed by it after separators have been inserted.
				formatted = mFormatter.inputDigitAndRememberPosition(c);
			} else if (isDialable(c)) {
				formatted = mFormatter.inputDigit(c);
			}
		}
		// When formatting changes nothing, the Editable is left alone. Other watchers then see no
		// extra change, and the cursor stays where it is.
		if (formatted.contentEquals(s)) {
			return;
		}
		mSelfChange = true;
		// replace calls this watcher again at once. With mSelfChange set, that nested call returns
		// without doing anything.
		s.replace(0, s.length(), formatted);
		if (lastBeforeCursor >= 0) {
			Selection.setSelection(s, mFormatter.getRememberedPosition());
		} else if (cursor >= 0) {
			// When no dialable character lies before the cursor, the cursor moves to the start of
			// the text.
			Selection.setSelection(s, 0);
		}
		mSelfChange = false;
	}

	private static boolean isDialable(char c) {
		return (c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#';
	}

	/**
	 * Formats number for the country, keeping it in the form it was written in (international
	 * with '+', national otherwise). A number that cannot be parsed is returned unchanged.
	 */
	public String formatUsingLibPhoneNumber(String number) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			// parseAndKeepRawInput keeps the text as it was typed, and formatInOriginalFormat
			// needs that text to tell how the number was written.
			Phonenumber.PhoneNumber parsed = util.parseAndKeepRawInput(number, mCountryIso);
			return util.formatInOriginalFormat(parsed, mCountryIso);
		} catch (NumberParseException e) {
			return number;
		}
	}

	/**
	 * Describes number by its type, such as "Mobile" or "Fixed line", followed by the name of
	 * its country when that is not the formatter's country, e.g. "Mobile, Germany". Returns an
	 * empty string when nothing is known about the number.
	 */
	public String getDescriptionForNumber(String number) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber parsed;
		try {
			parsed = util.parse(number, mCountryIso);
		} catch (NumberParseException e) {
			return "";
		}
		StringBuilder description = new StringBuilder();
		PhoneNumberUtil.PhoneNumberType type = util.getNumberType(parsed);
		if (type != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
			// The enum name is turned into words. FIXED_LINE_OR_MOBILE gives "fixed line or
			// mobile", and raising the first letter gives "Fixed line or mobile".
			String name = type.name().replace('_', ' ').toLowerCase(Locale.ENGLISH);
			description.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1));
		}
		String region = util.getRegionCodeForNumber(parsed);
		// Non-geographic numbers and numbers from the formatter's own country get no country name.
		// getDisplayCountry gives the name in the language of the default locale.
		if (region != null && !PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region)
				&& !region.equalsIgnoreCase(mCountryIso)) {
			if (description.length() > 0) {
				description.append(", ");
			}
			description.append(new Locale("", region).getDisplayCountry());
		}
		return description.toString();
	}
}
