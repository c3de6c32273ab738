package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ReportDataManagementUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Deletes Viewpoint summary data for each firewall serial number from the main and archive
 * databases, using the per-serial retention setting, then prunes the report dates table.
 */
public class ViewpointManager
{
  private int m_ProcessorIndex = -1;
  private DataBaseConnectionPool m_objDBPool = null;

  /**
   * A null or blank reportDate means batch mode: every date at or before the current report date
   * minus the serial's retention days is deleted. Any other value deletes only that one date, once
   * per serial that has retention configured. SQLException is rethrown, and other exceptions are
   * logged.
   */
  public boolean deleteSummaryData(String reportDate) throws SQLException
  {
    boolean bSuccess = false;
    int nQueryType = 1; // A given report date is deleted on its own.
    String logDetail = "";
    String deleteFirewallQuery;
    
    try
    {
      StringBuffer queryBuf = new StringBuffer("");
      String tablePrefix = DataBaseConnectionPool.getTablePrefix();

      if (reportDate == null || reportDate.trim().length() == 0)
      {
        reportDate = ViewpointUtil.getReportDate();
        nQueryType = 0; // batch delete of all dates past the retention period
      }
    
      int summaryDaysToKeep;

      VpSummarizerSettings vpss = VpSummarizerSettings.getReference(m_objDBPool);
      HashMap allSummaryDaysToKeepBySerial = vpss.getAllSummaryDaysToKeepBySerial();

      for (Iterator it = allSummaryDaysToKeepBySerial.keySet().iterator(); it.hasNext();)
      {
        String serialNum = (String) it.next();

        summaryDaysToKeep = ((Integer) allSummaryDaysToKeepBySerial.get(serialNum)).intValue();
        // A retention of -1 skips the serial, so none of its summary data is touched.
        if (summaryDaysToKeep == -1)
        {
            continue;
        }
        
        // select the report date ids to delete
        queryBuf.setLength(0);
        queryBuf.append("SELECT id FROM " + tablePrefix + "VP_REPORT_DATES" + " WHERE ");

        if (nQueryType != 0)
        {
          // For single day delete
          queryBuf.append("report_date = " + queryDatabase.getCurrentDate(reportDate, DataBaseConnectionPool.getDataBaseType()));
        }
        else
        {
          // For batch delete
          if(DataBaseConnectionPool.isSQLServer())
          {
            // On SQL Server, subtracting an integer from a date subtracts days. With
            // summaryDaysToKeep 30, dates 30 or more days before the report date are selected. The
            // MySQL branch gets the same result with ADDDATE and a negative day count.
            queryBuf.append("report_date <= " + queryDatabase.getCurrentDate(reportDate, DataBaseConnectionPool.getDataBaseType()) + "-" + String.valueOf(summaryDaysToKeep));
          }
          else if(DataBaseConnectionPool.isMySQL())
          {         
             queryBuf.append("report_date <= ADDDATE(" + queryDatabase.getCurrentDate(reportDate, DataBaseConnectionPool.getDataBaseType())+", -"+String.valueOf(summaryDaysToKeep)+")");
          }
        }

        // Only dates still flagged as having summary data are selected.
        queryBuf.append(" AND summary_available = 1");

        String selectDateQuery = queryBuf.toString();

        // This text is never run on its own. It is embedded as a subquery that limits every delete
        // to this serial's firewall ids.
        queryBuf.setLength(0);
        queryBuf.append("SELECT ID FROM ");
        queryBuf.append(tablePrefix + "VP_FIREWALLS");
        queryBuf.append(" WHERE SERIAL_NUMBER = '" + serialNum + "'");
        deleteFirewallQuery = queryBuf.toString();
        logDetail = logDetail + "\n"  +" [summaryDaysToKeep for serial " + serialNum + ": " + summaryDaysToKeep + " days.]";
        if (nQueryType != 0)
        {
          logDetail = " [reportDate: " + reportDate + "]";
        }

        bSuccess = performSummaryDataDeletion(selectDateQuery, deleteFirewallQuery);
        // The first failed serial stops the loop, and later serials are left untouched. Report
        // date cleanup still runs afterwards.
        if (!bSuccess)
        {
          break;
        }
      }
      if (bSuccess == true)
      {
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].deleteSummaryData: Summary Data deleted successfully" + logDetail);
      }
      
      //cleanup the report dates table
      cleanupReportDates();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      ViewpointUtil.logError(e, "SQLException error", "deleteSummaryData", "ViewpointManager");
      SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].deleteSummaryData(): SQLException error: " + e);

      throw e; // rethrow the SQLException
    }
    catch (Exception e)
    {
      e.printStackTrace();
      ViewpointUtil.logError(e, "Exception error", "deleteSummaryData", "ViewpointManager");
      SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].deleteSummaryData(): Exception error: " + e);
    }
    
    return bSuccess;
  }

  
  /**
   * Keeps every report date id still referenced by VP_FIREWALL_REPORTS or VP_FIREWALL_TOTALS in
   * the main database. Unreferenced dates with no raw data are deleted. Unreferenced dates that
   * still have raw data are only marked as having no summary.
   */
  private void cleanupReportDates() throws SQLException
  {
    String tablePrefix = DataBaseConnectionPool.getTablePrefix();
    
    Connection dbConn = null;
    queryDatabase database = null;
    ResultSet rs = null;
    
    Vector reportDateIds = new Vector();
    
    try
    {
      String dbQuery;
      
      dbConn = m_objDBPool.requestConnection();
      database = new queryDatabase(dbConn);
      
      
      //get a list of all the distinct report_date_ids from both report tables
      rs = database.runQuery("SELECT DISTINCT report_date_id FROM " + tablePrefix + "VP_FIREWALL_REPORTS");
      while (rs.next())
      {
        reportDateIds.addElement(rs.getString(1));
      }
      rs = database.closeStatementAndRS(rs);
      
      rs = database.runQuery("SELECT DISTINCT report_date_id FROM " + tablePrefix + "VP_FIREWALL_TOTALS");
      while (rs.next())
      {
        String dateId = rs.getString(1);
        
        //append the date id to the list, if not already added
        if (!reportDateIds.contains(dateId))
        {
          reportDateIds.addElement(dateId);        
        }
      }
      rs = database.closeStatementAndRS(rs);
      
      //build query to delete all dates that aren't used in our lists
      
      if (reportDateIds.size() == 0)
      {
        //none found in any tables, just return and leave it all as is!
        return;
      }
      else
      {
        //build list of ids to not delete
        String idList = "";
        // Builds a comma list without a trailing comma. For example, ids 4, 7 and 9 give "4,7,9".
        for (int x=0; x<reportDateIds.size(); x++)
        {
          idList = idList + (String)reportDateIds.elementAt(x);
          
          //append ,
          if (x<reportDateIds.size()-1)
          {
            idList = idList + ",";
          }
        }
        // The delete and the update use the same kept-id list and split on raw_available, so each
        // unreferenced date is handled by exactly one of them.
        dbQuery = "DELETE FROM " + tablePrefix + "VP_REPORT_DATES" + " WHERE id NOT IN (" + idList + ") " + "AND raw_available = 0";
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 14: " + dbQuery,2);
        database.updateQuery(dbQuery);
                
        //mark the summary as unavailable where raw data is still available
        dbQuery = "UPDATE " + tablePrefix + "VP_REPORT_DATES" + " SET summary_available = 0, last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr() + " WHERE ";
  
        dbQuery += "id NOT IN (" + idList + ") AND raw_available = 1";
  
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 15: " + dbQuery,2);
        database.updateQuery(dbQuery);
      }
    }
    catch (SQLException e)
    {
      // The connection is passed to the pool's error handling before the rethrow. The finally
      // block still frees it.
      m_objDBPool.sendError(dbConn, e);
      throw e; // rethrow the SQLException
    }
    catch (Exception e)
    {
      e.printStackTrace();
      ViewpointUtil.logError(e, "Exception error", "performSummaryDataDeletion", "ViewpointManager");
      SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion(): Exception error: " + e);
    }
    finally
    {
      if (database != null)
      {
        database.closeStatementAndRS(rs);
        database.close();
      }
  
      if (dbConn != null)
      {
        m_objDBPool.freeConnection(dbConn);
      }
    }

  }
  
  
  /**
   * selectDateQuery yields the report date ids to delete. deleteFirewallQuery is SQL text that
   * yields the firewall ids and is embedded as a subquery. Returns true once every statement has
   * run, and also when the date query returns null. SQLException is rethrown, and any other
   * exception returns false.
   */
  private boolean performSummaryDataDeletion(String selectDateQuery, String deleteFirewallQuery) throws SQLException
  {
    boolean bSuccess = false;
    String dbQuery;
    Connection dbConn = null;
    queryDatabase database = null;
    ResultSet rs = null;
    Vector V_date_id = new Vector();
    String firewallTablePrefix;
    String ssldetailsDelete;
    // There are two passes: pass 1 uses the main database prefix and pass 2 uses the archive
    // prefix.
    int archiveNum = 2;

    try
    {
      String tablePrefix = "";
      firewallTablePrefix = "";
      dbConn = m_objDBPool.requestConnection();
      database = new queryDatabase(dbConn);

      firewallTablePrefix = DataBaseConnectionPool.getTablePrefix();
      tablePrefix = firewallTablePrefix; // archiveNum == 1 main database

       // Get the date ids list.
      V_date_id.removeAllElements();
      rs = database.runQuery(selectDateQuery);
      
      // A null result is treated as nothing to delete. The finally block still releases the
      // connection.
      if(rs == null)
      {
        return true;
      }
      
      while (rs.next())
      {
        V_date_id.addElement(rs.getString(1));
      }
      rs = database.closeStatementAndRS(rs);  

      for (int nLoops = 1; nLoops <= archiveNum; nLoops++)
      {
        if (nLoops == 2) // Delete summary data from the archive database.
        {
          tablePrefix = ReportDataManagementUtil.getArchiveDBTablePrefix();
        }
        for (int x=0; x<V_date_id.size(); x++)
        {
          String date_id = (String) V_date_id.elementAt(x); // Get the date_id value based on date - 'with date clause'.

          // Get all summary data with date_id value same as 'date_id' and delete from all summary database tables.
          
          // select all VP_FIREWALL_REPORTS.id's
          String firewallReportsQuery = "SELECT id FROM " + firewallTablePrefix + "VP_FIREWALL_REPORTS" +
                                        "  WHERE report_date_id = " + date_id + " AND firewall_id IN (" + deleteFirewallQuery + ")";

          // Each summary delete is limited to the listed report_id values. Rows for other report
          // ids in the same table are kept.
          dbQuery = "DELETE FROM " + tablePrefix + "VP_LOGIN_SUMMARY" +
                    " WHERE firewall_report_id IN (" + firewallReportsQuery +
                    " AND report_id IN (" + "290,300,310" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 1: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "DELETE FROM " + tablePrefix + "VP_SERVICE_SUMMARY" +
                    " WHERE firewall_report_id IN (" + firewallReportsQuery +
                    " AND report_id IN (" + "60,515" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 2: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "DELETE FROM " + tablePrefix + "VP_HOURLY_SUMMARY" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "10,60,70,120,170,200," + 
                    "320,510,515,230,260,610,950,980" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 3: " + dbQuery,2);
          database.updateQuery(dbQuery);

          // 240, 955, 620, 985
          dbQuery = "DELETE FROM " + tablePrefix + "VP_BY_CATEGORY_SUMMARY" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "240,955,620,985" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 4: " + dbQuery,2);
          database.updateQuery(dbQuery);

          // 30, 180, 210, 330, 130, 140, 150, 80, 90, 100            
          dbQuery = "SELECT ID FROM " + tablePrefix + "VP_TOP_SUMMARY" + " WHERE firewall_report_id in (" +
                    firewallReportsQuery + " AND report_id IN (" + "30,180,210,330,130,140,150,80,90,100" + "))";
          rs = database.runQuery(dbQuery);

          // Concatenate ids before deleting records in the next step. 
          StringBuffer concatStrBuf = new StringBuffer();
          // A null result set is treated as no rows.
          while (rs != null &&  rs.next())
          {
            if (concatStrBuf.length() > 0)
            {
              concatStrBuf.append(",");
            }
            concatStrBuf.append(rs.getString(1));
          }
          rs = database.closeStatementAndRS(rs);  

          // An empty id list would give "IN ()", so both deletes are skipped.
          if (concatStrBuf.length() > 0) // If summary ids is found in the top summary table.
          {
            dbQuery = "DELETE FROM " + tablePrefix + "VP_TOP_SUMMARY" + " WHERE ID in (" + concatStrBuf.toString() + ")";

            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 5: " + dbQuery,2);
            database.updateQuery(dbQuery);

            dbQuery = "DELETE FROM " + tablePrefix + "VP_TOP_DETAIL" + " WHERE top_summary_id IN (" + concatStrBuf.toString() + ")";

            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 6: " + dbQuery,2);
            database.updateQuery(dbQuery);
          }

          dbQuery = "DELETE FROM " + tablePrefix + "VP_BY_POLICY_SUMMARY" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "500" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 7: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "DELETE FROM " + tablePrefix + "VP_SITE_DETAIL" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "80" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 8: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "DELETE FROM " + tablePrefix + "VP_TOP_REPORT_SUMMARY" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "105,155" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 9: " + dbQuery,2);
          database.updateQuery(dbQuery);

          // The ids are collected first for the same reason as the top summary: VP_BY_SITE_DETAIL
          // is matched by these ids through top_summary_id.
          dbQuery = "SELECT ID FROM " + tablePrefix + "VP_BY_SITE_SUMMARY" + " WHERE firewall_report_id in (" +
                    firewallReportsQuery + " AND report_id IN (" + "103" + "))";
          rs = database.runQuery(dbQuery);

          concatStrBuf.setLength(0);
          while (rs != null &&  rs.next())
          {
            if (concatStrBuf.length() > 0)
            {
              concatStrBuf.append(",");
            }
            concatStrBuf.append(rs.getString(1));
          }
          rs = database.closeStatementAndRS(rs);  

          if (concatStrBuf.length() > 0) // If summary ids is found in the by site summary table.
          {
            dbQuery = "DELETE FROM " + tablePrefix + "VP_BY_SITE_SUMMARY" + " WHERE ID IN (" + concatStrBuf.toString() + ")";
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 10: " + dbQuery,2);
            database.updateQuery(dbQuery);

            dbQuery = "DELETE FROM " + tablePrefix + "VP_BY_SITE_DETAIL" + " WHERE top_summary_id IN (" + concatStrBuf.toString() + ")";
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 11: " + dbQuery,2);
            database.updateQuery(dbQuery);
          }          

          // These deletes find their rows through vpecm_appl_dts, so they must run before that
          // table's rows for this date are deleted below.
          String [] tableNames = new String [] 
          {
            "vpecm_daily_totals", "vpecm_summary", "vpecm_top_hazards" 
          };
          for (int i = 0; i < tableNames.length; i++)
          {
            dbQuery = "DELETE FROM " + tablePrefix + tableNames[i] + " WHERE appl_dt_id IN " + 
                      "(SELECT id FROM " + firewallTablePrefix + "vpecm_appl_dts WHERE report_date_id = " + date_id + ")" ;

            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion " + tableNames[i] + ": " + dbQuery,2);
            database.updateQuery(dbQuery);
          }

          dbQuery = "DELETE FROM " + firewallTablePrefix + "vpecm_appl_dts" + " WHERE report_date_id = " + date_id;
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vpecm_appl_dts: " + dbQuery,2);
          database.updateQuery(dbQuery);

          tableNames = new String [] 
          {
             "vpappfw_daily_totals",  "vpappfw_hourly_totals",  "vpappfw_events" 
          };
          for (int i = 0; i < tableNames.length; i++)
          {
            dbQuery = "DELETE FROM " + tablePrefix + tableNames[i] + " WHERE appl_dt_id IN " + 
                      "(SELECT id FROM " + firewallTablePrefix + "vp_appl_dts WHERE report_date_id = " + date_id + ")" ; 

            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion " + tableNames[i] + ": " + dbQuery,2);
            database.updateQuery(dbQuery);
          }

          // The details and policies are matched through vp_connection_events, and those events
          // through vp_appl_dts. So the order is children first, then events, then vp_appl_dts.
          dbQuery = "DELETE FROM " + tablePrefix + "vp_connection_details WHERE connection_event_id IN " +
                    "(SELECT id FROM " + tablePrefix + "vp_connection_events WHERE appl_dt_id IN " +
                    "(SELECT id FROM " + firewallTablePrefix + "vp_appl_dts " + "WHERE report_date_id = " + date_id + "))";
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vp_connection_details: " + dbQuery,2);
          database.updateQuery(dbQuery);
          
          dbQuery = "DELETE FROM " + tablePrefix + "vpappfw_connection_policies" + " WHERE connection_event_id IN " +
                    "(SELECT id FROM " + tablePrefix + "vp_connection_events WHERE appl_dt_id IN " +
                    "(SELECT id FROM " + firewallTablePrefix + "vp_appl_dts " + "WHERE report_date_id = " + date_id + "))";
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vpappfw_connection_policies: " + dbQuery,2);
          database.updateQuery(dbQuery);
          
          dbQuery = "DELETE FROM " + tablePrefix + "vp_connection_events" + " WHERE appl_dt_id IN " +
                    "(SELECT id FROM " + firewallTablePrefix + "vp_appl_dts " + "WHERE report_date_id = " + date_id + ")";
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vp_connection_events: " + dbQuery,2);
          database.updateQuery(dbQuery);
          
          dbQuery = "DELETE FROM " + firewallTablePrefix + "vp_appl_dts" + " WHERE report_date_id = " + date_id;
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vp_appl_dts: " +  dbQuery,2);
          database.updateQuery(dbQuery);
          
        }
        
      }

      //delete all summary data in dbtables based on firewall
      for (int x=0; x<V_date_id.size(); x++)
      {
        String date_id = (String) V_date_id.elementAt(x); // Get the date_id value based on date - 'with date clause'.

        dbQuery = "DELETE FROM " + firewallTablePrefix + "VP_FIREWALL_REPORTS" + " WHERE report_date_id = " + date_id +
                      " AND firewall_id IN (" + deleteFirewallQuery + ")";
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 12 " + dbQuery,2);
        database.updateQuery(dbQuery);

        //delete this date id if found in the  totals table
        dbQuery = "DELETE FROM " + firewallTablePrefix + "VP_FIREWALL_TOTALS" + 
                  " WHERE report_date_id = " + date_id + 
                  " AND firewall_id IN (" + deleteFirewallQuery + ")";

        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 13: " + dbQuery,2);
        database.updateQuery(dbQuery);

        //for archive database
        String archiveTablePrefix = ReportDataManagementUtil.getArchiveDBTablePrefix();
        dbQuery = "DELETE FROM " + archiveTablePrefix + "VP_FIREWALL_TOTALS" + 
                  " WHERE report_date_id = " + date_id + 
                  " AND firewall_id IN (" + deleteFirewallQuery + ")";

        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 13b: " + dbQuery,2);
        database.updateQuery(dbQuery);
        
        // Begin SSL reporting
        ssldetailsDelete = "DELETE FROM " + firewallTablePrefix + "vpssl_details " + 
                           "WHERE event_id IN " +  
                           "(SELECT e.id " +
                           "FROM " + firewallTablePrefix + "vpssl_events e, " + firewallTablePrefix + "vpssl_appl_dts ad " + 
                           "WHERE report_date_id = " + date_id + 
                           " AND appl_dt_id = ad.id)" ;
        
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vpssl_details and " +  
                 "vpssl_events: " + ssldetailsDelete,2);
        database.updateQuery(ssldetailsDelete);
        
        String [] tableNames = new String [] 
        {
          "vpssl_daily_performance", "vpssl_daily_totals",  "vpssl_events",
          "vpssl_hourly_performance", "vpssl_hourly_totals", "vpssl_login_events"
        }; 
        
        // Each table is matched through vpssl_appl_dts, which is deleted only after this loop.
        for (int i = 0; i < tableNames.length; i++)
        {
          dbQuery = "DELETE FROM " + firewallTablePrefix + tableNames[i] + " WHERE appl_dt_id IN ( " + 
                   "SELECT id FROM " + firewallTablePrefix + "vpssl_appl_dts WHERE report_date_id = " + 
                   date_id + ")" ; 
        
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion " + tableNames[i] +
                   ": " + dbQuery,2);
          database.updateQuery(dbQuery);
        }

          dbQuery = "DELETE FROM " + firewallTablePrefix + "vpssl_appl_dts" + " WHERE report_date_id = " + date_id;
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vpssl_appl_dts: " +  dbQuery,2);
          database.updateQuery(dbQuery);
        // End SSL reporting
      }
      
      // This is reached only after every statement for every date and both passes has run.
      bSuccess = true;
    }
    catch (SQLException e)
    {
        bSuccess = false;
        m_objDBPool.sendError(dbConn, e);
        throw e; // rethrow the SQLException
    }
    catch (Exception e)
    {
        bSuccess = false;
        e.printStackTrace();
        ViewpointUtil.logError(e, "Exception error", "performSummaryDataDeletion", "ViewpointManager");
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion(): Exception error: " + e);
    }
    finally
    {
      // This runs on all paths, including the early return, so the last result set is closed and
      // the connection goes back to the pool.
      if (database != null)
      {
        database.closeStatementAndRS(rs);
        database.close();
      }

      if (dbConn != null)
      {
          m_objDBPool.freeConnection(dbConn);
      }
    }
    
    return bSuccess;
  }
  
}
