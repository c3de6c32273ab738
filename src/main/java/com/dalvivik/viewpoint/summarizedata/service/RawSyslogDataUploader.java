/*
 * Buffers raw syslog lines in memory, grouped by date and serial in insertion order. upload()
 * writes them into a database per day and a table per unit, creating both when they are missing.
 * The buffer is emptied after every upload, whether it succeeds or fails, so the lines of one call
 * are never written again by a later call.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps the raw copy of the syslog lines in one database a day, named getRawSyslogDBName() + "_yyyyMMdd".
 */
public class RawSyslogDataUploader {
	public static String getRawSyslogDBName() {
		return "rawsyslogdb";
	}

	private DataBaseConnectionPool m_objDBPool = null;

	/** "yyyyMMdd serial" → the buffered {event_time, line} rows of that unit and date. */
	private LinkedHashMap<String, List<String[]>> m_hmRows = new LinkedHashMap<String, List<String[]>>();

	/**
	 * The caller owns the pool. Each upload call requests one connection from it and frees that
	 * connection.
	 */
	public RawSyslogDataUploader(DataBaseConnectionPool pool) {
		m_objDBPool = pool;
	}

	/** Buffers one line of the unit with this serial for the report date "yyyy_MM_dd". */
	public void addLine(String strSerial, String strReportDate, String strEventTime, String strLine) {
		// The date loses its underscores and is joined to the serial by one space, which upload
		// splits on. For example, serial "ABC123" gives "<yyyyMMdd> ABC123".
		String strKey = strReportDate.replace("_", "") + " " + strSerial;
		List<String[]> rows = m_hmRows.get(strKey);
		if (rows == null) {
			rows = new ArrayList<String[]>();
			m_hmRows.put(strKey, rows);
		}
		rows.add(new String[] {strEventTime, strLine});
	}

	/**
	 * Writes the buffered lines into table syslog_<serial> of database rawsyslogdb_<yyyyMMdd>, both
	 * created when missing.
	 */
	public void upload() throws SQLException {
		// With nothing buffered, no connection is requested.
		if (m_hmRows.isEmpty()) {
			return;
		}
		Connection conn = m_objDBPool.requestConnection();
		try (Statement stmt = conn.createStatement()) {
			for (Iterator<String> it = m_hmRows.keySet().iterator(); it.hasNext();) {
				String strKey = it.next();
				String strDate = strKey.substring(0, strKey.indexOf(' '));
				String strSerial = strKey.substring(strKey.indexOf(' ') + 1);
				// The date and serial become part of database and table names. A key whose date is
				// not eight digits, or whose serial is not only letters and digits, is skipped,
				// and its rows are discarded by the clear in finally.
				if (!strDate.matches("[0-9]{8}") || !strSerial.matches("[A-Za-z0-9]+")) {
					continue;
				}
				String strTable = getRawSyslogDBName() + "_" + strDate + ".syslog_" + strSerial;
				// The day's database and the unit's table are created before the key's batch. A
				// later upload for the same day and unit appends to the existing table.
				stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS " + getRawSyslogDBName() + "_" + strDate);
				stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + strTable
						+ " (id BIGINT AUTO_INCREMENT PRIMARY KEY, event_time DATETIME NULL, line TEXT NOT NULL)");
				try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + strTable + " (event_time, line) VALUES (?, ?)")) {
					for (String[] row : m_hmRows.get(strKey)) {
						ps.setString(1, row[0]);
						ps.setString(2, row[1]);
						ps.addBatch();
					}
					// There is one batch per key, holding its rows in the order addLine received
					// them.
					ps.executeBatch();
				}
				SGMSUtil.debugOut("RawSyslogDataUploader.upload(): " + m_hmRows.get(strKey).size() + " lines into " + strTable, 2);
			}
		} catch (SQLException e) {
			// conn is set to null after sendError, so finally passes null rather than the
			// connection that sendError already received. Batches of keys handled before the
			// failure may already be written when the exception is logged and rethrown.
			m_objDBPool.sendError(conn, e);
			conn = null;
			ViewpointUtil.logError(e, "Exception uploading raw syslog lines", "upload", "RawSyslogDataUploader");
			throw e;
		} finally {
			// Runs on both paths, so lines whose upload failed are not retried by the next upload.
			m_hmRows.clear();
			m_objDBPool.freeConnection(conn);
		}
	}
}
