/*
 * Registers three report summarizers for one firewall: attack events per hour, attack events by
 * message into the category table, and dropped packets per hour. Report ids are resolved in the
 * constructor, so a table that is empty at construction gives "Unknown", and run skips that report
 * even if rows arrive later.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Attacks_Summary (230) per hour and Attacks_By_Category (240, by attack message) from the attack
 * events; Attacks_Exceptions (260) per hour from the dropped packets.
 */
public class SummarizeAttacks extends SummarizeParent
{
    public SummarizeAttacks(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Attacks";
        final VPEventDataObj objAttack = objParent.getAttackEventsObject();
        final VPEventDataObj objDrop = objParent.getDropEventsObject();
        final String strRep230 = getReportID(objAttack, 230);
        final String strRep240 = getReportID(objAttack, 240);
        final String strRep260 = getReportID(objDrop, 260);
        addReport("attacks_summary", strRep230, "Attacks Summary", vpm ->
            writeSummary(vpm, strRep230, countHours(objAttack), "VP_HOURLY_SUMMARY"));
        addReport("attacks_by_category", strRep240, "Attacks By Category", vpm ->
            writeByCategory(vpm, strRep240, countByCategory(objAttack, "", "", "Attack")));
        addReport("attacks_exceptions", strRep260, "Attacks Exceptions", vpm ->
            writeSummary(vpm, strRep260, countHours(objDrop), "VP_HOURLY_SUMMARY"));
    }
}
