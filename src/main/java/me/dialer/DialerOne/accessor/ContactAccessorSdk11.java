/*
 * Sorts contacts by sort_key, or by sort_key_alt for the alternative order.
 */
package me.dialer.DialerOne.accessor;

public class ContactAccessorSdk11 extends ContactAbstractAccessor {		
	
	public String getSortOrder(boolean alternative) {
		return alternative ? "sort_key_alt" : "sort_key";
	}

}
