/*
 * Static helpers for the summarizer and report scheduler. Database lookups each borrow a pooled
 * connection and return it in finally. They turn failures into a fixed fallback value (-1, 0 or
 * "-1") after logging. Zip updates write a temporary "<zip>.tmp" and move it over the original, so
 * a failed write leaves the old archive as it was. Report-period helpers turn an optional schedule
 * date into start and end days, falling back to periods counted back from the current time.
 */
package com.dalvivik.viewpoint.util;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.SharedUtils;
import com.dalvivik.viewpoint.bean.ReportTimeZones;
import com.dalvivik.viewpoint.summarizedata.service.ThisSummarizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Helpers shared by the summarizer and the report scheduler.
 */
public class ViewpointUtil {

	/** The config file read when no "configfile=" argument is given. */
	public static String getDefaultConfigFile() {
		// A relative path, resolved against the working directory of the process.
		return "conf" + java.io.File.separator + "viewpoint.conf";
	}

	public static void logError(Throwable t, String msg, String method, String cls) {
		SGMSUtil.logError(t, msg, method, cls);
	}

	public static void logError(Throwable t, String msg, String method, String cls, boolean bPrintStack) {
		// When bPrintStack is false, null is passed in place of the throwable, so only the message
		// and location are logged.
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
		// Example: 3723456 ms gives 3723 s, so hours 1, minutes 62 % 60 = 2, seconds 3,
		// milliseconds 456, printed "1:02:03.456"; hours are not padded or wrapped.
		long seconds = millis / 1000;
		return String.format("%d:%02d:%02d.%03d", seconds / 3600, (seconds / 60) % 60, seconds % 60, millis % 1000);
	}

	/** The time of this summarizer's last summary run (SUMMARIZERS.lastSummaryUTC, UTC), or a day ago when it has none. */
	public static Date getReportLastRunDate(DataBaseConnectionPool pool) {
		String last = ThisSummarizer.getInstance().getColumnValue(ThisSummarizer.LASTSUMMARYUTC);
		try {
			// The stored value is read as UTC in "MM/dd/yyyy HH:mm:ss". A null, empty or
			// differently formatted value throws and lands in the fallback below.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf.parse(last);
		} catch (Exception e) {
			return new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		}
	}

	/** The time-zone ID of the unit with this serial (from its PARAMS row), or "-1" when it is not managed. */
	public static String getTimeZoneOffset(String serial, DataBaseConnectionPool pool) {
		// "-1" is returned in three cases: no connection, no PARAMS row for the serial, and a SQL
		// error.
		Connection conn = pool.requestConnection();
		if (conn == null) {
			return "-1";
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT timezone FROM " + DataBaseConnectionPool.getTablePrefix() + "PARAMS WHERE serial = ?")) {
			ps.setString(1, serial);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// getInt yields 0 for a NULL timezone column, so such a unit is still passed
					// on as zone 0.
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

	private static String m_strInstallDir = null;

	/**
	 * installDir (without a trailing separator): as the running program read it from its config
	 * (SharedUtils.INSTALL_PATH), else from the default config file; "." when it is not set.
	 */
	public static synchronized String getInstallDir() {
		// The program's own INSTALL_PATH wins on every call. Only the config-file value is cached,
		// and while that value is null it is read again on each call.
		String dir = SharedUtils.INSTALL_PATH;
		if (dir == null) {
			if (m_strInstallDir == null) {
				m_strInstallDir = (String) SGMSUtil.getGMSConfig().get("installDir");
			}
			dir = m_strInstallDir;
		}
		dir = (dir == null || dir.trim().length() == 0) ? "." : dir.trim();
		// Strips every trailing slash or backslash but keeps one character, so "C:\app\\" becomes
		// "C:\app" and "/" stays "/".
		while (dir.length() > 1 && (dir.endsWith("/") || dir.endsWith("\\"))) {
			dir = dir.substring(0, dir.length() - 1);
		}
		return dir;
	}

	/**
	 * Adds the files to the zip (created when missing; entries already in it are kept, an entry of
	 * the same name is replaced), each under its own name. With bDeleteFiles the files are deleted
	 * once the zip is written. Returns false when the zip could not be written.
	 */
	public static boolean zipFiles(String zipPath, Vector<String> files, boolean bDeleteFiles) {
		File zip = new File(zipPath);
		File tmp = new File(zipPath + ".tmp");
		// Base names of the new files. Existing entries with these names are skipped while
		// copying, which is how a new file replaces an old entry.
		HashSet<String> names = new HashSet<String>();
		for (String f : files) {
			names.add(new File(f).getName());
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
			// Old entries are copied first and the new files follow, in the order of the vector.
			if (zip.exists()) {
				copyZipEntries(zip, out, names);
			}
			for (String f : files) {
				// Entries use the base name only, so two files with the same name in different
				// folders make putNextEntry throw a ZipException, and the method returns false.
				out.putNextEntry(new ZipEntry(new File(f).getName()));
				Files.copy(new File(f).toPath(), out);
				out.closeEntry();
			}
		} catch (IOException e) {
			logError(e, "Could not write zip file " + zipPath, "zipFiles", "ViewpointUtil");
			tmp.delete();
			return false;
		}
		// Source files are deleted only after the new zip has replaced the old one, so a failed
		// write or move never loses them.
		if (!replaceFile(tmp, zip)) {
			return false;
		}
		if (bDeleteFiles) {
			for (String f : files) {
				new File(f).delete();
			}
		}
		return true;
	}

	/** Removes from the zip every entry whose name starts with one of the serials. */
	public static void deleteEntriesFromZip(Vector<String> serials, String zipPath) {
		File zip = new File(zipPath);
		File tmp = new File(zipPath + ".tmp");
		HashSet<String> removed = new HashSet<String>();
		// A missing or unreadable zip is logged and the method returns without change.
		try (ZipFile in = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				String name = e.nextElement().getName();
				for (String serial : serials) {
					// CDP names carry the serial after a 4-character prefix (CDP_<serial>_...), ECM names lead with it.
					if (name.startsWith(serial) || name.startsWith(serial, 4)) {
						removed.add(name);
					}
				}
			}
		} catch (IOException e) {
			logError(e, "Could not read zip file " + zipPath, "deleteEntriesFromZip", "ViewpointUtil");
			return;
		}
		// When nothing matches, the zip is not rewritten at all.
		if (removed.isEmpty()) {
			return;
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
			copyZipEntries(zip, out, removed);
		} catch (IOException e) {
			logError(e, "Could not write zip file " + zipPath, "deleteEntriesFromZip", "ViewpointUtil");
			tmp.delete();
			return;
		}
		replaceFile(tmp, zip);
	}

	/**
	 * Copies every entry of the zip whose name is not in skip. Each entry is rebuilt from its name
	 * alone, so its data is recompressed and the stored size and time stamp are not carried over.
	 */
	private static void copyZipEntries(File zip, ZipOutputStream out, Set<String> skip) throws IOException {
		try (ZipFile in = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (!skip.contains(entry.getName())) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					try (InputStream is = in.getInputStream(entry)) {
						is.transferTo(out);
					}
					out.closeEntry();
				}
			}
		}
	}

	/**
	 * Moves the temporary file over the target. On failure the temporary file is deleted and the
	 * target is left as it was.
	 */
	private static boolean replaceFile(File from, File to) {
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			logError(e, "Could not replace " + to, "replaceFile", "ViewpointUtil");
			from.delete();
			return false;
		}
	}

	/** Whole days from the first date to the second (negative when the second is earlier). */
	public static long daysBetween(java.util.Calendar from, java.util.Calendar to) {
		// Integer division truncates toward zero, e.g. 36 hours gives 1 and -36 hours gives -1.
		return (to.getTimeInMillis() - from.getTimeInMillis()) / (24L * 60 * 60 * 1000);
	}

	/** No unit holds a VPS licence in this build. */
	public static boolean isLicensedForVPS(String serial) {
		return false;
	}

	/** No setting of this program hides user names and addresses in reports. */
	public static boolean isUserInfoMasked() {
		return false;
	}

	/** A time in seconds as "hh:mm:ss" (fractions of a second dropped). */
	public static String getFormattedBrowseTime(double seconds) {
		// The cast drops the fraction: 3661.9 becomes 3661, printed "01:01:01"; hours above 99
		// just use more digits.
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

	/**
	 * Table prefix of the database that holds the report data of the report date. Archived data
	 * lives in the same database as the live data (ReportDataManagementUtil), so this is the main
	 * prefix for every date.
	 */
	public static String getDBNameForReportDate(long reportDateId, DataBaseConnectionPool pool) {
		return DataBaseConnectionPool.getTablePrefix();
	}

	/** True when the text holds a control character or a character that is not valid in a host name (quotes, angle brackets, backslash). */
	public static boolean containsInvalidValues(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Example: "a'b" or a value containing a tab returns true, while "host-1.example"
			// returns false.
			if (Character.isISOControl(c) || "'\"<>\\".indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One row of module metrics into VP_MODULE_METRICS: component, report, build, runs, events per
	 * minute, threads, elapsed ms, serial.
	 */
	public static void saveModulePerformanceMetrics(String[] values) throws SQLException {
		DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
		Connection conn = pool.requestConnection();
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + DataBaseConnectionPool.getTablePrefix()
				+ "VP_MODULE_METRICS (component, report, build, runs, events_per_minute, threads, elapsed_ms, serial, created) VALUES (?, ?, ?, ?, ?, ?, ?, ?, UTC_TIMESTAMP())")) {
			// values needs at least eight elements in the column order of the INSERT. Any extra
			// elements are ignored, and every value is bound as a string.
			for (int i = 0; i < 8; i++) {
				ps.setString(i + 1, values[i]);
			}
			ps.executeUpdate();
		} finally {
			pool.freeConnection(conn);
		}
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
			// A null or non-numeric screen id gives "0".
			return "0";
		}
		// Linear scan in which the first pair whose screen matches wins. An id not in the table
		// maps to itself, e.g. "350" gives "30" and "70" gives "70".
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
		// A null serial also returns -1; freeConnection is called first so a borrowed connection
		// is not kept.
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
		// Clearing the time fields gives local midnight of that day, which is the value the
		// VP_REPORT_DATES lookup compares against.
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
			// Converted to java.sql.Date so that only the day is compared with report_date.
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
		// reportDate must not be null here, since SimpleDateFormat.format rejects null.
		return new SimpleDateFormat("yyyy-MM-dd").format(reportDate);
	}

	/** First day of a weekly report, "MM/dd/yyyy": the report date, or seven days ago. */
	public static String getWeekStartDate(int type, Date reportDate, Date endDate) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		if (reportDate != null) {
			cal.setTime(reportDate);
		} else {
			// Without a report date, the start is exactly seven days before now, time of day kept
			// but not printed.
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
			// With only a report date the week is seven days long, e.g. a report date on the 3rd
			// gives an end on the 9th.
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
			// Moves back one month before pinning day 1, so a call in any month gives the first of
			// the month before.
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
			// getActualMaximum gives that month's own last day, 28 to 31, e.g. 29 for a February
			// in a leap year.
			cal.set(java.util.Calendar.DAY_OF_MONTH, cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
		}
		return new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime());
	}

	/** Zips the files into zipPath with AES encryption under the password. */
	public static void zipFilesPasswordProtected(String zipPath, java.util.Vector files, String password) {
		try {
			java.io.File zip = new java.io.File(zipPath);
			// Any existing zip is removed first, so the archive holds only the given files.
			if (zip.exists()) {
				zip.delete();
			}
			net.lingala.zip4j.model.ZipParameters zp = new net.lingala.zip4j.model.ZipParameters();
			zp.setEncryptFiles(true);
			zp.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.AES);
			// zip4j ZipFile; elements of files must be String paths. Any failure, including a null
			// password, is caught and logged, and the caller gets no sign of it.
			try (net.lingala.zip4j.ZipFile zf = new net.lingala.zip4j.ZipFile(zip, password.toCharArray())) {
				for (int i = 0; i < files.size(); i++) {
					zf.addFile(new java.io.File((String) files.elementAt(i)), zp);
				}
			}
		} catch (Exception e) {
			logError(e, "Could not zip files into " + zipPath, "zipFilesPasswordProtected", "ViewpointUtil");
		}
	}

	/** The summarizer of this build writes the second-generation report tables (VP_FIREWALL_REPORTS by VP_REPORT_DATES). */
	public static boolean isSummarizerGen2() {
		return true;
	}

	/** The name the unit with this serial is shown by (ParamsManager); the serial when it cannot be read. */
	public static String getUnitName(String serial) {
		try {
			// Only a SQLException falls back to the serial. Whatever ParamsManager returns
			// otherwise, including null, is passed on unchanged.
			return com.dalvivik.sgms.manager.ParamsManager.getReference(DataBaseConnectionPool.getReference()).getUnitDisplayNameFromSN(null, serial);
		} catch (SQLException e) {
			logError(e, e.getMessage(), "getUnitName", "ViewpointUtil");
			return serial;
		}
	}

	/** The text with each space as "%20", as in a URL path. */
	public static String encodeSpaces(String value) {
		// Only spaces are replaced, e.g. "my report.pdf" gives "my%20report.pdf"; other characters
		// stay as they are.
		return value.replace(" ", "%20");
	}
}
