/*
 * Registers five summarizers over the block events, all fed by countTraffic with no protocol
 * filter and picked out of its result by the TRAFFIC_ indexes. Each lambda calls countTraffic
 * again for every map it needs, so a top report counts the events twice per run. Reports 140 and
 * 150 write the same maps, each under its own id.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Blocked web sites: Web_Filter_Summary (120) per hour, Web_Filter_Top_Sites (130),
 * Web_Filter_Top_Users (140), Web_Filter_Sites_By_User (150, sites with their categories under
 * each user) and Web_Filter_Sites_By_Category (155).
 */
public class SummarizeWebFilter extends SummarizeParent
{
    public SummarizeWebFilter(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Web Filter";
        final VPEventDataObj objBlock = objParent.getBlockEventsObject();
        final String strRep120 = getReportID(objBlock, 120);
        final String strRep130 = getReportID(objBlock, 130);
        final String strRep140 = getReportID(objBlock, 140);
        final String strRep150 = getReportID(objBlock, 150);
        final String strRep155 = getReportID(objBlock, 155);
        addReport("web_filter_summary", strRep120, "Web Filter Summary", vpm ->
            writeSummary(vpm, strRep120, countTraffic(objBlock, null)[TRAFFIC_HOURS], "VP_HOURLY_SUMMARY"));
        addReport("web_filter_top_sites", strRep130, "Web Filter Top Sites", vpm ->
            writeTop(vpm, strRep130, countTraffic(objBlock, null)[TRAFFIC_SITES], countTraffic(objBlock, null)[TRAFFIC_SITE_USERS]));
        addReport("web_filter_top_users", strRep140, "Web Filter Top Users", vpm ->
            writeTop(vpm, strRep140, countTraffic(objBlock, null)[TRAFFIC_USERS], countTraffic(objBlock, null)[TRAFFIC_USER_SITES]));
        // Report 150 gets exactly the same maps as report 140, users plus the sites under each
        // user; the two differ only in the report id their rows go under.
        addReport("web_filter_sites_by_user", strRep150, "Web Filter Sites By User", vpm ->
            writeTop(vpm, strRep150, countTraffic(objBlock, null)[TRAFFIC_USERS], countTraffic(objBlock, null)[TRAFFIC_USER_SITES]));
        // Only the per-site map is passed here, with no per-user detail.
        addReport("web_filter_sites_by_category", strRep155, "Web Filter Sites By Category", vpm ->
            writeSitesByCategory(vpm, strRep155, countTraffic(objBlock, null)[TRAFFIC_SITES]));
    }
}
