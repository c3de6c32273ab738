/*
 * A bean linking a hazard name to its service type. ECMDataSet shows getHazardName of each
 * top-hazard row, so every row read for report 1104 must carry a hazard.
 */
package com.dalvivik.viewpoint.ecm.model;

/**
 * A named hazard of a service type: a VPECM_HAZARDS row.
 */
public class ECMHazard {
	private long id = 0;
	private String hazardName = null;
	private ECMServiceType ecmService = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHazardName() {
		return hazardName;
	}

	public void setHazardName(String hazardName) {
		this.hazardName = hazardName;
	}

	public ECMServiceType getEcmService() {
		return ecmService;
	}

	public void setEcmService(ECMServiceType ecmService) {
		this.ecmService = ecmService;
	}
}
