/*
 * Answers feature checks with fixed values: every check returns false, and the start-up VPS flag
 * is stored but never consulted by isVPS.
 */
package com.dalvivik.sgms.util;

/**
 * Which product features this installation may run. No licence is held here: reporting,
 * monitoring and the VPS role are never enabled; the role the start-up config sets is recorded
 * only.
 */
public class ProductizationUtil {
	private static ProductizationUtil m_objInstance = new ProductizationUtil();
	private static boolean m_bStartUpRoleVPS = false;

	public static ProductizationUtil getInstance() {
		return m_objInstance;
	}

	public static void setStartUpRoleAsVPS(boolean bVPS) {
		m_bStartUpRoleVPS = bVPS;
	}

	public boolean isReportingEnabled() {
		return false;
	}

	public boolean isMonitoringEnabled() {
		return false;
	}

	public boolean isVPS() {
		return false;
	}
}
