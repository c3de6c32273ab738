/*
 * Fixed build identifiers shared by the programs as static string constants.
 */
package com.dalvivik.sgms.common.util;

/**
 * Build identification of the programs.
 */
public class CommonConstants {
	public static final String buildNumber = "1.0";
	public static final String internalBuildNumber = "0";
}
