/*
 * Reads ECM report data for one unit or a group of units and turns each result row into model
 * objects. Each public method first checks the request with isComplete, resolves report date and
 * appliance-date ids through UtilDAO, and builds a SQL string. The row cap is added as TOP after
 * SELECT for SQL Server or as LIMIT at the end for MySQL. The query runs on a pooled connection
 * and rows are mapped in result order. One shared instance holds the pool and the UtilDAO. Query
 * errors are logged and swallowed, so callers get the rows read before the failure.
 */
package com.dalvivik.viewpoint.ecm.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.manager.ApplianceManager;
import com.dalvivik.sgms.manager.NodePermissionsManager;
import com.dalvivik.sgms.manager.ParamsManager;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.model.ApplianceDate;
import com.dalvivik.viewpoint.ecm.model.ECMAgent;
import com.dalvivik.viewpoint.ecm.model.ECMAgentService;
import com.dalvivik.viewpoint.ecm.model.ECMDailyTotal;
import com.dalvivik.viewpoint.ecm.model.ECMRequest;
import com.dalvivik.viewpoint.ecm.model.ECMSummary;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Singleton: callers obtain it through getInstance, because the constructor is private.
 */
public class VpECMSummaryDAO {

    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile VpECMSummaryDAO instance = null;
    private DataBaseConnectionPool pool = null;
    private UtilDAO utilDAO = null;
    
    /**
     * Both references are fetched once here and shared by every later call on the single instance.
     */
    private VpECMSummaryDAO() {
        pool = DataBaseConnectionPool.getReference();
        utilDAO = UtilDAO.getInstance();
    }

    /**
     * The unlocked null check avoids locking once the instance exists. The second check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static VpECMSummaryDAO getInstance() {
        if (instance == null) {
            synchronized(VpECMSummaryDAO.class) {
                if (instance == null) 
                    instance = new VpECMSummaryDAO();
            }
        }
        
        return instance;
    }
    
    /**
     * Get the ECM summary per agent for a unit, ordered by total. If no
     * records meet the criteria, an empty list is returned; if the request
     * is incomplete, null is returned.
     * 
     * @param request  ECM request object containing all the reporting criteria.
     * @return List<ECMDailyTotal>  
     */
    public List<ECMDailyTotal> getDailyTotalUnit(ECMRequest request) {
        // Returns null before any database work when the request fails the completeness check for
        // code 1101. getDailyTotalGroup uses the same code.
        if (!request.isComplete(1101))
            return null;
        
        List<ECMDailyTotal> list = new LinkedList<ECMDailyTotal>();
        
        String startDate = request.getFormattedStartDate();
        // Only the formatted start date is used, so this report covers the single day that the
        // start date falls on.
        long reportDateId = utilDAO.getVPReportDateID(startDate, false);
        // The node id and report date id together resolve to one appliance-date id, and the
        // summary rows are filtered on that id.
        long applianceDateID = utilDAO.getVPApplDtID(request.getNodeID(), reportDateId, UtilDAO.FEATURE_ID_ECM, false);
        // The summary table for that day is named with the database returned for the report date.
        // The agent and agent-service tables keep the normal table prefix.
        String ecmDBTablePrefix = ViewpointUtil.getDBNameForReportDate(reportDateId, pool);
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        
        Statement stmt = null;
        Connection con = null;
        ResultSet rs = null;
        StringBuffer sbQueryTemp = new StringBuffer();
        
        
        sbQueryTemp.append("SELECT");
        
        // A limit of zero or less leaves the query uncapped. On a database that is neither SQL
        // Server nor MySQL, no cap is added either.
        if (request.getLimit() > 0 && DataBaseConnectionPool.isSQLServer())
            sbQueryTemp.append(" TOP " + request.getLimit());
        
        // Rows are grouped per agent, so each result row sums that agent's totals for the day. For
        // example, summary rows with totals 5 and 7 for one agent give one row with 12. MAX gives
        // one time and one users value per group, and the rows are sorted by the summed total,
        // largest first.
        sbQueryTemp.append(" VA.HOST_NAME, VA.GUID, VA.ECM_VERSION, VAS.LAST_UPDATED_DEF, SUM(VS.TOTAL),MAX(VS.TIME),MAX(VS.USERS) FROM ")
        .append(tablePrefix).append("VPECM_AGENTS VA, ")
        .append(tablePrefix).append("VPECM_AGENT_SERVICE VAS, ")
        .append(ecmDBTablePrefix).append("VPECM_SUMMARY VS ")
        .append("WHERE VS.APPL_DT_ID = ").append(applianceDateID)
        .append(" AND VS.SERVICE_TYPE_ID = ").append(request.getServiceTypeId())
        .append(" AND VS.AGENT_ID = VA.ID")
        .append(" AND VAS.SERVICE_TYPE_ID = ").append(request.getServiceTypeId())
        .append(" AND VS.AGENT_ID = VAS.AGENT_ID ")
        .append(" GROUP BY VS.APPL_DT_ID, VS.AGENT_ID, VA.HOST_NAME, VA.GUID, VA.ECM_VERSION, VAS.LAST_UPDATED_DEF ")
        .append(" ORDER BY SUM(VS.TOTAL) DESC");

        //If using MySQL add limit
        if (request.getLimit() > 0 && DataBaseConnectionPool.isMySQL())
            sbQueryTemp.append(" LIMIT " + request.getLimit());
        
        try {
            con = pool.requestConnection();
            stmt = con.createStatement();
            
            rs = stmt.executeQuery(sbQueryTemp.toString());

            // Columns are read by position below, so any change to the SELECT list must keep this
            // order: host, GUID, version, last definition update, sum, time, users.
            while (rs != null && rs.next()) {
                String hostName = rs.getString(1);
                String version = rs.getString(3);
                String lastUpdatedDef = rs.getString(4);
                long total = rs.getLong(5);

                ECMAgent agent = new ECMAgent();
                agent.setEcmVersion(version);
                agent.setHostName(hostName);
                agent.setGuid(rs.getString(2));
                
                ECMAgentService service = new ECMAgentService();
                service.setLastUpdatedDefinition(lastUpdatedDef);
                service.setAgent(agent);
                
                // An ECMSummary is added to a List<ECMDailyTotal>, so it must stay a subtype of
                // ECMDailyTotal. The grouped sum is its starting total.
                ECMSummary ecmDailyTotal = new ECMSummary();
                ecmDailyTotal.setAgentService(service);
                ecmDailyTotal.addToTotal(total);
                ecmDailyTotal.setReportTimestamp(rs.getDate(6));
                ecmDailyTotal.setUsersAsCSVString(rs.getString(7));

                list.add(ecmDailyTotal);
            }
        } 
        catch (SQLException e) {
            // The pool is told about the failed connection before logging. In both catch blocks
            // the method still returns the list filled so far.
            pool.sendError(con, e);
            SGMSUtil.logError(e, "Error retrieving ECM unit summary:" + request.toString() + "\nQuery: " + sbQueryTemp.toString(), "getDailyTotalUnit", "VpECMSummaryDAO");
        }
        catch (Exception e) {
            SGMSUtil.logError(e, "Error retrieving ECM unit summary:" + request.toString() + "\nQuery: " + sbQueryTemp.toString(), "getDailyTotalUnit", "VpECMSummaryDAO");
        }
        finally {
            // Cleanup runs result set, then statement, then connection. A failing statement close
            // is ignored so that it does not stop the connection being returned to the pool.
            DataBaseConnectionPool.freeResultSet(rs);
            if (stmt != null) {
                try {stmt.close(); } catch (SQLException e) {}
            }
            
            pool.freeConnection(con);
        }

        return list;
    }   
    
    /**
     * Get the ECM daily totals for a group of units, ordered by total. If no
     * records meet the criteria, an empty list is returned; if the request
     * is incomplete or the units can't be read, null is returned.
     * 
     * @param request  ECM request object containing all the reporting criteria.
     * @return List<ECMDailyTotal>  
     */
    public List<ECMDailyTotal> getDailyTotalGroup(ECMRequest request) {
        if (!request.isComplete(1101))
            return null;
        List<ECMDailyTotal> list = new LinkedList<ECMDailyTotal>();
        
        String startDate = request.getFormattedStartDate();
        long reportDateId = utilDAO.getVPReportDateID(startDate, false);
        
        // Both managers come from the same pool this DAO uses.
        NodePermissionsManager nodePermissionsManager = NodePermissionsManager.getReference(pool);
        ParamsManager paramsManager = ParamsManager.getReference(pool);
        
        Vector fwList = null;
        try {
            // Asks for the firewall units under the request's node, filtered by user, view, level
            // and domain, with a null session id. A SQLException here ends the call with null
            // rather than an empty list.
            fwList = nodePermissionsManager.getFirewallsInANode(null, request.getUser(), request.getViewID(), request.getNodeID(), request.getLevel(), ApplianceManager.FIREWALL, request.getDomainID());
        } catch (SQLException e) {
            SGMSUtil.logError(e, "Error retrieving ECM group summary:" + request.toString(), "getDailyTotalGroup", "VpECMSummaryDAO");
            return null;
        }
        
        // With no units there is nothing to put in the IN list, so the empty list is returned
        // without running a query.
        if (fwList.size() == 0)
            return list;

       // Builds a comma-separated list of appliance-date ids, one per unit, in the order
       // getFirewallsInANode returned them. For example, two units resolving to 41 and 42 give
       // "41,42". Each unit costs one UtilDAO lookup.
       String applianceDateIds = "";
       for (int n = 0; n< fwList.size(); n++) {
          
           if (n > 0)
               applianceDateIds += ",";
           
           // Every element of the returned Vector is expected to be a String params id; any other
           // type throws ClassCastException out of this method.
           String paramsId = (String)fwList.get(n);
           
           //Get the ApplDatId
           long applianceDateId = utilDAO.getVPApplDtID(paramsId, reportDateId, UtilDAO.FEATURE_ID_ECM, false);
           applianceDateIds += applianceDateId;
       }
       
        // As in getDailyTotalUnit, the daily totals table uses the database name for the report
        // date, while VPECM_APPL_DTS keeps the normal prefix.
        String ecmDBTablePrefix = ViewpointUtil.getDBNameForReportDate(reportDateId, pool);
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        
        Statement stmt = null;
        Connection con = null;
        ResultSet rs = null;
        StringBuffer sbQueryTemp = new StringBuffer();
        
        sbQueryTemp.append("SELECT");
        
        if (request.getLimit() > 0 && DataBaseConnectionPool.isSQLServer())
            sbQueryTemp.append(" TOP " + request.getLimit());
        
        // There is no grouping, so each daily total row of a listed unit is returned on its own,
        // highest total first. The join to VPECM_APPL_DTS turns each appliance-date id back into
        // the unit's params id.
        sbQueryTemp.append(" VAD.PARAMS_ID, VDT.TOTAL FROM ")
        .append(ecmDBTablePrefix).append("VPECM_DAILY_TOTALS VDT, ")
        .append(tablePrefix).append("VPECM_APPL_DTS VAD ")
        .append("WHERE VDT.APPL_DT_ID IN (").append(applianceDateIds).append(") ")
        .append(" AND VDT.APPL_DT_ID = VAD.ID")
        .append(" AND VDT.SERVICE_TYPE_ID = ").append(request.getServiceTypeId())
        .append(" ORDER BY VDT.TOTAL DESC");
        //If using MySQL add limit
        if (request.getLimit() > 0 && DataBaseConnectionPool.isMySQL())
            sbQueryTemp.append(" LIMIT " + request.getLimit());
        
        try {
            con = pool.requestConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sbQueryTemp.toString());

            while (rs != null && rs.next()) {
                String paramsId = rs.getString(1);
                long total = rs.getLong(2);
                
                ApplianceDate date = new ApplianceDate();
                // The display name is looked up for every row through the session id, which means
                // one ParamsManager call per result row.
                date.setNodeName(paramsManager.getNodeDisplayName(request.getSessionID(), paramsId));
                date.setParamsId(paramsId);
                
                ECMDailyTotal ecmDailyTotal = new ECMDailyTotal();
                ecmDailyTotal.addToTotal(total);
                ecmDailyTotal.setDate(date);

                list.add(ecmDailyTotal);
            }
        } 
        catch (SQLException e) {
            pool.sendError(con, e);
            SGMSUtil.logError(e, "Error retrieving ECM group summary:" + request.toString() + "\nQuery:" + sbQueryTemp.toString(), "getDailyTotalGroup", "VpECMSummaryDAO");
        }
        catch (Exception e) {
            SGMSUtil.logError(e, "Error retrieving ECM group summary:" + request.toString() + "\nQuery:" + sbQueryTemp.toString(), "getDailyTotalGroup", "VpECMSummaryDAO");
        }
        finally {
            DataBaseConnectionPool.freeResultSet(rs);
            if (stmt != null) {
                try {stmt.close(); } catch (SQLException e) {}
            }
            
            pool.freeConnection(con);
        }
        
        return list;
    }

    /**
     * Lists the agent services of the request's unit whose last definition update is at least one
     * day older than the unit's FORCE_UPDATE date. Both DATEDIFF forms compute FORCE_UPDATE minus
     * LAST_UPDATED_DEF in days. Returns null when the check for code 1103 fails and an empty list
     * when no agent matches.
     */
    public List<ECMAgentService> getExceptionListForUTM(ECMRequest request) {
        if (!request.isComplete(1103))
            return null;
        
        
        List<ECMAgentService> list = new LinkedList<ECMAgentService>();
        
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        
        Statement stmt = null;
        Connection con = null;
        ResultSet rs = null;
        StringBuffer sbQueryTemp = new StringBuffer();
        
        sbQueryTemp.append("SELECT");
        
        if (request.getLimit() > 0 && DataBaseConnectionPool.isSQLServer())
            sbQueryTemp.append(" TOP " + request.getLimit());
        
        // The node id is bound as the one parameter. SW_IND_PARAMS4 is joined on the agent's
        // params id only to supply FORCE_UPDATE for the date comparison.
        sbQueryTemp.append(" VA.HOST_NAME, VA.ECM_VERSION, VAS.LAST_UPDATED_DEF FROM ")
        .append(tablePrefix).append("VPECM_AGENTS VA, ")
        .append(tablePrefix).append("VPECM_AGENT_SERVICE VAS, ")
        .append(tablePrefix).append("SW_IND_PARAMS4 P ")
        .append("WHERE VA.PARAMS_ID = ?")
        .append(" AND VAS.SERVICE_TYPE_ID = ").append(request.getServiceTypeId())
        .append(" AND VA.PARAMS_ID = P.ID")
        .append(" AND VA.ID = VAS.AGENT_ID")
        .append(" AND ")
        .append((DataBaseConnectionPool.isMySQL() ? "DATEDIFF(P.FORCE_UPDATE, VAS.LAST_UPDATED_DEF) > 0" : "DATEDIFF(DAY,VAS.LAST_UPDATED_DEF,P.FORCE_UPDATE) > 0"));

        //If using MySQL add limit
        if (request.getLimit() > 0 && DataBaseConnectionPool.isMySQL())
            sbQueryTemp.append(" LIMIT " + request.getLimit());
        
        try {
            con = pool.requestConnection();
            // The prepared statement is also kept in stmt so that the finally block closes it.
            PreparedStatement pstmt = con.prepareStatement(sbQueryTemp.toString());
            stmt = pstmt;
            pstmt.setString(1, request.getNodeID());
            
            rs = pstmt.executeQuery();
            
            while (rs != null && rs.next()) {
                String hostName = rs.getString(1);
                String version = rs.getString(2);
                String lastUpdatedDef = rs.getString(3);

                // Unlike the unit summary, the GUID is not read here, so these agents carry only
                // host name and version.
                ECMAgent agent = new ECMAgent();
                agent.setEcmVersion(version);
                agent.setHostName(hostName);
                
                ECMAgentService service = new ECMAgentService();
                service.setAgent(agent);
                service.setLastUpdatedDefinition(lastUpdatedDef);
                
                list.add(service);
            }
        } 
        catch (SQLException e) {
            pool.sendError(con, e);
            SGMSUtil.logError(e, "Error retrieving exception list for :" + request.toString() + "\nQuery: " + sbQueryTemp.toString(), "getExceptionListForUTM", "VpECMSummaryDAO");
        }
        catch (Exception e) {
            SGMSUtil.logError(e, "Error retrieving exception list for :" + request.toString() + "\nQuery: " + sbQueryTemp.toString(), "getExceptionListForUTM", "VpECMSummaryDAO");
        }
        finally {
            DataBaseConnectionPool.freeResultSet(rs);
            if (stmt != null) {
                try {stmt.close(); } catch (SQLException e) {}
            }
            
            pool.freeConnection(con);
        }

        return list;
    }
}
