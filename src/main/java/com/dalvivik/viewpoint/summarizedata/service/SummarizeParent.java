/*
 * The shared machinery of the per-firewall summarizers. Subclass constructors register report
 * lambdas with addReport, each paired at the same index with its run parameters, and run executes
 * them in registration order with the handler's ViewpointManager. The helpers count event rows
 * into maps keyed by hour, user, site or category, whose values are HourlySummData entries, and
 * pass those maps to the matching ViewpointManager writer. countTraffic and getDestHost cache
 * results per instance, so one object serves one firewall and date.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base of the report summarizers of one firewall and date. run() hands the ViewpointManager to every
 * report summarizer whose firewall report id is known, and always ends marked complete, since
 * VPFirewallObj waits for that. The methods below count rows into HourlySummData maps and write them
 * through the ViewpointManager writers.
 */
public abstract class SummarizeParent implements Runnable
{
    protected VPFirewallObj m_objParent = null;
    protected String m_strSummaryName = "Unknown";
    /**
     * These two arrays are parallel and always the same length; only addReport grows them, and it
     * grows both together.
     */
    protected SummarizeRunParameters[] m_runParameters = null;
    protected SummarizeReportsInf[] m_repSummarizer = null;
    protected String m_strSerial = null;

    /**
     * Volatile so that another thread polling hasSummarizingCompleted sees the value run sets in
     * its finally block.
     */
    private volatile boolean m_bCompleted = false;
    /**
     * Maps a VP_DEST_HOSTS id to {ip, name, category}. Results for ids not found are cached too,
     * so they are not queried again.
     */
    private HashMap m_hmDestHosts = new HashMap();
    /**
     * Holds the result of the first countTraffic call, which every later call returns.
     */
    private HashMap[] m_ahmTraffic = null;

    public SummarizeParent(VPFirewallObj objParent)
    {
        m_objParent = objParent;
        m_strSerial = objParent.getSerial();
    }

    public String getSummaryName()
    {
        return m_strSummaryName;
    }

    public boolean hasSummarizingCompleted()
    {
        return m_bCompleted;
    }

    public void run()
    {
        try
        {
            // The chain goes from the firewall to its VPEventObj, then to the RawSyslogHandler,
            // whose ViewpointManager every report uses.
            ViewpointManager vpm = m_objParent.getParent().getParent().getVPManager();
            for(int i = 0; m_repSummarizer != null && i < m_repSummarizer.length; i++)
            {
                // A report whose id is "Unknown" is skipped. Each report's failure is caught on
                // its own, so one failing report does not stop the reports after it.
                if("Unknown".equals(m_runParameters[i].getFirewallReportID()))
                    continue;
                try
                {
                    m_repSummarizer[i].startSummarizingReports(vpm);
                }
                catch(Throwable e)
                {
                    ViewpointUtil.logError(e, "Exception summarizing " + m_runParameters[i] + " for firewall [" + m_strSerial + "]", "run", "SummarizeParent");
                }
            }
        }
        catch(Throwable e)
        {
            ViewpointUtil.logError(e, "Exception in " + m_strSummaryName + " for firewall [" + m_strSerial + "]", "run", "SummarizeParent");
        }
        finally
        {
            // Set in finally, so completion is reported even after an error or when no report was
            // registered.
            m_bCompleted = true;
            SGMSUtil.debugOut("SummarizeParent[" + m_strSerial + "].run(): " + m_strSummaryName + " completed", 2);
        }
    }

    /** The firewall report id of the report, or "Unknown" when the table it reads has no rows. */
    protected String getReportID(VPEventDataObj objData, int nReportID)
    {
        // An empty table gives "Unknown" without asking the firewall object.
        return objData.getSize() == 0 ? "Unknown" : m_objParent.getFirewallReportID(nReportID);
    }

    protected VPAuxDataObj getAuxData()
    {
        return m_objParent.getParent().getAuxDataObj();
    }

    /** Looks a local id up in one of the aux data object's reverse maps; "" when unknown. */
    protected static String lookup(HashMap hmReverse, String strID)
    {
        // A null map or an unknown id both give "".
        Object obj = (hmReverse == null) ? null : hmReverse.get(strID);
        return obj == null ? "" : obj.toString();
    }

    /** The hour "HH" of an event time "yyyy-MM-dd HH:mm:ss". */
    protected static String getHour(String strEventTime)
    {
        // For example, "yyyy-MM-dd 07:15:00" gives "07". A null or shorter value gives "00", so
        // such rows are counted in hour 00.
        return (strEventTime != null && strEventTime.length() >= 13) ? strEventTime.substring(11, 13) : "00";
    }

    protected static long toLong(String strValue)
    {
        try
        {
            // Surrounding spaces are trimmed: " 42 " gives 42. Null and non-numbers such as "4x"
            // give 0, because every exception is caught.
            return Long.parseLong(strValue.trim());
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    /** Events per hour of a table without bytes. */
    protected static HashMap countHours(VPEventDataObj objData)
    {
        HashMap hmHours = new HashMap();
        int nTime = objData.getColumnIndex("event_time");
        // Each row adds one event and no bytes to the entry of its hour.
        for(Iterator it = objData.getDataIterator(); it.hasNext();)
            add(hmHours, getHour(((String[])it.next())[nTime]), 1, 0);
        return hmHours;
    }

    /** Events and bytes per service name of the svc_id column. */
    protected static HashMap countServices(VPEventDataObj objData)
    {
        HashMap hmServices = new HashMap();
        int nSvc = objData.getColumnIndex("svc_id"), nTx = objData.getColumnIndex("tx_bytes"), nRx = objData.getColumnIndex("rx_bytes");
        for(Iterator it = objData.getDataIterator(); it.hasNext();)
        {
            String[] astrRow = (String[])it.next();
            // The service name comes from UtilDAO. An id without a name is counted under "OTHER",
            // with the row's tx plus rx bytes.
            String strService = UtilDAO.getInstance().getServiceNameForID(toLong(astrRow[nSvc]));
            add(hmServices, strService == null ? "OTHER" : strService, 1, toLong(astrRow[nTx]) + toLong(astrRow[nRx]));
        }
        return hmServices;
    }

    /** Adds events and bytes to the entry of key, creating it. */
    protected static HourlySummData add(HashMap hmData, String strKey, long lEvents, long lBytes)
    {
        // Creates the entry on first use, then adds to it. For example, add(m, "07", 1, 100)
        // followed by add(m, "07", 1, 50) leaves events 2 and bytes 150. The entry is returned so
        // that callers can set its identifying fields.
        HourlySummData data = (HourlySummData)hmData.get(strKey);
        if(data == null)
        {
            data = new HourlySummData();
            hmData.put(strKey, data);
        }
        data.setEvents(data.getEvents() + lEvents);
        data.setBytes(data.getBytes() + lBytes);
        return data;
    }

    /** Adds events and bytes to the detail entry of strDetailKey under strKey. */
    protected static HourlySummData addDetail(HashMap hmDetails, String strKey, String strDetailKey, long lEvents, long lBytes)
    {
        // Two levels: strKey leads to its own detail map, and strDetailKey leads to an entry
        // inside it.
        HashMap hmDetail = (HashMap)hmDetails.get(strKey);
        if(hmDetail == null)
        {
            hmDetail = new HashMap();
            hmDetails.put(strKey, hmDetail);
        }
        return add(hmDetail, strDetailKey, lEvents, lBytes);
    }

    /**
     * Writes name/events/bytes rows of one report into a table with host_ip as the name column
     * (VP_HOURLY_SUMMARY, VP_SERVICE_SUMMARY, VP_LOGIN_SUMMARY, VP_BY_POLICY_SUMMARY).
     */
    protected static boolean writeSummary(ViewpointManager vpm, String strRepID, HashMap hmData, String strTable) throws SQLException
    {
        // An empty map counts as success without any database call.
        if(hmData.isEmpty())
            return true;
        String[] astrRep = new String[] {"firewall_report_id"};
        return vpm.updateVPSummarizedInfo(astrRep, new String[] {strRepID}, new String[] {"host_ip", "events", "bytes"},
                                          hmData, astrRep, new String[] {strRepID}, strTable);
    }

    /**
     * Writes one report's top rows: one VP_TOP_SUMMARY row per key of hmSummary, and under it one
     * VP_TOP_DETAIL row per key of its detail map (with the category in the data store value).
     */
    protected static boolean writeTop(ViewpointManager vpm, String strRepID, HashMap hmSummary, HashMap hmDetails) throws SQLException
    {
        return writeTop(vpm, strRepID, hmSummary, hmDetails, "VP_TOP_SUMMARY", "VP_TOP_DETAIL");
    }

    /** As writeTop, into another summary/detail pair (VP_BY_SITE_SUMMARY/VP_BY_SITE_DETAIL). */
    protected static boolean writeTop(ViewpointManager vpm, String strRepID, HashMap hmSummary, HashMap hmDetails, String strSummaryTable, String strDetailTable) throws SQLException
    {
        if(hmSummary.isEmpty())
            return true;
        // Summary rows are written first, because each detail batch needs the top summary id of
        // its key, which getTopSummaryID reads back.
        boolean bResult = vpm.updateVPHostSummarizedInfo(new String[] {"firewall_report_id"}, new String[] {strRepID},
                                                         new String[] {"host_id", "events", "bytes"}, hmSummary,
                                                         new String[] {"firewall_report_id"}, new String[] {strRepID}, strSummaryTable);
        for(Iterator it = hmDetails.keySet().iterator(); it.hasNext();)
        {
            String strKey = (String)it.next();
            HashMap hmDetail = (HashMap)hmDetails.get(strKey);
            String strTopSummaryID = vpm.getTopSummaryID(strRepID, strKey, strSummaryTable, false);
            // A key without a summary id, or with an empty detail map, is skipped. Results are
            // combined with AND, so one failed batch makes the result false while the remaining
            // keys are still written.
            if(strTopSummaryID.length() == 0 || hmDetail.isEmpty())
                continue;
            bResult &= vpm.updateVPHostSummarizedInfoBatch(new String[] {"top_summary_id"}, new String[] {strTopSummaryID},
                                                           new String[] {"host_id", "events", "bytes", "category_name"}, hmDetail,
                                                           new String[] {"top_summary_id"}, new String[] {strTopSummaryID}, strDetailTable, false, true);
        }
        return bResult;
    }

    /** Sites with their events, bytes and categories (the data store values) into VP_TOP_REPORT_SUMMARY. */
    protected static boolean writeSitesByCategory(ViewpointManager vpm, String strRepID, HashMap hmSites) throws SQLException
    {
        String[] astrRep = new String[] {"firewall_report_id"};
        // Short-circuits: an empty map returns true without calling the writer.
        return hmSites.isEmpty() || vpm.updateVPReportHostSummarizedInfoForCategory(astrRep, new String[] {strRepID}, new String[] {"events", "bytes", "category_name"},
                                                                                   hmSites, astrRep, new String[] {strRepID}, "VP_TOP_REPORT_SUMMARY");
    }

    /** Adds one event to the VP_BY_CATEGORY_SUMMARY entry of (message, category, priority, source, destination). */
    protected static void addByCategory(HashMap hmData, String strMsg, String strCategory, int nPriority, String strSrcIP, String strDstIP)
    {
        // The key joins all five parts with "|". For example, ("Port scan", "Attack", 0, "h1",
        // "h2") gives "Port scan|Attack|0|h1|h2", so identical events share one entry and only
        // their event count grows.
        HourlySummData data = add(hmData, strMsg + "|" + strCategory + "|" + nPriority + "|" + strSrcIP + "|" + strDstIP, 1, 0);
        data.setCategory(strCategory);
        data.setPriority(nPriority);
        data.setSrcIP(strSrcIP);
        data.setDstIP(strDstIP);
    }

    /**
     * Counts the rows of objData into VP_BY_CATEGORY_SUMMARY entries: message text, the category
     * column's value (strDefaultCategory when the table has none), the priority column's value,
     * source and destination address.
     */
    protected HashMap countByCategory(VPEventDataObj objData, String strCategoryColumn, String strPriorityColumn, String strDefaultCategory)
    {
        HashMap hmData = new HashMap();
        VPAuxDataObj objAux = getAuxData();
        int nMsg = objData.getColumnIndex("message_id"), nSrc = objData.getColumnIndex("src_host_id"), nDst = objData.getColumnIndex("dst_host_id");
        // Only non-negative indexes are read below. A category or priority column the lookup does
        // not find therefore gives the default category and priority 0.
        int nCategory = objData.getColumnIndex(strCategoryColumn), nPriority = objData.getColumnIndex(strPriorityColumn);
        for(Iterator it = objData.getDataIterator(); it.hasNext();)
        {
            String[] astrRow = (String[])it.next();
            String strMsg = objAux.getTextForMsgID(toLong(astrRow[nMsg]));
            String strCategory = (nCategory >= 0 && astrRow[nCategory].length() > 0) ? astrRow[nCategory] : strDefaultCategory;
            // The source is the host name from the reverse map, the destination is the IP address
            // from getDestHost, and a null message text becomes "".
            addByCategory(hmData, strMsg == null ? "" : strMsg, strCategory, nPriority >= 0 ? (int)toLong(astrRow[nPriority]) : 0,
                          lookup(objAux.getSrcHostsReverseMap(), astrRow[nSrc]), getDestHost(astrRow[nDst])[0]);
        }
        return hmData;
    }

    protected static boolean writeByCategory(ViewpointManager vpm, String strRepID, HashMap hmData) throws SQLException
    {
        // An empty map counts as success without calling the writer.
        return hmData.isEmpty() || vpm.updateVPSummarizedInfoForIPSSpywareCategories(strRepID, hmData);
    }

    /** Adds one report summarizer, run for strRepID unless that is "Unknown". */
    protected void addReport(String strKey, String strRepID, String strDisplayName, SummarizeReportsInf objSummarizer)
    {
        // Both arrays are copied one slot longer and filled at the same index n, which keeps them
        // paired. Registration order is also run order.
        int n = m_repSummarizer == null ? 0 : m_repSummarizer.length;
        m_runParameters = java.util.Arrays.copyOf(m_runParameters == null ? new SummarizeRunParameters[0] : m_runParameters, n + 1);
        m_repSummarizer = java.util.Arrays.copyOf(m_repSummarizer == null ? new SummarizeReportsInf[0] : m_repSummarizer, n + 1);
        // run reads the report id from this object and prints the object in its log messages.
        m_runParameters[n] = new SummarizeRunParameters(strKey, strRepID, strDisplayName, getClass().getSimpleName());
        m_repSummarizer[n] = objSummarizer;
    }

    /** Indexes of TRAFFIC_*: the maps countTraffic fills. */
    protected static final int TRAFFIC_HOURS = 0, TRAFFIC_USERS = 1, TRAFFIC_USER_SITES = 2, TRAFFIC_SITES = 3, TRAFFIC_SITE_USERS = 4;

    /**
     * Counts events and bytes (tx + rx, where the table has them) of the rows of objData whose
     * protocol is one of alProtocolIDs (all rows when null): per hour, per user (source host) with
     * the sites under it, and per site (destination host name) with the users under it. Detail keys
     * are "category|name" with the category as data store value, as is a site's. Counted once per
     * summarizer.
     */
    protected HashMap[] countTraffic(VPEventDataObj objData, long[] alProtocolIDs)
    {
        // Later calls return the first result whatever table or protocol list they pass, so one
        // summarizer must always count the same table with the same list.
        if(m_ahmTraffic != null)
            return m_ahmTraffic;
        HashMap[] ahm = new HashMap[] {new HashMap(), new HashMap(), new HashMap(), new HashMap(), new HashMap()};
        int nTime = objData.getColumnIndex("event_time"), nSrc = objData.getColumnIndex("src_host_id"), nDst = objData.getColumnIndex("dst_host_id");
        int nProto = objData.getColumnIndex("protocol_id"), nTx = objData.getColumnIndex("tx_bytes"), nRx = objData.getColumnIndex("rx_bytes");
        int nCategory = objData.getColumnIndex("website_category_name");
        HashMap hmSrcHosts = getAuxData().getSrcHostsReverseMap();
        for(Iterator it = objData.getDataIterator(); it.hasNext();)
        {
            String[] astrRow = (String[])it.next();
            // Rows of other protocols are not counted in any of the five maps.
            if(alProtocolIDs != null && !contains(alProtocolIDs, toLong(astrRow[nProto])))
                continue;
            // Tables without tx or rx columns count 0 for them. For example, tx "1200" and rx
            // "300" give 1500.
            long lBytes = (nTx < 0 ? 0 : toLong(astrRow[nTx])) + (nRx < 0 ? 0 : toLong(astrRow[nRx]));
            String strUser = lookup(hmSrcHosts, astrRow[nSrc]);
            String[] astrSite = getDestHost(astrRow[nDst]);
            // The category comes from the row's website category, then from the destination host's
            // category in VP_CATEGORIES, and finally defaults to "N/A".
            String strCategory = (nCategory >= 0 && astrRow[nCategory].length() > 0) ? astrRow[nCategory] : astrSite[2];
            add(ahm[TRAFFIC_HOURS], getHour(astrRow[nTime]), 1, lBytes);
            add(ahm[TRAFFIC_USERS], strUser, 1, lBytes);
            // Sites are keyed by name, which is the host's IP address when it has no name. A site
            // keeps the category of the last row counted for it.
            add(ahm[TRAFFIC_SITES], astrSite[1], 1, lBytes).setDataStoreValue(strCategory);
            // Under each user, a site detail is keyed "category|site", for example "News|site1",
            // so one site can appear once for each category.
            addDetail(ahm[TRAFFIC_USER_SITES], strUser, strCategory + "|" + astrSite[1], 1, lBytes).setDataStoreValue(strCategory);
            // Under each site, user details are keyed "N/A|user" and keep the default data store
            // value.
            addDetail(ahm[TRAFFIC_SITE_USERS], astrSite[1], "N/A|" + strUser, 1, lBytes);
        }
        m_ahmTraffic = ahm;
        return ahm;
    }

    protected static boolean contains(long[] alValues, long lValue)
    {
        for(long l : alValues)
        {
            if(l == lValue)
                return true;
        }
        return false;
    }

    /**
     * IP address, name and category of a VP_DEST_HOSTS id (the ids of the destination column are
     * the database's), cached for this summarizer.
     */
    protected String[] getDestHost(String strID)
    {
        // A hit is returned from the cache, including entries for ids that were not found.
        String[] astrHost = (String[])m_hmDestHosts.get(strID);
        if(astrHost != null)
            return astrHost;
        // The default {"", "", "N/A"} is kept when no row matches or the query fails.
        astrHost = new String[] {"", "", "N/A"};
        DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
        Connection conn = pool.requestConnection();
        try(PreparedStatement ps = conn.prepareStatement("SELECT h.IP_ADDRESS, h.NAME, c.NAME FROM " + DataBaseConnectionPool.getTablePrefix()
                + "VP_DEST_HOSTS h LEFT JOIN " + DataBaseConnectionPool.getTablePrefix() + "VP_CATEGORIES c ON c.ID = h.CATEGORY_ID WHERE h.ID = ?"))
        {
            ps.setLong(1, toLong(strID));
            try(ResultSet rs = ps.executeQuery())
            {
                if(rs.next())
                {
                    astrHost[0] = rs.getString(1) == null ? "" : rs.getString(1);
                    // A host without a name uses its IP address as the name.
                    astrHost[1] = rs.getString(2) == null ? astrHost[0] : rs.getString(2);
                    if(rs.getString(3) != null && rs.getString(3).length() > 0)
                        astrHost[2] = rs.getString(3);
                }
            }
        }
        catch(SQLException e)
        {
            ViewpointUtil.logError(e, "Exception reading destination host " + strID, "getDestHost", "SummarizeParent");
        }
        finally
        {
            // The connection is freed on every path, including after a logged SQL error.
            pool.freeConnection(conn);
        }
        // Cached even after an SQL failure, so this summarizer does not query a failed id again.
        m_hmDestHosts.put(strID, astrHost);
        return astrHost;
    }
}
