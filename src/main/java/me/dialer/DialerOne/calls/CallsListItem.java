/*
 * Immutable snapshot of one call-log row, built by CallsListAdapter.getItem from the loader's
 * columns and read by getView to fill a row.
 */
package me.dialer.DialerOne.calls;

public class CallsListItem {
	private final String mNumber;
	private final long mDate;
	private final int mType;
	private final String mName;
	private final int mNumberType;
	private final String mNumberLabel;
	/**
	 * Holds the call log's DURATION value, in seconds; mDate holds DATE in epoch milliseconds.
	 */
	private final long mDuration;

	public CallsListItem(String number, long date, int type, String name, int numberType, String numberLabel, long duration) {
		mNumber = number;
		mDate = date;
		mType = type;
		mName = name;
		mNumberType = numberType;
		mNumberLabel = numberLabel;
		mDuration = duration;
	}

	public String getNumber() {
		return mNumber;
	}

	public long getDate() {
		return mDate;
	}

	public int getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	public int getNumberType() {
		return mNumberType;
	}

	public String getNumberLabel() {
		return mNumberLabel;
	}

	public long getDuration() {
		return mDuration;
	}
}
