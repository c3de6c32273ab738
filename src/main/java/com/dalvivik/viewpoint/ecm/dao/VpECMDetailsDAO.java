/*
 * Reads stored ECM report data for one agent from a database whose name depends on the report
 * date. Each query method turns the request's start date into a report date id, then resolves an
 * application/date id and an agent id through UtilDAO. It then builds a SELECT on VPECM_SUMMARY,
 * prefixed with that database name, and runs it on a pooled connection that is released in a
 * finally block. One shared instance holds the pool and the UtilDAO. Requests failing
 * isComplete(1106) return null before any database work.
 */
package com.dalvivik.viewpoint.ecm.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.ecm.model.ECMAgent;
import com.dalvivik.viewpoint.ecm.model.ECMAgentService;
import com.dalvivik.viewpoint.ecm.model.ECMRequest;
import com.dalvivik.viewpoint.ecm.model.ECMSummary;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

public class VpECMDetailsDAO {
    /**
     * volatile, so the double-checked lazy creation in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile VpECMDetailsDAO instance = null;
    private DataBaseConnectionPool pool = null;
    private UtilDAO utilDAO = null;

    private VpECMDetailsDAO() {
        pool = DataBaseConnectionPool.getReference();
        utilDAO = UtilDAO.getInstance();
    }

    public static VpECMDetailsDAO getInstance() {
        // The outer check skips locking once the instance exists. The inner check, under the lock,
        // stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (VpECMSummaryDAO.class) {
                if (instance == null) {
                    instance = new VpECMDetailsDAO();
                }
            }
        }
        return instance;
    }


    /**
     * Returns the XMLDOC text of the first matching summary row. Returns null if the request is
     * incomplete, no row matches, or an error occurs; errors are logged, not thrown.
     */
    public String getDetailsXML(ECMRequest req) {
    	if(!req.isComplete(1106)) return null;       
    	 
		long reportDate = utilDAO.getVPReportDateID(req
				.getFormattedStartDate(), false);
		long id = utilDAO.getVPApplDtID(req.getNodeID(), reportDate, UtilDAO.FEATURE_ID_ECM, false);
		// Host name and version are passed as null here, while getReportsForAgent passes the
		// request's values.
		long agentId = utilDAO.insertEcmAgentId(req.getNodeID(), req.getAgentGUID(), null, null);
		// The returned name is placed directly before each table name with no separator added, so
		// it forms the qualified table reference as returned.
		String db = ViewpointUtil.getDBNameForReportDate(reportDate, pool);
        		
		StringBuffer query = new StringBuffer();
		query.append("SELECT VS.XMLDOC FROM ");
		query.append(db);
		query.append("VPECM_SUMMARY VS ");
		query.append("WHERE VS.APPL_DT_ID = ");
		query.append(id);
		query.append(" AND VS.AGENT_ID = ");
		query.append(agentId);
		query.append(" AND VS.SERVICE_TYPE_ID = ");
		query.append(req.getServiceTypeId());

		// Get a statement and execute the query.
		Statement stmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();

			// Execute the query
			rs = stmt.executeQuery(query.toString());
					
			// Only the first row is read; any further matches are ignored.
			if(null != rs && rs.next()) {
				return rs.getString(1);
			}			
			
		} catch (SQLException sqle) {
			// The connection is reported to the pool here, before the finally block frees it.
			pool.sendError(conn, sqle);
			SGMSUtil.logError(sqle, "Error retrieving ECM top hazards: "
					+ req.toString() + "\nQuery: " + query.toString(),
					"getTopHazards", "ECMTopHazard");
		} catch (Exception e) {
			SGMSUtil.logError(e, "Error retrieving ECM top hazards: "
					+ req.toString() + "\nQuery: " + query.toString(),
					"getTopHazards", "ECMTopHazard");
		} finally {
			// Runs on every path, including the return inside the try, so the result set,
			// statement and connection are always released.
			DataBaseConnectionPool.freeResultSet(rs);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
			pool.freeConnection(conn);
		}
		
		return null;
    }
    
    
    
    /**
     * Builds one ECMSummary per joined row. Returns an empty list when nothing matches, and null
     * only for an incomplete request.
     */
    public List<ECMSummary> getReportsForAgent(ECMRequest req) {
    	if(!req.isComplete(1106)) return null;       
    	List<ECMSummary> reports = new LinkedList<ECMSummary>();
    	
		long reportDate = utilDAO.getVPReportDateID(req
				.getFormattedStartDate(), false);
		long id = utilDAO.getVPApplDtID(req.getNodeID(), reportDate, UtilDAO.FEATURE_ID_ECM, false);
		long agentId = utilDAO.insertEcmAgentId(req.getNodeID(), req.getAgentGUID(), req.getHostName(), req.getEcmVersion());
		String db = ViewpointUtil.getDBNameForReportDate(reportDate, pool);
        		
		StringBuffer query = new StringBuffer();
		query.append("SELECT VS.TOTAL,VS.USERS,VS.TIME,VA.GUID FROM ");
		query.append(db);
		query.append("VPECM_SUMMARY VS, ");
		query.append(db);
		query.append("VPECM_AGENTS VA ");
		query.append("WHERE VS.APPL_DT_ID = ");
		query.append(id);
		query.append(" AND VS.AGENT_ID = ");
		query.append(agentId);
		// The join keeps only summary rows whose agent exists in VPECM_AGENTS, which supplies the
		// GUID.
		query.append(" AND VA.ID = VS.AGENT_ID");
		query.append(" AND VS.SERVICE_TYPE_ID = ");
		query.append(req.getServiceTypeId());		

		// Get a statement and execute the query.
		Statement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		ECMSummary summ = null;
		ECMAgent agent = null;
		ECMAgentService service = null;
		
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();

			// Execute the query
			rs = stmt.executeQuery(query.toString());
					
			while(null != rs && rs.next()) {
				summ = new ECMSummary();
				summ.addToTotal(rs.getLong(1));
				summ.setUsersAsCSVString(rs.getString(2));
				summ.setReportTimestamp(rs.getTimestamp(3));
				// The agent and service objects exist only to carry the row's GUID into the
				// summary.
				agent = new ECMAgent();
				agent.setGuid(rs.getString(4));
				service = new ECMAgentService();
				service.setAgent(agent);
				summ.setAgentService(service);
				reports.add(summ);
			}
			
		} catch (SQLException sqle) {
			pool.sendError(conn, sqle);
			SGMSUtil.logError(sqle, "Error retrieving ECM Reports for Agent: "
					+ req.toString() + "\nQuery: " + query.toString(),
					"getReportsForAgent", "ECMSummary");
		} catch (Exception e) {
			SGMSUtil.logError(e, "Error retrieving ECM Reports for Agent: "
					+ req.toString() + "\nQuery: " + query.toString(),
					"getReportsForAgent", "ECMSummary");
		} finally {
			DataBaseConnectionPool.freeResultSet(rs);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
			pool.freeConnection(conn);
		}
		
		// After a mid-loop error this list still holds the rows added before the failure.
		return reports;
    }
}
