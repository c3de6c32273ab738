/*
 * Reads facts about managed units from PARAMS. The static firmware check uses the global pool, so
 * it works even before getReference has run. The display-name lookups use the pool stored by the
 * first getReference call and share getDisplayName. All lookups return their connection in
 * finally.
 */
package com.dalvivik.sgms.manager;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Facts about the managed units kept in PARAMS.
 */
public class ParamsManager {
	/**
	 * True when the firmware of the unit (PARAMS row whose serial or id is given) is at least
	 * major.minor.patch; false when the unit or its version is unknown.
	 */
	public static boolean isFirmwareVersionAtleast(String serial, int major, int minor, int patch) {
		DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
		Connection conn = pool.requestConnection();
		if (conn == null) {
			return false;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT firmware_version FROM " + DataBaseConnectionPool.getTablePrefix()
				+ "PARAMS WHERE serial = ? OR id = ?")) {
			ps.setString(1, serial);
			ps.setString(2, serial);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || rs.getString(1) == null) {
					return false;
				}
				// Missing parts count as zero, for example "6.5" checked against 6.5.1: 6 equals
				// 6, 5 equals 5, then 0 is below 1, so the result is false.
				String[] parts = rs.getString(1).trim().split("\\.");
				int[] want = {major, minor, patch};
				for (int i = 0; i < want.length; i++) {
					int have = i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "0")) : 0;
					// The first part that differs decides, for example "7.0.0" against 6.5.4
					// returns true at the first part.
					if (have != want[i]) {
						return have > want[i];
					}
				}
				// Every part is equal, so the version meets the minimum exactly.
				return true;
			}
		} catch (SQLException | NumberFormatException e) {
			return false;
		} finally {
			pool.freeConnection(conn);
		}
	}

	private static ParamsManager m_objReference = null;

	private DataBaseConnectionPool m_objDBPool = null;

	/**
	 * The pool is set only when the instance is created, so later arguments are ignored.
	 */
	public static synchronized ParamsManager getReference(DataBaseConnectionPool pool) {
		if (m_objReference == null) {
			m_objReference = new ParamsManager();
			m_objReference.m_objDBPool = pool;
		}
		return m_objReference;
	}

	/** The name the unit with this serial is shown by (PARAMS.name); the serial itself when it has none. */
	public String getUnitDisplayNameFromSN(String domainID, String serial) throws SQLException {
		return getDisplayName("serial", serial);
	}

	/**
	 * The name the unit with this params id is shown by (PARAMS.name); its serial when it has
	 * none, the params id itself when there is no row.
	 */
	public String getNodeDisplayName(String sessionId, String paramsId) throws SQLException {
		return getDisplayName("id", paramsId);
	}

	/** PARAMS.name of the row whose column holds value; its serial when the name is empty, value when there is no row. */
	private String getDisplayName(String column, String value) throws SQLException {
		Connection conn = m_objDBPool.requestConnection();
		if (conn == null) {
			throw new SQLException("No database connection");
		}
		// column is spliced into the SQL text, and only the fixed names "serial" and "id" from the
		// callers above reach it; the value is bound as a parameter.
		try (PreparedStatement ps = conn.prepareStatement("SELECT name, serial FROM " + DataBaseConnectionPool.getTablePrefix() + "PARAMS WHERE " + column + " = ?")) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return value;
				}
				String name = rs.getString(1);
				// When several rows match, only the first is used; an empty name falls back to the
				// serial column, which may itself be null.
				return (name == null || name.length() == 0) ? rs.getString(2) : name;
			}
		} finally {
			m_objDBPool.freeConnection(conn);
		}
	}
}
