/*
 * Extends the daily-total bean, so a summary row also carries a date, a service type and a count.
 * To these it adds the reporting agent's service, a user list and an XML buffer. The user list
 * round-trips through a comma-joined string.
 */
package com.dalvivik.viewpoint.ecm.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One agent report of one service: a VPECM_SUMMARY row (users logged in, the report's Results
 * XML, the report time).
 */
public class ECMSummary extends ECMDailyTotal {
	private Date reportTimestamp = null;
	private ECMAgentService agentService = null;
	private List<String> users = new ArrayList<String>();
	/**
	 * Grows with each addXml call, with no separator; getXml returns everything appended so far.
	 */
	private StringBuilder xml = new StringBuilder();

	public Date getReportTimestamp() {
		return reportTimestamp;
	}

	public void setReportTimestamp(Date reportTimestamp) {
		this.reportTimestamp = reportTimestamp;
	}

	/** The report time as "yyyy-MM-dd HH:mm:ss", or "" when it is not set. */
	public String getFormattedReportTimestamp() {
		return reportTimestamp == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(reportTimestamp);
	}

	public ECMAgentService getAgentService() {
		return agentService;
	}

	public void setAgentService(ECMAgentService agentService) {
		this.agentService = agentService;
	}

	public void addUser(String user) {
		users.add(user);
	}

	/** The users joined with ",". */
	public String getUsersAsString() {
		return String.join(",", users);
	}

	/** Replaces the users with those of a ","-joined list (as stored in VPECM_SUMMARY.USERS). */
	public void setUsersAsCSVString(String csv) {
		// The list is cleared first, so null or "" leaves it empty. String.split keeps inner empty
		// items and drops trailing ones: "a,,b," gives a, "" and b.
		users.clear();
		if (csv != null && csv.length() > 0) {
			for (String user : csv.split(",")) {
				users.add(user);
			}
		}
	}

	public void addXml(String text) {
		xml.append(text);
	}

	public String getXml() {
		return xml.toString();
	}
}
