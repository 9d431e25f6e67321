/*
 * Catches any exception no thread handles, turns its stack trace into text, starts
 * CrashReportActivity with that text in the EXTRA_STACKTRACE extra and then kills the process.
 * attach is called from activities and installs at most one instance as the process default, so
 * the same handler serves every thread that has no handler of its own.
 */
package me.dialer.DialerOne.cr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler that opens CrashReportActivity with the stack trace and then
 * ends the process.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * The application context, so the handler keeps no activity alive.
	 */
	private final Context mContext;

	private CrashReportHandler(Context context) {
		mContext = context;
	}

	/**
	 * Installs the handler as the default one. Activities call this in every onCreate, so an
	 * already installed handler is kept rather than wrapped again.
	 */
	public static void attach(Activity activity) {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(activity.getApplicationContext()));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = new StringWriter();
		// printStackTrace writes the exception class, message, frames and causes into the
		// StringWriter, which then yields the whole trace as one string.
		ex.printStackTrace(new PrintWriter(stackTrace));

		Intent intent = new Intent(mContext, CrashReportActivity.class);
		intent.putExtra(CrashReportActivity.EXTRA_STACKTRACE, stackTrace.toString());
		// NEW_TASK is required because the intent is started from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);

		// The system starts the report activity in a new process once this one is gone.
		Process.killProcess(Process.myPid());
	}
}
