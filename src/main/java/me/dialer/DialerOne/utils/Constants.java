/*
 * Holds values shared across the app. Here that is only the platform API level, read once.
 */
package me.dialer.DialerOne.utils;

import android.os.Build;

public final class Constants {

	/** API level of the running platform, fixed when the class loads. */
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
}
