package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.viewpoint.common.dao.UtilDAO;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Services_Summary (60): events and bytes per service into VP_SERVICE_SUMMARY and per hour into
 * VP_HOURLY_SUMMARY.
 */
public class SummarizeService extends SummarizeParent
{
    public SummarizeService(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Services";
        final VPEventDataObj objConn = objParent.getConnEventsObject();
        final String strRep60 = getReportID(objConn, 60);
        addReport("services_summary", strRep60, "Services Summary", vpm ->
            writeSummary(vpm, strRep60, countServices(objConn), "VP_SERVICE_SUMMARY")
            & writeSummary(vpm, strRep60, countTraffic(objConn, null)[TRAFFIC_HOURS], "VP_HOURLY_SUMMARY"));
    }

    /** Events and bytes per service name of the svc_id column. */
    static HashMap countServices(VPEventDataObj objData)
    {
        HashMap hmServices = new HashMap();
        int nSvc = objData.getColumnIndex("svc_id"), nTx = objData.getColumnIndex("tx_bytes"), nRx = objData.getColumnIndex("rx_bytes");
        for(Iterator it = objData.getDataIterator(); it.hasNext();)
        {
            String[] astrRow = (String[])it.next();
            String strService = UtilDAO.getInstance().getServiceNameForID(toLong(astrRow[nSvc]));
            add(hmServices, strService == null ? "OTHER" : strService, 1, toLong(astrRow[nTx]) + toLong(astrRow[nRx]));
        }
        return hmServices;
    }
}
