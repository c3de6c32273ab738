/*
 * Summarizes the connection events, limited to the protocol ids looked up for http and https. The
 * ids are fetched once in the constructor and shared by every lambda, and each lambda recounts
 * traffic when its summarizer runs. When the lookup marks the first id as -1, all six report ids
 * are Unknown and every summarizer is skipped. Report 80 also writes hit counts per site and URL
 * path.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Web usage over the http/https connections: Web_Usage_Summary (70) per hour, Web_Usage_Top_Sites
 * (80, with the full URLs in VP_SITE_DETAIL), Web_Usage_Top_Users (90), Web_Usage_Sites_By_User
 * (100, sites with their categories under each user), Web_Usage_Users_By_Site (103) and
 * Web_Usage_Sites_By_Category (105).
 */
public class SummarizeWebUsage extends SummarizeParent
{
    public SummarizeWebUsage(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Web Usage";
        final VPEventDataObj objConn = objParent.getConnEventsObject();
        final long[] alProtocols = getAuxData().getIDForProtocols(new String[] {"http", "https"});
        // Only the first element is tested, so an array such as {-1, 7} disables all six reports.
        final boolean bAny = alProtocols[0] != -1;
        final String strRep70 = bAny ? getReportID(objConn, 70) : "Unknown";
        final String strRep80 = bAny ? getReportID(objConn, 80) : "Unknown";
        final String strRep90 = bAny ? getReportID(objConn, 90) : "Unknown";
        final String strRep100 = bAny ? getReportID(objConn, 100) : "Unknown";
        final String strRep103 = bAny ? getReportID(objConn, 103) : "Unknown";
        final String strRep105 = bAny ? getReportID(objConn, 105) : "Unknown";
        addReport("web_usage_summary", strRep70, "Web Usage Summary", vpm ->
            writeSummary(vpm, strRep70, countTraffic(objConn, alProtocols)[TRAFFIC_HOURS], "VP_HOURLY_SUMMARY"));
        addReport("web_usage_top_sites", strRep80, "Web Usage Top Sites", vpm ->
            writeTop(vpm, strRep80, countTraffic(objConn, alProtocols)[TRAFFIC_SITES], countTraffic(objConn, alProtocols)[TRAFFIC_SITE_USERS]) & writeFullURLs(vpm, strRep80, objConn, alProtocols));
        addReport("web_usage_top_users", strRep90, "Web Usage Top Users", vpm ->
            writeTop(vpm, strRep90, countTraffic(objConn, alProtocols)[TRAFFIC_USERS], countTraffic(objConn, alProtocols)[TRAFFIC_USER_SITES]));
        addReport("web_usage_sites_by_user", strRep100, "Web Usage Sites By User", vpm ->
            writeTop(vpm, strRep100, countTraffic(objConn, alProtocols)[TRAFFIC_USERS], countTraffic(objConn, alProtocols)[TRAFFIC_USER_SITES]));
        addReport("web_usage_users_by_site", strRep103, "Web Usage Users By Site", vpm ->
            writeTop(vpm, strRep103, countTraffic(objConn, alProtocols)[TRAFFIC_SITES], countTraffic(objConn, alProtocols)[TRAFFIC_SITE_USERS], "VP_BY_SITE_SUMMARY", "VP_BY_SITE_DETAIL"));
        addReport("web_usage_sites_by_category", strRep105, "Web Usage Sites By Category", vpm ->
            writeSitesByCategory(vpm, strRep105, countTraffic(objConn, alProtocols)[TRAFFIC_SITES]));
    }

    /** Hits per site and URL path (url_args) into VP_SITE_DETAIL. */
    private boolean writeFullURLs(ViewpointManager vpm, String strRepID, VPEventDataObj objConn, long[] alProtocols) throws java.sql.SQLException
    {
        HashMap hmURLs = new HashMap();
        int nDst = objConn.getColumnIndex("dst_host_id"), nProto = objConn.getColumnIndex("protocol_id"), nURL = objConn.getColumnIndex("url_args");
        for(Iterator it = objConn.getDataIterator(); it.hasNext();)
        {
            String[] astrRow = (String[])it.next();
            // A row counts only if its protocol is one of the web ids and its url_args is
            // non-empty, so connections without a path are left out.
            if(contains(alProtocols, toLong(astrRow[nProto])) && astrRow[nURL].length() > 0)
                add(hmURLs, "x:" + getDestHost(astrRow[nDst])[1] + "|" + astrRow[nURL], 1, 0);
        }
        // An empty map counts as success with no database call, so a pass without URL paths does
        // not fail report 80.
        return hmURLs.isEmpty() || vpm.updateVPSummarizedInfoForFullURL(strRepID, hmURLs);
    }
}
