package com.dalvivik.viewpoint.util;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.ReportTimeZones;
import com.dalvivik.viewpoint.summarizedata.service.ThisSummarizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers shared by the summarizer and the report scheduler.
 */
public class ViewpointUtil {

	/** The config file read when no "configfile=" argument is given. */
	public static String getDefaultConfigFile() {
		return "conf" + java.io.File.separator + "viewpoint.conf";
	}

	public static void logError(Throwable t, String msg, String method, String cls) {
		SGMSUtil.logError(t, msg, method, cls);
	}

	public static void logError(Throwable t, String msg, String method, String cls, boolean bPrintStack) {
		SGMSUtil.logError(bPrintStack ? t : null, msg, method, cls);
	}

	/** SQL expression for the current UTC time. */
	public static String getSQLCurrentUTCTimeStampStr() {
		return "UTC_TIMESTAMP()";
	}

	/** Today's report date, "yyyy-MM-dd". */
	public static String getReportDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** A duration as "h:mm:ss.SSS". */
	public static String getTime(long millis) {
		long seconds = millis / 1000;
		return String.format("%d:%02d:%02d.%03d", seconds / 3600, (seconds / 60) % 60, seconds % 60, millis % 1000);
	}

	/** The time of this summarizer's last summary run (SUMMARIZERS.lastSummaryUTC, UTC), or a day ago when it has none. */
	public static Date getReportLastRunDate(DataBaseConnectionPool pool) {
		String last = ThisSummarizer.getInstance().getColumnValue(ThisSummarizer.LASTSUMMARYUTC);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf.parse(last);
		} catch (Exception e) {
			return new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		}
	}

	/** The time-zone ID of the unit with this serial (from its PARAMS row), or "-1" when it is not managed. */
	public static String getTimeZoneOffset(String serial, DataBaseConnectionPool pool) {
		Connection conn = pool.requestConnection();
		if (conn == null) {
			return "-1";
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT timezone FROM " + DataBaseConnectionPool.getTablePrefix() + "PARAMS WHERE serial = ?")) {
			ps.setString(1, serial);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return ReportTimeZones.getFirewallTimeZoneOffset(0, Integer.valueOf(rs.getInt(1)));
				}
			}
		} catch (SQLException e) {
			logError(e, e.getMessage(), "getTimeZoneOffset", "ViewpointUtil");
		} finally {
			pool.freeConnection(conn);
		}
		return "-1";
	}

	/** No setting of this program hides user names and addresses in reports. */
	public static boolean isUserInfoMasked() {
		return false;
	}

	/** A time in seconds as "hh:mm:ss" (fractions of a second dropped). */
	public static String getFormattedBrowseTime(double seconds) {
		long s = (long) seconds;
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/** No app-firewall report id is among the scheduler's report ids (VPScheduleProcess.getScreenName). */
	public static boolean isAppFwReport(int reportId) {
		return false;
	}

	/** The endpoint-security reports, 1101-1106 (the codes the ECM DAOs check with ECMRequest.isComplete). */
	public static boolean isECMReport(int reportId) {
		return reportId >= 1101 && reportId <= 1106;
	}

	/**
	 * Table prefix of the database that holds the report data of the report date. Archived data
	 * lives in the same database as the live data (ReportDataManagementUtil), so this is the main
	 * prefix for every date.
	 */
	public static String getDBNameForReportDate(long reportDateId, DataBaseConnectionPool pool) {
		return DataBaseConnectionPool.getTablePrefix();
	}
}
