package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Up_Down_Status_Summary (655) and Down_Status_Summary (659) per hour of the event: the unit's
 * UNITUPTIMESTATS rows since the last summary run (ViewpointManager.getUnitUpDownStatusData), all of
 * them under 655 and those whose status is "down" under 659.
 */
public class SummarizeUpDownStatus extends SummarizeParent
{
    public SummarizeUpDownStatus(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Up/Down Status";
        final HashMap hmStatus = new HashMap(), hmDown = new HashMap();
        try
        {
            // rows of serial, event time, status
            for(Iterator it = objParent.getParent().getParent().getVPManager().getUnitUpDownStatusData("", 1).iterator(); it.hasNext();)
            {
                String[] astrRow = (String[])it.next();
                if(!m_strSerial.equalsIgnoreCase(astrRow[0]))
                    continue;
                add(hmStatus, getHour(astrRow[1]), 1, 0);
                if("down".equalsIgnoreCase(astrRow[2]))
                    add(hmDown, getHour(astrRow[1]), 1, 0);
            }
        }
        catch(Exception e)
        {
            ViewpointUtil.logError(e, "Exception reading the up/down status of firewall [" + m_strSerial + "]", "SummarizeUpDownStatus", "SummarizeUpDownStatus");
        }
        final String strRep655 = hmStatus.isEmpty() ? "Unknown" : objParent.getFirewallReportID(655);
        final String strRep659 = hmDown.isEmpty() ? "Unknown" : objParent.getFirewallReportID(659);
        addReport("up_down_status_summary", strRep655, "Up Down Status Summary", vpm -> writeSummary(vpm, strRep655, hmStatus, "VP_HOURLY_SUMMARY"));
        addReport("down_status_summary", strRep659, "Down Status Summary", vpm -> writeSummary(vpm, strRep659, hmDown, "VP_HOURLY_SUMMARY"));
    }
}
