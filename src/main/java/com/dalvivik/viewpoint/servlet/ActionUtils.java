/*
 * Computes default report date ranges and stores the chosen report dates in the HTTP session.
 */
package com.dalvivik.viewpoint.servlet;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Date helpers of the report pages.
 */
public class ActionUtils
{
  public static final int START_DATE = 1;
  public static final int END_DATE = 2;

  /** {start, end} as "yyyy-MM-dd" for the given number of days before today (end = yesterday); null for days < 1. */
  public static String[] getReportDateRange(int days)
  {
    if (days < 1)
    {
      return null;
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    Calendar cal = Calendar.getInstance();
    // The range ends yesterday, so today is never included.
    cal.add(Calendar.DATE, -1);
    String end = sdf.format(cal.getTime());
    // The start moves back days-1 more days, so the range is inclusive. For days=7 it runs from
    // seven days ago to yesterday, and for days=1 start equals end.
    cal.add(Calendar.DATE, -(days - 1));
    return new String[] {sdf.format(cal.getTime()), end};
  }

  /** Keeps the start (1) or end (2) date of the report in the session, where the pages read it back. */
  public static void setDate(int which, HttpServletRequest req, String date)
  {
    HttpSession session = req.getSession();
    // Any value other than START_DATE is stored as the end date.
    session.setAttribute((which == START_DATE) ? "startdate" : "enddate", date);
  }
}
