/*
 * Follows the FTP pattern over the ids found for smtp, pop3 and imap. Only the first returned id
 * is tested: if it is -1, both reports are "Unknown" and skipped.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Mail_Usage_Summary (200) per hour and Mail_Usage_Top_Users (210), over the connections whose
 * protocol names smtp, pop3 or imap.
 */
public class SummarizeMailUsage extends SummarizeParent
{
    public SummarizeMailUsage(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Mail Usage";
        final VPEventDataObj objConn = objParent.getConnEventsObject();
        final long[] alProtocols = getAuxData().getIDForProtocols(new String[] {"smtp", "pop3", "imap"});
        final boolean bAny = alProtocols[0] != -1;
        final String strRep200 = bAny ? getReportID(objConn, 200) : "Unknown";
        final String strRep210 = bAny ? getReportID(objConn, 210) : "Unknown";
        addReport("mail_summary", strRep200, "Mail Usage Summary",
                  vpm -> writeSummary(vpm, strRep200, countTraffic(objConn, alProtocols)[TRAFFIC_HOURS], "VP_HOURLY_SUMMARY"));
        addReport("mail_top_users", strRep210, "Mail Usage Top Users", vpm -> {
            java.util.HashMap[] ahm = countTraffic(objConn, alProtocols);
            return writeTop(vpm, strRep210, ahm[TRAFFIC_USERS], ahm[TRAFFIC_USER_SITES]);
        });
    }
}
