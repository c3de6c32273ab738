/*
 * A bean pairing a service type id with its name. ECMDataSet reads these pairs from
 * VPECM_SERVICE_TYPES and runs one request per id.
 */
package com.dalvivik.viewpoint.ecm.model;

/**
 * A kind of endpoint service (for example AntiVirus): a VPECM_SERVICE_TYPES row.
 */
public class ECMServiceType {
	private long id = 0;
	private String type = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
