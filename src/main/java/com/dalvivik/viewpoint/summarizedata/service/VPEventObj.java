/*
 * Groups the syslog data of one event date. It lazily builds and caches one VPFirewallObj per
 * firewall serial, and it owns one VPAuxDataObj for that date, to which the insert and translate
 * methods delegate. Firewall objects are created through getFirewallObject, which asks the parent
 * RawSyslogHandler for the firewall's time zone offset and, through its VP manager, for the
 * ViewPoint ID. startSummarizing then runs each cached firewall's summarization in turn, and clear
 * or clearAll release the per-firewall data and the auxiliary data. The report date ID is stored
 * here so firewall objects can read it when they look up their report IDs.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class VPEventObj
{
    /**
     * Supplies time zone offsets, the VP manager and the error handler. When it is null no lookups
     * happen, and getFirewallObject returns null for any serial it has not seen before.
     */
    private RawSyslogHandler m_objParent = null;
    private String m_strEventDate = "";
    /**
     * Keyed by firewall serial, and a key may map to null for a serial judged unmanaged. The map
     * is created on the first lookup and set back to null by clearAll.
     */
    private HashMap m_hmFirewallObjs = null;
    private VPAuxDataObj m_objAuxData = null;
    /**
     * Null until setReportDateID is called; while it is null, VPFirewallObj.getFirewallReportID
     * returns its Unknown default.
     */
    private String m_strReportDateID = null;

    public VPEventObj(String strEventDate, RawSyslogHandler objParent)
    {
        m_strEventDate = strEventDate;
        // The aux data object is created here and never replaced, so the insert methods keep
        // working after clear and clearAll.
        m_objAuxData = new VPAuxDataObj(m_strEventDate);

        m_objParent = objParent;

        SGMSUtil.debugOut("VPEventObj["+m_strEventDate+"].Const(): Object is initialized");
    }

    public RawSyslogHandler getParent()
    {
        return m_objParent;
    }

    public String getEventDate()
    {
        return m_strEventDate;
    }

    public String getReportDateID()
    {
        return m_strReportDateID;
    }

    public void setReportDateID(String strReportDateID)
    {
        m_strReportDateID = strReportDateID;
    }

    public HashMap getFirewallMap()
    {
        return m_hmFirewallObjs;
    }

    /**
     * Returns the cached object for the serial, or creates it the first time the serial is seen. A
     * null or empty serial returns null. A serial whose offset stays -1 (from the query, or
     * because the parent is null or the query threw) is cached as null, so later calls for it take
     * the containsKey branch and return null without querying again.
     */
    public VPFirewallObj getFirewallObject(String strFirewallSerial, String gmsId)
    {
        VPFirewallObj firewallObj = null;

        if(strFirewallSerial != null && strFirewallSerial.length() > 0)
        {
            if(m_hmFirewallObjs == null)
                m_hmFirewallObjs = new HashMap();

            if(m_hmFirewallObjs.containsKey(strFirewallSerial))
                firewallObj = (VPFirewallObj)(m_hmFirewallObjs.get(strFirewallSerial));
            else
            {
                // -1 marks an unknown offset. It is kept when there is no parent or the query
                // throws, and it sends the serial to the ignore branch below.
                String strFirewallTimeZoneOffset = "-1";
                try
                {
                    if(m_objParent != null)
                        strFirewallTimeZoneOffset = m_objParent.getTimeZoneOffset(strFirewallSerial);
                }
                catch(SQLException e)
                {
                    String strError = "Exception fetching timezone offset for firwall ["+strFirewallSerial+"]: ";
                    ViewpointUtil.logError(e, strError, "getFirewallObject", "VPEventObj");
                    SGMSUtil.debugOut("VPEventObj["+m_strEventDate+"].getFirewallObject(): "+strError+e.getMessage());
                }

                if(strFirewallTimeZoneOffset.equals("-1"))
                {
                    String strError = "Appliance with serial ["+strFirewallSerial+"] may not be under GMS Management: IGNORING SYSLOGS";
                    // Caching null records the decision, so repeated syslogs from this serial skip
                    // the database lookup until the map is cleared.
                    m_hmFirewallObjs.put(strFirewallSerial, null);
                    ViewpointUtil.logError(null, strError, "getFirewallObject", "VPEventObj");
                    SGMSUtil.debugOut("VPEventObj["+m_strEventDate+"].getFirewallObject(): "+strError);
                }
                else
                {
                    String strFirewallID = "";

                    // get viewpoint id from db
                    try
                    {
                        if(m_objParent != null)
                            strFirewallID = m_objParent.getVPManager().getVPFirewallID(strFirewallSerial, gmsId);
                    }
                    catch(SQLException e)
                    {
                        String strError = "Exception fetching ViewPoint id for firwall ["+strFirewallSerial+"]: ";
                        ViewpointUtil.logError(e, strError, "getFirewallObject", "VPEventObj");
                        SGMSUtil.debugOut("VPEventObj["+m_strEventDate+"].getFirewallObject(): "+strError+e.getMessage());
                    }

                    // The object is created even when the ID lookup threw, with the ID left at its
                    // initial value. Passing this lets the firewall reach the report date ID and
                    // the handler.
                    firewallObj = new VPFirewallObj(strFirewallSerial, strFirewallTimeZoneOffset, this);

                    // set viewpoint id
                    firewallObj.setVPFirewallID(strFirewallID);

                    // cache the firewall object
                    m_hmFirewallObjs.put(strFirewallSerial, firewallObj);
                }
            }
        }

        return firewallObj;
    }

    /**
     * Firewalls are processed one after another, because each VPFirewallObj.startSummarizing
     * blocks until all of its summarizer threads finish. Nothing happens if no firewall was ever
     * looked up, and null entries for ignored serials are skipped.
     */
    public void startSummarizing()
    {
        if(m_hmFirewallObjs != null)
        {
            SGMSUtil.debugOut("VPEventObj["+m_strEventDate+"].startSummarizing(): Summarization started");
            Collection vCol = m_hmFirewallObjs.values();
            for(Iterator it = vCol.iterator(); it.hasNext();)
            {
                VPFirewallObj firewallObj = (VPFirewallObj)it.next();
                if(firewallObj != null)
                    firewallObj.startSummarizing();
            }
        }
    }

    /**
     * Empties the per-firewall data and the map. Unlike clearAll, it keeps the map allocated and
     * keeps the event date and report date ID.
     */
    public void clear()
    {
        // first clear the firewall objects and the map
        if(m_hmFirewallObjs != null)
        {
            Collection fwColl = m_hmFirewallObjs.values();
            VPFirewallObj tmpFirewallObj = null;
            for(Iterator it = fwColl.iterator(); it.hasNext();)
            {
                tmpFirewallObj = (VPFirewallObj)it.next();

                if(tmpFirewallObj != null)
                    tmpFirewallObj.clear();
            }
            // After this, getFirewallObject rebuilds firewall objects and queries again for
            // serials that had been cached as ignored.
            m_hmFirewallObjs.clear();
        }

        // Now clear aux data
        m_objAuxData.clear();
    }

    /**
     * Full reset: besides clearing the data, it drops the map itself and blanks the event date and
     * report date ID. The aux data object stays in place and is emptied through its own clearAll.
     */
    public void clearAll()
    {
        // first clear the firewall objects and the map
        if(m_hmFirewallObjs != null)
        {
            Collection fwColl = m_hmFirewallObjs.values();
            VPFirewallObj tmpFirewallObj = null;
            for(Iterator it = fwColl.iterator(); it.hasNext();)
            {
                tmpFirewallObj = (VPFirewallObj)it.next();

                if(tmpFirewallObj != null)
                    tmpFirewallObj.clearAll();
            }
            m_hmFirewallObjs.clear();
             m_hmFirewallObjs = null;
        }

        // Now clear aux data
        m_objAuxData.clearAll();

        m_strEventDate = "";
        m_strReportDateID = null;
    }

    /**
     * Debug dump; the aux data is printed even when no firewall map exists.
     */
    public void printAll()
    {
        if(m_hmFirewallObjs != null)
        {
            SGMSUtil.debugOut("\n\nVPEventObj for date "+m_strEventDate+" [size: "+m_hmFirewallObjs.size()+"]");

            Collection fwColl = m_hmFirewallObjs.values();
            VPFirewallObj tmpFirewallObj = null;
            for(Iterator it = fwColl.iterator(); it.hasNext();)
            {
                tmpFirewallObj = (VPFirewallObj)it.next();

                if(tmpFirewallObj != null)
                    tmpFirewallObj.printAll();
            }
        }
        m_objAuxData.printAll();
    }

    public VPAuxDataObj getAuxDataObj()
    {
        return m_objAuxData;
    }

    /**
     * This method and the ones below forward straight to this date's aux data object, so their
     * return values and key handling come from VPAuxDataObj.
     */
    public long insertMessageTable(long lMessageNumber, String strMessage)
    {
        return m_objAuxData.insertMessageTable(lMessageNumber, strMessage);
    }

    public long insertSrcHostsTable(String strSrcHost)
    {
        return m_objAuxData.insertSrcHostTable(strSrcHost);
    }

    public String insertAppFwPoliciesTable(String strSerial, long lPolicyId, String strName, String strServiceName, String strType, String strAction, String strObject)
    {
        return m_objAuxData.insertAppFwPoliciesTable(strSerial, lPolicyId, strName, strServiceName, strType, strAction, strObject);
    }

    public String translateAppFwPolicies(String strPolicyId, String strSerial)
    {
        return m_objAuxData.translateAppFwPolicies(strPolicyId, strSerial);
    }

    public long insertSrcIpsTable(String strSrcIp, String strHostName, String strInterface)
    {
        return m_objAuxData.insertSrcIpTable(strSrcIp, strHostName, strInterface);
    }

    public long insertDestHostTable(String strDestHost, String strHostName, String strInterface, String strCategory, boolean bUpdate)
    {
        return m_objAuxData.insertDestHostTable(strDestHost, strHostName, strInterface, strCategory, bUpdate);
    }

    public long insertProtocolTable(String strProtocol)
    {
        return m_objAuxData.insertProtocolTable(strProtocol);
    }

    public long insertServiceTable(String strProtocol, String strSerial)
    {
        return m_objAuxData.insertServiceTable(strProtocol, strSerial);
    }

    public long insertUserNameTable(String strUserName, String strDomain, boolean bUpdate)
    {
        return m_objAuxData.insertUserNameTable(strUserName, strDomain, bUpdate);
    }
}
