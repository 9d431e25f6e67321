/*
 * Checks the crash handler and the two small dialog activities. An uncaught exception on a worker
 * thread must mark the process killed and start the crash report with the stack trace. The
 * report's compose button must then start a mail intent carrying the trace plus version and board
 * details. The close button and the new-caller dialog's buttons finish the screen, the OK button
 * also starting contact insertion. setUp and tearDown take the JVM-wide default uncaught handler
 * out and put it back, since the one installed during a test would outlive it.
 */
package me.dialer.DialerOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.ContactsContract;
import android.widget.TextView;

import me.dialer.DialerOne.cr.CrashReportActivity;
import me.dialer.DialerOne.host.Host;

/**
 * The two small dialog screens: J13 the crash report after an uncaught exception, J58 the "add
 * unknown caller?" question.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	private Application app;
	/**
	 * Holds the default handler found at setUp so tearDown can restore it. That handler is static
	 * state shared by every test in the JVM.
	 */
	private Thread.UncaughtExceptionHandler jvmHandler;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A new process has no crash handler yet; an earlier test's one holds that test's
		// application.
		jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	@Test
	public void uncaughtExceptionOpensTheReportWhoseComposeMailsTheStackTrace() throws Exception {
		// Host.start comes before the worker throws, so the crash handler it sets up is in place
		// by then.
		Host.start(app);
		Robolectric.buildActivity(CallDetailActivity.class, new Intent(app, CallDetailActivity.class)).setup();
		final Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("worker failed");
			}
		});
		worker.start();
		// join waits until the worker has died, so the handler has run before the killed pid and
		// the started activity are checked.
		worker.join();
		// Robolectric's Process.killProcess only notes the pid.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		final Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashReportActivity.class.getName(), open.getComponent().getClassName());
		final String stackTrace = open.getStringExtra(CrashReportActivity.EXTRA_STACKTRACE);
		// The trace must begin with the exception's own string form, its class name and then its
		// message.
		assertTrue(stackTrace, stackTrace.startsWith("java.lang.IllegalStateException: worker failed"));

		final Activity report = Robolectric.buildActivity(CrashReportActivity.class, open).setup().get();
		assertEquals("Crash report", report.getTitle().toString());
		// The text view shows the fixed message resource, not the trace; the trace travels only in
		// the mail body.
		assertEquals(app.getString(R.string.crash_report_msg),
				((TextView) report.findViewById(R.id.stackTrace)).getText().toString());
		report.findViewById(R.id.compose).performClick();
		final Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("crash-reports@mail.example", mail.getData().getSchemeSpecificPart());
		assertEquals(app.getString(R.string.app_name) + " crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		final String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body is the trace, a newline, then device details that start with the app version
		// and then the board.
		assertTrue(body, body.startsWith(stackTrace + "\nVersion=" + About.getAppVersion(app) + "; BOARD="));
		// Composing the mail also finishes the report.
		assertTrue(report.isFinishing());
	}

	@Test
	public void closeLeavesTheReportWithoutMailing() {
		final Activity report = Robolectric.buildActivity(CrashReportActivity.class,
				new Intent(app, CrashReportActivity.class).putExtra(CrashReportActivity.EXTRA_STACKTRACE, "trace"))
				.setup().get();
		report.findViewById(R.id.close).performClick();
		assertTrue(report.isFinishing());
		// A null here shows that close started no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void addUnknownCallerOkOpensContactCreationWithTheNumber() {
		final Activity dialog = newCallDialog();
		assertEquals(app.getString(R.string.dialog_create_new_call_summary),
				((TextView) dialog.findViewById(R.id.textDialogMsg)).getText().toString());
		dialog.findViewById(R.id.btnDialogOk).performClick();
		final Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, add.getType());
		// The contact editor gets the number under the phone extra, unchanged from the number the
		// dialog was started with.
		assertEquals("+12025550199", add.getStringExtra("phone"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void addUnknownCallerCancelJustCloses() {
		final Activity dialog = newCallDialog();
		dialog.findViewById(R.id.btnDialogCancel).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The dialog as the call receiver starts it after a call from an unknown number. */
	private Activity newCallDialog() {
		// Only the new-number extra is set.
		return Robolectric.buildActivity(DialerOneNewCallDialog.class, new Intent(app, DialerOneNewCallDialog.class)
				.putExtra(DialerOneNewCallDialog.PARAM_NEW_NUMBER, "+12025550199")).setup().get();
	}
}
