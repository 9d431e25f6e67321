/*
 * Immutable copy of one contact row (ID, display name, photo ID and lookup key), built by
 * ContactListAdapter.getItem and used to form lookup URIs and load photos.
 */
package me.dialer.DialerOne.contact;

public class ContactListItem {
	private final long mPersonId;
	private final String mName;
	private final long mPhotoId;
	private final String mLookupKey;

	public ContactListItem(long personId, String name, long photoId, String lookupKey) {
		mPersonId = personId;
		mName = name;
		mPhotoId = photoId;
		mLookupKey = lookupKey;
	}
	
	public long getPersonId() {
		return mPersonId;
	}
	
	public String getName() {
		return mName;
	}
	
	public long getPhotoId() {
		return mPhotoId;
	}
	
	public String getLookupKey() {
		return mLookupKey;
	}
}
