/*
 * Plain bean that DAOs fill and read back. id starts at 0 and the other fields at null, and every
 * setter takes its value as given, with no check.
 */
package com.dalvivik.viewpoint.ecm.model;

/**
 * An endpoint agent of a unit: a VPECM_AGENTS row.
 */
public class ECMAgent {
	private long id = 0;
	private String paramsId = null;
	private String guid = null;
	private String hostName = null;
	private String ecmVersion = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getParamsId() {
		return paramsId;
	}

	public void setParamsId(String paramsId) {
		this.paramsId = paramsId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getEcmVersion() {
		return ecmVersion;
	}

	public void setEcmVersion(String ecmVersion) {
		this.ecmVersion = ecmVersion;
	}
}
