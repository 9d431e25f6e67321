/*
 * Checks the phone-number text watcher set up for the US region. It covers formatting as digits
 * are typed one by one with the cursor kept at the end, formatting a whole replaced text,
 * formatting complete numbers directly, leaving unparsable text unchanged, and describing a number
 * by its type and country.
 */
package me.dialer.DialerOne.utils;

import static org.junit.Assert.assertEquals;

import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoPhoneNumberFormattingTextWatcherTest {

	/**
	 * Created for region US, so numbers without a plus sign are read as US numbers, while numbers
	 * with a country code keep their own format.
	 */
	private final DoPhoneNumberFormattingTextWatcher watcher = new DoPhoneNumberFormattingTextWatcher("US");

	/** An editable text that calls the watcher on every change, as a text field does. */
	private SpannableStringBuilder watchedText() {
		SpannableStringBuilder text = new SpannableStringBuilder();
		// A zero-length INCLUSIVE_INCLUSIVE span over the empty text grows with every insert.
		// SpannableStringBuilder calls a TextWatcher attached as a span on each change, as an
		// EditText does.
		text.setSpan(watcher, 0, 0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		Selection.setSelection(text, 0);
		return text;
	}

	@Test
	public void formatsAsDigitsAreTypedKeepingCursorAtEnd() {
		SpannableStringBuilder text = watchedText();
		for (char c : "6502530000".toCharArray()) {
			// Each digit is inserted at the selection end, which lands after the last digit only
			// if the watcher keeps the cursor at the end.
			text.insert(Selection.getSelectionEnd(text), String.valueOf(c));
		}
		assertEquals("(650) 253-0000", text.toString());
		assertEquals(text.length(), Selection.getSelectionEnd(text));
	}

	@Test
	public void formatsWholeTextReplacement() {
		SpannableStringBuilder text = watchedText();
		text.replace(0, text.length(), "+442079460000");
		assertEquals("+44 20 7946 0000", text.toString());
	}

	@Test
	public void formatsWholeNumberInTheFormItWasWritten() {
		assertEquals("(650) 253-0000", watcher.formatUsingLibPhoneNumber("6502530000"));
		assertEquals("+49 1512 3456789", watcher.formatUsingLibPhoneNumber("+4915123456789"));
	}

	@Test
	public void leavesUnparsableNumberUnchanged() {
		assertEquals("abc", watcher.formatUsingLibPhoneNumber("abc"));
	}

	@Test
	public void describesNumberByTypeAndForeignCountry() {
		assertEquals("Mobile, Germany", watcher.getDescriptionForNumber("+4915123456789"));
	}
}
