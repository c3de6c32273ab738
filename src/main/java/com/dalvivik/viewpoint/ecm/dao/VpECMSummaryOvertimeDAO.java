/*
 * Builds ECM over-time reports that give one total per report day, for a single unit or for every
 * unit under a group node. getReportDateList walks the request's date range day by day and splits
 * each day's report date id by whether its data sits in the main database or the archive. Each
 * report method then unions an archive sub-select with a main-table sub-select and orders the
 * combined rows by report date id. The date range is consumed by that walk, because it advances
 * the request's start Calendar. Query errors are logged and the rows read so far are returned.
 */
package com.dalvivik.viewpoint.ecm.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.manager.ApplianceManager;
import com.dalvivik.sgms.manager.NodePermissionsManager;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.model.ApplianceDate;
import com.dalvivik.viewpoint.ecm.model.ECMDailyTotal;
import com.dalvivik.viewpoint.ecm.model.ECMRequest;
import com.dalvivik.viewpoint.util.ReportDataManagementUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class VpECMSummaryOvertimeDAO {
    
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile VpECMSummaryOvertimeDAO instance = null;
    private DataBaseConnectionPool pool = null;
    private UtilDAO utilDAO = null;
    
    private VpECMSummaryOvertimeDAO() {
        pool = DataBaseConnectionPool.getReference();
        utilDAO = UtilDAO.getInstance();
    }
    
    /**
     * Double-checked creation: the second null check inside the lock keeps a single instance when
     * two threads race past the first check.
     */
    public static VpECMSummaryOvertimeDAO getInstance() {
        if (instance == null) {
            synchronized(VpECMSummaryDAO.class) {
                if (instance == null) 
                    instance = new VpECMSummaryOvertimeDAO();
            }
        }
        
        return instance;
    }
    
    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own copy. The same
     * pattern formats range days into report date strings and parses REPORT_DATE values back.
     */
    private static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat ("yyyy-MM-dd"));
    
    /**
     * Get the ECM over time report for a unit.  If no results match the criteria
     * an empty list is returned; if the request is incomplete, null is returned.
     * 
     * @param request  ECM request object containing all the reporting criteria.
     * @return List<ECMDailyTotal>  
     */    
    public List<ECMDailyTotal> getOvertimeTotalUnit(ECMRequest request) {
        // Returns null before any work when the completeness check for code 1102 fails.
        if (!request.isComplete(1102))
            return null;
        
        // Index 0 holds main-database report date ids and index 1 holds archive ids, each
        // comma-separated and possibly empty. This call moves the request's start date past its
        // end date.
        String[] tempRelpotDateID = getReportDateList(request.getStartDate(), request.getEndDate());
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        // Only the archive sub-select uses this prefix; the main sub-select reads the same table
        // name under the normal prefix.
        String ecmDBTablePrefix = ReportDataManagementUtil.getArchiveDBTablePrefix();
        List<ECMDailyTotal> list = new LinkedList<ECMDailyTotal>();
        
        Statement stmt = null;
        Connection con = null;
        ResultSet rs = null;
        StringBuffer sbQueryTemp = new StringBuffer();
        
        // The outer select wraps the union so that rows from both databases can be sorted together
        // by report date id, while only the date and total are returned.
        sbQueryTemp.append("SELECT ECMTEMP.REPORT_DATE, ECMTEMP.TOTAL FROM (");
        
        // The archive part is built first and skipped when no day of the range is archived. The
        // order of the parameter binding below relies on this.
        if (tempRelpotDateID[1].length() > 0) {
            sbQueryTemp.append("SELECT VRD.ID, VRD.REPORT_DATE, SUM(VDT.TOTAL) AS 'TOTAL' ").append("FROM ")
            .append(ecmDBTablePrefix).append("VPECM_DAILY_TOTALS VDT, ")
            .append(tablePrefix).append("VPECM_APPL_DTS VAD, ")
            .append(tablePrefix).append("VP_REPORT_DATES VRD ")
            .append("WHERE VAD.ID = VDT.APPL_DT_ID")
            .append(" AND VAD.REPORT_DATE_ID = VRD.ID")
            .append(" AND VDT.SERVICE_TYPE_ID = ").append(request.getServiceTypeId())
            .append(" AND VRD.ID IN (").append(tempRelpotDateID[1]).append(")")
            .append(" AND VAD.PARAMS_ID = ?")
            .append(" GROUP BY VRD.REPORT_DATE, VRD.ID"); 
        }
        
        // UNION ALL keeps every row. Each day id sits in only one of the two lists, so the parts
        // never repeat a day. UNION ALL is added only when an archive part was built first.
        if (tempRelpotDateID[0].length() > 0) {
            if (tempRelpotDateID[1].length() > 0)
                sbQueryTemp.append(" UNION ALL ");
            
           sbQueryTemp.append("SELECT VRD.ID, VRD.REPORT_DATE, SUM(VDT.TOTAL) AS 'TOTAL' FROM ")
            .append(tablePrefix).append("VPECM_DAILY_TOTALS VDT, ")
            .append(tablePrefix).append("VPECM_APPL_DTS VAD, ")
            .append(tablePrefix).append("VP_REPORT_DATES VRD ")
            .append("WHERE VAD.ID = VDT.APPL_DT_ID")
            .append(" AND VAD.REPORT_DATE_ID = VRD.ID")
            .append(" AND VDT.SERVICE_TYPE_ID = ").append(request.getServiceTypeId())
            .append(" AND VRD.ID IN (").append(tempRelpotDateID[0]).append(")")
            .append(" AND VAD.PARAMS_ID = ?")
            .append(" GROUP BY VRD.REPORT_DATE, VRD.ID"); 
        }
        
           // If the range has no days, neither part is built and the derived table is empty. The
           // database then rejects the query and the catch path returns the empty list.
           sbQueryTemp.append(") ECMTEMP ORDER BY ECMTEMP.ID");
        
        try {
            con = pool.requestConnection();
            PreparedStatement pstmt = con.prepareStatement(sbQueryTemp.toString());
            stmt = pstmt;
            
            // One node id parameter per sub-select, archive part first
            int paramIndex = 1;
            // Each built sub-select has one PARAMS_ID placeholder, so the node id is bound once
            // per part, in the same order the parts were appended.
            if (tempRelpotDateID[1].length() > 0)
                pstmt.setString(paramIndex++, request.getNodeID());
            if (tempRelpotDateID[0].length() > 0)
                pstmt.setString(paramIndex++, request.getNodeID());
            
            rs = pstmt.executeQuery();
            
            while (rs != null && rs.next()) {
                String reportDate = rs.getString(1);
                long total = rs.getLong(2);
                
                ApplianceDate date = new ApplianceDate();
                // parse with a ParsePosition returns null instead of throwing on text it cannot
                // read. It reads only the leading year-month-day, and any time part that follows
                // is ignored.
                date.setEventDate(formatter.get().parse(reportDate, new ParsePosition(0)));
                
                ECMDailyTotal ecmDailyTotal = new ECMDailyTotal();
                ecmDailyTotal.setDate(date);
                ecmDailyTotal.addToTotal(total);
                
                list.add(ecmDailyTotal);
            }
        } 
        catch (SQLException e) {
            pool.sendError(con, e);
            SGMSUtil.logError(e, "Error retrieving ECM unit over time:" + request.toString() + "\nQuery: " + sbQueryTemp.toString(), "getOvertimeTotalUnit", "VpECMSummaryOvertimeDAO");
        }
        catch (Exception e) {
            SGMSUtil.logError(e, "Error retrieving ECM unit over time:" + request.toString() + "\nQuery: " + sbQueryTemp.toString(), "getOvertimeTotalUnit", "VpECMSummaryOvertimeDAO");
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
     * Get the ECM over time report for a group.  If no results match the criteria
     * an empty list is returned; if the request is incomplete or the units
     * can't be read, null is returned.
     * 
     * @param request  ECM request object containing all the reporting criteria.
     * @return List<ECMDailyTotal>  
     */    
    public List<ECMDailyTotal> getOvertimeTotalGroup(ECMRequest request) {
        if (!request.isComplete(1102))
            return null;
        
        NodePermissionsManager nodePermissionsManager = NodePermissionsManager.getReference(pool);
        
        Vector fwList = null;
        try {
            // Unlike the group summary DAO, the session id is passed here. A SQLException ends the
            // call with null.
            fwList = nodePermissionsManager.getFirewallsInANode(request.getSessionID(), request.getUser(), request.getViewID(), request.getNodeID(), request.getLevel(), ApplianceManager.FIREWALL, request.getDomainID());
        } catch (SQLException e) {
            SGMSUtil.logError(e, "Error retrieving ECM group over time:" + request.toString(), "getOvertimeTotalGroup", "VpECMSummaryOvertimeDAO");
            return null;
        }
        
        // Params ids are strings, so each one is quoted for the inline IN list. For example, units
        // X and Y give 'X','Y'.
        String paramsIds = "";
        for (int n = 0; n< fwList.size(); n++) {
            if (paramsIds.length() > 0) {
                paramsIds += ",";
            }
            
            paramsIds += "'" + (String) fwList.get(n) + "'";
        }
        
        // This runs before the empty-unit check, so the request's start date is advanced even when
        // no units are found.
        String tempRelpotDateID[] = getReportDateList(request.getStartDate(), request.getEndDate());
        
        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        String ecmDBTablePrefix = ReportDataManagementUtil.getArchiveDBTablePrefix();
        List<ECMDailyTotal> list = new LinkedList<ECMDailyTotal>();
        
        // With no units the IN list would be empty, so the empty list is returned without a query.
        if (fwList.size() == 0)
            return list;

        Statement stmt = null;
        Connection con = null;
        ResultSet rs = null;
        StringBuffer sbQueryTemp = new StringBuffer();
        
        sbQueryTemp.append("SELECT ECMTEMP.REPORT_DATE, ECMTEMP.TOTAL FROM (");
        
        if (tempRelpotDateID[1].length() > 0) {
            sbQueryTemp.append("SELECT VRD.ID, VRD.REPORT_DATE, SUM(VDT.TOTAL) AS 'TOTAL' ").append("FROM ")
            .append(ecmDBTablePrefix).append("VPECM_DAILY_TOTALS VDT, ")
            .append(tablePrefix).append("VPECM_APPL_DTS VAD, ")
            .append(tablePrefix).append("VP_REPORT_DATES VRD ")
            .append("WHERE VAD.ID = VDT.APPL_DT_ID")
            .append(" AND VAD.REPORT_DATE_ID = VRD.ID")
            .append(" AND VDT.SERVICE_TYPE_ID = ").append(request.getServiceTypeId())
            .append(" AND VRD.ID IN (").append(tempRelpotDateID[1]).append(")")
            .append(" AND VAD.PARAMS_ID IN (").append(paramsIds).append(")")
            .append(" GROUP BY VRD.REPORT_DATE, VRD.ID"); 
        }
        
        // Same rules as in getOvertimeTotalUnit: the main-table part follows the archive part, and
        // the two are joined with UNION ALL only when both exist.
        if (tempRelpotDateID[0].length() > 0) {
            if (tempRelpotDateID[1].length() > 0)
                sbQueryTemp.append(" UNION ALL ");
            
           sbQueryTemp.append("SELECT VRD.ID, VRD.REPORT_DATE, SUM(VDT.TOTAL) AS 'TOTAL' FROM ")
            .append(tablePrefix).append("VPECM_DAILY_TOTALS VDT, ")
            .append(tablePrefix).append("VPECM_APPL_DTS VAD, ")
            .append(tablePrefix).append("VP_REPORT_DATES VRD ")
            .append("WHERE VAD.ID = VDT.APPL_DT_ID")
            .append(" AND VAD.REPORT_DATE_ID = VRD.ID")
            .append(" AND VDT.SERVICE_TYPE_ID = ").append(request.getServiceTypeId())
            .append(" AND VRD.ID IN (").append(tempRelpotDateID[0]).append(")")
            .append(" AND VAD.PARAMS_ID IN (").append(paramsIds).append(")")
            .append(" GROUP BY VRD.REPORT_DATE, VRD.ID");
        }
        
        sbQueryTemp.append(") ECMTEMP ORDER BY ECMTEMP.ID");
        

        try {
            con = pool.requestConnection();
            // A plain statement is enough here because the node filter is inlined as the quoted
            // params id list and nothing is bound.
            stmt = con.createStatement();
            
            rs = stmt.executeQuery(sbQueryTemp.toString());
            
            while (rs != null && rs.next()) {
                String reportDate = rs.getString(1);
                long total = rs.getLong(2);
                
                ApplianceDate date = new ApplianceDate();
                date.setEventDate(formatter.get().parse(reportDate, new ParsePosition(0)));
                
                ECMDailyTotal ecmDailyTotal = new ECMDailyTotal();
                ecmDailyTotal.setDate(date);
                ecmDailyTotal.addToTotal(total);
                
                list.add(ecmDailyTotal);
            }
        } 
        catch (SQLException e) {
            pool.sendError(con, e);
            SGMSUtil.logError(e, "Error retrieving ECM group over time:" + request.toString() + "\nQuery: " + sbQueryTemp.toString(), "getOvertimeTotalGroup", "VpECMSummaryOvertimeDAO");
        }
        catch (Exception e) {
            SGMSUtil.logError(e, "Error retrieving ECM group over time:" + request.toString() + "\nQuery: " + sbQueryTemp.toString(), "getOvertimeTotalGroup", "VpECMSummaryOvertimeDAO");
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
     * Modifies the Start and end dates into a List or string of report dates 
     * IDs. Separating out the reportDates that are stored in the viewpoint DB 
     * and the report dates that are stored in the ArchiveDB
     *
     * @param startDate  first day of the range; advanced past endDate by this call
     * @param endDate  last day of the range
     * @return String[] index 0 - viewpoint report dates, 1 archivedb dates
     */
    private String[] getReportDateList(Calendar startDate, Calendar endDate) {
        String vpReportDateIDs = "";
        String archivedDbReportDateIds = "";
        
        String tablePrefix  = DataBaseConnectionPool.getTablePrefix();
        // Inclusive walk: the end day is processed because the loop stops only once start is after
        // end. For example, start equal to end gives exactly one id, and a start after end gives
        // two empty strings.
        while (!startDate.after(endDate)) {
            String reportDate = formatter.get().format(startDate.getTime());
            
            // Each day costs one UtilDAO lookup, and then one more for its database name.
            long reportDateID = utilDAO.getVPReportDateID(reportDate, false);
            
            String dbName = ViewpointUtil.getDBNameForReportDate(reportDateID, pool);
            
            // A day counts as main-database data when the database name for its report date
            // matches the table prefix, ignoring case. Any other name puts it in the archive list.
            if (dbName.equalsIgnoreCase(tablePrefix)) {
                if (vpReportDateIDs.length() > 0)
                    vpReportDateIDs += ",";
                
                vpReportDateIDs += reportDateID;
            }
            else {
                if (archivedDbReportDateIds.length() > 0)
                    archivedDbReportDateIds += ",";    
                    
                archivedDbReportDateIds += reportDateID;
            }
           
            // Advancing the caller's Calendar is what ends the loop, since endDate never changes.
            startDate.add(Calendar.DATE, 1);
        }
        
        return new String[] {vpReportDateIDs, archivedDbReportDateIds};
    }
    
}
