/*
 * STAND-IN for Net Monitor's report configuration (com.dalvivik.monitor.snmp.MonitorConfigProvider), part
 * of the separate Net Monitor program. The stand-in places Net Monitor reports like the report
 * scheduler's own: the same templates, FOP configuration, chart folder and transformers (see README,
 * "Stand-ins (stubs/)").
 */
package com.dalvivik.monitor.snmp;

import com.dalvivik.viewpoint.reportbuilder.VPConfigProvider;

public class MonitorConfigProvider extends VPConfigProvider
{
	/**
	 * @param iRptFormat 1 = XML, 2 = PDF
	 * @param strOutputLocation the report file (or a folder for a uniquely named one)
	 * @param strSessionID null for the scheduler's folders
	 */
	public MonitorConfigProvider(int iRptFormat, String strOutputLocation, String strSessionID)
	{
		super(iRptFormat, strOutputLocation, strSessionID);
	}
}
