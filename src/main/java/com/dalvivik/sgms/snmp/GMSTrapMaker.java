/*
 * Keeps one process-wide GMSTrapMaker created on first request. The address, module and pool
 * arguments are ignored, so every caller gets the same instance.
 */
package com.dalvivik.sgms.snmp;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

/**
 * Sender of the programs' SNMP traps. The programs here send none; the scheduler only makes sure
 * the sender exists for its address and module.
 */
public class GMSTrapMaker {
	private static GMSTrapMaker m_objReference = null;

	private GMSTrapMaker() {
	}

	public static synchronized GMSTrapMaker getReference(String ipAddress, int moduleID, DataBaseConnectionPool pool) {
		if (m_objReference == null) {
			m_objReference = new GMSTrapMaker();
		}
		return m_objReference;
	}
}
