// Stand-in for the management console's distribution web service, which tells whether a unit is
// managed remotely (by another console). No such console runs here, so no unit is distributed.
package com.dalvivik.ws.service;

public class DistributionService {
	private static DistributionService m_instance = null;

	public static synchronized DistributionService getReference() {
		if (m_instance == null) {
			m_instance = new DistributionService();
		}
		return m_instance;
	}

	/** Whether the unit with this serial is managed by another console: never here. */
	public boolean isApplianceSnDistributed(String serial) {
		return false;
	}
}
