/*
 * Collects static helpers for console and error output, config-file reading and rewriting,
 * time-zone shifts, text escaping and process launch. Instance methods take the pool given to the
 * constructor and read or write SGMS_CONFIG rows or run raw SQL; each borrows one connection and
 * returns it in finally. Static debug output is filtered by the level set through setDebugMode.
 */
package com.dalvivik.sgms.util;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Common helpers of the programs: debug output, global parameters (SGMS_CONFIG), config values and
 * time-zone arithmetic.
 */
public class SGMSUtil {
	/**
	 * A message prints when its level is at or below this value; with the default 1, levels 0 and
	 * 1 print and level 3 does not.
	 */
	private static int m_nDebugLevel = 1;

	private DataBaseConnectionPool m_objDBPool = null;

	public SGMSUtil(DataBaseConnectionPool pool) {
		m_objDBPool = pool;
	}

	public static void setDebugMode(int level) {
		m_nDebugLevel = level;
	}

	public static void debugOut(String msg) {
		debugOut(msg, 1);
	}

	/** Prints the message when its level is within the configured debug level. */
	public static void debugOut(String msg, int level) {
		if (level <= m_nDebugLevel) {
			System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
		}
	}

	public static void logError(Throwable t, String msg, String method, String cls) {
		// Errors go to standard error whatever the debug level.
		System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ERROR " + cls + "." + method + "(): " + msg);
		if (t != null) {
			t.printStackTrace();
		}
	}

	public static void logStatus(String msg, String method, String cls) {
		// Level 0 makes status messages print at every non-negative debug level.
		debugOut(cls + "." + method + "(): " + msg, 0);
	}

	/** Config values are kept Base64-encoded; this gives the plain value back. */
	public static String decrypt(String value) {
		if (value == null) {
			return null;
		}
		// Value is trimmed and Base64-decoded as UTF-8; text that is not valid Base64 raises
		// IllegalArgumentException to the caller.
		return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
	}

	/** The wall-clock time of date in fromTz, read as the same instant's wall-clock time in toTz (null = this JVM's zone). */
	public static Date getDateInTimeZone(Date date, String fromTz, String toTz) {
		TimeZone from = fromTz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(fromTz);
		TimeZone to = toTz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(toTz);
		long instant = date.getTime();
		// Both offsets are taken at the original instant, for example from UTC (offset 0) to a
		// zone at +2 hours moves the result two hours later.
		return new Date(instant - from.getOffset(instant) + to.getOffset(instant));
	}

	/**
	 * The summarized period from from to to as date ranges: each element is {tzOffset, "0;start;end"} with
	 * start and end as "MM/dd/yyyy HH:mm:ss".
	 */
	public static Vector getSummarizerSQLData(Date from, Date to, String tzOffset) {
		Vector result = new Vector();
		// A missing bound or a reversed range gives an empty Vector rather than an exception.
		if (from == null || to == null || from.after(to)) {
			return result;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		// The whole period is always one element; the leading "0;" is fixed.
		result.addElement(new String[] {tzOffset, "0;" + sdf.format(from) + ";" + sdf.format(to)});
		return result;
	}

	public String getCosmoParam(String name) {
		return getCosmoParam(name, null);
	}

	/** The SGMS_CONFIG value of name, or def when there is none. */
	public String getCosmoParam(String name, String def) {
		Connection conn = m_objDBPool.requestConnection();
		if (conn == null) {
			return def;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT paramValue FROM " + DataBaseConnectionPool.getTablePrefix() + "SGMS_CONFIG WHERE paramName = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				// A row whose value is NULL is treated as absent, and def is returned.
				if (rs.next() && rs.getString(1) != null) {
					return rs.getString(1);
				}
			}
		} catch (SQLException e) {
			// SQL errors are logged and def is returned, so callers cannot tell a failure from a
			// missing parameter.
			logError(e, e.getMessage(), "getCosmoParam", "SGMSUtil");
		} finally {
			m_objDBPool.freeConnection(conn);
		}
		return def;
	}

	public void setCosmoParam(String name, String value) {
		Connection conn = m_objDBPool.requestConnection();
		if (conn == null) {
			return;
		}
		String table = DataBaseConnectionPool.getTablePrefix() + "SGMS_CONFIG";
		try (PreparedStatement upd = conn.prepareStatement("UPDATE " + table + " SET paramValue = ?, last_updated = UTC_TIMESTAMP() WHERE paramName = ?")) {
			upd.setString(1, value);
			upd.setString(2, name);
			// No row was updated, so the name is new and is inserted; UTC_TIMESTAMP() is a
			// MySQL/MariaDB function.
			if (upd.executeUpdate() == 0) {
				try (PreparedStatement ins = conn.prepareStatement("INSERT INTO " + table + " (paramName, paramValue, last_updated) VALUES (?, ?, UTC_TIMESTAMP())")) {
					ins.setString(1, name);
					ins.setString(2, value);
					ins.executeUpdate();
				}
			}
		} catch (SQLException e) {
			logError(e, e.getMessage(), "setCosmoParam", "SGMSUtil");
		} finally {
			m_objDBPool.freeConnection(conn);
		}
	}

	/** The entries of the default config file (empty when it cannot be read). */
	public static java.util.Hashtable getGMSConfig() {
		// The file is reread on every call; the table is never null because readFile always stores
		// one.
		return (java.util.Hashtable) new ConfigFileReader().readFile(com.dalvivik.viewpoint.util.ViewpointUtil.getDefaultConfigFile())
				.get(ConfigFileReaderUtil.CONFIG_FILE_TABLE);
	}

	/**
	 * The config value of prefix+key, or (unless bPrefixOnly) of the plain key; keys are compared
	 * without regard to case. Null when neither is there.
	 */
	public static String getConfigParameter(java.util.Hashtable config, String prefix, String key, boolean bPrefixOnly) {
		String plain = null;
		// The prefixed key returns as soon as it is found; the plain key is kept as a fallback,
		// for example "PORT=1" and "vpscheduler.port=2" with prefix "vpscheduler." and key "port"
		// give "2".
		for (Object k : config.keySet()) {
			String name = (String) k;
			if (name.equalsIgnoreCase(prefix + key)) {
				return (String) config.get(k);
			}
			if (!bPrefixOnly && name.equalsIgnoreCase(key)) {
				plain = (String) config.get(k);
			}
		}
		return plain;
	}

	/**
	 * Sets each {key, value} of kv in the config file: the line of the key is replaced, or a line is
	 * added. The keys carry their program prefix already, so strPrefixSeparator (".") is not needed.
	 */
	public static boolean modifyConfigFile(String fileName, String[][] kv, String strPrefixSeparator) {
		try {
			java.nio.file.Path path = java.nio.file.Paths.get(fileName);
			java.util.List<String> lines = new java.util.ArrayList<String>(java.nio.file.Files.readAllLines(path, StandardCharsets.UTF_8));
			for (String[] entry : kv) {
				boolean found = false;
				for (int i = 0; i < lines.size(); i++) {
					String line = lines.get(i).trim();
					int eq = line.indexOf('=');
					// Comment lines are skipped, and the key is compared trimmed and without case,
					// for example " Scheduler.Port = 8000" with key "scheduler.port" and value
					// 9000 becomes "scheduler.port=9000".
					if (!line.startsWith("#") && eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(entry[0])) {
						// Every matching line is rewritten, not only the first; unmatched lines
						// are kept as read.
						lines.set(i, entry[0] + "=" + entry[1]);
						found = true;
					}
				}
				if (!found) {
					// Keys not present are appended at the end of the file.
					lines.add(entry[0] + "=" + entry[1]);
				}
			}
			// The whole file is rewritten in UTF-8; a read or write error leaves it unchanged and
			// returns false.
			java.nio.file.Files.write(path, lines, StandardCharsets.UTF_8);
			return true;
		} catch (java.io.IOException e) {
			logError(e, e.getMessage(), "modifyConfigFile", "SGMSUtil");
			return false;
		}
	}

	/** The scheduler's address from the default config (scheduler.ipAddress), loopback when none. */
	public static String getipAddressFromConfigFile() {
		// bPrefixOnly is true, so a plain "ipAddress" key without the scheduler prefix is ignored.
		String ip = getConfigParameter(getGMSConfig(), ConfigFileReader.PREFIX_SCHEDULER, "ipAddress", true);
		return (ip == null || ip.trim().length() == 0) ? "127.0.0.1" : ip.trim();
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	/** Runs the command and waits for it; true when it exits with 0. */
	public static boolean execShellCommand(String cmd) {
		try {
			// The command is split on single spaces with no quoting, so "cmd /c dir" becomes three
			// arguments and an argument containing spaces is broken apart; the child's output goes
			// to this JVM's streams.
			Process p = new ProcessBuilder(cmd.split(" ")).inheritIO().start();
			// Blocks until the child exits; an interrupt or a start failure is caught below and
			// gives false.
			return p.waitFor() == 0;
		} catch (Exception e) {
			logError(e, e.getMessage(), "execShellCommand", "SGMSUtil");
			return false;
		}
	}

	public int executeUpdate(String sql) throws SQLException {
		Connection conn = m_objDBPool.requestConnection();
		if (conn == null) {
			throw new SQLException("No database connection");
		}
		// Returns the driver's update count; the connection goes back even when the statement
		// throws.
		try (java.sql.Statement stmt = conn.createStatement()) {
			return stmt.executeUpdate(sql);
		} finally {
			m_objDBPool.freeConnection(conn);
		}
	}

	/** The rows of the query, read into a disconnected row set so the connection goes back at once. */
	public ResultSet executeQuery(String sql) throws SQLException {
		Connection conn = m_objDBPool.requestConnection();
		if (conn == null) {
			throw new SQLException("No database connection");
		}
		// The statement and result set are closed before finally runs, and the row set already
		// holds a full in-memory copy, so the caller reads it after the connection is back.
		try (java.sql.Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			javax.sql.rowset.CachedRowSet rows = javax.sql.rowset.RowSetProvider.newFactory().createCachedRowSet();
			rows.populate(rs);
			return rows;
		} finally {
			m_objDBPool.freeConnection(conn);
		}
	}

	/** The URL-encoded (UTF-8) text decoded; the text itself when it is not valid encoding. */
	public static String urlDecode(String value) {
		try {
			// '+' decodes to a space; a malformed escape such as "%zz" throws and the input is
			// returned unchanged.
			return java.net.URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/** The date as "MM/dd/yyyy HH:mm:ss" in this JVM's zone; "" for none. */
	public static String getFormattedDateForDisplay(Date date) {
		return date == null ? "" : new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
	}

	public static void printStackTrace(Throwable t) {
		t.printStackTrace();
	}

	/** The text with the five XML special characters as entities. */
	public static String xmlEscapeXMLValue(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added afterwards are not escaped again,
		// for example a<b & 'c' gives a&lt;b &amp; &apos;c&apos;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
