/*
 * Reads per-agent and per-file-extension backup totals from the CDP summary tables, either for one
 * reporting date id or for every report date whose date falls in an inclusive range. A single
 * lazily created instance holds the connection pool reference. Each query method borrows one
 * connection, builds SQL with the configured table prefix, binds its parameters, maps each row to
 * a CDPAgent or CDPFileType, and hands the connection back in its finally block. Results come
 * sorted by summed file size, largest first, and exceptions are logged rather than thrown.
 */
package com.dalvivik.viewpoint.cdp.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.cdp.model.CDPAgent;
import com.dalvivik.viewpoint.cdp.model.CDPFileType;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * The top Summary DAO Object
 */
public class CDPTopSummaryDAO {
    /**
     * Created lazily by getInstance and reused by every caller after that; nothing in this class
     * resets it.
     */
    private static CDPTopSummaryDAO instance = null;
    /**
     * Shared by all query methods of the one instance. Each call borrows its own connection from
     * it, so no connection is held between calls.
     */
    private DataBaseConnectionPool pool = null;

    /**
     * Private, so getInstance is the only way to obtain the object; the pool reference is fetched
     * once here.
     */
    private CDPTopSummaryDAO() {
        pool = DataBaseConnectionPool.getReference();
    }

    /**
     * Method to return the object
     * @return - The CDPTopSummaryDAO object
     */
    public static synchronized CDPTopSummaryDAO getInstance()
    {
        // The method is synchronized on the class, so two threads calling at once cannot both see
        // null and build two instances.
        if(instance == null)
        {
            instance = new CDPTopSummaryDAO();
        }
        return instance;
    }

    /**
     * Method to get List of CDPAgent 
     * 
     * @param reportingDateId
     * @param paramsId
     * @return list of com.dalvivik.viewpoint.cdp.model.CDPAgent
     */
    
    public List<CDPAgent> getTopAgents(Long reportingDateId, String paramsId){
    	
    	// Returns one CDPAgent for each distinct agent name, agent id and policy found for the
    	// given params id on that single report date. Each agent carries the summed file size and
    	// file count.
    	List<CDPAgent> list = new ArrayList <CDPAgent>();
        // Table names cannot be bound as JDBC parameters, so the prefix is concatenated into the
        // SQL text instead.
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String agentName = null;
        long backupFileSize = 0;
        long backupFileCount = 0;
        long unitId = 0;
        String policyName = null;
        
        //construct the query
        try {
            // If requestConnection throws, conn stays null and the finally block skips
            // freeConnection.
            conn = pool.requestConnection();
                      
            StringBuffer sqlTxt = new StringBuffer();
            
            // The order of the select list fixes the column indexes 1 to 5 read in the loop below;
            // changing one means changing the other.
            sqlTxt.append("SELECT vag.name, SUM(vds.file_size), SUM(vds.file_count), vads.policy, vag.id FROM ");
            sqlTxt.append(tablePrefix).append("vpcdp_agent_daily_status vads, ");
            sqlTxt.append(tablePrefix).append("vpcdp_daily_summary vds, ");
            sqlTxt.append(tablePrefix).append("vpcdp_appl_dts vad, ");
            sqlTxt.append(tablePrefix).append("vpcdp_agents vag ");
            // Summary rows are joined to their appliance-date row, to the agent, and to that
            // agent's status row for the same appliance-date, which is where the policy comes
            // from.
            sqlTxt.append("WHERE vds.appl_dts_id = vad.id ");
            sqlTxt.append("AND vag.id = vds.appl_agent_id ");
            sqlTxt.append("AND vads.agent_id = vds.appl_agent_id ");
            sqlTxt.append("AND vads.appl_dts_id = vds.appl_dts_id ");
            sqlTxt.append("AND vad.params_id = ? ");
            sqlTxt.append("AND vad.report_date_id = ? ");
	        // Policy is part of the grouping. Rows of 100 and 50 bytes under one policy merge into
	        // a single entry of 150, but an agent with rows under two policies yields two entries.
	        sqlTxt.append("GROUP BY vag.name, vag.id, vads.policy ");
	        sqlTxt.append("ORDER BY sum(vds.file_size) DESC");
	        	        
            // The text is logged before binding, so it shows the ? placeholders; the bound values
            // follow on the next debug line.
            SGMSUtil.debugOut("CDPTopSummaryDAO:getTopAgents query: \n" + sqlTxt, 3);
            SGMSUtil.debugOut("CDPTopSummaryDAO:getTopAgents paramsID:" + paramsId +" report_date_id:" + reportingDateId, 3);

            preparedStatement = conn.prepareStatement(sqlTxt.toString());
            // Bind order must match the placeholders: params_id first, then report_date_id. A null
            // reportingDateId throws NullPointerException when it is unboxed here, and the generic
            // catch logs it and leaves the list empty.
            preparedStatement.setString(1, paramsId);
            preparedStatement.setLong(2, reportingDateId);
            rs = preparedStatement.executeQuery();
            
            while(rs.next())
            {
            	CDPAgent agent = new CDPAgent();
            	
            	agentName = rs.getString(1);
            	agent.setName( agentName );
            	
            	// getLong returns 0 for an SQL NULL, so a group whose sizes are all NULL reports
            	// 0.
            	backupFileSize = rs.getLong(2);
            	agent.setBackupFileSize( backupFileSize );
            	
            	backupFileCount = rs.getLong(3);
            	agent.setBackupFileCount( backupFileCount );
            	
            	policyName = rs.getString(4);
            	agent.setPolicyName(policyName);
            	
            	unitId = rs.getLong(5);
            	agent.setUnitId(unitId);
            	
            	// Rows already arrive ordered by total size descending, and the list keeps that
            	// order.
            	list.add(agent);
            }
        }catch(SQLException sqle) {
            // The connection and the error go to the pool before the stack trace is printed. Rows
            // read before the failure stay in the returned list.
            pool.sendError(conn, sqle);
            sqle.printStackTrace();
        }catch(Exception ex) {
            ex.printStackTrace();
            // The label marks the single-day variant in the error log.
            ViewpointUtil.logError(ex, ex.getMessage(), "getTopAgents - Single Day", "CDPTopSummaryDAO");
        }finally {
            // The statement is closed before the connection is returned. A failure to close is
            // ignored, so freeConnection still runs.
            if (preparedStatement != null){
            	try {
            		preparedStatement.close();
            		preparedStatement = null;
            	}catch (Exception ex){ }
            }

            // Only a connection that was actually obtained is handed back, once per call.
            if(conn != null){
                pool.freeConnection(conn);
            }
        }
    	
        return list;
    }
    
    /**
     * Gives the same agent totals as the single-day overload, but summed over every report date
     * from startDate to endDate inclusive, so each entry is the agent's total across all those
     * days. Both dates must be non-null. A null date throws at getTime, and the generic catch logs
     * it and returns an empty list.
     */
    public List<CDPAgent> getTopAgents(java.util.Date startDate, java.util.Date endDate, String paramsId){
    	
    	List<CDPAgent> list = new ArrayList <CDPAgent>();
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String agentName = null;
        long backupFileSize = 0;
        long backupFileCount = 0;
        long unitId = 0;
        String policyName = null;
        
        //construct the query
        try {
            conn = pool.requestConnection();
                      
            StringBuffer sqlTxt = new StringBuffer();
            
            sqlTxt.append("SELECT vag.name, SUM(vds.file_size), SUM(vds.file_count), vads.policy, vag.id FROM ");
            sqlTxt.append(tablePrefix).append("vpcdp_agent_daily_status vads, ");
            sqlTxt.append(tablePrefix).append("vpcdp_daily_summary vds, ");
            sqlTxt.append(tablePrefix).append("vpcdp_appl_dts vad, ");
            sqlTxt.append(tablePrefix).append("vpcdp_agents vag ");
            sqlTxt.append("WHERE vds.appl_dts_id = vad.id ");
            sqlTxt.append("AND vag.id = vds.appl_agent_id ");
            sqlTxt.append("AND vads.agent_id = vds.appl_agent_id ");
            sqlTxt.append("AND vads.appl_dts_id = vds.appl_dts_id ");
            sqlTxt.append("AND vad.params_id = ? ");
            // Instead of one id, report dates are chosen by a subquery over vp_report_dates with
            // both bounds inclusive. When start equals end, only that one date's rows count.
            sqlTxt.append("AND vad.report_date_id IN ");
            sqlTxt.append("(SELECT id FROM ").append(tablePrefix).append("vp_report_dates rd WHERE rd.report_date >= ? ");
            sqlTxt.append("AND rd.report_date <= ?) ");
            // These are the same grouping columns as the single-day query in a different order,
            // which does not change the groups.
            sqlTxt.append("GROUP BY vag.name, vads.policy, vag.id ");
	        sqlTxt.append("ORDER BY sum(vds.file_size) DESC");
	        	        
            SGMSUtil.debugOut("CDPTopSummaryDAO:getTopAgents query: \n" + sqlTxt, 3);
            SGMSUtil.debugOut("CDPTopSummaryDAO:getTopAgents paramsID:" + paramsId +" startDate:" + startDate +" endDate:" + endDate, 3);

            preparedStatement = conn.prepareStatement(sqlTxt.toString());
            preparedStatement.setString(1, paramsId);
            // Each java.sql.Date is built from the millisecond value; placeholder 2 is the lower
            // bound and placeholder 3 the upper.
            preparedStatement.setDate(2, new java.sql.Date(startDate.getTime()));
            preparedStatement.setDate(3, new java.sql.Date(endDate.getTime()));
            rs = preparedStatement.executeQuery();
            
            while(rs.next())
            {
            	CDPAgent agent = new CDPAgent();
            	
            	agentName = rs.getString(1);
            	agent.setName( agentName );
            	
            	backupFileSize = rs.getLong(2);
            	agent.setBackupFileSize( backupFileSize );
            	
            	backupFileCount = rs.getLong(3);
            	agent.setBackupFileCount( backupFileCount );
            	
            	policyName = rs.getString(4);
            	agent.setPolicyName(policyName);
            	
            	unitId = rs.getLong(5);
            	agent.setUnitId(unitId);
            	
            	list.add(agent);
            }
        }catch(SQLException sqle) {
            pool.sendError(conn, sqle);
            sqle.printStackTrace();
        }catch(Exception ex) {
            ex.printStackTrace();
            // OT in the label marks the over-time variant in the error log.
            ViewpointUtil.logError(ex, ex.getMessage(), "getTopAgents - OT", "CDPTopSummaryDAO");
        }finally {
            if (preparedStatement != null){
            	try {
            		preparedStatement.close();
            		preparedStatement = null;
            	}catch (Exception ex){ }
            }

            if(conn != null){
                pool.freeConnection(conn);
            }
        }
    	
        return list;
    }
    
    /**
     * Method to get daily File type summary
     * 
     * @param reportingDateId
     * @param paramsId
     * @return list of CDPFileType
     */
    
    public List<CDPFileType> getTopFileTypes(Long reportingDateId, String paramsId){
    	
    	// Returns one CDPFileType per file extension for a single report date, summing size and
    	// count over all agents of the matching appliance-date rows.
    	List<CDPFileType> list = new ArrayList <CDPFileType>();
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String extensionName = null;
        long fileSize = 0;
        long fileCount = 0;
        
        try {
            conn = pool.requestConnection();
                      
            StringBuffer sqlTxt = new StringBuffer();
            
            sqlTxt.append("SELECT vds.extension, sum(vds.file_size), sum(vds.file_count) FROM ");
            sqlTxt.append(tablePrefix).append("vpcdp_daily_summary vds, ");
            sqlTxt.append(tablePrefix).append("vpcdp_appl_dts vad ");
            // This IN subquery drops every extension not listed in vpcdp_filetypes, so their sizes
            // appear in no entry at all.
            sqlTxt.append("WHERE vds.extension in (SELECT extension FROM ").append(tablePrefix).append("vpcdp_filetypes) ");
            sqlTxt.append("AND vds.appl_dts_id = vad.id ");
            sqlTxt.append("AND vad.params_id = ? ");
            sqlTxt.append("AND vad.report_date_id = ? ");
	        // Grouping is by extension alone, so rows of 10 and 30 bytes for the same extension
	        // from two agents become one entry of 40.
	        sqlTxt.append("GROUP BY vds.extension ");
	        sqlTxt.append("ORDER BY sum(vds.file_size) DESC");
	        	        
            SGMSUtil.debugOut("CDPTopSummaryDAO:getTopFileTypes query: \n" + sqlTxt, 3);
            SGMSUtil.debugOut("CDPTopSummaryDAO:getTopFileTypes paramsID:" + paramsId +" report_date_id:" + reportingDateId, 3);

            preparedStatement = conn.prepareStatement(sqlTxt.toString());
            preparedStatement.setString(1, paramsId);
            // Bind order is params_id, then report_date_id. A null id fails on unboxing and ends
            // in the generic catch with an empty list.
            preparedStatement.setLong(2, reportingDateId);
            rs = preparedStatement.executeQuery();
            
            while(rs.next())
            {
            	CDPFileType fileType = new CDPFileType();
            	
            	extensionName = rs.getString(1);
            	fileType.setExtension( extensionName );
            	
            	fileSize = rs.getLong(2);
            	fileType.setFileSize( fileSize );
            	
            	fileCount = rs.getLong(3);
            	fileType.setFileCount( fileCount );
            	
            	// Entries keep the query's largest-first order.
            	list.add(fileType);
            }
        }catch(SQLException sqle) {
            pool.sendError(conn, sqle);
            sqle.printStackTrace();
        }catch(Exception ex) {
            ex.printStackTrace();
            ViewpointUtil.logError(ex, ex.getMessage(), "getTopFileTypes - Single Day", "CDPTopSummaryDAO");
        }finally {
            if (preparedStatement != null){
            	try {
            		preparedStatement.close();
            		preparedStatement = null;
            	}catch (Exception ex){ }
            }

            if(conn != null){
                pool.freeConnection(conn);
            }
        }
    	
        return list;
    }
    
    
    /**
     * Range variant of getTopFileTypes. It applies the same extension filter and sums across every
     * report date from startDate to endDate inclusive.
     */
    public List<CDPFileType> getTopFileTypes(java.util.Date startDate, java.util.Date endDate, String paramsId){
    	
    	List<CDPFileType> list = new ArrayList <CDPFileType>();
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String extensionName = null;
        long fileSize = 0;
        long fileCount = 0;
        
        try {
            conn = pool.requestConnection();
                      
            StringBuffer sqlTxt = new StringBuffer();
            
            sqlTxt.append("SELECT vds.extension, sum(vds.file_size), sum(vds.file_count) FROM ");
            sqlTxt.append(tablePrefix).append("vpcdp_daily_summary vds, ");
            sqlTxt.append(tablePrefix).append("vpcdp_appl_dts vad ");
            sqlTxt.append("WHERE vds.extension in (SELECT extension FROM ").append(tablePrefix).append("vpcdp_filetypes) ");
            sqlTxt.append("AND vds.appl_dts_id = vad.id ");
            sqlTxt.append("AND vad.params_id = ? ");
            sqlTxt.append("AND vad.report_date_id IN ");
            // The date bounds are inclusive at both ends, as in the agent range query.
            sqlTxt.append("(SELECT id FROM ").append(tablePrefix).append("vp_report_dates rd WHERE rd.report_date >= ? ");
            sqlTxt.append("AND rd.report_date <= ?) ");
	        sqlTxt.append("GROUP BY vds.extension ");
	        sqlTxt.append("ORDER BY sum(vds.file_size) DESC");
	        	        
            SGMSUtil.debugOut("CDPTopSummaryDAO:getTopFileTypes query: \n" + sqlTxt, 3);
            SGMSUtil.debugOut("CDPTopSummaryDAO:getTopFileTypes paramsID:" + paramsId +" startDate:" + startDate +" endDate:" + endDate, 3);

            preparedStatement = conn.prepareStatement(sqlTxt.toString());
            preparedStatement.setString(1, paramsId);
            // A null start or end date throws at getTime and ends in the generic catch with an
            // empty list.
            preparedStatement.setDate(2, new java.sql.Date(startDate.getTime()));
            preparedStatement.setDate(3, new java.sql.Date(endDate.getTime()));
            rs = preparedStatement.executeQuery();
            
            while(rs.next())
            {
            	CDPFileType fileType = new CDPFileType();
            	
            	extensionName = rs.getString(1);
            	fileType.setExtension( extensionName );
            	
            	fileSize = rs.getLong(2);
            	fileType.setFileSize( fileSize );
            	
            	fileCount = rs.getLong(3);
            	fileType.setFileCount( fileCount );
            	
            	list.add(fileType);
            }
        }catch(SQLException sqle) {
            pool.sendError(conn, sqle);
            sqle.printStackTrace();
        }catch(Exception ex) {
            ex.printStackTrace();
            // OT marks the over-time variant in the error log.
            ViewpointUtil.logError(ex, ex.getMessage(), "getTopFileTypes - OT", "CDPTopSummaryDAO");
        }finally {
            if (preparedStatement != null){
            	try {
            		preparedStatement.close();
            		preparedStatement = null;
            	}catch (Exception ex){ }
            }

            // The connection goes back to the pool even when the query failed.
            if(conn != null){
                pool.freeConnection(conn);
            }
        }
    	
        return list;
    }
}
