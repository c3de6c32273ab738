/*
 * Stores the id of the running module in a static field, set once at start-up.
 */
package com.dalvivik.sgms.util;

/**
 * The id of the program module running in this JVM (7 = the report scheduler).
 */
public class ModuleID {
	private static int m_nModuleID = 0;

	public static void setModuleID(int id) {
		m_nModuleID = id;
	}
}
