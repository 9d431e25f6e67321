/*
 * Accumulates telephony call-state broadcasts across separate receiver calls. Once the states seen
 * match one of three patterns, it tells a listener which kind of call ended and clears itself.
 * checkCallState records the number on a ringing state and appends the state, and
 * addStateToSequence does the matching.
 */
package me.dialer.DialerOne.receivers;

import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class CallStateInstance {

    /**
     * Matched with containsAll, so order and extra entries in the sequence don't matter.
     */
    private final static List<String> OUTGOING_CALL = Arrays.asList(
	    android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK,
	    android.telephony.TelephonyManager.EXTRA_STATE_IDLE);

    @SuppressWarnings("deprecation")
    private final static List<String> INCOMING_NOT_ANSWERED_CALL = Arrays.asList(
	    android.telephony.TelephonyManager.EXTRA_STATE_RINGING,
	    android.telephony.TelephonyManager.EXTRA_STATE_IDLE);

    @SuppressWarnings("deprecation")
	private final static List<String> INCOMING_ANSWERED_CALL = Arrays.asList(
	    android.telephony.TelephonyManager.EXTRA_STATE_RINGING,
	    android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK,
	    android.telephony.TelephonyManager.EXTRA_STATE_IDLE);

    /**
     * Created on the first getInstance call; any listener passed on a later call is ignored.
     */
    private static CallStateInstance instance;

    private final CallEndListener callEndListener;
    /**
     * Can hold more than three states: a lone IDLE, for example, stays until a later state
     * completes a pattern.
     */
    private final List<String> stateSeq = new ArrayList<String>(3);

    private String incomingNumber;

    private CallStateInstance(CallEndListener callEndListener) {
        this.callEndListener = callEndListener;
    }

    public static CallStateInstance getInstance(CallEndListener callEndListener) {
        if (instance == null) {
            instance = new CallStateInstance(callEndListener);
        }

        return instance;
    }

    private void reset() {
        stateSeq.clear();
        incomingNumber = null;
    }

    @SuppressWarnings("deprecation")
	public void checkCallState(Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Kept until reset, so the number reported at call end is the one from the last
            // ringing state.
            this.incomingNumber = intent
                    .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        }
        addStateToSequence(state);
    }

    private void addStateToSequence(String stateToAdd) {
        stateSeq.add(stateToAdd);

        // Tested first because it contains both two-state patterns: with RINGING, OFFHOOK, IDLE
        // the outgoing check would match too and report an answered incoming call as outgoing.
        if (stateSeq.containsAll(INCOMING_ANSWERED_CALL)) {
            callEndListener.onIncomingAnsweredCallEnd(incomingNumber);
            reset();
        } else if (stateSeq.containsAll(OUTGOING_CALL)) {
            callEndListener.onOutgoingCallEnd();
            reset();
		} else if (stateSeq.containsAll(INCOMING_NOT_ANSWERED_CALL)) {
			callEndListener.onIncomingNotAnsweredCallEnd(incomingNumber);
			reset();
		}
    }

    public interface CallEndListener {
        void onOutgoingCallEnd();
        void onIncomingAnsweredCallEnd(String number);
        void onIncomingNotAnsweredCallEnd(String number);
    }

}
