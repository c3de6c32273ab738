/*
 * A mutable accumulator for one key of a summarizer's map. SummarizeParent.add creates it with
 * zero counts and adds events and bytes to it, and callers fill in the identifying fields that the
 * writers read.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * The counters summarized for one key of a report (events, bytes) with the values that identify its
 * row (interfaces, hosts, category, priority, stored value).
 */
public class HourlySummData {
	/**
	 * The setters replace the counts rather than adding to them; the caller does the adding, as
	 * SummarizeParent.add does.
	 */
	private long m_lEvents = 0;
	private long m_lBytes = 0;
	private String m_strSrcInterface = "";
	private String m_strDstInterface = "";
	private String m_strSrcIP = "";
	private String m_strDstIP = "";
	private String m_strCategory = "";
	private int m_nPriority = 0;
	/**
	 * Stays "N/A" until a caller sets a value, such as the category that countTraffic stores for
	 * sites and site details.
	 */
	private String m_strDataStoreValue = "N/A";

	public long getEvents() { return m_lEvents; }
	public void setEvents(long events) { m_lEvents = events; }
	public long getBytes() { return m_lBytes; }
	public void setBytes(long bytes) { m_lBytes = bytes; }
	public String getSrcInterface() { return m_strSrcInterface; }
	public String getDstInterface() { return m_strDstInterface; }
	public String getSrcIP() { return m_strSrcIP; }
	public void setSrcIP(String srcIP) { m_strSrcIP = srcIP; }
	public String getDstIP() { return m_strDstIP; }
	public void setDstIP(String dstIP) { m_strDstIP = dstIP; }
	public String getCategory() { return m_strCategory; }
	public void setCategory(String category) { m_strCategory = category; }
	public int getPriority() { return m_nPriority; }
	public void setPriority(int priority) { m_nPriority = priority; }
	public String getDataStoreValue() { return m_strDataStoreValue; }
	public void setDataStoreValue(String value) { m_strDataStoreValue = value; }
}
