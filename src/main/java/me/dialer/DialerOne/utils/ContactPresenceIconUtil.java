/*
 * Wraps the platform's lookup from presence status to icon, so callers get a drawable resource id
 * for a contact's presence.
 */
package me.dialer.DialerOne.utils;

import android.provider.ContactsContract.StatusUpdates;

public final class ContactPresenceIconUtil {

	/**
	 * Maps a StatusUpdates presence value (OFFLINE to AVAILABLE) to the platform's presence
	 * drawable; unknown values get the offline icon.
	 */
	public static int getPresenceIconResourceId(int presence) {
		return StatusUpdates.getPresenceIconResourceId(presence);
	}
}
