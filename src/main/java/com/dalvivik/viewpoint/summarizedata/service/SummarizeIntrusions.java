/*
 * Registers the two intrusion reports on the intrusion events. The category report reads the
 * category from ipscat and the priority from ipspri, and uses "" as the category when a row's
 * ipscat is empty.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Intrusion_Summary (610) per hour and Intrusions_By_Category (620, by signature message, IPS
 * category and priority).
 */
public class SummarizeIntrusions extends SummarizeParent
{
    public SummarizeIntrusions(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Intrusions";
        final VPEventDataObj objIntrusion = objParent.getIntrusionEventsObject();
        final String strRep610 = getReportID(objIntrusion, 610);
        final String strRep620 = getReportID(objIntrusion, 620);
        addReport("intrusion_summary", strRep610, "Intrusion Summary", vpm ->
            writeSummary(vpm, strRep610, countHours(objIntrusion), "VP_HOURLY_SUMMARY"));
        addReport("intrusions_by_category", strRep620, "Intrusions By Category", vpm ->
            writeByCategory(vpm, strRep620, countByCategory(objIntrusion, "ipscat", "ipspri", "")));
    }
}
