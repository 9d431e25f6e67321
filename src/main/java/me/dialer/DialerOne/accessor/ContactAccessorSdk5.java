/*
 * Sorts by display name with localized collation and ignores the alternative flag.
 */
package me.dialer.DialerOne.accessor;

public class ContactAccessorSdk5 extends ContactAbstractAccessor {		
	
	public String getSortOrder(boolean alternative) {
		return "display_name COLLATE LOCALIZED ASC";
	}
	
}
