/*
 * Shared helpers that the settings tests import statically, so that a test reads as a sequence of
 * user steps. launchDialer and startDialer build and settle a DialerActivity. open walks from the
 * drawer to the settings root and then to one entry; next creates each new screen from the intent
 * the previous activity started. tap, pick and ok click rows, dialog entries and buttons, then
 * idle the main looper so posted results land. stored reads the preferences file these screens
 * write, and back resumes the dialer so it can react to changes.
 */
package me.dialer.DialerOne.prefs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.host.Host;
import me.dialer.DialerOne.host.StartApp;

/**
 * Drives the app as its user does, for the settings tests: launches the dialer, opens Settings
 * from its drawer and a screen from the settings root, taps preferences and picks in their dialogs.
 */
final class Settings {

	/** What the settings screens stored: the file me.dialer.DialerOne_preferences. */
	static SharedPreferences stored() {
		// Mode 0 is MODE_PRIVATE, and the file name is the package name followed by _preferences,
		// the default file PreferenceManager uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences("me.dialer.DialerOne_preferences", 0);
	}

	/** Does the host's part and starts the dialer from the launcher. */
	static ActivityController<DialerActivity> launchDialer() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The host setup must run before the launch intent is resolved and the dialer is built.
		Host.start(app);
		// getLaunchIntentForPackage resolves the app's launcher activity, the same route a home
		// screen takes.
		return startDialer(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the dialer with an intent, such as the one the app started to restart itself. */
	static ActivityController<DialerActivity> startDialer(Intent intent) throws Exception {
		// setup takes the activity through create, start, post-create, resume and visible; settle
		// then lets the dialer finish its pending work before it is used.
		final ActivityController<DialerActivity> dialer = Robolectric.buildActivity(DialerActivity.class, intent).setup();
		StartApp.settle(dialer.get());
		return dialer;
	}

	/**
	 * Taps Settings in the dialer's drawer, then the settings root's entry with this title; the
	 * dialer goes to the background as the settings come up. Returns the screen the entry opened.
	 */
	static Activity open(ActivityController<DialerActivity> dialer, String title) {
		dialer.get().findViewById(R.id.itemSettings).performClick();
		// Pausing and stopping the dialer matches it going to the background, which back later
		// undoes.
		dialer.pause().stop();
		// The root is the activity that the dialer's Settings click started, created fresh by
		// next.
		final PreferenceActivity root = next(dialer.get());
		tap(root, title);
		return next(root);
	}

	/** Brings the dialer back to the front, as when the user leaves the settings. */
	static void back(ActivityController<DialerActivity> dialer) throws Exception {
		// restart runs onRestart and onStart, which pair with the pause and stop done in open, and
		// resume then brings the dialer to the front.
		dialer.restart().resume();
		StartApp.settle(dialer.get());
	}

	/** Creates and shows the activity that the given one last started. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		// Each call consumes one intent from the activity's started queue, so two next calls on
		// the same activity need two starts.
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		try {
			// The class is loaded from the intent's component name, so only explicit intents can
			// be followed.
			final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return (T) Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			// A missing class is reported as a test failure instead of a checked exception.
			throw new AssertionError(e);
		}
	}

	/** Taps the row of the preference with this key or title, as in the screen's list. */
	static void tap(PreferenceActivity screen, String keyOrTitle) {
		final ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			final Preference preference = (Preference) rows.getItem(i);
			// A row matches on its key or its title, and the first match in list order wins.
			// String.valueOf turns a null title into the text null.
			if (keyOrTitle.equals(preference.getKey()) || keyOrTitle.equals(String.valueOf(preference.getTitle()))) {
				final ListView list = screen.getListView();
				// The click goes through the ListView, as a touch would, so the screen's own item
				// handling opens the preference or its dialog.
				list.performItemClick(null, i, rows.getItemId(i));
				idle();
				return;
			}
		}
		// Reached only when no row matched the key or title.
		fail("no row " + keyOrTitle);
	}

	/** Picks the entry shown as this label in the list dialog on the screen. */
	static void pick(String label) {
		final ListView list = dialog().getListView();
		final StringBuilder labels = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Entries are compared by their displayed strings.
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// The position also serves as the item id.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
			// Labels already passed over are collected so that the failure message lists every
			// entry offered.
			labels.append(" [").append(list.getAdapter().getItem(i)).append(']');
		}
		fail("no entry " + label + " in" + labels);
	}

	/** Presses the dialog's OK button. */
	static void ok() {
		// Acts on the latest dialog, so it must follow the tap or pick that showed it.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs what the screen posted, such as a closed dialog's result. */
	static void idle() {
		// Idling runs every task queued on the main looper, including those the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		// The most recently shown dialog; the cast fails if that dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
