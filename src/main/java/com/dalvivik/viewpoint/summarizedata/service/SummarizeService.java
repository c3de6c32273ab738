/*
 * Registers one report summarizer over the connection events, which writes per-service counts and
 * per-hour counts under the same report id.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Services_Summary (60): events and bytes per service into VP_SERVICE_SUMMARY and per hour into
 * VP_HOURLY_SUMMARY.
 */
public class SummarizeService extends SummarizeParent
{
    public SummarizeService(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Services";
        final VPEventDataObj objConn = objParent.getConnEventsObject();
        final String strRep60 = getReportID(objConn, 60);
        // The single & evaluates both writes even when the first returns false, so the hourly rows
        // are written either way; the result is true only if both succeed.
        addReport("services_summary", strRep60, "Services Summary", vpm ->
            writeSummary(vpm, strRep60, countServices(objConn), "VP_SERVICE_SUMMARY")
            & writeSummary(vpm, strRep60, countTraffic(objConn, null)[TRAFFIC_HOURS], "VP_HOURLY_SUMMARY"));
    }
}
