/*
 * Writes one LOGS row per call, with the severity fixed by the public method used. Each write
 * borrows a pooled connection, binds every field as a parameter, and always returns the connection
 * in finally. Failures never reach the caller: a missing connection is printed to the console, and
 * an SQL error goes to the error log, so the entry is lost silently.
 */
package com.dalvivik.sgms.manager;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes the event log (LOGS rows) at level 1 (alert), 2 (warning) or 3 (FYI), the levels that
 * ViewpointManager.writeToLogs uses.
 */
public class LogsManager {
	private static LogsManager m_objReference = null;

	private DataBaseConnectionPool m_objDBPool = null;

	private LogsManager(DataBaseConnectionPool pool) {
		m_objDBPool = pool;
	}

	/**
	 * Only the pool of the first call is kept; later arguments are ignored.
	 */
	public static synchronized LogsManager getReference(DataBaseConnectionPool pool) {
		if (m_objReference == null) {
			m_objReference = new LogsManager(pool);
		}
		return m_objReference;
	}

	public void addNewLogAlert(String user, String category, String message, String ipAddress, String domainID) {
		addNewLog(1, user, category, message, ipAddress, domainID);
	}

	public void addNewLogWarning(String user, String category, String message, String ipAddress, String domainID) {
		addNewLog(2, user, category, message, ipAddress, domainID);
	}

	public void addNewLogFYI(String user, String category, String message, String ipAddress, String domainID) {
		addNewLog(3, user, category, message, ipAddress, domainID);
	}

	private void addNewLog(int level, String user, String category, String message, String ipAddress, String domainID) {
		Connection conn = m_objDBPool.requestConnection();
		if (conn == null) {
			// With no connection the message only reaches standard output at debug level 1, and no
			// row is written.
			SGMSUtil.debugOut("LogsManager: no database connection for [" + message + "]");
			return;
		}
		// The table prefix puts the owner before LOGS on SQL Server.
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + DataBaseConnectionPool.getTablePrefix()
				+ "LOGS (USER_ID, CATEGORY, MESSAGE, LOG_LEVEL, IP, DOMAIN_ID) VALUES (?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, user);
			ps.setString(2, category);
			ps.setString(3, message);
			ps.setInt(4, level);
			ps.setString(5, ipAddress);
			ps.setString(6, domainID);
			ps.executeUpdate();
		} catch (SQLException e) {
			SGMSUtil.logError(e, e.getMessage(), "addNewLog", "LogsManager");
		} finally {
			m_objDBPool.freeConnection(conn);
		}
	}
}
