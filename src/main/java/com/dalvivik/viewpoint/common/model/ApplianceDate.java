/*
 * Mutable holder filled through setters. Code that builds one sets the row id and event time
 * before handing it to DAOs, which read both back through the getters.
 */
package com.dalvivik.viewpoint.common.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One unit on one report day: the id of its row in an appliance-date table (VPECM_APPL_DTS,
 * VPCDP_APPL_DTS) and the time of the data.
 */
public class ApplianceDate {
	private long id = 0;
	private Date eventDate = null;
	private String paramsId = null;
	private String nodeName = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	/** The event date as "yyyy-MM-dd HH:mm:ss", or "" when it is not set. */
	public String getFormattedEventDate() {
		// A new formatter on each call uses the JVM's default zone, not the unit's. Example: with
		// a UTC default, the epoch gives "1970-01-01 00:00:00".
		return eventDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(eventDate);
	}

	public void setParamsId(String paramsId) {
		this.paramsId = paramsId;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}
}
