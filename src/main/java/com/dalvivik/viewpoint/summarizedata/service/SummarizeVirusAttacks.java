/*
 * Registers two summarizers over the virus events: counts per hour, and counts grouped through
 * countByCategory.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Virus_Attacks_Summary (950) per hour and Virus_Attacks_Top_Viruses (955, by virus message).
 */
public class SummarizeVirusAttacks extends SummarizeParent
{
    public SummarizeVirusAttacks(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Virus Attacks";
        final VPEventDataObj objVirus = objParent.getVirusAttackEventsObject();
        final String strRep950 = getReportID(objVirus, 950);
        final String strRep955 = getReportID(objVirus, 955);
        addReport("virus_summary", strRep950, "Virus Attacks Summary", vpm ->
            writeSummary(vpm, strRep950, countHours(objVirus), "VP_HOURLY_SUMMARY"));
        addReport("virus_top_viruses", strRep955, "Virus Attacks Top Viruses", vpm ->
            writeByCategory(vpm, strRep955, countByCategory(objVirus, "", "", "Virus")));
    }
}
