/*
 * STAND-IN for Net Monitor's report data access (com.dalvivik.monitor.servlet.MonSNMPDataAccess), part of
 * the separate Net Monitor program that polls devices over SNMP. This stand-in polls nothing: for each
 * monitor id asked for it computes the samples of the asked period from the id and the sample times,
 * draws them as a chart and lists them as tables (see README, "Stand-ins (stubs/)").
 */
package com.dalvivik.monitor.servlet;

import com.dalvivik.monitor.snmp.MonitorConfigProvider;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.ReportDataInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class MonSNMPDataAccess
{
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** The one report type of the stand-in; "all" asks for it too. */
	private static final String REPORT_TYPE = "Response Time";

	private static MonSNMPDataAccess m_objReference = null;

	private MonSNMPDataAccess()
	{
	}

	public static synchronized MonSNMPDataAccess getReference()
	{
		if (m_objReference == null)
		{
			m_objReference = new MonSNMPDataAccess();
		}
		return m_objReference;
	}

	/**
	 * One ReportDataInfo per monitor id (the keys of htMonitorIDs) and asked report type. Realtime
	 * reports cover the last hour in 5-minute samples; others cover strStartDate to strEndDate
	 * (yyyy-MM-dd, M/d/yyyy or MM/dd/yyyy HH:mm:ss; unreadable dates give the last 24 hours) in hourly
	 * samples, or daily ones beyond two days. Times show in strTimeZone (a zone id; else the local
	 * zone). bDetail adds the table of samples, bSummary the table of minimum, average and maximum.
	 * bOption, strOption1 and strOption2 are not used by the stand-in.
	 */
	public Vector<ReportDataInfo> generateRTMReports(Object[] reportTypes, Hashtable htMonitorIDs, boolean bOption, String strOption1,
	                                                 String strStartDate, String strEndDate, String strOption2, boolean bDetail,
	                                                 boolean bSummary, boolean bRealtime, String strTimeZone)
	{
		Vector<ReportDataInfo> vecReports = new Vector<ReportDataInfo>();
		SimpleDateFormat sdfShow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (strTimeZone != null && TimeZone.getTimeZone(strTimeZone).getID().equals(strTimeZone))
		{
			sdfShow.setTimeZone(TimeZone.getTimeZone(strTimeZone));
		}

		long lEnd, lStart, lStep;
		Date dtStart = parseDate(strStartDate);
		if (bRealtime)
		{
			lEnd = System.currentTimeMillis() / (5 * MINUTE) * (5 * MINUTE);
			lStart = lEnd - HOUR;
			lStep = 5 * MINUTE;
		}
		else if (dtStart == null)
		{
			lEnd = System.currentTimeMillis() / HOUR * HOUR;
			lStart = lEnd - DAY;
			lStep = HOUR;
		}
		else
		{
			Date dtEnd = parseDate(strEndDate);
			lStart = dtStart.getTime();
			lEnd = (dtEnd == null || dtEnd.getTime() <= lStart) ? lStart + DAY : dtEnd.getTime();
			lStep = (lEnd - lStart > 2 * DAY) ? DAY : HOUR;
		}

		for (Enumeration e = htMonitorIDs.keys(); e.hasMoreElements();)
		{
			String strMonitorID = String.valueOf(e.nextElement());
			for (int iType = 0; reportTypes != null && iType < reportTypes.length; iType++)
			{
				String strType = String.valueOf(reportTypes[iType]);
				if (!strType.equals("all") && !strType.equals(REPORT_TYPE))
				{
					continue;
				}
				String strTitle = "Monitor " + strMonitorID + " - " + REPORT_TYPE;
				TimeSeries series = new TimeSeries(REPORT_TYPE + " (ms)");
				StringBuilder sbRows = new StringBuilder();
				long lMin = Long.MAX_VALUE, lMax = Long.MIN_VALUE, lSum = 0, lCount = 0;
				for (long lTime = lStart; lTime <= lEnd; lTime += lStep)
				{
					long lValue = getSample(strMonitorID, lTime);
					series.add(new Millisecond(new Date(lTime)), lValue);
					sbRows.append("<row><cell>").append(sdfShow.format(new Date(lTime))).append("</cell><cell>").append(lValue).append("</cell></row>");
					lMin = Math.min(lMin, lValue);
					lMax = Math.max(lMax, lValue);
					lSum += lValue;
					lCount++;
				}

				ReportDataInfo info = new ReportDataInfo();
				info.setValue("main_title", strTitle);
				info.setValue("ReportType", REPORT_TYPE);
				info.setValue("LFT", sdfShow.format(new Date(lStart + (lCount - 1) * lStep)));

				Vector<String> vecCharts = new Vector<String>();
				try
				{
					JFreeChart chart = ChartFactory.createTimeSeriesChart(strTitle, "Time", REPORT_TYPE + " (ms)",
					                                                      new TimeSeriesCollection(series), false, false, false);
					File fileChart = File.createTempFile("rtm_" + strMonitorID.replaceAll("\\W", "_") + "_", ".png",
					                                     new File(new MonitorConfigProvider(2, null, null).getChartLocation()));
					ChartUtilities.saveChartAsPNG(fileChart, chart, 560, 300);
					vecCharts.add(fileChart.getPath());
				}
				catch (Exception ex)
				{
					SGMSUtil.debugOut("MonSNMPDataAccess:generateRTMReports() - Chart of monitor " + strMonitorID + " not drawn: " + ex);
				}
				info.setValue("chart", vecCharts);
				info.setValue("display_type", vecCharts.isEmpty() ? "0" : "1");

				Vector<String> vecTables = new Vector<String>();
				if (bDetail)
				{
					vecTables.add("<table><columnGroup><column name=\"Time\"/><column name=\"" + REPORT_TYPE + " (ms)\"/></columnGroup><rowGroup>" +
					              sbRows + "</rowGroup></table>");
				}
				if (bSummary)
				{
					vecTables.add("<table><columnGroup><column name=\"Minimum\"/><column name=\"Average\"/><column name=\"Maximum\"/>" +
					              "</columnGroup><rowGroup><row><cell>" + lMin + "</cell><cell>" +
					              (lSum / lCount) + "</cell><cell>" + lMax + "</cell></row></rowGroup></table>");
				}
				info.setValue("table", vecTables);
				vecReports.add(info);
			}
		}
		return vecReports;
	}

	/** The response time in ms that the monitor reports for the given time: 5 to 99, fixed by id and time. */
	private static long getSample(String strMonitorID, long lTime)
	{
		long lSeed = strMonitorID.hashCode() * 1000003L + lTime / MINUTE;
		lSeed = (lSeed ^ (lSeed >>> 17)) * 0x9E3779B97F4A7C15L;
		return 5 + Math.floorMod(lSeed ^ (lSeed >>> 29), 95L);
	}

	private static Date parseDate(String strDate)
	{
		String[] formats = {"MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd", "M/d/yyyy"};
		for (int i = 0; strDate != null && i < formats.length; i++)
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(formats[i]);
				sdf.setLenient(false);
				return sdf.parse(strDate.trim());
			}
			catch (ParseException e)
			{
				// try the next format
			}
		}
		return null;
	}
}
