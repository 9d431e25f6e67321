/*
 * Decides whether the running device appears in a fixed table of devices that need the
 * SMS-in-calls workaround, matching on model and OS release together.
 */
package me.dialer.DialerOne.utils;

import android.os.Build;

public class WorkaroundHelper {
	
	public static final WorkaroundedDevice[] WORKAROUNDED_DEVICES_SMS_IN_CALLS = new WorkaroundedDevice[] {
		new WorkaroundedDevice("Samsung Galaxy Note 1", "GT-N7000", "4.0.4")
	};
	
	public static boolean isCurrentDeviceHasWorkaroundForSMSinCalls() {
    	boolean result = false;
    	String currModel = Build.MODEL;
    	String currOS = android.os.Build.VERSION.RELEASE;
    	
    	for (WorkaroundedDevice device : WORKAROUNDED_DEVICES_SMS_IN_CALLS) {
    		// Both strings must match exactly, so a GT-N7000 reporting release "4.0.3" does not
    		// match the entry for "4.0.4".
    		if (currModel.equals(device.model) && currOS.equals(device.osVersion)) {
    			return true;
    		}
    	}
    	
    	return result;
    }
	
	/** Struct which describes device where some workaround should be applied for some functionality. */
    private static final class WorkaroundedDevice {
    	String	title;
    	String	model;
    	String	osVersion;
    	
		public WorkaroundedDevice(String t, String m, String o) {
			title = t;
			model = m;
			osVersion = o;
		}
    }
}
