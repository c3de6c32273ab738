package com.dalvivik.sgms.util;

/**
 * Which product features this installation may run. No licence is held here: reporting and
 * monitoring are never enabled; the VPS role is only what the start-up config set.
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
		return m_bStartUpRoleVPS;
	}
}
