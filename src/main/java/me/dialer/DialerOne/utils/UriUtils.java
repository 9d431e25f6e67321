/*
 * Compares two URIs by value and allows either to be null, so callers need no null checks of their
 * own.
 */
package me.dialer.DialerOne.utils;

import android.net.Uri;

public final class UriUtils {

	/**
	 * Either or both URIs may be null: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean areEqual(Uri uri1, Uri uri2) {
		return uri1 == null ? uri2 == null : uri1.equals(uri2);
	}
}
