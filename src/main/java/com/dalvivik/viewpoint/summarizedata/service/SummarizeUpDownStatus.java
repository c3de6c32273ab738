/*
 * Counts the unit's status rows per hour twice: once over all rows, and once over only the rows
 * whose status is down. It registers one summarizer for each count. The down counts are built
 * eagerly in the constructor, while the all-rows counts are computed only when that summarizer
 * runs.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Up_Down_Status_Summary (655) and Down_Status_Summary (659) per hour of the event: the unit's
 * UpDownStatus_Events (its UNITUPTIMESTATS rows of the pass, RawSyslogHandler.summarizeUpDownStatus),
 * all of them under 655 and those whose status is "down" under 659.
 */
public class SummarizeUpDownStatus extends SummarizeParent
{
    public SummarizeUpDownStatus(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Up/Down Status";
        final VPEventDataObj objStatus = objParent.getUpDownStatusEventsObject();
        final HashMap hmDown = new HashMap();
        int nTime = objStatus.getColumnIndex("event_time"), nStatus = objStatus.getColumnIndex("status");
        for(Iterator it = objStatus.getDataIterator(); it.hasNext();)
        {
            String[] astrRow = (String[])it.next();
            // The match ignores case, so Down and DOWN count too, and each matching row adds one
            // event and zero bytes to its hour.
            if("down".equalsIgnoreCase(astrRow[nStatus]))
                add(hmDown, getHour(astrRow[nTime]), 1, 0);
        }
        final String strRep655 = getReportID(objStatus, 655);
        // With no down rows the id is Unknown, so that summarizer is skipped and no empty hourly
        // rows are written for 659. Otherwise the id comes from the firewall directly rather than
        // through getReportID.
        final String strRep659 = hmDown.isEmpty() ? "Unknown" : objParent.getFirewallReportID(659);
        addReport("up_down_status_summary", strRep655, "Up Down Status Summary", vpm ->
            writeSummary(vpm, strRep655, countHours(objStatus), "VP_HOURLY_SUMMARY"));
        addReport("down_status_summary", strRep659, "Down Status Summary", vpm -> writeSummary(vpm, strRep659, hmDown, "VP_HOURLY_SUMMARY"));
    }
}
