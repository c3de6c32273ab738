/*
 * Immutable value built once per hour element and handed to the hourly DAO. It holds the unit's
 * report day, the hour number and that hour's serialized XML.
 */
package com.dalvivik.viewpoint.cdp.model;

import com.dalvivik.viewpoint.common.model.ApplianceDate;

/**
 * One hour of one unit's CDP activity: a VPCDP_HOURLY_SUMMARY row (the hour's XML fragment).
 */
public class CDPHourlySummary {
	private ApplianceDate date = null;
	private int applHour = 0;
	private String xmlDoc = null;

	public CDPHourlySummary(ApplianceDate date, int applHour, String xmlDoc) {
		this.date = date;
		this.applHour = applHour;
		this.xmlDoc = xmlDoc;
	}

	public ApplianceDate getDate() {
		return date;
	}

	public int getApplHour() {
		return applHour;
	}

	public String getXmlDoc() {
		return xmlDoc;
	}
}
