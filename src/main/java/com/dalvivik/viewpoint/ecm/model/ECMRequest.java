/*
 * ECMDataSet sets the criteria on this bean and the readers consult them, and isComplete tells
 * whether enough is set for a given report id. Only some fields have setters: agentGUID, hostName,
 * ecmVersion, hazardName, sessionID and limit can only be read. A request built through this class
 * therefore keeps them at null or 0.
 */
package com.dalvivik.viewpoint.ecm.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The criteria of one ECM report query (unit or group, service type, day or date range, agent or
 * hazard), as the VpECM*DAO readers take them.
 */
public class ECMRequest {
	private String nodeID = null;
	private String user = null;
	private String viewID = null;
	private String level = null;
	private String domainID = null;
	private String sessionID = null;
	private String agentGUID = null;
	private String hostName = null;
	private String ecmVersion = null;
	private String hazardName = null;
	private long serviceTypeId = 0;
	private int limit = 0;
	private Calendar startDate = null;
	private Calendar endDate = null;

	/**
	 * Whether the criteria the report needs are set: 1101 daily totals, 1102 over time (a date
	 * range), 1103 exception list (no date), 1104 top hazards, 1105 top agents of a hazard, 1106
	 * the reports of one agent.
	 */
	public boolean isComplete(int reportId) {
		// Every report needs a unit or group and a positive service type id. The default of 0
		// fails this check, so setServiceTypeId must be called first.
		if (nodeID == null || serviceTypeId <= 0) {
			return false;
		}
		// Ids not listed here, 1101 and 1104 among them, fall to default and need only a start
		// date. Example: report 1102 with a start date but no end date returns false.
		switch (reportId) {
		case 1103:
			return true;
		case 1102:
			return startDate != null && endDate != null;
		case 1105:
			return startDate != null && hazardName != null;
		case 1106:
			return startDate != null && agentGUID != null;
		default:
			return startDate != null;
		}
	}

	/** The start date as "yyyy-MM-dd" (the form of VP_REPORT_DATES.REPORT_DATE). */
	public String getFormattedStartDate() {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe. It
		// formats in the JVM default time zone, not in the calendar's own zone.
		return startDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(startDate.getTime());
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getViewID() {
		return viewID;
	}

	public void setViewID(String viewID) {
		this.viewID = viewID;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getDomainID() {
		return domainID;
	}

	public void setDomainID(String domainID) {
		this.domainID = domainID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getAgentGUID() {
		return agentGUID;
	}

	public String getHostName() {
		return hostName;
	}

	public String getEcmVersion() {
		return ecmVersion;
	}

	public String getHazardName() {
		return hazardName;
	}

	public long getServiceTypeId() {
		return serviceTypeId;
	}

	public void setServiceTypeId(long serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}

	public int getLimit() {
		return limit;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}

	@Override
	public String toString() {
		// The end date is formatted the same way as the start date, and both print null when
		// unset.
		return "ECMRequest[node=" + nodeID + ", serviceType=" + serviceTypeId + ", start=" + getFormattedStartDate()
				+ ", end=" + (endDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(endDate.getTime()))
				+ ", agent=" + agentGUID + ", hazard=" + hazardName + ", limit=" + limit + ", user=" + user + "]";
	}
}
