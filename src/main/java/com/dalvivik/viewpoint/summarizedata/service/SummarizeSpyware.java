/*
 * Registers two summarizers over the spyware events, each under its own report id read from the
 * same event object.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Spyware_Summary (980) per hour and Spyware_Top_Categories (985, by message, spyware category and
 * priority).
 */
public class SummarizeSpyware extends SummarizeParent
{
    public SummarizeSpyware(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Spyware";
        final VPEventDataObj objSpyware = objParent.getSpywareEventsObject();
        final String strRep980 = getReportID(objSpyware, 980);
        final String strRep985 = getReportID(objSpyware, 985);
        addReport("spyware_summary", strRep980, "Spyware Summary", vpm ->
            writeSummary(vpm, strRep980, countHours(objSpyware), "VP_HOURLY_SUMMARY"));
        addReport("spyware_top_categories", strRep985, "Spyware Top Categories", vpm ->
            writeByCategory(vpm, strRep985, countByCategory(objSpyware, "spycat", "spypri", "")));
    }
}
