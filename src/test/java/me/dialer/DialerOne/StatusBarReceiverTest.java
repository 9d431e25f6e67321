/*
 * Sends the broadcasts StatusBarReceiver handles and checks the notification it posts under the ID
 * R.string.app_name. send broadcasts an intent, runs the main looper so the receiver acts, and
 * then reads the notification manager's shadow. update builds the status-change broadcast, with
 * the chosen option in its extra.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * J70: the status-bar shortcut, posted and removed by the broadcasts the manifest registers
 * StatusBarReceiver for.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBarReceiverTest {

	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification send(Intent intent) {
		app.sendBroadcast(intent);
		// Broadcasts are delivered through the main looper, so without idling the notification
		// would be read before the receiver has run.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when nothing is posted under this ID, which the removal check relies on.
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	private static Intent update(String status) {
		return new Intent("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR").putExtra("EXTRA_UPDATE_STATUS_BAR", status);
	}

	@Test
	public void addPostsOngoingShortcutToDialerAndDoNotAddRemovesIt() {
		final Notification n = send(update("Add"));
		// Exactly these two flags are set, so the notification stays in the status bar and is not
		// cleared with the others.
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, n.flags);
		assertEquals("DialerOne", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Tap to open the dialer", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertEquals(0L, n.when);
		// The content intent must open DialerActivity when the notification is tapped.
		final Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DialerActivity.class.getName(), open.getComponent().getClassName());

		// "Do not add" cancels the notification under the same ID, so the lookup finds nothing.
		assertNull(send(update("Do not add")));
	}

	@Test
	public void bootPostsTheStoredChoiceAndHideIconSinksIt() {
		// Boot carries no extra, so the receiver must take the choice from the stored preference.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("status_bar_shortcut_integration_pref", "Add & hide icon").commit();
		final Notification n = send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(R.drawable.ic_placeholder, n.getSmallIcon().getResId());
		// The hide-icon choice gives a different small icon and a when value other than the 0 that
		// "Add" uses.
		assertEquals(0x8000000000000001L, n.when);

	}
}
