/*
 * Records the licence folder named in the config in a static field that nothing shown reads.
 */
package com.dalvivik.sgms.license;

/**
 * The product licence. This build holds none: the folder given by the config is kept, and nothing
 * in it is ever accepted.
 */
public class GenericLicense {
	private static String m_strPath = null;

	public static void setPath(String licenseDir) {
		m_strPath = licenseDir;
	}
}
