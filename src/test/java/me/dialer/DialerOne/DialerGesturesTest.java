/*
 * Checks horizontal flings that move between list views, and the gestures that show or hide the
 * keypad, through DialerScreen. firstRow gives an empty string for an empty list instead of
 * failing. keypad reads the keypad view's visibility.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

/** Gestures on the dialer screen (section 2h): J49 swiping between views, J50 the keypad. */
@RunWith(RobolectricTestRunner.class)
public class DialerGesturesTest {

	private final DialerScreen s = new DialerScreen();

	private String firstRow() {
		return s.rows().isEmpty() ? "" : s.rows().get(0);
	}

	private int keypad() {
		return s.view(R.id.keypad).getVisibility();
	}

	@Test
	public void horizontalFlingMovesToTheNextOrPreviousChosenView() throws Exception {
		// as the settings screen does, turning swiping between views on turns swiping rows off
		s.pref("is_swipe_between_screens_enabled_pref", true).pref("is_swipe_to_action_pref", false).launch();
		assertTrue(firstRow(), firstRow().startsWith("(2) | Anna Bell | Engineer, Acme Corp | "));
		// A 300-pixel fling to the left moves to the next chosen view, here four rows without a
		// call count. Flinging right twice goes back to the first view, then to the one before it,
		// a single row.
		s.fling(400, 300, 100, 300);
		assertEquals(4, s.rows().size());
		assertEquals("Anna Bell | Engineer, Acme Corp", firstRow());
		s.fling(100, 300, 400, 300);
		assertTrue(firstRow(), firstRow().startsWith("(2) | Anna Bell | Engineer, Acme Corp | "));
		s.fling(100, 300, 400, 300);
		assertEquals(1, s.rows().size());
		assertEquals("Anna Bell | Engineer, Acme Corp", firstRow());
	}

	@Test
	public void horizontalFlingStaysWhenSwipingBetweenViewsIsOff() throws Exception {
		s.launch();
		final List<String> rows = s.rows();
		s.fling(400, 300, 100, 300);
		// With view swiping off, the same fling leaves the rows as they were.
		assertEquals(rows, s.rows());
	}

	@Test
	public void keypadShowsAndHidesByToggleBackListScrollAndFlings() throws Exception {
		s.pref("hide_dialpad_by_back_pref", true).launch();
		assertEquals(View.VISIBLE, keypad());
		// With hide-by-back on, back hides the keypad and does not finish the activity.
		s.activity.onBackPressed();
		s.settle();
		assertEquals(View.GONE, keypad());
		assertFalse(s.activity.isFinishing());

		s.tap(R.id.btnToggleKeypad);
		assertEquals(View.VISIBLE, keypad());
		// A short, slow upward stroke, as when scrolling the list, hides the keypad.
		s.stroke(240, 300, 240, 270, 600);
		assertEquals(View.GONE, keypad());

		s.tap(R.id.btnToggleKeypad);
		// A long upward fling from the middle keeps the keypad hidden.
		s.fling(240, 500, 240, 200);
		assertEquals(View.GONE, keypad());
		// An upward fling that starts near the top edge and ends above the screen shows the keypad
		// again.
		s.fling(240, 40, 240, -100);
		assertEquals(View.VISIBLE, keypad());
	}
}
