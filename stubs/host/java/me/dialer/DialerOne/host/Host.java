/*
 * The host's part of running the app under Robolectric (test-side only): what Android itself
 * would provide to the app's code. It registers the contacts and call-log stand-ins, filled from
 * stubs/host/data/contacts.json, and answers bindService for the app's DialerService with the
 * binder of a real DialerService, as Android creates and binds a local service. Each start also
 * drops the static state that a new process would not have (see dropStatics).
 */
package me.dialer.DialerOne.host;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import me.dialer.DialerOne.DialerApp;
import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.receivers.CallStateInstance;
import me.dialer.DialerOne.service.DialerService;
import me.dialer.DialerOne.utils.VibratorInstance;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	public static void start(Application app) {
		ContactsStandIn.install(app);
		final Intent bind = new Intent(app, DialerService.class);
		// The service is created here at start whether or not the app ever binds, and it is never
		// destroyed; Android creates a bound service only on bindService with BIND_AUTO_CREATE and
		// destroys it after the last unbind.
		final DialerService service = Robolectric.buildService(DialerService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DialerService.class), service.onBind(bind));
		dropStatics(app);
	}

	/**
	 * Starts the app's process afresh, as Android does: the static state is dropped (dropStatics)
	 * and the application's onCreate runs again, now over this test's stand-ins and preferences.
	 */
	public static void newProcess(Application app) {
		dropStatics(app);
		app.onCreate();
	}

	/**
	 * Robolectric keeps the app's static fields from one test to the next, where a device starts
	 * each run in a new process: the singletons that hold an earlier test's context (Prefs, also
	 * held by DialerApp, VibratorInstance, CallStateInstance) are emptied, so they are made again
	 * on first use over this test's preferences, and the restart flag is cleared.
	 */
	private static void dropStatics(Application app) {
		try {
			for (Class<?> c : new Class<?>[] { Prefs.class, VibratorInstance.class, CallStateInstance.class }) {
				final Field instance = c.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
			final Field appPrefs = DialerApp.class.getDeclaredField("mPrefs");
			appPrefs.setAccessible(true);
			appPrefs.set(app, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		DialerPreference.isRestartRequired = false;
	}
}
