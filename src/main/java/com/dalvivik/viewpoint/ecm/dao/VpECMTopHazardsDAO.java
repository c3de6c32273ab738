/*
 * Reads ECM hazard totals for one node and report date from the database and returns them ranked
 * by summed total. It ranks either per hazard name for a service type, or per agent host for one
 * hazard. Both query methods follow the same steps: check the request, resolve report-date and
 * application-date IDs through UtilDAO, build a SQL string with a vendor-specific row limit,
 * borrow a pooled connection, map each row to an ECMTopHazard, and release resources in finally.
 * The singleton holds only the pool and UtilDAO references, which the private constructor sets
 * once.
 */
package com.dalvivik.viewpoint.ecm.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.ecm.model.ECMAgent;
import com.dalvivik.viewpoint.ecm.model.ECMDailyTotal;
import com.dalvivik.viewpoint.ecm.model.ECMHazard;
import com.dalvivik.viewpoint.ecm.model.ECMRequest;
import com.dalvivik.viewpoint.ecm.model.ECMTopHazard;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

public class VpECMTopHazardsDAO {

    /**
     * Declared volatile so that the double-checked creation in getInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile VpECMTopHazardsDAO instance = null;
    
    private DataBaseConnectionPool pool = null;
    private UtilDAO utilDAO = null;
    
    private VpECMTopHazardsDAO() {
        pool = DataBaseConnectionPool.getReference();
        utilDAO = UtilDAO.getInstance();
    }

    public static VpECMTopHazardsDAO getInstance() {
        if (instance == null) {
            synchronized(VpECMSummaryDAO.class) {
                if (instance == null) {
                    instance = new VpECMTopHazardsDAO();
                }
            }
        }
        return instance;
    }
    
    /**
     * retrieve top hazards
     */
    public List<ECMDailyTotal> getTopHazards(ECMRequest request) {
        // An incomplete request yields null rather than an empty list, so callers must tell a
        // rejected request apart from one that simply found no rows.
        if (!request.isComplete(1104)){
            return null;
        }
        
        // return value
        List<ECMDailyTotal> hazardList = new LinkedList<ECMDailyTotal>();
        
        // The report-date ID feeds both the application-date lookup and the choice of database
        // prefix, so it must be resolved before either.
        long rptDateId = utilDAO.getVPReportDateID(request.getFormattedStartDate(), false);
        long applDtId  = utilDAO.getVPApplDtID(request.getNodeID(), rptDateId, UtilDAO.FEATURE_ID_ECM, false);
        // The totals table is read under the per-report-date database name, while the hazard table
        // uses the pool's general table prefix.
        String vpPrefix  = ViewpointUtil.getDBNameForReportDate(rptDateId, pool);
        String prefix    = DataBaseConnectionPool.getTablePrefix();
        
        // sql
        Statement  statement = null;
        Connection connection = null;
        ResultSet  resultSet = null;   

        StringBuffer sqlCommand = new StringBuffer("SELECT");

        // The row limit depends on the database. With a limit of 10, SQL Server gets "SELECT TOP
        // 10 VH.NAME, ..." here, and MySQL gets "... DESC LIMIT 10" appended after ORDER BY. Any
        // other database gets no limit, and a limit of zero or less means all rows.
        if ((request.getLimit() > 0) && DataBaseConnectionPool.isSQLServer()) {
            // mssql
            sqlCommand.append(" TOP " + request.getLimit());
        }
        
        // Totals are summed over all rows for the application date and grouped by hazard name, so
        // hazard IDs sharing a name under the service type collapse into one entry. Descending
        // order puts the largest total first.
        sqlCommand.append(" VH.NAME, SUM(VTZ.TOTAL) FROM ").append(vpPrefix).append("VPECM_TOP_HAZARDS VTZ, ")
                  .append(prefix).append("VPECM_HAZARDS VH ")
                  .append("WHERE VTZ.APPL_DT_ID = ").append(applDtId)
                  .append(" AND VTZ.HAZARD_ID = VH.ID")
                  .append(" AND VH.SERVICE_TYPE_ID = ")
                  .append(request.getServiceTypeId())
                  .append(" GROUP BY VH.NAME ")
                  .append(" ORDER BY SUM(VTZ.TOTAL) DESC");
        
        if ((request.getLimit() > 0) && DataBaseConnectionPool.isMySQL()) {
            // mysql
            sqlCommand.append(" LIMIT " + request.getLimit());
        }

        try {
            connection = pool.requestConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlCommand.toString());
        
            // Rows arrive already sorted, and the LinkedList keeps that order; each entry carries
            // only the hazard name and its summed total.
            while (resultSet != null && resultSet.next()) {
                String hazardName = resultSet.getString(1);
                long total = resultSet.getLong(2);
                ECMHazard hazard = new ECMHazard();
                hazard.setHazardName(hazardName);
                ECMTopHazard vpHaz = new ECMTopHazard();
                vpHaz.addToTotal(total);
                vpHaz.setHazard(hazard);
                hazardList.add(vpHaz);              
            }
        } catch (SQLException e) {
            // Only SQL errors are reported to the pool against the connection. On any error the
            // method still returns the list, holding whatever rows were read before the failure.
            pool.sendError(connection, e);
            SGMSUtil.logError(e, "Error retrieving ECM top hazards: " + request.toString() + "\n" + "Query: " + sqlCommand.toString(), "getTopHazards", "ECMTopHazard");
        } catch (Exception e) {
            SGMSUtil.logError(e, "Error retrieving ECM top hazards: " + request.toString() + "\n" + "Query: " + sqlCommand.toString(), "getTopHazards", "ECMTopHazard");
        } finally {
            // free resources
            DataBaseConnectionPool.freeResultSet(resultSet);
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
            // Returning the connection in finally means a failed query or mapping still gives the
            // connection back to the pool.
            pool.freeConnection(connection);
        }  
        
        return hazardList;              
    }
    
    /**
     * retrieve top agents in a single hazard
     */
    public List<ECMDailyTotal> getTopAgentsForHazard(ECMRequest request) {
        // Same null contract as getTopHazards, checked with a different request code.
        if (!request.isComplete(1105)) {
            return null;
        }
        
        // return value
        List<ECMDailyTotal> agentList = new LinkedList<ECMDailyTotal>();
        
        long rptDateId = utilDAO.getVPReportDateID(request.getFormattedStartDate(), false);
        long applDtId  = utilDAO.getVPApplDtID(request.getNodeID(), rptDateId, UtilDAO.FEATURE_ID_ECM, false);
        // The hazard is resolved to a single ID from the service type and name, so the query below
        // filters on that ID instead of joining the hazard table.
        long hazardId = utilDAO.getEcmHazardID(request.getServiceTypeId(), request.getHazardName());
        String vpPrefix  = ViewpointUtil.getDBNameForReportDate(rptDateId, pool);
        String prefix    = DataBaseConnectionPool.getTablePrefix();
        
        // sql
        Statement  statement = null;
        Connection connection = null;
        ResultSet  resultSet = null;   

        StringBuffer sqlCommand = new StringBuffer("SELECT");

        if ((request.getLimit() > 0) && DataBaseConnectionPool.isSQLServer()) {
            // mssql
            sqlCommand.append(" TOP " + request.getLimit());
        }
        
        // Totals are grouped by agent host name, so agents sharing a host name are summed
        // together; the row-limit handling mirrors getTopHazards.
        sqlCommand.append(" VA.HOST_NAME, SUM(VTZ.TOTAL) FROM ").append(vpPrefix).append("VPECM_TOP_HAZARDS VTZ, ")
                  .append(prefix).append("VPECM_AGENTS VA ")
                  .append("WHERE VTZ.APPL_DT_ID = ").append(applDtId)
                  .append(" AND VTZ.HAZARD_ID = ").append(hazardId)
                  .append(" AND VA.ID = VTZ.AGENT_ID")
                  .append(" GROUP BY VA.HOST_NAME")
                  .append(" ORDER BY SUM(VTZ.TOTAL) DESC");
        
        if ((request.getLimit() > 0) && DataBaseConnectionPool.isMySQL()) {
            // mysql
            sqlCommand.append(" LIMIT " + request.getLimit());
        }

        try {
            connection = pool.requestConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlCommand.toString());
 
            // Each entry carries only the agent host and its summed total, with no hazard set on
            // it.
            while (resultSet != null && resultSet.next()) {
                String hostName = resultSet.getString(1);
                long total = resultSet.getLong(2);
                ECMAgent agent = new ECMAgent();
                agent.setHostName(hostName);
                ECMTopHazard vpHaz = new ECMTopHazard();
                vpHaz.addToTotal(total);
                vpHaz.setAgent(agent);
                agentList.add(vpHaz);               
            }
        } catch (SQLException e) {
            pool.sendError(connection, e);
            SGMSUtil.logError(e, "Error retrieving ECM top agents for hazard: " + request.toString() + "\n" + "Query: " + sqlCommand.toString(), "getTopAgentsForHazard", "ECMTopHazard");
        } catch (Exception e) {
            SGMSUtil.logError(e, "Error retrieving ECM top agent for hazard: " + request.toString() + "\n" + "Query: " + sqlCommand.toString(), "getTopAgentsForHazard", "ECMTopHazard");
        } finally {
            // free resources
            DataBaseConnectionPool.freeResultSet(resultSet);
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
            pool.freeConnection(connection);
        }  
        
        return agentList;               
    }   
}
