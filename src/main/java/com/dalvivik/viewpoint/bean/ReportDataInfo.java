/*
 * A mutable, string-keyed map of untyped values; callers cast what getValue returns, and setting
 * an existing key replaces its old value.
 */
package com.dalvivik.viewpoint.bean;

import java.util.HashMap;

/**
 * One Net Monitor report: its values by key ("main_title", "chart", "table", "display_type",
 * "ReportType", "LFT", and the page titles and footers that MonitorReportHandler sets).
 */
public class ReportDataInfo
{
	/**
	 * Not synchronized; HashMap accepts a null key and null values.
	 */
	private HashMap<String, Object> m_hmValues = new HashMap<String, Object>();

	/** The value stored under strKey, or null. */
	public Object getValue(String strKey)
	{
		return m_hmValues.get(strKey);
	}

	public void setValue(String strKey, Object objValue)
	{
		m_hmValues.put(strKey, objValue);
	}
}
