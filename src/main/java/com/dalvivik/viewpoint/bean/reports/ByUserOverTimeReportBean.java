/*
 * Builds the HTML tables for two per-user web activity reports, "sites by user" and "blocked sites
 * by user", from firewall summary data held in a local report database and an optional archive
 * database. A caller first runs setReportType, which stores the filter, picks default sorting and
 * resolves the date range and firewall from the request or session. drawTable then resolves the
 * matching firewall report ids, fetches the top users, and for each user fetches that user's top
 * sites and their categories. Each SQL statement is first written with a marker for the report
 * ids. It is then expanded into a local half, an archive half that uses the archive table prefix,
 * or both halves joined by UNION ALL. The finished string grid is passed to the inherited table
 * renderer.
 */
package com.dalvivik.viewpoint.bean.reports;

import com.dalvivik.sgms.base.ApplianceInfoData;
import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.manager.ApplianceManager;
import com.dalvivik.sgms.manager.NodePermissionsManager;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.I18n;
import com.dalvivik.viewpoint.servlet.ActionUtils;
import com.dalvivik.viewpoint.util.ReportDataManagementUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.VpSummarizerStatus;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * Holds per-request report state: setReportType and getSettings fill the fields, and drawTable
 * reads them, so one instance serves one report render.
 */
public class ByUserOverTimeReportBean extends CustomReportBean
{
  static final long serialVersionUID = 0;

  /**
   * Report type codes: getFirewallReportIDs maps each one to the report_id value stored with
   * firewall reports, and drawTable branches on them for headings, SQL columns and sorting.
   */
  public static final int SITES_BY_USER = 1;
  public static final int BLOCKED_SITES_BY_USER = 2;

  /**
   * Caps on the number of users listed and on the sites listed per user. A value of -1 in either
   * is replaced in drawTable by 500 users or 2000 sites. Together they size the result grid at
   * numUsers*(sitesPerUser+1) rows.
   */
  private int numUsers = 10, sitesPerUser = 10;
  private String frID = null;


  /**
   * Type chosen in setReportType; drawTable and getFirewallReportIDs both branch on it.
   */
  private int reportType;

  public void setNumUsers(int users)
  {
    numUsers = users;
  }

  public void setSitesPerUser(int sites)
  {
    sitesPerUser = sites;
  }


  /**
   * Inclusive lower bound on report_date; for Oracle it is wrapped in to_date with the YYYY-MM-DD
   * format, so it is expected in that form.
   */
  private String startDate = null;

  private String endDate = null;

  /**
   * Single firewall whose reports are used when no node level other than "3" applies; saved to the
   * session whenever the request supplies it.
   */
  private String firewall_id = null;

  /**
   * Comma-separated address fragments that restrict which users are reported; drawTable ignores
   * the value unless it is longer than one character.
   */
  private String sourceFilter = "";

  private String prevReportDaysCount = null;

  /**
   * Submit mode read in getSettings; "1" selects a relative range of previous days instead of
   * explicit dates.
   */
  private String submitType = null;

  /**
   * "1" turns every filter token into an exact match inside an IN list; any other value turns each
   * token into a substring LIKE match.
   */
  private String enableWholeNameIPSearch = "0";

  /**
   * Identity and node scope used by getFirewallIDs. Each field is filled from the session or
   * request only while it is still null, so a value set by a caller before drawTable takes
   * precedence.
   */
  public String session_id = null;

  public String user_id = null;

  public String domain_id = null;

  public String view_id = null;

  public String node_id = null;

  /**
   * Node level. Any value other than "3" makes report ids come from all firewalls under node_id
   * rather than from the single firewall_id.
   */
  public String level = null;


  /**
   * Row limit for the top-user query, recomputed in drawTable from the schedule flag, the
   * per-screen setting and record_offset.
   */
  int rowsToRetrieve = 10;



  public ByUserOverTimeReportBean(){}


  /**
   * Overload with no address filter and substring matching.
   */
  public void setReportType(HttpServletRequest req, int theReportType)
  {
    setReportType(req, theReportType, "", "0");
  }


  public void setReportType(HttpServletRequest req, int theReportType, String ipAddr)
  {
    setReportType(req, theReportType, ipAddr, "0");
  }


  /**
   * drawTable depends on the fields set here. Settings are cached before the filter fields are
   * assigned. getSettings runs last, after reportType is stored, so the date range and firewall
   * are resolved for the type that was just chosen.
   */
  public void setReportType(HttpServletRequest req, int theReportType, String ipAddr, String wholeNameYN)
  {
    setReportType(theReportType);
    cacheAllCurrentReportSettings(req);
    sourceFilter = ipAddr;
    enableWholeNameIPSearch = wholeNameYN;
    dateRangeFlag = true;

    frID = getReportParameter(req, "firewall_reports_id");


    // Default sorting is by MBytes for sites and by Attempts for blocked sites. Only SITES_BY_USER
    // shows an MBytes column, so only it registers column precision.
    switch (theReportType)
    {
      case SITES_BY_USER:
        setColumnPrecision(5, 1000000.0, 3);
        if (sortEnabled())
        {
          setSortParameters(req, "MBytes", 0);
        }
        break;
      case BLOCKED_SITES_BY_USER:
        if (sortEnabled())
        {
          setSortParameters(req, "Attempts", 0);
        }
        break;
    }

    reportType = theReportType;
    getSettings(req);
  }


  /**
   * Empty on purpose: all querying happens inside drawTable.
   */
  public void getData()
  {}


  /**
   * No chart is drawn for these reports.
   */
  public void drawChart(HttpServletRequest req, JspWriter out)
  {}


  /**
   * Runs the whole report on one pooled connection. It resolves report ids, sets the count SQL,
   * fetches the top users, then for each user fetches site rows and categories into originalData,
   * and finally renders the grid. An exception is logged and recorded as a scheduled-report error.
   * The finally block always closes the result sets and returns the connection, including after
   * the early no-data return.
   */
  @Override
  public void drawTable(HttpServletRequest req, JspWriter out)
  {
    queryDatabase sitesByUserMaster = null, qdPage = null;
    Hashtable catsByUserOverTime = new Hashtable(), catsByUserForWebsiteAccessedOverTime = new Hashtable();
    ResultSet sitesByUserOTRS = null, userRs = null, rsSite = null, countNumSites = null;
    Connection conn = null;
    try
    {
      conn = DataBaseConnectionPool.getReference().requestConnection();
      sitesByUserMaster = new queryDatabase(conn);
      String fr_ids = getFirewallReportIDs(req, reportType, sitesByUserMaster) ;

      // VERSION_INDICATION marks where a report id list goes in each template. The two prefixes
      // let one template serve both databases by replacing the table prefix in its text.
      final String SQL_VERSION_TABLE_PREFIX = DataBaseConnectionPool.getTablePrefix(),
      ARCHIVE_VERSION_TABLE_PREFIX = ReportDataManagementUtil.getArchiveDBTablePrefix(),
      VERSION_INDICATION = "&&&";
      String ldb_fr_ids = "", adb_fr_ids = "";

      String UNION_ALL = " UNION ALL ";
      String websitesFilterTable = "vp_websites_filter ";
      String webusersFilterTable = "vp_webusers_filter ";

      boolean multipleDBs = false;

      // getFirewallReportIDs returns either "0" or "local;archive". For example, "12,13;7" gives
      // ldb_fr_ids "12,13", adb_fr_ids "7" and multipleDBs true, while "12,13;" queries only the
      // local database.
      if ((null != fr_ids) && (!fr_ids.equals("0")))
      {
        ldb_fr_ids = fr_ids.substring(0, fr_ids.indexOf(";"));
        adb_fr_ids = fr_ids.substring(fr_ids.indexOf(";")+1);
      }

      if ((ldb_fr_ids.length() > 0) && (adb_fr_ids.length() > 0))
      {
        multipleDBs = true;
      }

     StringBuffer hostIpFilter=null, host_ip_filter=null;
     // Builds one parenthesised user filter. For tokens "10.0" and "192" in substring mode it
     // becomes "(ip_address LIKE <%10.0%> OR ip_address LIKE <%192%>) ". In whole-name mode it
     // becomes "ip_address IN (<10.0>, <192>) ", with each value delimited by the connection pool.
     // count equals TOKEN_COUNT, so the separator is left out only after the last token.
     if (sourceFilter.length() > 1)
     {           
          StringTokenizer strToken = new StringTokenizer(sourceFilter, ","); 
          final int TOKEN_COUNT = strToken.countTokens();
          int count = TOKEN_COUNT;
          if (TOKEN_COUNT > 0)
          {
            hostIpFilter = new StringBuffer();
            if ((null !=enableWholeNameIPSearch) && (enableWholeNameIPSearch.equals("1")))
            {
              hostIpFilter.append("ip_address IN (");
            }
            else
            {
              hostIpFilter.append("(");
            }
            
          }
          int i = 0;
          while (i < TOKEN_COUNT)
          {
            if ((null !=enableWholeNameIPSearch) && (enableWholeNameIPSearch.equals("1")))
            {
              final String search_string = strToken.nextToken().trim(); 

              hostIpFilter.append(DataBaseConnectionPool.getReference().delimitDBColumnValue(search_string, true));
             
              if (i < count-1)
              {
                hostIpFilter.append(", ");
              }
            }
            else
            {
              final String search_string = "%" + strToken.nextToken().trim() + "%";

              hostIpFilter.append("ip_address LIKE ");
              hostIpFilter.append(DataBaseConnectionPool.getReference().delimitDBColumnValue(search_string, true));
              if (i <  count-1)
              {
                hostIpFilter.append(" OR ");
              }
            }
            i++;
          }
          if (TOKEN_COUNT > 0)
          {
            hostIpFilter.append(") ");          
            // Same filter on the host_ip column
            host_ip_filter = new StringBuffer(hostIpFilter.toString().replaceAll("ip_address", "host_ip"));
          }
     }


      // Counts distinct users for paging, applying the same user filters as the top-user query so
      // that the count and the rows agree.
      StringBuffer nNum = new StringBuffer("");
      nNum.append("SELECT count(distinct host_ip) FROM ");
      nNum.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_summary ");
      nNum.append("WHERE firewall_report_id in (").append(VERSION_INDICATION).append(") ");
      if (reportType == SITES_BY_USER)
      {
        nNum.append("AND host_ip NOT IN (SELECT filterlist FROM ").append(webusersFilterTable).append(") ");
      }
      if (sourceFilter.length() > 1)
      {
        nNum.append(" AND ").append(host_ip_filter.toString());
      }

      String nNumBase = nNum.toString();
      nNum.setLength(0);
      if (ldb_fr_ids.length() > 0)
      {
        nNum.append(nNumBase.replaceAll(VERSION_INDICATION, ldb_fr_ids));
      }

      if (multipleDBs)
      {
        nNum.append(UNION_ALL);
      }
      if (adb_fr_ids.length() > 0)
      {
        // The archive half replaces the table prefix everywhere in the text. The web users filter
        // table is still unprefixed at this point, so it is not redirected to the archive; it gets
        // the local prefix only in the step after this one.
        nNum.append(nNumBase.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                        .replaceAll(VERSION_INDICATION, adb_fr_ids));
      }
      String nNumFinal = nNum.toString();
      nNum.setLength(0);
      // Qualify the filter table with the table prefix
      nNum.append(nNumFinal.replaceAll(webusersFilterTable, SQL_VERSION_TABLE_PREFIX + webusersFilterTable));


      // With no report ids at all (fr_ids "0"), both halves are skipped and a single local query
      // with IN (0) is used instead.
      if (nNum.length() == 0)
      {
        nNum.append(nNumBase.replaceAll(VERSION_INDICATION, fr_ids).replaceAll(webusersFilterTable, SQL_VERSION_TABLE_PREFIX + webusersFilterTable));
      }
      setCountSQL(nNum.toString());

      parseHttpHeader(req);

      // -1 means "all"; it is turned into fixed caps here, which changes the fields for later
      // calls as well.
      if (sitesPerUser == -1)
        sitesPerUser = 2000;            //limit nbr sites reported
      if (numUsers == -1)
        numUsers = 500;            //limit nbr Users Reported





      // Scheduled reports fetch every capped user at once. Interactive views fetch one screen plus
      // the current offset: 25 rows per screen at record_offset 50 gives 75 rows, so the rows
      // before the offset are included in the fetch.
      if (getScheduledReport())
      {
        rowsToRetrieve = numUsers;
        viewRows = numUsers;
      }
      else
      {
      // rows pulled per screen come from the user setting
      viewRows = getUserNumRowsPerScreenSetting(req);
      rowsToRetrieve = viewRows;

      // Keeps the inherited record total within the user cap.
      if (total_records > numUsers)
      {
                  total_records = numUsers;
      }

      try
      {
          String record_offset = req.getParameter("record_offset");

          if (record_offset != null && !record_offset.equals(""))
          {
                rowsToRetrieve += Integer.parseInt(record_offset);
          }

                  // When maxScale is set and the offset pushes the limit past numUsers, the fetch
                  // falls back to a single screen. A non-numeric record_offset is ignored by the
                  // empty catch.
                  if(maxScale != -1)
                  {
                          if((numUsers < rowsToRetrieve))
                          {
                                  rowsToRetrieve = viewRows;
                          }
                  }
      }
      catch (NumberFormatException nfe) {}



      }

      // Toggle display puts per-user totals on a header row and site details in a sub-table.
      // Otherwise user and site share one flat row layout.
      if (reportType == BLOCKED_SITES_BY_USER)
      {
        if (getHasExtraInfoAndToggleDisplay())
        {
          setTableHeadings(new String[] {"User", "Attempts"});
          setSubTableHeadings(new String[] {"Site", "Attempts", "Category"});
        }
        else
        {
          setTableHeadings(new String[] {"User", "Site", "Attempts", "Category"});
        }
      }
      else if (reportType == SITES_BY_USER)
      {
        if (getHasExtraInfoAndToggleDisplay())
        {
          setTableHeadings(new String[] {"User", "Browse Time (hh:mm:ss)","Hits", "MBytes"});
          setSubTableHeadings( new String[] {"Site", "Browse Time (hh:mm:ss)","Hits", "MBytes", "Category"});
        }
        else
        {
          setTableHeadings(new String[] {"User", "Site", "Browse Time (hh:mm:ss)", "Hits", "MBytes", "Category"});
        }
      }
      // Exposes the headings to the page as COLUMN_NAME, without the browse-time column.
      String[] strHColArr =   getTableHeadings();
      ArrayList lstColName = new  ArrayList();
      for (int jjj = 0; jjj<strHColArr.length; jjj++ )
      {
        if (!(strHColArr[jjj].equalsIgnoreCase("Browse Time (hh:mm:ss)")))
        {
          lstColName.add(strHColArr[jjj]);
        }
      }
      req.setAttribute("COLUMN_NAME", lstColName.toArray(new String[0]));
      
      // In toggle mode the grid must be wide enough for the wider of the main table and the
      // sub-table.
      int colCount = 0;
      if (!getHasExtraInfoAndToggleDisplay())
      {
        colCount = getNumOfTableHeadings();//cols
      }
      else
      {
        colCount = Math.max(getNumOfTableHeadings(), getNumOfSubTableHeadings());
      }

      // Each user needs at most one header or separator row plus sitesPerUser site rows, so 10
      // users at 10 sites gives 110 rows. Toggle mode adds two columns, at getNumOfTableHeadings()
      // and the index after it, that hold the number of sites shown and the total distinct site
      // count.
      String[][] originalData = null;
      if (getHasExtraInfoAndToggleDisplay())
      {
        // For expanding toggle, must have 2 extra columns for the toggle cells
        originalData = new String[numUsers*(sitesPerUser+1)][colCount + 2];
      }
      else
      {
        originalData = new String[numUsers*(sitesPerUser+1)][colCount];
      }
      String host_ip[] = new String[numUsers];
      String strBrowseTime[] = new String[numUsers];
      String strCount[] = new String[numUsers];
      String strBytes[] = new String[numUsers];
      int rcnter = 0;
      int cntrUsers = 0;
      String userMask = null;

      String browseTime =  null;

      // Browse time is estimated in SQL: events*100 is summed, divided by
      // browseNoiseReductionFactor, truncated to 3 decimals and multiplied by
      // browseAvgTimePerPage. With 50 events, factor 5 and 3 per page, that is 5000/5 = 1000, then
      // 3000. drawTable later divides this by browseTimePrecisionDivisor before formatting.
      // Non-numeric parameters keep the defaults 3 and 5.
      int browseAvgTimePerPage = 3;
      int browseNoiseReductionFactor = 5;
      if (reportType == SITES_BY_USER)
      {
        try
        {
          SGMSUtil cmaseUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
          browseAvgTimePerPage = Integer.parseInt(cmaseUtil.getCosmoParam("browseAvgTimePerPage","3"));
          browseNoiseReductionFactor = Integer.parseInt(cmaseUtil.getCosmoParam("browseNoiseReductionFactor","5"));
        }
        catch(NumberFormatException nfe)
        {
          // Do nothing and leave the settings at their defaults
        }

        StringBuffer additionalSubQuery = new StringBuffer();
        // Each dialect needs its own expression. Oracle uses TRUNC, SQL Server converts to DECIMAL
        // and does not truncate, and other databases use TRUNCATE.
        if (DataBaseConnectionPool.isOracle())
        {
          additionalSubQuery.append("TRUNC(SUM(events*100)/").append(browseNoiseReductionFactor).append(", 3) * ");
          additionalSubQuery.append(browseAvgTimePerPage);
        }
        else if (DataBaseConnectionPool.isSQLServer())
        {
          // Convert to decimal before summing
          additionalSubQuery.append("SUM(CONVERT(DECIMAL,events*100))/").append(browseNoiseReductionFactor).append(" * ");
          additionalSubQuery.append(browseAvgTimePerPage);
        }
        else
        {
          additionalSubQuery.append("TRUNCATE(SUM(events*100)/").append(browseNoiseReductionFactor).append(", 3) * ");
          additionalSubQuery.append(browseAvgTimePerPage);
        }
        // The alias is the exact heading text, so quotedSortColumn can sort by it when the browse
        // time heading is chosen.
        browseTime = "("+additionalSubQuery.toString()+") \"Browse Time (hh:mm:ss)\"";
      }

      StringBuffer s = new StringBuffer();

      // Column order matters. For SITES_BY_USER the user loop reads browse time as column 2, the
      // event sum as column 3 and bytes as column 4; for blocked sites the event sum is column 2.
      if (reportType == BLOCKED_SITES_BY_USER)
      {
        s.append("SELECT host_ip, sum(events) \"sumevents\", sum(bytes) \"sumbytes\" FROM ");
      }
      else if (reportType == SITES_BY_USER)
      {
        s.append("SELECT host_ip, ").append(browseTime).append(", SUM(events) \"sumevents\",  SUM(bytes) \"sumbytes\" FROM ");
      }
      else
      {
        s.append("SELECT host_ip, ").append(browseTime).append(" FROM ");
      }

      s.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_summary ");
      s.append("WHERE firewall_report_id IN (").append(VERSION_INDICATION).append(") ");
      if (reportType == SITES_BY_USER)
      {
        s.append("AND host_ip NOT IN (SELECT filterlist FROM ").append(webusersFilterTable).append(") ");
      }
      if (sourceFilter.length() > 1)
      {
        s.append(" AND ").append(host_ip_filter.toString());
      }

      // Rows are grouped per host in each database, so with UNION ALL the same user can appear
      // once in each half.
      s.append("GROUP BY host_ip ");

      String sBase = s.toString();
      s.setLength(0);
      if (ldb_fr_ids.length() > 0)
      {
        s.append(sBase.replaceAll(VERSION_INDICATION, ldb_fr_ids));
      }

      if (multipleDBs)
      {
        s.append(UNION_ALL);
      }
      if (adb_fr_ids.length() > 0)
      {
        s.append(sBase.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                        .replaceAll(VERSION_INDICATION, adb_fr_ids));
      }
      if (s.length() == 0)
      {
        s.append(sBase.replaceAll(VERSION_INDICATION, fr_ids));
      }
      else
      {
      String str = s.toString();
      s.setLength(0);
      s.append(str);
      }
      String str = s.toString();
      s.setLength(0);
      // Only now is the user filter table given the local prefix, so both halves read the same
      // local filter list.
      s.append(str.replaceAll(webusersFilterTable, SQL_VERSION_TABLE_PREFIX + webusersFilterTable));

      // For blocked sites every heading other than User sorts by the event sum.
      if (reportType == BLOCKED_SITES_BY_USER)
      {
        if (sortEnabled())
        {
          String sortBy = getSortColumnName();
          
          String sortByDBCol;
          
          if (sortBy.equals("User"))
          {
            sortByDBCol ="host_ip";
          }
          // Otherwise, sort by numMatches
          else
          {
            sortByDBCol = "sumevents";
          }

          s.append(" ORDER BY ").append(sortByDBCol).append(" ").append(sortDirection());
        }
        else
        {
          s.append("ORDER BY sumevents DESC");
        }
      }
      else if (reportType == SITES_BY_USER)
      {
        if (sortEnabled())
        {
          String sortBy = getSortColumnName();

          String sortByDBCol;

          if (sortBy.equals("User"))
          {
            sortByDBCol ="host_ip";
          }
          else if (sortBy.equals("Hits"))
          {
            sortByDBCol = "sumevents";
          }
          else if (sortBy.equals("MBytes"))
          {
            sortByDBCol =  "sumbytes";
          }
          else
          {
            // Browse Time, or any other heading, goes through quotedSortColumn, which returns the
            // quoted alias or sumbytes if the name matches no heading.
            sortByDBCol = quotedSortColumn(sortBy, "sumbytes");
          }

          s.append(" ORDER BY ").append(sortByDBCol).append(" ").append(sortDirection());
        }
        // By default, sort by MB desc
        else
        {
          s.append(" ORDER BY ").append("sumbytes").append(" DESC");
        }
      }

      if (filterBean != null)
      {
        useFilters(s, false);
      }


      long queryStartTime = System.currentTimeMillis();

      String userSql = s.toString();

      // Oracle gets the row limit written into the SQL by optimizeQueryForOracle; other databases
      // pass the limit to runQueryWithRowCount.
      if (DataBaseConnectionPool.isOracle())
    {
       userRs = sitesByUserMaster.runQuery(optimizeQueryForOracle(userSql, rowsToRetrieve),true);
    }
    else
       userRs = sitesByUserMaster.runQueryWithRowCount(userSql, rowsToRetrieve, true);


      SGMSUtil.debugOut("By User OT Report Done hostsSql, Time taken for Query = " + (System.currentTimeMillis() - queryStartTime) + " ms.");

      if (null != userRs)
      {
        // Moves to the last row only to log the count, then rewinds so that navigation and the
        // loop below start at the first row.
        userRs.last();
        int size = userRs.getRow();
        userRs.beforeFirst();
        SGMSUtil.debugOut("ByUserOverTimeReportBean - userRs - RS SIZE RETRIEVED " + size);

      }


      // A non-positive row count means there are no users. The message comes from the summarizer
      // status: a fixed NO_DATA text for scheduled runs, and a status derived from the request
      // otherwise.
      int rowCount = displayNavigation(req, out, userRs);

      if (rowCount <= 0)
      {
            VpSummarizerStatus statusCheck = new VpSummarizerStatus();
            statusCheck.setDateRangeFlag(true);
            if(getScheduledReport())
            {
                String status = statusCheck.getStatusDescription(VpSummarizerStatus.NO_DATA);
                out.println("<font color='#000000' face='arial' size=2><b>"+status+"</b></font>");
            }
            else
            {
                int code = statusCheck.getReportStatus(req);
                String errMessage = statusCheck.getStatusDescription(code);
                out.println("<table width=100%><tr><td height=10></td><tr><td><font class=controlFont face='arial' size=2 color=red>"+errMessage+"</font></td></tr></table>");
            }
            return;

      }

      // nf limits decimals to precisionDecimals without grouping. nf_bytes, with up to 6 decimals,
      // is used only for a hover title when nf rounds a value to "0".
      NumberFormat nf = NumberFormat.getInstance();

      nf.setMaximumFractionDigits(precisionDecimals);

      nf.setGroupingUsed(false);

      NumberFormat percentage = NumberFormat.getPercentInstance();
      percentage.setMinimumFractionDigits(3);

      NumberFormat nf_bytes = NumberFormat.getInstance();

      nf_bytes.setMaximumFractionDigits(6);
      nf_bytes.setGroupingUsed(false);

      // Group by user
        ArrayList arrlstUserIPs = new ArrayList();
        ArrayList arrlstSitesPerUser = new ArrayList();
        ArrayList arrlstBrowseTime = new ArrayList();
        ArrayList arrlstByteSentRecv = new ArrayList();

        String sortOrder = getSortOrder();

        // A user can come back once per database. Under DESC order the first row is kept and later
        // ones are skipped. Otherwise the earlier entry is removed and the user is added again at
        // the end with the later row's values. cntrUsers counts distinct users only, and the loop
        // stops when it reaches numUsers.
        while ((userRs != null) && ((userRs.next())))
        {

           String userIP = userRs.getString(1);

           if (arrlstUserIPs.contains(userIP))
           {
              if (sortOrder.equals("DESC"))
              {
                continue;
              }
              else
              {
                int userIndex = arrlstUserIPs.indexOf(userIP);
                arrlstUserIPs.remove(userIndex);
                arrlstSitesPerUser.remove(userIndex);
                if (reportType == SITES_BY_USER)
                {
                  arrlstBrowseTime.remove(userIndex);
                  arrlstByteSentRecv.remove(userIndex);
                }
                arrlstUserIPs.add(userIP);
                arrlstSitesPerUser.add(userRs.getString(reportType == SITES_BY_USER ? 3 : 2));
                if (reportType == SITES_BY_USER)
                {
                  arrlstBrowseTime.add(ViewpointUtil.getFormattedBrowseTime(userRs.getLong(2) / browseTimePrecisionDivisor));
                  arrlstByteSentRecv.add(userRs.getString(4));
                }
              }
           }
           else
           {
              arrlstUserIPs.add(userIP);

              if (reportType == BLOCKED_SITES_BY_USER)
              {
                arrlstSitesPerUser.add(userRs.getString(2));
              }
              else if (reportType == SITES_BY_USER)
              {
                arrlstSitesPerUser.add(userRs.getString(3));
                arrlstBrowseTime.add(ViewpointUtil.getFormattedBrowseTime(userRs.getLong(2) / browseTimePrecisionDivisor));
                arrlstByteSentRecv.add(userRs.getString(4));
              }
              cntrUsers++;
           }
           if (cntrUsers == numUsers)
           {
              break;
           }
        }

        // The four arrays stay index-aligned by user. For blocked sites the browse time and byte
        // arrays are empty and are never read.
        host_ip = (String[])arrlstUserIPs.toArray(new String[0]);
        strCount = (String[])arrlstSitesPerUser.toArray(new String[0]);
        strBrowseTime = (String[])arrlstBrowseTime.toArray(new String[0]);
        strBytes = (String[])arrlstByteSentRecv.toArray(new String[0]);


      // Categories are loaded once for all collected users before the per-user loop. They are
      // keyed by the detail host_ip value, which is looked up later as website_name.
      if (reportType == BLOCKED_SITES_BY_USER)
      {
        loadCategoryHashtable(catsByUserOverTime, fr_ids, host_ip, cntrUsers);
      }
      else if (reportType == SITES_BY_USER)
      {
        loadCategoryHashtableForWebsiteAccessed(catsByUserForWebsiteAccessedOverTime, fr_ids, host_ip, cntrUsers);
      }

      StringBuffer siteStr = new StringBuffer("");

      for (int i = 0; i < cntrUsers; i++)
      {
        // In flat mode a blank row separates users. The user cell then shares its row with the
        // user's first site, whose values are written from column 1 onward.
        if ((i > 0) && (!getHasExtraInfoAndToggleDisplay()))
        {
          // If there is no extra info, we need a row before the next user
          originalData[rcnter][3] = "&nbsp;";
          originalData[rcnter][2] = "&nbsp;";
          originalData[rcnter][1] = "&nbsp;";
          originalData[rcnter][0] = "&nbsp;";

          rcnter++;
        }

        // When user info is masked, the configured mask text replaces the address in both the cell
        // and its title.
        if (ViewpointUtil.isUserInfoMasked())
        {
          userMask = I18n.getReference().getString("USER_MASK");

         	originalData[rcnter][0] =  "<a title=\"" + userMask + "\">"+ (userMask)+"</a>";
        }
        else
        {
         	originalData[rcnter][0] =  "<a style=\"text-decoration: none;\" title=\""+ host_ip[i] + "\">"
         	+ (getWrappedUsername(host_ip[i])) + "</a>";
        }

        if (reportType == BLOCKED_SITES_BY_USER)
        {
          originalData[rcnter][1] = strCount[i];
        }

        if (reportType == SITES_BY_USER)
        {
          originalData[rcnter][1] = strBrowseTime[i];
          originalData[rcnter][2] = strCount[i];
          // Bytes are divided by precisionDivisor and formatted. If that rounds to "0", for
          // example 0.0004 with 3 decimals, the cell shows 0 with 0.0004 as its hover title.
          double bytes = Double.parseDouble(strBytes[i])/precisionDivisor;
          String mbytes = nf.format(bytes);
          if (!mbytes.equals("0"))
           {
              originalData[rcnter][3] = mbytes;
           }
           else
           {
              originalData[rcnter][3] = "<a title=\"" + nf_bytes.format(bytes) + "\">" + mbytes + "</a>";
           }
        }

        // Collects this user's vp_top_summary ids from every selected database. The host is a
        // bound parameter once per UNION half, so p runs to 2 when both databases are used. With
        // no ids found, "0" keeps the IN list syntactically valid.
        StringBuffer topSummaryIds = new StringBuffer();
        siteStr.setLength(0);
        siteStr.append("SELECT id FROM "+DataBaseConnectionPool.getTablePrefix()+"vp_top_summary ");
        siteStr.append("WHERE firewall_report_id in (").append(VERSION_INDICATION).append(") ");

        siteStr.append("AND host_ip = ?");

        String siteStrBase = siteStr.toString();
        siteStr.setLength(0);
        if (ldb_fr_ids.length() > 0)
        {
          siteStr.append(siteStrBase.replaceAll(VERSION_INDICATION, ldb_fr_ids));
        }

        if (multipleDBs)
        {
           siteStr.append(UNION_ALL);
        }
        if (adb_fr_ids.length() > 0)
        {
          siteStr.append(siteStrBase.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                          .replaceAll(VERSION_INDICATION, adb_fr_ids));
        }
        if (siteStr.length() == 0)
        {
          siteStr.append(siteStrBase.replaceAll(VERSION_INDICATION, fr_ids));
        }
        PreparedStatement psSite = conn.prepareStatement(siteStr.toString());
        for (int p = 1; p <= (multipleDBs ? 2 : 1); p++)
        {
          psSite.setString(p, host_ip[i]);
        }
        rsSite = psSite.executeQuery();

        while ((null != rsSite) && (rsSite.next()))
        {
          String id = rsSite.getString(1);
          if (topSummaryIds.length() > 0)
          {
            topSummaryIds.append(",");
          }
          topSummaryIds.append(id);
        }

        sitesByUserMaster.closeStatementAndRS(rsSite);
        if (topSummaryIds.length() == 0)
        {
          topSummaryIds.append("0");
        }


        StringBuffer query1 = new StringBuffer("");
        StringBuffer query2 = new StringBuffer();
        // The summary ids are already written into the text, so the marker replacement changes
        // nothing here and the archive half differs only by its table prefix. query2 counts the
        // user's distinct sites for the toggle header.
        if (reportType == BLOCKED_SITES_BY_USER)
        {
          query1.append("SELECT host_ip, sum(Events) Hits FROM ");
          query1.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_detail ");
          query1.append("WHERE top_summary_id in (").append(topSummaryIds.toString()).append(") ");
          query1.append("GROUP BY host_ip ");


          query2.append("SELECT count(distinct host_ip) FROM ");
          query2.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_detail ");
          query2.append("WHERE top_summary_id in (").append(topSummaryIds.toString()).append(") ");


          String qBase = query1.toString();
          String qBase2 = query2.toString();
          query1.setLength(0);
          query2.setLength(0);

          if (ldb_fr_ids.length() > 0)
          {
            query1.append(qBase.replaceAll(VERSION_INDICATION, ldb_fr_ids));
            query2.append(qBase2.replaceAll(VERSION_INDICATION, ldb_fr_ids));
          }

          if (multipleDBs)
          {
            query1.append(UNION_ALL);
            query2.append(UNION_ALL);
          }
          if (adb_fr_ids.length() > 0)
          {
            query1.append(qBase.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                            .replaceAll(VERSION_INDICATION, adb_fr_ids));
            query2.append(qBase2.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                            .replaceAll(VERSION_INDICATION, adb_fr_ids));
          }
          if (query1.length() == 0)
          {
            query1.append(qBase.replaceAll(VERSION_INDICATION, fr_ids));
            query2.append(qBase2.replaceAll(VERSION_INDICATION, fr_ids));
          }

          if (sortEnabled())
          {
            String sortWhat = getSortColumnName();
            String sortByDBCol;
            if (sortWhat.equals("User"))
            {
              sortByDBCol = "host_ip";
            }
            // Default to sort by numMatches
            else
            {
              sortByDBCol = "Hits";
            }

            query1.append(" ORDER BY ").append(sortByDBCol).append(" ").append(sortDirection());
          }
          else
          {
            query1.append("ORDER BY Hits DESC");
          }

        }//if (reportType == BLOCKED_SITES_BY_USER)
        else if (reportType == SITES_BY_USER)
        {
            // Builds extra NOT LIKE clauses from the enabled domain filters, using the text after
            // the first dot: an entry a.b.c gives AND host_ip NOT LIKE '%b.c%'. A failed lookup is
            // logged and leaves ip empty.
            String sqlStr = "SELECT url  FROM "+DataBaseConnectionPool.getTablePrefix()+"VP_WEBSITES_FILTER WHERE enabledomain='1'";
          	String ip = "";
          	try
          	{
          		qdPage = new queryDatabase();
          		rsSite = qdPage.runQuery(sqlStr);
              while ((null != rsSite ) && (rsSite.next()))
          		{
          			String strTemp = rsSite.getString(1);
          			String ipAddr = strTemp.substring(strTemp.indexOf(".")+1);
          			ip += " AND host_ip NOT LIKE '%"+ipAddr.trim()+"%'";
          		}
          	}
          	catch (SQLException e)
          	{
          		SGMSUtil.debugOut("Exception retrieving sitelist  -- "+ e);
          		e.printStackTrace();
          	}


          if (qdPage != null)
          {
            rsSite = qdPage.closeStatementAndRS(rsSite);
            qdPage.close();
          }

          query1.append("SELECT host_ip, ").append(browseTime).append(", SUM(Events) Hits,  SUM(bytes) MBytes FROM ");

          query1.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_detail ");
          query1.append("WHERE top_summary_id in (").append(topSummaryIds.toString()).append(") ");
          // Sites listed in the websites filter table are also excluded by exact value. As with
          // the user filter, the table gets the local prefix only after the archive swap.
          query1.append("AND host_ip NOT IN (SELECT url FROM ").append(websitesFilterTable).append(") ");
         query1.append(ip);

          query1.append("GROUP BY host_ip ");


          query2.append("SELECT count(distinct host_ip) FROM ");
          query2.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_detail ");
          query2.append("WHERE top_summary_id in (").append(topSummaryIds.toString()).append(") ");
          query2.append("AND host_ip NOT IN (SELECT url FROM ").append(websitesFilterTable).append(") ");
          query2.append(ip);


          String qBase3 = query1.toString();
          String qBase4 = query2.toString();
          query1.setLength(0);
          query2.setLength(0);

          if (ldb_fr_ids.length() > 0)
          {
            query1.append(qBase3.replaceAll(VERSION_INDICATION, ldb_fr_ids));
            query2.append(qBase4.replaceAll(VERSION_INDICATION, ldb_fr_ids));
          }

          if (multipleDBs)
          {

            query1.append(UNION_ALL);
            query2.append(UNION_ALL);
          }
          if (adb_fr_ids.length() > 0)
          {
            query1.append(qBase3.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                            .replaceAll(VERSION_INDICATION, adb_fr_ids));
            query2.append(qBase4.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                            .replaceAll(VERSION_INDICATION, adb_fr_ids));
          }

          String queryStr = query1.toString();
          String queryStr2 = query2.toString();
          query1.setLength(0);
          query2.setLength(0);
          query1.append(queryStr.replaceAll(websitesFilterTable, SQL_VERSION_TABLE_PREFIX +websitesFilterTable));
          query2.append(queryStr2.replaceAll(websitesFilterTable, SQL_VERSION_TABLE_PREFIX +websitesFilterTable));

          if (query1.length() == 0)
          {
            query1.append(queryStr.replaceAll(VERSION_INDICATION, fr_ids));
            query2.append(queryStr2.replaceAll(VERSION_INDICATION, fr_ids));
          }

          // Any heading other than User goes through quotedSortColumn against the main table
          // headings and falls back to MBytes.
          if (sortEnabled())
          {
            String sortWhat = getSortColumnName();

            String sortByDBCol;

            if (sortWhat.equals("User"))
            {
              sortByDBCol = "host_ip";
            }
            else
            {
              sortByDBCol = quotedSortColumn(sortWhat, "MBytes");
            }

            query1.append(" ORDER BY ").append(sortByDBCol).append(" ").append(sortDirection());
          }
          else
          {
            query1.append("ORDER BY MBytes DESC");
          }

        }

        // Site rows per user are limited to sitesPerUser in the same dialect-dependent way as the
        // user query.
        if (DataBaseConnectionPool.isOracle())
       {
          sitesByUserOTRS = sitesByUserMaster.runQuery(optimizeQueryForOracle(query1.toString(),sitesPerUser),true);
       }
       else
          sitesByUserOTRS = sitesByUserMaster.runQueryWithRowCount(query1.toString(), sitesPerUser, true);

        countNumSites = sitesByUserMaster.runQuery(query2.toString());

        if (null !=sitesByUserOTRS)
        {
          sitesByUserOTRS.last();

          int size = sitesByUserOTRS.getRow();
          sitesByUserOTRS.beforeFirst();
          SGMSUtil.debugOut("ByUserOverTimeReportBean - sitesByUserNumRows - RS SIZE RETRIEVED " + size);

        }

        String siteName = "";
        int rcntrsites = 0;
        long totalHits = 0;
        double dbytesSent = 0;
        double dbytes = 0;

        // In toggle mode the current row is kept for the user's summary, and sites start on the
        // next row.
        int extraInfoRow = 0;
        if (getHasExtraInfoAndToggleDisplay())
        {
          extraInfoRow = rcnter;
          rcnter++;
        }
        while ((sitesByUserOTRS !=null) && ((sitesByUserOTRS.next())))
        {
           // Only the first site row in flat mode already holds the user cell; every later site
           // row gets a blank there.
           if (null == originalData[rcnter][0])
           {
              originalData[rcnter][0] = "&nbsp;";
           }
           siteName = sitesByUserOTRS.getString(1).trim();
           // Site names shorter than two characters are shown blank rather than as a link.
           if (siteName.length() < 2)
           {
              originalData[rcnter][1] = "&nbsp;";
           }
           else
           {
              originalData[rcnter][1] = "<a href=http://"+siteName+" target=_blank title=\"" + siteName + "\">"
                      + getWrappedHostname(siteName) + "</a>";
                    
           }

          // Blocked sites put attempts in column 2 and the category in column 3. Sites by user put
          // browse time, hits, MBytes and category in columns 2 to 5, matching the flat headings
          // after User and Site.
          if (reportType == BLOCKED_SITES_BY_USER)
          {
            // Number of times user has accessed site
            originalData[rcnter][2] = sitesByUserOTRS.getString(2);
          }
          else if (reportType == SITES_BY_USER)
          {
            originalData[rcnter][2] = ViewpointUtil.getFormattedBrowseTime(sitesByUserOTRS.getLong(2) / browseTimePrecisionDivisor);

            // Number of times user has accessed site
            originalData[rcnter][3] = sitesByUserOTRS.getString(3);

            totalHits += Long.parseLong(originalData[rcnter][3]);
          }

          String website_name = sitesByUserOTRS.getString(1).trim();

          if (reportType == SITES_BY_USER)
          {
            // need to format how large the numbers are
            dbytes = sitesByUserOTRS.getLong(4)/precisionDivisor;
            String mbytes = nf.format(dbytes);
            if (!mbytes.equals("0"))
            {
              originalData[rcnter][4] = mbytes;
            }
            else
            {
              originalData[rcnter][4] = "<a title=\"" + nf_bytes.format(dbytes) + "\">" + mbytes + "</a>";
            }
            dbytesSent+= dbytes;

            // Sites with no loaded or blank category show "N/A". Blocked sites store whatever the
            // lookup returns, which may be null.
            String cat = (String) catsByUserForWebsiteAccessedOverTime.get(website_name);
            if ((cat == null) || (cat.trim().length() == 0))
           {
              cat = "N/A";
           }

           originalData[rcnter][5] = cat;
          }
          else if (reportType == BLOCKED_SITES_BY_USER)
          {
            // Get the category name
            originalData[rcnter][3]= (String) catsByUserOverTime.get(website_name);
          }

          rcnter++;
          rcntrsites++;
          // Stops at sitesPerUser even if the database returned more rows, keeping within the grid
          // rows reserved for each user.
          if (rcntrsites == sitesPerUser)
             break;
        }

        // Fills the two extra header-row columns with the number of sites shown and the
        // distinct-site count from the first row of query2. Both become "0" when the count query
        // returns nothing.
        if (getHasExtraInfoAndToggleDisplay())
        {
          if ((countNumSites != null) && countNumSites.next())
          {
            originalData[extraInfoRow][getNumOfTableHeadings()] = String.valueOf(rcntrsites);
            originalData[extraInfoRow][getNumOfTableHeadings()+1] = countNumSites.getString(1);
          }
          else
          {
            originalData[extraInfoRow][getNumOfTableHeadings()] = "0";
            originalData[extraInfoRow][getNumOfTableHeadings()+1] = "0";
          }
        }
        // Closes this user's result sets before the next iteration, so only one pair is open at a
        // time.
        sitesByUserOTRS = sitesByUserMaster.closeStatementAndRS(sitesByUserOTRS);
        countNumSites = sitesByUserMaster.closeStatementAndRS(countNumSites);
      }

      setTableData(originalData);
      super.drawTable(req, out);
      // If the table has > 20 rows, display the navigation on bottom again. Otherwise no
      if (rcnter > 20)
      {
        out.print("<br>");
        rowCount = displayNavigation(req, out, userRs);
      }
    }
    catch (Exception e)
    {
      System.err.println("Error getting Sites by User Over Time Table " + e);
      e.printStackTrace(System.err);
      logScheduledReportGenerationError(req);
    }
      finally
      {
        if (sitesByUserMaster != null)
        {
          sitesByUserMaster.closeStatementAndRS(userRs);
          sitesByUserMaster.closeStatementAndRS(sitesByUserOTRS);
          sitesByUserMaster.closeStatementAndRS(rsSite);
          sitesByUserMaster.closeStatementAndRS(countNumSites);
          sitesByUserMaster.close();
        }
        DataBaseConnectionPool.getReference().freeConnection(conn);
      }
  }


  /**
   * Resolves the submit type, date range and firewall. Each comes from the request when present,
   * and is then saved to the session, or else from the session. Submit type "1" derives the dates
   * from a count of previous days through ActionUtils; a missing or non-numeric count becomes 0
   * days.
   */
  private void getSettings(HttpServletRequest req)
  {
    HttpSession session = req.getSession();

    submitType = getReportParameter(req, "submitType");
    if (submitType == null)
    {
      submitType = (String) session.getAttribute("submitType");
    }
    else
    {
      session.setAttribute("submitType", submitType);
    }

    if (submitType != null && submitType.equals("1"))
    {
      prevReportDaysCount = getReportParameter(req, "prevreportdayscount");

      if (prevReportDaysCount == null)
      {
        prevReportDaysCount = (String) session.getAttribute("prevreportdayscount");
      }
      else
      {
        session.setAttribute("prevreportdayscount", prevReportDaysCount);
      }
      int days = 0;
      try
      {
        days = Integer.parseInt(prevReportDaysCount);
      }
      catch (NumberFormatException nfe) {}

      String[] datesArr = ActionUtils.getReportDateRange(days);
      if (datesArr != null)
      {
        startDate = datesArr[0];
        endDate = datesArr[1];
        ActionUtils.setDate(ActionUtils.START_DATE, req, startDate);
        ActionUtils.setDate(ActionUtils.END_DATE, req, endDate);
      }
    }

    // Explicit start and end dates are read only when the relative range left startDate unset. A
    // null endDate is then looked up in the same way.
    if (startDate == null)
    {
      startDate = getReportParameter(req, "startdate");
      if (startDate == null)
      {
        startDate = (String) session.getAttribute("startdate");
      }
      else
      {
        session.setAttribute("startdate", startDate);
      }

      endDate = getReportParameter(req, "enddate");
      if (endDate == null)
      {
        endDate = (String) session.getAttribute("enddate");
      }
      else
      {
        session.setAttribute("enddate", endDate);
      }
    }

    firewall_id = getReportParameter(req, "firewall_id");
    if (firewall_id == null)
    {
      firewall_id = (String) session.getAttribute("firewall_id");
    }
    else
    {
      session.setAttribute("firewall_id",firewall_id);
    }
  }

  // Returns the quoted column alias for a sort name that is one of the table headings
  private String quotedSortColumn(String sortBy, String defaultColumn)
  {
    // Only an exact, case-sensitive heading match is quoted, so "Browse Time (hh:mm:ss)" becomes
    // the quoted alias used in the user query.
    String[] headings = getTableHeadings();
    if ((sortBy != null) && (headings != null))
    {
      for (int i = 0; i < headings.length; i++)
      {
        if (sortBy.equals(headings[i]))
        {
          return "\"" + headings[i] + "\"";
        }
      }
    }
    return defaultColumn;
  }

  // Returns the SQL sort direction for the current sort order
  private String sortDirection()
  {
    // Any value other than DESC, including null, sorts ascending.
    return "DESC".equalsIgnoreCase(getSortOrder()) ? "DESC" : "ASC";
  }

  // Escapes a value for use inside a single-quoted SQL literal
  private static String escapeSqlLiteral(String value)
  {
    if (value == null)
    {
      return null;
    }
    // Single quotes are doubled for every database. On databases other than SQL Server and Oracle,
    // backslashes are doubled as well.
    String escaped = value.replace("'", "''");
    if (!DataBaseConnectionPool.isSQLServer() && !DataBaseConnectionPool.isOracle())
    {
      escaped = escaped.replace("\\", "\\\\");
    }
    return escaped;
  }

  /**
   * Finds the firewall report ids for this report type, firewall scope and inclusive date range.
   * It splits them by the database that holds their data and returns "local;archive", or "0" when
   * there are none or the lookup fails.
   */
  private String getFirewallReportIDs(HttpServletRequest req, int nReportType, queryDatabase qd) throws java.sql.SQLException
  {
    StringBuffer s = new StringBuffer();

    StringBuffer ret = new StringBuffer();
    String time_dimension = DataBaseConnectionPool.getTablePrefix() + "vp_firewall_reports fr, " + DataBaseConnectionPool.getTablePrefix() + "vp_report_dates rd ";

    boolean setNodeIds = false;
    String ids = null;
    if (level == null)
    {
        level = req.getParameter("schedulelevel");
    }
    // level may already be set by a caller; otherwise the scheduler's parameter decides whether
    // node scope applies.
    if ((level != null) && (!level.equals("3")))
    {
       setNodeIds = true;
       ids  = getFirewallIDs(req);
    }

    ResultSet rsFirewallReportId = null;
    String strStartDateFormat = null, strEndDateFormat=null;
    // Oracle needs explicit to_date conversion; other databases compare against the quoted string
    // directly.
    if (DataBaseConnectionPool.isOracle())
    {
        strStartDateFormat = "to_date('"+escapeSqlLiteral(startDate)+"','YYYY-MM-DD')";
        strEndDateFormat = "to_date('"+escapeSqlLiteral(endDate)+"','YYYY-MM-DD')";
    }
    else
    {
        strStartDateFormat = "'"+escapeSqlLiteral(startDate)+"'";
        strEndDateFormat = "'"+escapeSqlLiteral(endDate)+"'";
    }

    String repID=null;
    // Each report type is stored under its own report_id value.
    switch(nReportType)
    {
           case SITES_BY_USER: //Sites by user
           {
             repID="100";
           }
           break;
           case BLOCKED_SITES_BY_USER: //Blocked sites by user
           {
             repID="150";
           }
           break;
    }

    s.append("SELECT fr.id, rd.report_data_dbname FROM ");
    s.append(time_dimension);
    s.append(" WHERE fr.report_date_id = rd.id and fr.report_id = ").append(repID);
    if (setNodeIds)
    {
        s.append(" AND fr.firewall_id IN (").append(ids).append(")");
    }
    else
    {
        s.append(" AND fr.firewall_id = '");
        s.append( escapeSqlLiteral(firewall_id) +"'" );
    }
    s.append(" AND report_date >= ");
    s.append(strStartDateFormat);
    s.append(" AND report_date <= ");
    s.append(strEndDateFormat);
    
    rsFirewallReportId = qd.runQuery(s.toString());
    StringBuffer localDBReportIDs = new StringBuffer("");
    StringBuffer archivedDBReportIDs = new StringBuffer("");
    try
    {
      // Ids go to the archive list when report_data_dbname matches the archive name, and to the
      // local list otherwise. For example, rows (12, local), (7, archive) and (13, local) give
      // "12,13;7". The first row is handled separately so that no comma comes before it.
      if (null != rsFirewallReportId && rsFirewallReportId.next())
      {
        String dbName = rsFirewallReportId.getString(2);
        if (null != dbName && dbName.equalsIgnoreCase(ReportDataManagementUtil.getArchiveDBName()))
        {
          archivedDBReportIDs.append(rsFirewallReportId.getInt(1));
        }
        else
        {
          localDBReportIDs.append(rsFirewallReportId.getInt(1));
        }
        while (rsFirewallReportId.next())
        {
          dbName = rsFirewallReportId.getString(2);
          if (null != dbName && dbName.equalsIgnoreCase(ReportDataManagementUtil.getArchiveDBName()))
          {
            if (archivedDBReportIDs.length() > 0)
            {
              archivedDBReportIDs.append(",");
            }
            archivedDBReportIDs.append(rsFirewallReportId.getInt(1));
          }
          else
          {
            if (localDBReportIDs.length() > 0)
            {
              localDBReportIDs.append(",");
            }
            localDBReportIDs.append(rsFirewallReportId.getInt(1));
          }
        }
        if (localDBReportIDs.toString().length() == 0 && archivedDBReportIDs.toString().length() == 0)
        {
          ret.append("0");
        }
        else
        {
          ret.append(localDBReportIDs.toString()).append(";").append(archivedDBReportIDs.toString());
        }
      }
    }
    catch (Exception e)
    {
      SGMSUtil.debugOut("Error getting firewall report IDs: " + e + " Query\n" + s);
    }
    finally
    {
      if (qd != null)
      {
        qd.closeStatementAndRS(rsFirewallReportId);
      }
    }

    // Covers an empty result and a caught exception, so callers always receive "0" rather than an
    // empty string.
    if (ret.length() == 0)
    {
      ret.append("0");
    }
    return ret.toString();
  }

  /**
   * Maps the session's node scope to vp_firewalls ids. Permitted nodes come from
   * NodePermissionsManager and are matched to firewalls by serial number. The result is a
   * comma-separated id list.
   */
  public String getFirewallIDs(HttpServletRequest req)
  {
    HttpSession session = req.getSession(false);

    if (session_id == null)
    {
      session_id = session.getId();
    }

    if (user_id==null)
    {
      user_id = (String)session.getAttribute("sgmsuser");
    }

    if (view_id==null)
    {
      view_id = (String)session.getAttribute("viewID");
    }

    if (node_id == null)
    {
      node_id = req.getParameter("node_id");
    }

    if (level == null)
    {
        level = req.getParameter("level");
    }

    if (domain_id == null)
    {
      domain_id = (String)session.getAttribute("domainID");
    }

    String typeOfUnits = (String)session.getAttribute("typeOfUnits");
    ApplianceInfoData appInfo = ((ApplianceManager)ApplianceManager.getReference()).getAppliances().getAppliance(typeOfUnits);

    Vector sonicwalls = new Vector();

    try
    {
      sonicwalls = NodePermissionsManager.getReference(DataBaseConnectionPool.getReference()).getFirewallsInANode(session_id, user_id, view_id, node_id,  level, appInfo.getID(), domain_id);
    }
    catch (Exception e)
    {
      SGMSUtil.debugOut("getSonicwalls: Exception retrieving sonicwalls from NodePermissionsManager " + e);
    }

    StringBuffer s = new StringBuffer();
    try
    {
      Enumeration e = sonicwalls.elements();

      // An empty node list makes nextElement throw, and the method then returns '0' as the id
      // list.
      while (true)
      {
        s.append("'" + e.nextElement() + "'");
        if (!e.hasMoreElements())
          break;

        s.append(", ");
      }
    }
    catch (Exception e)
    {
     return "'0'";
    }

    SGMSUtil.debugOut("nodeIds = " + s);

    StringBuffer fws = new StringBuffer();
    queryDatabase qd = null;
    ResultSet rs = null;
    try
    {
      qd = new queryDatabase();
      // Returns the matched v.id values joined by ", ", or an empty string when none match or the
      // query fails.
      rs = qd.runQuery("SELECT v.id from "+DataBaseConnectionPool.getTablePrefix()+"vp_firewalls v, "+DataBaseConnectionPool.getTablePrefix()+"params p " + " WHERE serial_number = serial and p.id in (" + s + ")");
      if (rs.next())
      {
        fws.append(rs.getString(1));
        while (rs.next())
          fws.append(", " + rs.getString(1));
      }

      SGMSUtil.debugOut("firewallIDs = " + fws);

    }
    catch (Exception e)
    {
      SGMSUtil.debugOut("Exception retrieving firewall ID's -- " + e);
    }
    finally
    {
      if (qd != null)
      {
        rs = qd.closeStatementAndRS(rs);
        qd.close();
      }
    }
    return fws.toString();
  }

  /**
   * Loads the categories of each host into the given hash table.
   */
  private void loadCategoryHashtable(Hashtable hashtable, String fr_ids, String[] userIPs, int cntrUsers)
  {
    // Keys are vp_top_detail host_ip values from the given users' summaries, and several
    // categories under one key are joined with ", ". A failure is logged and leaves the table
    // partly filled.
    queryDatabase qd = null;
    ResultSet tempRS = null;
    Connection conn = null;

    final String NEW_VERSION_INDICATION = "&&&";

    StringBuffer queryStr1 = new StringBuffer();
    StringBuffer queryStr2 = new StringBuffer();

    // The REPLACE turns a stored backslash-ampersand into a plain ampersand before display.
    StringBuffer queryStr1Base = new StringBuffer("SELECT td.host_ip, REPLACE(td.category_name, '\\&', '&') FROM ");
    queryStr1Base.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_detail td ");
    queryStr2.append(" GROUP BY td.host_ip, td.category_name");

    StringBuffer query_string_created_ts_and_ip_address_of_users_all = new StringBuffer();
    query_string_created_ts_and_ip_address_of_users_all.append("(SELECT ts.id FROM ");
    query_string_created_ts_and_ip_address_of_users_all.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_summary ts, ");
    query_string_created_ts_and_ip_address_of_users_all.append(DataBaseConnectionPool.getTablePrefix()).append("vp_host_summary hs ");
    query_string_created_ts_and_ip_address_of_users_all.append("WHERE ts.firewall_report_id in ").append("(").append(fr_ids).append(") ");
    query_string_created_ts_and_ip_address_of_users_all.append("AND ts.host_id = hs.id ");
    query_string_created_ts_and_ip_address_of_users_all.append("AND ts.host_id > -1 ");
    query_string_created_ts_and_ip_address_of_users_all.append("AND hs.ip_address IN (");

    // One placeholder per user, so 3 users give "?, ?, ?". The same text is reused in every UNION
    // half.
    StringBuffer query_string_IP_address_of_users_all = new StringBuffer();
    for (int i = 0;i < cntrUsers;i++)
    {
      if (i > 0)
      {
        query_string_IP_address_of_users_all.append(", ");
      }

      query_string_IP_address_of_users_all.append("?");
    }

    query_string_created_ts_and_ip_address_of_users_all.append(query_string_IP_address_of_users_all.toString());
    query_string_created_ts_and_ip_address_of_users_all.append("))");

    StringBuffer query_string_id_of_users_all = new StringBuffer();
    query_string_id_of_users_all.append(" (SELECT id FROM ").append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_summary vpts ");
    query_string_id_of_users_all.append(" WHERE vpts.firewall_report_id in (").append(NEW_VERSION_INDICATION).append(") ");
    query_string_id_of_users_all.append("AND vpts.host_ip IN (");
    query_string_id_of_users_all.append(query_string_IP_address_of_users_all.toString()).append("))");

    // Selects detail rows whose summary belongs to the given users within the marked report ids,
    // grouped so that each host and category pair appears once per database.
    queryStr1.append(queryStr1Base.toString()).append(" WHERE top_summary_id IN ").append(query_string_id_of_users_all.toString()).append(queryStr2.toString());
    queryStr2.setLength(0);

    String queryStr1Temp = queryStr1.toString();
    queryStr1.setLength(0);

    String SQL_VERSION_TABLE_PREFIX = DataBaseConnectionPool.getTablePrefix();
    String ARCHIVE_VERSION_TABLE_PREFIX = ReportDataManagementUtil.getArchiveDBTablePrefix();
    String UNION_ALL = " UNION ALL ";

    // local and archive report ids
    String ldb_fr_ids = "", adb_fr_ids = "";

    boolean multipleDBs = false;

    // Uses the same "local;archive" split as drawTable, so the UNION halves line up with the bound
    // parameters below.
    if ((null != fr_ids) && (!fr_ids.equals("0")))
    {
      ldb_fr_ids = fr_ids.substring(0, fr_ids.indexOf(";"));
      adb_fr_ids = fr_ids.substring(fr_ids.indexOf(";")+1);
    }

    if ((ldb_fr_ids.length() > 0) && (adb_fr_ids.length() > 0))
    {
      multipleDBs = true;
    }

    if (ldb_fr_ids.length() > 0)
    {
      queryStr1.append(queryStr1Temp.replaceAll(NEW_VERSION_INDICATION, ldb_fr_ids));
    }

    if (multipleDBs)
    {
      queryStr1.append(UNION_ALL);
    }
    if (adb_fr_ids.length() > 0)
    {
      queryStr1.append(queryStr1Temp.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                      .replaceAll(NEW_VERSION_INDICATION, adb_fr_ids));
    }
    if (queryStr1.length() == 0)
    {
      queryStr1.append(queryStr1Temp);
    }
    try
    {
      conn = DataBaseConnectionPool.getReference().requestConnection();
      qd = new queryDatabase(conn);
      PreparedStatement ps = conn.prepareStatement(queryStr1.toString());
      // Parameters repeat the user list once per half. For example, 3 users over two databases
      // bind 6 values in the order ip0, ip1, ip2, ip0, ip1, ip2.
      for (int i = 0; i < (multipleDBs ? 2 : 1) * cntrUsers; i++)
      {
        ps.setString(i + 1, userIPs[i % cntrUsers]);
      }
      tempRS = ps.executeQuery();

      while ((null != tempRS) && (tempRS.next()))
      {
        String user_ip = tempRS.getString(1).trim();
        String category = tempRS.getString(2).trim();
        // Merges categories without duplicates, ignoring case. An existing "Games" plus "News"
        // becomes "Games, News"; a later "games" matches an element after the split on "," and
        // leaves the value unchanged.
        if (hashtable.containsKey(new String(user_ip)))
        {
          String existing_category = (String) hashtable.get(user_ip);
          String[] existing_categoryArray = existing_category.split(",");
          int existing = 0;
          if (existing_categoryArray.length > 1)
          {
            for (int II = 0; II < existing_categoryArray.length; II++)
            {
               if (category.trim().equalsIgnoreCase(existing_categoryArray[II].trim()))
               {
                  existing = 0;
                  break;
               }
               else
               {
                  existing = 1;
               }
            }
          }
          else
          {
            if (!category.trim().equalsIgnoreCase(existing_category.trim()))
            {
               existing = 1;
            }
          }

          if (existing == 1)
          {
            String updated_category = existing_category + ", " + category;
            hashtable.remove(user_ip);
            hashtable.put(user_ip, updated_category);
          }
        }
        else
        {
          hashtable.put(user_ip, category);
        }
      }

      tempRS = qd.closeStatementAndRS(tempRS);
    }
    catch (Exception e)
    {
        System.err.println("Error loading Category hash table for By User Over Time report " + e);
        e.printStackTrace(System.err);
    }
    finally
    {
      if (qd != null)
      {
        qd.closeStatementAndRS(tempRS);
        qd.close();
      }
      DataBaseConnectionPool.getReference().freeConnection(conn);
    }
  }

  /**
   * Loads the categories of each accessed website into the given hash table.
   */
  private void loadCategoryHashtableForWebsiteAccessed(Hashtable hashtable, String fr_ids, String[] userIPs, int cntrUsers)
  {
    // Loads a category per site for the given users across both databases. It joins vp_top_summary
    // to vp_top_detail directly rather than through a subquery, and treats "N/A" as a placeholder
    // to be replaced.
    queryDatabase qd = null;
    ResultSet tempRS = null;
    Connection conn = null;

    final String NEW_VERSION_INDICATION = "&&&";

    StringBuffer queryStr1 = new StringBuffer();
    StringBuffer queryStr2 = new StringBuffer();

    StringBuffer queryStr1Base = new StringBuffer("SELECT td.host_ip, REPLACE(td.category_name, '\\&', '&') FROM ");
    queryStr1Base.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_summary ts, ");
    queryStr1Base.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_detail td ");
    queryStr1Base.append(" WHERE ts.id = td.top_summary_id AND ");

    queryStr2.append(" GROUP BY td.host_ip, td.category_name ");

    StringBuffer query_string_created_ts_and_ip_address_of_users_all = new StringBuffer();
    query_string_created_ts_and_ip_address_of_users_all.append("(SELECT ts.id FROM ");
    query_string_created_ts_and_ip_address_of_users_all.append(DataBaseConnectionPool.getTablePrefix()).append("vp_top_summary ts, ");
    query_string_created_ts_and_ip_address_of_users_all.append(DataBaseConnectionPool.getTablePrefix()).append("vp_host_summary hs ");
    query_string_created_ts_and_ip_address_of_users_all.append("WHERE ts.firewall_report_id IN ").append("(").append(fr_ids).append(") ");
    query_string_created_ts_and_ip_address_of_users_all.append("AND ts.host_id = hs.id ");
    query_string_created_ts_and_ip_address_of_users_all.append("AND ts.host_id > -1 ");
    query_string_created_ts_and_ip_address_of_users_all.append("AND hs.ip_address IN (");

    StringBuffer query_string_IP_address_of_users_all = new StringBuffer();
    for (int i = 0; i < cntrUsers; i++)
    {
      if (i > 0)
      {
        query_string_IP_address_of_users_all.append(", ");
      }

      query_string_IP_address_of_users_all.append("?");
    }

    query_string_created_ts_and_ip_address_of_users_all.append(query_string_IP_address_of_users_all.toString());
    query_string_created_ts_and_ip_address_of_users_all.append("))");

    // Restricts the rows to the marked report ids and to the users bound as parameters, one
    // placeholder per user.
    StringBuffer query_string_created_ts_of_users_all = new StringBuffer(" ts.firewall_report_id in ").append("(")
	    .append(NEW_VERSION_INDICATION).append(") ").append("AND ts.host_ip IN (");
    query_string_created_ts_of_users_all.append(query_string_IP_address_of_users_all.toString()).append(")");

    queryStr1.append(queryStr1Base.toString()).append(query_string_created_ts_of_users_all.toString());
    queryStr1.append(queryStr2.toString());

    String queryStr1Temp = queryStr1.toString();
    queryStr1.setLength(0);

    String SQL_VERSION_TABLE_PREFIX = DataBaseConnectionPool.getTablePrefix();
    String ARCHIVE_VERSION_TABLE_PREFIX = ReportDataManagementUtil.getArchiveDBTablePrefix();
    String UNION_ALL = " UNION ALL ";

    // local and archive report ids
    String ldb_fr_ids = "", adb_fr_ids = "";

    boolean multipleDBs = false;

    if ((null != fr_ids) && (!fr_ids.equals("0")))
    {
      ldb_fr_ids = fr_ids.substring(0, fr_ids.indexOf(";"));
      adb_fr_ids = fr_ids.substring(fr_ids.indexOf(";")+1);
    }

    if ((ldb_fr_ids.length() > 0) && (adb_fr_ids.length() > 0))
    {
      multipleDBs = true;
    }

    if (ldb_fr_ids.length() > 0)
    {
      queryStr1.append(queryStr1Temp.replaceAll(NEW_VERSION_INDICATION, ldb_fr_ids));
    }

    if (multipleDBs)
    {
      queryStr1.append(UNION_ALL);
    }
    if (adb_fr_ids.length() > 0)
    {
      queryStr1.append(queryStr1Temp.replaceAll(SQL_VERSION_TABLE_PREFIX, ARCHIVE_VERSION_TABLE_PREFIX)
                      .replaceAll(NEW_VERSION_INDICATION, adb_fr_ids));
    }
    // Reached only when fr_ids is "0"; the marker is then left unreplaced in the query text.
    if (queryStr1.length() == 0)
    {
      queryStr1.append(queryStr1Temp);
    }
    try
    {
      conn = DataBaseConnectionPool.getReference().requestConnection();
      qd = new queryDatabase(conn);
      SGMSUtil.debugOut("Query in loadCategoryHashtableForWebsiteAccessed " + queryStr1.toString(), 3);
      PreparedStatement ps = conn.prepareStatement(queryStr1.toString());
      for (int i = 0; i < (multipleDBs ? 2 : 1) * cntrUsers; i++)
      {
        ps.setString(i + 1, userIPs[i % cntrUsers]);
      }
      tempRS = ps.executeQuery();

      while ((null != tempRS) && (tempRS.next()))
      {
        String website = tempRS.getString(1).trim();
        String category = tempRS.getString(2).trim();
        if (hashtable.containsKey(new String(website)))
        {
          String existing_category = (String) hashtable.get(website);
          String[] existing_categoryArray = existing_category.split(",");
          int existing = 0;
          // Only a new category other than "N/A" is checked against the current categories
          if (!category.equalsIgnoreCase("N/A"))
          {
            if (existing_categoryArray.length > 1)
            {
              for (int II = 0; II < existing_categoryArray.length; II++)
              {
                 if (category.trim().equalsIgnoreCase(existing_categoryArray[II].trim()))
                 {
                    existing = 0;
                    break;
                 }
                 else
                 {
                    existing = 1;
                 }
              }
            }
            else
            {
              if (!category.trim().equalsIgnoreCase(existing_category.trim()))
              {
                 existing = 1;
              }
            }
          }

          // An existing "N/A" is replaced outright, so "N/A" plus "Games" gives "Games". A new
          // "N/A" never changes an existing value, and "Games" with a later "N/A" stays "Games".
          if (existing == 1)
          {
            String updated_category;

            // If the old category is N/A, don't append the new category to N/A
            if (existing_category.equalsIgnoreCase("N/A"))
            {
              updated_category = category;
            }
            else
            {
              updated_category = existing_category + ", " + category;
            }

            hashtable.remove(website);
            hashtable.put(website, updated_category);
          }
        }
        else
        {
          hashtable.put(website, category);
        }
      }

      tempRS = qd.closeStatementAndRS(tempRS);
    }
    catch (Exception e)
    {
        System.err.println("Error loading Category hash table for By User Over Time report " + e);
        e.printStackTrace(System.err);
    }
    finally
    {
      if (qd != null)
      {
        qd.closeStatementAndRS(tempRS);
        qd.close();
      }
      DataBaseConnectionPool.getReference().freeConnection(conn);
    }
  }
}
