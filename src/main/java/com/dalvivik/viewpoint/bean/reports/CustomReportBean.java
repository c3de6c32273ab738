/*
 * Holds one request's report state for a subclass page. cacheAllCurrentReportSettings should run
 * first, since it decides whether the page is scheduled, and that flag drives sorting, the
 * navigation line and the error log. The subclass sets the count SQL before parseHttpHeader reads
 * the paging offset and counts rows. It then calls displayNavigation to position its ResultSet,
 * and drawTable to write the rows it passed to setTableData. Settings, sort and paging state live
 * in instance fields, so one bean serves one request at a time.
 */
package com.dalvivik.viewpoint.bean.reports;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Base of the report beans that a report page uses: it keeps the request's report settings, the
 * paging and sort state and the table headings, and draws the table that the subclass fills with
 * setTableData. A page is a scheduled report when the scheduler's URL carries "schedulelevel".
 */
public abstract class CustomReportBean implements java.io.Serializable
{
  static final long serialVersionUID = 0;

  /**
   * Default for viewRows, and the only value getUserNumRowsPerScreenSetting returns.
   */
  private static final int DEFAULT_ROWS_PER_SCREEN = 25;
  /**
   * Characters per line before wrap inserts a break.
   */
  private static final int WRAP_LENGTH = 40;

  protected boolean dateRangeFlag = false;
  protected int viewRows = DEFAULT_ROWS_PER_SCREEN;
  protected int total_records = 0;
  protected int maxScale = -1;
  protected ReportFilterBean filterBean = null;
  protected int precisionDecimals = 0;
  protected double precisionDivisor = 1.0;
  // Browse times come from the SQL multiplied by 100
  protected double browseTimePrecisionDivisor = 100.0;

  /**
   * Used only in the scheduled-report error log line.
   */
  private int m_reportType = 0;
  private boolean m_scheduledReport = false;
  private Hashtable m_reportSettings = new Hashtable();
  private String m_countSQL = null;
  private int m_recordOffset = 0;
  private boolean m_sortEnabled = false;
  private String m_sortColumnName = null;
  private String m_sortOrder = "DESC";
  private String[] m_tableHeadings = new String[0];
  private String[] m_subTableHeadings = new String[0];
  /**
   * Null until setTableData is called; drawTable then writes the headings alone.
   */
  private String[][] m_tableData = null;

  public abstract void getData();

  public abstract void drawChart(HttpServletRequest req, JspWriter out);

  public void setReportType(int reportType)
  {
    m_reportType = reportType;
  }

  /**
   * Keeps the request's parameters as the report's settings; a scheduler URL makes it a scheduled
   * report. The scheduler gives weekly and monthly dates as "MM-dd-yyyy" or "MM/dd/yyyy"; they are
   * kept as "yyyy-MM-dd", the form the report queries compare with.
   */
  public void cacheAllCurrentReportSettings(HttpServletRequest req)
  {
    // Clearing first drops the previous request's settings, so values never carry over between
    // reports on one bean.
    m_reportSettings.clear();
    Enumeration names = req.getParameterNames();
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      String value = req.getParameter(name);
      // Only start and end dates in month-day-year form are rewritten, and the two separators need
      // not match; other values, including ones already in yyyy-MM-dd, pass unchanged.
      if ((name.equals("startdate") || name.equals("enddate")) && value.matches("\\d{1,2}[-/]\\d{1,2}[-/]\\d{4}"))
      {
        String[] mdy = value.split("[-/]");
        // A one-digit month or day gets a leading zero, so M/d/yyyy becomes yyyy-MM-dd.
        value = mdy[2] + "-" + (mdy[0].length() == 1 ? "0" : "") + mdy[0] + "-" + (mdy[1].length() == 1 ? "0" : "") + mdy[1];
      }
      m_reportSettings.put(name, value);
    }
    // Only the parameter's presence counts, whatever its value, even an empty one.
    m_scheduledReport = (req.getParameter("schedulelevel") != null);
    // Scheduled pages cannot be sorted, and sortEnabled reports this.
    m_sortEnabled = !m_scheduledReport;
  }

  /** The report's setting of name (see cacheAllCurrentReportSettings), else the request's value, else null. */
  public String getReportParameter(HttpServletRequest req, String name)
  {
    // Cached settings win over the live request, so a rewritten date comes back in its yyyy-MM-dd
    // form.
    String value = (String) m_reportSettings.get(name);
    if (value == null)
    {
      value = req.getParameter(name);
    }
    return value;
  }

  public void setColumnPrecision(int column, double divisor, int decimals)
  {
    // column is ignored: one divisor and one decimal count hold for the whole bean, and the last
    // call wins.
    precisionDivisor = divisor;
    precisionDecimals = decimals;
  }

  public boolean sortEnabled()
  {
    return m_sortEnabled;
  }

  /** Sort column and order from the request ("sortColumn", "sortOrder"), else the defaults (order 0 = descending). */
  public void setSortParameters(HttpServletRequest req, String defaultColumn, int defaultOrder)
  {
    m_sortColumnName = req.getParameter("sortColumn");
    if (m_sortColumnName == null || m_sortColumnName.length() == 0)
    {
      m_sortColumnName = defaultColumn;
    }
    String order = req.getParameter("sortOrder");
    if (order == null || order.length() == 0)
    {
      order = (defaultOrder == 0) ? "DESC" : "ASC";
    }
    // Any value other than ASC, in any letter case, becomes DESC, so getSortOrder only ever
    // returns ASC or DESC.
    m_sortOrder = order.equalsIgnoreCase("ASC") ? "ASC" : "DESC";
  }

  public String getSortColumnName()
  {
    return m_sortColumnName;
  }

  public String getSortOrder()
  {
    return m_sortOrder;
  }

  public void setCountSQL(String sql)
  {
    m_countSQL = sql;
  }

  /** Reads the paging offset ("record_offset") and counts the report's rows with the count SQL. */
  public void parseHttpHeader(HttpServletRequest req)
  {
    // The offset resets on every call, and a value that is not a number leaves it at 0.
    m_recordOffset = 0;
    try
    {
      String offset = req.getParameter("record_offset");
      if (offset != null && offset.length() > 0)
      {
        m_recordOffset = Integer.parseInt(offset);
      }
    }
    catch (NumberFormatException nfe) {}

    total_records = 0;
    // Without count SQL, total_records stays 0, and displayNavigation then shows the ResultSet's
    // own row count as the total.
    if (m_countSQL == null || m_countSQL.length() == 0)
    {
      return;
    }
    queryDatabase qd = null;
    ResultSet rs = null;
    try
    {
      qd = new queryDatabase();
      rs = qd.runQuery(m_countSQL);
      // A count over local and archived data has one row for each
      while (rs.next())
      {
        total_records += rs.getInt(1);
      }
    }
    catch (SQLException e)
    {
      // On an SQL error, the rows summed so far stay in total_records.
      ViewpointUtil.logError(e, "Error counting report rows: " + m_countSQL, "parseHttpHeader", "CustomReportBean");
    }
    finally
    {
      if (qd != null)
      {
        qd.closeStatementAndRS(rs);
        qd.close();
      }
    }
  }

  public boolean getScheduledReport()
  {
    return m_scheduledReport;
  }

  public int getUserNumRowsPerScreenSetting(HttpServletRequest req)
  {
    // The request is ignored; every user gets DEFAULT_ROWS_PER_SCREEN rows.
    return DEFAULT_ROWS_PER_SCREEN;
  }

  /** Scheduled and console pages alike draw every row of the table; no row is collapsed. */
  public boolean getHasExtraInfoAndToggleDisplay()
  {
    return false;
  }

  public void setTableHeadings(String[] headings)
  {
    m_tableHeadings = headings;
  }

  public void setSubTableHeadings(String[] headings)
  {
    m_subTableHeadings = headings;
  }

  public String[] getTableHeadings()
  {
    return m_tableHeadings;
  }

  public int getNumOfTableHeadings()
  {
    return m_tableHeadings.length;
  }

  public int getNumOfSubTableHeadings()
  {
    return m_subTableHeadings.length;
  }

  /** The filter bean holds no conditions in this repo, so the query stays as it is. */
  public void useFilters(StringBuffer sql, boolean hasWhereClause)
  {
  }

  /** Oracle has no row limit on the statement: the query is wrapped in a ROWNUM limit. */
  public String optimizeQueryForOracle(String sql, int rows)
  {
    // rows is written into the SQL text as a number; with a ROWNUM limit, a value below 1 returns
    // no rows.
    return "SELECT * FROM (" + sql + ") WHERE ROWNUM <= " + rows;
  }

  /**
   * Moves the result set to the current page (the paging offset) and, on console pages, writes the
   * line "Records a - b of n". Returns the number of rows from the page on.
   */
  public int displayNavigation(HttpServletRequest req, JspWriter out, ResultSet rs) throws Exception
  {
    if (rs == null)
    {
      return 0;
    }
    // Needs a scrollable ResultSet, because last, beforeFirst and absolute throw on a forward-only
    // one; an empty set gives 0 rows.
    rs.last();
    int rows = rs.getRow();
    rs.beforeFirst();
    // The offset is capped at the row count. For example, with 60 rows and offset 50 the cursor
    // rests on row 50, so the caller's next() reads row 51 and 10 rows remain.
    int offset = Math.min(m_recordOffset, rows);
    if (offset > 0)
    {
      rs.absolute(offset);
    }
    // Nothing is printed on scheduled pages, or when the offset has passed every row.
    if (!m_scheduledReport && rows > offset)
    {
      // The total is the larger of the counted total and the fetched rows; for example, offset 25,
      // 40 fetched rows and total_records 100 print "Records 26 - 40 of 100".
      int total = Math.max(total_records, rows);
      out.println("<div class=\"reportNavigation\">Records " + (offset + 1) + " - " + rows + " of " + total + "</div>");
    }
    return rows - offset;
  }

  public String getWrappedUsername(String name)
  {
    return wrap(name);
  }

  public String getWrappedHostname(String name)
  {
    return wrap(name);
  }

  // HTML text of value with a line break every WRAP_LENGTH characters
  private static String wrap(String value)
  {
    if (value == null)
    {
      return "";
    }
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < value.length(); i++)
    {
      // i > 0 keeps a break off the front. For example, 85 characters get breaks before characters
      // 41 and 81. Breaks count raw characters, so escaped characters do not shift them.
      if (i > 0 && i % WRAP_LENGTH == 0)
      {
        buf.append("<br>");
      }
      char c = value.charAt(i);
      switch (c)
      {
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '&': buf.append("&amp;"); break;
        case '"': buf.append("&quot;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  public void setTableData(String[][] data)
  {
    m_tableData = data;
  }

  /** Writes the headings and the filled rows of the table data (cells hold HTML). */
  public void drawTable(HttpServletRequest req, JspWriter out)
  {
    try
    {
      out.println("<table class=\"reportTable\" cellspacing=\"0\" cellpadding=\"3\">");
      out.print("<tr>");
      for (int i = 0; i < m_tableHeadings.length; i++)
      {
        // Headings are written as given, unescaped, so they may carry HTML.
        out.print("<th class=\"reportHeading\">" + m_tableHeadings[i] + "</th>");
      }
      out.println("</tr>");
      for (int r = 0; m_tableData != null && r < m_tableData.length; r++)
      {
        String[] row = m_tableData[r];
        boolean filled = false;
        // A row counts as filled when any one of its cells is non-null.
        for (int c = 0; c < row.length && !filled; c++)
        {
          filled = (row[c] != null);
        }
        // Rows are filled from the top; the first empty one ends the table
        if (!filled)
        {
          break;
        }
        // Row classes alternate, starting with reportRowEven on the first row.
        out.print("<tr class=\"" + ((r % 2 == 0) ? "reportRowEven" : "reportRowOdd") + "\">");
        // Columns follow the headings: cells beyond the headings are dropped, and missing or null
        // cells print a non-breaking space.
        for (int c = 0; c < m_tableHeadings.length; c++)
        {
          String cell = (c < row.length) ? row[c] : null;
          out.print("<td class=\"reportCell\">" + ((cell == null) ? "&nbsp;" : cell) + "</td>");
        }
        out.println("</tr>");
      }
      out.println("</table>");
    }
    catch (java.io.IOException e)
    {
      ViewpointUtil.logError(e, "Error writing the report table", "drawTable", "CustomReportBean");
    }
  }

  /** Logs that the page of a scheduled report could not be made. */
  public void logScheduledReportGenerationError(HttpServletRequest req)
  {
    // Console pages log nothing here.
    if (m_scheduledReport)
    {
      SGMSUtil.debugOut("CustomReportBean: scheduled report " + m_reportType + " of schedule " + req.getParameter("scheduleid") + " could not be generated");
    }
  }
}
