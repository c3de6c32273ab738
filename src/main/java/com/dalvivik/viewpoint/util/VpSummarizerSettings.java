/*
 * Reads the per-serial summarizer settings from the prefixed VP_SUMMARIZER_SETTINGS table, and the
 * per-domain report schedule kept as SGMS_CONFIG parameters. Each per-serial getter names one
 * column and passes it to loadBySerial. loadBySerial queries through a pooled connection on every
 * call, so nothing is cached and a changed row shows up on the next call. The schedule methods
 * build the parameter name with domainParam and read or write it through a new SGMSUtil on the
 * same pool. Only one instance exists, made by the first getReference call.
 */
package com.dalvivik.viewpoint.util;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * The per-unit summarizer settings (VP_SUMMARIZER_SETTINGS, one row a serial): which reports are
 * summarized and how many days of summary and raw data are kept (-1 keeps everything).
 */
public class VpSummarizerSettings {
	/**
	 * Created once; the pool given to the first getReference call is the one kept, and pools
	 * passed in later calls are ignored.
	 */
	private static VpSummarizerSettings m_objReference = null;

	private DataBaseConnectionPool m_objDBPool = null;

	private VpSummarizerSettings(DataBaseConnectionPool pool) {
		m_objDBPool = pool;
	}

	public static synchronized VpSummarizerSettings getReference(DataBaseConnectionPool pool) {
		if (m_objReference == null) {
			m_objReference = new VpSummarizerSettings(pool);
		}
		return m_objReference;
	}

	/** serial → report types summarized for it. */
	public HashMap getAllSummarizerReportForBySerial() {
		return loadBySerial("reports", false);
	}

	/** serial → days of summary data kept. */
	public HashMap getAllSummaryDaysToKeepBySerial() {
		return loadBySerial("summary_days_to_keep", true);
	}

	/** serial → days of raw data kept. */
	public HashMap getAllRawDaysToKeepBySerial() {
		return loadBySerial("raw_days_to_keep", true);
	}

	/**
	 * Maps each serial to the column's value, as an Integer when bInteger is set and as a String
	 * otherwise. With no connection the map comes back empty. A SQLException is logged, and the
	 * rows read before it are still returned. A serial on two rows keeps the later row's value. A
	 * NULL in an integer column comes back as 0, since getInt returns 0 for SQL NULL.
	 */
	private HashMap loadBySerial(String column, boolean bInteger) {
		HashMap result = new HashMap();
		Connection conn = m_objDBPool.requestConnection();
		if (conn == null) {
			return result;
		}
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT serial, " + column + " FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_SUMMARIZER_SETTINGS")) {
			while (rs.next()) {
				result.put(rs.getString(1), bInteger ? Integer.valueOf(rs.getInt(2)) : rs.getString(2));
			}
		} catch (SQLException e) {
			ViewpointUtil.logError(e, e.getMessage(), "loadBySerial", "VpSummarizerSettings");
		} finally {
			// Freed in finally, so the connection goes back to the pool on success and on error
			// alike.
			m_objDBPool.freeConnection(conn);
		}
		return result;
	}

	/** serial → days the raw CDP/ECM files are kept in the archive folder. */
	public HashMap<String, Integer> getAllRawFilesToKeepBySerial() {
		return loadBySerial("raw_files_to_keep", true);
	}

	/** serial → days an XML report file is kept (-1 keeps it). */
	public HashMap getAllXmlDaysToKeepBySerial() {
		return loadBySerial("xml_days_to_keep", true);
	}

	/** Settings are read from the database on every call, so there is nothing to reload. */
	public void reloadAllSettings() {
	}

	/** The day weekly reports go out ("Sunday".."Saturday"), SGMS_CONFIG vpWeeklyReportDay; Monday when unset. */
	public String getWeeklyReportDayForDomain(String domainID) {
		return new com.dalvivik.sgms.util.SGMSUtil(m_objDBPool).getCosmoParam(domainParam("vpWeeklyReportDay", domainID), "Monday");
	}

	/** The day of the month monthly reports go out, SGMS_CONFIG vpMonthlyReportDay; 1 when unset or not a number. */
	public int getMonthlyReportDayForDomain(String domainID) {
		try {
			// Trimmed before parsing, so a stored " 15" gives 15; "abc" ends in the catch and
			// gives 1.
			return Integer.parseInt(new com.dalvivik.sgms.util.SGMSUtil(m_objDBPool).getCosmoParam(domainParam("vpMonthlyReportDay", domainID), "1").trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** The next daily report pass, "MM/dd/yyyy HH:mm:ss" UTC (SGMS_CONFIG vpNextEmailArchiveUTC); null when unset. */
	public String getNextEmailArchiveScheduleForDomain(String domainID) {
		return new com.dalvivik.sgms.util.SGMSUtil(m_objDBPool).getCosmoParam(domainParam("vpNextEmailArchiveUTC", domainID));
	}

	public void setNextEmailArchiveTimeForDomain(String domainID, String utcTime) {
		new com.dalvivik.sgms.util.SGMSUtil(m_objDBPool).setCosmoParam(domainParam("vpNextEmailArchiveUTC", domainID), utcTime);
	}

	/** The parameter name of a setting: the global one, or the domain's own. */
	private static String domainParam(String name, String domainID) {
		// ("vpMonthlyReportDay", "7") gives "vpMonthlyReportDay_7"; a null domain reads and writes
		// the global "vpMonthlyReportDay".
		return domainID == null ? name : name + "_" + domainID;
	}
}
