/*
 * Picks one contact-accessor implementation per process from Constants.SDK_VERSION, loads it by
 * class name through reflection and caches it in a static field. Subclasses supply the contacts
 * sort order. The shared deleteFrequentlyList clears contact-frequency counters by updating the
 * contacts table, and a subclass may replace that.
 */
package me.dialer.DialerOne.accessor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;

import me.dialer.DialerOne.utils.Constants;

/*
 * Abstraction of contact accessor.
 * getInstance() returns the accessor subclass matching the current SDK number.
 */
public abstract class ContactAbstractAccessor {
	
    private static ContactAbstractAccessor sInstance;

    public static synchronized ContactAbstractAccessor getInstance() {	
        if (sInstance == null) {
        	  String className = "";
			  int sdk = Constants.SDK_VERSION;		
			
              // Ranges: below 5 gives Sdk3_4, 5–7 Sdk5, 8–10 Sdk8, 11–13 Sdk11, 14–15 Sdk14, and
              // anything from 16 up falls to Sdk16; for example, SDK 15 selects Sdk14.
              if (sdk <  5) {
                  className = "me.dialer.DialerOne.accessor.ContactAccessorSdk3_4";
              } else if (sdk >= 5 && sdk <= 7) {
                  className = "me.dialer.DialerOne.accessor.ContactAccessorSdk5";
              } else if (sdk >= 8 && sdk <= 10) {
                  className = "me.dialer.DialerOne.accessor.ContactAccessorSdk8";
              } else if (sdk >= 11 && sdk <= 13) {
                  className = "me.dialer.DialerOne.accessor.ContactAccessorSdk11";		
              } else if (sdk >= 14 && sdk < 16 ) {	            		 
                  className = "me.dialer.DialerOne.accessor.ContactAccessorSdk14";		
              } else {
                  className = "me.dialer.DialerOne.accessor.ContactAccessorSdk16";
              }           			 				
                try {
				    Class<? extends ContactAbstractAccessor> caaClass = Class.forName(className)
						.asSubclass(ContactAbstractAccessor.class);
					// newInstance needs a public no-argument constructor, which each subclass has
					// by default.
					sInstance = caaClass.newInstance();
				} catch (Exception e) {
					// A failed load leaves sInstance null, so the next call tries again rather
					// than returning null.
					throw new IllegalStateException(e);
				}	           
				
               
        }
        return sInstance;
    }

               
    public abstract String getSortOrder(boolean alternative);		  
	

    public int deleteFrequentlyList(ContentResolver resolver) {				
        ContentValues values = new ContentValues(2);
        values.put("times_contacted", 0);
        values.put("last_time_contacted", 0);
        // Sets both counters to 0 on every contact whose times_contacted is above zero and returns
        // the number of rows changed.
        return resolver.update(ContactsContract.Contacts.CONTENT_URI, values, new StringBuilder("times_contacted").append(">0").toString(), null);
    }   
           
}
