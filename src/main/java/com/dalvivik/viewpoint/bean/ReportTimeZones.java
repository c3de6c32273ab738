/*
 * Maps a numeric zone code to a Java time-zone ID by its position in a fixed array;
 * getFirewallTimeZoneOffset returns that ID, not a numeric offset, and does not use nType.
 */
package com.dalvivik.viewpoint.bean;

/**
 * The appliances' time-zone codes (PARAMS.timezone) and the Java time-zone IDs they stand for.
 */
public class ReportTimeZones {
	private static final String[] TIME_ZONE_IDS = {
		"UTC", "America/Los_Angeles", "America/Denver", "America/Chicago", "America/New_York",
		"America/Sao_Paulo", "Europe/London", "Europe/Berlin", "Europe/Moscow", "Asia/Dubai",
		"Asia/Kolkata", "Asia/Shanghai", "Asia/Tokyo", "Australia/Sydney", "Pacific/Auckland"
	};

	/** The time-zone ID of the code; unknown codes give "UTC". */
	public static String getFirewallTimeZoneOffset(int nType, Integer tzCode) {
		// Null reads as code 0; for example, 3 gives America/Chicago, and 15 or -1 gives "UTC".
		int code = tzCode == null ? 0 : tzCode.intValue();
		return (code >= 0 && code < TIME_ZONE_IDS.length) ? TIME_ZONE_IDS[code] : "UTC";
	}
}
