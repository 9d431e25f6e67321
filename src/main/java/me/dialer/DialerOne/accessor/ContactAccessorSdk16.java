/*
 * Uses the same sort keys as the SDK 11 and 14 accessors. It clears frequently-contacted data by
 * deleting all usage rows through the DataUsageFeedback URI, instead of zeroing counters on the
 * contacts table.
 */
package me.dialer.DialerOne.accessor;

import android.content.ContentResolver;
import android.provider.ContactsContract;

public class ContactAccessorSdk16 extends ContactAbstractAccessor {			

    public String getSortOrder(boolean alternative) {
        return alternative ? "sort_key_alt" : "sort_key";
    }	
	
	
    public int deleteFrequentlyList(ContentResolver resolver) {				
        return resolver.delete(ContactsContract.DataUsageFeedback.DELETE_USAGE_URI, null, null);
    }                   

}
