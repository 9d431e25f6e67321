/*
 * An immutable value for one search hit, ordered by distance through compareTo and formatted for
 * display by getDistance.
 */
package me.dialer.DialerOne.ya;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One company found by YaUtils.search. Serializable so it can be passed to YaCompanyViewActivity
 * as an intent extra. The natural order is by distance from the searched location, nearest first.
 */
public class YaResultEntity implements Comparable<YaResultEntity>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final String address;
	/** Metres from the centre of the search. */
	private final float distance;
	/**
	 * Not copied: the list passed in is the same one getPhones returns.
	 */
	private final ArrayList<String> phones;

	public YaResultEntity(String title, String address, float distance, ArrayList<String> phones) {
		this.title = title;
		this.address = address;
		this.distance = distance;
		this.phones = phones;
	}

	public String getTitle() {
		return title;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * The distance for display: whole metres below one kilometre, else kilometres with one
	 * decimal.
	 */
	public String getDistance() {
		if (distance < 1000) {
			// Example: 850.4 metres gives "850 m" and 1234 gives "1.2 km", written with the
			// default locale's decimal mark.
			return Math.round(distance) + " m";
		}
		return String.format(Locale.getDefault(), "%.1f km", distance / 1000);
	}

	/**
	 * The formatted phone numbers, possibly none.
	 */
	public ArrayList<String> getPhones() {
		return phones;
	}

	@Override
	public int compareTo(YaResultEntity another) {
		// Equal distances compare as 0, so a stable sort keeps those companies in their search
		// order.
		return Float.compare(distance, another.distance);
	}

	/**
	 * The list's text filter matches against this.
	 */
	@Override
	public String toString() {
		return title;
	}
}
