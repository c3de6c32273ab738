/*
 * Registers five summarizers over the VPN events: hourly totals, top users with their sites, per
 * policy, per policy and hour, and per service. Each lambda recounts from the event object when it
 * runs. The top-users lambda therefore walks the events twice, once for each map it takes, and the
 * per-policy maps are rebuilt separately for reports 500 and 510.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import java.util.HashMap;
import java.util.Iterator;

/**
 * VPN traffic: VPN_Usage_Summary (320) per hour, VPN_Usage_Top_Users (330), VPN_Usage_By_Policy
 * (500), VPN_Hourly_Usage_By_Policy (510, keys "policy|HH") and VPN_Usage_By_Service (515).
 */
public class SummarizeVPNUsage extends SummarizeParent
{
    public SummarizeVPNUsage(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize VPN Usage";
        final VPEventDataObj objVPN = objParent.getVPNEventsObject();
        final String strRep320 = getReportID(objVPN, 320);
        final String strRep330 = getReportID(objVPN, 330);
        final String strRep500 = getReportID(objVPN, 500);
        final String strRep510 = getReportID(objVPN, 510);
        final String strRep515 = getReportID(objVPN, 515);
        addReport("vpn_summary", strRep320, "VPN Usage Summary", vpm ->
            writeSummary(vpm, strRep320, countTraffic(objVPN, null)[TRAFFIC_HOURS], "VP_HOURLY_SUMMARY"));
        addReport("vpn_top_users", strRep330, "VPN Usage Top Users", vpm ->
            writeTop(vpm, strRep330, countTraffic(objVPN, null)[TRAFFIC_USERS], countTraffic(objVPN, null)[TRAFFIC_USER_SITES]));
        addReport("vpn_by_policy", strRep500, "VPN Usage By Policy", vpm ->
            writeSummary(vpm, strRep500, countPolicies(objVPN, false), "VP_BY_POLICY_SUMMARY"));
        addReport("vpn_hourly_by_policy", strRep510, "VPN Hourly Usage By Policy", vpm ->
            writeSummary(vpm, strRep510, countPolicies(objVPN, true), "VP_HOURLY_SUMMARY"));
        addReport("vpn_by_service", strRep515, "VPN Usage By Service", vpm ->
            writeSummary(vpm, strRep515, countServices(objVPN), "VP_SERVICE_SUMMARY"));
    }

    /** Events and bytes per policy name, or per policy and hour. */
    private static HashMap countPolicies(VPEventDataObj objVPN, boolean bHourly)
    {
        HashMap hmPolicies = new HashMap();
        int nPolicy = objVPN.getColumnIndex("policy_name"), nTime = objVPN.getColumnIndex("event_time");
        int nTx = objVPN.getColumnIndex("tx_bytes"), nRx = objVPN.getColumnIndex("rx_bytes");
        for(Iterator it = objVPN.getDataIterator(); it.hasNext();)
        {
            String[] astrRow = (String[])it.next();
            // With bHourly the key joins the policy and the hour with a bar, so policy P becomes
            // P| followed by getHour's value for that row; without it the key is the policy name
            // alone.
            String strKey = astrRow[nPolicy] + (bHourly ? "|" + getHour(astrRow[nTime]) : "");
            // Each row adds one event plus the sum of its sent and received bytes, so tx 300 and
            // rx 200 add 1 event and 500 bytes to that key.
            add(hmPolicies, strKey, 1, toLong(astrRow[nTx]) + toLong(astrRow[nRx]));
        }
        return hmPolicies;
    }
}
