/*
 * A bound service that listens for call-state changes from TelephonyManager for its whole lifetime
 * and forwards each one to a single optional listener. Clients get the service object through
 * LocalBinder and register with setListener.
 */
package me.dialer.DialerOne.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class DialerService extends Service {

	public interface CustomPhoneStateListener {
		void onCallStateChanged(int state, String incomingNumber);
	}

	private final IBinder mBinder = new LocalBinder();
	private CustomPhoneStateListener mListener;

	public class LocalBinder extends Binder {
		public DialerService getService() {
			return DialerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registered here and removed in onDestroy, so callbacks arrive only while the service
		// exists.
		manager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service if it is killed.
		return Service.START_STICKY;
	}

	private PhoneStateListener mPhoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Events that arrive before setListener, or after the listener is set to null, are
			// dropped.
			if (mListener != null) {
				mListener.onCallStateChanged(state, incomingNumber);
			}
			super.onCallStateChanged(state, incomingNumber);
		}

	};

	public void setListener(CustomPhoneStateListener listener) {
		mListener = listener;
	}

}
