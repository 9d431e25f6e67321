/*
 * Lazily created single holder of the system Vibrator service, shared process-wide, whose vibrate
 * call forwards a duration in milliseconds.
 */
package me.dialer.DialerOne.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorInstance {
	
	private Vibrator vibrator;
	private static VibratorInstance instance;
	
	private VibratorInstance(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Synchronized so concurrent first calls build one instance; contexts passed after the first
	 * are ignored.
	 */
	public synchronized static VibratorInstance getInstance(Context context) {
		if(instance == null) {
			instance = new VibratorInstance(context);
		}
		return instance;
	}
	
	public void vibrate(long millis) {
		vibrator.vibrate(millis);
	}

}
