/*
 * Holds process-wide static state: an install path that starts null and is set from outside, and
 * an appliance flag that is always false.
 */
package com.dalvivik.sgms.util;

/**
 * Facts about the installation shared by the programs.
 */
public class SharedUtils {
	/** The install folder, with a trailing separator, once the config has been read. */
	public static String INSTALL_PATH = null;

	/** This build runs as software on a server, never on an appliance. */
	public static boolean isAppliance() {
		return false;
	}
}
