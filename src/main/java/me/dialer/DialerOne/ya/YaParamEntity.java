package me.dialer.DialerOne.ya;

/**
 * Parameters of one organisation search, named as the search service names them.
 */
public class YaParamEntity {
	/** Search text, the keyword of the tapped word. */
	public String text;
	/** Centre of the search area, longitude before latitude, for example "37.6,55.7". */
	public String ll;
	/** Size of the search area in degrees of longitude and latitude, for example "0.02,0.02". */
	public String spn;
}
