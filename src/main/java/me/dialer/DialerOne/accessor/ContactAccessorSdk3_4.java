/*
 * Sorts contacts by the name column ascending and ignores the alternative flag.
 */
package me.dialer.DialerOne.accessor;

public class ContactAccessorSdk3_4 extends ContactAbstractAccessor {		
	
	public String getSortOrder(boolean alternative) {
		return "name ASC";	
	}

}
