/*
 * Counts one firewall's app-firewall events in memory and adds the counts to three summary tables.
 * The constructor registers three reports whose callbacks run count over the same captured event
 * data and pass the result to write. count builds "date|key values" strings; write splits each one
 * back apart, resolves the date to an appl_dt_id and binds the remaining parts to the key columns
 * in order. The key columns in each write call must therefore be in the order in which count joins
 * the values.
 */
package com.dalvivik.viewpoint.appfw.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.summarizedata.service.HourlySummData;
import com.dalvivik.viewpoint.summarizedata.service.SummarizeParent;
import com.dalvivik.viewpoint.summarizedata.service.VPEventDataObj;
import com.dalvivik.viewpoint.summarizedata.service.VPFirewallObj;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * App-firewall events of one firewall and date, written under the unit's vp_appl_dts row:
 * vpappfw_events (1085) one row per policy, source, destination, user and signature with its
 * count; vpappfw_hourly_totals (1086) and vpappfw_daily_totals (1088) events per policy and hour or
 * day, under the total type "Events".
 */
public class SummarizeAppFirewall extends SummarizeParent
{
    /**
     * Column names in the order count joins the event key, five values after the date; the data's
     * src_host_id column is looked up to give the src_host value.
     */
    private static final String[] EVENT_KEYS = {"policy_id", "src_host", "dst_host_id", "user_id", "signature_id"};

    public SummarizeAppFirewall(VPFirewallObj objParent, String strRep1085, String strRep1086, String strRep1088)
    {
        super(objParent);
        m_strSummaryName = "Summarize App Firewall";
        final VPEventDataObj objData = objParent.getAppFirewallEventsObject();
        // Decided once, at construction: with no rows, each report is registered with "Unknown" in
        // place of the id passed in.
        boolean bAny = objData.getSize() > 0;
        // Counting happens when the report's callback runs, not here, so each report counts the
        // captured data again.
        addReport("appfw_events", bAny ? strRep1085 : "Unknown", "App Firewall Events", vpm ->
            write("vpappfw_events", EVENT_KEYS, "events", count(objData, 0)));
        addReport("appfw_hourly_totals", bAny ? strRep1086 : "Unknown", "App Firewall Hourly Totals", vpm ->
            write("vpappfw_hourly_totals", new String[] {"total_type_id", "policy_id", "event_hour"}, "total", count(objData, 1)));
        addReport("appfw_daily_totals", bAny ? strRep1088 : "Unknown", "App Firewall Daily Totals", vpm ->
            write("vpappfw_daily_totals", new String[] {"total_type_id", "policy_id"}, "total", count(objData, 2)));
    }

    /**
     * Counts per "date|key values" (nKind 0: the EVENT_KEYS; 1: total type, policy, hour; 2: total
     * type, policy).
     */
    private HashMap count(VPEventDataObj objData, int nKind)
    {
        HashMap hmCounts = new HashMap();
        // The same total type id heads every totals key, so hourly and daily rows are always filed
        // under "Events".
        String strTotalType = String.valueOf(UtilDAO.getInstance().getVPTotalTypeID("Events", UtilDAO.FEATURE_ID_APPFW));
        // Column positions are found once, before the loop; each row is a String array indexed by
        // them.
        int nDate = objData.getColumnIndex("event_date"), nPolicy = objData.getColumnIndex("policy_id"), nSrc = objData.getColumnIndex("src_host_id");
        int nDst = objData.getColumnIndex("dst_host_id"), nUser = objData.getColumnIndex("user_id");
        int nTime = objData.getColumnIndex("event_time"), nSig = objData.getColumnIndex("signature_id");
        for(Iterator it = objData.getDataIterator(); it.hasNext();)
        {
            String[] r = (String[])it.next();
            // Only the first policy of a comma-separated list counts: for example, "7,12" keeps
            // only "7" before toLong.
            String strPolicy = String.valueOf(toLong(r[nPolicy].split(",")[0]));
            String strKey;
            // Key shapes after the date: kind 0 is policy|src|dst|user|signature, kind 1 is
            // type|policy|hour, kind 2 is type|policy. Each shape's length must equal the number
            // of keys write is given.
            if(nKind == 0)
                strKey = String.join("|", strPolicy, lookup(getAuxData().getSrcHostsReverseMap(), r[nSrc]), r[nDst], r[nUser], String.valueOf(toLong(r[nSig])));
            else if(nKind == 1)
                strKey = String.join("|", strTotalType, strPolicy, getHour(r[nTime]));
            else
                strKey = String.join("|", strTotalType, strPolicy);
            // Each event adds 1 under its key, and write reads the value back as an
            // HourlySummData, so add must store that type. Underscores in the date become hyphens,
            // the form write hands to getVPReportDateID.
            add(hmCounts, r[nDate].replace('_', '-') + "|" + strKey, 1, 0);
        }
        return hmCounts;
    }

    /** Adds each count to its row (matched on appl_dt_id and the key columns), inserting missing rows. */
    private boolean write(String strTable, String[] astrKeys, String strCountColumn, HashMap hmCounts) throws SQLException
    {
        String strPrefix = DataBaseConnectionPool.getTablePrefix();
        // The WHERE clause, the column list and the placeholders grow in step with astrKeys, so
        // the update and the insert bind the key parts at the same relative positions.
        StringBuilder sbWhere = new StringBuilder(" WHERE appl_dt_id = ?");
        StringBuilder sbColumns = new StringBuilder("appl_dt_id");
        StringBuilder sbValues = new StringBuilder("?");
        for(String strKey : astrKeys)
        {
            sbWhere.append(" AND ").append(strKey).append(" = ?");
            sbColumns.append(", ").append(strKey);
            sbValues.append(", ?");
        }
        UtilDAO utilDAO = UtilDAO.getInstance();
        // The unit id is found once per write, from m_strSerial, and used for every key's
        // appl_dt_id.
        String strParamsID = utilDAO.getApplianceUnitID(m_strSerial);
        DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
        Connection conn = pool.requestConnection();
        // Both statements are prepared once and reused for every key; table and column names are
        // joined into the SQL text, and only the values are parameters.
        try(PreparedStatement psUpdate = conn.prepareStatement("UPDATE " + strPrefix + strTable + " SET " + strCountColumn + " = " + strCountColumn + " + ?" + sbWhere);
            PreparedStatement psInsert = conn.prepareStatement("INSERT INTO " + strPrefix + strTable + " (" + sbColumns + ", " + strCountColumn + ") VALUES (" + sbValues + ", ?)"))
        {
            for(Iterator it = hmCounts.keySet().iterator(); it.hasNext();)
            {
                String strKey = (String)it.next();
                // The -1 keeps trailing empty fields, so part 0 is always the date and parts 1..n
                // always fill the n key placeholders.
                String[] astrParts = strKey.split("\\|", -1);
                // appl_dt_id is resolved per key, because keys in one map may carry different
                // dates.
                long lApplDtID = utilDAO.getVPApplDtID(strParamsID, utilDAO.getVPReportDateID(astrParts[0]), UtilDAO.FEATURE_ID_APPFW);
                long lCount = ((HourlySummData)hmCounts.get(strKey)).getEvents();
                // Update parameters are 1 for the count to add, 2 for appl_dt_id, then key part i
                // at i + 2. For example, a daily key date|type|policy binds type at 3 and policy
                // at 4.
                psUpdate.setLong(1, lCount);
                psUpdate.setLong(2, lApplDtID);
                for(int i = 1; i < astrParts.length; i++)
                    psUpdate.setString(i + 2, astrParts[i]);
                // When no row matches, a row holding this count is inserted, so a later run adds
                // to rows an earlier run created instead of duplicating them.
                if(psUpdate.executeUpdate() == 0)
                {
                    // Insert parameters are 1 for appl_dt_id, key part i at i + 1, and the count
                    // last; for the daily key that is 2 type, 3 policy, 4 count.
                    psInsert.setLong(1, lApplDtID);
                    for(int i = 1; i < astrParts.length; i++)
                        psInsert.setString(i + 1, astrParts[i]);
                    psInsert.setLong(astrParts.length + 1, lCount);
                    psInsert.executeUpdate();
                }
            }
        }
        catch(SQLException e)
        {
            pool.sendError(conn, e);
            // conn is set to null after sendError, so the finally block passes null, not this
            // connection, to freeConnection.
            conn = null;
            ViewpointUtil.logError(e, "Exception writing " + strTable + " for firewall [" + m_strSerial + "]", "write", "SummarizeAppFirewall");
            // Rethrown after logging so the caller sees the failure; otherwise write always
            // returns true.
            throw e;
        }
        finally
        {
            pool.freeConnection(conn);
        }
        return true;
    }
}
