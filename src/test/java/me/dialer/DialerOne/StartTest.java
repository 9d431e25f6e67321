/*
 * Starts the app with StartApp.launch(null), as the launcher does, and checks that DialerActivity
 * lists four call-log rows, newest first.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import me.dialer.DialerOne.host.StartApp;

/** The app starts as the launcher starts it and shows the call log from the stand-in's rows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensDialerWithCallLogNewestFirst() throws Exception {
		final Activity activity = StartApp.launch(null);
		assertTrue(activity instanceof DialerActivity);
		final List<String> rows = StartApp.rows(activity);
		assertEquals(4, rows.size());
		// Each assertion passes the row text as its message, so a failure shows the actual row.
		// The first row's "(2)" comes before the name.
		assertTrue(rows.get(0), rows.get(0).startsWith("(2) | Anna Bell"));
		assertTrue(rows.get(1), rows.get(1).startsWith("Boris Chen"));
		assertTrue(rows.get(2), rows.get(2).startsWith("+1 202-555-0199"));
		assertTrue(rows.get(3), rows.get(3).startsWith("Carla Diaz"));
	}
}
