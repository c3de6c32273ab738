/*
 * A plain bean with no logic: id starts at 0 and every reference field at null until a setter
 * runs. ECMDataSet reads the agent's host name and ECM version through getAgent, and it shows
 * lastUpdatedDefinition as the "Definitions Updated" column.
 */
package com.dalvivik.viewpoint.ecm.model;

/**
 * One service product installed on an agent: a VPECM_AGENT_SERVICE row.
 */
public class ECMAgentService {
	private long id = 0;
	/**
	 * ECMDataSet calls getAgent().getHostName() with no null check, so every row read for a report
	 * must have its agent set.
	 */
	private ECMAgent agent = null;
	private String vendor = null;
	private String productName = null;
	private String serviceVersion = null;
	/**
	 * Kept as text, so it is shown exactly as stored, with no parsing or formatting.
	 */
	private String lastUpdatedDefinition = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ECMAgent getAgent() {
		return agent;
	}

	public void setAgent(ECMAgent agent) {
		this.agent = agent;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}

	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public String getLastUpdatedDefinition() {
		return lastUpdatedDefinition;
	}

	public void setLastUpdatedDefinition(String lastUpdatedDefinition) {
		this.lastUpdatedDefinition = lastUpdatedDefinition;
	}
}
