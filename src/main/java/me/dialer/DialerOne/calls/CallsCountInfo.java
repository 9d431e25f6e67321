/*
 * Holds the call counters for one key, a contact name or number, and getCallsCount sums them.
 */
package me.dialer.DialerOne.calls;

public class CallsCountInfo {
	
	public final static int DONT_CALC_MISSED = -3;
	public final static int CALC_MISSED = -4;	
	
	public int countIncoming;
	public int countOutgoing;
	public int countMissed;
	/**
	 * In missed-only mode this holds CALC_MISSED while missed calls are still being counted, and
	 * DONT_CALC_MISSED once counting has stopped.
	 */
	public int status;
	
	public final String number;
	
	public CallsCountInfo(int countIncoming, int countOutgoing, int countMissed, String number) {
      super();
	  this.countIncoming = countIncoming;
	  this.countOutgoing = countOutgoing;
	  this.countMissed = countMissed;
	  this.number = number;
	}
	
	
	
	public int getCallsCount() {
		return countIncoming + countOutgoing + countMissed;
	}		
	
	
}
