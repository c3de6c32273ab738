/*
 * Builds the metric name of a report screen from its numeric id, e.g. 40 gives "Screen_40".
 */
package com.dalvivik.viewpoint.util;

/**
 * Constants of the report screens.
 */
public class ViewpointConstants {
	/** The name a report screen is known by in the metrics. */
	public static String getScreenName(int screenID) {
		return "Screen_" + screenID;
	}
}
