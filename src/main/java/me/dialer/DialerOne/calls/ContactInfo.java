/*
 * Mutable holder of a number's contact details, filled either from call-log cached columns or from
 * a contacts lookup, and kept in the adapter's expiring cache.
 */
package me.dialer.DialerOne.calls;

import android.net.Uri;
import android.text.TextUtils;

import me.dialer.DialerOne.utils.UriUtils;

/**
 * Contact information for a phone number.
 */
public class ContactInfo {
    /**
     * Shared sentinel compared by identity: the lookup returns it when no contact matches, and the
     * adapter caches it as a pending-lookup placeholder, so it must never be modified.
     */
    public static final ContactInfo EMPTY = new ContactInfo();

    public long personId;
    public long photoId;
    
    public String name;
    public int type;
    public String label;
    public String number;
    
    public String formattedNumber;
    public boolean hasPresence;
    public Uri lookupUri;
    public String lookupKey;
    public Uri photoUri;

    public int presence;

    public String company;
    public String job;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lookupUri == null) ? 0 : lookupUri.hashCode());
		result = prime * result + ((name != null) ? name.hashCode() : 0);
		return result;
	}

	/**
	 * Ignores personId, formattedNumber, presence, company and job, so queryContactInfo sees no
	 * change when only those differ; hashCode uses lookupUri and name, both checked here, so equal
	 * objects hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ContactInfo other = (ContactInfo) obj;
		if (!UriUtils.areEqual(lookupUri, other.lookupUri)) return false;
		if (!TextUtils.equals(name, other.name)) return false;
		if (type != other.type) return false;
		if (!TextUtils.equals(label, other.label)) return false;
		if (!TextUtils.equals(number, other.number)) return false;
		if (!TextUtils.equals(lookupKey, other.lookupKey)) return false;		
		if (photoId != other.photoId) return false;
		if (!UriUtils.areEqual(photoUri, other.photoUri)) return false;		
		return true;
	}
}
