package me.dialer.DialerOne.accessor;

public class ContactAccessorSdk11 extends ContactAbstractAccessor {		
	
	/**
	 * True selects the alternative sort key column. False selects the primary one.
	 */
	public String getSortOrder(boolean mSort) {
		return mSort ? "sort_key_alt" : "sort_key";
	}

}
