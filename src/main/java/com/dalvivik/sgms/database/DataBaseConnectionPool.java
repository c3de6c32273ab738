/*
 * Hands out JDBC connections up to a fixed maximum and takes them back for reuse. The static
 * setters fill shared settings; getURL reads them each time a new connection is opened, so setters
 * called after the first getReference still affect later connections. requestConnection and
 * freeConnection share the free list and used set under the instance monitor, and a caller blocked
 * in requestConnection is woken by freeConnection or sendError. Every borrowed connection must go
 * back through freeConnection or sendError, or its slot stays taken. The static helpers quote
 * values and prefix table names for SQL text built elsewhere.
 */
package com.dalvivik.sgms.database;

import com.dalvivik.sgms.util.SGMSUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * JDBC connection pool of the summarizer and the scheduler. The static setters take the values of
 * the config file; the first getReference() builds the pool from them.
 */
public class DataBaseConnectionPool {
	public static final byte MS_DB = 1;
	public static final byte ORACLE = 2;
	public static final byte MYSQL = 5;

	private static String m_strUser = "";
	private static String m_strPassWord = "";
	private static String m_strHost = "127.0.0.1";
	private static String m_strPort = "3306";
	private static String m_strDataBase = "";
	private static String m_strDataBaseOwner = "";
	private static String m_strDataBaseURL = null;
	private static String m_strDataSource = null;
	private static String m_strServiceName = null;
	private static byte m_bDataBaseType = 0;
	/**
	 * Caps the connections out at once; only the used set is counted against it.
	 */
	private static int m_nMaxConnections = 5;

	private static DataBaseConnectionPool m_objReference = null;

	/**
	 * Idle connections, reused oldest first because requests take from the head and returns go to
	 * the tail.
	 */
	private LinkedList<Connection> m_freeConnections = new LinkedList<Connection>();
	/**
	 * Connections currently lent out; membership here is what lets freeConnection accept a
	 * connection.
	 */
	private HashSet<Connection> m_usedConnections = new HashSet<Connection>();

	public static synchronized DataBaseConnectionPool getReference() {
		if (m_objReference == null) {
			m_objReference = new DataBaseConnectionPool();
		}
		return m_objReference;
	}

	public static void setUser(String user) { m_strUser = user; }
	public static void setPassWord(String passWord) { m_strPassWord = passWord; }
	public static void setHost(String host) { m_strHost = host; }
	public static void setPort(String port) { m_strPort = port; }
	public static void setDataBase(String dataBase) { m_strDataBase = dataBase; }
	public static void setDataBaseOwner(String owner) { m_strDataBaseOwner = owner; }
	public static void setDataBaseURL(String url) { m_strDataBaseURL = url; }
	public static void setDataSource(String dataSource) { m_strDataSource = dataSource; }
	public static void setServiceName(String serviceName) { m_strServiceName = serviceName; }
	public static void setDataBaseType(byte type) { m_bDataBaseType = type; }
	public static void setMaxConnections(int max) { m_nMaxConnections = max; }

	/**
	 * Loading the class lets the driver register itself with DriverManager; a missing class is
	 * only reported, and later getConnection calls then fail.
	 */
	public static void setDataBaseDriver(String driver) {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			SGMSUtil.debugOut("DataBaseConnectionPool.setDataBaseDriver(): driver not found " + driver);
		}
	}

	public static byte getDataBaseType() { return m_bDataBaseType; }
	public static String getDataBaseOwner() { return m_strDataBaseOwner; }
	public static boolean isMySQL() { return m_bDataBaseType == MYSQL; }
	public static boolean isOracle() { return m_bDataBaseType == ORACLE; }
	public static boolean isSQLServer() { return m_bDataBaseType == MS_DB; }

	/** Text put before every table name: the owner on SQL Server, nothing elsewhere. */
	public static String getTablePrefix() {
		// For example, owner "x" on SQL Server makes LOGS into "x.LOGS"; MySQL, Oracle, or an
		// empty owner leave names bare.
		if (isSQLServer() && m_strDataBaseOwner != null && m_strDataBaseOwner.length() > 0) {
			return m_strDataBaseOwner + ".";
		}
		return "";
	}

	private String getURL() {
		if (m_strDataBaseURL != null && m_strDataBaseURL.length() > 0) {
			return m_strDataBaseURL;
		}
		return "jdbc:mariadb://" + m_strHost + ":" + m_strPort + "/" + m_strDataBase;
	}

	/** A free connection, or a new one while fewer than the maximum are open; null if none can be had. */
	public Connection requestConnection() {
		// The deadline is fixed once, so the 30 seconds cover all wake-ups together rather than
		// each wait.
		long waitUntil = System.currentTimeMillis() + 30000;
		synchronized (this) {
			while (true) {
				// Idle connections that are closed or fail the two-second validity check are taken
				// off the list and not handed out.
				while (!m_freeConnections.isEmpty()) {
					Connection conn = m_freeConnections.removeFirst();
					try {
						if (!conn.isClosed() && conn.isValid(2)) {
							m_usedConnections.add(conn);
							return conn;
						}
					} catch (SQLException e) {
						// dropped
					}
				}
				// The free list is empty here, so the used set counts every open connection and
				// the cap holds.
				if (m_usedConnections.size() < m_nMaxConnections) {
					try {
						Connection conn = DriverManager.getConnection(getURL(), m_strUser, m_strPassWord);
						m_usedConnections.add(conn);
						return conn;
					} catch (SQLException e) {
						SGMSUtil.debugOut("DataBaseConnectionPool.requestConnection(): " + e.getMessage());
						// A failed connect returns null at once instead of waiting for a free
						// slot.
						return null;
					}
				}
				long wait = waitUntil - System.currentTimeMillis();
				if (wait <= 0) {
					SGMSUtil.debugOut("DataBaseConnectionPool.requestConnection(): no free connection");
					return null;
				}
				try {
					// wait releases the monitor, which lets freeConnection and sendError run and
					// call notifyAll; after waking, the loop checks the free list again.
					wait(wait);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
	}

	public synchronized void freeConnection(Connection conn) {
		// Connections that are not in the used set are ignored, so freeing twice or freeing a
		// foreign connection does nothing.
		if (conn == null || !m_usedConnections.remove(conn)) {
			return;
		}
		try {
			if (!conn.isClosed()) {
				// Uncommitted work is rolled back and auto-commit restored, so the next borrower
				// starts in the default state.
				if (!conn.getAutoCommit()) {
					conn.rollback();
					conn.setAutoCommit(true);
				}
				m_freeConnections.addLast(conn);
			}
		} catch (SQLException e) {
			// A connection that fails these checks is closed, not pooled; its slot is freed
			// anyway.
			closeQuietly(conn);
		}
		// Either way a slot has opened, so any waiting requester is woken.
		notifyAll();
	}

	/** A connection that gave an error is closed and leaves the pool, whether it was freed already or not. */
	public synchronized void sendError(Connection conn, SQLException e) {
		SGMSUtil.debugOut("DataBaseConnectionPool.sendError(): " + (e == null ? "" : e.getMessage()));
		if (conn == null) {
			return;
		}
		// The connection is removed from both collections, so this works whether or not it was
		// already freed.
		m_freeConnections.remove(conn);
		m_usedConnections.remove(conn);
		closeQuietly(conn);
		notifyAll();
	}

	/**
	 * Closes the idle connections only; connections still lent out stay in the used set.
	 */
	public synchronized void releaseConnectionPool() {
		for (Connection conn : m_freeConnections) {
			closeQuietly(conn);
		}
		m_freeConnections.clear();
	}

	private static void closeQuietly(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			// already gone
		}
	}

	/** Closes the result set and its statement; always returns null. */
	public static ResultSet freeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				// The statement is fetched before the result set is closed, because it cannot be
				// asked for afterwards.
				Statement stmt = rs.getStatement();
				rs.close();
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				// nothing to release
			}
		}
		// Returning null lets callers write rs = freeResultSet(rs) to drop the reference.
		return null;
	}

	/** The value as an SQL string literal; null gives NULL. */
	public String delimitDBColumnValue(String value) {
		return delimitDBColumnValue(value, false);
	}

	/** As above; bUnicode marks free text, which SQL Server takes as a national literal. */
	public String delimitDBColumnValue(String value, boolean bUnicode) {
		if (value == null) {
			return "NULL";
		}
		// Single quotes are doubled, for example O'Neil gives 'O''Neil', and on SQL Server with
		// bUnicode it gives N'O''Neil'.
		String literal = "'" + value.replace("'", "''") + "'";
		return (bUnicode && isSQLServer()) ? "N" + literal : literal;
	}
}
