/*
 * Appends one row of summarizer timing figures to a metrics table, borrowing and returning a
 * pooled connection.
 */
package com.dalvivik.viewpoint.util;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores the summarizer's run-time metrics.
 */
public class PerformanceStatUtils {
	/** One row (total, average, count, now) into the named metrics table. */
	public static void uploadSummarizerMetrics(long totalRunTime, long averageRunTime, long numberOfTimesRun,
			String metricsTableName, DataBaseConnectionPool pool) throws SQLException {
		Connection conn = pool.requestConnection();
		if (conn == null) {
			throw new SQLException("No database connection");
		}
		// The table name is appended to the configured prefix, and the database's NOW() fills
		// created.
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + DataBaseConnectionPool.getTablePrefix() + metricsTableName
				+ " (total_time, avg_time, record_count, created) VALUES (?, ?, ?, NOW())")) {
			ps.setLong(1, totalRunTime);
			ps.setLong(2, averageRunTime);
			ps.setLong(3, numberOfTimesRun);
			ps.executeUpdate();
		} finally {
			// In finally, so the connection goes back to the pool even when the insert throws.
			pool.freeConnection(conn);
		}
	}
}
