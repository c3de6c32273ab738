/*
 * Picks the reason a report page is empty and the message for it: either no date was chosen, or
 * there is no data for the chosen date or range.
 */
package com.dalvivik.viewpoint.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells a report page why it has no rows to show.
 */
public class VpSummarizerStatus
{
  public static final int NO_DATA = 1;
  public static final int NO_DATES = 2;

  /**
   * Chooses the date-range wording of the no-data message; set it before calling
   * getStatusDescription.
   */
  private boolean m_dateRangeFlag = false;

  public void setDateRangeFlag(boolean dateRangeFlag)
  {
    m_dateRangeFlag = dateRangeFlag;
  }

  /** NO_DATES when the request names no report date, else NO_DATA. */
  public int getReportStatus(HttpServletRequest req)
  {
    String start = req.getParameter("startdate");
    // getSession(false) reads the session without creating one, and a request parameter wins over
    // the session's value.
    if (start == null && req.getSession(false) != null)
    {
      start = (String) req.getSession(false).getAttribute("startdate");
    }
    return (start == null || start.length() == 0) ? NO_DATES : NO_DATA;
  }

  public String getStatusDescription(int code)
  {
    if (code == NO_DATES)
    {
      return "No report date was selected.";
    }
    // Any code other than NO_DATES, unknown codes included, gets a no-data message.
    return m_dateRangeFlag ? "No data is available for the selected date range." : "No data is available for the selected date.";
  }
}
