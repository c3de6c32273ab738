/*
 * Reads row 1 of SCHEMA_VERSION through a pooled connection and compares it as text with
 * DB_VERSION. A missing connection, a missing row, a different value or an SQL error all give
 * false, and each case is logged. The connection is returned in finally.
 */
package com.dalvivik.sgms.util;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Compares the schema's version row (SCHEMA_VERSION, written by the schema SQL) with the version
 * this program was built for.
 */
public class DataBaseVersionCheck {
	public static final String DB_VERSION = "1.0";

	/** True only when the database answers and its version row equals DB_VERSION. */
	public boolean performCheck() {
		DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
		Connection conn = pool.requestConnection();
		if (conn == null) {
			SGMSUtil.logStatus("No database connection", "performCheck", "DataBaseVersionCheck");
			return false;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT version FROM " + DataBaseConnectionPool.getTablePrefix() + "SCHEMA_VERSION WHERE id = ?")) {
			ps.setInt(1, 1);
			try (ResultSet rs = ps.executeQuery()) {
				String version = rs.next() ? rs.getString(1) : null;
				// The comparison is exact string equality, so "1.00" does not match "1.0"; a
				// missing row leaves version null and also fails.
				if (!DB_VERSION.equals(version)) {
					// logStatus prints at level 0, so the mismatch shows at every non-negative
					// debug level.
					SGMSUtil.logStatus("Database schema version " + version + ", application " + DB_VERSION, "performCheck", "DataBaseVersionCheck");
					return false;
				}
				return true;
			}
		} catch (SQLException e) {
			SGMSUtil.logError(e, e.getMessage(), "performCheck", "DataBaseVersionCheck");
			return false;
		} finally {
			pool.freeConnection(conn);
		}
	}
}
