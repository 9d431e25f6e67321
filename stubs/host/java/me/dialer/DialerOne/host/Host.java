/*
 * The host's part of running the app under Robolectric (test-side only): what Android itself
 * would provide to the app's code. It registers the contacts and call-log stand-ins, filled from
 * stubs/host/data/contacts.json, and answers bindService for the app's DialerService with the
 * binder of a real DialerService, as Android creates and binds a local service. Each start is
 * also a fresh process as far as the app's preferences go (see newProcessPrefs).
 */
package me.dialer.DialerOne.host;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import me.dialer.DialerOne.DialerApp;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.service.DialerService;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	public static void start(Application app) {
		newProcessPrefs(app);
		ContactsStandIn.install(app);
		final Intent bind = new Intent(app, DialerService.class);
		final DialerService service = Robolectric.buildService(DialerService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DialerService.class), service.onBind(bind));
	}

	/**
	 * Robolectric keeps one class loader for every test, so a static field outlives the test that
	 * set it, where a device starts each run in a new process. Prefs keeps its one instance in a
	 * static field, bound to the preferences file of the application that made it; this drops it
	 * (and the application's copy), so the app reads the preferences this test set, as a new
	 * process would.
	 */
	private static void newProcessPrefs(Application app) {
		try {
			final Field instance = Prefs.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			final Field appPrefs = DialerApp.class.getDeclaredField("mPrefs");
			appPrefs.setAccessible(true);
			appPrefs.set(app, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
