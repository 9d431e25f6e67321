/*
 * Receives call-state broadcasts, hands them to the shared CallStateInstance, and reacts when it
 * reports that a call has ended. It optionally vibrates, and for an incoming call from a number
 * with no matching contact it opens the new-contact dialog one second later through a Handler.
 */
package me.dialer.DialerOne.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import me.dialer.DialerOne.DialerOneNewCallDialog;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.VibratorInstance;

public class DialerOneCallReceiver extends BroadcastReceiver implements CallStateInstance.CallEndListener {

	/**
	 * Holds the receiver only weakly, so a pending delayed message does not keep the receiver
	 * reachable.
	 */
	private final UnknownCallHandler mHandler = new UnknownCallHandler(this);
	private static final int UNKNOWN_NUMBER_DETECTED = 1;
	private Context mContext;
	private String mIncomingNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context is kept because the callbacks and the delayed message use it
		// after onReceive returns.
		mContext = context.getApplicationContext();
		CallStateInstance.getInstance(this).checkCallState(intent);
	}

	@Override
	public void onOutgoingCallEnd() {
		// Vibrates for 200 ms when the preference is on; unanswered incoming calls skip this.
		if (Prefs.getInstance(mContext).isVibrateWhenCallEnd()) {
			VibratorInstance.getInstance(mContext).vibrate(200L);
		}
	}

	@Override
	public void onIncomingAnsweredCallEnd(String number) {
		if (Prefs.getInstance(mContext).isVibrateWhenCallEnd()) {
			VibratorInstance.getInstance(mContext).vibrate(200L);
		}
		processUnknownIncomingNumber(number);
	}

	@Override
	public void onIncomingNotAnsweredCallEnd(String number) {
		processUnknownIncomingNumber(number);
	}

	private void processUnknownIncomingNumber(String number) {
		if (Prefs.getInstance(mContext).isShowDialogNewContact()) {
			// A person id of 0 is treated as no contact matching the number.
			if (ContactsUtils.getPersonIdByPhoneNumber(mContext
					.getContentResolver(), number) == 0) {
				Debug.log("UNKNOWN NUMBER DETECTED " + number);
				mIncomingNumber = number;
				// Only the latest number is stored, and the message reads it when it is delivered
				// one second later.
				mHandler.sendEmptyMessageDelayed(UNKNOWN_NUMBER_DETECTED, 1000);
			}
		}
	}

	private static class UnknownCallHandler extends Handler {
		private final WeakReference<DialerOneCallReceiver> mReceiver;

		public UnknownCallHandler(DialerOneCallReceiver receiver) {
			mReceiver = new WeakReference<DialerOneCallReceiver>(receiver);
		}

		@Override
		public void handleMessage(Message msg) {
			DialerOneCallReceiver receiver = mReceiver.get();
			if (receiver == null) {
				return;
			}
			if (UNKNOWN_NUMBER_DETECTED == msg.what) {
				Intent intentNew = new Intent(receiver.mContext, DialerOneNewCallDialog.class);
				intentNew.putExtra("DialerOneNewNumber", receiver.mIncomingNumber);
				// NEW_TASK is needed because the activity is started from an application context
				// rather than an activity.
				intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				receiver.mContext.startActivity(intentNew);
			}
		}
	}

}
