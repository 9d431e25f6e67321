/*
 * Uses localized display-name ordering by default, and sort_key_alt only for the alternative
 * order.
 */
package me.dialer.DialerOne.accessor;

public class ContactAccessorSdk8 extends ContactAbstractAccessor {			
	
	public String getSortOrder(boolean alternative) {
		return alternative ? "sort_key_alt" : "display_name COLLATE LOCALIZED ASC";						
	}

}
