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

	/** The app-firewall reports: 1085, 1086 and 1088 (SummarizeAppFirewall) and 1089 (connection events). */
	public static boolean isAppFwReport(int reportId) {
		return reportId >= 1085 && reportId <= 1089;
	}

	/** The endpoint-security reports, 1101-1106 (the codes the ECM DAOs check with ECMRequest.isComplete). */
	public static boolean isECMReport(int reportId) {
		return reportId >= 1101 && reportId <= 1106;
	}

	/** Screens whose data is that of another report: the over-time screens read their summary report's rows. */
	private static final int[][] ASSOCIATED_REPORTS = { {40, 10}, {110, 70}, {160, 120}, {190, 170}, {220, 200}, {270, 230},
			{280, 260}, {340, 320}, {350, 30}, {360, 80}, {370, 90}, {380, 100}, {385, 105}, {390, 130}, {400, 140},
			{410, 150}, {415, 155}, {420, 180}, {430, 210}, {440, 330}, {450, 240}, {505, 500}, {630, 620}, {635, 610},
			{657, 655}, {661, 659}, {965, 950}, {970, 955}, {995, 980}, {1000, 985} };

	/** The report ids (comma list) whose VP_FIREWALL_REPORTS rows hold the data of a screen, e.g. "40" gives "10". */
	public static String fetchAssociatedRepIDs(String screenId) {
		int id;
		try {
			id = Integer.parseInt(screenId.trim());
		} catch (Exception e) {
			return "0";
		}
		for (int i = 0; i < ASSOCIATED_REPORTS.length; i++) {
			if (ASSOCIATED_REPORTS[i][0] == id) {
				return String.valueOf(ASSOCIATED_REPORTS[i][1]);
			}
		}
		return String.valueOf(id);
	}

	/** The report id of the users-by-site screen (103) for a report date: its own summary rows. */
	public static String fetchAssociatedRepIDForWUBySite(String screenId, String reportDate) {
		return fetchAssociatedRepIDs(screenId);
	}

	/** VP_FIREWALLS.id of the unit with this serial, or -1 when it has none (a group or view). */
	public static int getFirewallIDFromSerialNumber(String serial) {
		DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
		Connection conn = pool.requestConnection();
		if (conn == null || serial == null) {
			pool.freeConnection(conn);
			return -1;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_FIREWALLS WHERE serial_number = ?")) {
			ps.setString(1, serial.trim());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		} catch (SQLException e) {
			logError(e, e.getMessage(), "getFirewallIDFromSerialNumber", "ViewpointUtil");
		} finally {
			pool.freeConnection(conn);
		}
		return -1;
	}

	/** The day a daily report covers: the schedule's report date, or yesterday (local midnight) when it has none. */
	public static Date getDailyReportDateInDateFormat(int type, Date reportDate) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		if (reportDate != null) {
			cal.setTime(reportDate);
		} else {
			cal.add(java.util.Calendar.DAY_OF_MONTH, -1);
		}
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** VP_REPORT_DATES.id of that day, or 0 when the summarizer wrote nothing for it. */
	public static int getReportDateIDForDailyReports(int type, Date reportDate) {
		DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
		Connection conn = pool.requestConnection();
		if (conn == null) {
			return 0;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_REPORT_DATES WHERE report_date = ?")) {
			ps.setDate(1, new java.sql.Date(getDailyReportDateInDateFormat(type, reportDate).getTime()));
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		} catch (SQLException e) {
			logError(e, e.getMessage(), "getReportDateIDForDailyReports", "ViewpointUtil");
		} finally {
			pool.freeConnection(conn);
		}
		return 0;
	}

	/** The day as "yyyy-MM-dd". */
	public static String getDailyReportDate(int type, Date reportDate) {
		return new SimpleDateFormat("yyyy-MM-dd").format(reportDate);
	}

	/** First day of a weekly report, "MM/dd/yyyy": the report date, or seven days ago. */
	public static String getWeekStartDate(int type, Date reportDate, Date endDate) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		if (reportDate != null) {
			cal.setTime(reportDate);
		} else {
			cal.add(java.util.Calendar.DAY_OF_MONTH, -7);
		}
		return new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime());
	}

	/** Last day of a weekly report, "MM/dd/yyyy": the end date, six days after the report date, or yesterday. */
	public static String getWeekEndDate(int type, Date reportDate, Date endDate) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		if (endDate != null) {
			cal.setTime(endDate);
		} else if (reportDate != null) {
			cal.setTime(reportDate);
			cal.add(java.util.Calendar.DAY_OF_MONTH, 6);
		} else {
			cal.add(java.util.Calendar.DAY_OF_MONTH, -1);
		}
		return new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime());
	}

	/** First day of a monthly report, "MM/dd/yyyy": the report date, or the first of last month. */
	public static String getMonthStartDate(int type, Date reportDate, Date endDate) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		if (reportDate != null) {
			cal.setTime(reportDate);
		} else {
			cal.add(java.util.Calendar.MONTH, -1);
			cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
		}
		return new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime());
	}

	/** Last day of a monthly report, "MM/dd/yyyy": the end date, the end of the report date's month, or the end of last month. */
	public static String getMonthEndDate(int type, Date reportDate, Date endDate) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		if (endDate != null) {
			cal.setTime(endDate);
		} else {
			if (reportDate != null) {
				cal.setTime(reportDate);
			} else {
				cal.add(java.util.Calendar.MONTH, -1);
			}
			cal.set(java.util.Calendar.DAY_OF_MONTH, cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
		}
		return new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime());
	}

	/** Zips the files (flat, by file name) into zipPath; the originals are kept. False when the zip could not be written. */
	public static boolean zipFiles(String zipPath, java.util.Vector files, boolean overwrite) {
		try {
			java.io.File zip = new java.io.File(zipPath);
			if (overwrite && zip.exists()) {
				zip.delete();
			}
			try (net.lingala.zip4j.ZipFile zf = new net.lingala.zip4j.ZipFile(zip)) {
				for (int i = 0; i < files.size(); i++) {
					zf.addFile(new java.io.File((String) files.elementAt(i)));
				}
			}
			return true;
		} catch (Exception e) {
			logError(e, "Could not zip files into " + zipPath, "zipFiles", "ViewpointUtil");
			return false;
		}
	}

	/** Zips the files into zipPath with AES encryption under the password. */
	public static void zipFilesPasswordProtected(String zipPath, java.util.Vector files, String password) {
		try {
			java.io.File zip = new java.io.File(zipPath);
			if (zip.exists()) {
				zip.delete();
			}
			net.lingala.zip4j.model.ZipParameters zp = new net.lingala.zip4j.model.ZipParameters();
			zp.setEncryptFiles(true);
			zp.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.AES);
			try (net.lingala.zip4j.ZipFile zf = new net.lingala.zip4j.ZipFile(zip, password.toCharArray())) {
				for (int i = 0; i < files.size(); i++) {
					zf.addFile(new java.io.File((String) files.elementAt(i)), zp);
				}
			}
		} catch (Exception e) {
			logError(e, "Could not zip files into " + zipPath, "zipFilesPasswordProtected", "ViewpointUtil");
		}
	}
}
