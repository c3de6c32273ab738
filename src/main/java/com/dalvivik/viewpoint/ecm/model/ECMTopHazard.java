/*
 * Adds a hazard and an agent to the inherited date, service type and count. ECMDataSet shows the
 * hazard name and the total for report 1104.
 */
package com.dalvivik.viewpoint.ecm.model;

/**
 * The count of one hazard on one agent and day: a VPECM_TOP_HAZARDS row.
 */
public class ECMTopHazard extends ECMDailyTotal {
	private ECMHazard hazard = null;
	private ECMAgent agent = null;

	public ECMHazard getHazard() {
		return hazard;
	}

	public void setHazard(ECMHazard hazard) {
		this.hazard = hazard;
	}

	public ECMAgent getAgent() {
		return agent;
	}

	public void setAgent(ECMAgent agent) {
		this.agent = agent;
	}
}
