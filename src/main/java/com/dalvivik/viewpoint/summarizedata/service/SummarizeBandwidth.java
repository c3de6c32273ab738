/*
 * Registers the two bandwidth reports over every connection event, by passing null as the protocol
 * list. Both lambdas call countTraffic, which caches its maps, so the connection table is scanned
 * only once for both reports.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Bandwidth_Summary (10): events and bytes per hour; Bandwidth_Top_Users (30): per user, with the
 * sites under each user.
 */
public class SummarizeBandwidth extends SummarizeParent
{
    public SummarizeBandwidth(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Bandwidth";
        final VPEventDataObj objConn = objParent.getConnEventsObject();
        final String strRep10 = getReportID(objConn, 10);
        final String strRep30 = getReportID(objConn, 30);
        addReport("bandwidth_summary", strRep10, "Bandwidth Summary",
                  vpm -> writeSummary(vpm, strRep10, countTraffic(objConn, null)[TRAFFIC_HOURS], "VP_HOURLY_SUMMARY"));
        addReport("bandwidth_top_users", strRep30, "Bandwidth Top Users", vpm -> {
            java.util.HashMap[] ahm = countTraffic(objConn, null);
            return writeTop(vpm, strRep30, ahm[TRAFFIC_USERS], ahm[TRAFFIC_USER_SITES]);
        });
    }
}
