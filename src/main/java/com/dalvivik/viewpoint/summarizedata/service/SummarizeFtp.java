/*
 * Follows the bandwidth pattern, but counts only connection rows whose protocol id is among those
 * found for "ftp". When the first returned id is -1, both reports become "Unknown", run skips
 * them, and no firewall report id is looked up.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * FTP_Usage_Summary (170) per hour and FTP_Usage_Top_Users (180), over the connections whose
 * protocol names ftp.
 */
public class SummarizeFtp extends SummarizeParent
{
    public SummarizeFtp(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize FTP";
        final VPEventDataObj objConn = objParent.getConnEventsObject();
        final long[] alProtocols = getAuxData().getIDForProtocols(new String[] {"ftp"});
        final boolean bAny = alProtocols[0] != -1;
        final String strRep170 = bAny ? getReportID(objConn, 170) : "Unknown";
        final String strRep180 = bAny ? getReportID(objConn, 180) : "Unknown";
        addReport("ftp_summary", strRep170, "FTP Usage Summary",
                  vpm -> writeSummary(vpm, strRep170, countTraffic(objConn, alProtocols)[TRAFFIC_HOURS], "VP_HOURLY_SUMMARY"));
        addReport("ftp_top_users", strRep180, "FTP Usage Top Users", vpm -> {
            java.util.HashMap[] ahm = countTraffic(objConn, alProtocols);
            return writeTop(vpm, strRep180, ahm[TRAFFIC_USERS], ahm[TRAFFIC_USER_SITES]);
        });
    }
}
