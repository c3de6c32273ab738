/*
 * Wraps one JDBC connection for running SQL text, and adds static helpers that build date and
 * current-time SQL for the pool's database types. The constructor decides ownership. Given a pool,
 * it takes a connection from it and close() returns it; given a connection, it only borrows it.
 * Each query creates its own statement and needs a connection, otherwise it throws SQLException,
 * and after close() the object has none.
 */
package com.dalvivik.viewpoint.util;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL text on one connection: either the caller's (which the caller frees) or one taken from
 * the pool (which close() gives back). Each query gets its own statement.
 */
public class queryDatabase {
	private Connection m_conn = null;
	private DataBaseConnectionPool m_pool = null;

	public queryDatabase() {
		this(DataBaseConnectionPool.getReference());
	}

	public queryDatabase(DataBaseConnectionPool pool) {
		m_pool = pool;
		// May be null when the pool has no connection to give; every query then throws.
		m_conn = pool.requestConnection();
	}

	public queryDatabase(Connection conn) {
		m_conn = conn;
	}

	public ResultSet runQuery(String sql) throws SQLException {
		if (m_conn == null) {
			throw new SQLException("No database connection");
		}
		// The statement stays open along with the result set; closeStatementAndRS hands both back
		// through the pool's freeResultSet.
		return m_conn.createStatement().executeQuery(sql);
	}

	public int updateQuery(String sql) throws SQLException {
		if (m_conn == null) {
			throw new SQLException("No database connection");
		}
		Statement stmt = m_conn.createStatement();
		try {
			return stmt.executeUpdate(sql);
		} finally {
			stmt.close();
		}
	}

	public ResultSet closeStatementAndRS(ResultSet rs) {
		return DataBaseConnectionPool.freeResultSet(rs);
	}

	/** Gives a pooled connection back; a caller's connection stays open. */
	public void close() {
		if (m_pool != null && m_conn != null) {
			m_pool.freeConnection(m_conn);
		}
		// Cleared in either case, so a later query throws instead of using a connection already
		// back in the pool.
		m_conn = null;
	}

	/** SQL literal for a "yyyy-MM-dd" date. */
	public static String getDate(String date, byte dbType) {
		if (dbType == DataBaseConnectionPool.ORACLE) {
			// For "2024-01-15" this gives TO_DATE('2024-01-15', 'YYYY-MM-DD'); the other types get
			// '2024-01-15'.
			return "TO_DATE('" + date + "', 'YYYY-MM-DD')";
		}
		return "'" + date + "'";
	}

	/** SQL date expression for a "yyyy-MM-dd" date, usable inside date arithmetic. */
	public static String getCurrentDate(String date, byte dbType) {
		if (dbType == DataBaseConnectionPool.MYSQL) {
			// MySQL gets DATE('2024-01-15'), so date arithmetic sees a date rather than text.
			return "DATE('" + date + "')";
		}
		return getDate(date, dbType);
	}

	/** SQL expression for the current time. */
	public static String getDateStringForDB(byte dbType) {
		if (dbType == DataBaseConnectionPool.MS_DB) {
			return "GETDATE()";
		}
		if (dbType == DataBaseConnectionPool.ORACLE) {
			return "SYSDATE";
		}
		return "NOW()";
	}

	/** Runs the query; a scrollable result set when asked for. */
	public ResultSet runQuery(String sql, boolean scrollable) throws SQLException {
		return runQueryWithRowCount(sql, 0, scrollable);
	}

	/** Runs the query and returns at most rowCount rows (0 = all). */
	public ResultSet runQueryWithRowCount(String sql, int rowCount, boolean scrollable) throws SQLException {
		if (m_conn == null) {
			throw new SQLException("No database connection");
		}
		Statement stmt = scrollable ? m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY) : m_conn.createStatement();
		// A rowCount of 0 or less sets no limit; with a limit, setMaxRows drops the rows past it.
		if (rowCount > 0) {
			stmt.setMaxRows(rowCount);
		}
		return stmt.executeQuery(sql);
	}
}
