/*
 * Sorts contacts by sort_key, or by sort_key_alt when the alternative order is asked for.
 */
package me.dialer.DialerOne.accessor;

public class ContactAccessorSdk14 extends ContactAbstractAccessor {	

    @Override
    public String getSortOrder(boolean alternative) {
        return alternative ? "sort_key_alt" : "sort_key";
    }	

}
